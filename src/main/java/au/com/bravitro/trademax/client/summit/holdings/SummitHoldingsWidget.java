/*
 * A JavaFX widget that shows a Summit account's equity holdings and option net open positions in
 * two tabs, with summary fields for total cost, market value, profit/loss and trading balance.
 * Each refresh registers several receivers with .to on one SummitContext and collects their
 * results in a Data holder. The receiver passed to context.fire then applies that Data through
 * setData, but only if the request token is still current. setData rebuilds both tab tables, and
 * each equity row starts its own yield lookup and price subscription. Totals are live bindings
 * summed over the rows; they are rebuilt when data or the selected tab changes and are torn down
 * by destroyTotals. The holding type combo chooses between sponsored and portfolio data, table
 * classes and reports.
 */
package au.com.bravitro.trademax.client.summit.holdings;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.common.HoldingType;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentCodeProxy;
import au.com.bravitro.trademax.client.domain.ris.CompanyKeyFigureProxy;
import au.com.bravitro.trademax.client.domain.ris.CompanyKeyFiguresProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitHoldingProxy;
import au.com.bravitro.trademax.client.domain.summit.SummitOptionNetOpenPositionProxy;
import au.com.bravitro.trademax.client.domain.trading.Exchange;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.types.SideTypeProxy;
import au.com.bravitro.trademax.client.instruments.ClientInstrumentsService;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentCode;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentPriceData;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.CompanyContext;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.summit.SummitWidgetTableConfig;
import au.com.bravitro.trademax.client.support.ComboBoxStringConverter;
import au.com.bravitro.trademax.client.support.CsvExporter;
import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.PdfViewerPopup;
import au.com.bravitro.trademax.client.support.bind.BigDecimalBindings;
import au.com.bravitro.trademax.client.support.bind.BigDecimalNullOnEmptySumFromListPropertyBinding;
import au.com.bravitro.trademax.client.support.bind.ColoringChangeListener;
import au.com.bravitro.trademax.client.support.bind.NumberFormatBinding;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.widget.common.ExchangeItem;
import au.com.bravitro.trademax.client.widget.common.ExchangeItemStringConverter;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadParameters;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.binding.Binding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MenuItemBuilder;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.shiro.SecurityUtils;

/**
 * The account accessors, request token and context used below (getAccount, getAccountId, token,
 * context) come from SummitAccountWidget.
 */
public class SummitHoldingsWidget extends SummitAccountWidget {

    /**
     * These controls are injected by FXBinder.createAndBindUi in the constructor and are null
     * before that call.
     */
    @FXML TextField adviser;
    @FXML TextField accountNumber;
    @FXML TextField accountName;
    @FXML ComboBox<ExchangeItem> exchangeCode;
    @FXML TextField securityCode;
    @FXML ComboBox<HoldingType> holdingType;
    @FXML CheckBox includeZeroHoldings;
    @FXML Button exportButton;
    @FXML Button printButton;
    @FXML Label totalCostLbl;
    @FXML TextField totalCost;
    @FXML TextField totalMarketValue;
    @FXML Label totalProfitLossLbl;
    @FXML TextField totalProfitLoss;
    @FXML TextField tradingBalance;
    @FXML TabPane tabPane;

    private final InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager;
    private final CsvExporter csvExporter;
    private final ColoringChangeListener profitLossColoringChangeListener;
	private final Provider<CompanyContext> companyContextProvider;
	private final Provider<PdfViewerPopup> pdfViewerPopupProvider;
	private final Provider<OrderPadPresenter> orderPadPresenterProvider;
	private final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
	private final ClientInstrumentsService clientInstrumentsService;
	private final TableColumnOrderManager summitTableColumnOrderManager;
    /**
     * These hold the current totals bindings so that destroyTotals can dispose them; they are null
     * whenever no totals are shown.
     */
    private Binding<BigDecimal> totalMarketValueBinding;
    private Binding<BigDecimal> totalProfitLossBinding;
	/**
	 * Both tabs are created once in configureTabs and kept for the widget's life; each setData
	 * call replaces only the table inside them.
	 */
	private EquityHoldingTab equityHoldingTab;
	private OpenPositionsTab openPositionsTab;

