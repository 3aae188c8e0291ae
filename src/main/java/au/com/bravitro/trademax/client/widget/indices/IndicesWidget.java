/*
 * Shows a live table of market indices, one row per IndexData, kept in step with an index
 * collection from the indices subscription manager. onInit subscribes once, copies the
 * collection's current entries into the row list, sorts them, and then listens to the collection's
 * map. Later additions and removals then flow through subscribeRelatedDataAndAdd and
 * unsubscribeRelatedDataAndRemove. Each index added after that first snapshot also gets an
 * instrument subscription, whose handle is kept by instrument id until its row is removed or the
 * widget is destroyed. The static helpers at the bottom build the numeric columns with their
 * formats and colouring.
 */
package au.com.bravitro.trademax.client.widget.indices;

import au.com.bravitro.trademax.client.marketdata.data.IndexData;
import au.com.bravitro.trademax.client.marketdata.data.IndexDataCollection;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.IndicesSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.support.StyleClassUtils;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.ColoredBigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.TableViewClean;
import au.com.bravitro.trademax.client.support.table.TableViewUtil;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;

import com.google.inject.Inject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.WeakMapChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Indices Widget.
 */
@SuppressWarnings("unused")
public class IndicesWidget extends AbstractWidget {

    /**
     * Cell factory for the Last column that formats the value to one decimal and colours it by the
     * sign of the row's points change since open. For example, a last of 7123.46 with a change of
     * 12.5 shows "7,123.5" styled positiveNumber, and a change of 0 gives neutralNumber.
     */
    public static class LastCellFactory implements Callback<TableColumn<IndexData, BigDecimal>, TableCell<IndexData, BigDecimal>> {

        /**
         * One format instance is shared by every cell this factory creates.
         */
        static final DecimalFormat FORMAT = new DecimalFormat("#,##0.0");

        @Override
        public TableCell<IndexData, BigDecimal> call(TableColumn<IndexData, BigDecimal> column) {
            return new AbstractTableCell<IndexData, BigDecimal>() {
                {
                    setAlignment(Pos.CENTER_RIGHT);
                }

                @Override
                protected void updateItemEmpty() {
                    super.updateItemEmpty();
                    // Cells are reused as rows scroll, so an emptied cell must drop any colour
                    // class left over from the row it showed before.
                    StyleClassUtils.removeAllStyleClasses(this, "neutralNumber", "positiveNumber", "negativeNumber");
                }

                @Override
                protected void updateItemNotEmpty(@Nonnull BigDecimal data) {
                    // Clearing first leaves exactly one of the three classes on the cell after
                    // each non-empty update.
                    StyleClassUtils.removeAllStyleClasses(this, "neutralNumber", "positiveNumber", "negativeNumber");
                    setText(FORMAT.format(data));
                    // colour the last price by the direction of the change since open
                    IndexData indexData = getRowItem();
                    // The sign is read from the row only when this cell updates, and the cell is
                    // bound to the last value, not to the change.
                    BigDecimal change = indexData.pointsChangeSinceOpenProperty().getValue();
                    if (change.signum() > 0) {
                        getStyleClass().add("positiveNumber");
                    } else if (change.signum() < 0) {
                        getStyleClass().add("negativeNumber");
                    } else {
                        getStyleClass().add("neutralNumber");
                    }
                }
            };
        }
    }

    /**
     * Row list backing the table, filled from the initial snapshot and then kept in sync by the
     * map listener.
     */
    private final ObservableList<IndexData> indices = FXCollections.observableArrayList();

    private final TableView<IndexData> tableView;

    private final IndicesSubscriptionManager indicesSubscriptionManager;

    private final InstrumentSubscriptionManager instrumentSubscriptionManager;

    /**
     * Set in onInit and released in destroy.
     */
    private SubscriptionHandle indicesHandle;

    /**
     * Instrument subscriptions keyed by instrument id, one for each index added after the initial
     * snapshot.
     */
    private final Map<InstrumentId, SubscriptionHandle> instrumentHandles = new HashMap<>();

    /**
     * Reacts to the index collection's map: an added entry gets an instrument subscription and a
     * row, and any other change is handled as the removal of that entry's row.
     */
    private final MapChangeListener<InstrumentId, IndexData> listener = new MapChangeListener<InstrumentId, IndexData>() {
        @Override
        public void onChanged(Change<? extends InstrumentId, ? extends IndexData> change) {
            if (change.wasAdded()) {
                IndexData valueAdded = change.getValueAdded();
                subscribeRelatedDataAndAdd(valueAdded);
            } else {
                IndexData valueRemoved = change.getValueRemoved();
                unsubscribeRelatedDataAndRemove(valueRemoved);
            }
        }
    };

