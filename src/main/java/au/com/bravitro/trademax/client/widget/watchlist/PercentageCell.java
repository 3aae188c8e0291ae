package au.com.bravitro.trademax.client.widget.watchlist;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;

/**
 * Shows a BigDecimal as a locale-formatted number followed by "%", right aligned, and colours it
 * by sign using one of three style classes. On each update the wanted class set is built as the
 * current classes minus the three sign classes, plus the one for this value. The list is written
 * back only when that set differs, so classes added elsewhere are kept.
 */
public class PercentageCell<S, T extends BigDecimal> extends TableCell<S, T> {

    private static final Logger logger = Logger.getLogger(PercentageCell.class.getName());

    /**
     * Shared by all cells and uses the default locale, with at most three fraction digits by
     * default, so 1234.56789 shows as "1,234.568%" in an English locale.
     */
    private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();

    private final Set<String> finalStyles = new HashSet<>();

    private final Set<String> existingStyles = new HashSet<>();

    private static final Collection<String> allStyles = Lists.newArrayList("watchListPositiveNumber", "watchListNeutralNumber", "watchListNegativeNumber");

    {
        setAlignment(Pos.CENTER_RIGHT);
    }

    @Override
    protected void updateItem(T value,  boolean empty) {

        finalStyles.clear();
        finalStyles.addAll(getStyleClass());
        // Removing the sign classes first means an empty or null cell ends with none of them.
        finalStyles.removeAll(allStyles);

        if (!empty && value != null) {
            setText(FORMAT.format(value) + "%");

            if (value.signum() > 0) {
                finalStyles.add("watchListPositiveNumber");
            } else if (value.signum() == 0) {
                finalStyles.add("watchListNeutralNumber");
            } else if (value.signum() < 0) {
                finalStyles.add("watchListNegativeNumber");
            }

        } else {
            setText(null);
        }

        existingStyles.clear();
        existingStyles.addAll(getStyleClass());

        // Sets ignore order and duplicates; setAll from a HashSet may reorder the classes and
        // drops any duplicates.
        if (!existingStyles.equals(finalStyles)) {
            // there is some difference between the styles applied and those currently applied, change them
            getStyleClass().setAll(finalStyles);
        }

    }

}
