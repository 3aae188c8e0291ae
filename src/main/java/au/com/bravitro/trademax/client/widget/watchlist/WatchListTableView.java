/*
 * Builds a JavaFX table with one row per InstrumentPriceData from a caller-supplied observable
 * list, and thirty columns in all. Each column gets a cell value factory that picks a property of
 * the row or derives a value from several, an optional cell factory that chooses how that value is
 * drawn, width limits, and a header alignment from Styles. Two percentage columns compute a fixed
 * value when their factory runs, while Off High and Off Low return a subtract binding built over
 * the row's properties. Once the columns are added and the items set, a string generator is built
 * over the finished table with an override for the State column. setDefaultSort later resets the
 * sort to the Id column, ascending.
 */
package au.com.bravitro.trademax.client.widget.watchlist;

import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentAnnouncementStatus;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.data.PriceUnitType;
import au.com.bravitro.trademax.client.marketdata.data.TradingState;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.support.TableViewStringGenerator;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedDollarValueCell;
import au.com.bravitro.trademax.client.support.cell.AbbreviatedNumberCell;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.support.table.ConfigurableTableView;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;

import com.dionglobal.trademax.common.util.EnumUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBuilder;
import javafx.util.Callback;

/**
 * A table of live instrument prices, built entirely in the constructor, with a string generator
 * and a default-sort method exposed.
 */
public class WatchListTableView extends ConfigurableTableView<InstrumentPriceData> {
    /**
     * Kept as a field, unlike the other columns, because setDefaultSort needs it after
     * construction to reset the sort order.
     */
    private final TableColumn<InstrumentPriceData, String> instrumentId;

    /**
     * Created once at the end of the constructor and handed out by getStringGenerator, so every
     * caller shares the same generator and its State override.
     */
    private final TableViewStringGenerator<InstrumentPriceData> stringGenerator;

