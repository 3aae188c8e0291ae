/*
 * One position in an account's risk picture: the instrument's contract terms, its quantities and
 * deltas, and the margins charged on it, all as observable properties. COMPARATOR orders positions
 * by underlying code and then security code, putting nulls first. The nested Util turns a position
 * into a ReshapeTransactionProxy that offsets it.
 */
package au.com.bravitro.trademax.client.domain.risk;

import au.com.bravitro.trademax.client.domain.BaseEntityProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.domain.types.OptionStyleProxy;
import au.com.bravitro.trademax.client.domain.types.OptionTypeProxy;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;

public interface RiskPositionProxy extends BaseEntityProxy {
    ObjectProperty<BigDecimal> additionalMarginProperty();
    ObjectProperty<BigDecimal> basePriceProperty();
    ObjectProperty<BigDecimal> compositeDeltaProperty();
    ObjectProperty<BigDecimal> contractMultiplierProperty();
    StringProperty descriptionProperty();
    ObjectProperty<OptionStyleProxy> exerciseStyleProperty();
    ObjectProperty<Date> expiryProperty();
    /**
     * Only fullNetQuantity is read when a closing transaction is built; netQuantityMargined is a
     * separate figure and is not copied.
     */
    ObjectProperty<Integer> fullNetQuantityProperty();
    ObjectProperty<BigDecimal> impliedVolatilityProperty();
    ObjectProperty<Integer> instrumentIdProperty();
    ObjectProperty<BigDecimal> netDeltaProperty();
    ObjectProperty<Integer> netQuantityMarginedProperty();
    ObjectProperty<OptionTypeProxy> optionTypeProperty();
    BooleanProperty otcProperty();
    ObjectProperty<BigDecimal> premiumMarginProperty();
    ObjectProperty<BigDecimal> riskMarginProperty();
    StringProperty securityCodeProperty();
    ObjectProperty<BigDecimal> strikePriceProperty();
    BooleanProperty toressProperty();
    StringProperty underlyingCodeProperty();
    ObjectProperty<BigDecimal> underlyingPriceProperty();
    ObjectProperty<ValuationStyleType> valuationStyleProperty();
    ObjectProperty<BigDecimal> variationMarginProperty();

    /** Orders positions by underlying, then by security code. */
    Comparator<RiskPositionProxy> COMPARATOR = Comparator
            .comparing((RiskPositionProxy position) -> position.underlyingCodeProperty().getValue(), Comparator.nullsFirst(Comparator.<String>naturalOrder()))
            .thenComparing(position -> position.securityCodeProperty().getValue(), Comparator.nullsFirst(Comparator.<String>naturalOrder()));

    /** Makes reshape transactions from positions. */
    final class Util {
        /**
         * Private so that Util holds static methods only and cannot be created.
         */
        private Util() {
        }

        /** A transaction in the position's instrument that takes its net quantity to nil. */
        public static ReshapeTransactionProxy createClosingTransaction(final RiskPositionProxy position) {
            // A new ReshapeTransactionProxy is made through EntityProxy and then filled field by
            // field from the position.
            final ReshapeTransactionProxy transaction = EntityProxy.createProxy(ReshapeTransactionProxy.class);
            // Instrument id, security code and description are copied so the transaction names the
            // same instrument as the position.
            transaction.instrumentIdProperty().setValue(position.instrumentIdProperty().getValue());
            transaction.securityCodeProperty().setValue(position.securityCodeProperty().getValue());
            transaction.descriptionProperty().setValue(position.descriptionProperty().getValue());
            transaction.underlyingCodeProperty().setValue(position.underlyingCodeProperty().getValue());
            transaction.underlyingPriceProperty().setValue(position.underlyingPriceProperty().getValue());
            // The position's basePrice is written to the transaction's basisPrice; the two
            // interfaces name this field differently.
            transaction.basisPriceProperty().setValue(position.basePriceProperty().getValue());
            // Option terms are copied unchanged, nulls included, so the transaction is valued on
            // the same contract as the position.
            transaction.expiryProperty().setValue(position.expiryProperty().getValue());
            transaction.strikePriceProperty().setValue(position.strikePriceProperty().getValue());
            transaction.optionTypeProperty().setValue(position.optionTypeProperty().getValue());
            transaction.exerciseStyleProperty().setValue(position.exerciseStyleProperty().getValue());
            transaction.contractMultiplierProperty().setValue(position.contractMultiplierProperty().getValue());
            transaction.otcProperty().setValue(position.otcProperty().getValue());
            transaction.toressProperty().setValue(position.toressProperty().getValue());
            // Quantity is negated so the transaction cancels the position: 150 becomes -150 and
            // -40 becomes 40, netting to zero. A null quantity stays null, which avoids an
            // unboxing failure.
            final Integer quantity = position.fullNetQuantityProperty().getValue();
            transaction.fullNetQuantityProperty().setValue(quantity == null ? null : -quantity);
            // Net delta is negated the same way, so 0.45 becomes -0.45 and offsets the position's
            // delta; null stays null.
            final BigDecimal netDelta = position.netDeltaProperty().getValue();
            transaction.netDeltaProperty().setValue(netDelta == null ? null : netDelta.negate());
            // Margins, implied volatility, valuation style and margined quantity are not carried
            // over, because ReshapeTransactionProxy has no such properties.
            return transaction;
        }
    }
}
