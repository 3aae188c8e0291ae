/*
 * Wraps one announcement message from the market data feed as an immutable Announcement whose
 * fields are decoded once in the constructor. Optional fields missing from the message are stored
 * as null, and the message priority becomes a single sensitive flag. isCompanyAnnouncement and
 * isASXBroadcast split announcements into two complementary kinds. isApplicableToInstrumentId uses
 * the destination level to choose which stored id must match a given instrument.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import au.com.bravitro.trademax.client.marketdata.data.announcement.Announcement;

import com.dionglobal.trademax.mdp.protocol.MDPMarketAnnouncement;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.util.Date;
import java.util.List;

/**
 * Market announcement received from the market data feed.
 */
public class MarketAnnouncement implements Announcement {

    /**
     * Source of an announcement.
     */
    public enum MarketAnnouncementVendor {
        ASX,
        DJ,
    }

    private final long sequenceNumber;
    private final MessageInformationType informationType;
    private final Date broadcastDate;
    private final String messageHeader;
    private final DestinationLevel destinationLevel;
    private final String destinationLevelDescription;
    private final List<String> textLines;
    private final boolean sensitive;
    private final String marketId;
    private final String underlyingId;
    private final InstrumentId instrumentId;

    /**
     * Information type, broadcast date, header and text lines are read unconditionally. Every
     * other field is read only when its has-check passes and is otherwise left null, so the
     * getters for destination level, its description, underlying id and instrument id can return
     * null.
     */
    public MarketAnnouncement(MDPMarketAnnouncement announcement) {
        this.sequenceNumber = announcement.getSequenceNumber();
        this.informationType = MessageInformationType.fromPush(announcement.getInformationType());
        this.broadcastDate = DataTypeUtils.decodeDate(announcement.getBroadcastDate());
        this.messageHeader = announcement.getMessageHeader();
        this.textLines = announcement.getTextLinesList();
        // Sensitive only when a priority is present and equals HIGH; a missing priority gives
        // false rather than null.
        this.sensitive = announcement.hasMessagePriority() && MDPMarketAnnouncement.MessagePriority.HIGH.equals(announcement.getMessagePriority());
        this.destinationLevel = announcement.hasDestinationLevel() ? DestinationLevel.fromPush(announcement.getDestinationLevel()) : null;
        this.destinationLevelDescription = announcement.hasDestinationLevelDescription() ? announcement.getDestinationLevelDescription() : null;
        this.marketId = announcement.hasMarketId() ? announcement.getMarketId() : null;
        this.underlyingId = announcement.hasUnderlyingId() ? announcement.getUnderlyingId() : null;
        this.instrumentId = announcement.hasInstrumentId() ? InstrumentId.fromPush(announcement.getInstrumentId()) : null;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public MessageInformationType getInformationType() {
        return informationType;
    }

    @Override
    public Date getBroadcastDate() {
        return broadcastDate;
    }

    @Override
    public String getMessageHeader() {
        return messageHeader;
    }

    public DestinationLevel getDestinationLevel() {
        return destinationLevel;
    }

    @Override
    public String getDestinationLevelDescription() {
        return destinationLevelDescription;
    }

    public String getUnderlyingId() {
        return underlyingId;
    }

    @Override
    public List<String> getTextLines() {
        return textLines;
    }

    @Override
    public Boolean isSensitive() {
        return sensitive;
    }

    /**
     * Fixed at ASX for every instance; the vendor is not read from the message.
     */
    @Override
    public MarketAnnouncementVendor getVendor() {
        return MarketAnnouncementVendor.ASX;
    }

    /**
     * True when the information type is COMPANY_ANNOUNCEMENT or the destination level is
     * INSTRUMENT or UNDERLYING. For example, a MARKET-level message of another type, or one with
     * no destination level, returns false.
     */
    @Override
    public boolean isCompanyAnnouncement() {
        return informationType == MessageInformationType.COMPANY_ANNOUNCEMENT           ||
               destinationLevel == DestinationLevel.INSTRUMENT || destinationLevel == DestinationLevel.UNDERLYING;
    }

    /**
     * Always the exact negation of isCompanyAnnouncement, so each announcement falls into exactly
     * one of the two groups.
     */
    public boolean isASXBroadcast() {
        return !isCompanyAnnouncement();
    }

    public InstrumentId getInstrumentId() {
        return instrumentId;
    }

    /**
     * Returns false for a null instrument or a missing destination level. Otherwise it compares
     * only the id that suits the level: market id for MARKET, underlying id for UNDERLYING,
     * instrument id for INSTRUMENT.
     */
    @Override
    public boolean isApplicableToInstrumentId(Instrument instrument) {
        if (instrument != null && destinationLevel != null) {
            switch (destinationLevel) {
                case MARKET:
                    return marketId != null && marketId.equals(instrument.getMarketId());
                case UNDERLYING:
                    // An underlying-level announcement matches an instrument whose linked
                    // underlying id or own underlying id equals the stored one.
                    return underlyingId != null && (underlyingId.equals(instrument.getLinkedUnderlyingId()) ||
                                                    underlyingId.equals(instrument.getUnderlyingId()));
                case INSTRUMENT:
                    return instrumentId != null && instrumentId.equals(instrument.getInstrumentId());
                // Any other destination level never matches an instrument.
                default:
                    return false;
            }
        }
        return false;
    }
}
