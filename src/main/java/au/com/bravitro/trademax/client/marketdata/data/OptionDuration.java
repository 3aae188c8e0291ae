/*
 * Option duration kinds; fromBoolean maps true to WEEKLY and false to MONTHLY.
 */
package au.com.bravitro.trademax.client.marketdata.data;

public enum OptionDuration {

    WEEKLY,

    MONTHLY,

    ;

    public static OptionDuration fromBoolean(boolean value) {
        return value? WEEKLY: MONTHLY;
    }


}
