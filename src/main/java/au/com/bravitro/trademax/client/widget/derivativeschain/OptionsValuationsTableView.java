/*
 * Builds a JavaFX table of option valuations that shows, for each row, its contract details, live
 * market prices and computed valuation figures, with a checkbox in front. The constructor calls
 * createColumns, which builds every column through createTableColumn and adds it both to the
 * display list and, apart from the checkbox column, to one of three group lists: instrument,
 * market data or valuations. Three package-level getters later pass those group lists, with a
 * caller's context menu, to the inherited createColumnsMenu and cache the item they get back. The
 * group lists are filled only by createColumns, so the getters depend on the constructor having
 * run it first. Rows come from the observable list the caller passes in, which the table uses as
 * its items.
 */
package au.com.bravitro.trademax.client.widget.derivativeschain;

import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.optionvaluation.OptionValuation;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedDollarValueCell;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.watchlist.PercentageCell;
import au.com.bravitro.trademax.client.widget.watchlist.RGBCell;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import com.dionglobal.trademax.common.util.EnumUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

/**
 * Table of OptionValuation rows with a fixed set of columns. Columns are grouped so that a context
 * menu can offer them in three sections.
 */
public class OptionsValuationsTableView extends ConfigurableTableView<OptionValuation> {

    /**
     * Group lists filled by createColumns. Column order within each list follows the order of
     * creation, not the order shown in the table.
     */
    private List<TableColumn<OptionValuation, ?>> instrumentDataColumns;
    private List<TableColumn<OptionValuation, ?>> marketDataColumns;
    private List<TableColumn<OptionValuation, ?>> valuationColumns;

    /**
     * Menu items cached by the three getters. They stay null until the matching getter is first
     * called.
     */
    private MenuItem instrumentDataColumnsMenu;
    private MenuItem marketDataColumnsMenu;
    private MenuItem valuationColumnsMenu;
    /**
     * Holds the "ThVal" theoretical value column so its header can be renamed later. The local
     * variable named valueColumn inside createColumns is a different column ("Value") and is not
     * stored here.
     */
    private TableColumn<OptionValuation, Double> valueColumn;

