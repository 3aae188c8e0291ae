/*
 * Shows an order's audit events in a five-column table and exports the same rows as CSV. The
 * constructor loads the table from FXML and pins it to all four edges of this pane. It then wires
 * each column's value and cell factories, so the @FXML column fields must already be injected by
 * FXBinder before configureOrderEventsTable runs. Column widths round-trip through a string spec
 * stored under one user-data key: getTableSpec writes it and loadFromTableSpec reads it back. The
 * items list belongs to the table itself and is shared by the accessors, the CSV export and the
 * owning view.
 */
package au.com.bravitro.trademax.client.widget.orders.audit;

import au.com.bravitro.trademax.client.domain.trading.OrderAuditEventProxy;
import au.com.bravitro.trademax.client.domain.types.OrderAuditEventTypeProxy;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.PlainNumberCellFactory;
import au.com.bravitro.trademax.client.support.cell.TableCellAlignmentDecorator;
import au.com.bravitro.trademax.client.support.cell.WrappingTextCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewSortUtil;
import au.com.bravitro.trademax.client.support.table.export.CallbackBasedStringTableGenerator;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.common.cell.UserCellFactory2;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

/**
 * The table is this pane's only child. Callers reach the rows through itemsProperty, setItems and
 * getItems, not through the table.
 */
public class OrderAuditEventTableWidget extends AnchorPane {
  /**
   * User-data key under which the column width spec is saved and read. Changing it leaves widths
   * already stored under the old key unread.
   */
  private static final String ORDER_EVENTS_COLUMN_WIDTH_KEY = "order-audit-events-ColumnWidth";

  /**
   * Also assigned in the constructor, from the root that FXBinder.createAndBindUi returns.
   */
  @FXML
  protected TableView<OrderAuditEventProxy> orderEventsTable;
  @FXML
  protected TableColumn<OrderAuditEventProxy, Integer> orderColumn;
  /**
   * Each cell value is an array holding one name, or two when an iamUserName is present.
   * UserCellFactory2 renders the array.
   */
  @FXML
  protected TableColumn<OrderAuditEventProxy, String[]> usernameColumn;
  @FXML
  protected TableColumn<OrderAuditEventProxy, OrderAuditEventTypeProxy> eventTypeColumn;
  @FXML
  protected TableColumn<OrderAuditEventProxy, Date> eventTimestampColumn;
  @FXML
  protected TableColumn<OrderAuditEventProxy, String> descriptionColumn;

  public OrderAuditEventTableWidget() {
    super();

    getStyleClass().add("audit-event-widget");

    // The cast expects the FXML root to be a TableView. That table is then added as this pane's
    // child.
    orderEventsTable = (TableView<OrderAuditEventProxy>) FXBinder.createAndBindUi(this);
    getChildren().add(orderEventsTable);
    // Computed sizes on both the table and the pane let the anchors below set the table's bounds,
    // rather than a fixed size.
    orderEventsTable.setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
    // Zero anchors on all four sides stretch the table to fill the pane as the pane resizes.
    AnchorPane.setTopAnchor(orderEventsTable, 0d);
    AnchorPane.setRightAnchor(orderEventsTable, 0d);
    AnchorPane.setBottomAnchor(orderEventsTable, 0d);
    AnchorPane.setLeftAnchor(orderEventsTable, 0d);

    setPrefSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);