    /**
     * The map holds only this weak wrapper, while the strong field above keeps the real listener
     * alive as long as the widget, so the collection does not keep a discarded widget reachable.
     */
    private final WeakMapChangeListener<InstrumentId, IndexData> weakListener = new WeakMapChangeListener<>(listener);

    @Inject
    public IndicesWidget(IndicesSubscriptionManager indicesSubscriptionManager,
            InstrumentSubscriptionManager instrumentSubscriptionManager) {
        super(WidgetType.WIDGET_INDICES);
        this.indicesSubscriptionManager = indicesSubscriptionManager;
        this.instrumentSubscriptionManager = instrumentSubscriptionManager;

        tableView = new TableViewClean(TableViewClean.CleanSide.VERTICAL);
        tableView.setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // @formatter:off

       TableColumn<IndexData, String> instrumentId = new TableColumn<>("Id");
       // Id and Description wrap the current string in a new read-only wrapper, so the cell does
       // not follow later changes to it, whereas the numeric columns below hand back the row's own
       // properties and so follow updates.
       instrumentId.setCellValueFactory(new ObservableValueFactory<IndexData, String>() {
           @Override
           protected ObservableValue<String> getObservableValue(IndexData o) {
               return new ReadOnlyStringWrapper(o.getSecurityCode());
           }
       });
        instrumentId.setMinWidth(65);
        instrumentId.setPrefWidth(80);

        TableColumn<IndexData, String> description = new TableColumn<>("Description");
        description.setCellValueFactory(new ObservableValueFactory<IndexData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(IndexData o) {
                return new ReadOnlyStringWrapper(o.getDescription());
            }
        });
        description.setMinWidth(0);
        description.setPrefWidth(200);

       TableColumn<IndexData, BigDecimal> high = bd("High", new ObservableValueFactory<IndexData, BigDecimal>() {
           @Override
           protected ObservableValue<BigDecimal> getObservableValue(IndexData o) {
               return o.highProperty();
           }
       });