    /**
     * The list passed in becomes the table's items directly, so adding or removing OptionValuation
     * objects in it adds or removes rows.
     */
    public OptionsValuationsTableView(ObservableList<OptionValuation> instruments) {
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());
        // JavaFX only lets a CheckBoxTableCell toggle when the table, the column and the cell are
        // all editable, so the select checkboxes would stay read-only without this.
        setEditable(true);
        // createColumns also fills the three group lists as a side effect, so this call has to
        // come before any of the menu getters is used.
        getColumns().setAll(createColumns());
        disableSorting();

        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Items are set last, once every column with its value and cell factories is already
        // attached.
        setItems(instruments);
    }

    /**
     * Builds every column in display order and records each one, except the select column, in its
     * group list. Columns whose value factory wraps a plain getter in a new wrapper show a value
     * taken when the cell asks for it; columns that return an existing property follow later
     * changes to it.
     */
    private List<TableColumn<OptionValuation, ?>> createColumns() {
        final List<TableColumn<OptionValuation, ?>> columns = new ArrayList<TableColumn<OptionValuation, ?>>();

        // Re-creating the group lists here means a second call would leave the lists holding only
        // the newest columns, while any menu items already cached would still refer to the old
        // ones.
        instrumentDataColumns = new ArrayList<>();
        marketDataColumns = new ArrayList<>();
        valuationColumns = new ArrayList<>();

        // The select column is added to the display list only and is never handed to a group list,
        // so none of the three column menus includes it.
        final TableColumn<OptionValuation, Boolean> selectColumn = createTableColumn(
                "Select",
                ColumnId.SELECT.getId(),
                new ObservableValueFactory<OptionValuation, Boolean>() {
                    @Override
                    protected ObservableValue<Boolean> getObservableValue(OptionValuation value) {
                        return value.selectedProperty();
                    }
                },
                column -> {
                    CheckBoxTableCell<OptionValuation, Boolean> cell = new CheckBoxTableCell<>();
                    cell.setAlignment(Pos.CENTER);
                    // The callback maps a row index to that row's selectedProperty, which
                    // CheckBoxTableCell binds to its checkbox so that clicking it writes straight
                    // to the OptionValuation. The index refers to getItems(), so it relies on the
                    // table not being sorted or filtered away from that list.
                    cell.setSelectedStateCallback(index ->
                        getItems().get(index).selectedProperty()
                    );

                    return cell;
                });

        // Min and pref are both 45 but no max is set, so a resize policy may still widen this
        // column.
        selectColumn.setMinWidth(45);
        selectColumn.setPrefWidth(45);
        columns.add(selectColumn);

        // A null cell factory leaves the JavaFX default cell, which shows the item's toString
        // text.
        final TableColumn<OptionValuation, String> idColumn = createTableColumn(
                "Id",
                ColumnId.INSTRUMENT_ID.getId(),
                new ObservableValueFactory<OptionValuation, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(OptionValuation value) {
                        // The security code is read once into a new wrapper, so a later change on
                        // the instrument is not shown until the cell asks for its value again.
                        return new ReadOnlyStringWrapper(value.getInstrument().getSecurityCode());
                    }
                },
                null);
        idColumn.setMinWidth(70);
        idColumn.setPrefWidth(70);
        columns.add(idColumn);
        instrumentDataColumns.add(idColumn);

        // The DateCellFactory pattern "MMM dd yyyy" gives text such as a three-letter month, a
        // two-digit day and a four-digit year.
        final TableColumn<OptionValuation, Date> expiryColumn = createTableColumn(
                "Expiry",
                ColumnId.EXPIRY.getId(),
                new ObservableValueFactory<OptionValuation, Date>() {
                    @Override
                    protected ObservableValue<Date> getObservableValue(OptionValuation value) {
                        return new SimpleObjectProperty<>(value.getInstrument().getExpiryDate());
                    }
                },
                new DateCellFactory("MMM dd yyyy")
        );
        // Equal min, pref and max widths pin this column at 80 pixels.
        expiryColumn.setMinWidth(80);
        expiryColumn.setPrefWidth(80);
        expiryColumn.setMaxWidth(80);
        columns.add(expiryColumn);
        instrumentDataColumns.add(expiryColumn);

        // Put/call column is pinned at 35 pixels by its min, pref and max settings below.
        final TableColumn<OptionValuation, String> putCallColumn = createTableColumn(
                "P/C",
                ColumnId.PC.getId(),
                new ObservableValueFactory<OptionValuation, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(OptionValuation value) {
                        // The option type enum is turned into a camel-case name by EnumUtil before
                        // it is shown as text.
                        return new ReadOnlyStringWrapper(EnumUtil.getNameAsCamelCase(value.getInstrument().getOptionType()));
                    }
                },
                null);
        putCallColumn.setMinWidth(35);
        putCallColumn.setPrefWidth(35);
        putCallColumn.setMaxWidth(35);
        columns.add(putCallColumn);
        instrumentDataColumns.add(putCallColumn);

        // Strike price is a snapshot of the instrument's value, formatted with the shared currency
        // format.
        final TableColumn<OptionValuation, BigDecimal> strikeColumn = createTableColumn(
                "Strike",
                ColumnId.STRIKE.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return new ReadOnlyObjectWrapper<>(value.getInstrument().getStrikePrice());
                    }
                },
                new BigDecimalCellFactory<>(Formats.CURRENCY_FORMAT));
        strikeColumn.setMinWidth(40);
        columns.add(strikeColumn);
        instrumentDataColumns.add(strikeColumn);

        // Description is bound to the instrument's own property, so it updates live, unlike the
        // wrapped snapshot columns above it.
        final TableColumn<OptionValuation, String> descriptionColumn = createTableColumn(
                "Description",
                ColumnId.DESCRIPTION.getId(),
                new ObservableValueFactory<OptionValuation, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(OptionValuation value) {
                        // Returning the existing property rather than a new wrapper is what lets
                        // the cell follow changes.
                        return value.getInstrument().descriptionProperty();
                    }
                },
                null);
        descriptionColumn.setMinWidth(180);
        columns.add(descriptionColumn);
        instrumentDataColumns.add(descriptionColumn);

        // Market data columns below read from getInstrumentPriceData(), which the code expects to
        // be non-null for every row.
        final TableColumn<OptionValuation, BigDecimal> bidColumn = createTableColumn(
                "Bid",
                ColumnId.BID.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().bestBidProperty();
                    }
                },
                column -> {
                    // WatchListCell is given a function from the row to the property it should
                    // watch, alongside the column's own value factory, and carries a style class
                    // for bid colouring.
                    WatchListCell<OptionValuation, BigDecimal> bestBidCell =
                            new WatchListCell<>(value -> value.getInstrumentPriceData().bestBidProperty());
                    bestBidCell.getStyleClass().add("watchListBestBid");
                    return bestBidCell;
                }
        );
        bidColumn.setMinWidth(50);
        columns.add(bidColumn);
        marketDataColumns.add(bidColumn);

        final TableColumn<OptionValuation, BigDecimal> askColumn = createTableColumn(
                "Ask",
                ColumnId.ASK.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().bestAskProperty();
                    }
                },
                column -> {
                    WatchListCell<OptionValuation, BigDecimal> bestAskCell =
                            new WatchListCell<>(value -> value.getInstrumentPriceData().bestAskProperty());
                    bestAskCell.getStyleClass().add("watchListBestAsk");
                    return bestAskCell;
                });
        askColumn.setMinWidth(50);
        columns.add(askColumn);
        marketDataColumns.add(askColumn);

        // Mid has no stored property; it is computed from best bid and best ask through
        // BigDecimalMeanBinding with the RETURN_NULL_IF_ANY setting.
        final TableColumn<OptionValuation, BigDecimal> midColumn = createTableColumn(
                "Mid",
                ColumnId.MID.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        // A new binding is created for each call of the value factory; it is not
                        // stored on the OptionValuation.
                        return new BigDecimalBindings.BigDecimalMeanBinding(
                                BigDecimalBindings.BigDecimalMeanBinding.Setting.RETURN_NULL_IF_ANY,
                                value.getInstrumentPriceData().bestBidProperty(),
                                value.getInstrumentPriceData().bestAskProperty()
                        );
                    }
                },
                column -> {
                    // The cell builds its own ChangingObjectProperty bound to a second, separate
                    // mean binding of the same bid and ask, because WatchListCell takes a function
                    // that returns a property to watch.
                    WatchListCell<OptionValuation, BigDecimal> bestMidCell = new WatchListCell<>(value -> {
                        ChangingObjectProperty<BigDecimal> property = new ChangingObjectProperty<>();
                        property.bind(
                                new BigDecimalBindings.BigDecimalMeanBinding(
                                        BigDecimalBindings.BigDecimalMeanBinding.Setting.RETURN_NULL_IF_ANY,
                                        value.getInstrumentPriceData().bestBidProperty(),
                                        value.getInstrumentPriceData().bestAskProperty()
                                )
                        );
                        return property;
                    });
                    return bestMidCell;
                }
        );
        midColumn.setMinWidth(50);
        columns.add(midColumn);
        marketDataColumns.add(midColumn);

        // Last price uses a WatchListCell with no extra style class, unlike bid and ask.
        final TableColumn<OptionValuation, BigDecimal> lastColumn = createTableColumn(
                "Last",
                ColumnId.LAST.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().lastProperty();
                    }
                },
                column -> new WatchListCell<>(value -> value.getInstrumentPriceData().lastProperty())
        );
        lastColumn.setMinWidth(50);
        columns.add(lastColumn);
        marketDataColumns.add(lastColumn);

        // Change columns use RGBCell and PercentageCell, with the value and percentage both read
        // from price data properties.
        final TableColumn<OptionValuation, BigDecimal> changeColumn = createTableColumn(
                "Chg",
                ColumnId.CHANGE.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().pointsChangeProperty();
                    }
                },
                column -> new RGBCell<>());
        changeColumn.setMinWidth(40);
        columns.add(changeColumn);
        marketDataColumns.add(changeColumn);

        final TableColumn<OptionValuation, BigDecimal> percentChangeColumn = createTableColumn(
                "% Chg",
                ColumnId.CHANGE_PERCENTAGE.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().percentageChangeProperty();
                    }
                },
                column -> new PercentageCell<>());
        percentChangeColumn.setMinWidth(50);
        columns.add(percentChangeColumn);
        marketDataColumns.add(percentChangeColumn);

        // The "Volume" column reads turnoverProperty, a Long, and AbbreviatedNumberCell displays
        // it.
        final TableColumn<OptionValuation, Long> volumeColumn = createTableColumn(
                "Volume",
                ColumnId.VOLUME.getId(),
                new ObservableValueFactory<OptionValuation, Long>() {
                    @Override
                    protected ObservableValue<Long> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().turnoverProperty();
                    }
                },
                column -> new AbbreviatedNumberCell()
        );
        volumeColumn.setMinWidth(60);
        columns.add(volumeColumn);
        marketDataColumns.add(volumeColumn);

        // This local column is the turnover value column ("Value") and lives in the market data
        // group; it is not the field valueColumn.
        final TableColumn<OptionValuation, BigDecimal> valueColumn = createTableColumn(
                "Value",
                ColumnId.VALUE.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().turnoverValueProperty();
                    }
                },
                column -> new AbbreviatedDollarValueCell()
        );
        valueColumn.setMinWidth(60);
        columns.add(valueColumn);
        marketDataColumns.add(valueColumn);

        final TableColumn<OptionValuation, BigDecimal> highColumn = createTableColumn(
                "High",
                ColumnId.HIGH.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().highProperty();
                    }
                },
                new BigDecimalCellFactory<>(Formats.CURRENCY_FORMAT));
        highColumn.setMinWidth(50);
        columns.add(highColumn);
        marketDataColumns.add(highColumn);

        final TableColumn<OptionValuation, BigDecimal> lowColumn = createTableColumn(
                "Low",
                ColumnId.LOW.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().lowProperty();
                    }
                },
                new BigDecimalCellFactory<>(Formats.CURRENCY_FORMAT));
        lowColumn.setMinWidth(50);
        columns.add(lowColumn);
        marketDataColumns.add(lowColumn);

        final TableColumn<OptionValuation, BigDecimal> openColumn = createTableColumn(
                "Open",
                ColumnId.OPEN.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().openProperty();
                    }
                },
                new BigDecimalCellFactory<>(Formats.CURRENCY_FORMAT));
        openColumn.setMinWidth(50);
        columns.add(openColumn);
        marketDataColumns.add(openColumn);

        final TableColumn<OptionValuation, BigDecimal> closeColumn = createTableColumn(
                "Close",
                ColumnId.CLOSE.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().closeProperty();
                    }
                },
                new BigDecimalCellFactory<>(Formats.CURRENCY_FORMAT));
        closeColumn.setMinWidth(50);
        columns.add(closeColumn);
        marketDataColumns.add(closeColumn);

        final TableColumn<OptionValuation, String> snColumn = createTableColumn(
                "SN",
                ColumnId.SN.getId(),
                new ObservableValueFactory<OptionValuation, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().statusNoteProperty();
                    }
                },
                null);
        snColumn.setMinWidth(50);
        columns.add(snColumn);
        marketDataColumns.add(snColumn);

        final TableColumn<OptionValuation, String> basisOfQuotationColumn = createTableColumn(
                "BoQ",
                ColumnId.BOQ.getId(),
                new ObservableValueFactory<OptionValuation, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().basisOfQuotationProperty();
                    }
                },
                null);
        basisOfQuotationColumn.setMinWidth(50);
        columns.add(basisOfQuotationColumn);
        marketDataColumns.add(basisOfQuotationColumn);

        final TableColumn<OptionValuation, BigDecimal> vwapColumn = createTableColumn(
                "VWAP",
                ColumnId.VWAP.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().vwapProperty();
                    }
                },
                new BigDecimalCellFactory<>(Formats.CURRENCY_FORMAT));
        vwapColumn.setMinWidth(50);
        columns.add(vwapColumn);
        marketDataColumns.add(vwapColumn);

        // PQF, CS and Style are shown after the market data columns in the table but belong to the
        // instrument group, so the menu grouping does not follow display order.
        final TableColumn<OptionValuation, BigDecimal> pqfColumn = createTableColumn(
                "PQF",
                ColumnId.PQF.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return new ReadOnlyObjectWrapper<>(value.getInstrument().getPriceQuotationFactor());
                    }
                },
                new BigDecimalCellFactory<>(Formats.UNITS_FORMAT));
        pqfColumn.setMinWidth(40);
        columns.add(pqfColumn);
        instrumentDataColumns.add(pqfColumn);

        final TableColumn<OptionValuation, BigDecimal> csColumn = createTableColumn(
                "CS",
                ColumnId.CS.getId(),
                new ObservableValueFactory<OptionValuation, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(OptionValuation value) {
                        return new ReadOnlyObjectWrapper<>(value.getInstrument().getContractSize());
                    }
                },
                new BigDecimalCellFactory<>(Formats.UNITS_FORMAT));
        csColumn.setMinWidth(40);
        columns.add(csColumn);
        instrumentDataColumns.add(csColumn);

        // Option style, like put/call, is shown as the camel-case enum name via EnumUtil.
        final TableColumn<OptionValuation, String> styleColumn = createTableColumn(
                "Style",
                ColumnId.STYLE.getId(),
                new ObservableValueFactory<OptionValuation, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(OptionValuation value) {
                        return new ReadOnlyStringWrapper(EnumUtil.getNameAsCamelCase(value.getInstrument().getOptionStyle()));
                    }
                },
                null);
        styleColumn.setMinWidth(80);
        columns.add(styleColumn);
        instrumentDataColumns.add(styleColumn);

        // Open interest is read from price data yet filed under the valuations group, and is shown
        // with IntegerCellFactory.
        final TableColumn<OptionValuation, Long> oiColumn = createTableColumn(
                "OI",
                ColumnId.OI.getId(),
                new ObservableValueFactory<OptionValuation, Long>() {
                    @Override
                    protected ObservableValue<Long> getObservableValue(OptionValuation value) {
                        return value.getInstrumentPriceData().openInterestProperty();
                    }
                },
                new IntegerCellFactory()
        );
        oiColumn.setMinWidth(55);
        columns.add(oiColumn);
        valuationColumns.add(oiColumn);


        // Assigned to the field so setValueColumnHeader can later rename this column's header.
        this.valueColumn = createTableColumn("ThVal",
                ColumnId.THEORETICAL_VAL.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.premiumProperty();
                    }
                },
                new DoubleCellFactory<>());
        this.valueColumn.setMinWidth(70);
        columns.add(this.valueColumn);
        valuationColumns.add(this.valueColumn);


        // Each valuation column below binds to a Double property on OptionValuation, so it updates
        // when that property changes, and uses DoubleCellFactory.
        TableColumn<OptionValuation, Double> impliedVolatilityColumnBid = createTableColumn("iVol Bid",
                ColumnId.IMPLIED_VOLATILITY_BID.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.impliedVolatilityPropertyBid();
                    }
                },
                new DoubleCellFactory<>());
        impliedVolatilityColumnBid.setMinWidth(60);
        columns.add(impliedVolatilityColumnBid);
        valuationColumns.add(impliedVolatilityColumnBid);

        TableColumn<OptionValuation, Double> impliedVolatilityColumnAsk = createTableColumn("iVol Ask",
                ColumnId.IMPLIED_VOLATILITY_ASK.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.impliedVolatilityPropertyAsk();
                    }
                },
                new DoubleCellFactory<>());
        impliedVolatilityColumnAsk.setMinWidth(60);
        columns.add(impliedVolatilityColumnAsk);
        valuationColumns.add(impliedVolatilityColumnAsk);

        TableColumn<OptionValuation, Double> deltaSpotColumn = createTableColumn("Delta Spot",
                ColumnId.DELTA_SPOT.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.deltaSpotProperty();
                    }
                },
                new DoubleCellFactory<>());
        deltaSpotColumn.setMinWidth(60);
        columns.add(deltaSpotColumn);
        valuationColumns.add(deltaSpotColumn);

        TableColumn<OptionValuation, Double> gammaColumn = createTableColumn("Gamma",
                ColumnId.GAMMA.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.gammaProperty();
                    }
                },
                new DoubleCellFactory<>());
        gammaColumn.setMinWidth(60);
        columns.add(gammaColumn);
        valuationColumns.add(gammaColumn);

        TableColumn<OptionValuation, Double> thetaColumn = createTableColumn("Theta",
                ColumnId.THETA.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.thetaProperty();
                    }
                },
                new DoubleCellFactory<>());
        thetaColumn.setMinWidth(60);
        columns.add(thetaColumn);
        valuationColumns.add(thetaColumn);

        TableColumn<OptionValuation, Double> annualizedThetaColumn = createTableColumn("Theta(Ann)",
                ColumnId.ANNUALIZED_THETA.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.annualizedThetaProperty();
                    }
                },
                new DoubleCellFactory<>());
        annualizedThetaColumn.setMinWidth(60);
        columns.add(annualizedThetaColumn);
        valuationColumns.add(annualizedThetaColumn);


        TableColumn<OptionValuation, Double> vegaColumn = createTableColumn("Vega",
                ColumnId.VEGA.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.vegaProperty();
                    }
                },
                new DoubleCellFactory<>());
        vegaColumn.setMinWidth(60);
        columns.add(vegaColumn);
        valuationColumns.add(vegaColumn);


        TableColumn<OptionValuation, Double> expiryVegaColumn = createTableColumn("Exp Vega",
                ColumnId.EXPIRY_VEGA.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.expiryVegaProperty();
                    }
                },
                new DoubleCellFactory<>());
        expiryVegaColumn.setMinWidth(60);
        columns.add(expiryVegaColumn);
        valuationColumns.add(expiryVegaColumn);

        TableColumn<OptionValuation, Double> rhoColumn = createTableColumn("Rho",
                ColumnId.RHO.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.rhoProperty();
                    }
                },
                new DoubleCellFactory<>());
        rhoColumn.setMinWidth(60);
        columns.add(rhoColumn);
        valuationColumns.add(rhoColumn);

        TableColumn<OptionValuation, Double> expiryRhoColumn = createTableColumn("Exp Rho",
                ColumnId.EXPIRY_RHO.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.expiryRhoProperty();
                    }
                },
                new DoubleCellFactory<>());
        expiryRhoColumn.setMinWidth(60);
        columns.add(expiryRhoColumn);
        valuationColumns.add(expiryRhoColumn);

        TableColumn<OptionValuation, Double> vannaColumn = createTableColumn("Vanna",
                ColumnId.VANNA.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.vannaProperty();
                    }
                },
                new DoubleCellFactory<>());
        vannaColumn.setMinWidth(60);
        columns.add(vannaColumn);
        valuationColumns.add(vannaColumn);

        TableColumn<OptionValuation, Double> volgaColumn = createTableColumn("Volga",
                ColumnId.VOLGA.getId(),
                new ObservableValueFactory<OptionValuation, Double>() {
                    @Override
                    protected ObservableValue<Double> getObservableValue(OptionValuation value) {
                        return value.volgaProperty();
                    }
                },
                new DoubleCellFactory<>());
        volgaColumn.setMinWidth(60);
        columns.add(volgaColumn);
        valuationColumns.add(volgaColumn);

        // The returned list sets the table's display order; the group lists only decide which menu
        // section each column falls under.
        return columns;
    }

    /**
     * Builds the "Market Data" item on the first call and returns the same item afterwards. The
     * contextMenu argument is used only on that first call and ignored on later ones.
     */
    MenuItem getMarketDataColumnsMenuItem(ContextMenu contextMenu) {
        // Lazy creation needs marketDataColumns to be filled already, which the constructor
        // ensures by running createColumns.
        if (marketDataColumnsMenu == null) {
            marketDataColumnsMenu = createColumnsMenu(marketDataColumns, contextMenu);
            marketDataColumnsMenu.setText("Market Data");
        }

        return  marketDataColumnsMenu;
    }

    /**
     * Same lazy pattern as the market data getter, for the valuations group, labelled
     * "Valuations".
     */
    MenuItem getValuationColumnsMenuItem(ContextMenu contextMenu) {
        if (valuationColumnsMenu == null) {
            valuationColumnsMenu = createColumnsMenu(valuationColumns, contextMenu);
            valuationColumnsMenu.setText("Valuations");
        }

        return  valuationColumnsMenu;
    }

    /**
     * Same lazy pattern for the instrument group, labelled "Instrument"; it takes the context menu
     * on first call only.
     */
    MenuItem getInstrumentDataColumnsMenu(ContextMenu contextMenu) {
        if (instrumentDataColumnsMenu == null) {
            instrumentDataColumnsMenu = createColumnsMenu(instrumentDataColumns, contextMenu);
            instrumentDataColumnsMenu.setText("Instrument");
        }

        return  instrumentDataColumnsMenu;
    }

    /**
     * Renames the header of the column stored in the valueColumn field, which is the "ThVal"
     * column, not the local "Value" turnover column.
     */
    void setValueColumnHeader(String text) {
        valueColumn.setText(text);
    }

    /**
     * Shared builder for every column: sets header text, node id and cell value factory. The
     * generic S and T let one method serve columns of String, Date, BigDecimal, Long, Boolean and
     * Double alike.
     */
    private <S, T> TableColumn<S, T> createTableColumn(String text, String id,
                                                       ObservableValueFactory<S, T> valueFactory,
                                                       Callback<TableColumn<S, T>, TableCell<S, T>> cellFactory) {
        TableColumn<S, T> tableColumn = new TableColumn<>();
        tableColumn.setText(text);
        tableColumn.setId(id);
        tableColumn.setCellValueFactory(valueFactory);

        // Skipping a null factory keeps the TableColumn's default cell factory, which is how the
        // Id, P/C, Description, SN, BoQ and Style columns get plain text cells.
        if (cellFactory != null) {
            tableColumn.setCellFactory(cellFactory);
        }
        return tableColumn;
    }

    /**
     * Each constant carries the string that createTableColumn sets as the column's node id.
     */
    public static enum ColumnId {
        SELECT("select"),
        INSTRUMENT_ID("instrumentId"),
        DESCRIPTION("description"),
        EXPIRY("expiry"),
        HIGH("high"),
        LOW("low"),
        OPEN("open"),
        CLOSE("close"),
        BID("bid"),
        MID("mid"),
        ASK("low"),
        CHANGE("change"),
        CHANGE_PERCENTAGE("changePercentage"),
        LAST("last"),
        VOLUME("volume"),
        VALUE("value"),
        OI("openInterest"),
        SN("statusNote"),
        BOQ("basisOfQuotation"),
        VWAP("vwap"),
        PQF("priceQuotationFactor"),
        CS("contractSize"),
        STRIKE("strikePrice"),
        PC("putCall"),
        STYLE("optionStyle"),
        VEGA("vega"),
        GAMMA("gamma"),
        ANNUALIZED_THETA("annTheta"),
        THETA("theta"),
        EXPIRY_RHO("expiryRho"),
        DELTA_SPOT("deltaSpot"),
        THEORETICAL_VAL("thval"),
        VANNA("vanna"),
        RHO("rho"),
        VOLGA("volga"),
        EXPIRY_VEGA("expiryVega"),
        /**
         * These two ids contain a space, and the ids are used exactly as written here.
         */
        IMPLIED_VOLATILITY_BID("iVol Bid"),
        IMPLIED_VOLATILITY_ASK("iVol Bid");

        /**
         * Fixed when the constant is created and returned as is by getId.
         */
        private final String id;

        ColumnId(String id) {
            this.id = id;
        }

        /**
         * The value returned here is what createColumns passes to setId on the matching column.
         */
        public String getId() {
            return id;
        }
    }
}