    /**
     * The order of steps matters: the UI must be bound before the coloring listener, the alignment
     * calls and configureBoxes touch the FXML fields. configureBoxes must run before
     * configureTabs, because the EquityHoldingTab constructor reads the holding type selection.
     */
    @Inject
    public SummitHoldingsWidget(
            @Named("SummitEventBus") EventBus eventBus,
            Provider<SummitContext> summitContextProvider,
            Provider<CompanyContext> companyContextProvider,
            RequestTokenFactory requestTokenFactory,
            InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager,
            CsvExporter csvExporter,
            Provider<PdfViewerPopup> pdfViewerPopupProvider,
            Provider<OrderPadPresenter> orderPadPresenterProvider,
			Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
			ClientInstrumentsService clientInstrumentsService,
			@Named("SummitTableColumnOrderManager") TableColumnOrderManager summitTableColumnOrderManager) {
        super(eventBus, requestTokenFactory, summitContextProvider);
		this.companyContextProvider = companyContextProvider;
		this.instrumentPriceDataSubscriptionManager = instrumentPriceDataSubscriptionManager;
		this.csvExporter = csvExporter;
		this.pdfViewerPopupProvider = pdfViewerPopupProvider;
		this.orderPadPresenterProvider = orderPadPresenterProvider;
		this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
		this.clientInstrumentsService = clientInstrumentsService;
		this.summitTableColumnOrderManager = summitTableColumnOrderManager;

        setNode(FXBinder.createAndBindUi(this));

        // The coloring listener is tied to the totalProfitLoss field, so it can only be created
        // after the FXML injection above.
        this.profitLossColoringChangeListener = new ColoringChangeListener(totalProfitLoss);
        this.totalMarketValue.alignmentProperty().setValue(Pos.CENTER_RIGHT);
        this.tradingBalance.alignmentProperty().setValue(Pos.CENTER_RIGHT);

        configureBoxes();
        configureTabs();

        // The initial load; with no account selected, refresh installs an empty Data so both tabs
        // and the totals start out blank.
        refresh(getAccountId());
    }

    private void configureBoxes() {
        // The first item wraps null and stands for all exchanges; refresh treats selected index 0
        // as no exchange filter.
        exchangeCode.getItems().setAll(new ExchangeItem(null), new ExchangeItem(ExchangeMarket.ASX));
        exchangeCode.setConverter(new ExchangeItemStringConverter());
		exchangeCode.getSelectionModel().selectFirst();

		// SPONSORED must stay at index 0, because isSponsoredHoldingType tests only the selected
		// index.
		holdingType.getItems().setAll(HoldingType.SPONSORED, HoldingType.PORTFOLIO);
		// The value is set before the listener is added at the end of this method, so the initial
		// selection does not trigger a refresh.
		holdingType.setValue(HoldingType.SPONSORED);
		holdingType.setConverter(new ComboBoxStringConverter<HoldingType>() {
			@Override
			public String toString(HoldingType holdingType) {
				return EnumUtil.getNameAsCamelCase(holdingType);
			}
		});

		// Changing the holding type reloads at once, while the exchange, security and
		// zero-holdings filters take effect only through onSearch.
		holdingType.getSelectionModel().selectedItemProperty().addListener((ChangeListener<HoldingType>)(observableValue, oldValue, newValue) -> refresh(getAccountId()));
    }

