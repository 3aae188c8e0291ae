/*
 * Builds an editable JavaFX table for an options chain, where each row pairs one expiry and strike
 * with an optional put and an optional call. The top level has four columns in the order call
 * group, expiry, strike, put group. createColumns builds the same child columns for each group,
 * and each child id carries a "put-" or "call-" prefix. The visible-columns popup lists expiry,
 * strike and the put children. Toggling a put child also toggles the call child with the same
 * suffix, so the two sides stay mirrored. Selection helpers use the selected cell's parent column
 * to decide which side of a row is meant, and checked Select boxes are gathered across all rows.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedDollarValueCell;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.checklist.CheckListPopup;
import au.com.bravitro.trademax.client.support.checklist.CheckListSelector;
import au.com.bravitro.trademax.client.support.checklist.SelectionChangeHandler;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.DragValue;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import com.dionglobal.trademax.common.util.EnumUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TablePosition;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * Each row is one OptionsChain.Data. Cells reach the put or call DerivativeData through the wrap
 * helpers at the bottom, so one column definition serves both sides.
 */
public class OptionsChainTableView extends ConfigurableTableView<OptionsChain.Data> {

    /**
     * Built on the first getVisibleColumnsMenu call and reused on every later call.
     */
    private Menu visibleColumnsMenu;
    /**
     * The four top-level columns are kept in fields. The order listener can then rebuild the fixed
     * layout, and selection code can compare parent columns by identity.
     */
    private TableColumn<OptionsChain.Data, Date> expiryColumn;
    private TableColumn<OptionsChain.Data, BigDecimal> strikeColumn;
    private TableColumn<OptionsChain.Data, Object> putColumn;
    private TableColumn<OptionsChain.Data, Object> callColumn;
    /**
     * Only attached between addOrderChangeListeners and removeOrderChangeListeners, not by the
     * constructor.
     */
    private final ListChangeListener<TableColumn<OptionsChain.Data, ?>> parentColumnChangeListener;
    /**
     * One instance is shared by the put and the call child lists, so a change on either side runs
     * the same restore-then-persist step.
     */
    private final ListChangeListener<TableColumn<OptionsChain.Data, ?>> childColumnChangeListener;
    /**
     * The popup handler tells expiry and strike apart from put children by comparing header text
     * with these constants, so renaming either header must keep the constant in step.
     */
    private static final String EXPIRY_COLUMN_TEXT = "Expiry";
    private static final String STRIKE_COLUMN_TEXT = "Strike";

    /**
     * Base ids for columns. The top-level columns use the bare id, and child columns use
     * getId(prefix). findCallChildColumn splits on the first dash, which works because neither the
     * base ids nor the prefixes contain a dash.
     */
    public enum ColumnId {
        EXPIRY("expiry"),
        STRIKE("strikePrice"),
        CALL("call"),
        PUT("put"),
        SELECT("select"),
        INSTRUMENT_ID("instrumentId"),
        DESCRIPTION("description"),
        HIGH("high"),
        LOW("low"),
        OPEN("open"),
        CLOSE("close"),
        BID("bid"),
        ASK("ask"),
        MID("mid"),
        CHANGE("change"),
        CHANGE_PERCENTAGE("changePercentage"),
        LAST("last"),
        VOLUME("volume"),
        VALUE("value"),
        OI("openInterest"),
        SN("statusNote"),
        BOQ("basisOfQuotation"),
        EP("equilibriumPrice"),
        VWAP("vwap"),
        SV("surplusVolume"),
        PQF("priceQuotationFactor"),
        CS("contractSize"),
        STYLE("optionStyle");

        private final String id;

        ColumnId(String id) {
            this.id = id;
        }

