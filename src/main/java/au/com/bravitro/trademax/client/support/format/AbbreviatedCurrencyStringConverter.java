package au.com.bravitro.trademax.client.support.format;

/**
 * Shows chart axis amounts in short form with a dollar sign: 1500000 as "$1.5M", -2000 as
 * "-$2K".
 */
public class AbbreviatedCurrencyStringConverter extends AbbreviatedNumberStringConverter {

    @Override
    public String toString(Number number) {
        String text = super.toString(number);
        if (text.isEmpty()) {
            return text;
        }
        return text.startsWith("-") ? "-$" + text.substring(1) : "$" + text;
    }
}
