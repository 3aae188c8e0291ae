/*
 * Presents the operator's view of client orders: an orders table with live bid, ask and last
 * price, adviser, lock owner and instruction info columns, and a second table of instruction
 * messages for the chosen order. Each change of table selection is forwarded to the presenter
 * through orderSelected, and the presenter's action methods are called from the button handlers
 * with the currently selected order. Button enablement comes from bindings that follow the
 * selected order's lock owner, current instruction type and order style. The accept, reject,
 * submit and accept-and-convert handlers clear the selection afterwards, which feeds a null order
 * back through the same listener and disables those buttons again.
 */
package au.com.bravitro.trademax.client.widget.orders.operator;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderInstructionMessageBeanProxy;
import au.com.bravitro.trademax.client.domain.types.LevelTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderInstructionMessageStatusProxy;
import au.com.bravitro.trademax.client.domain.types.StrategyTypeProxy;
import au.com.bravitro.trademax.client.domain.types.VettingResultTypeProxy;
import au.com.bravitro.trademax.client.marketdata.support.ChangingObjectProperty;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderInstruction;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.bind.TypedPathObjectBinding;
import au.com.bravitro.trademax.client.support.cell.EnumCellFactory;
import au.com.bravitro.trademax.client.support.cell.OrderPriceCellFactory;
import au.com.bravitro.trademax.client.support.cell.value.ObservableValueFactory;
import au.com.bravitro.trademax.client.support.style.Styles;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.common.cell.ClientOrderTypeCellFactory;
import au.com.bravitro.trademax.client.widget.common.cell.InstructionInfoCellFactory;
import au.com.bravitro.trademax.client.widget.orders.AbstractSimpleOrdersTabView;
import au.com.bravitro.trademax.client.widget.orders.ButtonMenuItemBinder;
import au.com.bravitro.trademax.client.widget.watchlist.WatchListCell;

import com.dionglobal.trademax.common.util.EnumUtil;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

public class OperatorOrdersView extends AbstractSimpleOrdersTabView<OperatorOrdersPresenter, OperatorOrdersView> {

	@FXML
	private Button acceptButton;
	@FXML
	private Button acceptWithCommentButton;
	@FXML
	private Button acceptAndConvertButton;
	@FXML
	private Button rejectButton;
	@FXML
	private Button submitButton;
	@FXML
	private Button lockButton;
	@FXML
	private Button unlockButton;
	@FXML
	private TableView<OrderInstructionMessageBeanProxy> authorisationsTable;
	@FXML
	private TableColumn<OrderInstructionMessageBeanProxy, String> vettingResultTypeColumn;
	@FXML
	private TableColumn<OrderInstructionMessageBeanProxy, String> authorisationCodeColumn;
	@FXML
	private TableColumn<OrderInstructionMessageBeanProxy, OrderInstructionMessageStatusProxy> statusColumn;
	@FXML
	private TableColumn<OrderInstructionMessageBeanProxy, String> actionedByColumn;
	@FXML
	private TableColumn<OrderInstructionMessageBeanProxy, String> authorisationMessageColumn;
	@FXML
	private TableColumn<Order, Order> infoColumn;
	@FXML
	protected TableColumn<Order, String> adviserColumn;
	@FXML
	private TableColumn<Order, BigDecimal> bestBidColumn;
	@FXML
	private TableColumn<Order, BigDecimal> bestAskColumn;
	@FXML
	private TableColumn<Order, BigDecimal> lastPriceColumn;
	@FXML
	protected TableColumn<Order, String> lockedByUserColumn;

	/**
	 * Combines the order's live and pending market, order type and passive flags with its
	 * destination and strategy into one value, so a single cell can redraw when any of the eight
	 * properties changes.
	 */
	protected class ClientOrderTypeBinding extends ObjectBinding<ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> {
		private final ObservableValue<ExchangeMarket> exchangeMarket;
		private final ObservableValue<Order.ClientOrderType> orderType;
		private final ObservableValue<ExchangeMarket> pendingExchangeMarket;
		private final ObservableValue<Order.ClientOrderType> pendingOrderType;
		private final ObservableValue<Boolean> passive;
		private final ObservableValue<Boolean> pendingPassive;
		private final ObservableValue<OrderDestinationTypeProxy> destination;
		private final ObservableValue<StrategyTypeProxy> strategy;

