/*
 * Shows ASX futures as a live JavaFX table widget. The constructor loads and binds the FXML UI,
 * then gives each column a value factory that reads one value from an AsxFutureData row and, for
 * most columns, a cell factory that controls how the value is drawn. The rows come from the
 * subscription opened in onInit, whose data list becomes the table's items, so changes to that
 * list or to the rows' properties reach the table. destroy releases that subscription and tears
 * down the table, reversing what onInit set up.
 */
package au.com.bravitro.trademax.client.widget.asxfutures;

import au.com.bravitro.trademax.client.marketdata.data.AsxFutureData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.AsxFuturesSubscriptionManager;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

public class AsxFuturesWidget extends AbstractWidget {

    private static final Logger logger = Logger.getLogger(AsxFuturesWidget.class.getName());

    @FXML
    TableView<AsxFutureData> asxFuturesWidgetTable;

    @FXML
    TableColumn<AsxFutureData, Date> descriptionColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> openInterestColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> bidColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> askColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> lastColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> openColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> highColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> lowColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> changeColumn;

    @FXML
    TableColumn<AsxFutureData, BigDecimal> percentageChangeColumn;

    /**
     * Injected source of the futures data; the widget opens its subscription on it in onInit.
     */
    private final AsxFuturesSubscriptionManager asxFuturesSubscriptionManager;

    /**
     * Set in onInit and released in destroy, so it is held for as long as the widget is
     * initialised.
     */
    private AsxFuturesSubscriptionManager.SubscriptionHandle subscriptionHandle;

    @Inject
    public AsxFuturesWidget(final AsxFuturesSubscriptionManager asxFuturesSubscriptionManager) {
        super(WidgetType.WIDGET_ASX_FUTURES);
        this.asxFuturesSubscriptionManager = asxFuturesSubscriptionManager;
        // Loads the UI and binds it to this object; the next two calls read the @FXML table and
        // column fields, so this call must come first.
        initWidget(FXBinder.createAndBindUi(this));
        initTableColumns();
        // Set after the columns are configured; the resize policy decides how the column widths
        // share the table's width.
        asxFuturesWidgetTable.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
    }

    /**
     * Each column pairs a value factory, which picks the row value to show, with an optional cell
     * factory, which decides how that value is drawn. A column given no cell factory keeps the
     * default JavaFX cell, which shows the value's text.
     */
    private void initTableColumns() {
        descriptionColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, Date>() {
            @Override
            protected ObservableValue<Date> getObservableValue(AsxFutureData value) {
                // The date is wrapped in a new read-only value each time a cell asks for it, so
                // the cell shows the date as it was read rather than tracking later changes.
                return new ReadOnlyObjectWrapper(value.getDate());
            }
        });
        // Formats the date as a month abbreviation, a dash and the four-digit year.
        descriptionColumn.setCellFactory(new DateCellFactory("MMM-yyyy"));

        openInterestColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                // Returns the row's own property, so a change to open interest redraws the cell
                // without reloading the table.
                return value.openInterestProperty();
            }
        });
        openInterestColumn.setCellFactory(new BigDecimalCellFactory());

        bidColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                return value.bidProperty();
            }
        });
        // Bid and ask use the price variant of the BigDecimal cell factory, each with its own key
        // string. Open interest uses the plain constructor instead.
        bidColumn.setCellFactory(BigDecimalCellFactory.priceCellFactory("bidPrice"));

        askColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                return value.askProperty();
            }
        });
        askColumn.setCellFactory(BigDecimalCellFactory.priceCellFactory("askPrice"));

        // Last, open, high and low set no cell factory, so the default cell shows their BigDecimal
        // values.
        lastColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                return value.lastProperty();
            }
        });

        openColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                return value.openProperty();
            }
        });

        highColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                return value.highProperty();
            }
        });

        lowColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                return value.lowProperty();
            }
        });

        changeColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                return value.changeProperty();
            }
        });
        // Builds a new RGBCell on every call, because a JavaFX table needs a separate cell object
        // for each cell it shows.
        changeColumn.setCellFactory(new Callback<TableColumn<AsxFutureData, BigDecimal>, TableCell<AsxFutureData, BigDecimal>>() {
            @Override
            public TableCell<AsxFutureData, BigDecimal> call(TableColumn<AsxFutureData, BigDecimal> param) {
                return new RGBCell<>();
            }
        });

        percentageChangeColumn.setCellValueFactory(new ObservableValueFactory<AsxFutureData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(AsxFutureData value) {
                return value.percentageChangeProperty();
            }
        });
        // Percentage change is drawn by a PercentageCell, and a new one is created for each cell
        // the column needs.
        percentageChangeColumn.setCellFactory(new Callback<TableColumn<AsxFutureData, BigDecimal>, TableCell<AsxFutureData, BigDecimal>>() {
            @Override
            public TableCell<AsxFutureData, BigDecimal> call(TableColumn<AsxFutureData, BigDecimal> param) {
                return new PercentageCell<>();
            }
        });

}


    @Override
    protected void onInit(WidgetContext context) {
        // The handle is kept for destroy. Its data list is set directly as the table's items, so
        // additions to and removals from that list show up in the table.
        this.subscriptionHandle = asxFuturesSubscriptionManager.subscribe();
        asxFuturesWidgetTable.setItems(this.subscriptionHandle.getData());
    }

    @Override
    public void destroy() {
        // Runs the base teardown first, then releases the subscription opened in onInit, and
        // finally tears down the table through TableViewUtil.
        super.destroy();
        this.subscriptionHandle.unsubscribe();
        TableViewUtil.destroy(asxFuturesWidgetTable);
    }

    @Override
    public boolean hasSearch() {
        // The widget offers no search.
        return false;
    }

}
