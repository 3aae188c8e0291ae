/*
 * Shows a list of derivative rows in a JavaFX table. Each column pulls an observable value from
 * the row's instrument or from its price data, and most price columns bind to live properties, so
 * their cells follow later changes. The constructor sets a fixed constrained resize policy, builds
 * every column once through createColumns, turns sorting off and shows the caller's list directly.
 * When the caller asks for it, a row drag handler exports the selected row's instrument id. The
 * Group column also needs the MarketData passed in, because it resolves each row's market through
 * it.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Market;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedDollarValueCell;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.DragValue;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.support.table.MyTableView;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import com.dionglobal.trademax.common.util.EnumUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.scene.control.TablePosition;
import javafx.util.Callback;

/**
 * A table of DerivativeData rows whose columns are fixed when the table is built. Column ids come
 * from ColumnId, so other code can refer to a column by a stable string instead of by its header
 * text.
 */
public class UnderlyingTableView extends ConfigurableTableView<DerivativeData> {

    /**
     * Each of the 20 constants is used by exactly one of the 20 columns built in createColumns.
     * The declaration order here does not set the column order; the columns appear in the order
     * createColumns adds them.
     */
    public static enum ColumnId {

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
        SN("statusNote"),
        BOQ("basisOfQuotation"),
        EP("equilibriumPrice"),
        VWAP("vwap"),
        SV("surplusVolume"),
        GROUP("marketGroup")
        ;

        /**
         * This string, not the constant name, is passed to TableColumn.id, so renaming it changes
         * the id the column carries while the header text stays the same.
         */
        private final String id;

        ColumnId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

    }

    /**
     * marketData is used only by the Group column's per-row market lookup. derivatives becomes the
     * table's item list as given, so later additions and removals made by the caller show up as
     * rows. isInstrumentDraggable decides whether rows can be dragged out as instrument ids.
     */
    public UnderlyingTableView(MarketData marketData, ObservableList<DerivativeData> derivatives, boolean isInstrumentDraggable) {
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        // setAll replaces any columns already present with the full list from createColumns, in
        // its order.
        getColumns().setAll(createColumns(marketData));
        disableSorting();

        // Lifting the maximum size to Double.MAX_VALUE lets the parent layout stretch the table
        // past its preferred size to fill the space it has.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // The list is handed to setItems as it is, not copied, so the caller still owns it and any
        // change it makes there reaches the table.
        setItems(derivatives);

        // Without the flag no handler is added here, so this table offers no instrument drag
        // value.
        if (isInstrumentDraggable) {
            addRowDragHandler(new MyTableView.RowDragHandler() {
                @Override
                public DragValue getDragValue() {
                    // Returning null is the no-drag answer, given here when nothing is selected,
                    // whether the list of selected cells is null or empty.
                    ObservableList<TablePosition> selectedCells = getSelectionModel().getSelectedCells();
                    if (selectedCells == null || selectedCells.size() == 0) {
                        return null;
                    }

                    // A cell selection can exist while the selected item is still null, so the
                    // item is checked as well before it is dereferenced.
                    DerivativeData selectedItem = getSelectionModel().selectedItemProperty().get();
                    if (selectedItem == null) {
                        return null;
                    }

                    // The drag carries the instrument id string from getInstrumentId().getId(),
                    // not the security code shown in the Id column, so a drop target receives a
                    // different value than the user sees.
                    return new DragValue(DragValue.Type.INSTRUMENT_ID, selectedItem.getInstrument().getInstrumentId().getId());
                }
            });
        }
    }