    // Must come after the FXML load, because it dereferences the injected column fields.
    configureOrderEventsTable();
  }

  /**
   * Applies the stored spec only when one exists. A null or empty value leaves the FXML-defined
   * widths unchanged.
   */
  public void loadFromTableSpec(WidgetContext widgetContext) {
    final String orderEventsWidthSpec = widgetContext.getUserData(ORDER_EVENTS_COLUMN_WIDTH_KEY);
    if (!Strings.isNullOrEmpty(orderEventsWidthSpec)) {
      TableViewSortUtil.setWidthSpec(orderEventsTable, orderEventsWidthSpec);
    }
  }

  /**
   * Returns a new map with a single entry: the current width spec under
   * ORDER_EVENTS_COLUMN_WIDTH_KEY, in the form that loadFromTableSpec reads.
   */
  public Map<String, String> getTableSpec() {
    return new HashMap<String, String>() {
      {
        put(ORDER_EVENTS_COLUMN_WIDTH_KEY, TableViewSortUtil.getWidthSpec(orderEventsTable));
      }
    };
  }

  private void configureOrderEventsTable() {
    // The raw Callback cast lets the shared resize policy be set on this typed table.
    orderEventsTable.setColumnResizePolicy((Callback) FixedConstrainedResizePolicy.getInstance());

    // The order id is supplied as an ObservableIntegerValue from the event's orderIdProperty.
    orderColumn.setCellValueFactory(new IntegerCellValueFactory<OrderAuditEventProxy>() {
      @Override
      protected ObservableIntegerValue getObservableValue(OrderAuditEventProxy value) {
        return value.orderIdProperty();
      }
    });
    orderColumn.setCellFactory((Callback) new PlainNumberCellFactory());
    // Each header is aligned left by the same Styles call, which is repeated for every column
    // below.
    Styles.alignHeaderLeft(orderColumn);

    usernameColumn.setCellValueFactory(new ObservableValueFactory<OrderAuditEventProxy, String[]>() {
      @Override
      protected ObservableValue<String[]> getObservableValue(OrderAuditEventProxy value) {
        // Both the property and its value are checked for null. An event without an iamUserName
        // therefore gives a one-element array instead of a null second entry. For example, an
        // event user plus an iamUserName gives two elements, and an event user alone gives one.
        if (value.iamUserNameProperty()!= null && value.iamUserNameProperty().get() != null) {
          // The wrapper holds a new array, so the cell value is a fixed snapshot. It does not
          // follow later changes to either name property.
          return new ReadOnlyObjectWrapper(new String[]{value.eventUsernameProperty().getValue(), value.iamUserNameProperty().get()});
        } else {
          return new ReadOnlyObjectWrapper(new String[]{value.eventUsernameProperty().getValue()});
        }
      }
    });
    usernameColumn.setCellFactory(new UserCellFactory2<OrderAuditEventProxy>());

    Styles.alignHeaderLeft(usernameColumn);

    eventTypeColumn.setCellValueFactory(new ObservableValueFactory<OrderAuditEventProxy, OrderAuditEventTypeProxy>() {
      @Override
      protected ObservableValue<OrderAuditEventTypeProxy> getObservableValue(OrderAuditEventProxy value) {
        // Passes the event's own type property, so the cell follows changes to it. The username
        // column, by contrast, holds a fixed snapshot.
        return value.eventTypeProperty();
      }
    });
    // The enum cell factory is wrapped so its text sits at the top left of its cell.
    eventTypeColumn.setCellFactory(TableCellAlignmentDecorator.alignCell((Callback) new EnumCellFactory(),
                                                                         Pos.TOP_LEFT));
    Styles.alignHeaderLeft(eventTypeColumn);

    eventTimestampColumn.setCellValueFactory(new ObservableValueFactory<OrderAuditEventProxy, Date>() {
      @Override
      protected ObservableValue<Date> getObservableValue(OrderAuditEventProxy value) {
        return value.eventTimestampProperty();
      }
    });
    // The screen shows timestamps to the millisecond in one column. The CSV export splits the same
    // value into date, time and millisecond columns.
    eventTimestampColumn.setCellFactory(TableCellAlignmentDecorator.alignCell((Callback) new DateCellFactory("dd/MM/yyyy HH:mm:ss.SSS"),
                                                                              Pos.TOP_LEFT));
    Styles.alignHeaderLeft(eventTimestampColumn);

    descriptionColumn.setCellValueFactory(new ObservableValueFactory<OrderAuditEventProxy, String>() {
      @Override
      protected ObservableValue<String> getObservableValue(OrderAuditEventProxy value) {
        return value.descriptionProperty();
      }
    });
    descriptionColumn.setCellFactory((Callback) new WrappingTextCellFactory());
    Styles.alignHeaderLeft(descriptionColumn);

    // Sorting is turned off on every column, so rows keep the order of the items list they were
    // given.
    for (TableColumn<OrderAuditEventProxy, ?> tableColumn : orderEventsTable.getColumns()) {
      tableColumn.setSortable(false);
    }
  }

  /**
   * Exposes the table's own items property, so binding to it or replacing the list changes what
   * the table shows.
   */
  public ObjectProperty<ObservableList<OrderAuditEventProxy>> itemsProperty() {
    return orderEventsTable.itemsProperty();
  }

  public void setItems(ObservableList<OrderAuditEventProxy> value) {
    orderEventsTable.setItems(value);
  }

  /**
   * Returns the live list the table displays. OrderAuditLogView clears and refills it in place.
   */
  public ObservableList<OrderAuditEventProxy> getItems() {
    return orderEventsTable.getItems();
  }

  /**
   * Builds a seven-column table from the current items and hands it to the exporter. It uses one
   * callback per column, in the same order as the headers. Adding or moving a column therefore
   * means editing both lists together.
   */
  public void exportCsv(CsvExporter csvExporter) {
    // New formatters are created on each export, because SimpleDateFormat keeps internal state and
    // should not be shared across callers.
    final SimpleDateFormat eventDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    final SimpleDateFormat eventTimeFormat = new SimpleDateFormat("HH:mm:ss");
    // The pattern gives only the milliseconds, zero-padded to three digits. A timestamp at
    // 14:05:09.042 exports "14:05:09" under Event Time and "042" under Event Time (msec).
    final SimpleDateFormat eventTimeMillisFormat = new SimpleDateFormat("SSS");

    List<Callback<OrderAuditEventProxy, Object>> columnCallbacks = Arrays.<Callback<OrderAuditEventProxy, Object>>asList(new Callback<OrderAuditEventProxy, Object>() {
                                                                                                                          @Override
                                                                                                                          public Object call(OrderAuditEventProxy orderEventProxy) {
                                                                                                                            return orderEventProxy.orderIdProperty().getValue();
                                                                                                                          }
                                                                                                                        },
                                                                                                                        new Callback<OrderAuditEventProxy, Object>() {
                                                                                                                          @Override
                                                                                                                          public Object call(OrderAuditEventProxy orderEventProxy) {
                                                                                                                            // Uses the same null rule as the username column,
                                                                                                                            // but joins the names into one string. User "abc"
                                                                                                                            // with iamUserName "xyz" exports as "abc (xyz)", and
                                                                                                                            // without it as just "abc".
                                                                                                                            if (orderEventProxy.iamUserNameProperty() != null && orderEventProxy.iamUserNameProperty().get() != null) {
                                                                                                                              return String.format("%s (%s)", orderEventProxy.eventUsernameProperty().get(), orderEventProxy.iamUserNameProperty().get());
                                                                                                                            } else {
                                                                                                                              return orderEventProxy.eventUsernameProperty().get();
                                                                                                                            }
                                                                                                                          }
                                                                                                                        },
                                                                                                                        new Callback<OrderAuditEventProxy, Object>() {
                                                                                                                          @Override
                                                                                                                          public Object call(OrderAuditEventProxy orderEventProxy) {
                                                                                                                            // Exports the event type as
                                                                                                                            // EnumUtil.getNameAsCamelCase renders it, not as
                                                                                                                            // EnumCellFactory shows it on screen.
                                                                                                                            return EnumUtil.getNameAsCamelCase(orderEventProxy.eventTypeProperty().getValue());
                                                                                                                          }
                                                                                                                        },
                                                                                                                        new Callback<OrderAuditEventProxy, Object>() {
                                                                                                                          @Override
                                                                                                                          public Object call(OrderAuditEventProxy orderEventProxy) {
                                                                                                                            return eventDateFormat.format(orderEventProxy.eventTimestampProperty().getValue());
                                                                                                                          }
                                                                                                                        },
                                                                                                                        new Callback<OrderAuditEventProxy, Object>() {
                                                                                                                          @Override
                                                                                                                          public Object call(OrderAuditEventProxy orderEventProxy) {
                                                                                                                            return eventTimeFormat.format(orderEventProxy.eventTimestampProperty().getValue());
                                                                                                                          }
                                                                                                                        },
                                                                                                                        new Callback<OrderAuditEventProxy, Object>() {
                                                                                                                          @Override
                                                                                                                          public Object call(OrderAuditEventProxy orderEventProxy) {
                                                                                                                            return eventTimeMillisFormat.format(orderEventProxy.eventTimestampProperty().getValue());
                                                                                                                          }
                                                                                                                        },
                                                                                                                        new Callback<OrderAuditEventProxy, Object>() {
                                                                                                                          @Override
                                                                                                                          public Object call(OrderAuditEventProxy orderEventProxy) {
                                                                                                                            return orderEventProxy.descriptionProperty().getValue();
                                                                                                                          }
                                                                                                                        });

    // Rows come from the table's current items, in list order. Because sorting is off, this
    // matches what the screen shows.
    final CallbackBasedStringTableGenerator<OrderAuditEventProxy> csvGenerator = new CallbackBasedStringTableGenerator<>(orderEventsTable.getItems(),
                                                                                                                        Arrays.<String>asList("Order",
                                                                                                                                              "User Id",
                                                                                                                                              "Event Type",
                                                                                                                                              "Event Date",
                                                                                                                                              "Event Time",
                                                                                                                                              "Event Time (msec)",
                                                                                                                                              "Details"),
                                                                                                                        columnCallbacks);

    csvExporter.exportCsv(csvGenerator);
  }
}
