/*
 * Creates table rows for depth data that mirror each item's undisclosed-quantity and overlap
 * properties as CSS style classes. When a row is given a new item, it moves its property listeners
 * from the old item to the new one. It then applies the styles for the new item's current values
 * at once, so reused rows never show stale styling.
 */
package au.com.bravitro.trademax.client.widget.depth;

import au.com.bravitro.trademax.client.marketdata.data.HasUndisclosedQuantity;
import au.com.bravitro.trademax.client.marketdata.data.OverlapState;
import au.com.bravitro.trademax.client.support.StyleClassUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.util.Callback;

/**
 * The bound guarantees every item exposes both the undisclosed-quantity and overlap properties.
 */
public class DepthRowFactory<T extends HasUndisclosedQuantity> implements Callback<TableView<T>, TableRow<T>> {

    private static final String UNDISCLOSED_QUANTITY_STYLE = "undisclosed";
    private static final String OVERLAP_STYLE = "overlap";
    private static final String PARTIAL_OVERLAP_STYLE = "partial-overlap";

    @Override
    public TableRow<T> call(final TableView<T> tableView) {
        return new DepthTableRow<>();
    }

    static class DepthTableRow<T extends HasUndisclosedQuantity> extends TableRow<T> {
        /**
         * The real listeners are held in fields so the weak wrappers stay valid for the row's
         * lifetime; a WeakChangeListener whose target is collected stops firing.
         */
        private final ChangeListener<Boolean> undisclosedListener = new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observableValue, final Boolean oldValue, final Boolean newValue) {
                applyUndisclosedStyle(newValue);
            }
        };

        private final ChangeListener<OverlapState> overlapListener = new ChangeListener<OverlapState>() {
            @Override
            public void changed(final ObservableValue<? extends OverlapState> observableValue, final OverlapState oldValue, final OverlapState newValue) {
                applyOverlapStyle(newValue);
            }
        };
        /**
         * Items hold only these weak wrappers, so an item that outlives the row does not keep the
         * row alive; the same instances are used for add and remove so removal finds them.
         */
        WeakChangeListener<Boolean> undisclosedWeakListener = new WeakChangeListener(undisclosedListener);
        WeakChangeListener<OverlapState> overlapWeakListener = new WeakChangeListener(overlapListener);

        private DepthTableRow() {
            itemProperty().addListener(new ChangeListener<T>() {
                @Override
                public void changed(final ObservableValue<? extends T> observableValue, final T oldValue, final T newValue) {
                    // Detaching from the old item stops a reused row from reacting to the previous
                    // item's changes.
                    if (oldValue != null) {
                        oldValue.undisclosedQuantityProperty().removeListener(undisclosedWeakListener);
                        oldValue.overlapProperty().removeListener(overlapWeakListener);
                    }
                    if (newValue != null) {
                        newValue.undisclosedQuantityProperty().addListener(undisclosedWeakListener);
                        newValue.overlapProperty().addListener(overlapWeakListener);
                    }
                    // A null item, as in an empty row, clears both the undisclosed and overlap
                    // styles.
                    applyUndisclosedStyle(newValue != null && newValue.undisclosedQuantityProperty().getValue());
                    applyOverlapStyle(newValue != null ? newValue.overlapProperty().getValue() : null);
                }
            });
        }

        final void applyUndisclosedStyle(final Boolean undisclosed) {
            // A null value is treated the same as false.
            if (undisclosed != null && undisclosed) {
                // Style class lists can hold duplicates, so the check keeps at most one entry.
                if (!getStyleClass().contains(UNDISCLOSED_QUANTITY_STYLE)) {
                    StyleClassUtils.addStyleClass(this, UNDISCLOSED_QUANTITY_STYLE);
                }
            } else {
                if (getStyleClass().contains(UNDISCLOSED_QUANTITY_STYLE)) {
                    StyleClassUtils.removeStyleClass(this, UNDISCLOSED_QUANTITY_STYLE);
                }
            }
        }

        final void applyOverlapStyle(final OverlapState overlapState) {
            // Both overlap classes are cleared first, so at most one remains after the switch.
            if (getStyleClass().contains(OVERLAP_STYLE)) {
                StyleClassUtils.removeAllStyleClasses(this, OVERLAP_STYLE);
            }
            if (getStyleClass().contains(PARTIAL_OVERLAP_STYLE)) {
                StyleClassUtils.removeAllStyleClasses(this, PARTIAL_OVERLAP_STYLE);
            }
            if (overlapState != null) {
                // A null state, or any state other than these two, leaves neither overlap class on
                // the row.
                switch (overlapState) {
                    case OVERLAP:
                        StyleClassUtils.addStyleClass(this, OVERLAP_STYLE);
                        break;
                    case PARTIAL_OVERLAP:
                        StyleClassUtils.addStyleClass(this, PARTIAL_OVERLAP_STYLE);
                        break;
                }
            }
        }
    }
}
