/*
 * The outcome of a direct-market instruction: a success flag, a response string and a list of
 * order ids. Util turns one into a short text for the log.
 */
package au.com.bravitro.trademax.client.domain.trading;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.StringProperty;

public interface DirectMarketInstructionResultProxy extends BaseEntityProxy {
    BooleanProperty successProperty();
    StringProperty responseProperty();
    ListProperty<String> orderIdsProperty();


    /** Formats results for the log. */
    final class Util {
        /**
         * Private constructor; Util only holds static helpers.
         */
        private Util() {
        }

        /** The success flag, response and order ids of a result. */
        public static String toSimpleString(final DirectMarketInstructionResultProxy result) {
            // A null result prints as the text null. Otherwise it prints like success=true,
            // response=Done, orderIds=[A1, B2], with the list's own toString and null shown for an
            // unset value.
            return result == null ? "null" : "success=" + result.successProperty().get() + ", response=" + result.responseProperty().get()
                    + ", orderIds=" + result.orderIdsProperty().get();
        }
    }
}
