package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.format.Formats;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.util.Callback;

/**
 * Shows a number and flags recent movement. Integer and BigDecimal values get their own formats
 * and other types use String.valueOf. For each row, the factory returns a ChangingObjectProperty:
 * its change picks the higher or lower style family, and its stage, from 0 to 3, picks the
 * strength within that family. Change classes are stripped from the current list, at most one is
 * added, and the list is rewritten only when it differs.
 */
public class WatchListCell<A, T extends Number & Comparable> extends TableCell<A, T> {

    private static final Logger logger = Logger.getLogger(WatchListCell.class.getName());

    /**
     * Read through getStyleIndexForStage, from index 0 for stage 3 to index 3 for stage 0;
     * lowerStyles follows the same order.
     */
    private static final String[] higherStyles = {
            "higher",
            "higher75",
            "higher50",
            "higher25"
    };

    private static final String[] lowerStyles = {
            "lower",
            "lower75",
            "lower50",
            "lower25"
    };

    private final Callback<A, ChangingObjectProperty<?>> changingObjectPropertyFactory;

    private final Pos alignment;

    private final Set<String> finalStyles = new HashSet<>();

    private final Set<String> existingStyles = new HashSet<>();

    /**
     * Not final because the boolean constructor sets it after delegating to the three-argument
     * one.
     */
    private boolean isDollarCurrencyFormat = false;

    public WatchListCell(Callback<A, ChangingObjectProperty<?>> changingObjectPropertyFactory) {
        // A null additional style means no extra class is added.
        this(changingObjectPropertyFactory, Pos.CENTER_RIGHT, null);
    }

    public WatchListCell(Callback<A, ChangingObjectProperty<?>> changingObjectPropertyFactory, boolean isDollarCurrencyFormat) {
        this(changingObjectPropertyFactory, Pos.CENTER_RIGHT, null);
        this.isDollarCurrencyFormat = isDollarCurrencyFormat;
    }

    public WatchListCell(Callback<A, ChangingObjectProperty<?>> changingObjectPropertyFactory, Pos alignment, String additionalStyle) {
        this.changingObjectPropertyFactory = changingObjectPropertyFactory;
        this.alignment = alignment;
        if (additionalStyle != null) {
            getStyleClass().add(additionalStyle);
        }
    }

    @Override
    protected void updateItem(T value, boolean empty) {

        finalStyles.clear();
        finalStyles.addAll(getStyleClass());

        // Every movement class is removed before the new one is chosen, so an empty cell or an
        // unchanged value ends with none.
        for (String higherStyle : higherStyles) {
            finalStyles.remove(higherStyle);
        }
        for (String lowerStyle : lowerStyles) {
            finalStyles.remove(lowerStyle);
        }

        if (!empty && value != null) {

            if (value instanceof Integer) {
                setText(NumberFormat.getIntegerInstance().format(value));

            } else if (value instanceof BigDecimal) {
                if (isDollarCurrencyFormat) {
                    // The flag chooses between Formats.AWS_CURRENCY_FORMAT and
                    // Formats.CURRENCY_FORMAT, and only BigDecimal values use either one.
                    setText(Formats.AWS_CURRENCY_FORMAT.format(value));
                } else {
                    setText(Formats.CURRENCY_FORMAT.format(value));
                }
            } else {
                setText(String.valueOf(value));
            }

            if (alignment != null) {
                setAlignment(alignment);
            }

            // The row item is looked up by index in the table's items list, so the cell must
            // belong to a table and its index must be valid whenever it shows a value.
            A data = getTableView().getItems().get(getIndex());

            ChangingObjectProperty<?> changingProperty = changingObjectPropertyFactory.call(data);
            // For example, stage 2 with HIGHER gives index 1 and the class "higher75". A stage
            // outside 0 to 3 throws here, after the text has already been set.
            int styleIndex = getStyleIndexForStage(changingProperty.getStage());
            // Any change value other than HIGHER or LOWER adds no movement class.
            switch (changingProperty.getChange()) {
                case HIGHER:
                    finalStyles.add(higherStyles[styleIndex]);
                    break;
                case LOWER:
                    finalStyles.add(lowerStyles[styleIndex]);
                    break;
            }

        } else {
            setText(null);
        }

        existingStyles.clear();
        existingStyles.addAll(getStyleClass());

        // The class list is rewritten only on a real difference; the HashSet source may reorder
        // it.
        if (!finalStyles.equals(existingStyles)) {
            // there is some difference between the styles applied and those currently applied, change them
            getStyleClass().setAll(finalStyles);
        }

    }

    /**
     * Maps stage 3 to 0 and stage 0 to 3, so a higher stage selects the plain "higher" or "lower"
     * class, and lower stages select the numbered classes down to 25.
     */
    private static int getStyleIndexForStage(int stage) {
        switch (stage) {
            case 3:
                return 0;
            case 2:
                return 1;
            case 1:
                return 2;
            case 0:
                return 3;
            default:
                throw new IllegalArgumentException("Invalid stage");
        }
    }

}
