/*
 * Shows a table of international index quotes fed by a subscription, with consecutive rows from
 * the same place grouped under one place name. The constructor builds seven columns, and each cell
 * reads an observable property from the row's data, so single values update in place. onInit
 * subscribes, and when the collection arrives it keeps the collection's ordered-list property,
 * attaches a weak listener to it and builds the rows. Every later change to that list runs
 * createRows, which rebuilds all rows and also sets the subtitle and the long-term column header.
 * Column order and visibility are restored from the widget context in onInit, written back in
 * widgetContextWillSave, and destroy unsubscribes and detaches the listener.
 */
package au.com.bravitro.trademax.client.widget.intlindices;

import au.com.bravitro.trademax.client.marketdata.data.InternationalIndexData;
import au.com.bravitro.trademax.client.marketdata.data.InternationalIndexDataCollection;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InternationalIndicesSubscriptionManager;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableObjectValue;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;

public class InternationalIndicesWidget extends AbstractWidget {

  /**
   * User-data keys for the saved column order and visible-column specs; onInit reads both and
   * widgetContextWillSave writes both.
   */
  private static final String COLUMN_ORDER_KEY = "intl-indices-column-order";
  private static final String VISIBLE_COLUMNS_KEY = "intl-indices-visible-columns";
  private final ConfigurableTableView<InternationalIndexRow> tableView;
  private final InternationalIndicesSubscriptionManager indicesSubscriptionManager;
  private SubscriptionHandle indicesHandle;
  private ContextMenu contextMenu;
  /**
   * Null until the subscription delivers its collection; createRows reads it, and destroy checks
   * it for null because delivery may never have happened.
   */
  private ObservableObjectValue<List<InternationalIndexData>> orderedIndexData;
  /**
   * Any replacement of the list rebuilds every row rather than patching the changed entries,
   * because the place grouping depends on the whole order.
   */
  private final ChangeListener<List<InternationalIndexData>> listener =
      new ChangeListener<List<InternationalIndexData>>() {
        @Override
        public void changed(ObservableValue<? extends List<InternationalIndexData>> observableValue,
            List<InternationalIndexData> oldValue, List<InternationalIndexData> newValue) {
          createRows();

        }
      };
  // Strong reference to the listener is kept in the field above so the weak wrapper stays alive with the widget
  private final WeakChangeListener<List<InternationalIndexData>> weakListener = new WeakChangeListener<List<InternationalIndexData>>(listener);
  /**
   * Kept as a field because createRows renames its header on each rebuild with the long-term date
   * taken from the data.
   */
  private final TableColumn<InternationalIndexRow, BigDecimal> longTermChangePercentageColumn;
  /**
   * Formats the subtitle's as-at time as hour and minute, then day/month/year.
   */
  private DateFormat dateFormat = new SimpleDateFormat("HH:mm, dd/MM/yyyy");

  @Inject
  public InternationalIndicesWidget(final InternationalIndicesSubscriptionManager indicesSubscriptionManager) {
    super(WidgetType.WIDGET_INTL_INDICES);
    this.indicesSubscriptionManager = indicesSubscriptionManager;
    tableView = new ConfigurableTableView<InternationalIndexRow>();
    tableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
    // Sorting is off so rows keep the feed's order; a sort would move rows away from the first row
    // of their place group, which alone shows the place name.
    TableViewUtil.disableSorting(tableView);

    TableColumn<InternationalIndexRow, String> placeColumn = new TableColumn<InternationalIndexRow, String>("Place");
    placeColumn.setCellValueFactory(new ObservableValueFactory<InternationalIndexRow, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(InternationalIndexRow value) {
        // Rows that are not first in their place group show a blank place cell.
        if (value.isShowPlaceName()) {
          return new ReadOnlyStringWrapper(value.getData().getPlace());
        } else {
          return new ReadOnlyStringWrapper("");
        }
      }
    });
    placeColumn.setMinWidth(90);
    placeColumn.setPrefWidth(90);