    /**
     * The instruments list becomes the table's items directly, so rows follow that list as it
     * changes. The callback is not used here; each cell of the announcement column receives it.
     */
    public WatchListTableView(final ObservableList<InstrumentPriceData> instruments, final AnnouncementReceivedTableCell.NewsIndicatorClickedCallback<InstrumentPriceData> newsIndicatorClickedCallback) {
        super();

        // The resize policy is set before any column exists, so it governs the widths chosen below
        // from the first layout.
        setColumnResizePolicy(FixedConstrainedResizePolicy.getInstance());

        // The header text is "Id", and the value comes from the row's combined security and
        // exchange code property.
        instrumentId = new TableColumn<>("Id");
        instrumentId.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
                return value.securityAndExchangeCodeProperty();
            }
        });
        // The column starts at 90, may shrink no further, and may be widened only up to 250.
        instrumentId.setMaxWidth(250);
        instrumentId.setMinWidth(90);
        instrumentId.setPrefWidth(90);
        // A node id separate from the header text, so the column can be found by id however its
        // header reads.
        instrumentId.setId("ID");
        Styles.alignHeaderLeft(instrumentId);

        // Description has only a minimum width, so the resize policy may widen it freely.
        final TableColumn<InstrumentPriceData, String> description = new TableColumn<>("Description");
        description.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
            @Override
            protected ObservableValue<String> getObservableValue(final InstrumentPriceData value) {
                return value.descriptionProperty();
            }
        });
        description.setMinWidth(210);
        Styles.alignHeaderLeft(description);

        // High, Low, Open and Close are plain price columns that share the currency format through
        // BigDecimalCellFactory.
        final TableColumn<InstrumentPriceData, BigDecimal> high = new TableColumn<>("High");
        high.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.highProperty();
            }
        });
        high.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        high.setMinWidth(45);
        // The preferred width equals the minimum, so High starts as narrow as it is allowed to be.
        high.setPrefWidth(45);
        Styles.alignHeaderRight(high);

        final TableColumn<InstrumentPriceData, BigDecimal> low = new TableColumn<>("Low");
        low.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.lowProperty();
            }
        });
        low.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        low.setMinWidth(50);
        Styles.alignHeaderRight(low);

        final TableColumn<InstrumentPriceData, BigDecimal> open = new TableColumn<>("Open");
        open.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.openProperty();
            }
        });
        open.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        open.setMinWidth(50);
        Styles.alignHeaderRight(open);

        final TableColumn<InstrumentPriceData, BigDecimal> close = new TableColumn<>("Close");
        close.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.closeProperty();
            }
        });
        close.setCellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT));
        close.setMinWidth(50);
        Styles.alignHeaderRight(close);

        final TableColumn<InstrumentPriceData, BigDecimal> bid = new TableColumn<>("Bid");
        bid.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                return value.bestBidProperty();
            }
        });
        // Besides the value from the cell value factory, each WatchListCell gets a second accessor
        // that returns the same best bid property typed as ChangingObjectProperty, so the cell
        // reaches the property itself and not just its value.
        bid.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(TableColumn<InstrumentPriceData, BigDecimal> instrumentPriceDataBigDecimalTableColumn) {
                // A new cell and callback are made on each call, so no cell shares state with
                // another.
                WatchListCell<InstrumentPriceData, BigDecimal> bestBidCell = new WatchListCell<InstrumentPriceData, BigDecimal>(new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {
                    @Override
                    public ChangingObjectProperty<?> call(InstrumentPriceData instrumentPriceData) {
                        return instrumentPriceData.bestBidProperty();
                    }
                });
                // The extra style class lets stylesheets target bid cells apart from ask and last
                // cells.
                bestBidCell.getStyleClass().add("watchListBestBid");
                return bestBidCell;
            }
        });
        bid.setMinWidth(50);
        Styles.alignHeaderRight(bid);

        final TableColumn<InstrumentPriceData, BigDecimal> ask = new TableColumn<>("Ask");
        ask.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                return value.bestAskProperty();
            }
        });
        // Mirrors the bid column, with the best ask property passed both as the value and as the
        // changing property.
        ask.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(TableColumn<InstrumentPriceData, BigDecimal> instrumentPriceDataBigDecimalTableColumn) {
                WatchListCell<InstrumentPriceData, BigDecimal> bestAskCell = new WatchListCell<InstrumentPriceData, BigDecimal>(new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {
                    @Override
                    public ChangingObjectProperty<?> call(InstrumentPriceData instrumentPriceData) {
                        return instrumentPriceData.bestAskProperty();
                    }
                });
                // The ask counterpart of the bid style class.
                bestAskCell.getStyleClass().add("watchListBestAsk");
                return bestAskCell;
            }
        });
        ask.setMinWidth(50);
        Styles.alignHeaderRight(ask);

        final TableColumn<InstrumentPriceData, BigDecimal> pointsChange = new TableColumn<>("Chg");
        pointsChange.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.pointsChangeProperty();
            }
        });
        // The signed points change is drawn by RGBCell, the cell also used for Off High and Off
        // Low.
        pointsChange.setCellFactory(column -> new RGBCell<>());
        pointsChange.setMinWidth(48);
        Styles.alignHeaderRight(pointsChange);

        final TableColumn<InstrumentPriceData, BigDecimal> percentageChange = new TableColumn<>("% Chg");
        percentageChange.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(final InstrumentPriceData value) {
                return value.percentageChangeProperty();
            }
        });
        // Percentage change uses PercentageCell, the same cell type as the derived EP % and +/-
        // VWAP columns.
        percentageChange.setCellFactory(column -> new PercentageCell<>());
        percentageChange.setMinWidth(56);
        Styles.alignHeaderRight(percentageChange);

        final TableColumn<InstrumentPriceData, BigDecimal> last = new TableColumn<>("Last");
        last.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                return value.lastProperty();
            }
        });
        // Last uses the same WatchListCell as bid and ask but adds no style class of its own.
        last.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(final TableColumn<InstrumentPriceData, BigDecimal> column) {
                return new WatchListCell<InstrumentPriceData, BigDecimal>(new Callback<InstrumentPriceData, ChangingObjectProperty<?>>() {
                    @Override
                    public ChangingObjectProperty<?> call(InstrumentPriceData instrumentPriceData) {
                        return instrumentPriceData.lastProperty();
                    }
                });
            }
        });
        last.setMinWidth(50);
        Styles.alignHeaderRight(last);

        // Bid Qty, Ask Qty, Volume and SV hold Long values, each drawn by a fresh
        // AbbreviatedNumberCell per call.
        final TableColumn<InstrumentPriceData, Long> bidQty = new TableColumn<>("Bid Qty");
        bidQty.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue(InstrumentPriceData value) {
                return value.bestBidVolumeProperty();
            }
        });
        bidQty.setCellFactory(new Callback<TableColumn<InstrumentPriceData, Long>, TableCell<InstrumentPriceData, Long>>() {
            @Override
            public TableCell<InstrumentPriceData, Long> call(TableColumn<InstrumentPriceData, Long> instrumentPriceDataLongTableColumn) {
                return new AbbreviatedNumberCell();
            }
        });
        bidQty.setMinWidth(60);
        Styles.alignHeaderRight(bidQty);

        final TableColumn<InstrumentPriceData, Long> askQty = new TableColumn<>("Ask Qty");
        askQty.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue(InstrumentPriceData value) {
                return value.bestAskVolumeProperty();
            }
        });
        askQty.setCellFactory(new Callback<TableColumn<InstrumentPriceData, Long>, TableCell<InstrumentPriceData, Long>>() {
            @Override
            public TableCell<InstrumentPriceData, Long> call(TableColumn<InstrumentPriceData, Long> instrumentPriceDataLongTableColumn) {
                return new AbbreviatedNumberCell();
            }
        });
        askQty.setMinWidth(60);
        Styles.alignHeaderRight(askQty);

        // The header reads "Volume" while the bound property is turnover; the money amount is the
        // separate Value column.
        final TableColumn<InstrumentPriceData, Long> turnover = new TableColumn<>("Volume");
        turnover.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, Long>() {
            @Override
            protected ObservableValue<Long> getObservableValue(InstrumentPriceData value) {
                return value.turnoverProperty();
            }
        });
        turnover.setCellFactory(new Callback<TableColumn<InstrumentPriceData, Long>, TableCell<InstrumentPriceData, Long>>() {
            @Override
            public TableCell<InstrumentPriceData, Long> call(TableColumn<InstrumentPriceData, Long> instrumentPriceDataLongTableColumn) {
                return new AbbreviatedNumberCell();
            }
        });
        turnover.setMinWidth(60);
        Styles.alignHeaderRight(turnover);

        final TableColumn<InstrumentPriceData, BigDecimal> turnoverValue = new TableColumn<>("Value");
        turnoverValue.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                return value.turnoverValueProperty();
            }
        });
        // The turnover value is a BigDecimal amount, so it gets the dollar variant of the
        // abbreviated cell.
        turnoverValue.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(TableColumn<InstrumentPriceData, BigDecimal> instrumentPriceDataBigDecimalTableColumn) {
                return new AbbreviatedDollarValueCell();
            }
        });
        turnoverValue.setMinWidth(60);
        Styles.alignHeaderRight(turnoverValue);

        final TableColumn<InstrumentPriceData, TradingState> state = new TableColumn<>("State");
        state.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, TradingState>() {
            @Override
            protected ObservableValue<TradingState> getObservableValue(InstrumentPriceData value) {
                return value.activeSessionStateProperty();
            }
        });
        // The cell factory for trading states is generic over the row type, inferred here as
        // InstrumentPriceData.
        state.setCellFactory(new TradingStateCellFactory<>());
        // Sorting compares state names, and nullsLast places rows with no state after the rest in
        // ascending order; a descending sort reverses the whole comparator, so those rows then
        // come first.
        state.setComparator(Comparator.nullsLast(Comparator.comparing(TradingState::getName)));
        state.setMinWidth(72);
        state.setPrefWidth(90);
        Styles.alignHeaderLeft(state);

        final TableColumn<InstrumentPriceData, BigDecimal> epPercent = new TableColumn<>("EP %");
        epPercent.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                // EP % is (ep - close) / ep, rounded to two significant digits with HALF_UP, and
                // the divisor is the equilibrium price, not the close. For example, ep 30.00 and
                // close 29.00 give 1.00 / 30.00 = 0.0333..., which rounds to 0.033.
                BigDecimal ep = value.equilibriumPriceProperty().get();
                BigDecimal close = value.closeProperty().get();

                BigDecimal result = null;
                // A missing ep or close, or an ep of zero, leaves the result null; the zero test
                // is what keeps divide from being reached with a zero divisor.
                if (ep != null && close != null && ep.signum() != 0) {
                    result = ep.subtract(close)
                            .divide(ep, new MathContext(2, RoundingMode.HALF_UP));
                }

                // A new property holding the value computed now, from whatever ep and close held
                // when the factory ran; it does not listen to either of them.
                return new SimpleObjectProperty<BigDecimal>(result);
            }
        });
        // The value is a fraction such as 0.033, and its display is left to PercentageCell.
        epPercent.setCellFactory(new Callback<TableColumn<InstrumentPriceData, BigDecimal>, TableCell<InstrumentPriceData, BigDecimal>>() {
            @Override
            public TableCell<InstrumentPriceData, BigDecimal> call(TableColumn<InstrumentPriceData, BigDecimal> column) {
                return new PercentageCell<>();
            }
        });
        epPercent.setMinWidth(40);
        Styles.alignHeaderRight(epPercent);

        final TableColumn<InstrumentPriceData, BigDecimal> vwapUpDown = new TableColumn<>("+/- VWAP");
        vwapUpDown.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                BigDecimal last = value.lastProperty().get();
                BigDecimal vwap = value.vwapProperty().get();

                BigDecimal result = null;
                if (last != null && vwap != null && vwap.signum() != 0) {
                    // This is (last - vwap) / vwap, rounded to two significant digits. For example,
                    // last 10.50 and vwap 10.00 give 0.50 / 10.00 = 0.050. The zero check on vwap
                    // is needed because BigDecimal.divide throws on a zero divisor. A missing price
                    // leaves the cell null.
                    result = last.subtract(vwap)
                            .divide(vwap, new MathContext(2, RoundingMode.HALF_UP));
                }

                // As with EP %, the result is wrapped in a new property holding the value worked
                // out at this call.
                return new SimpleObjectProperty<BigDecimal>(result);
            }
        });
        // The lambda builds the same PercentageCell that EP % creates through its anonymous
        // callback.
        vwapUpDown.setCellFactory(column -> new PercentageCell<>());
        vwapUpDown.setMinWidth(62);
        Styles.alignHeaderRight(vwapUpDown);

        final TableColumn<InstrumentPriceData, BigDecimal> offHigh = new TableColumn<>("Off High");
        offHigh.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                // Unlike EP % and +/- VWAP, this returns a binding object built over the row's
                // last and high properties rather than a property holding a precomputed number;
                // the third argument is passed as false.
                return new BigDecimalBindings.BigDecimalSubtractBinding(value.lastProperty(), value.highProperty(), false);
            }
        });
        // Signed differences from the high and the low use RGBCell, as the points change column
        // does.
        offHigh.setCellFactory(column -> new RGBCell<>());
        offHigh.setMinWidth(55);
        Styles.alignHeaderRight(offHigh);

        final TableColumn<InstrumentPriceData, BigDecimal> offLow = new TableColumn<>("Off Low");
        offLow.setCellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
            @Override
            protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                // The same subtract binding as Off High, with the row's low in place of its high.
                return new BigDecimalBindings.BigDecimalSubtractBinding(value.lastProperty(), value.lowProperty(), false);
            }
        });
        offLow.setCellFactory(column -> new RGBCell<>());
        offLow.setMinWidth(52);
        Styles.alignHeaderRight(offLow);

        // The builder form sets header, value factory and minimum width in one chain. With no cell
        // factory given, the table's default cell shows the status note string.
        final TableColumn<InstrumentPriceData, String> statusNote = TableColumnBuilder.<InstrumentPriceData, String>create()
                .text("SN")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(InstrumentPriceData value) {
                        return value.statusNoteProperty();
                    }
                })
                .minWidth(50.0)
                .build();
        Styles.alignHeaderLeft(statusNote);

        // Basis of quotation is a plain string column, built like the status note column.
        final TableColumn<InstrumentPriceData, String> basisOfQuotations = TableColumnBuilder.<InstrumentPriceData, String>create()
                .text("BoQ")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(InstrumentPriceData value) {
                        return value.basisOfQuotationProperty();
                    }
                })
                .minWidth(50.0)
                .build();
        Styles.alignHeaderLeft(basisOfQuotations);

        // The equilibrium price itself, shown with the currency format used by the other price
        // columns.
        final TableColumn<InstrumentPriceData, BigDecimal> ep = TableColumnBuilder.<InstrumentPriceData, BigDecimal>create()
                .text("EP")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                        return value.equilibriumPriceProperty();
                    }
                })
                .cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT))
                .minWidth(50.0)
                .build();
        Styles.alignHeaderRight(ep);

        // The raw VWAP value, which +/- VWAP also uses as its divisor.
        final TableColumn<InstrumentPriceData, BigDecimal> vwap = TableColumnBuilder.<InstrumentPriceData, BigDecimal>create()
                .text("VWAP")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, BigDecimal>() {
                    @Override
                    protected ObservableValue<BigDecimal> getObservableValue(InstrumentPriceData value) {
                        return value.vwapProperty();
                    }
                })
                .cellFactory(new BigDecimalCellFactory(Formats.CURRENCY_FORMAT))
                .minWidth(50.0)
                .build();
        Styles.alignHeaderRight(vwap);

        // Surplus volume is a Long drawn with the same abbreviated number cell as the quantity
        // columns.
        final TableColumn<InstrumentPriceData, Long> surplusVolume = TableColumnBuilder.<InstrumentPriceData, Long>create()
                .text("SV")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, Long>() {
                    @Override
                    protected ObservableValue<Long> getObservableValue(InstrumentPriceData value) {
                        return value.surplusVolumeProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<InstrumentPriceData, Long>, TableCell<InstrumentPriceData, Long>>() {
                    @Override
                    public TableCell<InstrumentPriceData, Long> call(TableColumn<InstrumentPriceData, Long> instrumentPriceDataLongTableColumn) {
                        return new AbbreviatedNumberCell();
                    }
                })
                .minWidth(40.0)
                .build();
        Styles.alignHeaderRight(surplusVolume);

        // The announcement status column is held at exactly 30 wide by equal min and max widths.
        final TableColumn<InstrumentPriceData,InstrumentAnnouncementStatus> announcementReceived = TableColumnBuilder.<InstrumentPriceData, InstrumentAnnouncementStatus>create()
                .text("N")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, InstrumentAnnouncementStatus>() {
                    @Override
                    protected ObservableValue<InstrumentAnnouncementStatus> getObservableValue(InstrumentPriceData value) {
                        return value.announcementStatusProperty();
                    }
                })
                .cellFactory(new Callback<TableColumn<InstrumentPriceData, InstrumentAnnouncementStatus>, TableCell<InstrumentPriceData, InstrumentAnnouncementStatus>>() {
                    @Override
                    public TableCell<InstrumentPriceData, InstrumentAnnouncementStatus> call(TableColumn<InstrumentPriceData, InstrumentAnnouncementStatus> instrumentPriceDataBooleanTableColumn) {
                        // Each announcement cell is handed the constructor's click callback, so
                        // clicks on the news indicator go back to the caller.
                        return new AnnouncementReceivedTableCell<>(newsIndicatorClickedCallback);
                    }
                })
                .minWidth(30.0)
                .maxWidth(30.0)
                .build();
        Styles.alignHeaderLeft(announcementReceived);

        final TableColumn<InstrumentPriceData, String> baseCurrency = TableColumnBuilder.<InstrumentPriceData,String>create()
                .text("CUR")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(InstrumentPriceData value) {
                        // The currency code is shown only for instruments whose price unit for
                        // this market and currency is PRICE.
                        ExchangeMarket exchangeMarket = value.getExchangeMarket();
                        String currencyCode = value.getCurrencyCode();

                        // getInstrument() is dereferenced with no check, so every row that reaches
                        // this column must have an instrument.
                        PriceUnitType priceUnit = value.getInstrument().getPriceUnit(exchangeMarket, currencyCode);
                        if (priceUnit == PriceUnitType.PRICE) {
                            // A fixed wrapper, not a live property, holds the code; both a missing
                            // code and any unit other than PRICE yield null rather than a wrapper.
                            return currencyCode != null ? new ReadOnlyStringWrapper(currencyCode) : null;
                        }
                        return null;
                    }
                })
                .minWidth(40.0)
                .build();
        Styles.alignHeaderLeft(baseCurrency);

        final TableColumn<InstrumentPriceData, String> priceStatusType = TableColumnBuilder.<InstrumentPriceData, String>create()
                .text("PS")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(InstrumentPriceData value) {
                        return value.priceStatusTypeProperty();
                    }
                })
                .minWidth(22.0)
                .build();
        Styles.alignHeaderLeft(priceStatusType);

        // The As Of date comes from an InternationalPriceDateBinding built per row and is
        // formatted by DateCellFactory.
        final TableColumn<InstrumentPriceData, Date> priceDate= TableColumnBuilder.<InstrumentPriceData, Date>create()
            .text("As Of")
            .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, Date>() {
                @Override
                protected ObservableValue<Date> getObservableValue(InstrumentPriceData value) {
                    return new InternationalPriceDateBinding(value);
                }
            })
            .cellFactory(new DateCellFactory())
            .minWidth(70.0)
            .build();
        Styles.alignHeaderLeft(priceDate);

        final TableColumn<InstrumentPriceData,String> lastUpdated = TableColumnBuilder.<InstrumentPriceData,String>create()
                .text("LastUpd")
                .cellValueFactory(new ObservableValueFactory<InstrumentPriceData, String>() {
                    @Override
                    protected ObservableValue<String> getObservableValue(InstrumentPriceData value) {
                        // A LastUpdatedBinding per row yields a ready-made string, so no cell
                        // factory is set for this column.
                        return new LastUpdatedBinding(value);
                    }
                })
                .minWidth(65)
                .build();
        Styles.alignHeaderLeft(lastUpdated);

        // This list, not the order of construction above, sets the left-to-right order on screen;
        // Id comes first and Description is second to last.
        getColumns().addAll(instrumentId, announcementReceived, basisOfQuotations, state, bid, ask, last, pointsChange, percentageChange,
                bidQty, askQty, turnover, turnoverValue, high, low, open, close, statusNote, vwap, ep, surplusVolume, epPercent, vwapUpDown, offHigh, offLow, 
                baseCurrency, priceDate, priceStatusType, description, lastUpdated);

        // Lifting the maximum size lets the table grow to whatever space its parent gives it in
        // both directions.
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        // Items are set after all columns exist, using the caller's list itself rather than a copy
        // of it.
        setItems(instruments);

        // The generator is given this table only after all columns are added and the items are
        // set.
        stringGenerator = new TableViewStringGenerator<>(this);

        // For the State column the generator uses the camel-case form of the state name, and an
        // empty string when the row has no state, in place of what the cell shows.
        stringGenerator.addColumnOverride(state, priceData -> {
            TradingState tradingState = priceData.activeSessionStateProperty().getValue();
            if (tradingState != null) {
                return EnumUtil.getNameAsCamelCase(tradingState.nameProperty().get());
            }
            return "";
        });
    }

    /**
     * The same generator instance is returned on every call.
     */
    public TableViewStringGenerator<InstrumentPriceData> getStringGenerator() {
        return stringGenerator;
    }

    /**
     * Clearing the sort order first drops any column sort the user chose, leaving Id as the only
     * sort key, set to ascending.
     */
    public void setDefaultSort() {
        getSortOrder().clear();
        getSortOrder().add(instrumentId);
        instrumentId.setSortType(TableColumn.SortType.ASCENDING);
    }
}