        TableColumn<IndexData, BigDecimal> low = bd("Low", new ObservableValueFactory<IndexData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(IndexData o) {
                return o.lowProperty();
            }
        });

       TableColumn<IndexData, BigDecimal> last = last("Last", new ObservableValueFactory<IndexData, BigDecimal>() {
           @Override
           protected ObservableValue<BigDecimal> getObservableValue(IndexData o) {
               return o.lastProperty();
           }
       });

       TableColumn<IndexData, BigDecimal> pointsChangeSinceOpen = change("Change", new ObservableValueFactory<IndexData, BigDecimal>() {
           @Override
           protected ObservableValue<BigDecimal> getObservableValue(IndexData o) {
               return o.pointsChangeSinceOpenProperty();
           }
       });

       TableColumn<IndexData, BigDecimal> changePercentSinceOpen = percentChange("Change %", new ObservableValueFactory<IndexData, BigDecimal>() {
           @Override
           protected ObservableValue<BigDecimal> getObservableValue(IndexData o) {
               return o.changePercentSinceOpenProperty();
           }
       });

        // @formatter:on

        tableView.getColumns().addAll(instrumentId, description, high, low, last, pointsChangeSinceOpen,
                changePercentSinceOpen);

        // Sorting by the Id column is registered here and applied in onInit once the first
        // snapshot is loaded.
        tableView.getSortOrder().add(instrumentId);
        tableView.setItems(indices);
        // Hands the table to the base widget only after its columns, sort order and items are in
        // place.
        initWidget(tableView);
    }

    /**
     * Scans the rows for the first one whose instrument id equals the removed entry's, deletes it
     * and releases that id's instrument handle. The break stops after one match, and if no row
     * matches, nothing changes.
     */
    private void unsubscribeRelatedDataAndRemove(IndexData valueRemoved) {
        for (Iterator<IndexData> i = indices.iterator(); i.hasNext(); ) {
            IndexData row = i.next();
            InstrumentId instrumentId = valueRemoved.getInstrumentId();
            if (instrumentId.equals(row.getInstrumentId())) {
                i.remove();
                // rows present at the initial subscription have no instrument handle
                SubscriptionHandle handle = instrumentHandles.remove(instrumentId);
                if (handle != null) {
                    handle.unsubscribe();
                }
                break;
            }
        }
    }

    @Override
    protected void onInit(WidgetContext context) {
        // The key type is Void, so null is the only value that can be passed.
        indicesHandle = indicesSubscriptionManager.subscribe(null, new Subscriber<Void, IndexDataCollection>() {
            @Override
            public void subscribed(Void useless, IndexDataCollection indexDataCollection) {
                ObservableMap<InstrumentId, IndexData> indexData = indexDataCollection.getIndexData();
                // The snapshot is copied before the listener is attached, so these entries go
                // straight into the row list without instrument subscriptions, and only later map
                // changes reach the listener.
                indices.addAll(indexData.values());
                // Applies the Id sort order set in the constructor to the snapshot.
                tableView.sort();
                indexData.addListener(weakListener);
            }
        });
    }

    /**
     * Opens an instrument subscription for the index with a subscriber that does nothing when data
     * arrives, stores its handle under the index's instrument id for later release, and then
     * appends the row.
     */
    private void subscribeRelatedDataAndAdd(IndexData index) {
        SubscriptionHandle handle =
                instrumentSubscriptionManager.subscribe(index.getInstrumentId(),
                        new Subscriber<InstrumentId, Instrument>() {
                            @Override
                            public void subscribed(InstrumentId useless, Instrument instrument) {
                            }
                        });
        instrumentHandles.put(index.getInstrumentId(), handle);
        indices.add(index);
    }

    @Override
    public boolean hasSearch() {
        return false;
    }

    @Override
    public void destroy() {
        // Base teardown runs first, then every instrument handle and the index handle are
        // released, and the table is torn down last.
        super.destroy();
        for (SubscriptionHandle subscriptionHandle : instrumentHandles.values()) {
            subscriptionHandle.unsubscribe();
        }
        indicesHandle.unsubscribe();
        TableViewUtil.destroy(tableView);
    }

    /**
     * Builds a plain numeric column, used for High and Low, by passing a one-decimal pattern to
     * BigDecimalCellFactory. It is generic in the row type, though it is used here only with
     * IndexData.
     */
    private static <A> TableColumn<A, BigDecimal> bd(String name, ObservableValueFactory<A, BigDecimal> cellValueFactory) {
        TableColumn<A, BigDecimal> column = new TableColumn<>(name);
        column.setCellValueFactory(cellValueFactory);
        column.setCellFactory(new BigDecimalCellFactory("#,##0.0"));
        column.setMinWidth(60);
        column.setPrefWidth(100);
        return column;
    }

    /**
     * Uses the same widths as bd, but its cells come from LastCellFactory, which needs IndexData
     * rows in order to read the change.
     */
    private static TableColumn<IndexData, BigDecimal> last(String name, ObservableValueFactory<IndexData, BigDecimal> cellValueFactory) {
        TableColumn<IndexData, BigDecimal> column = new TableColumn<>(name);
        column.setCellValueFactory(cellValueFactory);
        column.setCellFactory(new LastCellFactory());
        column.setMinWidth(60);
        column.setPrefWidth(100);
        return column;
    }

    /**
     * The Change column uses the default locale's number format, with colouring done by
     * ColoredBigDecimalCellFactory.
     */
    private static TableColumn<IndexData, BigDecimal> change(String name, ObservableValueFactory<IndexData, BigDecimal> cellValueFactory) {
        TableColumn<IndexData, BigDecimal> column = new TableColumn<>(name);
        column.setCellValueFactory(cellValueFactory);
        column.setCellFactory(new ColoredBigDecimalCellFactory(NumberFormat.getNumberInstance(), null));
        column.setMinWidth(50);
        column.setPrefWidth(100);
        return column;
    }

    private static TableColumn<IndexData, BigDecimal> percentChange(String name, ObservableValueFactory<IndexData, BigDecimal> cellValueFactory) {
        TableColumn<IndexData, BigDecimal> column = new TableColumn<>(name);
        column.setCellValueFactory(cellValueFactory);
        // values are already percentages, so no scaling by 100
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00%");
        // A percent pattern makes DecimalFormat multiply by 100 by default. With a multiplier of
        // 1, a value of 1.25 shows as "1.25%" rather than "125.00%".
        decimalFormat.setMultiplier(1);
        column.setCellFactory(new ColoredBigDecimalCellFactory(decimalFormat, null, "0%"));
        column.setMinWidth(55);
        column.setPrefWidth(100);
        return column;
    }
}