    TableColumn<InternationalIndexRow, String> nameColumn = new TableColumn<InternationalIndexRow, String>("Index");
    nameColumn.setCellValueFactory(new ObservableValueFactory<InternationalIndexRow, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(InternationalIndexRow value) {
        return new ReadOnlyStringWrapper(value.getData().getName());
      }
    });
    nameColumn.setMinWidth(120);
    nameColumn.setPrefWidth(120);


    // "Last" uses the plain BigDecimal cell factory, while the change columns below use colored
    // cells.
    final TableColumn<InternationalIndexRow, BigDecimal> latest = bd("Last", new ObservableValueFactory<InternationalIndexRow, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(InternationalIndexRow value) {
        return value.getData().latestProperty();
      }
    });
    latest.setPrefWidth(90);
    latest.setMinWidth(90);

    final TableColumn<InternationalIndexRow, BigDecimal> pointsChange = change("Change", new ObservableValueFactory<InternationalIndexRow, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(InternationalIndexRow value) {
        return value.getData().pointsChangeProperty();
      }
    });
    pointsChange.setPrefWidth(100);
    pointsChange.setMinWidth(100);
    final TableColumn<InternationalIndexRow, BigDecimal> changePercentage = percentChange("Change %", new ObservableValueFactory<InternationalIndexRow, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(InternationalIndexRow value) {
        return value.getData().changePercentProperty();
      }
    });
    changePercentage.setPrefWidth(100);
    changePercentage.setMinWidth(100);

    // Starts with an empty header because createRows replaces it with "% " plus the long-term
    // date; the id gives the column a fixed name that does not change with the header text.
    longTermChangePercentageColumn = percentChange("", new ObservableValueFactory<InternationalIndexRow, BigDecimal>() {
      @Override
      protected ObservableValue<BigDecimal> getObservableValue(InternationalIndexRow value) {
        return value.getData().longTermChangePercentProperty();
      }
    });
    longTermChangePercentageColumn.setId("Long Term Change %");
    longTermChangePercentageColumn.setPrefWidth(100);
    longTermChangePercentageColumn.setMinWidth(100);

    TableColumn<InternationalIndexRow, String> priceStatusType = new TableColumn<InternationalIndexRow, String>("Status");
    priceStatusType.setCellValueFactory(new ObservableValueFactory<InternationalIndexRow, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(InternationalIndexRow value) {
        return value.getData().statusProperty();
      }
    });
    priceStatusType.setPrefWidth(100);
    priceStatusType.setMinWidth(60);

    // This sequence is the default column order, used when no saved order is found.
    tableView.getColumns().addAll(placeColumn, nameColumn, latest, pointsChange, changePercentage, longTermChangePercentageColumn, priceStatusType);

    initWidget(tableView);
  }

  @Override
  public boolean configureContextMenu(ContextMenu menu) {
    // Kept for onInit, which adds the visible-columns item to it, so this must be called before
    // onInit or that step meets a null menu.
    contextMenu = menu;
    return true;
  }

  @Override
  protected void onInit(WidgetContext context) {
    // The subscription takes a null Void key. The callback builds rows once straight away, because
    // the listener only fires on later changes to the list.
    indicesHandle = indicesSubscriptionManager.subscribe(null, new Subscriber<Void, InternationalIndexDataCollection>() {
      @Override
      public void subscribed(Void key, InternationalIndexDataCollection indexDataCollection) {
        orderedIndexData = indexDataCollection.indexDataProperty();
        orderedIndexData.addListener(weakListener);
        createRows();
      }
    });

    // A saved column order replaces the default one; without one the default stays.
    TableViewSortUtil.setOrderSpec(tableView, context.getUserData(COLUMN_ORDER_KEY));
    // The visible-columns spec is applied only if one was saved; otherwise the columns keep their
    // current visibility.
    String visibleColumnsSpec = context.getUserData(VISIBLE_COLUMNS_KEY);
    if (visibleColumnsSpec != null) {
      TableViewSortUtil.setVisibleSpec(tableView, visibleColumnsSpec);
    }
    contextMenu.getItems().add(tableView.getVisibleColumnsMenu(contextMenu));
  }

  /**
   * Clears the table, then builds one row per index in list order. The long-term date and as-at
   * date come from the first index that supplies a non-null value. For places A, A, B the rows get
   * showPlaceName true, false, true. An empty list leaves the table empty and the subtitle without
   * a date.
   */
  private void createRows() {
    tableView.getItems().clear();
    List<InternationalIndexRow> rows = new ArrayList<InternationalIndexRow>();
    String longTermDate = null;
    Date asAtDate = null;
    String lastPlace = null;
    for (InternationalIndexData indexData : orderedIndexData.get()) {
      if (longTermDate == null) {
        longTermDate = (indexData.longTermDateProperty() != null)? indexData.longTermDateProperty().get(): null;
      }
      if (asAtDate == null) {
        asAtDate = (indexData.updatedDateProperty() != null)? indexData.updatedDateProperty().get() : null;
      }
      // The place name is only shown on the first row of each group of consecutive rows with the same place
      rows.add(new InternationalIndexRow(indexData, lastPlace == null || !lastPlace.equals(indexData.getPlace())));
      lastPlace = indexData.getPlace();
    }
    // The subtitle includes the formatted as-at time only when some index supplied an updated
    // date.
    if (asAtDate != null) {
      setSubTitle("- Source DJ News As at " + dateFormat.format(asAtDate));
    } else {
      setSubTitle("- Source DJ News");
    }
    longTermChangePercentageColumn.setText("% " + longTermDate);
    // setAll replaces the cleared items in one step with the rebuilt rows.
    tableView.getItems().setAll(rows);
  }

  @Override
  public void widgetContextWillSave() {
    // Both specs are stored under the keys that onInit reads back.
    getContext().setUserData(VISIBLE_COLUMNS_KEY, TableViewSortUtil.getVisibleSpec(tableView));
    getContext().setUserData(COLUMN_ORDER_KEY, TableViewSortUtil.getOrderSpec(tableView));
  }

  @Override
  public boolean hasSearch() {
    return false;
  }

  @Override
  public void destroy() {
    // The subscription is cancelled first, then the weak listener is removed if the list property
    // was ever received.
    super.destroy();
    indicesHandle.unsubscribe();
    if (orderedIndexData != null) {
      orderedIndexData.removeListener(weakListener);
    }
    TableViewUtil.destroy(tableView);
  }

  /**
   * Builds a column that shows BigDecimal values with the plain cell factory, for any row type.
   */
  private static <A> TableColumn<A, BigDecimal> bd(final String name, final ObservableValueFactory<A, BigDecimal> cellValueFactory) {
    TableColumn<A, BigDecimal> column = new TableColumn<A, BigDecimal>(name);
    column.setCellValueFactory(cellValueFactory);
    column.setCellFactory(new BigDecimalCellFactory());
    return column;
  }

  private static TableColumn<InternationalIndexRow, BigDecimal> change(final String name, final ObservableValueFactory<InternationalIndexRow, BigDecimal> cellValueFactory) {
    TableColumn<InternationalIndexRow, BigDecimal> column = new TableColumn<InternationalIndexRow, BigDecimal>(name);
    column.setCellValueFactory(cellValueFactory);
    // Point changes are formatted with the default locale's number format in colored cells.
    column.setCellFactory(new ColoredBigDecimalCellFactory(NumberFormat.getNumberInstance(), null));
    return column;
  }

  private static TableColumn<InternationalIndexRow, BigDecimal> percentChange(final String name, final ObservableValueFactory<InternationalIndexRow, BigDecimal> cellValueFactory) {
    TableColumn<InternationalIndexRow, BigDecimal> column = new TableColumn<InternationalIndexRow, BigDecimal>(name);
    column.setCellValueFactory(cellValueFactory);
    // With the multiplier set to 1, a value of 1.5 shows as "1.50%" and 1234.5 shows as
    // "1,234.50%".
    final DecimalFormat decimalFormat = new DecimalFormat("#,##0.00%");
    // Values are already percentages, so they are not multiplied by 100
    decimalFormat.setMultiplier(1);
    column.setCellFactory(new ColoredBigDecimalCellFactory(decimalFormat, null));
    return column;
  }
  /**
   * Pairs one index's data with the place-name flag that createRows computes from the row before
   * it.
   */
  public static class InternationalIndexRow {

    private final InternationalIndexData data;
    private final boolean showPlaceName;

    public InternationalIndexRow(InternationalIndexData data, boolean showPlaceName) {
      this.data = data;
      this.showPlaceName = showPlaceName;
    }

    public InternationalIndexData getData() {
      return data;
    }

    public boolean isShowPlaceName() {
      return showPlaceName;
    }
  }

}
