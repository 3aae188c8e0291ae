/*
 * Describes an account's equity settings as observable JavaFX properties: identifiers and codes as
 * strings, each code and its description as separate strings, and three agreement or authority
 * flags.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

public interface PimsAccountEquitySettingsProxy extends BaseEntityProxy {
    StringProperty abnProperty();
    StringProperty accountClassProperty();
    StringProperty accountClassDescriptionProperty();
    StringProperty brokScheduleCodeProperty();
    StringProperty brokScheduleDescProperty();
    StringProperty contractEmailProperty();
    StringProperty hinProperty();
    /**
     * BooleanProperty holds a primitive boolean, so these flags are never null and cannot express
     * an unknown state.
     */
    BooleanProperty moneyMarketAuthorityProperty();
    BooleanProperty partlyPaidSecuritiesAgreementProperty();
    StringProperty pidProperty();
    BooleanProperty warrantAgreementProperty();
}