    /**
     * Builds the 20 columns in display order: Id, Bid, Ask, Mid, Last, Chg, % Chg, Volume, Value,
     * High, Low, Open, Close, SN, BoQ, VWAP, EP, SV, Description, Group. Each value factory maps a
     * row to an observable. Bid, Ask, Last, Chg, % Chg, Volume, Value, High, Low, Open, Close, SN,
     * BoQ, VWAP, EP and SV return the price data's own properties, so their cells update on their
     * own. Id, Description and Group return one-off wrappers that never change. Mid builds a new
     * binding for each row.
     */
    private List<TableColumn<DerivativeData, ?>> createColumns(final MarketData marketData) {
        List<TableColumn<DerivativeData, ?>> columns = new ArrayList<>();

        // ---
        // Instrument Id
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, String>create()
            .text("Id")
            .id(ColumnId.INSTRUMENT_ID.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(DerivativeData value) {
                    // The wrapper holds a copy of the security code taken when the cell value is
                    // requested; it is not bound, so a later change on the instrument would not
                    // reach this cell.
                    return new ReadOnlyStringWrapper(value.getInstrument().getSecurityCode());
                }
            })
            .minWidth(70D)
            .prefWidth(70D)
            .build()
        );

        // ---
        // Best Bid
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Bid")
            .id(ColumnId.BID.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // Returning the price data's own property, rather than a copy, is what keeps
                    // the bid cell in step with market updates.
                    return value.getInstrumentPriceData().bestBidProperty();
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                @Override
                public TableCell<DerivativeData, BigDecimal> call(TableColumn<DerivativeData, BigDecimal> column) {
                    // The watch-list cell also receives a callback that hands it the row's bestBid
                    // ChangingObjectProperty, the same object the value factory above returns, so
                    // the cell can work with that property directly.
                    WatchListCell<DerivativeData, BigDecimal> cell = new WatchListCell<>(new Callback<DerivativeData, ChangingObjectProperty<?>>() {
                        @Override
                        public ChangingObjectProperty<?> call(DerivativeData value) {
                            return value.getInstrumentPriceData().bestBidProperty();
                        }
                    });
                    // The style class lets stylesheets give bid cells their own look; the mid and
                    // last cells get no such class.
                    cell.getStyleClass().add("watchListBestBid");
                    return cell;
                }
            })
            .minWidth(50D)
            .build()
        );

        // ---
        // Best Ask
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Ask")
            .id(ColumnId.ASK.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    return value.getInstrumentPriceData().bestAskProperty();
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                @Override
                public TableCell<DerivativeData, BigDecimal> call(TableColumn<DerivativeData, BigDecimal> column) {
                    // Same pattern as the bid column, but built on bestAskProperty for both the
                    // cell value and the watch-list callback.
                    WatchListCell<DerivativeData, BigDecimal> cell = new WatchListCell<>(new Callback<DerivativeData, ChangingObjectProperty<?>>() {
                        @Override
                        public ChangingObjectProperty<?> call(DerivativeData value) {
                            return value.getInstrumentPriceData().bestAskProperty();
                        }
                    });
                    // Ask-specific style class, matching the bid column's watchListBestBid.
                    cell.getStyleClass().add("watchListBestAsk");
                    return cell;
                }
            })
            .minWidth(50D)
            .build()
        );

        // ---
        // Best Mid
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Mid")
            .id(ColumnId.MID.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // The mid value is computed rather than stored: the binding combines bid and
                    // ask. For example, a bid of 1.20 and an ask of 1.30 give a mid of 1.25.
                    // RETURN_NULL_IF_ANY is the setting passed for how missing inputs are handled.
                    // A new binding is created each time the factory is called for a row.
                    return new BigDecimalBindings.BigDecimalMeanBinding(
                        BigDecimalBindings.BigDecimalMeanBinding.Setting.RETURN_NULL_IF_ANY,
                        value.getInstrumentPriceData().bestBidProperty(),
                        value.getInstrumentPriceData().bestAskProperty()
                    );
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                @Override
                public TableCell<DerivativeData, BigDecimal> call(TableColumn<DerivativeData, BigDecimal> column) {
                    WatchListCell<DerivativeData, BigDecimal> cell = new WatchListCell<>(new Callback<DerivativeData, ChangingObjectProperty<?>>() {
                        @Override
                        public ChangingObjectProperty<?> call(DerivativeData value) {
                            // The watch-list cell needs a ChangingObjectProperty, which the mean
                            // binding is not. So a fresh property is bound to a second, separate
                            // mean binding over the same bid and ask. The cell's property and the
                            // value factory's binding are therefore two independent computations
                            // that track the same inputs.
                            ChangingObjectProperty<BigDecimal> bestMid = new ChangingObjectProperty<>();
                            bestMid.bind(new BigDecimalBindings.BigDecimalMeanBinding(
                                BigDecimalBindings.BigDecimalMeanBinding.Setting.RETURN_NULL_IF_ANY,
                                value.getInstrumentPriceData().bestBidProperty(),
                                value.getInstrumentPriceData().bestAskProperty()
                            ));
                            return bestMid;
                        }
                    });

                    // Unlike the bid and ask columns, no style class is added to the mid cell.
                    return cell;
                }
            })
            .minWidth(50D)
            .build()
        );

        // ---
        // Last traded price
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Last")
            .id(ColumnId.LAST.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    return value.getInstrumentPriceData().lastProperty();
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                @Override
                public TableCell<DerivativeData, BigDecimal> call(TableColumn<DerivativeData, BigDecimal> column) {
                    // The last-price cell is built the same way as bid and ask, on lastProperty,
                    // but is returned without a style class.
                    return new WatchListCell<DerivativeData, BigDecimal>(new Callback<DerivativeData, ChangingObjectProperty<?>>() {
                        @Override
                        public ChangingObjectProperty<?> call(DerivativeData value) {
                            return value.getInstrumentPriceData().lastProperty();
                        }
                    });
                }
            })
            .minWidth(50D)
            .build()
        );

        // ---
        // Change
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Chg")
            .id(ColumnId.CHANGE.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // The change column shows the points change in an RGBCell, which takes no
                    // callback and so gets its value only through this factory.
                    return value.getInstrumentPriceData().pointsChangeProperty();
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                @SuppressWarnings("unchecked")
                @Override
                public TableCell<DerivativeData, BigDecimal> call(TableColumn<DerivativeData, BigDecimal> column) {
                    return new RGBCell<>();
                }
            })
            .minWidth(40D)
            .build()
        );

        // ---
        // Percentage change
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("% Chg")
            .id(ColumnId.CHANGE_PERCENTAGE.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // The percentage change goes to a PercentageCell, which, like RGBCell, is
                    // built without a callback.
                    return value.getInstrumentPriceData().percentageChangeProperty();
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                @Override
                public TableCell<DerivativeData, BigDecimal> call(TableColumn<DerivativeData, BigDecimal> column) {
                    return new PercentageCell<>();
                }
            })
            .minWidth(50D)
            .build()
        );

        // ---
        // Volume
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, Long>create()
            .text("Volume")
            .id(ColumnId.VOLUME.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, Long>() {
                @Override
                protected ObservableValue<Long> getObservableValue(DerivativeData value) {
                    // The Volume column reads turnoverProperty, a Long. The Value column further
                    // down reads turnoverValueProperty, a BigDecimal, so keep the two property
                    // names in mind when changing either column.
                    return value.getInstrumentPriceData().turnoverProperty();
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, Long>, TableCell<DerivativeData, Long>>() {
                @Override
                public TableCell<DerivativeData, Long> call(TableColumn<DerivativeData, Long> column) {
                    // The raw cast lets AbbreviatedNumberCell be returned as this column's
                    // TableCell<DerivativeData, Long>; the compiler cannot check the generic types
                    // across it.
                    return (TableCell) new AbbreviatedNumberCell();
                }
            })
            .minWidth(60D)
            .build()
        );

        // ---
        // Turnover
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Value")
            .id(ColumnId.VALUE.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // The turnover value, a BigDecimal, feeds an AbbreviatedDollarValueCell
                    // through the same kind of raw cast as the Volume column.
                    return value.getInstrumentPriceData().turnoverValueProperty();
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                @Override
                public TableCell<DerivativeData, BigDecimal> call(TableColumn<DerivativeData, BigDecimal> column) {
                    return (TableCell) new AbbreviatedDollarValueCell();
                }
            })
            .minWidth(60D)
            .build()
        );

        // ---
        // High
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("High")
            .id(ColumnId.HIGH.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                // High, Low, Open, Close, VWAP and EP all use a BigDecimalCellFactory with
                // Formats.CURRENCY_FORMAT instead of a watch-list cell, so they get no callback to
                // the underlying property.
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    return value.getInstrumentPriceData().highProperty();
                }
            })
            .cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT))
            .minWidth(50D)
            .build()
        );

        // ---
        // Low
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Low")
            .id(ColumnId.LOW.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // The low price uses the same currency-format cell factory as High.
                    return value.getInstrumentPriceData().lowProperty();
                }
            })
            .cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT))
            .minWidth(50D)
            .build()
        );

        // ---
        // Open
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Open")
            .id(ColumnId.OPEN.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // The opening price is formatted the same way as High and Low.
                    return value.getInstrumentPriceData().openProperty();
                }
            })
            .cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT))
            .minWidth(50D)
            .build()
        );

        // ---
        // Close
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("Close")
            .id(ColumnId.CLOSE.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // The close price is formatted the same way as High, Low and Open.
                    return value.getInstrumentPriceData().closeProperty();
                }
            })
            .cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT))
            .minWidth(50D)
            .build()
        );

        // ---
        // Status Note
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, String>create()
            .text("SN")
            .id(ColumnId.SN.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(DerivativeData value) {
                    // With no cell factory set, the column uses the default TableCell, which shows
                    // the status note string as plain text.
                    return value.getInstrumentPriceData().statusNoteProperty();
                }
            })
            .minWidth(50D)
            .build()
        );

        // ---
        // Basis of Quotation
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, String>create()
            .text("BoQ")
            .id(ColumnId.BOQ.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(DerivativeData value) {
                    // The basis of quotation is also shown as plain text in the default cell.
                    return value.getInstrumentPriceData().basisOfQuotationProperty();
                }
            })
            .minWidth(50D)
            .build()
        );

        // ---
        // VWAP
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, BigDecimal>create()
            .text("VWAP")
            .id(ColumnId.VWAP.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
                @Override
                protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                    // VWAP is bound to the live vwapProperty and uses the currency-format cell
                    // factory.
                    return value.getInstrumentPriceData().vwapProperty();
                }
            })
            .cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT))
            .minWidth(50D)
            .build()
        );

        // ---
        // Equilibrium Price
        //
        columns.add(
           TableColumnBuilder.<DerivativeData, BigDecimal>create()
           .text("EP")
           .id(ColumnId.EP.getId())
           .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {
               @Override
               protected ObservableValue<BigDecimal> getObservableValue(DerivativeData value) {
                   // The equilibrium price is bound live and formatted with the same currency
                   // format.
                   return value.getInstrumentPriceData().equilibriumPriceProperty();
               }
           })
           .cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT))
           .minWidth(50D)
           .build()
       );

        // ---
        // Surplus Volume
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, Long>create()
            .text("SV")
            .id(ColumnId.SV.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, Long>() {
                @Override
                protected ObservableValue<Long> getObservableValue(DerivativeData value) {
                    // Surplus volume is a Long and reuses the abbreviated number cell, with the
                    // same raw cast as the Volume column.
                    return value.getInstrumentPriceData().surplusVolumeProperty();
                }
            })
            .cellFactory(new Callback<TableColumn<DerivativeData, Long>, TableCell<DerivativeData, Long>>() {
                @Override
                public TableCell<DerivativeData, Long> call(TableColumn<DerivativeData, Long> column) {
                    return (TableCell) new AbbreviatedNumberCell();
                }
            })
            .minWidth(40D)
            .build()
        );

        // ---
        // Instrument description
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, String>create()
            .text("Description")
            .id(ColumnId.DESCRIPTION.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(DerivativeData value) {
                    // Like the Id column, this wraps a copy of the description taken when the
                    // value is requested; it is a ReadOnlyObjectWrapper<String> rather than a
                    // string wrapper, but the cell shows the same text.
                    return new ReadOnlyObjectWrapper<String>(value.getInstrument().getDescription());
                }
            })
            .minWidth(180D)
            .build()
        );

        // ---
        // Instrument Group
        //
        columns.add(
            TableColumnBuilder.<DerivativeData, String>create()
            .text("Group")
            .id(ColumnId.GROUP.getId())
            .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {
                @Override
                protected ObservableValue<String> getObservableValue(DerivativeData value) {
                    // Precondition: each row's market id must have an entry in
                    // marketData.getMarkets(), because the result is dereferenced on the next line
                    // without a check. The lookup is repeated each time the factory is called for
                    // a row.
                    Market market = marketData.getMarkets().get(value.getInstrument().getMarketId());
                    // The row's market group is shown through EnumUtil.getNameAsCamelCase. The
                    // wrapper holds the name computed at this moment and does not change
                    // afterwards.
                    return new ReadOnlyStringWrapper(EnumUtil.getNameAsCamelCase(market.getMarketIdentifier().getMarketGroup()));
                }
            })
            .minWidth(80D)
            .build()
        );

        // The order of this list is the display order the constructor installs with setAll.
        return columns;
    }

}
