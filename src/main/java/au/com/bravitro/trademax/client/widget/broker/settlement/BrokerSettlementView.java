/*
 * Shows a broker's settlements in one table that is shared across five status tabs, with account
 * and adviser fields above it and a from/to date range defaulting to the last three months. The
 * constructor binds the FXML fields and then sets up the columns, the per-row context menu and the
 * tab-to-type map. After that it listens for tab changes, and each change moves the single table
 * into the newly selected tab's pane and reports the new TabsType to the presenter. Searches, row
 * menu actions and tab changes are all passed on to the presenter, which receives TabsType values
 * and never Tab objects.
 */
package au.com.bravitro.trademax.client.widget.broker.settlement;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.domain.broker.BrokerSettlementProxy;
import au.com.bravitro.trademax.client.support.cell.BigDecimalCellFactory;
import au.com.bravitro.trademax.client.support.cell.BuySellCellFactory;
import au.com.bravitro.trademax.client.support.cell.DateCellFactory;
import au.com.bravitro.trademax.client.support.cell.IntegerCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.IntegerCellValueFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.format.Formats;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.table.FixedConstrainedResizePolicy;
import au.com.bravitro.trademax.client.widget.broker.BrokerWidgetTableConfig;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableIntegerValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

public class BrokerSettlementView extends AbstractFXView<BrokerSettlementPresenter> {

	/**
	 * Each constant is paired with exactly one tab through tabsTypeMap, and these values are what
	 * the presenter is told about on search and tab change.
	 */
	public enum TabsType {
		UNPAID_BUYS, UNREGISTERED_BUYS, OUTSTANDING_SELLS, COMPLETED, CANCELLED
	}

	@FXML
	TextField accountNumber;
	@FXML
	TextField accountName;
	@FXML
	TextField adviserCode;
	@FXML
	TabPane subViewTabsPanel;
	@FXML
	private Tab unpaidBuysTab;
	@FXML
	private Tab unRegBuysTab;
	@FXML
	private Tab outstandingSellsTab;
	@FXML
	private Tab completedTab;
	@FXML
	private Tab cancelledTab;
	@FXML
	TableView<BrokerSettlementProxy> settlementTableView;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> securityColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> transactionColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> buySellColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, Date> dateColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, Date> settDateColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, Integer> unitsColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, Integer> openUnitsColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, BigDecimal> avgPriceColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> forConditionColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> quotedColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> SBNColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> SRNColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> HINColumn;
	@FXML
	private TableColumn<BrokerSettlementProxy, String> remarksColumn;
	@FXML
	DateTextField fromDate;
	@FXML
	DateTextField toDate;
	@FXML
	Button searchButton;

	/**
	 * Tab-to-type lookup filled once in the constructor; five entries, one per tab, so the initial
	 * capacity matches.
	 */
	private final Map<Tab, TabsType> tabsTypeMap = new HashMap<Tab, TabsType>(5);

