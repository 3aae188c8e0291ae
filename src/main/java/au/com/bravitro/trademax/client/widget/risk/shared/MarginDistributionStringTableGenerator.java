/*
 * Builds a three-column export of margin distribution rows by property name, with a caller-chosen
 * label for the key column and fixed labels for the two ASX margin columns.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.MarginDistributionProxy;
import au.com.bravitro.trademax.client.support.table.export.PropertyBasedStringTableGenerator;

import java.util.Arrays;
import java.util.List;

public class MarginDistributionStringTableGenerator extends PropertyBasedStringTableGenerator<MarginDistributionProxy> {

	/**
	 * Paired by position with createHeaders, so the caller's keyHeader labels the key property.
	 */
	private static final List<String> PROPERTY_NAMES = Arrays.asList("key", "asxMarginAbsolute", "asxMarginPercentage");


    public MarginDistributionStringTableGenerator(String keyHeader, List<MarginDistributionProxy> rows) {
        super(MarginDistributionProxy.class, rows, createHeaders(keyHeader), PROPERTY_NAMES);
    }

    private static List<String> createHeaders(String keyHeader) {
        return Arrays.asList(keyHeader, "ASX Margin", "% ASX Margin");
    }

}
