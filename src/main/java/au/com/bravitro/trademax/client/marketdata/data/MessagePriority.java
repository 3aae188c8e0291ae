/*
 * Client-side message priority levels, declared from LOW to CRITICAL, with fromPush mapping the
 * protocol priority to the same-named constant.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPMarketAnnouncement;

public enum MessagePriority {
    LOW, MEDIUM, HIGH, CRITICAL;

    public static MessagePriority fromPush(MDPMarketAnnouncement.MessagePriority push) {
        switch (push) {
        case LOW:
            return MessagePriority.LOW;
        case MEDIUM:
            return MessagePriority.MEDIUM;
        case HIGH:
            return MessagePriority.HIGH;
        case CRITICAL:
            return MessagePriority.CRITICAL;
        }
        // A protocol value outside the four cases ends here instead of returning null.
        throw new IllegalArgumentException("Undefined value " + push.name());
    }
}
