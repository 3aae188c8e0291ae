/*
 * Immutable price band made of a lower limit, an upper limit and a step size, built directly or
 * from a push message. Instances are ordered and compared by numeric value in that field order, so
 * sorting a list of them arranges the bands by ascending lower limit.
 */
package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPPriceTick;
import com.dionglobal.trademax.mdp.protocol.util.DataTypeUtils;

import java.math.BigDecimal;

/**
 * Object representing just one price tick dataset.
 * <p>
 * It is used by {@link PriceTickData} as the source of price tick data.
 *
 */
public class PriceTick implements Comparable<PriceTick> {

    private final BigDecimal lowerLimit;
    private final BigDecimal upperLimit;
    private final BigDecimal stepSize;

    public PriceTick(BigDecimal lowerLimit, BigDecimal upperLimit, BigDecimal stepSize) {
        // stripTrailingZeros gives 1.50 and 1.5 the same form, so BigDecimal.hashCode agrees with
        // the compareTo-based equals and toString prints no trailing zeros. A null argument throws
        // NullPointerException here.
        this.lowerLimit = lowerLimit.stripTrailingZeros();
        this.upperLimit = upperLimit.stripTrailingZeros();
        this.stepSize = stepSize.stripTrailingZeros();
    }

    /**
     * Decodes the three wire fields with DataTypeUtils and leaves normalising to the constructor.
     */
    public static PriceTick fromPush(MDPPriceTick pushTick) {
        BigDecimal lowerLimit = DataTypeUtils.decodeBigDecimal(pushTick.getLowerLimit());
        BigDecimal upperLimit = DataTypeUtils.decodeBigDecimal(pushTick.getUpperLimit());
        BigDecimal stepSize = DataTypeUtils.decodeBigDecimal(pushTick.getStepSize());
        return new PriceTick(lowerLimit, upperLimit, stepSize);
    }

    public BigDecimal getLowerLimit() {
        return lowerLimit;
    }

    public BigDecimal getStepSize() {
        return stepSize;
    }

    public BigDecimal getUpperLimit() {
        return upperLimit;
    }

    /**
     * Orders by lower limit, then upper limit, then step size; for example, [0, 1] sorts before
     * [0, 2]. Returns zero only when all three match numerically, consistent with equals.
     */
    @Override
    public int compareTo(PriceTick that) {
        int comp = lowerLimit.compareTo(that.lowerLimit);
        if (comp != 0) {
            return comp;
        }
        comp = upperLimit.compareTo(that.upperLimit);
        if (comp != 0) {
            return comp;
        }
        return stepSize.compareTo(that.stepSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PriceTick priceTick = (PriceTick) o;

        // compareTo ignores scale, so 0.10 and 0.1 count as equal.
        if (lowerLimit.compareTo(priceTick.lowerLimit) != 0) {
            return false;
        }
        if (upperLimit.compareTo(priceTick.upperLimit) != 0) {
            return false;
        }
        if (stepSize.compareTo(priceTick.stepSize) != 0) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = lowerLimit.hashCode();
        result = 31 * result + upperLimit.hashCode();
        result = 31 * result + stepSize.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Example: limits 1 and 999 with step 0.05 print as [1, 999] [0.05].
        final StringBuilder sb = new StringBuilder("[");
        sb.append(lowerLimit.toPlainString());
        sb.append(", ").append(upperLimit.toPlainString());
        sb.append("] [").append(stepSize.toPlainString());
        sb.append(']');
        return sb.toString();
    }
}
