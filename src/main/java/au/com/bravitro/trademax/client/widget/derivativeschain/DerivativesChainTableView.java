/*
 * Builds a JavaFX table of derivative instruments with one row per DerivativeData and 27 columns,
 * all created by createColumns. The constructor installs those columns, calls disableSorting, lets
 * the table grow without limit, and uses the caller's observable list as its items. Price columns
 * return the instrument price data's own observable properties, so their cells follow changes to
 * that data. Attributes read from the instrument itself are wrapped in fresh read-only properties,
 * which hold the value read when the cell value was requested. The Mkt column is also kept in a
 * field so makeExchangeColumnSortable can turn sorting back on for it after construction.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.Instrument;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentLeg;
import au.com.bravitro.trademax.client.marketdata.data.Market;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedDollarValueCell;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.AbstractTableCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.widget.common.cell.CombinationLegsCellFactory;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import com.dionglobal.trademax.common.util.EnumUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.util.Callback;

import javax.annotation.Nonnull;

/**
 * Besides the constructor, makeExchangeColumnSortable is the only way to change column behaviour
 * after construction; everything else is fixed by createColumns.
 */
public class DerivativesChainTableView extends ConfigurableTableView<DerivativeData> {

    /**
     * Pixels added to both the minimum and the preferred width of the Id column when extraIdWidth
     * is true, so its 70 becomes 70 + 170 = 240.
     */
    private static final int EXTRA_ID_WIDTH = 170;
    /**
     * Assigned inside createColumns rather than at declaration, so it stays null until the
     * constructor has called createColumns; makeExchangeColumnSortable depends on that having
     * happened.
     */
    private TableColumn<DerivativeData, ExchangeMarket> exchangeMarketColumn;

    /**
     * marketData is captured only by the Group column's value factory, which reads its markets map
     * each time a cell value is requested. extraIdWidth only changes the Id column's widths.
     */
    public DerivativesChainTableView(final MarketData marketData, final ObservableList<DerivativeData> instruments,
            final boolean extraIdWidth) {
        // Style class for stylesheets to match; it has no visible effect unless a stylesheet
        // defines rules for it.
        getStyleClass().add("multi-line-table");
        // setAll replaces whatever column list the table held. The call to createColumns here is
        // also what assigns exchangeMarketColumn.
        getColumns().setAll(createColumns(marketData, extraIdWidth));
        // Runs after the columns exist and before any caller can reach the table, so a later
        // makeExchangeColumnSortable call is never undone by this step.
        disableSorting();
        // A Double.MAX_VALUE maximum lets a parent layout stretch the table in both directions
        // instead of capping it at its preferred size.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The list itself becomes the table's items, so rows later added to, removed from or
        // reordered in it show in the table without another call.
        setItems(instruments);
    }

    /**
     * Needs exchangeMarketColumn, which createColumns sets during construction; before that it is
     * null and this call throws NullPointerException. Only the Mkt column changes; every other
     * column keeps whatever disableSorting left.
     */
    protected void makeExchangeColumnSortable() {
        exchangeMarketColumn.setSortable(true);
    }

    /**
     * Each constant supplies the string passed to a column's id. Declaration order here differs
     * from on-screen order, which is the order createColumns adds columns; each of the 27
     * constants is used by exactly one column. The column gets the string, not the constant name:
     * OI gives openInterest and SN gives statusNote.
     */
    public static enum ColumnId {
        INSTRUMENT_ID("instrumentId"),
        EXCHANGE_MARKET("exchangeMarket"),
        DESCRIPTION("description"),
        EXPIRY("expiry"),
        HIGH("high"),
        LOW("low"),
        OPEN("open"),
        CLOSE("close"),
        BID("bid"),
        ASK("ask"),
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
        STRIKE("strikePrice"),
        GROUP("marketGroup"),
        PC("putCall"),
        STYLE("optionStyle");

        private final String id;

        private ColumnId(final String id) {
            this.id = id;
        }

        /**
         * Returns the string handed to TableColumn.id, which can differ from name(), as with PC
         * and putCall.
         */
        public String getId() {
            return id;
        }

    }

