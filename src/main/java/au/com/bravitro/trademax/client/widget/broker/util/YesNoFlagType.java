/*
 * Maps Y/N string flags to booleans and back, falling back to NO for null or unmatched input.
 */
package au.com.bravitro.trademax.client.widget.broker.util;

/**
 * Used to convert a Yes/No flag to some boolean.
 */
public enum YesNoFlagType {
    YES("Y", true),
    NO("N", false);

    private final String flag;
    private final boolean value;

    private YesNoFlagType(String flag, boolean value) {
        this.flag = flag;
        this.value = value;
    }

    public String getFlag() {
        return flag;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "y" and "Y" both give YES, while null or any other text gives NO.
     */
    public static YesNoFlagType forFlag(String aFlag) {
        if (aFlag != null) {
            for (YesNoFlagType type : values()) {
                if (type.flag.equalsIgnoreCase(aFlag)) {
                    return type;
                }
            }
        }

        return NO;
    }

    /**
     * Gives true only for a flag that matches Y in any case; every other input resolves through
     * forFlag to NO and so to false.
     */
    public static Boolean valueForFlag(String aFlag) {
        YesNoFlagType type = forFlag(aFlag);
        return (type != null) ? type.getValue() : false;
    }

    /**
     * Compares the unboxed value with each constant; null gives NO, so flagForValue(null) yields
     * "N".
     */
    public static YesNoFlagType forValue(Boolean aValue) {
        if (aValue != null) {
            for (YesNoFlagType type : values()) {
                if (type.value == aValue) {
                    return type;
                }
            }
        }

        return NO;
    }

    public static String flagForValue(Boolean aFlag) {
        YesNoFlagType type = forValue(aFlag);
        return (type != null) ? type.getFlag() : NO.getFlag();
    }

}
