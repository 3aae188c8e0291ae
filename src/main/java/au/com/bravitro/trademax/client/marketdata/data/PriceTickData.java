package au.com.bravitro.trademax.client.marketdata.data;

import com.dionglobal.trademax.mdp.protocol.MDPPriceTick;
import com.dionglobal.trademax.mdp.protocol.MDPPriceTickData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class encapsulating information about price ticks of an instrument. Price tick tells what is the minimum
 * upward/downward movement that is possible in the instrument. In some instruments, the price tick depends on the
 * part of the price range.
 *
 */
public class PriceTickData {

    private final List<PriceTick> priceTicks;
    private final BigDecimal min;
    private final BigDecimal max;

    /**
     * The ticks are copied and sorted, so callers' lists are neither changed nor order sensitive.
     */
    public PriceTickData(List<PriceTick> priceTicks) {
        List<PriceTick> sortedPriceTicks = new ArrayList<>(priceTicks);
        Collections.sort(sortedPriceTicks);

        this.priceTicks = sortedPriceTicks;

        BigDecimal minLowerLimit = null;
        BigDecimal maxUpperLimit = null;
        // Scanning the unsorted input finds the same extremes, since it holds the same elements.
        for (PriceTick priceTick : priceTicks) {
            BigDecimal lowerLimit = priceTick.getLowerLimit();
            BigDecimal upperLimit = priceTick.getUpperLimit();
            if (minLowerLimit == null || minLowerLimit.compareTo(lowerLimit) > 0) {
                minLowerLimit = lowerLimit;
            }
            if (maxUpperLimit == null || maxUpperLimit.compareTo(upperLimit) < 0) {
                maxUpperLimit = upperLimit;
            }
        }

        // An empty list or a negative lowest limit gives min 0, so results never drop below zero.
        // With an empty list max stays null, but no range matches, so min is returned before max
        // is read.
        if (minLowerLimit == null || minLowerLimit.signum() < 0) {
            minLowerLimit = BigDecimal.ZERO;
        }

        this.min = minLowerLimit;
        this.max = maxUpperLimit;
    }

    /**
     * The list is empty when the message holds no ticks.
     */
    public static PriceTickData fromPush(MDPPriceTickData pushTick) {
        List<MDPPriceTick> pushTicks = pushTick.getPriceTickList();
        List<PriceTick> priceTicks = new ArrayList<>(pushTicks.size());
        for (MDPPriceTick tick : pushTicks) {
            priceTicks.add(PriceTick.fromPush(tick));
        }
        return new PriceTickData(priceTicks);
    }

    /**
     * Get what is the next price higher that the one specified (1 tick higher if possible). If no tick range contains
     * the price, the min price is returned. The result is kept between the min and max prices of the whole range.
     * <p>
     * If the price specified is not aligned with the step size of its tick range, it is first lowered to the tick
     * boundary. For example,<br>
     * if the tick ranges are<br>
     * a) 0.00 - 0.99, tick=0.01<br>
     * b) 1.00 - 999.00, tick=0.05<br>
     * and the value of the specified price is 30.01, the result is 30.05
     * </p>
     * 
     * @param price
     *            the price for which the next price is to be found
     * @param midTick
     *            if true, a price midway between ticks is allowed in the result
     * @return the next price up
     */
    public BigDecimal getNextTickUp(BigDecimal price, boolean midTick) {
        // The first sorted range containing the lowered price wins. The result may pass that
        // range's upper limit; only the overall max bounds it.
        BigDecimal next = null;
        if (price != null) {
            for (PriceTick priceTick : priceTicks) {
                BigDecimal lowerLimit = priceTick.getLowerLimit();
                BigDecimal upperLimit = priceTick.getUpperLimit();
                BigDecimal stepSize = priceTick.getStepSize();
                if (midTick) {
                    stepSize = getHalfStepSize(stepSize);
                }

                // Lower the price to the tick boundary.
                BigDecimal midStep = price.remainder(stepSize);
                BigDecimal fixedPrice = price;
                if (midStep.signum() > 0) {
                    fixedPrice = fixedPrice.subtract(midStep);
                }

                if (lowerLimit.compareTo(fixedPrice) <= 0 && upperLimit.compareTo(fixedPrice) >= 0) {
                    next = fixedPrice.add(stepSize);
                    break;
                }
            }
        }
        // A result at or below min becomes min, and one at or above max becomes max.
        if (next == null) {
            return min;
        } else if (next.compareTo(min) <= 0) {
            return min;
        } else if (next.compareTo(max) >= 0) {
            return max;
        }
        return next;
    }

    /**
     * Adding one decimal place multiplies the unscaled value by ten, making it even, so the
     * halving is exact. For example, 0.05 becomes 0.050 / 2 = 0.025, and 1 becomes 1.0 / 2 = 0.5.
     */
    private BigDecimal getHalfStepSize(BigDecimal stepSize) {
        return stepSize.setScale(stepSize.scale() + 1).divide(new BigDecimal("2"), RoundingMode.DOWN);
    }

    /**
     * Similar to {@link #getNextTickUp(BigDecimal, boolean)} but it finds the next tick below the specified price.
     * <p>
     * If no tick range contains the price, the min price is returned. The result is kept between the min and max
     * prices of the whole range.
     * </p>
     * 
     * @param price
     *            the price for which the next price is to be found
     * @param midTick
     *            if true, a price midway between ticks is allowed in the result
     * @return the next price down
     */
    public BigDecimal getNextTickDown(BigDecimal price, boolean midTick) {
        BigDecimal next = null;
        if (price != null) {
            for (int i = 0; i < priceTicks.size(); i++) {
                PriceTick priceTick = priceTicks.get(i);
                BigDecimal lowerLimit = priceTick.getLowerLimit();
                BigDecimal upperLimit = priceTick.getUpperLimit();
                BigDecimal stepSize = priceTick.getStepSize();
                if (midTick) {
                    stepSize = getHalfStepSize(stepSize);
                }

                // Raise the price to the tick boundary.
                BigDecimal midStep = price.remainder(stepSize);
                BigDecimal fixedPrice = price;
                if (midStep.signum() > 0) {
                    fixedPrice = fixedPrice.add(stepSize.subtract(midStep));
                }

                // At the lower limit of a range, step down with the step size of the previous range.
                int lowerComp = lowerLimit.compareTo(fixedPrice);
                if (lowerComp == 0 && i > 0) {
                    priceTick = priceTicks.get(i - 1);
                    stepSize = priceTick.getStepSize();
                    if (midTick) {
                        stepSize = getHalfStepSize(stepSize);
                    }
                    next = fixedPrice.subtract(stepSize);
                    break;
                } else if (lowerComp <= 0 && upperLimit.compareTo(fixedPrice) >= 0) {
                    next = fixedPrice.subtract(stepSize);
                    break;
                }
            }
        }
        // This uses the same clamping and no-match fallback as getNextTickUp.
        if (next == null) {
            return min;
        } else if (next.compareTo(min) <= 0) {
            return min;
        } else if (next.compareTo(max) >= 0) {
            return max;
        }
        return next;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PriceTickData that = (PriceTickData) o;

        // The lists compared are sorted, so the same ticks given in any order are equal.
        return priceTicks != null ? priceTicks.equals(that.priceTicks) : that.priceTicks == null;

    }

    @Override
    public int hashCode() {
        return priceTicks != null ? priceTicks.hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(priceTicks);
    }
}
