/*
 * Builds JavaFX table cells that show the legs of a conditional order, taking instrument codes and
 * descriptions from subscriptions on the injected InstrumentSubscriptionManager. Each call to the
 * factory creates a new cell, and the cell rebuilds its graphic in updateItem. A single leg gets a
 * two-line layout, and several legs get one row per leg. Every subscription a cell opens is kept
 * in its handle list and cancelled at the start of the next updateItem, so a reused cell stops
 * listening for the legs it showed before. Callbacks write to labels only while the cell still
 * holds the same list instance.
 */
package au.com.bravitro.trademax.client.widget.conditional.cell;

import au.com.bravitro.trademax.client.conditional.ClientOrderLeg;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class ClientLegsCellFactory<T> implements Callback<TableColumn<T, List<ClientOrderLeg>>, TableCell<T, List<ClientOrderLeg>>> {

    /**
     * Shared by every cell this factory creates; each cell subscribes through it for the
     * instruments of the legs it shows.
     */
    final InstrumentSubscriptionManager instrumentSubscriptionManager;

    public ClientLegsCellFactory(InstrumentSubscriptionManager instrumentSubscriptionManager) {
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
    }

    @Override
    public TableCell<T, List<ClientOrderLeg>> call(TableColumn<T, List<ClientOrderLeg>> column) {
        return new TableCell<T, List<ClientOrderLeg>>() {
            private static final String BUY_CELL_STYLE_CLASS = "buyCellText";
            private static final String SELL_CELL_STYLE_CLASS = "sellCellText";

            // Handles opened for the current item; buildSingleLeg or buildMultiLeg fills it, and
            // the next updateItem empties it.
            private final List<SubscriptionHandle> subscriptionHandles = new ArrayList<>();
            // Formats leg ratios as grouped whole numbers in the default locale, so a ratio of
            // 1500 shows as 1,500 in a locale that groups by thousands with commas.
            private final NumberFormat integerFormat = NumberFormat.getIntegerInstance();

            @Override
            protected void updateItem(List<ClientOrderLeg> legs, boolean empty) {
                super.updateItem(legs, empty);
                // Cancels the previous item's subscriptions before any branch runs, so callbacks
                // for old legs stop before new ones are opened.
                for (SubscriptionHandle subscriptionHandle : subscriptionHandles) {
                    subscriptionHandle.unsubscribe();
                }
                subscriptionHandles.clear();
                // Empty rows, null lists and zero legs all clear the cell; text and tooltip are
                // cleared in every branch, so only the graphic carries content.
                if (empty || legs == null || legs.size() == 0) {
                    setText(null);
                    setGraphic(null);
                    setTooltip(null);
                } else if (legs.size() == 1) {
                    setText(null);
                    setGraphic(buildSingleLeg(legs));
                    setTooltip(null);
                } else {
                    setText(null);
                    setGraphic(buildMultiLeg(legs));
                    setTooltip(null);
                }
            }

            private Node buildMultiLeg(List<ClientOrderLeg> orderLegs) {
                VBox vbox = new VBox();
                for (final ClientOrderLeg orderLeg : orderLegs) {
                    HBox row = new HBox(2.0);
                    row.getStyleClass().add("multi-leg-row");

                    final Label securityCode = new Label();
                    // The label starts blank and is filled when the instrument arrives; the handle
                    // is stored so the next updateItem can cancel it.
                    subscriptionHandles.add(instrumentSubscriptionManager.subscribe(InstrumentId.forId(orderLeg.getInstrumentId()), new Subscriber<InstrumentId, Instrument>() {
                        public void subscribed(InstrumentId instrumentId, Instrument instrument) {
                            // This is an identity check: if the cell has since been given another
                            // list, this late update is ignored and is not written into the new
                            // rows.
                            if (instrument != null && (getItem() == orderLegs)) {
                                securityCode.setText(instrument.getSecurityCode());
                            }
                        }
                    }));

                    // A null side shows as blank with no colour class; BUY and SELL get the buy or
                    // sell text style.
                    Label side = new Label(orderLeg.getSide() != null ? orderLeg.getSide().name() : "");
                    if (orderLeg.getSide() == Order.SideType.BUY) {
                        side.getStyleClass().add(BUY_CELL_STYLE_CLASS);
                    } else if (orderLeg.getSide() == Order.SideType.SELL) {
                        side.getStyleClass().add(SELL_CELL_STYLE_CLASS);
                    }

                    Label ratio = new Label(integerFormat.format(orderLeg.getRatio()));
                    // Each row reads side, then ratio, then security code, so the code appears
                    // last once its instrument update arrives.
                    row.getChildren().addAll(side, ratio, securityCode);
                    vbox.getChildren().add(row);
                }
                return vbox;
            }

            private Node buildSingleLeg(List<ClientOrderLeg> orderLegs) {
                // Called only when the list has exactly one element, so next() always finds a leg.
                ClientOrderLeg orderLeg = orderLegs.iterator().next();
                VBox box = new VBox();
                final Label codeLabel = new Label();
                codeLabel.getStyleClass().add("top-line");
                box.getChildren().add(codeLabel);
                final Label descriptionLabel = new Label();
                descriptionLabel.getStyleClass().add("bottom-line");
                box.getChildren().add(descriptionLabel);
                // Both lines are filled together from one instrument update, behind the same
                // identity check the multi-leg rows use.
                subscriptionHandles.add(instrumentSubscriptionManager.subscribe(InstrumentId.forId(orderLeg.getInstrumentId()), new Subscriber<InstrumentId, Instrument>() {
                    public void subscribed(InstrumentId id, Instrument instrument) {
                        if (instrument != null && (getItem() == orderLegs)) {
                            codeLabel.setText(instrument.getSecurityCode());
                            descriptionLabel.setText(instrument.getDescription());
                        }
                    }
                }));
                return box;
            }
        };
    }
}
