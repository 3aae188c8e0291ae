/*
 * Each binding extends a shared base that binds all its operands at construction, so a change to
 * any operand invalidates the binding and the value is recomputed on the next read. Operands are
 * read through one helper that can map null to zero. Divisions give null for a zero divisor
 * instead of throwing, and dispose unbinds every operand.
 */
package au.com.bravitro.trademax.client.support.bind;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;

/**
 * Arithmetic on observable BigDecimal values. A binding whose operand is null is null, unless it
 * is told to take null operands as zero.
 */
public final class BigDecimalBindings {

    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    private BigDecimalBindings() {
    }

    /**
     * Base of the bindings over a fixed set of operands.
     */
    private abstract static class OperandsBinding extends ObjectBinding<BigDecimal> {

        private final ObservableValue<? extends BigDecimal>[] operands;

        @SafeVarargs
        OperandsBinding(ObservableValue<? extends BigDecimal>... operands) {
            this.operands = operands;
            // Binding registers with each operand, so a change to any of them invalidates this
            // binding.
            bind(operands);
        }

        /**
         * With nullAsZero, a null operand reads as zero; otherwise null passes through and each
         * subclass decides what its result is.
         */
        BigDecimal operand(int index, boolean nullAsZero) {
            BigDecimal value = operands[index].getValue();
            return value == null && nullAsZero ? BigDecimal.ZERO : value;
        }

        int operandCount() {
            return operands.length;
        }

        @Override
        public void dispose() {
            unbind(operands);
        }
    }

    /** first - second. */
    public static class BigDecimalSubtractBinding extends OperandsBinding {

        private final boolean nullAsZero;

        public BigDecimalSubtractBinding(ObservableValue<? extends BigDecimal> first, ObservableValue<? extends BigDecimal> second) {
            this(first, second, false);
        }

        public BigDecimalSubtractBinding(ObservableValue<? extends BigDecimal> first, ObservableValue<? extends BigDecimal> second,
                                         boolean nullAsZero) {
            super(first, second);
            this.nullAsZero = nullAsZero;
        }

        @Override
        protected BigDecimal computeValue() {
            // With nullAsZero, null minus 5 gives -5; without it, the result is null.
            BigDecimal first = operand(0, nullAsZero);
            BigDecimal second = operand(1, nullAsZero);
            return first == null || second == null ? null : first.subtract(second);
        }
    }

    /** first * second. */
    public static class BigDecimalMultiplyBinding extends OperandsBinding {

        private final boolean nullAsZero;

        public BigDecimalMultiplyBinding(ObservableValue<? extends BigDecimal> first, ObservableValue<? extends BigDecimal> second,
                                         boolean nullAsZero) {
            super(first, second);
            this.nullAsZero = nullAsZero;
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal first = operand(0, nullAsZero);
            BigDecimal second = operand(1, nullAsZero);
            // With nullAsZero, a null operand makes the product zero rather than null.
            return first == null || second == null ? null : first.multiply(second);
        }
    }

    /** dividend / divisor at the given scale; null when the divisor is zero. */
    public static class BigDecimalDivideBinding extends OperandsBinding {

        private final RoundingMode roundingMode;
        private final int scale;

        public BigDecimalDivideBinding(ObservableValue<? extends BigDecimal> dividend, ObservableValue<? extends BigDecimal> divisor,
                                       RoundingMode roundingMode, int scale) {
            super(dividend, divisor);
            this.roundingMode = roundingMode;
            this.scale = scale;
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal dividend = operand(0, false);
            BigDecimal divisor = operand(1, false);
            // A zero divisor gives null instead of the ArithmeticException that BigDecimal.divide
            // would throw.
            if (dividend == null || divisor == null || divisor.signum() == 0) {
                return null;
            }
            // The result has the given scale: 10 divided by 3 at scale 2 with HALF_UP gives 3.33.
            return dividend.divide(divisor, scale, roundingMode);
        }
    }

    /** part / whole * 100 at the given scale; null when the whole is zero. */
    public static class BigDecimalPercentageBinding extends OperandsBinding {

        private final int scale;
        private final boolean nullAsZero;

        public BigDecimalPercentageBinding(ObservableValue<? extends BigDecimal> part, ObservableValue<? extends BigDecimal> whole, int scale) {
            this(part, whole, scale, false);
        }

        public BigDecimalPercentageBinding(ObservableValue<? extends BigDecimal> part, ObservableValue<? extends BigDecimal> whole, int scale,
                                           boolean nullAsZero) {
            super(part, whole);
            this.scale = scale;
            this.nullAsZero = nullAsZero;
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal part = operand(0, nullAsZero);
            // Only the part can take null as zero; a null or zero whole always gives null.
            BigDecimal whole = operand(1, false);
            if (part == null || whole == null || whole.signum() == 0) {
                return null;
            }
            // Multiplying before dividing puts the scale on the percentage itself: a part of 1 and
            // a whole of 3 at scale 2 give 100 / 3 = 33.33.
            return part.multiply(ONE_HUNDRED).divide(whole, scale, RoundingMode.HALF_UP);
        }
    }

    /** The sum of the operands; null operands count as zero, and no operand at all as null. */
    public static class BigDecimalAddManyBinding extends OperandsBinding {

        @SafeVarargs
        public BigDecimalAddManyBinding(ObservableValue<? extends BigDecimal>... operands) {
            super(operands);
        }

        @Override
        protected BigDecimal computeValue() {
            // Starting from null rather than zero makes a binding with no operands, or only null
            // ones, give null. Operands 2, null and 3 give 5.
            BigDecimal sum = null;
            for (int i = 0; i < operandCount(); i++) {
                BigDecimal value = operand(i, false);
                if (value != null) {
                    sum = sum == null ? value : sum.add(value);
                }
            }
            return sum;
        }
    }

    /** The mean of the operands. */
    public static class BigDecimalMeanBinding extends OperandsBinding {

        public enum Setting {
            /** The mean is null if any operand is null. */
            RETURN_NULL_IF_ANY
        }

        @SafeVarargs
        public BigDecimalMeanBinding(Setting setting, ObservableValue<? extends BigDecimal>... operands) {
            super(operands);
        }

        @Override
        protected BigDecimal computeValue() {
            // With no operands the result is null rather than a division by zero.
            if (operandCount() == 0) {
                return null;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < operandCount(); i++) {
                BigDecimal value = operand(i, false);
                // A single null operand makes the whole mean null.
                if (value == null) {
                    return null;
                }
                sum = sum.add(value);
            }
            // The division keeps at least four decimals, or more if the sum has more, before
            // trailing zeros are stripped: 1, 1 and 2 give 4 / 3 = 1.3333, and 1 and 2 give 1.5.
            // Stripping can leave a negative scale, so a mean of 10 prints as 1E+1 through
            // toString.
            return sum.divide(BigDecimal.valueOf(operandCount()), Math.max(sum.scale(), 4), RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    /** The value in dollars and cents: rounded to two decimals. */
    public static class DollarValueBinding extends OperandsBinding {

        public DollarValueBinding(ObservableValue<? extends BigDecimal> value) {
            super(value);
        }

        @Override
        protected BigDecimal computeValue() {
            BigDecimal value = operand(0, false);
            // HALF_UP rounding turns 2.345 into 2.35 and pads 2.3 to 2.30.
            return value == null ? null : value.setScale(2, RoundingMode.HALF_UP);
        }
    }
}