		protected ClientOrderTypeBinding(Order order) {
			exchangeMarket = order.exchangeMarketProperty();
			orderType = order.orderTypeProperty();
			passive = (ObservableValue<Boolean>) order.passiveProperty();
			pendingExchangeMarket = order.pendingExchangeMarketProperty();
			pendingOrderType = order.pendingOrderTypeProperty();
			pendingPassive = order.pendingPassiveProperty();
			destination = order.destinationProperty();
			strategy = order.strategyTypeProperty();

			// Registering every source is what invalidates the binding; a property left out here
			// would not trigger a recompute when only it changed.
			bind(exchangeMarket, orderType, passive, pendingExchangeMarket, pendingOrderType, pendingPassive, destination, strategy);
		}

		@Override
		protected ClientOrderTypeCellFactory.ExchangeMarketAndOrderType computeValue() {
			return new ClientOrderTypeCellFactory.ExchangeMarketAndOrderType(exchangeMarket.getValue(),
					pendingExchangeMarket.getValue(), orderType.getValue(), pendingOrderType.getValue(), passive.getValue(),
					pendingPassive.getValue(), destination.getValue(), strategy.getValue());
		}
	}

	/**
	 * Packs current price, pending price, pending price update and the live and pending passive
	 * flags into one Price value that is recomputed whenever any of the five bound properties
	 * changes.
	 */
	protected class OrderPriceBinding extends ObjectBinding<OrderPriceCellFactory.Price> {
		private final Order order;

		protected OrderPriceBinding(Order order) {
			this.order = order;
			bind(order.priceProperty(), order.pendingPriceProperty(), order.pendingPriceUpdateProperty(),
					(ObservableValue<Boolean>) order.passiveProperty(), (ObservableValue<Boolean>) order.pendingPassiveProperty());
		}

		@Override
		protected OrderPriceCellFactory.Price computeValue() {
			// Reads straight from the order on each recompute rather than caching the properties,
			// so the value always reflects the order's current state.
			return new OrderPriceCellFactory.Price(order.priceProperty().getValue(), order.pendingPriceProperty().getValue(),
					order.pendingPriceUpdateProperty().getValue(), order.passiveProperty().getValue(),
					order.pendingPassiveProperty().getValue());
		}

	}

	/**
	 * Each flag starts true so every action button is disabled until bindOrderButtonsToSelection
	 * binds it to the selection-driven rules.
	 */
	private final BooleanProperty buttonsDisabled = new SimpleBooleanProperty(true);
	private final BooleanProperty submitDisabled = new SimpleBooleanProperty(true);
	private final BooleanProperty acceptAndWorkDisabled = new SimpleBooleanProperty(true);
	private final BooleanProperty lockDisabled = new SimpleBooleanProperty(true);
	private final BooleanProperty unlockDisabled = new SimpleBooleanProperty(true);
	private final Provider<MessageBox> messageBoxProvider;
	private final AppContext appContext;
	/**
	 * Read once in the constructor, so a change to this application setting while the view exists
	 * is not picked up by the reject and accept-with-comment lock checks.
	 */
	private final boolean isMandatoryOrderLockingDisabled;

	@Inject
	public OperatorOrdersView(Provider<MessageBox> messageBoxProvider, AppContext appContext, PresenterFactory presenterFactory) {
		super(appContext, presenterFactory);
		this.messageBoxProvider = messageBoxProvider;
		this.appContext = appContext;
		// Replaces the inherited filter checkbox with a fresh, unselected one and gives the market
		// choice no selection model, so neither control carries a selection for this tab.
		onlyMyOrdersCheckBox = new CheckBox();
		onlyMyOrdersCheckBox.selectedProperty().set(false);
		marketChoice = new ChoiceBox<>();
		marketChoice.setSelectionModel(null);
		isMandatoryOrderLockingDisabled = appContext.isOrderStyleMandatoryOrderLockingDisabled();
		// These calls use ordersTable, the authorisation columns and the FXML-injected buttons, so
		// those fields must already be non-null when the constructor runs or these calls fail.
		bindOrderButtonsToSelection();
		configureAuthorisationsTable();
		listenForSelections();

	}
	
	@Override
	protected String getWidgetContextPrefix() {
		return "orders-operator-";
	}

