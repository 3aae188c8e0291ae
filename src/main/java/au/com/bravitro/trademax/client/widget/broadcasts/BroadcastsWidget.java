/*
 * Shows market announcements from a shared MarketData list in a sortable table, keeping only the
 * items that pass the filter in addMarketAnnouncement. The constructor binds the FXML fields, sets
 * up one read-only cell value per column and subscribes a weak listener to the shared list. onInit
 * makes the date column the descending sort key and rebuilds the table from the whole list. After
 * that, the listener appends each qualifying new announcement and re-sorts the table. Both paths
 * write to the table's item list, and destroy removes the subscription.
 */
package au.com.bravitro.trademax.client.widget.broadcasts;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.DestinationLevel;
import au.com.bravitro.trademax.client.marketdata.data.MarketAnnouncement;
import au.com.bravitro.trademax.client.marketdata.data.MessageInformationType;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.YesNoCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.sun.javafx.scene.control.TableColumnComparatorBase;

import java.util.Date;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class BroadcastsWidget extends AbstractWidget {

    @FXML
    TableView<MarketAnnouncement> broadcastsTable;
    @FXML
    TableColumn<MarketAnnouncement, Date> dateTimeColumn;
    @FXML
    TableColumn<MarketAnnouncement, MessageInformationType> informationTypeColumn;
    @FXML
    TableColumn<MarketAnnouncement, DestinationLevel> destinationLevelColumn;
    @FXML
    TableColumn<MarketAnnouncement, String> destinationLevelDescriptionColumn;
    @FXML
    TableColumn<MarketAnnouncement, Boolean> sensitiveColumn;
    @FXML
    TableColumn<MarketAnnouncement, String> descriptionColumn;

    /**
     * Source of the shared announcement list; the widget both listens to this list and reads it in
     * full on init.
     */
    private final MarketData marketData;

    @Inject
    public BroadcastsWidget(final MarketData marketData) {
        super(WidgetType.WIDGET_BROADCASTS);
        this.marketData = marketData;
        initWidget(FXBinder.createAndBindUi(this));
        initTableColumns();
        broadcastsTable.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());
        broadcastsTable.getStyleClass().add("table-with-links");
        ObservableList<MarketAnnouncement> marketAnnouncements = marketData.getAnnouncements();
        // The weak wrapper does not keep this widget reachable from the shared list, while the
        // strong listener field keeps the wrapped listener alive for as long as the widget exists.
        marketAnnouncements.addListener(weakListener);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Unsubscribes from the shared list so that no further change events reach this widget
        // after it is destroyed.
        marketData.getAnnouncements().removeListener(weakListener);
        TableViewUtil.destroy(broadcastsTable);
    }

    /**
     * Only additions are copied into the table; when items leave the shared list, the table's rows
     * are not touched here.
     */
    private final ListChangeListener<MarketAnnouncement> listener = new ListChangeListener<MarketAnnouncement>() {

        @Override
        public void onChanged(Change<? extends MarketAnnouncement> change) {
            while (change.next()) {
                if (change.wasAdded()) {
                    for (MarketAnnouncement marketAnnouncement : change.getAddedSubList()) {
                        addMarketAnnouncement(marketAnnouncement);
                    }
                }
            }
            // Sorting runs once after all sub-changes in an event, not once per added item.
            sortTable();
        }
    };

    /**
     * Declared after listener so that, by field initialisation order, it wraps a listener that
     * already exists; both initialisers run before the constructor body subscribes the wrapper.
     */
    private final WeakListChangeListener<MarketAnnouncement> weakListener = new WeakListChangeListener<>(listener);

    private void initTableColumns() {
        // Each value factory wraps the announcement's field value in a new read-only wrapper each
        // time it is called, so a cell shows the value read at that call and does not track later
        // changes to the announcement.
        dateTimeColumn.setCellValueFactory(new ObservableValueFactory<MarketAnnouncement, Date>() {

            @Override
            protected ObservableValue<Date> getObservableValue(MarketAnnouncement value) {
                return new ReadOnlyObjectWrapper<Date>(value.getBroadcastDate());
            }

        });
        // Formats the broadcast date day first, with a 24-hour clock and seconds.
        dateTimeColumn.setCellFactory((Callback) new DateCellFactory("dd/MM/yyyy HH:mm:ss"));

        informationTypeColumn.setCellValueFactory(new ObservableValueFactory<MarketAnnouncement, MessageInformationType>() {

            @Override
            protected ObservableValue<MessageInformationType> getObservableValue(MarketAnnouncement value) {
                return new ReadOnlyObjectWrapper<MessageInformationType>(value.getInformationType());
            }

        });
        informationTypeColumn.setCellFactory((Callback) new EnumCellFactory());

        destinationLevelColumn.setCellValueFactory(new ObservableValueFactory<MarketAnnouncement, DestinationLevel>() {

            @Override
            protected ObservableValue<DestinationLevel> getObservableValue(MarketAnnouncement value) {
                return new ReadOnlyObjectWrapper<DestinationLevel>(value.getDestinationLevel());
            }

        });
        destinationLevelColumn.setCellFactory((Callback) new EnumCellFactory());

        destinationLevelDescriptionColumn.setCellValueFactory(new ObservableValueFactory<MarketAnnouncement, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(MarketAnnouncement value) {
                return new ReadOnlyStringWrapper(value.getDestinationLevelDescription());
            }

        });

        sensitiveColumn.setCellValueFactory(new ObservableValueFactory<MarketAnnouncement, Boolean>() {

            @Override
            protected ObservableValue<Boolean> getObservableValue(MarketAnnouncement value) {
                return new ReadOnlyObjectWrapper<Boolean>(value.isSensitive());
            }

        });
        sensitiveColumn.setCellFactory((Callback) new YesNoCellFactory());

        descriptionColumn.setCellValueFactory(new ObservableValueFactory<MarketAnnouncement, String>() {

            @Override
            protected ObservableValue<String> getObservableValue(MarketAnnouncement value) {
                return new ReadOnlyStringWrapper(value.getMessageHeader());
            }

        });
    }

    @Override
    protected void onInit(WidgetContext context) {
        // Replaces any existing sort order with the date column alone, newest first; sortTable
        // reads this order, so it must be set before getAnnouncements runs.
        broadcastsTable.getSortOrder().clear();
        broadcastsTable.getSortOrder().add(dateTimeColumn);
        dateTimeColumn.setSortType(TableColumn.SortType.DESCENDING);
        dateTimeColumn.setSortable(true);
        getAnnouncements();
    }

    /**
     * Keeps only ASX broadcasts with a non-empty header. The item list is created here if the
     * table has none; getAnnouncements() resets it to a new empty list.
     */
    private void addMarketAnnouncement(MarketAnnouncement marketAnnouncement) {
        // Announcements that fail this check are dropped without notice, both during the initial
        // load and on later additions.
        if (marketAnnouncement.isASXBroadcast() && !Strings.isNullOrEmpty(marketAnnouncement.getMessageHeader())) {
            if (broadcastsTable.getItems() == null) {
                broadcastsTable.setItems(FXCollections.<MarketAnnouncement>observableArrayList());
            }
            broadcastsTable.getItems().add(marketAnnouncement);
        }
    }

    private void getAnnouncements() {

        // A new empty list means the table is rebuilt from scratch. If no announcement qualifies,
        // it stays empty.
        broadcastsTable.setItems(FXCollections.observableArrayList());
        // Reads the whole shared list, so announcements that arrived before the widget was
        // initialised are included too.
        ObservableList<MarketAnnouncement> announcements = marketData.getAnnouncements();
        for (MarketAnnouncement announcement : announcements) {
            addMarketAnnouncement(announcement);
        }
        sortTable();
    }

    private void sortTable() {
        // Skips sorting while the table has no item list.
        if (broadcastsTable.getItems() != null) {
            @SuppressWarnings("restriction")
            TableColumnComparatorBase.TableColumnComparator comparator = new TableColumnComparatorBase.TableColumnComparator(new TableColumn[0]);
            for (TableColumn<MarketAnnouncement, ?> tc : broadcastsTable.getSortOrder()) {
                comparator.getColumns().add(tc);
            }
            // Sorts the table's own item list in place, so the table shows the new order directly.
            FXCollections.sort(broadcastsTable.getItems(), comparator);
        }
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

}
