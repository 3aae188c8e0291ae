/*
 * Builds and drives the TMC order pad form. The constructor binds the FXML layout, sets up three
 * suggest boxes, fills the combo boxes from fixed lists filtered by permissions and app flags,
 * stamps the placed time and hands the market and trading services to the legs widget. Button
 * handlers forward to the presenter (placeOrder with DEBIT or CREDIT, cancel, clear), and the
 * presenter reads and writes the form through the getters and setters. The placed time comes from
 * TimeProviderAspect wrapping a new Date() call, using static join point parts that are set when
 * the class loads. destroy releases the legs widget and suggest boxes and must be the last call.
 */
package au.com.bravitro.trademax.client.widget.orderpad.tmc;

import au.com.bravitro.trademax.client.AppContext;
import au.com.bravitro.trademax.client.aop.time.TimeProviderAspect;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.InstrumentSearchResultProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.trading.ExchangeMarket;
import au.com.bravitro.trademax.client.domain.trading.OrderLegProxy;
import au.com.bravitro.trademax.client.domain.trading.TransactionTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderDestinationTypeProxy;
import au.com.bravitro.trademax.client.domain.types.OrderMethodTypeProxy;
import au.com.bravitro.trademax.client.marketdata.MarketData;
import au.com.bravitro.trademax.client.marketdata.data.InstrumentId;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentPriceDataSubscriptionManager;
import au.com.bravitro.trademax.client.marketdata.subscriptions.InstrumentSubscriptionManager;
import au.com.bravitro.trademax.client.orders.Order;
import au.com.bravitro.trademax.client.orders.OrderLeg;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestion;
import au.com.bravitro.trademax.client.search.TakenBySuggestBoxSearch;
import au.com.bravitro.trademax.client.service.ClientContext;
import au.com.bravitro.trademax.client.settings.ClientSettings;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.converter.EnumStringConverter;
import au.com.bravitro.trademax.client.support.date.DateTextField;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXView;
import au.com.bravitro.trademax.client.support.fxmvp.FXBinder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.trading.ClientTradingService;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.ComplianceView;
import au.com.bravitro.trademax.client.widget.orderpad.shared.HasButtonState;
import au.com.bravitro.trademax.client.widget.orderpad.shared.PriceSpinner;
import au.com.bravitro.trademax.client.widget.orderpad.shared.advice.AdviceWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.OrderDestinationTypeStringConverter;
import au.com.bravitro.trademax.client.widget.orderpad.shared.helper.PermittedOrderTypesCache;
import au.com.bravitro.trademax.client.widget.orderpad.shared.regulatory.RegulatoryWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.settlement.SettlementWidget;
import au.com.bravitro.trademax.client.widget.orderpad.shared.tmc.TMCLegsWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.StringConverter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TMCOrderPadView extends AbstractFXView<TMCOrderPadPresenter> implements ComplianceView, HasButtonState {
    @FXML
    private AdviceWidget adviceWidget;

    @FXML
    private SettlementWidget settlementWidget;

    @FXML
    private RegulatoryWidget regulatoryWidget;

    @FXML
    private TMCLegsWidget tmcLegsWidget;

    @FXML
    private TextField accountDetails;

    @FXML
    private TextField accountName;

    @FXML
    private TextField accountNumber;

    @FXML
    private TextField boInstruction;

    @FXML
    private Node buttonPane;

    @FXML
    private Button cancelButton;

    @FXML
    private Button clearButton;

    @FXML
    private TextField cnoteComment;

    @FXML
    private TextField opInstruction;

    @FXML
    private TextField crossReference;

    @FXML
    private ComboBox<OrderMethodTypeProxy> orderMethod;

    @FXML
    private TextField placer;

    @FXML
    private TextField takenBy;

    @FXML
    private ComboBox<Order.ClientOrderType> orderType;

    @FXML
    private CheckBox bulkOrder;

    @FXML
    private PriceSpinner price;

    @FXML
    private CheckBox manualPriceOverride;

    @FXML
    private TextField srn;

    @FXML
    private Button submitPayButton;

    @FXML
    private Button submitReceiveButton;

    @FXML
    private DateTextField placedDateTime;

    @FXML
    private TextField units;

    @FXML
    private TextField shortSellQuantity;

    @FXML
    private ComboBox<Order.TimeValidityType> validity;

    @FXML
    private ComboBox<Order.OrderStyleType> orderOperation;

    @FXML
    private ComboBox<OrderDestinationTypeProxy> orderDestination;

    /**
     * Its selection listener sends each change to the presenter; destroy sets it to null, after
     * which the account methods can no longer be used.
     */
    private SuggestBox<AccountProxy> accountSuggestBox;

    private SuggestBox<UserProxy> takenBySuggestBox;

    private SuggestBox<String> placerSuggestBox;

    /**
     * Read only while the constructor runs, for permitted destinations and order types; this class
     * never refreshes the combo lists afterwards.
     */
    private final PermittedOrderTypesCache permittedOrderTypesCache;

    /**
     * Source of the three flags that remove order styles in configureOrderOperation.
     */
    private final AppContext appContext;

    // join point descriptors for the two woven "new Date()" calls
    private static JoinPoint.StaticPart initDateStaticPart;

    /**
     * Set once by initStaticParts and used only by clear().
     */
    private static JoinPoint.StaticPart clearDateStaticPart;

    static {
        // Runs when the class loads, so both static parts exist before the constructor or clear()
        // passes them to Factory.makeJP.
        initStaticParts();
    }

    /**
     * Guice injects the services. Only the cache and the app context are kept in fields; the rest
     * are passed straight to tmcLegsWidget.init.
     */
    @Inject
    public TMCOrderPadView(MarketData marketData, Provider<MessageBox> messageBoxProvider, ClientTradingService clientTradingService, PermittedOrderTypesCache permittedOrderTypesCache, Provider<ClientContext> clientContextProvider, InstrumentSubscriptionManager instrumentSubscriptionManager, InstrumentPriceDataSubscriptionManager instrumentPriceDataSubscriptionManager, ClientSettings clientSettings, PresenterFactory presenterFactory, AppContext appContext) {
        this.permittedOrderTypesCache = permittedOrderTypesCache;
        this.appContext = appContext;
        // The @FXML fields used below are filled by this binding, so it must run before any of
        // them is touched.
        Node ui = FXBinder.createAndBindUi(this);
        initWidget(ui);

        accountSuggestBox = new SuggestBoxBuilder<AccountProxy>(accountNumber).visibleSuggestions(15).popupSuggestionsDisplay().preferredListViewWidth(700).buildDisplay().build();
        accountSuggestBox.selectedObjectProperty().addListener(new ChangeListener<AccountProxy>() {
            @Override
            public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
                // Passes newValue unchanged on every selection change, null included, and leaves
                // it to the presenter to decide what the account fields show.
                getPresenter().configureAccountDetails(newValue);
            }
        });

        takenBySuggestBox = new SuggestBoxBuilder<UserProxy>(takenBy).visibleSuggestions(15).minimumNumberOfCharacters(1).build();

        // Differs from the takenBy box only in its String element type and forceSelection(false).
        placerSuggestBox = new SuggestBoxBuilder<String>(placer).visibleSuggestions(15).minimumNumberOfCharacters(1).forceSelection(false).build();

        // Each step fills one combo box and picks its default. clear() resets orderMethod,
        // orderType and validity to these same defaults, so a changed default must be changed in
        // both places.
        configureOrderMethod();
        configureOrderType();
        configureValidity();
        configureOrderOperation();
        configureOrderDestination();

        // Shows two-digit day, month and year with a 24-hour hour and minutes, and no seconds.
        placedDateTime.setDateFormat(new SimpleDateFormat("dd/MM/yy HH:mm"));
        // the current date is adjusted to server time by TimeProviderAspect
        JoinPoint initDatePoint = Factory.makeJP(initDateStaticPart, this, null);
        // The closure carries this view and the join point in its state. The result of
        // serverTimeOffsetDate is cast to Date, so the aspect must return a Date here.
        placedDateTime.setDateValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new TMCOrderPadView$InitDateClosure(new Object[] { this, initDatePoint }).linkClosureAndJoinPoint(4096)));

        // Called before the bindings below read the widget's debit and credit properties.
        tmcLegsWidget.init(marketData, messageBoxProvider, clientTradingService, clientContextProvider, instrumentPriceDataSubscriptionManager, instrumentSubscriptionManager, clientSettings, presenterFactory);

        price.forTMC();
        manualPriceOverride.setTooltip(new Tooltip("Manual Price Override"));

        // Pay (DEBIT) is enabled only while the legs widget allows debits, and Receive (CREDIT)
        // only while it allows credits. Because the properties are bound, a direct setDisable on
        // these buttons fails while the binding holds.
        submitPayButton.disableProperty().bind(Bindings.not(tmcLegsWidget.debitEnabledProperty()));
        submitReceiveButton.disableProperty().bind(Bindings.not(tmcLegsWidget.creditEnabledProperty()));
    }

    private void configureOrderDestination() {
        // The TreeSet orders the three destinations by PRIORITY_COMPARATOR, and any two the
        // comparator ranks as equal would collapse into one entry.
        Set<OrderDestinationTypeProxy> tmcDestinationsSortedByPriority = new TreeSet<OrderDestinationTypeProxy>(OrderDestinationTypeProxy.PRIORITY_COMPARATOR);
        tmcDestinationsSortedByPriority.add(OrderDestinationTypeProxy.SOR);
        tmcDestinationsSortedByPriority.add(OrderDestinationTypeProxy.IRESS44);
        tmcDestinationsSortedByPriority.add(OrderDestinationTypeProxy.FIX_SERVICE);

        orderDestination.setConverter(new OrderDestinationTypeStringConverter());
        orderDestination.getItems().clear();
        // Keeps priority order but skips destinations missing from the permitted set. For example,
        // if only SOR and FIX_SERVICE are permitted, the list holds those two in comparator order.
        // If none is permitted, the list stays empty.
        for (OrderDestinationTypeProxy destination : tmcDestinationsSortedByPriority) {
            if (permittedOrderTypesCache.getData().getPermittedOrderDestinations().contains(destination)) {
                orderDestination.getItems().add(destination);
            }
        }
        // The default is the highest-priority permitted destination.
        orderDestination.getSelectionModel().selectFirst();
    }

    private void configureOrderMethod() {
        // Lists every method type, with PHONE as the default, matching clear().
        orderMethod.getItems().setAll(OrderMethodTypeProxy.values());
        // The raw StringConverter cast is what allows the shared EnumStringConverter to be set on
        // this typed combo box; the same cast is repeated for each enum combo.
        orderMethod.setConverter((StringConverter) new EnumStringConverter());
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
    }

    private void configureOrderType() {
        // Items are the order types the cache permits for SOR on ASX, fixed here whatever
        // destination is later picked. LIMIT is then set as the value even if it is not among
        // them.
        orderType.getItems().setAll(permittedOrderTypesCache.getData().onlyPermitted(OrderDestinationTypeProxy.SOR, ExchangeMarket.ASX, Order.ClientOrderType.LIMIT));
        orderType.setConverter((StringConverter) new EnumStringConverter());
        orderType.setValue(Order.ClientOrderType.LIMIT);
    }

    private void configureValidity() {
        // Offers only VALID_TMC_TYPES and defaults to GOOD_FOR_DAY, which clear() restores.
        validity.getItems().setAll(Order.TimeValidityType.VALID_TMC_TYPES);
        validity.setConverter((StringConverter) new EnumStringConverter());
        validity.setValue(Order.TimeValidityType.GOOD_FOR_DAY);
    }

    private void configureOrderOperation() {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
        // would throw UnsupportedOperationException.
        List<Order.OrderStyleType> orderStyleTypes = new ArrayList<Order.OrderStyleType>(Arrays.asList(Order.OrderStyleType.values()));

        // Each flag removes one working style. None of them removes STANDARD, so the default set
        // below always names a listed item.
        if (appContext.isOrderStyleAdviserWorkingDisabled()) {
            orderStyleTypes.remove(Order.OrderStyleType.ADVISER_WORKING);
        }

        if (appContext.isOrderStyleOperatorWorkingDisabled()) {
            orderStyleTypes.remove(Order.OrderStyleType.OPERATOR_WORKING);
        }

        if (appContext.isOrderStyleBackOfficeDisabled()) {
            orderStyleTypes.remove(Order.OrderStyleType.BACK_OFFICE);
        }

        orderOperation.getItems().setAll(orderStyleTypes);
        orderOperation.setConverter((StringConverter) new EnumStringConverter());
        orderOperation.setValue(Order.OrderStyleType.STANDARD);
    }

    /**
     * Puts the cursor in the account number field, where the account suggest box is attached.
     */
    public void initFocus() {
        accountNumber.requestFocus();
    }

    public void setAccountSearches(List<SuggestBoxSearchCategory<AccountProxy>> accountSearches) {
        accountSuggestBox.setSearches(accountSearches);
    }

    @Override
    public void setTakenBySearches(List<SuggestBoxSearchCategory<UserProxy>> takenBySearches) {
        takenBySuggestBox.setSearches(takenBySearches);
    }

    @Override
    public void setPlacerSearches(List<SuggestBoxSearchCategory<String>> placerSearches) {
        placerSuggestBox.setSearches(placerSearches);
    }

    public ObservableValue<AccountProxy> selectedAccountProperty() {
        return accountSuggestBox.selectedObjectProperty();
    }

    /**
     * The handlers below are the form's button actions. Receive sends CREDIT and Pay sends DEBIT,
     * the same pairing the constructor uses for the button bindings.
     */
    public void onCancel(ActionEvent event) {
        getPresenter().cancel();
    }

    public void onClear(ActionEvent event) {
        clear();
    }

    public void onSubmitReceive(ActionEvent event) {
        getPresenter().placeOrder(TransactionTypeProxy.CREDIT);
    }

    public void onSubmitPay(ActionEvent event) {
        getPresenter().placeOrder(TransactionTypeProxy.DEBIT);
    }

    public TextField getAccountDetails() {
        return accountDetails;
    }

    public TextField getAccountNumber() {
        return accountNumber;
    }

    public SuggestBox<AccountProxy> getAccountSuggestBox() {
        return accountSuggestBox;
    }

    public TextField getAccountName() {
        return accountName;
    }

    public PriceSpinner getPrice() {
        return price;
    }

    public TextField getUnits() {
        return units;
    }

    public TextField getShortSellQuantity() {
        return shortSellQuantity;
    }

    public ComboBox<Order.TimeValidityType> getValidity() {
        return validity;
    }

    public ComboBox<Order.ClientOrderType> getOrderType() {
        return orderType;
    }

    public CheckBox getBulkOrder() {
        return bulkOrder;
    }

    /**
     * Returns the suggest box's selected object, not the text typed in accountNumber.
     */
    public AccountProxy getAccount() {
        return accountSuggestBox.getSelectedObject();
    }

    @Override
    public UserProxy getTakenBy() {
        return takenBySuggestBox.getSelectedObject();
    }

    @Override
    public void setTakenBy(UserProxy takenBy) {
        // A null argument clears the selection; any other user is wrapped in a TakenBySuggestion
        // with a score of 0f.
        takenBySuggestBox.setSelectedSuggestion(takenBy == null ? null : new TakenBySuggestBoxSearch.TakenBySuggestion(takenBy, 0f));
    }

    public void setAccount(AccountProxy account) {
        // Same pattern as setTakenBy, wrapping the account in a BackOfficeAccountSuggestion with a
        // score of 0f.
        accountSuggestBox.setSelectedSuggestion(account == null ? null : new BackOfficeAccountSuggestion(account, 0f));
    }

    public TextField getBoInstruction() {
        return boInstruction;
    }

    public TextField getCnoteComment() {
        return cnoteComment;
    }

    public TextField getOpInstruction() {
        return opInstruction;
    }

    public TextField getCrossReference() {
        return crossReference;
    }

    @Override
    public TextField getPlacer() {
        return placer;
    }

    public TextField getSrn() {
        return srn;
    }

    public ComboBox<OrderMethodTypeProxy> getOrderMethod() {
        return orderMethod;
    }

    @Override
    public DateTextField getPlacedDateTime() {
        return placedDateTime;
    }

    public AdviceWidget getAdviceWidget() {
        return adviceWidget;
    }

    public SettlementWidget getSettlementWidget() {
        return settlementWidget;
    }

    public RegulatoryWidget getRegulatoryWidget() {
        return regulatoryWidget;
    }

    /**
     * The instrument box belongs to the legs widget; the view only passes it through.
     */
    public SuggestBox<InstrumentSearchResultProxy> getInstrumentSuggestBox() {
        return tmcLegsWidget.getInstrumentSuggestBox();
    }

    public ComboBox<Order.OrderStyleType> getOrderOperation() {
        return orderOperation;
    }

    /**
     * Hands the legs, transaction type and price unchanged to the legs widget, which owns leg
     * display.
     */
    public void setOrderLegs(ObservableList<OrderLeg> legs, Order.TransactionType transactionType, BigDecimal price) {
        tmcLegsWidget.setOrderLegs(legs, transactionType, price);
    }

    public List<OrderLegProxy> getOrderLegs() {
        return tmcLegsWidget.getOrderLegs();
    }

    public void setLegId(InstrumentId instrumentId) {
        tmcLegsWidget.setLegId(instrumentId);
    }

    /**
     * Releases the legs widget and all three suggest boxes, then drops the references. After this,
     * getAccount, setAccount, setTakenBy, clear and the search setters would dereference null.
     */
    public void destroy() {
        tmcLegsWidget.destroy();
        accountSuggestBox.destroy();
        takenBySuggestBox.destroy();
        placerSuggestBox.destroy();

        accountSuggestBox = null;
        takenBySuggestBox = null;
        placerSuggestBox = null;
    }

    public ComboBox<OrderDestinationTypeProxy> getOrderDestination() {
        return orderDestination;
    }

    @Override
    public ButtonState getButtonState() {
        // Builds a new ButtonState on each call, wrapping pay, receive, clear and cancel in that
        // order.
        return new ButtonState(submitPayButton, submitReceiveButton, clearButton, cancelButton);
    }

    /**
     * Resets the form to the constructor's defaults and stamps a fresh placed time. It leaves
     * orderOperation, orderDestination, shortSellQuantity, manualPriceOverride, takenBy, placer's
     * suggestion and the settlement and regulatory widgets unchanged.
     */
    public void clear() {
        accountDetails.setText("");
        accountName.setText("");
        accountNumber.setText("");
        boInstruction.setText("");
        cnoteComment.setText("");
        opInstruction.setText("");
        crossReference.setText("");
        orderMethod.setValue(OrderMethodTypeProxy.PHONE);
        placer.setText("");
        orderType.setValue(Order.ClientOrderType.LIMIT);
        price.setText("");
        srn.setText("");
        // Stamps the time the same way as the constructor, but with clearDateStaticPart and
        // ClearDateClosure, so the aspect sees a join point separate from the one used at
        // construction.
        JoinPoint clearDatePoint = Factory.makeJP(clearDateStaticPart, this, null);
        placedDateTime.setDateValue((Date) TimeProviderAspect.aspectOf().serverTimeOffsetDate(
                new TMCOrderPadView$ClearDateClosure(new Object[] { this, clearDatePoint }).linkClosureAndJoinPoint(4096)));
        units.setText("");
        validity.setValue(Order.TimeValidityType.GOOD_FOR_DAY);
        adviceWidget.clear();
        accountSuggestBox.clear();
        bulkOrder.setSelected(false);

        // The presenter is told last, once every field and leg has been reset.
        tmcLegsWidget.clearLegFields();
        getPresenter().clear();
    }

    public void setBulkOrderEnabled(boolean enabled) {
        // Inverts the flag because JavaFX exposes disable rather than enable.
        bulkOrder.setDisable(!enabled);
    }

    public void setShortSellEnabled(boolean enabled) {
        shortSellQuantity.setDisable(!enabled);
    }

    /**
     * Returns the local time as a plain new Date(); the view and join point parameters are not
     * used. InitDateClosure.run calls it.
     */
    static final Date createInitDate(TMCOrderPadView view, JoinPoint point) {
        return new Date();
    }

    /**
     * Same as createInitDate, reached through ClearDateClosure.run from clear().
     */
    static final Date createClearDate(TMCOrderPadView view, JoinPoint point) {
        return new Date();
    }

    /**
     * Builds both join point descriptions as constructor calls of java.util.Date from this class.
     * The two differ only in the last number passed to makeSJP.
     */
    private static void initStaticParts() {
        Factory factory = new Factory("TMCOrderPadView.java", TMCOrderPadView.class);
        initDateStaticPart = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 211);
        clearDateStaticPart = factory.makeSJP("constructor-call", factory.makeConstructorSig("1", "java.util.Date", "", "", ""), 464);
    }
}
