/*
 * Client-side copy of the market announcement information types, with fromPush mapping each
 * protocol constant to the constant of the same name.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPMarketAnnouncement;

public enum MessageInformationType {
    COMPANY_ANNOUNCEMENT, MARKET_MESSAGE, STATIC_LINE, NOTICE_RECEIVED;

    public static MessageInformationType fromPush(MDPMarketAnnouncement.MessageInformationType push) {
        switch (push) {
        case COMPANY_ANNOUNCEMENT:
            return MessageInformationType.COMPANY_ANNOUNCEMENT;
        case MARKET_MESSAGE:
            return MessageInformationType.MARKET_MESSAGE;
        case STATIC_LINE:
            return MessageInformationType.STATIC_LINE;
        case NOTICE_RECEIVED:
            return MessageInformationType.NOTICE_RECEIVED;
        }
        // Reached only by a protocol constant the switch does not handle; a null argument fails
        // earlier with a NullPointerException at the switch.
        throw new IllegalArgumentException("Undefined value " + push.name());

    }
}