	@Override
	public void initWidgetContext(WidgetContext widgetContext) {
		super.initWidgetContext(widgetContext);
		bindSideChoiceToContext(widgetContext);
	}

	private void listenForSelections() {
		// pass selection changes on to the presenter
		ordersTable.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<Order>() {
					@Override
					public void changed(ObservableValue<? extends Order> observableValue,
							Order oldValue, Order newValue) {
						// newValue is null whenever the selection is cleared, including after each
						// accept, reject or submit, so the presenter receives null as well as real
						// orders.
						getPresenter().orderSelected(newValue);
					}
				});
	}

	public void setCurrentInstructionMessages(List<OrderInstructionMessageBeanProxy> messages) {
		// FXCollections.observableList wraps the given list rather than copying it; later direct
		// changes to that list are not announced to the table.
		authorisationsTable.setItems(FXCollections.observableList(messages));
	}

	@Override
	protected void configureOrdersTable() {
		super.configureOrdersTable();

		// Shows the order's own instruction info binding, so the cell updates as the current
		// instruction changes; the column is unsortable because its value is the whole Order.
		infoColumn.setCellValueFactory(new ObservableValueFactory<Order, Order>() {
			@Override
			protected ObservableValue<Order> getObservableValue(Order value) {
				return value.instructionInfoBinding();
			}
		});

		// The pending-cancel flag comes from isShowPendingCancelAsWarning, which this view fixes
		// at true, and the final argument is passed as true.
		infoColumn.setCellFactory(new InstructionInfoCellFactory<Order>(appContext, isShowPendingCancelAsWarning(), true));		
		infoColumn.setSortable(false);
		Styles.alignHeaderLeft(infoColumn);

		adviserColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(Order value) {
				return value.accountAdviserCodeProperty();
			}
		});

		Styles.alignHeaderLeft(adviserColumn);

		bestBidColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {

			@Override
			protected ObservableValue<BigDecimal> getObservableValue(Order value) {
				return value.bestBidProperty();
			}
		});
		// Each cell is a WatchListCell that also receives a callback to the order's bestBid
		// ChangingObjectProperty, plus the right-align style; the extra watchListBestBid class
		// lets bid cells be styled apart from ask cells.
		bestBidColumn.setCellFactory(new Callback<TableColumn<Order, BigDecimal>, TableCell<Order, BigDecimal>>() {
			@Override
			public TableCell<Order, BigDecimal> call(TableColumn<Order, BigDecimal> tableColumn) {
				WatchListCell<Order, BigDecimal> bestBidCell = new WatchListCell<Order, BigDecimal>(
						new Callback<Order, ChangingObjectProperty<?>>() {
							@Override
							public ChangingObjectProperty<?> call(Order order) {
								return order.bestBidProperty();
							}
						}, null, "right-align-cell");
				bestBidCell.getStyleClass().add("watchListBestBid");
				return bestBidCell;
			}
		});
		Styles.alignHeaderRight(bestBidColumn);

		bestAskColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(Order value) {
				return value.bestAskProperty();
			}
		});
		// Mirrors the best bid column, reading bestAsk and tagging cells with watchListBestAsk.
		bestAskColumn.setCellFactory(new Callback<TableColumn<Order, BigDecimal>, TableCell<Order, BigDecimal>>() {
			@Override
			public TableCell<Order, BigDecimal> call(TableColumn<Order, BigDecimal> tableColumn) {
				WatchListCell<Order, BigDecimal> bestAskCell = new WatchListCell<Order, BigDecimal>(
						new Callback<Order, ChangingObjectProperty<?>>() {
							@Override
							public ChangingObjectProperty<?> call(Order order) {
								return order.bestAskProperty();
							}
						}, null, "right-align-cell");
				bestAskCell.getStyleClass().add("watchListBestAsk");
				return bestAskCell;
			}
		});
		Styles.alignHeaderRight(bestAskColumn);

		lastPriceColumn.setCellValueFactory(new ObservableValueFactory<Order, BigDecimal>() {
			@Override
			protected ObservableValue<BigDecimal> getObservableValue(Order value) {
				return value.lastProperty();
			}
		});
		// Same WatchListCell setup as the bid and ask columns, but without an extra style class.
		lastPriceColumn.setCellFactory(new Callback<TableColumn<Order, BigDecimal>, TableCell<Order, BigDecimal>>() {
			@Override
			public TableCell<Order, BigDecimal> call(TableColumn<Order, BigDecimal> column) {
				return new WatchListCell<Order, BigDecimal>(new Callback<Order, ChangingObjectProperty<?>>() {
					@Override
					public ChangingObjectProperty<?> call(Order order) {
						return order.lastProperty();
					}
				}, null, "right-align-cell");
			}
		});
		Styles.alignHeaderRight(lastPriceColumn);

		// Displays the lock holder's name; the enablement rules use the separate
		// lockedByUserIdProperty instead.
		lockedByUserColumn.setCellValueFactory(new ObservableValueFactory<Order, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(Order value) {
				return value.lockedByUserProperty();
			}
		});
		Styles.alignHeaderLeft(lockedByUserColumn);
	}

	private void configureAuthorisationsTable() {
		// Builds display text from the vetting result name in camel case and, for AUTHORISE only,
		// appends a dash and the authorisation level's short text. It returns a new
		// SimpleStringProperty, so the text is a snapshot taken when the cell value is requested
		// and does not follow later changes to the message.
		vettingResultTypeColumn
				.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<OrderInstructionMessageBeanProxy, String>, ObservableValue<String>>() {
					@Override
					public ObservableValue<String> call(
							TableColumn.CellDataFeatures<OrderInstructionMessageBeanProxy, String> clientOrderBeanDoubleCellDataFeatures) {
						VettingResultTypeProxy vettingResult = clientOrderBeanDoubleCellDataFeatures.getValue()
								.vettingResultTypeProperty().getValue();
						String vettingResultText = EnumUtil.getNameAsCamelCase(vettingResult);
						if (vettingResult == VettingResultTypeProxy.AUTHORISE) {
							vettingResultText += "-"
									+ clientOrderBeanDoubleCellDataFeatures.getValue().authorisationLevelProperty()
											.getValue().getShortText();
						}
						return new SimpleStringProperty(vettingResultText);
					}
				});
		Styles.alignHeaderLeft(vettingResultTypeColumn);

		// Status is shown through EnumCellFactory, which renders the enum value for each message
		// row.
		statusColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionMessageBeanProxy, OrderInstructionMessageStatusProxy>() {

			@Override
			protected ObservableValue<OrderInstructionMessageStatusProxy> getObservableValue(
					OrderInstructionMessageBeanProxy value) {
				return value.statusProperty();
			}
		});
		statusColumn.setCellFactory(new EnumCellFactory<OrderInstructionMessageBeanProxy, OrderInstructionMessageStatusProxy>());
		Styles.alignHeaderLeft(statusColumn);

		actionedByColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionMessageBeanProxy, String>() {

			@Override
			protected ObservableValue<String> getObservableValue(OrderInstructionMessageBeanProxy value) {
				return value.actionedByUsernameProperty();
			}
		});
		Styles.alignHeaderLeft(actionedByColumn);

		authorisationCodeColumn.setCellValueFactory(new ObservableValueFactory<OrderInstructionMessageBeanProxy, String>() {
			@Override
			protected ObservableValue<String> getObservableValue(OrderInstructionMessageBeanProxy value) {
				return value.codeProperty();
			}
		});
		Styles.alignHeaderLeft(authorisationCodeColumn);

		authorisationMessageColumn
				.setCellValueFactory(new ObservableValueFactory<OrderInstructionMessageBeanProxy, String>() {
					@Override
					protected ObservableValue<String> getObservableValue(OrderInstructionMessageBeanProxy value) {
						return value.messageProperty();
					}
				});
		Styles.alignHeaderLeft(authorisationMessageColumn);

	}

	@FXML
	public void handleOperatorReject(ActionEvent event) {
		// Builds a reject dialog holding a text area; the Reject button handler reads the text
		// only when pressed, turns an empty string into null via Strings.emptyToNull, rejects the
		// order selected at that moment and clears the selection.
		MessageBox messageBox = messageBoxProvider.get();
		final TextArea rejectReasonTextArea = new TextArea();
		StackPane additionalNode = new StackPane();
		additionalNode.setMinSize(150, 50);
		additionalNode.setPadding(new Insets(0, 20, 0, 20));
		additionalNode.getChildren().add(rejectReasonTextArea);

		MessageBox.ButtonDescriptor rejectButton = MessageBox.ButtonDescriptor.newBuilder("Reject").defaultButton()
				.eventHandler(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						String rejectReason = Strings.emptyToNull(rejectReasonTextArea.getText());
						getPresenter().operatorReject(getSelectedOrder(), rejectReason);
						ordersTable.getSelectionModel().clearSelection();
					}
				}).build();

		// With mandatory locking in force, an order whose lockedByUserId is null gets an
		// explanatory message and no dialog; when locking is not mandatory, the reject dialog
		// opens whatever the lock state.
		if(!isMandatoryOrderLockingDisabled && getSelectedOrder().lockedByUserIdProperty().getValue() == null) {
			messageBoxProvider.get().showMessage(asNode(), "Reject Order", "Order must be locked before it can be rejected.");
		}
		else {
			messageBox.showMessage(asNode(), "Reject Reason", "Enter the reject reason:", additionalNode, rejectButton);
		}
	}

	@FXML
	public void handleOperatorSubmit(ActionEvent event) {
		// Submits with no dialog or lock check here; the submit button is already disabled by
		// submitDisabled unless the order is usable by this user and its instruction type is
		// allowed.
		getPresenter().operatorSubmit(getSelectedOrder());
		ordersTable.getSelectionModel().clearSelection();
	}

	@FXML
	public void handleOperatorAccept(ActionEvent event) {
		// Plain accept passes a null comment, which is the same value accept-with-comment sends
		// when its text area is left empty.
		getPresenter().operatorAccept(getSelectedOrder(), null);
		ordersTable.getSelectionModel().clearSelection();
	}

	@FXML
	public void handleOperatorAcceptWithComment(ActionEvent event) {
		// Same dialog flow as reject, but the entered text goes to operatorAccept as a comment, so
		// an empty comment produces the same call as plain accept.
		MessageBox messageBox = messageBoxProvider.get();
		final TextArea commentTextArea = new TextArea();
		StackPane additionalNode = new StackPane();
		additionalNode.setMinSize(150, 50);
		additionalNode.setPadding(new Insets(0, 20, 0, 20));
		additionalNode.getChildren().add(commentTextArea);

		MessageBox.ButtonDescriptor rejectButton = MessageBox.ButtonDescriptor.newBuilder("Accept").defaultButton()
				.eventHandler(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent actionEvent) {
						String comment = Strings.emptyToNull(commentTextArea.getText());
						getPresenter().operatorAccept(getSelectedOrder(), comment);
						ordersTable.getSelectionModel().clearSelection();
					}
				}).build();

		// Same lock gate as reject: when mandatory locking applies, an unlocked order shows a
		// message and no dialog.
		if(!isMandatoryOrderLockingDisabled && getSelectedOrder().lockedByUserIdProperty().getValue() == null) {
			messageBoxProvider.get().showMessage(asNode(), "Accept Order", "Order must be locked before it can be accepted.");
		}
		else {
			messageBox.showMessage(asNode(), "Accept with Comment", "Comment:", additionalNode, rejectButton);
		}
	}

	@FXML
	public void handleOperatorAcceptAndConvertWorking(ActionEvent event) {
		// Passes a null comment; the button is enabled only when acceptAndWorkDisabled is false.
		getPresenter().operatorAcceptAndConvertToWorking(getSelectedOrder(), null);
		ordersTable.getSelectionModel().clearSelection();
	}

	@FXML
	public void handleLockOrder(ActionEvent event) {
		// Lock and unlock leave the selection in place, so the lockedByUserId binding can update
		// and re-enable or disable the other actions for the same order.
		getPresenter().operatorLock(getSelectedOrder());
	}

	@FXML
	public void handleUnlockOrder(ActionEvent event) {
		getPresenter().operatorUnlock(getSelectedOrder());
	}

	private void bindOrderButtonsToSelection() {
		// Each TypedPathObjectBinding follows a property path from the selected order, so it
		// switches to the new order's properties whenever the selection changes: the lock owner,
		// the current instruction's type, and the order style.
		ReadOnlyObjectProperty<Order> order = ordersTable.getSelectionModel().selectedItemProperty();
		TypedPathObjectBinding<Integer> lockedByUserId = TypedPathObjectBinding.newBuilder(order)
				.tail(new Callback<Order, ObservableValue<Integer>>() {
					@Override
					public ObservableValue<Integer> call(Order o) {
						return o.lockedByUserIdProperty();
					}
				});
		TypedPathObjectBinding<OrderInstruction.OrderInstructionType> instructionType = TypedPathObjectBinding
				.newBuilder(order).dot(Order._currentInstruction).tail(OrderInstruction._instructionType);
		TypedPathObjectBinding<Order.OrderStyleType> orderStyleType = TypedPathObjectBinding.newBuilder(order)
				.tail(Order._orderStyleType);

		// One shared ActionsDisabledBinding drives accept, accept-with-comment and reject
		// directly, and is OR-ed into submit and accept-and-convert so those two also need extra
		// conditions to be enabled.
		ActionsDisabledBinding actionsDisabledBinding = new ActionsDisabledBinding(appContext, order, lockedByUserId);
		buttonsDisabled.bind(actionsDisabledBinding);
		submitDisabled.bind(Bindings.or(actionsDisabledBinding, new SubmitDisabledBinding(instructionType)));
		acceptAndWorkDisabled.bind(Bindings.or(actionsDisabledBinding, new AcceptAndWorkDisabledBinding(instructionType, orderStyleType)));
		// Lock and unlock need only a selected order; they do not depend on who holds the lock.
		lockDisabled.bind(Bindings.isNull(order));
		unlockDisabled.bind(Bindings.isNull(order));
		acceptButton.disableProperty().bind(buttonsDisabled);
		acceptWithCommentButton.disableProperty().bind(buttonsDisabled);
		acceptAndConvertButton.disableProperty().bind(acceptAndWorkDisabled);
		rejectButton.disableProperty().bind(buttonsDisabled);
		submitButton.disableProperty().bind(submitDisabled);
		lockButton.disableProperty().bind(lockDisabled);
		unlockButton.disableProperty().bind(unlockDisabled);
	}

	@Override
	protected ContextMenuBinding createContextMenuBinding(ObservableValue<Order> selectedOrder) {
		return new OperatorOrderContextMenuBinding(selectedOrder);
	}

	@Override
	protected ObservableValue<ClientOrderTypeCellFactory.ExchangeMarketAndOrderType> createClientOrderTypeCellValueBinding(Order order) {
		// Uses the binding the Order provides for operator display rather than building one here.
		return order.operatorClientOrderTypeBinding();
	}

	@Override
	protected ObservableValue<OrderPriceCellFactory.Price> createOrderPriceCellValueBinding(Order order) {
		return order.operatorOrderPriceBindingProperty();
	}

	@Override
	protected boolean isShowPendingCancelAsWarning() {
		return true;
	}

	/**
	 * Reports the live value of submitDisabled for use outside the button bindings.
	 */
	protected boolean isSubmitDisabled() {
		return submitDisabled.get();
	}

	/**
	 * Reflects buttonsDisabled, which also governs reject and accept-with-comment, not only
	 * accept.
	 */
	protected boolean isAcceptDisabled() {
		return buttonsDisabled.get();
	}

	protected boolean isAcceptAndWorkDisabled() {
		return acceptAndWorkDisabled.get();
	}

	@SuppressWarnings("serial")
	private static class SubmitDisabledBinding extends BooleanBinding {
		private final ObservableValue<OrderInstruction.OrderInstructionType> selectedInstructionType;
		private static final Set<OrderInstruction.OrderInstructionType> disabledTypes = EnumSet
				.of(OrderInstruction.OrderInstructionType.CANCEL, OrderInstruction.OrderInstructionType.WORKING_DELETE_LINE);

		private SubmitDisabledBinding(ObservableValue<OrderInstruction.OrderInstructionType> selectedInstructionType) {
			// Binding before the field is set is harmless because computeValue runs lazily on
			// first read, not inside bind.
			bind(selectedInstructionType);
			this.selectedInstructionType = selectedInstructionType;
		}

		@Override
		public void dispose() {
			unbind(selectedInstructionType);
		}

		@Override
		protected boolean computeValue() {
			if ((selectedInstructionType == null) || (selectedInstructionType.getValue() == null)
					|| disabledTypes.contains(selectedInstructionType.getValue())) {
				return true;
			}
			return false;
		}
	}

	@SuppressWarnings("serial")
	private static class AcceptAndWorkDisabledBinding extends BooleanBinding {
		private final ObservableValue<OrderInstruction.OrderInstructionType> selectedInstructionType;
		private final ObservableValue<Order.OrderStyleType> selectedOrderStyleType;
		
		private AcceptAndWorkDisabledBinding(ObservableValue<OrderInstruction.OrderInstructionType> selectedInstructionType,
				ObservableValue<Order.OrderStyleType> selectedOrderStyleType) {
			this.selectedOrderStyleType = selectedOrderStyleType;
			this.selectedInstructionType = selectedInstructionType;
			bind(selectedInstructionType, selectedOrderStyleType);
		}

		@Override
		public void dispose() {
			unbind(selectedInstructionType, selectedOrderStyleType);
		}

		@Override
		protected boolean computeValue() {
			// A null reference to either observable means there is nothing to test, so the action
			// stays disabled; null values inside them fall through every check below and also end
			// at true.
			if (selectedOrderStyleType == null) {
				return true;
			}

			if (selectedInstructionType == null) {
				return true;
			}

			// Allowed pairs are STANDARD with NEW, STANDARD with AMEND, and OPERATOR_WORKING with
			// NEW; for example OPERATOR_WORKING with AMEND falls through to the final true and
			// stays disabled.
			if (selectedOrderStyleType.getValue() == Order.OrderStyleType.STANDARD &&
				selectedInstructionType.getValue() == OrderInstruction.OrderInstructionType.NEW) {
				return false;
			}

			if (selectedOrderStyleType.getValue() == Order.OrderStyleType.STANDARD &&
				selectedInstructionType.getValue() == OrderInstruction.OrderInstructionType.AMEND) {
				return false;
			}
			
			if (selectedOrderStyleType.getValue() == Order.OrderStyleType.OPERATOR_WORKING &&
				selectedInstructionType.getValue() == OrderInstruction.OrderInstructionType.NEW) {
				return false;
			}
			return true;
		}
	}
	
	@SuppressWarnings("serial")
	private static class ActionsDisabledBinding extends BooleanBinding {
		private final AppContext appContext;
		private final ObservableValue<Order> order;
		private final ObservableValue<Integer> lockedByUserId;

		private ActionsDisabledBinding(AppContext appContext, ObservableValue<Order> order,
				ObservableValue<Integer> lockedByUserId) {
			this.appContext = appContext;
			this.order = order;
			this.lockedByUserId = lockedByUserId;
			bind(order, lockedByUserId);
		}

		@Override
		public void dispose() {
			unbind(order, lockedByUserId);
		}

		@Override
		protected boolean computeValue() {
			// With no selection every action is disabled.
			if (order.getValue() == null) {
				return true;
			}

			// An unlocked order leaves actions enabled here; the reject and accept-with-comment
			// handlers enforce mandatory locking separately when they are clicked.
			if (lockedByUserId.getValue() == null) {
				return false;
			}

			// Locked orders are enabled only for the lock holder: with a user id of 42, a
			// lockedByUserId of 42 gives false (enabled) and 7 gives true (disabled).
			return !appContext.getUserId().getId()
					.equals((lockedByUserId.getValue()));
		}
	}

	/**
	 * Supplies the extra menu items that customiseContextMenu appends to the base context menu for
	 * the selected order.
	 */
	private class OperatorOrderContextMenuBinding
			extends AbstractSimpleOrdersTabView<OperatorOrdersPresenter, OperatorOrdersView>.ContextMenuBinding {

		private final List<MenuItem> contextMenuItems;

		public OperatorOrderContextMenuBinding(ObservableValue<Order> orderProxyObservable) {
			super(orderProxyObservable);

			// The buttons are turned into menu items once, when this binding is built, and the
			// same list is reused each time customiseContextMenu is called.
			contextMenuItems = ButtonMenuItemBinder.asMenuItems(submitButton, acceptButton, acceptWithCommentButton,
					acceptAndConvertButton, rejectButton, lockButton, unlockButton);
		}

		@Override
		protected void customiseContextMenu(List<MenuItem> menuItems) {
			// Appends rather than replaces, so any items the base menu already placed in the list
			// stay ahead of the operator actions.
			menuItems.addAll(contextMenuItems);
		}
	}
}
