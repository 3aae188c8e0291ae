/*
 * Builds an export table from named rows of decimal values. The first row holds the escaped
 * headers. Each following row holds an escaped item name followed by that item's BigDecimal
 * values, left as numbers.
 */
package au.com.bravitro.trademax.client.widget.companydetails;

import au.com.bravitro.trademax.client.support.table.export.AbstractStringTableGenerator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ItemStringTableGenerator extends AbstractStringTableGenerator {

    private final List<String> headers;

    private final List<String> itemNames;
    
    private final List<List<BigDecimal>> itemValues;

    public ItemStringTableGenerator(List<String> headers, List<String> itemNames, List<List<BigDecimal>> itemValues) {
        this.headers = headers;
        this.itemNames = itemNames;
        this.itemValues = itemValues;
    }

    @Override
    public List<List<Object>> generateTable(boolean stringValues) {
        List<List<Object>> data = new ArrayList<List<Object>>();
        List<Object> headerStrings = new ArrayList<Object>();
        
        for (String header : headers) {
            headerStrings.add(escape(header));
        }
        data.add(headerStrings);
        
        // Rows follow itemNames, so itemValues needs an entry for each name. For example, name
        // Revenue with values [10, 20] gives the escaped name, then 10 and 20. A null values entry
        // gives a row holding only the name.
        for (int row = 0; row < itemNames.size(); row++) {
            List<Object> rowValues = new ArrayList<Object>();
            rowValues.add(escape(itemNames.get(row))); 
            if (itemValues.get(row) != null) {
                for (BigDecimal value : itemValues.get(row)) {
                    rowValues.add(value);
                }
            }
            data.add(rowValues);
        }
        return data;
    }
}
