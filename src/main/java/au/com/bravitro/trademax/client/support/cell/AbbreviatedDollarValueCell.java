package au.com.bravitro.trademax.client.support.cell;

import au.com.bravitro.trademax.client.support.NumberAbbreviator;

/**
 * Dollar values shortened like {@link AbbreviatedNumberCell}, e.g. 1234567 shows as "$1.23M" and
 * -2500 as "-$2.5K".
 */
public class AbbreviatedDollarValueCell<S, T> extends AbbreviatedNumberCell<S, T> {

    @Override
    protected String format(Number number) {
        String text = NumberAbbreviator.abbreviate(number).getText();
        return text.startsWith("-") ? "-$" + text.substring(1) : "$" + text;
    }
}
