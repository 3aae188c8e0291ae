/*
 * Describes one equity holding as observable properties: security, market and instrument
 * identifiers, Integer unit counts for chess, nominee, collateral takeover, open sell orders and
 * total holding, and BigDecimal values for average price, intraday available units, lvr and total
 * value.
 */
package au.com.bravitro.trademax.client.domain.pims;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import java.math.BigDecimal;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface PimsEquityHoldingProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> averagePriceProperty();
    ObjectProperty<Integer> chessHoldingProperty();
    ObjectProperty<Integer> chessRegisteredProperty();
    ObjectProperty<Integer> collateralTakeoverProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    /**
     * intradayAvailableUnits is BigDecimal though the other unit counts are Integer, so combining
     * them needs an explicit conversion.
     */
    ObjectProperty<BigDecimal> intradayAvailableUnitsProperty();
    ObjectProperty<BigDecimal> lvrProperty();
    StringProperty marketCodeProperty();
    ObjectProperty<Integer> nomineeHoldingProperty();
    ObjectProperty<Integer> nomineeRegisteredProperty();
    ObjectProperty<Integer> openSellOrdersProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<Integer> totalHoldingProperty();
    ObjectProperty<BigDecimal> totalValueProperty();
}
