/*
 * Renders conditional order events in a read-only table with four columns: user id, event type,
 * timestamp and description. The constructor binds the FXML fields through FXBinder before it
 * configures the columns, because the configuration uses those fields. Each column pairs a cell
 * value factory with a cell factory. The value factory wraps one getter of the event in a fixed
 * read-only observable, and the cell factory formats the value, mostly with top-left alignment.
 * The presenter drives the table through showLoading and setData, and the close action is passed
 * back to the presenter.
 */
package au.com.bravitro.trademax.client.widget.conditional.event;

import au.com.bravitro.trademax.client.conditional.ClientConditionalOrderEvent;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.TableCellAlignmentDecorator;
import au.com.bravitro.trademax.client.support.cell.WrappingTextCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.conditional.cell.UserIdCellFactory;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class ConditionalOrderEventsView extends AbstractFXView<ConditionalOrderEventsPresenter> {

    @FXML
    protected TableView<ClientConditionalOrderEvent> table;

    @FXML
    protected TableColumn<ClientConditionalOrderEvent,Integer> userIdColumn;

    @FXML
    protected TableColumn<ClientConditionalOrderEvent, ClientConditionalOrderEvent.ConditionalOrderEventType> eventTypeColumn;

    @FXML
    protected TableColumn<ClientConditionalOrderEvent, Date> eventTimestampColumn;

    @FXML
    protected TableColumn<ClientConditionalOrderEvent,String> descriptionColumn;

    /**
     * Kept as a provider and handed unresolved to the user id cell factory.
     */
    private final Provider<OrderPadContext> orderPadContextProvider;

    @Inject
    public ConditionalOrderEventsView(Provider<OrderPadContext> orderPadContextProvider) {
        this.orderPadContextProvider = orderPadContextProvider;
        // Must come before configureOrderEventsTable, which dereferences the @FXML fields that
        // this binding fills in.
        initWidget(FXBinder.createAndBindUi(this));
        configureOrderEventsTable();
    }

    @FXML
    public void onClose(ActionEvent e) {
        getPresenter().onClose();
    }

    public void showLoading() {
        table.getItems().clear();
        table.setDisable(true);
    }

    /**
     * setAll replaces the whole item list in the given order, and since no column is sortable that
     * order is what the user sees.
     */
    public void setData(List<ClientConditionalOrderEvent> events) {
        table.setDisable(false);
        table.getItems().setAll(events);
    }

    private void configureOrderEventsTable() {
        // The raw Callback cast lets the shared policy instance be set whatever its declared
        // generic type.
        table.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        // User Id
        userIdColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrderEvent,Integer>() {
            @Override
            protected ObservableValue<Integer> getObservableValue(ClientConditionalOrderEvent value) {
                // The wrapper holds the value as read at this moment, so a later change to the
                // event shows only once the cell value is asked for again.
                return new ReadOnlyObjectWrapper(value.getEventUserId());
            }
        });
        userIdColumn.setCellFactory(TableCellAlignmentDecorator.alignCell(
                new UserIdCellFactory<ClientConditionalOrderEvent>(orderPadContextProvider),
                Pos.TOP_LEFT));
        Styles.alignHeaderLeft(userIdColumn);
        // Event Type
        eventTypeColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrderEvent, ClientConditionalOrderEvent.ConditionalOrderEventType>() {
            @Override
            protected ObservableValue<ClientConditionalOrderEvent.ConditionalOrderEventType> getObservableValue(ClientConditionalOrderEvent value) {
                return new ReadOnlyObjectWrapper(value.getEventType());
            }
        });
        // EnumCellFactory is used raw, hence the cast to Callback before alignment is applied.
        eventTypeColumn.setCellFactory(TableCellAlignmentDecorator.alignCell(
                (Callback) new EnumCellFactory(),
                Pos.TOP_LEFT));
        Styles.alignHeaderLeft(eventTypeColumn);
        // Event Timestamp
        eventTimestampColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrderEvent, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(ClientConditionalOrderEvent value) {
                return new ReadOnlyObjectWrapper(value.getEventTimestamp());
            }
        });
        // Timestamps show day first with 24-hour time down to milliseconds, for example 05/03/2021
        // 14:07:09.042.
        eventTimestampColumn.setCellFactory(TableCellAlignmentDecorator.alignCell(
                (Callback) new DateCellFactory("dd/MM/yyyy HH:mm:ss.SSS"),
                Pos.TOP_LEFT));
        Styles.alignHeaderLeft(eventTimestampColumn);
        // Description
        descriptionColumn.setCellValueFactory(new ObservableValueFactory<ClientConditionalOrderEvent, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(ClientConditionalOrderEvent value) {
                return new ReadOnlyStringWrapper(value.getDescription());
            }
        });
        // Unlike the other columns, description cells are not passed through the alignment
        // decorator; they go straight to the wrapping factory.
        descriptionColumn.setCellFactory((Callback) new WrappingTextCellFactory());
        Styles.alignHeaderLeft(descriptionColumn);
        // Loops over every column in the table, so rows keep exactly the order passed to setData.
        for (TableColumn<ClientConditionalOrderEvent, ?> tableColumn : table.getColumns()) {
            tableColumn.setSortable(false);
        }
    }
}