	/**
	 * The tabs keep references to the outer providers and column order manager and are registered
	 * in display order, Equities first.
	 */
	private void configureTabs() {
		equityHoldingTab = new EquityHoldingTab("Equities",
				orderPadPresenterProvider, summitTableColumnOrderManager);

		openPositionsTab = new OpenPositionsTab("Options",
				orderPadPresenterProvider, tmcOrderPadPresenterProvider, summitTableColumnOrderManager);

		// Register tabs to widget
		tabPane.getTabs().addAll(equityHoldingTab, openPositionsTab);

		// Switching tabs recomputes the summary for the tab now shown. The equity tab reuses its
		// rows and its stored total cost. The options tab gets an empty row list and zero cost, so
		// no market value is summed for it. Export and print are enabled only when the shown tab's
		// table has rows.
		tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
			@Override
			public void changed(ObservableValue<? extends Tab> observableValue, Tab oldValue, Tab newValue) {
				if (newValue == equityHoldingTab) {
					ObservableList<SummitHoldingRow> items = equityHoldingTab.getTable().getItems();
					updateSummaryTotals(items, equityHoldingTab.getTotalCostValue(), !items.isEmpty());
				} else if (newValue == openPositionsTab) {
					updateSummaryTotals(FXCollections.<SummitHoldingRow>emptyObservableList(), BigDecimal.ZERO, !openPositionsTab.getTable().getItems().isEmpty());
				}
			}
		});
	}

	/**
	 * Disposes the equity rows and the listener handles of both tabs, then unbinds and disposes
	 * the totals bindings.
	 */
	@Override
    public void destroy() {
        super.destroy();
		equityHoldingTab.dispose();
		openPositionsTab.dispose();
		destroyTotals();
    }

    @Override
    protected void onAccountSelected() {
        AccountProxy account = getAccount();

        if (account != null) {
            AccountIdProxy accountId = account.getAccountId();

            adviser.setText(getAdviserText(account.getAdviserCodeId()));
            accountName.setText(account.getAccountName());

            if (accountId != null) {
                accountNumber.setText(accountId.getAccountNumber());
                refresh(accountId);
            }
        }
    }

    @FXML
    public void onSearch(final ActionEvent actionEvent) {
        refresh(getAccountId());
    }

	@FXML
	public void onExport(final ActionEvent actionEvent) {
		if (getAccountId() != null) {
			Tab selectedItem = tabPane.getSelectionModel().getSelectedItem();

			if(selectedItem instanceof TableTab) {
				TableTab<?> selectedTab = (TableTab<?>) selectedItem;
				csvExporter.exportCsv(selectedTab.getTable());
			}
		}
	}

    @FXML
    public void onPrint(final ActionEvent actionEvent) {
        if (getAccountId() != null) {
            SummitContext context = context();
            Request<byte[]> request;

            if (isSponsoredHoldingType(holdingType.getSelectionModel())) {
                request = context.generateSponsoredHoldingsReport(getAccountId());
            } else {
                request = context.generatePortfolioHoldingsReport(getAccountId());
            }

            request.fire(new AbstractReceiver<byte[]>() {
                @Override
                public void onSuccess(final byte[] response) {
                    PdfViewerPopup popup = pdfViewerPopupProvider.get();
                    // The popup is owned by the window that contains this widget's node, which
                    // must therefore already be in a scene.
                    popup.init((Stage) getNode().getScene().getWindow());
                    popup.showPdfFromByteArray("Holdings Report", response);
                }
            });
        }
    }

    /**
     * Returns true only when index 0 (SPONSORED) is selected; with no selection the index is -1
     * and the portfolio path is taken.
     */
    private boolean isSponsoredHoldingType(SingleSelectionModel<HoldingType> holdingTypeSelectionModel) {
        boolean isSponsoredHoldingType = false;

        if (holdingTypeSelectionModel.getSelectedIndex() == 0) {
            isSponsoredHoldingType = true;
        }
        return isSponsoredHoldingType;
    }

    private void refresh(final AccountIdProxy accountId) {
        // The token is taken before any request is sent, so responses from an older refresh can be
        // recognised as stale and ignored.
        final RequestToken token = token();

        if (accountId == null) {
            // No account: the tables and totals are reset to empty straight away, without any
            // request.
            setData(new Data());
		} else {
			SingleSelectionModel<ExchangeItem> exchangeSelectionModel = exchangeCode.getSelectionModel();
			String exchange = null;
			// Index 0 is the null "all exchanges" item, so the filter stays null; otherwise it is
			// the market's display name.
			if (exchangeSelectionModel.getSelectedIndex() > 0) {
				exchange = exchangeSelectionModel.getSelectedItem().getItem().getDisplayName();
			}

            // A blank security code becomes null, so no security filter is sent.
            final String security = Strings.emptyToNull(securityCode.getText());
            // The receivers write into this holder; any list that never arrives stays empty, so
            // that tab shows no rows.
            final Data data = new Data();
            final SummitContext context = context();

            // The cost and profit/loss totals are hidden first; only the portfolio receiver shows
            // them again, so they stay hidden for sponsored holdings.
            setVisibleTotal(false);

            if (isSponsoredHoldingType(holdingType.getSelectionModel())) {
                context.getSponsoredHoldings(accountId, exchange, security,
                        includeZeroHoldings.isSelected()).to(
                        new AbstractReceiver<List<SummitHoldingProxy>>(getWidgetProgress(), getNode()) {

                            @Override
                            public void onSuccess(final List<SummitHoldingProxy> response) {
                                data.setHoldings(response);
                            }
                        });
            } else {
                context.getHoldings(accountId, exchange, security, includeZeroHoldings.isSelected()).to(
                        new AbstractReceiver<List<SummitHoldingProxy>>(getWidgetProgress(), getNode()) {

                            @Override
                            public void onSuccess(final List<SummitHoldingProxy> response) {
                                data.setHoldings(response);

                                // only show totals on portfolio holdings
                                setVisibleTotal(true);
                            }
                        });
            }

			// Open positions are loaded on every refresh, whatever the holding type, with the same
			// exchange, security and zero-holding filters.
			context.getOptionNetOpenPositions(accountId, exchange, security, includeZeroHoldings.isSelected())
					.to(new AbstractReceiver<List<SummitOptionNetOpenPositionProxy>>(getWidgetProgress(), getNode()) {
						@Override
						public void onSuccess(List<SummitOptionNetOpenPositionProxy> response) {
							data.setOpenPositions(response);
						}
					});

            // The trading balance goes straight to its field rather than through Data; the token
            // check drops a stale value.
            context.getTradingBalance(accountId).to(new AbstractReceiver<BigDecimal>() {
                @Override
                public void onSuccess(final BigDecimal value) {
                    if (token.isCurrent()) {
                        // Formats the value as currency; 1234.5 becomes "$1,234.50", and a null
                        // value clears the field.
                        tradingBalance.setText(value != null ? new DecimalFormat("'$'#,##0.00").format(value) : "");
                    }
                }

                @Override
				public void onFailure(final InvocationFailure failure) {
					// The field is cleared before the base receiver's failure handling runs.
					tradingBalance.setText(null);
					super.onFailure(failure);
				}
			});

            // Data is applied only here, after the fire succeeds, and only if no newer refresh has
            // taken a token since.
            context.fire(new AbstractReceiver<Void>() {
                @Override
                public void onSuccess(final Void response) {
                    if (token.isCurrent()) {
                        setData(data);
                    }
                }
            });
        }
    }

	private void setData(final Data data) {
		// Disposes any bindings from the previous data before new rows are built.
		destroyTotals(); // sanity

		// Adds up the non-null cost values; for example costs of 100.00, null and 250.50 give
		// 350.50.
		BigDecimal totalCostValue = BigDecimal.ZERO;

		ObservableList<SummitHoldingRow> equityRows = FXCollections.observableArrayList();
		for (SummitHoldingProxy holding : data.getHoldings()) {
			// Each row is returned at once, while its yield and price data arrive later through
			// asynchronous callbacks.
			equityRows.add(createEquityRow(holding));

			if (holding.getTotalCostValue() != null) {
				totalCostValue = totalCostValue.add(holding.getTotalCostValue());
			}
		}
		// Replacing the data disposes the previous rows before the new table is built.
		equityHoldingTab.setData(equityRows);
		equityHoldingTab.setTotalCostValue(totalCostValue);

		// OpenPositionsTab.setData copies these rows into a new table's item list.
		ObservableList<SummitOptionNetOpenPositionProxy> openPositionRows = FXCollections.observableList(data.getOpenPositions());
		openPositionsTab.setData(openPositionRows);

		// Only the tab that is selected refreshes the totals; the tab change listener covers a
		// later switch.
		if (equityHoldingTab.isSelected()) {
			updateSummaryTotals(equityRows, totalCostValue, !equityRows.isEmpty());
		} else if (openPositionsTab.isSelected()) {
			updateSummaryTotals(FXCollections.<SummitHoldingRow>emptyObservableList(), BigDecimal.ZERO,
							!openPositionRows.isEmpty());
		}
	}

	/**
	 * Only ASX rows with an instrument type and a holding that is not negative get a dividend
	 * yield lookup. Any row with an instrument id also gets a live price subscription.
	 */
	private SummitHoldingRow createEquityRow(final SummitHoldingProxy value) {
		final SummitHoldingRow summitHoldingRow = new SummitHoldingRow(value);

		if ("ASX".equals(value.getExchangeCode())
			&& value.getInstrumentType() != null
			&& !summitHoldingRow.isNegativeHolding()) {

			// A fresh CompanyContext is taken from the provider for each row's request.
			Request<CompanyKeyFiguresProxy> keyFiguresRequest =
					companyContextProvider.get().getKeyFigures(value.getSecurityCode());

			keyFiguresRequest.fire(new AbstractReceiver<CompanyKeyFiguresProxy>() {
				@Override
				public void onSuccess(CompanyKeyFiguresProxy response) {
					if (response != null) {
						List<CompanyKeyFigureProxy> yields = response.getYields();
						if ((yields != null) && (yields.size() > 0)) {
							CompanyKeyFigureProxy companyKeyFigure = null;
							for (CompanyKeyFigureProxy e : yields) {
								// Takes the first key figure named "Current Yield", compared
								// without regard to case; if none matches, the yield is left
								// unset.
								if ("Current Yield".equalsIgnoreCase(e.nameValueProperty().getValue())) {
									companyKeyFigure = e;
									break;
								}
							}

							if (companyKeyFigure != null) {
								// The text is parsed as a percentage, so "4.5%" becomes 0.045;
								// text that cannot be parsed leaves the yield unset.
								BigDecimal yieldVal =
										convertPercentageToBigDecimal(companyKeyFigure.currentValueProperty().getValue());

								if (yieldVal != null) {
									summitHoldingRow.dividendYieldValueProperty().setValue(yieldVal);
								}
							}
						}
					}
				}
			});
		}

		// The instrument id is used to look up the code to price by; the subscription handle is
		// kept on the row, which is disposed in EquityHoldingTab.setData and dispose.
		final Integer instrumentId = value.getInstrumentId();
		if (instrumentId != null) {
			clientInstrumentsService.findInstrumentCodeForHoldingMarketValue(instrumentId)
					.fire(new AbstractReceiver<InstrumentCodeProxy>() {
						@Override
						public void onSuccess(final InstrumentCodeProxy instrumentCodeProxy) {
							if (instrumentCodeProxy != null) {
								InstrumentCode instrumentCode = new InstrumentCode(
										InstrumentId.forId(instrumentId), instrumentCodeProxy.getExchangeMarket(),
										instrumentCodeProxy.getCurrencyCode());

								summitHoldingRow.setInstrumentPriceDataSubscriptionHandle(
										instrumentPriceDataSubscriptionManager.subscribe(instrumentCode,
												new Subscriber<InstrumentCode, InstrumentPriceData>() {
													@Override
													public void subscribed(InstrumentCode instrumentCode,
																		   final InstrumentPriceData instrumentPriceData) {
														// Each price update is passed to the row, which can
														// change its market value and thus the summed
														// totals.
														summitHoldingRow.setInstrumentPriceData(instrumentPriceData);
													}
												}));
							}
						}
					});
		}
		return summitHoldingRow;
	}

    /**
     * Builds the live totals from the given rows and the fixed cost, and enables export and print
     * only when enableExport is true.
     */
    private void updateSummaryTotals(ObservableList<SummitHoldingRow> holdings,
									 BigDecimal totalCostValue, boolean enableExport) {
        // The market value total is a binding over each row's marketValueProperty, so it follows
        // price updates without rebuilding.
        totalMarketValueBinding = new BigDecimalNullOnEmptySumFromListPropertyBinding<>(holdings,
				new Callback<SummitHoldingRow, ObservableValue<BigDecimal>>() {
            @Override
            public ObservableValue<BigDecimal> call(final SummitHoldingRow holding) {
                return holding.marketValueProperty();
            }
        });
		totalMarketValue.textProperty().bind(
				new NumberFormatBinding(totalMarketValueBinding, new DecimalFormat("'$'#,##0.00")));

		// Every row is given the same total binding through bindTotalMarketValue.
		holdings.forEach(e -> e.bindTotalMarketValue(totalMarketValueBinding));

		// Profit/loss is market value minus the fixed cost; for example 1200.00 minus 1000.00 is
		// shown as "$200.00".
		totalProfitLossBinding = new BigDecimalBindings.BigDecimalSubtractBinding(totalMarketValueBinding, new SimpleObjectProperty<>(totalCostValue));
		totalProfitLossBinding.addListener(profitLossColoringChangeListener);
		// The listener fires only on later changes, so the current value is colored here once by
		// hand.
		profitLossColoringChangeListener.applyColoring(totalProfitLossBinding.getValue());
		totalProfitLoss.textProperty().bind(
				new NumberFormatBinding(totalProfitLossBinding, new DecimalFormat("'$'#,##0.00")));

		// Total cost is set as static text because the cost does not change until the next
		// setData.
		totalCost.setText(totalCostValue != null ? new DecimalFormat("'$'#,##0.00").format(totalCostValue) : "");

		exportButton.setDisable(!enableExport);
		printButton.setDisable(!enableExport);
	}

	/**
	 * Strips a percent sign and surrounding spaces and divides by 100, so "12.5 %" gives 0.125.
	 * Null, empty or unparsable text gives null. Dividing by 100 always has an exact decimal
	 * result, so divide without a scale cannot throw here.
	 */
	private BigDecimal convertPercentageToBigDecimal(String text) {
		if (Strings.isNullOrEmpty(text)) {
			return null;
		}

		String cleanedText = text.replace("%", "").trim();

		BigDecimal percentageValue;
		try {
			percentageValue = new BigDecimal(cleanedText);
		} catch (NumberFormatException e) {
			return null;
		}
		return percentageValue.divide(new BigDecimal(100));
	}

	/**
	 * Toggles only the cost and profit/loss controls; market value and trading balance stay
	 * visible.
	 */
	private void setVisibleTotal(boolean visible) {
		totalCostLbl.setVisible(visible);
		totalCost.setVisible(visible);
		totalProfitLossLbl.setVisible(visible);
		totalProfitLoss.setVisible(visible);
	}

	private void destroyTotals() {
		// Each text property is unbound before setText, since JavaFX rejects setting a bound
		// property.
		totalMarketValue.textProperty().unbind();
		totalMarketValue.setText(null);
		totalProfitLoss.textProperty().unbind();
		totalProfitLoss.setText(null);

		destroyTotalMarketValueBinding();
		destroyTotalProfitLossBinding();
	}

	private void destroyTotalMarketValueBinding() {
		if (totalMarketValueBinding != null) {
			totalMarketValueBinding.dispose();
			totalMarketValueBinding = null;
		}
	}

	private void destroyTotalProfitLossBinding() {
		if (totalProfitLossBinding != null){
			// The coloring listener is removed before disposal, because the same listener instance
			// is added to every new profit/loss binding.
			totalProfitLossBinding.removeListener(profitLossColoringChangeListener);
			totalProfitLossBinding.dispose();
			totalProfitLossBinding = null;
		}
	}

    /**
     * Receives the response lists during a refresh and is read by setData once the fire succeeds;
     * null responses become empty lists, so setData never sees null.
     */
    private static class Data {
		private List<SummitHoldingProxy> holdings = Collections.emptyList();
		private List<SummitOptionNetOpenPositionProxy> openPositions = Collections.emptyList();

		public List<SummitHoldingProxy> getHoldings() {
			return holdings;
		}

		public void setHoldings(final List<SummitHoldingProxy> holdings) {
			this.holdings = holdings != null ? holdings : Collections.<SummitHoldingProxy>emptyList();
		}

		public List<SummitOptionNetOpenPositionProxy> getOpenPositions() {
			return openPositions;
		}

		public void setOpenPositions(List<SummitOptionNetOpenPositionProxy> openPositions) {
			this.openPositions = openPositions != null ? openPositions : Collections.<SummitOptionNetOpenPositionProxy>emptyList();
		}
	}

	/**
	 * The table is rebuilt on each setData call, because the table class depends on the holding
	 * type selected at that moment.
	 */
	private class EquityHoldingTab extends Tab implements Disposable, TableTab<SummitHoldingRow> {
		final Provider<OrderPadPresenter> orderPadPresenterProvider;
		final TableColumnOrderManager summitTableColumnOrderManager;
		/**
		 * Set by the outer setData and read back when the user switches to this tab.
		 */
		private BigDecimal totalCostValue;
		private TableView<SummitHoldingRow> table;
		private RemoveHandler contextMenuListenerRemoveHandle;

		public EquityHoldingTab(String holdingType, Provider<OrderPadPresenter> orderPadPresenterProvider,
								TableColumnOrderManager summitTableColumnOrderManager) {
			super(holdingType);
			this.orderPadPresenterProvider = orderPadPresenterProvider;
			this.summitTableColumnOrderManager = summitTableColumnOrderManager;
			this.setClosable(false);
			// The constructor loads an empty list, so the table is never null afterwards; this
			// reads the outer holdingType combo, which must already be populated.
			this.setData(FXCollections.emptyObservableList());
		}

		public void setData(ObservableList<SummitHoldingRow> rows) {
			// The old rows are disposed before the table is replaced.
			if (table != null) {
				for (SummitHoldingRow summitHoldingRow : table.getItems()) {
					summitHoldingRow.dispose();
				}
			}
			if (isSponsoredHoldingType(holdingType.getSelectionModel())) {
				table = new SummitSponsoredHoldingsTable();
			} else {
				table = new SummitHoldingsTable();
			}

			table.setItems(rows);
			this.setContent(table);

			// Order entry items are added only for users with the order entry permission;
			// otherwise the context menu has no items.
			List<MenuItem> items = new ArrayList<>();
			if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)) {
				items.add(MenuItemBuilder.create().text("Place Buy Order").onAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(final ActionEvent actionEvent) {
						// Uses the table's selected row, which exists because the menu is only
						// attached while a row is selected.
						InstrumentId instrumentId = InstrumentId.forId(table.getSelectionModel().getSelectedItem().getInstrumentId());
						orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder().
								instrumentId(instrumentId).side(SideTypeProxy.BUY)
								.accountId(getAccountId()).build(), getNode());
					}
				}).build());
				items.add(MenuItemBuilder.create().text("Place Sell Order").onAction(
						new EventHandler<ActionEvent>() {
							@Override
							public void handle(final ActionEvent actionEvent) {
								InstrumentId instrumentId = InstrumentId
										.forId(table.getSelectionModel().getSelectedItem().getInstrumentId());
								// Null or negative available units are sent as zero; for example
								// -10 becomes 0, while 250 stays 250.
								BigDecimal units = table.getSelectionModel().getSelectedItem().getAvailableUnits();
								if (units == null || (units.compareTo(BigDecimal.ZERO) < 0))
									units = BigDecimal.ZERO;
								orderPadPresenterProvider.get().start(OrderPadParameters
										.newBuilder().instrumentId(instrumentId).side(SideTypeProxy.SELL)
										.units(units).accountId(getAccountId()).build(),
										getNode());
							} }).build());
			}

			final ContextMenu contextMenu = new ContextMenu(items.toArray(new MenuItem[items.size()]));

			// The context menu is attached only while a row is selected and is removed when the
			// selection clears.
			contextMenuListenerRemoveHandle = ListenerUtils.addListener(table.getSelectionModel().selectedItemProperty(), new ChangeListener<SummitHoldingRow>() {
				@Override
				public void changed(final ObservableValue<? extends SummitHoldingRow> observableValue, final SummitHoldingRow oldValue, final SummitHoldingRow newValue) {
					if (newValue != null) {
						table.setContextMenu(contextMenu);
					} else {
						table.setContextMenu(null);
					}
				}
			});

			// The saved column order is applied to each new table, and the table is registered
			// under the equity holdings key.
			summitTableColumnOrderManager.orderColumnsAndRegister(
					SummitWidgetTableConfig.SUMMIT_HOLDINGS_EQUITY_HOLDINGS_TABLE_ORDERING_KEY.getValue(), table);
		}

		public BigDecimal getTotalCostValue() {
			return totalCostValue;
		}

		public void setTotalCostValue(final BigDecimal totalCostValue) {
			this.totalCostValue = totalCostValue;
		}

		@Override
		public TableView<SummitHoldingRow> getTable() {
			return table;
		}

		@Override
		public void dispose() {
			// Disposes the rows of the current table, then removes the selection listener.
			for(SummitHoldingRow summitHoldingRow:table.getItems()){
				summitHoldingRow.dispose();
			}
			if (contextMenuListenerRemoveHandle != null) {
				contextMenuListenerRemoveHandle.remove();
				contextMenuListenerRemoveHandle = null;
			}
		}
	}

	/**
	 * Unlike the equity tab, the table stays null until the first setData call, and the context
	 * menu is only built for users with the order entry and options permissions.
	 */
	private class OpenPositionsTab extends Tab implements Disposable, TableTab<SummitOptionNetOpenPositionProxy>  {
		private final Provider<OrderPadPresenter> orderPadPresenterProvider;
		private final Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider;
		private final TableColumnOrderManager summitTableColumnOrderManager;
		private TableView<SummitOptionNetOpenPositionProxy> table;
		private RemoveHandler contextMenuListenerRemoveHandle;

		public OpenPositionsTab(String title, Provider<OrderPadPresenter> orderPadPresenterProvider,
							    Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider,
                                TableColumnOrderManager summitTableColumnOrderManager) {
			super(title);
			this.orderPadPresenterProvider = orderPadPresenterProvider;
			this.tmcOrderPadPresenterProvider = tmcOrderPadPresenterProvider;
			this.summitTableColumnOrderManager = summitTableColumnOrderManager;

			this.setClosable(false);
		}

		/**
		 * Collects rows by each proxy's own selected flag, not by the table's selection model, in
		 * table order.
		 */
		private List<SummitOptionNetOpenPositionProxy> getSelectedRows(){
			List<SummitOptionNetOpenPositionProxy> selectedProxies = new ArrayList<>(getTable().getItems().size());

			for(SummitOptionNetOpenPositionProxy proxy: getTable().getItems()){
				if(proxy.isSelected()){
					selectedProxies.add(proxy);
				}
			}

			return selectedProxies;
		}

		public void setData(List<SummitOptionNetOpenPositionProxy> openPositions) {
			// A new table is created on every call and the rows are copied into its items.
			table = new SummitOptionOpenPositionsTable();
			table.getItems().addAll(openPositions);
			this.setContent(table);

			List<MenuItem> items = new ArrayList<>();
			// Both order entry and option execution permissions are required; without them no
			// context menu or selection listener is installed.
			if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_ORDER_ENTRY)
                    && SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_EXECUTE_OPTIONS)) {
				items.add(MenuItemBuilder.create().text("Place Order").onAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(final ActionEvent actionEvent) {
						List<SummitOptionNetOpenPositionProxy> selectedList = getSelectedRows();
						// Acts only when exactly one row is checked, and presets only the
						// instrument and account.
						if (selectedList.size() == 1) {
							InstrumentId instrumentId = InstrumentId.forId(selectedList.get(0).getInstrumentId());
							orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder()
									.instrumentId(instrumentId).accountId(getAccountId()).build(), getNode());
						}
					}
				}).build());
				items.add(MenuItemBuilder.create().text("Close Position").onAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(final ActionEvent actionEvent) {
						List<SummitOptionNetOpenPositionProxy> selectedList = getSelectedRows();
						if (selectedList.size() == 1) {
							InstrumentId instrumentId = InstrumentId.forId(selectedList.get(0).getInstrumentId());
							BigDecimal quantity =
									selectedList.get(0).getTotalUnits();
							if (quantity != null) {
								// The opposite side closes the position: -5 units gives BUY 5, 3
								// units gives SELL 3, and 0 gives BUY 0.
								SideTypeProxy oppositeSide = (quantity.compareTo(BigDecimal.ZERO) <= 0) ?
										SideTypeProxy.BUY : SideTypeProxy.SELL;
								BigDecimal units = quantity.abs();

								orderPadPresenterProvider.get().start(OrderPadParameters.newBuilder().instrumentId(instrumentId)
										.side(oppositeSide).units(units).accountId(getAccountId()).build(), getNode());
							}
						}
					}
				}).build());
				// Rolling also needs the TMC order entry permission.
				if (SecurityUtils.getSubject().isPermitted(ClientPermission.TRADE_ACCESS_TMC_ORDER_ENTRY)) {
					items.add(MenuItemBuilder.create().text("Roll Position").onAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(final ActionEvent actionEvent) {
							// Builds one CLOSE leg of quantity 1 for each checked row with known
							// units, on the side opposite to the holding; rows of -2 and 4 units
							// give a BUY leg and a SELL leg.
							List<OrderLeg> orderLegs = new ArrayList<>();
							for (SummitOptionNetOpenPositionProxy proxy : getSelectedRows()) {
								InstrumentId instrumentId = InstrumentId.forId(proxy.getInstrumentId());
								if (proxy.getTotalUnits() != null) {
									Order.SideType side = proxy.getTotalUnits().compareTo(BigDecimal.ZERO) <= 0 ?
											Order.SideType.BUY : Order.SideType.SELL;
									orderLegs.add(new OrderLeg(instrumentId, Exchange.ASX, proxy.getSecurityCode(),
											proxy.getSecurityDescription(), 1, side, Order.PositionType.CLOSE, BigDecimal.ZERO)
									);
								}
							}
							// Counts legs, not checked rows, so rows with null units are skipped
							// and do not count toward the limit of four.
							if (orderLegs.size() <= 4) {
								if (!orderLegs.isEmpty()) {
									OrderPadParameters parameters = OrderPadParameters.newBuilder().legs(orderLegs).accountId(getAccountId()).build();
									tmcOrderPadPresenterProvider.get().start(parameters, getNode());
								}
							} else {
								new MessageBox().showMessage(getNode(), "Error", "A maximum of 4 rows can be selected.");
							}
						}
					}).build());
				}
				final ContextMenu contextMenu = new ContextMenu(items.toArray(new MenuItem[items.size()]));
				contextMenu.setOnShowing(new EventHandler<WindowEvent>() {
					@Override
					public void handle(final WindowEvent windowEvent) {
						// The count is taken before the fallback below, so when nothing is checked
						// the table-selected row is checked and all items are enabled.
						int selectedCount = getSelectedRows().size();

						if(selectedCount == 0){
							getTable().getSelectionModel().getSelectedItem().setSelected(true);
						}

						// With two to four checked rows only the items other than Place Order and
						// Close Position are enabled; above four every item is disabled. The
						// matching is by menu text, so renaming an item changes this.
						if(selectedCount <= 4 && 2 <= selectedCount){
                            for (MenuItem menuItem : contextMenu.getItems()) {
								String text = menuItem.getText();
								if (text.equalsIgnoreCase("Place Order") || text.equalsIgnoreCase("Close Position")) {
									menuItem.setDisable(true);
								} else {
									menuItem.setDisable(false);
								}
							}
						} else if(selectedCount > 4){
                            for (MenuItem menuItem : contextMenu.getItems()) {
								menuItem.setDisable(true);
							}
						} else {
                            for (MenuItem menuItem : contextMenu.getItems()) {
								menuItem.setDisable(false);
							}
						}
					}
				});

				// As in the equity tab, the menu is attached only while a table row is selected.
				contextMenuListenerRemoveHandle = ListenerUtils.addListener(table.getSelectionModel().selectedItemProperty(),
						new ChangeListener<SummitOptionNetOpenPositionProxy>() {
					@Override
					public void changed(final ObservableValue<? extends SummitOptionNetOpenPositionProxy> observableValue,
										final SummitOptionNetOpenPositionProxy oldValue, final SummitOptionNetOpenPositionProxy newValue) {
						if (newValue != null) {
							table.setContextMenu(contextMenu);
						} else {
							table.setContextMenu(null);
						}
					}
				});
			}
			// Column ordering is applied whether or not the user has the permissions above.
			summitTableColumnOrderManager.orderColumnsAndRegister(
					SummitWidgetTableConfig.SUMMIT_HOLDINGS_OPEN_POSITIONS_TABLE_ORDERING_KEY.getValue(), table);
		}

		@Override
		public TableView<SummitOptionNetOpenPositionProxy> getTable() {
			return table;
		}

		/**
		 * Only the listener handle is released; the rows here hold no subscriptions.
		 */
		@Override
		public void dispose() {
			if (contextMenuListenerRemoveHandle != null) {
				contextMenuListenerRemoveHandle.remove();
				contextMenuListenerRemoveHandle = null;
			}
		}
	}

	/**
	 * Lets onExport and the tab handling reach either tab's table without knowing its row type.
	 */
	private interface TableTab<T>{
		TableView<T> getTable();
	}
}
