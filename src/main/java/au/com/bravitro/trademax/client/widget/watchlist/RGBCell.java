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
 * Shows a BigDecimal as a plain locale-formatted number, right aligned, styled positive, neutral
 * or negative by its sign. It keeps every other style class by building the target set from the
 * current list minus the three sign classes. It replaces the list only when that set differs from
 * what is applied.
 */
public class RGBCell<S, T extends BigDecimal> extends TableCell<S, T> {

    /**
     * Default-locale number format shared by every cell; in an English locale -0.5 renders as
     * "-0.5" and 1500 as "1,500".
     */
    private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();

    private static final Logger logger = Logger.getLogger(RGBCell.class.getName());

    private final Set<String> finalStyles = new HashSet<>();

    private final Set<String> existingStyles = new HashSet<>();

    private static final Collection<String> allStyles = Lists.newArrayList("watchListPositiveNumber", "watchListNeutralNumber", "watchListNegativeNumber");

    {
        setAlignment(Pos.CENTER_RIGHT);
    }

    @Override
    protected void updateItem(T value, boolean empty) {

        finalStyles.clear();
        finalStyles.addAll(getStyleClass());
        // Starts from the current classes without any sign class, so an empty cell loses its
        // colour.
        finalStyles.removeAll(allStyles);

        if (!empty && value != null) {
            setText(FORMAT.format(value));

            // signum gives -1, 0 or 1, so exactly one of these branches adds a class; zero, at any
            // scale, maps to the neutral class.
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

        // The set comparison avoids touching the style list on unchanged updates; a rewrite may
        // reorder classes, since they come from a HashSet.
        if (!existingStyles.equals(finalStyles)) {
            // there is some difference between the styles applied and those currently applied, change them
            getStyleClass().setAll(finalStyles);
        }

    }

}