	@Inject
	public BrokerSettlementView(@Named("BrokerTableColumnOrderManager") TableColumnOrderManager brokerTableColumnOrderManager) {
		// Must run first: binding the FXML is what fills every @FXML field that the following
		// calls dereference.
		initWidget(FXBinder.createAndBindUi(this));
		initTableView();
		setContextMenu();
		// The map is filled before the selection listener is added, so any tab change the listener
		// sees can be resolved to a TabsType.
		tabsTypeMap.put(unpaidBuysTab, TabsType.UNPAID_BUYS);
		tabsTypeMap.put(unRegBuysTab, TabsType.UNREGISTERED_BUYS);
		tabsTypeMap.put(outstandingSellsTab, TabsType.OUTSTANDING_SELLS);
		tabsTypeMap.put(completedTab, TabsType.COMPLETED);
		tabsTypeMap.put(cancelledTab, TabsType.CANCELLED);

		fromDate.setDateFormat(Formats.DD_MM_YYYY);
		toDate.setDateFormat(Formats.DD_MM_YYYY);
		initDateRange();
		// Only one TableView exists, so each selection change relocates it rather than each tab
		// holding its own table.
		subViewTabsPanel.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
			@Override
			public void changed(final ObservableValue<? extends Tab> tab, final Tab oldTab, final Tab newTab) {
				resetAndAddTableView(oldTab, newTab);
			}
		});
		// Registered last, after every column has its factories, so saved ordering is applied to
		// fully configured columns and later reorders are tracked under this key.
		brokerTableColumnOrderManager.orderColumnsAndRegister(BrokerWidgetTableConfig.BROKER_SETTLEMENT_SETTLEMENT_TABLE_ORDERING_KEY.getValue(), settlementTableView);
	}

	/**
	 * Resets the range to end today and start three months earlier; Calendar.add clamps the day,
	 * so from day 31 the start lands on the last day of the shorter target month.
	 */
	public void initDateRange() {
		// Calendar.getInstance() is advised by TimeProviderAspect to apply the server time offset
		final Calendar cal = Calendar.getInstance();
		toDate.setDateValue(cal.getTime());
		// The same Calendar is reused, so toDate must be read before the month is moved back.
		cal.add(Calendar.MONTH, -3);
		fromDate.setDateValue(cal.getTime());
	}

	private void initTableView() {
		// A single policy instance shared for this row type keeps columns within the table width.
		settlementTableView.setColumnResizePolicy(FixedConstrainedResizePolicy.<BrokerSettlementProxy> getInstance());
		// Each value factory hands back the proxy's own property rather than a copied value, so a
		// cell repaints when that property later changes, as when a saved SRN or remark is written
		// back to the proxy.
		securityColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerSettlementProxy value) {
				return value.secCodeProperty();
			}
		});

		transactionColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerSettlementProxy value) {
				return value.transactionProperty();
			}
		});

		buySellColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerSettlementProxy value) {
				return value.buySellDescrProperty();
			}
		});
		dateColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(final BrokerSettlementProxy value) {
				return value.txnDateProperty();
			}
		});

		settDateColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, Date>() {
			@Override
			protected ObservableValue<Date> getObservableValue(final BrokerSettlementProxy value) {
				return value.settDateProperty();
			}
		});

		// Integer columns go through IntegerCellValueFactory, which takes the proxy's
		// ObservableIntegerValue instead of a boxed ObservableValue.
		unitsColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerSettlementProxy>() {
			@Override
			protected ObservableIntegerValue getObservableValue(final BrokerSettlementProxy value) {
				return value.unitsProperty();
			}
		});
		openUnitsColumn.setCellValueFactory(new IntegerCellValueFactory<BrokerSettlementProxy>() {
			@Override
			protected ObservableIntegerValue getObservableValue(final BrokerSettlementProxy value) {
				return value.openUnitsProperty();
			}
		});

		avgPriceColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(final BrokerSettlementProxy value) {
				return value.unitPriceProperty();
			}
		});
		forConditionColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerSettlementProxy value) {
				return value.forGuaranteeProperty();
			}
		});
		SBNColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerSettlementProxy value) {
				return value.SBNProperty();
			}
		});
		HINColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerSettlementProxy value) {
				return value.HINProperty();
			}
		});
		SRNColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerSettlementProxy value) {
				return value.SRNProperty();
			}
		});
		remarksColumn.setCellValueFactory(new ObservableValueFactory<BrokerSettlementProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(final BrokerSettlementProxy value) {
				return value.remarksProperty();
			}
		});

		// Value factories choose the data and these cell factories choose how it is shown: dates
		// through DateCellFactory, the price as currency, units as integers and buy/sell through
		// its own renderer.
		dateColumn.setCellFactory(new DateCellFactory());
		settDateColumn.setCellFactory(new DateCellFactory());

		// The currency format comes from the JVM default locale, so the symbol and grouping follow
		// the machine the client runs on.
		avgPriceColumn.setCellFactory(new BigDecimalCellFactory(NumberFormat.getCurrencyInstance()));
		unitsColumn.setCellFactory(new IntegerCellFactory());
		openUnitsColumn.setCellFactory(new IntegerCellFactory());
		buySellColumn.setCellFactory(new BuySellCellFactory());
	}

	private void setContextMenu() {
		// Each TableRow builds its own menu and items, and TableView reuses rows while scrolling,
		// so one row shows many proxies over its life.
		settlementTableView.setRowFactory(new Callback<TableView<BrokerSettlementProxy>, TableRow<BrokerSettlementProxy>>() {
			@Override
			public TableRow<BrokerSettlementProxy> call(final TableView<BrokerSettlementProxy> brokerSettlementProxyTableView) {
				final TableRow<BrokerSettlementProxy> row = new TableRow<BrokerSettlementProxy>() {
					final MenuItem charges = new MenuItem("Charges/Financials");

					final MenuItem settlement = new MenuItem("Settlement");

					final MenuItem allocation = new MenuItem("Allocation");

					final MenuItem edit = new MenuItem("Edit");

					final ContextMenu contextMenu = new ContextMenu(charges, settlement, allocation, edit);

					@Override
					protected void updateItem(final BrokerSettlementProxy settlementProxy, final boolean empty) {
						super.updateItem(settlementProxy, empty);
						// Handlers are reassigned on every update so that they capture the proxy
						// the recycled row holds now, not the one it held when the handler was
						// first set.
						if (!empty && settlementProxy != null) {
							charges.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(final ActionEvent actionEvent) {
									getPresenter().showSettlementDetails(settlementProxy, ActionType.CHARGES);
								}
							});
							settlement.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(final ActionEvent actionEvent) {
									getPresenter().showSettlementDetails(settlementProxy, ActionType.SETTLEMENT);
								}
							});
							allocation.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(final ActionEvent actionEvent) {
									getPresenter().showSettlementDetails(settlementProxy, ActionType.ALLOCATION);
								}
							});
							edit.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(final ActionEvent actionEvent) {
									getPresenter().onEditScrip(settlementProxy);
								}
							});

							// Completed and cancelled settlements offer no Edit; on other tabs
							// Edit is appended back only if missing, which restores it to its
							// original last place without duplicating it.
							if (completedTab.isSelected() || cancelledTab.isSelected()) {
								contextMenu.getItems().remove(edit);
							} else if (!contextMenu.getItems().contains(edit)) {
								contextMenu.getItems().add(edit);
							}
							setContextMenu(contextMenu);
						} else {
							// Blank filler rows and rows without an item get no menu, so a
							// right-click there does nothing.
							setContextMenu(null);
						}
					}
				};
				return row;
			}
		});
	}

	/**
	 * A node can have only one parent, so the table is removed from the old tab's Pane before
	 * being added to the new one; each tab's content must be a Pane for the casts to work.
	 */
	private void resetAndAddTableView(final Tab oldTab, final Tab newTab) {
		if (newTab != null) {
			((Pane) oldTab.getContent()).getChildren().remove(settlementTableView);
			((Pane) newTab.getContent()).getChildren().add(settlementTableView);
			// The presenter learns the new tab's type after the table is already in place.
			getPresenter().onTabChanage(tabsTypeMap.get(newTab));
		}
	}

	/**
	 * Searches for the currently selected tab; the presenter uses the tab's type to pick what to
	 * fetch.
	 */
	public void onSearch() {
		final Tab selected = subViewTabsPanel.getSelectionModel().getSelectedItem();
		getPresenter().onSearch(tabsTypeMap.get(selected));
	}

	/**
	 * Scans the map for the tab whose type matches the argument, selects it and tells the
	 * presenter directly; with one tab per type, at most one tab matches.
	 */
	public void setSelectedTab(final TabsType unpaidBuys) {
		final Set<Tab> tabs = tabsTypeMap.keySet();
		for (final Tab tab : tabs) {
			final TabsType value = tabsTypeMap.get(tab);
			if (unpaidBuys == value) {
				subViewTabsPanel.getSelectionModel().select(tab);
				getPresenter().onTabChanage(unpaidBuys);
			}
		}
	}

	/**
	 * Falls back to UNPAID_BUYS when no tab is selected, so callers always get a type.
	 */
	public TabsType getSelectedTabType() {
		final Tab selected = subViewTabsPanel.getSelectionModel().getSelectedItem();
		return selected != null ? tabsTypeMap.get(selected) : TabsType.UNPAID_BUYS;
	}

}