    /**
     * Builds every column in display order into a new list and, as a side effect, assigns
     * exchangeMarketColumn. Each column pairs a value factory that pulls one value out of a
     * DerivativeData with, in most cases, a cell factory that renders it. Values from
     * getInstrument() are wrapped in new read-only properties and hold the value read at that
     * call. Values from getInstrumentPriceData() are that object's own properties, so their cells
     * follow its changes.
     */
    private List<TableColumn<DerivativeData, ?>> createColumns(final MarketData marketData,
            final boolean extraIdWidth) {
        final List<TableColumn<DerivativeData, ?>> columns = new ArrayList<TableColumn<DerivativeData, ?>>();
        // Minimum and preferred widths are always equal: 70 pixels each, or 240 each when
        // extraIdWidth is true. No maximum is set, so the user can widen the column.
        columns.add(TableColumnBuilder.<DerivativeData, Instrument> create().text("Id").id(ColumnId.INSTRUMENT_ID.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, Instrument>() {

                    @Override
                    protected ObservableValue<Instrument> getObservableValue(final DerivativeData value) {
                        // The cell value is the whole Instrument, not a string, so that
                        // CombinationLegsCellFactory and the comparator below can both read its
                        // legs.
                        return new ReadOnlyObjectWrapper<Instrument>(value.getInstrument());
                    };

                })
                .cellFactory(new CombinationLegsCellFactory<>())
                .comparator(new Comparator<Instrument>() {

                    // Orders instruments by the security code of their first leg. An instrument
                    // with no legs, or whose first leg has a null code, sorts before every
                    // instrument with a code, and two such instruments compare equal.
                    @Override
                    public int compare(final Instrument hasLegs1, final Instrument hasLegs2) {
                        final List<InstrumentLeg> legs1 = hasLegs1.getLegs();
                        final List<InstrumentLeg> legs2 = hasLegs2.getLegs();
                        // Only the first leg is read, so two combinations that share a first leg
                        // compare equal however their later legs differ.
                        final String securityCode1 = legs1.size() > 0 ? legs1.get(0).getSecurityCode() : null;
                        final String securityCode2 = legs2.size() > 0 ? legs2.get(0).getSecurityCode() : null;
                        // Nulls come first: null against null gives 0, null against "ABC" gives
                        // -1, and "ABC" against null gives 1.
                        if (securityCode1 == null && securityCode2 == null) {
                            return 0;
                        }
                        if (securityCode1 == null) {
                            return -1;
                        }
                        if (securityCode2 == null) {
                            return 1;
                        }
                        // Plain String.compareTo, which is case-sensitive: "XYZ" against "ABC" is
                        // positive, so ABC sorts first, and any uppercase code sorts before a
                        // lowercase one.
                        return securityCode1.compareTo(securityCode2);
                    }
                })
                .minWidth(70 + (extraIdWidth ? EXTRA_ID_WIDTH : 0)).prefWidth(70 + (extraIdWidth ? EXTRA_ID_WIDTH : 0))
                .build());

        // Built into the field as well as added to the list, because makeExchangeColumnSortable
        // reaches the column only through this field.
        exchangeMarketColumn = TableColumnBuilder.<DerivativeData, ExchangeMarket> create().text("Mkt").id(ColumnId.EXCHANGE_MARKET.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, ExchangeMarket>() {
                    @Override
                    protected ObservableValue<ExchangeMarket> getObservableValue(final DerivativeData value) {
                        // A new SimpleObjectProperty holds the exchange market read at this call,
                        // so this cell value does not follow later changes to it.
                        return new SimpleObjectProperty<ExchangeMarket>(value.getInstrumentPriceData().getExchangeMarket());
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, ExchangeMarket>, TableCell<DerivativeData, ExchangeMarket>>() {
                    @Override
                    public TableCell<DerivativeData, ExchangeMarket> call(final TableColumn<DerivativeData, ExchangeMarket> column) {
                        // An anonymous cell that overrides only updateItemNotEmpty, so the
                        // market's display name is shown rather than its default string form.
                        return new AbstractTableCell<DerivativeData, ExchangeMarket>() {
                            @Override
                            protected void updateItemNotEmpty(@Nonnull final ExchangeMarket item) {
                                setText(item.getDisplayName());
                            }
                        };
                    }
                })
                .minWidth(50.0).prefWidth(50.0).build();
        columns.add(exchangeMarketColumn);

        // Min, preferred and max widths are all 80, so the user cannot resize this column.
        columns.add(TableColumnBuilder.<DerivativeData, Date> create().text("Expiry").id(ColumnId.EXPIRY.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, Date>() {
                    @Override
                    protected ObservableValue<Date> getObservableValue(final DerivativeData value) {
                        // The expiry date is read once and wrapped. The raw Callback cast on the
                        // cell factory lets DateCellFactory be passed without matching this
                        // column's generic types. Because the compiler no longer checks them, a
                        // mismatch would show up only as a runtime exception when cells render.
                        return new SimpleObjectProperty<Date>(value.getInstrument().getExpiryDate());
                    }
                })
                .cellFactory((Callback) new DateCellFactory("MMM dd yyyy"))
                .minWidth(80.0).prefWidth(80.0).maxWidth(80.0).build());

        // Fixed at 30 pixels. No cell factory is set, so the default cell shows the string as is,
        // and a null item shows as an empty cell.
        columns.add(TableColumnBuilder.<DerivativeData, String> create().text("P/C").id(ColumnId.PC.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(final DerivativeData value) {
                        // The option type is read from the instrument and turned into a camel-case
                        // string by EnumUtil when the value is requested.
                        return new ReadOnlyStringWrapper(EnumUtil.getNameAsCamelCase(value.getInstrument().getOptionType()));
                    }
                })
                .minWidth(30.0).prefWidth(30.0).maxWidth(30.0).build());

        // The strike price comes from the instrument and is formatted with CURRENCY_FORMAT. Only a
        // minimum width is set, so the column can grow.
        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Strike").id(ColumnId.STRIKE.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        return new ReadOnlyObjectWrapper<BigDecimal>(value.getInstrument().getStrikePrice());
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.CURRENCY_FORMAT)).minWidth(60.0).build());

        // Bid, Ask and Last share one pattern: a live price-data property shown by a WatchListCell
        // that is also given that same property through its own callback.
        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Bid").id(ColumnId.BID.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Returns the best-bid property itself rather than a copy of its value, so
                        // the cell updates when the bid changes.
                        return value.getInstrumentPriceData().bestBidProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                    @Override
                    public TableCell<DerivativeData, BigDecimal> call(final TableColumn<DerivativeData, BigDecimal> column) {
                        // The callback must name the same property as the value factory above; if
                        // only one of them is changed, the cell's value and the property it is
                        // handed describe different fields.
                        final WatchListCell<DerivativeData, BigDecimal> bestBidCell = new WatchListCell<DerivativeData, BigDecimal>(
                                new Callback<DerivativeData, ChangingObjectProperty<?>>() {

                                    @Override
                                    public ChangingObjectProperty<?> call(final DerivativeData value) {
                                        return value.getInstrumentPriceData().bestBidProperty();
                                    }
                                });
                        // Extra style class so stylesheets can target bid cells; the Ask cell gets
                        // its own class, and the Last cell gets none.
                        bestBidCell.getStyleClass().add("watchListBestBid");
                        return bestBidCell;
                    }
                })
                .minWidth(50.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Ask").id(ColumnId.ASK.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live best-ask property; it must match the one named in the WatchListCell
                        // callback below.
                        return value.getInstrumentPriceData().bestAskProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                    @Override
                    public TableCell<DerivativeData, BigDecimal> call(final TableColumn<DerivativeData, BigDecimal> column) {
                        final WatchListCell<DerivativeData, BigDecimal> bestAskCell = new WatchListCell<DerivativeData, BigDecimal>(
                                new Callback<DerivativeData, ChangingObjectProperty<?>>() {

                                    @Override
                                    public ChangingObjectProperty<?> call(final DerivativeData value) {
                                        return value.getInstrumentPriceData().bestAskProperty();
                                    }
                                });
                        // Extra style class so stylesheets can target ask cells.
                        bestAskCell.getStyleClass().add("watchListBestAsk");
                        return bestAskCell;
                    }
                })
                .minWidth(50.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Last").id(ColumnId.LAST.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live last-price property; it must match the one named in the
                        // WatchListCell callback below.
                        return value.getInstrumentPriceData().lastProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                    @Override
                    public TableCell<DerivativeData, BigDecimal> call(final TableColumn<DerivativeData, BigDecimal> column) {
                        // Same construction as the Bid and Ask cells, but no extra style class is
                        // added.
                        return new WatchListCell<DerivativeData, BigDecimal>(new Callback<DerivativeData, ChangingObjectProperty<?>>() {

                            @Override
                            public ChangingObjectProperty<?> call(final DerivativeData value) {
                                return value.getInstrumentPriceData().lastProperty();
                            }
                        });
                    }
                })
                .minWidth(50.0).build());

        // Points change from the price data, live, at a 40-pixel minimum width.
        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Chg").id(ColumnId.CHANGE.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        return value.getInstrumentPriceData().pointsChangeProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                    @Override
                    public TableCell<DerivativeData, BigDecimal> call(final TableColumn<DerivativeData, BigDecimal> column) {
                        // TableView calls this factory for each cell it creates, and each call
                        // returns a new RGBCell, so no two rows share one cell.
                        return new RGBCell<>();
                    }
                })
                .minWidth(40.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("% Chg").id(ColumnId.CHANGE_PERCENTAGE.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live percentage-change property, rendered by PercentageCell.
                        return value.getInstrumentPriceData().percentageChangeProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                    @Override
                    public TableCell<DerivativeData, BigDecimal> call(final TableColumn<DerivativeData, BigDecimal> column) {
                        return new PercentageCell<>();
                    }
                })
                .minWidth(50.0).build());

        // The Volume column shows turnoverProperty, a Long.
        columns.add(TableColumnBuilder.<DerivativeData, Long> create().text("Volume").id(ColumnId.VOLUME.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, Long>() {

                    @Override
                    protected ObservableValue<Long> getObservableValue(final DerivativeData value) {
                        return value.getInstrumentPriceData().turnoverProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, Long>, TableCell<DerivativeData, Long>>() {
                    @Override
                    public TableCell<DerivativeData, Long> call(final TableColumn<DerivativeData, Long> column) {
                        // The raw TableCell cast lets AbbreviatedNumberCell serve this Long column
                        // whatever its own type arguments are; since it is unchecked, a mismatch
                        // would fail only at runtime.
                        return (TableCell) new AbbreviatedNumberCell();
                    }
                })
                .minWidth(60.0).build());

        // The Value column shows turnoverValueProperty, a BigDecimal, which is separate from the
        // Long turnover in Volume.
        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Value").id(ColumnId.VALUE.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        return value.getInstrumentPriceData().turnoverValueProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, BigDecimal>, TableCell<DerivativeData, BigDecimal>>() {
                    @Override
                    public TableCell<DerivativeData, BigDecimal> call(final TableColumn<DerivativeData, BigDecimal> column) {
                        // Raw TableCell cast, unchecked in the same way as the Volume column's.
                        return (TableCell) new AbbreviatedDollarValueCell();
                    }
                })
                .minWidth(60.0).build());

        // High, Low, Open, Close, VWAP and EP follow one pattern: a live price-data property
        // formatted by BigDecimalCellFactory with CURRENCY_FORMAT, at a 50-pixel minimum width.
        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("High").id(ColumnId.HIGH.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live high-price property from the price data.
                        return value.getInstrumentPriceData().highProperty();
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.CURRENCY_FORMAT)).minWidth(50.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Low").id(ColumnId.LOW.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live low-price property from the price data.
                        return value.getInstrumentPriceData().lowProperty();
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.CURRENCY_FORMAT)).minWidth(50.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Open").id(ColumnId.OPEN.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live open-price property from the price data.
                        return value.getInstrumentPriceData().openProperty();
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.CURRENCY_FORMAT)).minWidth(50.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("Close").id(ColumnId.CLOSE.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live close-price property from the price data.
                        return value.getInstrumentPriceData().closeProperty();
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.CURRENCY_FORMAT)).minWidth(50.0).build());

        // SN and BoQ have no cell factory, so the default cell shows the live string as it
        // arrives, and a null string shows as an empty cell.
        columns.add(TableColumnBuilder.<DerivativeData, String> create().text("SN").id(ColumnId.SN.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(final DerivativeData value) {
                        // Live status-note property from the price data.
                        return value.getInstrumentPriceData().statusNoteProperty();
                    }
                })
                .minWidth(50.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, String> create().text("BoQ").id(ColumnId.BOQ.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(final DerivativeData value) {
                        // Live basis-of-quotation property from the price data.
                        return value.getInstrumentPriceData().basisOfQuotationProperty();
                    }
                })
                .minWidth(50.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("VWAP").id(ColumnId.VWAP.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live VWAP property from the price data.
                        return value.getInstrumentPriceData().vwapProperty();
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.CURRENCY_FORMAT)).minWidth(50.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("EP").id(ColumnId.EP.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Live equilibrium-price property from the price data.
                        return value.getInstrumentPriceData().equilibriumPriceProperty();
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.CURRENCY_FORMAT)).minWidth(50.0).build());

        // Surplus volume is a live Long shown by the same abbreviating cell as Volume, at a
        // 40-pixel minimum width.
        columns.add(TableColumnBuilder.<DerivativeData, Long> create().text("SV").id(ColumnId.SV.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, Long>() {

                    @Override
                    protected ObservableValue<Long> getObservableValue(final DerivativeData value) {
                        return value.getInstrumentPriceData().surplusVolumeProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<DerivativeData, Long>, TableCell<DerivativeData, Long>>() {
                    @Override
                    public TableCell<DerivativeData, Long> call(final TableColumn<DerivativeData, Long> column) {
                        // Unchecked raw cast, as in the Volume column.
                        return (TableCell) new AbbreviatedNumberCell();
                    }
                })
                .minWidth(40.0).build());

        // PQF and CS are instrument attributes, read once per request and formatted with
        // UNITS_FORMAT instead of CURRENCY_FORMAT.
        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("PQF").id(ColumnId.PQF.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Wraps the instrument's price quotation factor as read at this call.
                        return new ReadOnlyObjectWrapper<BigDecimal>(value.getInstrument().getPriceQuotationFactor());
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.UNITS_FORMAT)).minWidth(40.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, BigDecimal> create().text("CS").id(ColumnId.CS.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, BigDecimal>() {

                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(final DerivativeData value) {
                        // Wraps the instrument's contract size as read at this call.
                        return new ReadOnlyObjectWrapper<BigDecimal>(value.getInstrument().getContractSize());
                    }
                })
                .cellFactory(new BigDecimalCellFactory<DerivativeData>(Formats.UNITS_FORMAT)).minWidth(40.0).build());

        // Open interest is a live Long property.
        columns.add(TableColumnBuilder.<DerivativeData, Long> create().text("OI").id(ColumnId.OI.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, Long>() {

                    @Override
                    protected ObservableValue<Long> getObservableValue(final DerivativeData value) {
                        // The IntegerCellFactory passed to this column goes through a raw Callback
                        // cast, so its types are not checked against Long at compile time.
                        return value.getInstrumentPriceData().openInterestProperty();
                    }
                })
                .cellFactory((Callback) new IntegerCellFactory())
                .minWidth(55.0).build());

        // At 180 pixels, Description has the widest minimum of all the columns; its value is read
        // once from the instrument and shown by the default cell.
        columns.add(TableColumnBuilder.<DerivativeData, String> create().text("Description").id(ColumnId.DESCRIPTION.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(final DerivativeData value) {
                        return new ReadOnlyStringWrapper(value.getInstrument().getDescription());
                    }
                })
                .minWidth(180.0).build());

        // The Group column is the only one that uses marketData.
        columns.add(TableColumnBuilder.<DerivativeData, String> create().text("Group").id(ColumnId.GROUP.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(final DerivativeData value) {
                        // Looks up the Market by the instrument's market id in marketData's map
                        // each time the value is requested, so the result reflects the map's
                        // contents at that moment.
                        final Market market = marketData.getMarkets().get(value.getInstrument().getMarketId());
                        // Takes the market group from the market's identifier and turns it into a
                        // camel-case string for display.
                        return new ReadOnlyStringWrapper(EnumUtil.getNameAsCamelCase(market.getMarketIdentifier().getMarketGroup()));
                    }
                })
                .minWidth(80.0).build());

        columns.add(TableColumnBuilder.<DerivativeData, String> create().text("Style").id(ColumnId.STYLE.getId())
                .cellValueFactory(new ObservableValueFactory<DerivativeData, String>() {

                    @Override
                    protected ObservableValue<String> getObservableValue(final DerivativeData value) {
                        // Option style is read from the instrument and camel-cased the same way as
                        // the P/C column's option type.
                        return new ReadOnlyStringWrapper(EnumUtil.getNameAsCamelCase(value.getInstrument().getOptionStyle()));
                    }
                })
                .minWidth(80.0).build());

        // The list order is the left-to-right order of the columns on screen; ColumnId's
        // declaration order plays no part in it.
        return columns;

    }

}