        /**
         * Joins prefix and base id with a dash, for example BID with "put" gives "put-bid" and
         * STRIKE with "call" gives "call-strikePrice".
         */
        public String getId(String prefix) {
            return prefix + "-" + id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Shows a column in the checklist by its header text. Only the column-to-text direction is
     * supported, and fromString always throws.
     */
    private static class MyStringConverter extends StringConverter<TableColumn<OptionsChain.Data, ?>> {

        @Override
        public String toString(TableColumn<OptionsChain.Data, ?> column) {
            return column.getText();
        }

        @Override
        public TableColumn<OptionsChain.Data, ?> fromString(String s) {
            throw new UnsupportedOperationException("Conversion from string not supported");
        }
    }

    static final Integer MAX_SELECTED_OPTIONS = 4;

    /**
     * Runs in this order: build the columns, apply the default hidden set, then wire items,
     * listeners and drag. hideColumns walks getColumns(), so the columns must exist first.
     */
    public OptionsChainTableView(final ObservableList<OptionsChain.Data> data, final OptionsChainTab tab) {
        // The Select column uses CheckBoxTableCell, whose checkbox stays disabled unless the
        // table, the column and the cell are all editable.
        setEditable(true);
        // createTopLevelColumns also assigns callColumn, expiryColumn, strikeColumn and putColumn,
        // which every later method depends on.
        getColumns().setAll(createTopLevelColumns());
        // Each id listed here is hidden on both sides, so six ids hide twelve child columns.
        hideColumns(ColumnId.DESCRIPTION, ColumnId.SN, ColumnId.BOQ, ColumnId.EP, ColumnId.SV, ColumnId.PQF);
        disableSorting();

        // Top-level columns always keep the order call, expiry, strike, put
        parentColumnChangeListener = new ListChangeListener<TableColumn<OptionsChain.Data, ?>>() {
            @Override
            public void onChanged(Change<? extends TableColumn<OptionsChain.Data, ?>> c) {
                // Only the first change in the batch is inspected.
                c.next();
                // A replacement is a change that both adds and removes columns. Clearing before
                // setAll makes the restoring setAll a pure addition, so the listener's own event
                // never counts as a replacement and does not recurse.
                if (c.wasReplaced()) {
                    getColumns().clear();
                    getColumns().setAll(callColumn, expiryColumn, strikeColumn, putColumn);
                }
            }
        };

        // Lifts the default maximum so the table can grow to fill whatever container holds it.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        setItems(data);
        childColumnChangeListener = new ListChangeListener<TableColumn<OptionsChain.Data, ?>>() {

            @Override
            public void onChanged(Change<? extends TableColumn<OptionsChain.Data, ?>> c) {
                // The tab's visible-column config is restored before the state is persisted, so
                // the saved state reflects the restored visibility.
                tab.restoreVisibleConfig();
                tab.persistStateToContext();
            }
        };
        // A row drag carries the instrument id of the put or call under the selected cell. The id
        // is null when the selection is on expiry or strike, or on a missing side.
        addRowDragHandler(new MyTableView.RowDragHandler() {
            @Override
            public DragValue getDragValue() {
                DerivativeData priceData = getSelectedDerivativeData();
                Integer instrumentId = priceData == null ? null : priceData.getInstrument().getInstrumentId().getId();
                return new DragValue(DragValue.Type.INSTRUMENT_ID, instrumentId);
            }
        });
    }

    /**
     * The contextMenu passed on the first call is captured by the popup handler. Later calls
     * return the cached menu, which still hides that first context menu.
     */
    @Override
    public MenuItem getVisibleColumnsMenu(ContextMenu contextMenu) {
        if (visibleColumnsMenu == null) {
            visibleColumnsMenu = createVisibleColumnsMenu(contextMenu);
        }
        return visibleColumnsMenu;
    }

    /**
     * Wraps the single menu item produced by the checklist popup inside a submenu titled with the
     * inherited visible-columns text.
     */
    private Menu createVisibleColumnsMenu(ContextMenu contextMenu) {
        CheckListPopup<TableColumn<OptionsChain.Data, ?>> visibleColumnsPopup = createCheckListPopup(contextMenu);
        return new Menu(getVisibleColumnsMenuText(), null, visibleColumnsPopup.createMenuItem());
    }

    /**
     * Returns the parent of the first selected cell's column. For a cell under Put or Call this is
     * the group column. Top-level columns such as expiry and strike have no parent, so they yield
     * null, as do an empty selection and a cell without a column.
     */
    public TableColumnBase getSelectedColumn() {
        ObservableList<TablePosition> selectedCells = getSelectionModel().getSelectedCells();
        if (selectedCells == null || selectedCells.size() == 0) {
            return null;
        }
        if (selectedCells.get(0).getTableColumn() == null) {
            return null;
        }
        return selectedCells.get(0).getTableColumn().getParentColumn();
    }

    /**
     * Picks the row's put when the selected cell sits under the Put group and the row's call when
     * it sits under Call. Returns null for no selection, for expiry or strike cells, and when the
     * row lacks that side.
     */
    public DerivativeData getSelectedDerivativeData() {
        TableColumnBase parentColumn = getSelectedColumn();
        if (parentColumn == null) {
            return null;
        }

        OptionsChain.Data selectedItem = getSelectionModel().selectedItemProperty().get();
        if (selectedItem == null) {
            return null;
        }

        DerivativeData derivativeData = null;
        if (parentColumn == putColumn && selectedItem.getPut() != null) {
            derivativeData = selectedItem.getPut();
        } else if (parentColumn == callColumn && selectedItem.getCall() != null) {
            derivativeData = selectedItem.getCall();
        }
        return derivativeData;
    }

    /**
     * Scans every item, whether selected or visible, and collects each put or call whose Select
     * box is checked. Within a row the put comes before the call, so rows A(put checked) and B(put
     * and call checked) give [A.put, B.put, B.call].
     */
    public List<DerivativeData> getSelectedDerivatives() {
        List<DerivativeData> derivativeDataList = new LinkedList<>();
        for (OptionsChain.Data data : getItems()) {
            DerivativeData put = data.getPut();
            if (put != null && put.isSelected()) {
                derivativeDataList.add(put);
            }
            DerivativeData call = data.getCall();
            if (call != null && call.isSelected()) {
                derivativeDataList.add(call);
            }
        }
        return derivativeDataList;
    }

    /**
     * The popup's items are the put child columns plus expiry and strike. Each toggle sets the
     * chosen column's visibility, then copies it onto the matching call child. This keeps both
     * sides of the chain showing the same fields.
     */
    private CheckListPopup<TableColumn<OptionsChain.Data, ?>> createCheckListPopup(
            final ContextMenu contextMenu) {
        final CheckListPopup<TableColumn<OptionsChain.Data, ?>> checkListPopup = new CheckListPopup<>();
        checkListPopup.setStringConverter(new MyStringConverter());
        checkListPopup
                .setSelectionChangedHandler(new SelectionChangeHandler<TableColumn<OptionsChain.Data, ?>>() {
                    public void handle(
                            List<CheckListSelector<TableColumn<OptionsChain.Data, ?>>> changed,
                            boolean checkBoxWasClicked) {
                        for (CheckListSelector<TableColumn<OptionsChain.Data, ?>> selector : changed) {
                            TableColumn<OptionsChain.Data, ?> column = selector.getUnderlyingItem();
                            column.setVisible(selector.isSelected());
                            // Expiry and strike have no call counterpart, so the mirroring step is
                            // skipped for them.
                            if (!column.getText().equals(EXPIRY_COLUMN_TEXT) && !column.getText().equals(STRIKE_COLUMN_TEXT)) {
                                TableColumn<OptionsChain.Data, ?> callChildColumn = findCallChildColumn(column.getId());
                                if (callChildColumn != null) {
                                    callChildColumn.setVisible(selector.isSelected());
                                }
                            }
                            // This sits inside the loop, so when a change does not come from
                            // clicking a checkbox, the context menu is closed once per changed
                            // entry.
                            if (!checkBoxWasClicked) {
                                contextMenu.hide();
                            }
                        }

                        // Inverting the flag rather than setting it to true means its value
                        // differs after every change, so observers are notified on each visibility
                        // change.
                        columnVisibilityChanged.set(!columnVisibilityChanged.get());
                    }
                });

        // The initial ticks come from the put side's current visibility. The call side is expected
        // to match because every toggle is mirrored.
        List<TableColumn<OptionsChain.Data, ?>> initialSelection = new ArrayList<>();
        for (TableColumn<OptionsChain.Data, ?> putChildColumn : putColumn.getColumns()) {
            if (putChildColumn.isVisible()) {
                initialSelection.add(putChildColumn);
            }
        }
        // This is a copy of the put children as they are when the menu is first built. Expiry is
        // inserted at index 0 and strike at index 1, so the list reads Expiry, Strike, Select, Id,
        // and so on.
        List<TableColumn<OptionsChain.Data, ?>> allItems = new ArrayList<>(putColumn.getColumns());
        allItems.add(0, expiryColumn);
        if (expiryColumn.isVisible()) {
            initialSelection.add(expiryColumn);
        }
        allItems.add(1, strikeColumn);
        if (strikeColumn.isVisible()) {
            initialSelection.add(strikeColumn);
        }
        checkListPopup.setItems(allItems, initialSelection, true);
        return checkListPopup;
    }

    /**
     * Registers the order listeners. Pair each call with removeOrderChangeListeners, which
     * detaches the same instances from the same three lists.
     */
    public void addOrderChangeListeners() {
        getColumns().addListener(parentColumnChangeListener);
        putColumn.getColumns().addListener(childColumnChangeListener);
        callColumn.getColumns().addListener(childColumnChangeListener);
    }

    public void removeOrderChangeListeners() {
        getColumns().removeListener(parentColumnChangeListener);
        putColumn.getColumns().removeListener(childColumnChangeListener);
        callColumn.getColumns().removeListener(childColumnChangeListener);
    }

    // Finds the call column matching the given put column id
    private TableColumn<OptionsChain.Data, ?> findCallChildColumn(String id) {
        String postFixId = id.substring(id.indexOf("-") + 1);
        for(TableColumn<OptionsChain.Data, ?> callChildColumn : callColumn.getColumns()) {
            if(callChildColumn.getId().equals("call" + "-" + postFixId)) {
                   return callChildColumn;
            }
        }
        return null;
    }

    /**
     * Expands each ColumnId into its put and call ids, so DESCRIPTION gives "put-description" and
     * "call-description". It then hides every column in the tree whose id is in that set.
     * Top-level ids are unprefixed and are never matched.
     */
    private void hideColumns(ColumnId ... columnIdSet) {
        Set<String> prefixes = new HashSet<>(Arrays.asList("put", "call"));
        // Sized to ids times prefixes, twelve for the constructor's six ids, to avoid rehashing
        // while the set fills.
        Set<String> idsToHide = new HashSet<>(columnIdSet.length * prefixes.size());

        for(ColumnId columnId : columnIdSet){
            for(String prefix : prefixes) {
                idsToHide.add(columnId.getId(prefix));
            }
        }

        for(TableColumn<OptionsChain.Data, ?> column : getColumns()) {
            hideColumn(idsToHide, column);
        }
    }

    /**
     * Walks the column tree depth first. It only ever hides columns, and it never makes a column
     * visible again.
     */
    private void hideColumn(Set<String> idsToHide, TableColumn<OptionsChain.Data, ?> column) {
        if(idsToHide.contains(column.getId())) {
            column.setVisible(false);
        }

        for(TableColumn<OptionsChain.Data, ?> childColumn : column.getColumns()) {
            hideColumn(idsToHide, childColumn);
        }
    }

    /**
     * Creates the four top-level columns in display order and stores each in its field. Call and
     * put each get their own fresh set of child columns from createColumns.
     */
    private List<TableColumn<OptionsChain.Data, ?>> createTopLevelColumns() {
        List<TableColumn<OptionsChain.Data, ?>> allColumns = new ArrayList<>();
        callColumn = TableColumnBuilder.<OptionsChain.Data, Object>create()
                .id(ColumnId.CALL.getId())
                .text("Call")
                .columns(createColumns(false))
                .build();
        allColumns.add(callColumn);

        expiryColumn = TableColumnBuilder.<OptionsChain.Data, Date>create()
                .id(ColumnId.EXPIRY.getId())
                .text(EXPIRY_COLUMN_TEXT)
                .cellValueFactory(new ObservableValueFactory<OptionsChain.Data, Date>() {
                    @Override
                    protected ObservableValue<Date> getObservableValue(OptionsChain.Data value) {
                        return new ReadOnlyObjectWrapper<>(value.getExpiryDate());
                    }
                })
                .cellFactory((Callback) new DateCellFactory("MMM dd yyyy", "dark-border-left"))
                .prefWidth(78d)
                .build();
        allColumns.add(expiryColumn);

        strikeColumn = TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.STRIKE.getId())
                .text(STRIKE_COLUMN_TEXT)
                .cellValueFactory(new ObservableValueFactory<OptionsChain.Data, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionsChain.Data value) {
                        return new ReadOnlyObjectWrapper<>(value.getStrikePrice());
                    }
                })
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.CURRENCY_FORMAT, "dark-border-right"))
                .prefWidth(40d)
                .build();
        // These style classes are hooks for the stylesheet to mark out the strike column and the
        // Put group.
        strikeColumn.getStyleClass().add("strike-column");
        allColumns.add(strikeColumn);

        putColumn = TableColumnBuilder.<OptionsChain.Data, Object>create()
                .id(ColumnId.PUT.getId())
                .text("Put")
                .columns(createColumns(true))
                .build();
        allColumns.add(putColumn);

        putColumn.getStyleClass().add("selected-column");
        return allColumns;
    }

    /**
     * Builds the 24 child columns for one side. The put flag picks getPut or getCall on each row
     * through the wrap helpers, and each id gets the "put" or "call" prefix. The order of the adds
     * sets both the display order and the order of the popup entries.
     */
    private List<TableColumn<OptionsChain.Data, ?>> createColumns(final boolean put) {
        List<TableColumn<OptionsChain.Data, ?>> columns = new LinkedList<>();
        String prefix = put ? "put" : "call";

        // The Select checkbox reads and writes the derivative's selectedProperty, which
        // getSelectedDerivatives later reads. For a row missing that side, both callbacks return
        // null.
        columns.add(TableColumnBuilder.<OptionsChain.Data, Boolean>create()
                .id(ColumnId.SELECT.getId(prefix))
                .text("Select")
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, Boolean>, TableCell<OptionsChain.Data, Boolean>>() {
                    @Override
                    public TableCell<OptionsChain.Data, Boolean> call(TableColumn<OptionsChain.Data, Boolean> tableColumn) {
                        final CheckBoxTableCell<OptionsChain.Data, Boolean> cell = new CheckBoxTableCell<>();
                        cell.setAlignment(Pos.CENTER);
                        cell.setSelectedStateCallback(new Callback<Integer, ObservableValue<Boolean>>() {
                            @Override
                            public ObservableValue<Boolean> call(Integer index) {
                                // The index is a row index into the table's items, looked up again
                                // on every call, so it follows the current item list.
                                DerivativeData derivativeData = put
                                        ? OptionsChainTableView.this.getItems().get(index).getPut()
                                        : OptionsChainTableView.this.getItems().get(index).getCall();
                                if (derivativeData != null) {
                                    return derivativeData.selectedProperty();
                                }
                                return null;
                            }
                        });
                        return cell;
                    }
                })
                .cellValueFactory(new ObservableValueFactory<OptionsChain.Data, Boolean>() {
                    @Override
                    protected ObservableValue<Boolean> getObservableValue(OptionsChain.Data value) {
                        DerivativeData derivativeData = put ? value.getPut() : value.getCall();
                        if (derivativeData != null) {
                            return derivativeData.selectedProperty();
                        }
                        return null;
                    }
                })
                .prefWidth(45d)
                .styleClass(new String[]{put ? "put-select-column" : ""})
                .build());

        // The header reads "Id", but the column shows the instrument's security code.
        columns.add(TableColumnBuilder.<OptionsChain.Data, String>create()
                .id(ColumnId.INSTRUMENT_ID.getId(prefix))
                .text("Id")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(DerivativeData value) {
                        return new ReadOnlyStringWrapper(value.getInstrument().getSecurityCode());
                    }
                }))
                .prefWidth(70d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, String>create()
                .id(ColumnId.DESCRIPTION.getId(prefix))
                .text("Description")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(DerivativeData value) {
                        return new ReadOnlyStringWrapper(value.getInstrument().getDescription());
                    }
                }))
                .prefWidth(200d)
                .build());

        // High, Low, Open and Close bind to the live price properties of the chosen side and are
        // shown in the currency format.
        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.HIGH.getId(prefix))
                .text("High")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().highProperty();
                    }
                }))
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.CURRENCY_FORMAT))
                .prefWidth(45d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.LOW.getId(prefix))
                .text("Low")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().lowProperty();
                    }
                }))
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.CURRENCY_FORMAT))
                .prefWidth(45d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.OPEN.getId(prefix))
                .text("Open")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().openProperty();
                    }
                }))
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.CURRENCY_FORMAT))
                .prefWidth(45d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.CLOSE.getId(prefix))
                .text("Close")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().closeProperty();
                    }
                }))
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.CURRENCY_FORMAT))
                .prefWidth(45d)
                .build());

        // The value factory gives the cell its item. WatchListCell is also given a callback
        // through wrapCallback, which returns null for a missing row or side instead of calling
        // into DerivativeData.
        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.BID.getId(prefix))
                .text("Bid")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().bestBidProperty();
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, BigDecimal>, TableCell<OptionsChain.Data, BigDecimal>>() {
                    @Override
                    public TableCell<OptionsChain.Data, BigDecimal> call(TableColumn<OptionsChain.Data, BigDecimal> tableColumn) {
                        WatchListCell<OptionsChain.Data, BigDecimal> bestBidCell = new WatchListCell<>(wrapCallback(put, new Callback<DerivativeData, ChangingObjectProperty<?>>() {
                            @Override
                            public ChangingObjectProperty<?> call(DerivativeData value) {
                                return value.getInstrumentPriceData().bestBidProperty();
                            }
                        }));

                        bestBidCell.getStyleClass().add("watchListBestBid");
                        return bestBidCell;
                    }
                })
                .prefWidth(45d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.ASK.getId(prefix))
                .text("Ask")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().bestAskProperty();
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, BigDecimal>, TableCell<OptionsChain.Data, BigDecimal>>() {
                    @Override
                    public TableCell<OptionsChain.Data, BigDecimal> call(TableColumn<OptionsChain.Data, BigDecimal> tableColumn) {
                        WatchListCell<OptionsChain.Data, BigDecimal> bestAskCell = new WatchListCell<>(wrapCallback(put, new Callback<DerivativeData, ChangingObjectProperty<?>>() {
                            @Override
                            public ChangingObjectProperty<?> call(DerivativeData value) {
                                return value.getInstrumentPriceData().bestAskProperty();
                            }
                        }));
                        bestAskCell.getStyleClass().add("watchListBestAsk");
                        return bestAskCell;
                    }
                })
                .prefWidth(45d)
                .build());

        // Mid has no stored property. It is computed from best bid and best ask by a mean binding
        // set to RETURN_NULL_IF_ANY, so it follows both live values.
        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .text("Mid")
                .id(ColumnId.MID.getId(prefix))
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return new BigDecimalBindings.BigDecimalMeanBinding(
                                BigDecimalBindings.BigDecimalMeanBinding.Setting.RETURN_NULL_IF_ANY,
                                value.getInstrumentPriceData().bestBidProperty(),
                                value.getInstrumentPriceData().bestAskProperty());
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, BigDecimal>, TableCell<OptionsChain.Data, BigDecimal>>() {
                    @Override
                    public TableCell<OptionsChain.Data, BigDecimal> call(TableColumn<OptionsChain.Data, BigDecimal> column) {
                        // WatchListCell needs a ChangingObjectProperty, and the mean binding is
                        // not one. A new property is therefore created and bound to a second mean
                        // binding over the same bid and ask.
                        return new WatchListCell<OptionsChain.Data, BigDecimal>(wrapCallback(put, new Callback<DerivativeData, ChangingObjectProperty<?>>() {
                            @Override
                            public ChangingObjectProperty<?> call(DerivativeData value) {
                                ChangingObjectProperty<BigDecimal> property = new ChangingObjectProperty<>();
                                property.bind(new BigDecimalBindings.BigDecimalMeanBinding(
                                        BigDecimalBindings.BigDecimalMeanBinding.Setting.RETURN_NULL_IF_ANY,
                                        value.getInstrumentPriceData().bestBidProperty(),
                                        value.getInstrumentPriceData().bestAskProperty()));
                                return property;
                            }
                        }));
                    }
                })
                .prefWidth(45d)
                .build());

        // The change value goes to RGBCell and the percentage change to PercentageCell, each
        // created fresh for every cell.
        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.CHANGE.getId(prefix))
                .text("Chg")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().pointsChangeProperty();
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, BigDecimal>, TableCell<OptionsChain.Data, BigDecimal>>() {
                    @Override
                    public TableCell<OptionsChain.Data, BigDecimal> call(TableColumn<OptionsChain.Data, BigDecimal> column) {
                        return new RGBCell<>();
                    }
                })
                .prefWidth(40d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.CHANGE_PERCENTAGE.getId(prefix))
                .text("% Chg")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().percentageChangeProperty();
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, BigDecimal>, TableCell<OptionsChain.Data, BigDecimal>>() {
                    @Override
                    public TableCell<OptionsChain.Data, BigDecimal> call(TableColumn<OptionsChain.Data, BigDecimal> column) {
                        return new PercentageCell<>();
                    }
                })
                .prefWidth(60d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.LAST.getId(prefix))
                .text("Last")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().lastProperty();
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, BigDecimal>, TableCell<OptionsChain.Data, BigDecimal>>() {
                    @Override
                    public TableCell<OptionsChain.Data, BigDecimal> call(TableColumn<OptionsChain.Data, BigDecimal> column) {
                        return new WatchListCell<>(wrapCallback(put, new Callback<DerivativeData, ChangingObjectProperty<?>>() {
                            @Override
                            public ChangingObjectProperty<?> call(DerivativeData value) {
                                return value.getInstrumentPriceData().lastProperty();
                            }
                        }));
                    }
                })
                .prefWidth(45d)
                .build());

        // The header reads "Volume", but the value is the turnover property, a Long shown through
        // AbbreviatedNumberCell. The raw cast is needed because that cell is not declared with
        // this column's types.
        columns.add(TableColumnBuilder.<OptionsChain.Data, Long>create()
                .id(ColumnId.VOLUME.getId(prefix))
                .text("Volume")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, Long>() {
                    @Override
                    protected ObservableValue<Long> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().turnoverProperty();
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, Long>, TableCell<OptionsChain.Data, Long>>() {
                    @Override
                    public TableCell<OptionsChain.Data, Long> call(TableColumn<OptionsChain.Data, Long> tableColumn) {
                        return (TableCell) new AbbreviatedNumberCell();
                    }
                })
                .prefWidth(60d)
                .build());

        // The turnover value goes through AbbreviatedDollarValueCell, again with a raw cast to fit
        // the column's generic type.
        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.VALUE.getId(prefix))
                .text("Value")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().turnoverValueProperty();
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, BigDecimal>, TableCell<OptionsChain.Data, BigDecimal>>() {
                    @Override
                    public TableCell<OptionsChain.Data, BigDecimal> call(TableColumn<OptionsChain.Data, BigDecimal> tableColumn) {
                        return (TableCell) new AbbreviatedDollarValueCell();
                    }
                })
                .prefWidth(60d)
                .build());

        // Status note and basis of quotation are plain strings shown by the default cell. Both are
        // in the constructor's hidden set.
        columns.add(TableColumnBuilder.<OptionsChain.Data, String>create()
                .id(ColumnId.SN.getId(prefix))
                .text("SN")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().statusNoteProperty();
                    }
                }))
                .prefWidth(45d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, String>create()
                .id(ColumnId.BOQ.getId(prefix))
                .text("BoQ")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().basisOfQuotationProperty();
                    }
                }))
                .prefWidth(45d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.EP.getId(prefix))
                .text("EP")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().equilibriumPriceProperty();
                    }
                }))
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.CURRENCY_FORMAT))
                .prefWidth(45d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.VWAP.getId(prefix))
                .text("VWAP")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().vwapProperty();
                    }
                }))
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.CURRENCY_FORMAT))
                .prefWidth(45d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, Long>create()
                .id(ColumnId.SV.getId(prefix))
                .text("SV")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, Long>() {
                    @Override
                    protected ObservableValue<Long> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().surplusVolumeProperty();
                    }
                }))
                .cellFactory(new Callback<TableColumn<OptionsChain.Data, Long>, TableCell<OptionsChain.Data, Long>>() {
                    @Override
                    public TableCell<OptionsChain.Data, Long> call(TableColumn<OptionsChain.Data, Long> tableColumn) {
                        return (TableCell) new AbbreviatedNumberCell();
                    }
                })
                .prefWidth(40d)
                .build());

        // Open interest is a Long rendered by IntegerCellFactory. The raw cast makes the factory
        // fit the Long column.
        columns.add(TableColumnBuilder.<OptionsChain.Data, Long>create()
                .id(ColumnId.OI.getId(prefix))
                .text("OI")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, Long>() {
                    @Override
                    protected ObservableValue<Long> getObservableValue(DerivativeData value) {
                        return value.getInstrumentPriceData().openInterestProperty();
                    }
                }))
                .cellFactory((Callback) new IntegerCellFactory())
                .prefWidth(55d)
                .build());

        // PQF and CS wrap a value read from the instrument when the cell value is requested.
        // Unlike the price columns, they are not tied to a changing property. Both use the units
        // format.
        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.PQF.getId(prefix))
                .text("PQF")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return new ReadOnlyObjectWrapper<>(value.getInstrument().getPriceQuotationFactor());
                    }
                }))
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.UNITS_FORMAT))
                .prefWidth(40d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, BigDecimal>create()
                .id(ColumnId.CS.getId(prefix))
                .text("CS")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                        return new ReadOnlyObjectWrapper<>(value.getInstrument().getContractSize());
                    }
                }))
                .cellFactory(new BigDecimalCellFactory<OptionsChain.Data>(Formats.UNITS_FORMAT))
                .prefWidth(40d)
                .build());

        columns.add(TableColumnBuilder.<OptionsChain.Data, String>create()
                .id(ColumnId.STYLE.getId(prefix))
                .text("Style")
                .cellValueFactory(wrapCellValueFactory(put, new ObservableValueFactory<DerivativeData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(DerivativeData value) {
                        // Shows at most the first two characters of the camel-case style name, for
                        // example "abcd" becomes "ab". Math.min keeps substring in range for names
                        // shorter than two characters.
                        String nameAsCamelCase = EnumUtil.getNameAsCamelCase(value.getInstrument().getOptionStyle());
                        return new ReadOnlyStringWrapper(nameAsCamelCase.substring(0, Math.min(nameAsCamelCase.length(), 2)));
                    }
                }))
                .prefWidth(38d)
                .build());

        return columns;
    }

    /**
     * The group columns are exposed so callers can work on one side directly, for example on its
     * child column list.
     */
    public TableColumn<OptionsChain.Data, Object> getCallColumn() {
        return callColumn;
    }

    public TableColumn<OptionsChain.Data, Object> getPutColumn() {
        return putColumn;
    }

    /**
     * Adapts a factory written for DerivativeData to this table's row type. It takes the put or
     * call from the row and hands it over in a new CellDataFeatures whose table and column are
     * null, so inner factories may only use getValue(). When the row lacks that side, the value
     * handed over is null.
     */
    private static <T> Callback<TableColumn.CellDataFeatures<OptionsChain.Data, T>, ObservableValue<T>> wrapCellValueFactory(final boolean put,
            final Callback<TableColumn.CellDataFeatures<DerivativeData, T>, ObservableValue<T>> factory) {
        return new Callback<TableColumn.CellDataFeatures<OptionsChain.Data, T>, ObservableValue<T>>() {
            @Override
            public ObservableValue<T> call(TableColumn.CellDataFeatures<OptionsChain.Data, T> cellDataFeatures) {
                return factory.call(new TableColumn.CellDataFeatures(null, null,
                        put ? cellDataFeatures.getValue().getPut() : cellDataFeatures.getValue().getCall()));
            }
        };
    }

    /**
     * Adapts a per-derivative callback to the row type. It returns null when the row is null or
     * the chosen side is absent, and otherwise passes that side's DerivativeData to the callback.
     */
    private static <T> Callback<OptionsChain.Data, T> wrapCallback(final boolean put, final Callback<DerivativeData, T> callback) {
        return new Callback<OptionsChain.Data, T>() {
            @Override
            public T call(OptionsChain.Data data) {
                if (data != null) {
                    if (put) {
                        return data.getPut() != null ? callback.call(data.getPut()) : null;
                    } else {
                        return data.getCall() != null ? callback.call(data.getCall()) : null;
                    }
                }
                return null;
            }
        };
    }

}
