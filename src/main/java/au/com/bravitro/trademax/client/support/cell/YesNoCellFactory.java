package au.com.bravitro.trademax.client.support.cell;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Flags as "Yes" or "No". Besides Boolean values it reads the flag strings "Y", "Yes" and "true"
 * (any case) as yes and every other string as no.
 */
public class YesNoCellFactory<S> implements Callback<TableColumn<S, Boolean>, TableCell<S, Boolean>> {

    @Override
    public TableCell<S, Boolean> call(TableColumn<S, Boolean> column) {
        return new FormattedTableCell<>(YesNoCellFactory::yesNo, null);
    }

    static String yesNo(Object value) {
        boolean yes;
        if (value instanceof Boolean) {
            yes = (Boolean) value;
        } else {
            String text = String.valueOf(value).trim();
            yes = text.equalsIgnoreCase("Y") || text.equalsIgnoreCase("Yes") || text.equalsIgnoreCase("true");
        }
        return yes ? "Yes" : "No";
    }
}
