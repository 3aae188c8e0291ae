/*
 * Wraps one conditional-order event from a protocol message in an immutable client-side value,
 * converting each optional protocol field once in the constructor. A field whose presence flag is
 * false becomes null, except the event type, which falls back to UNKNOWN. The only mutable state
 * is the notified flag, which starts false and changes only through setNotified.
 */
package au.com.bravitro.trademax.client.conditional;

import com.dionglobal.trademax.client.protocol.TCConditionalOrderEventData;
import com.dionglobal.trademax.client.protocol.TCConditionalOrderEventType;
import com.dionglobal.trademax.mdp.protocol.DTDate;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.util.Date;

public class ClientConditionalOrderEvent {

    /**
     * Client-side counterpart of the protocol event types; UNKNOWN also stands for an absent type
     * and for any protocol value without a case in mapEventType.
     */
    public enum ConditionalOrderEventType {
        UNKNOWN,
        INFO,
        REFERENCE_PRICE,
        TRIGGER,
        FILL
    }

    private final String id;
    private final ConditionalOrderEventType eventType;
    private final Date eventTimestamp;
    /**
     * Boxed so that an absent user id is null rather than 0.
     */
    private final Integer eventUserId;
    private final String eventIAMUserId;
    private final String eventIAMUserName;
    private final String description;
    /**
     * Not taken from the protocol data: every new instance starts with false.
     */
    private boolean notified = false;

    /**
     * Each has-flag is read together with its getter, so an absent field is stored as null (or
     * UNKNOWN) instead of whatever the getter returns for it. The id is the only field copied
     * without a presence check.
     */
    public ClientConditionalOrderEvent(TCConditionalOrderEventData data) {
        id = data.getId();
        eventType = mapEventType(data.hasEventType(), data.getEventType());
        eventTimestamp = mapDate(data.hasEventTimestamp(), data.getEventTimestamp());
        eventUserId = mapInt32(data.hasEventUserId(), data.getEventUserId());
        eventIAMUserId = mapString(data.hasEventIamUserId(), data.getEventIamUserId());
        eventIAMUserName = mapString(data.hasEventIamUserName(), data.getEventIamUserName());
        description = mapString(data.hasDescription(), data.getDescription());
    }

    /**
     * Checking hasValue first means an absent type never reaches the switch. The default branch
     * maps any protocol constant not listed here to UNKNOWN instead of failing.
     */
    private ConditionalOrderEventType mapEventType(boolean hasValue, TCConditionalOrderEventType value) {
        if (!hasValue) {
            return ConditionalOrderEventType.UNKNOWN;
        }
        switch (value) {
            case COE_EVENT_TYPE_UNKNOWN:
                return ConditionalOrderEventType.UNKNOWN;
            case COE_EVENT_TYPE_INFO:
                return ConditionalOrderEventType.INFO;
            case COE_EVENT_TYPE_REFERENCE_PRICE:
                return ConditionalOrderEventType.REFERENCE_PRICE;
            case COE_EVENT_TYPE_TRIGGER:
                return ConditionalOrderEventType.TRIGGER;
            case COE_EVENT_TYPE_FILL:
                return ConditionalOrderEventType.FILL;
            default:
                return ConditionalOrderEventType.UNKNOWN;
        }
    }

    public String getId() {
        return id;
    }

    public ConditionalOrderEventType getEventType() {
        return eventType;
    }

    public Date getEventTimestamp() {
        return eventTimestamp;
    }

    public Integer getEventUserId() {
        return eventUserId;
    }

    public String getEventIAMUserId() {
        return eventIAMUserId;
    }

    public String getEventIAMUserName() {
        return eventIAMUserName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    /**
     * Boxing keeps a missing value distinct from zero: hasValue false gives null, while a present
     * 0 gives Integer 0.
     */
    private Integer mapInt32(boolean hasValue, int value) {
        return hasValue ? Integer.valueOf(value) : null;
    }

    private String mapString(boolean hasValue, String value) {
        return hasValue ? value : null;
    }

    /**
     * The protocol date is decoded only when present, so decodeDate is never called for an absent
     * timestamp.
     */
    private Date mapDate(boolean hasValue, DTDate value) {
        return hasValue ? DataTypeUtils.decodeDate(value) : null;
    }

}
