/*
 * Supplies table cells that turn an integer instrument id into a two-line display, with the
 * security code above the description, filled in from a subscription on the injected
 * InstrumentSubscriptionManager. Each cell holds at most one subscription handle. That handle is
 * cancelled when the cell goes empty and before a new one is opened for a non-empty item, so a
 * reused cell listens only for its current id.
 */
package au.com.bravitro.trademax.client.widget.conditional.cell;

import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import javax.annotation.Nonnull;

public class InstrumentIdCellFactory<T> implements Callback<TableColumn<T, Integer>, TableCell<T, Integer>> {

    final InstrumentSubscriptionManager instrumentSubscriptionManager;

    public InstrumentIdCellFactory(InstrumentSubscriptionManager instrumentSubscriptionManager) {
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;
    }

    @Override
    public TableCell<T, Integer> call(TableColumn<T, Integer> column) {
        return new AbstractTableCell<T, Integer>() {

            // Handle for the id currently shown, or null when the cell is empty or has not been
            // filled yet.
            private SubscriptionHandle subscriptionHandle;

            @Override
            protected void updateItemEmpty() {
                super.updateItemEmpty();
                // Cancels and forgets the handle so an empty row keeps no subscription.
                if (subscriptionHandle != null) {
                    subscriptionHandle.unsubscribe();
                    subscriptionHandle = null;
                }
            }

            @Override
            protected void updateItemNotEmpty(@Nonnull Integer instrumentId) {
                // Drops the old subscription before buildSingleLeg replaces the handle; without
                // this step, the earlier handle would be overwritten without ever being cancelled.
                if (subscriptionHandle != null) {
                    subscriptionHandle.unsubscribe();
                    subscriptionHandle = null;
                }
                setGraphic(buildSingleLeg(instrumentId));
            }

            private Node buildSingleLeg(Integer legInstrumentId) {
                VBox box = new VBox();
                final Label codeLabel = new Label();
                codeLabel.getStyleClass().add("top-line");
                box.getChildren().add(codeLabel);
                final Label descriptionLabel = new Label();
                descriptionLabel.getStyleClass().add("bottom-line");
                box.getChildren().add(descriptionLabel);

                // The labels start blank and are filled on each instrument update for this id.
                subscriptionHandle = instrumentSubscriptionManager.subscribe(InstrumentId.forId(legInstrumentId), new Subscriber<InstrumentId, Instrument>() {
                    public void subscribed(InstrumentId id, Instrument instrument) {
                        // Objects.equals compares the boxed ids by value and copes with a null
                        // item; a stale update, such as one for id 42 after the cell has moved to
                        // id 57, is ignored.
                        if (instrument != null && (Objects.equals(getItem(), legInstrumentId))) {
                            codeLabel.setText(instrument.getSecurityCode());
                            descriptionLabel.setText(instrument.getDescription());
                        }
                    }
                });
                return box;
            }
        };
    }
}
