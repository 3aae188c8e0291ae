/*
 * Hosts the broker screen: an account suggest search, a title strip summarising the selected
 * account, and persistence of the selected tab and of table column orders. The constructor builds
 * the title strip, onInit loads saved column orders, and the view lifecycle then runs in a fixed
 * order. viewWillShow gets a new view and starts listening to the BrokerContext account,
 * viewDidShow restores the saved tab, and viewDidHide saves the tab, stops listening, destroys the
 * view and drops it. getNode therefore returns null outside a show and hide pair.
 * widgetContextWillSave copies the shared manager's orderings into the widget context.
 */
package au.com.bravitro.trademax.client.widget.broker;

import au.com.bravitro.trademax.client.TableColumnOrderManager;
import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.search.BackOfficeAccountSuggestBoxSearch;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BackOfficeAccountContext;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.listener.ListenerUtils;
import au.com.bravitro.trademax.client.support.listener.RemoveHandler;
import au.com.bravitro.trademax.client.support.suggest.SuggestBox;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxBuilder;
import au.com.bravitro.trademax.client.support.suggest.SuggestBoxSearchCategory;
import au.com.bravitro.trademax.client.widget.AbstractWidget;
import au.com.bravitro.trademax.client.widget.Widget;
import au.com.bravitro.trademax.client.widget.WidgetContext;
import au.com.bravitro.trademax.client.widget.WidgetType;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.search.AccountSearchPresenter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.apache.shiro.SecurityUtils;

public class BrokerWidget extends AbstractWidget {

  /**
   * Inline CSS set on each value label in the title strip, so values appear bold next to plain
   * titles.
   */
  private static final String BOLD_STYLE = "-fx-font-weight: bold;";

  private final AccountSearchPresenter accountSearchPresenter;

  /**
   * The current tab is stored in BrokerContext state as one of these constants on hide and cast
   * back to this type on show.
   */
  public enum BrokerTab {
    CRM,
    HOLDINGS,
    CNOTES,
    ORDERS,
    FINANCIALS,
    STATEMENTS,
    SETTLEMENTS,
    SCAN_DATABASE,
    DATA_MAINTENANCE,
    BULK_ORDER,
    NEW_ACCOUNT,
    PERFORMANCE,
    EXTERNAL_HOLDINGS
  }

  private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;

  private final Provider<BackOfficeAccountContext> backOfficeAccountContextProvider;

  private final Provider<BrokerWidgetView> brokerWidgetViewProvider;

  /**
   * Defaults to true; showContextSearch writes it and hasSearch reads it.
   */
  private volatile boolean showContextSearch = true;

  /**
   * Maps each text field passed to addContextSearch to the handle that removes its selection
   * listener, so contextSearchCleanup can detach it later using the same field.
   */
  private final HashMap<TextField, RemoveHandler> accountListenerRemoveCache = new HashMap<>();

  private final BrokerContext brokerContext;

  private final TableColumnOrderManager brokerTableColumnOrderManager;

  /**
   * Null until viewWillShow and set back to null by viewDidHide.
   */
  private BrokerWidgetView view;

  private HBox additionalTitleNode;

  /**
   * Rebuilds the title strip on each account change. It always clears the strip first, so a null
   * account leaves it empty. Otherwise five title and value pairs are added. Name, number and
   * adviser are filled at once from the proxy, while type and market stay empty until the account
   * data request returns.
   */
  private ChangeListener<AccountProxy> changeListener = new ChangeListener<AccountProxy>() {
    @Override
    public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
      additionalTitleNode.getChildren().clear();
      if (newValue != null) {
        Label accountTypeLabel = new Label();
        Label marketTypeLabel = new Label();
        additionalTitleNode.getChildren()
                .addAll(
                        createTitleCouple("Account", new Label(newValue.getAccountName())),
                        createTitleCouple("A/c Number", new Label(newValue.getAccountId().getAccountNumber())),
                        createTitleCouple("Adviser", new Label(newValue.getAdviserCodeId().getAdviserCode())),
                        createTitleCouple("A/c Type", accountTypeLabel),
                        createTitleCouple("Market Type", marketTypeLabel));
        // The receiver writes into the two labels created above. If the account changes before the
        // reply, the reply fills labels that the next rebuild has already removed.
        brokerBackOfficeContextProvider.get().findAccountData(newValue.getAccountId()).fire(new AbstractReceiver<BrokerAccountDataProxy>() {
          @Override
          public void onSuccess(BrokerAccountDataProxy brokerAccountData) {
            // Null data leaves both labels blank; getValueSafe turns a null property value into an
            // empty string.
            if (brokerAccountData != null) {
              accountTypeLabel.setText(brokerAccountData.accountTypeDescriptionProperty().getValueSafe());
              marketTypeLabel.setText(brokerAccountData.marketTypeProperty().getValueSafe());
            }
          }
        });
      }
    }
  };

  @Inject
  public BrokerWidget(final AccountSearchPresenter accountSearchPresenter,
      Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
      Provider<BackOfficeAccountContext> backOfficeAccountContextProvider,
      BrokerContext brokerContext,
      final Provider<BrokerWidgetView> brokerWidgetViewProvider,
      @Named ( "BrokerTableColumnOrderManager" ) final TableColumnOrderManager brokerTableColumnOrderManager) {
    super(WidgetType.WIDGET_BROKER);
    this.accountSearchPresenter = accountSearchPresenter;
    this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
    this.backOfficeAccountContextProvider = backOfficeAccountContextProvider;
    this.brokerWidgetViewProvider = brokerWidgetViewProvider;
    this.brokerContext = brokerContext;
    this.brokerTableColumnOrderManager = brokerTableColumnOrderManager;
    // The title node is built here rather than per view so that it outlives each view; the change
    // listener and getAdditionalTitleNode both expect it to be non-null.
    initAdditionalTitleNode();
    initWidget(null);
  }

  @Override
  protected void onInit(final WidgetContext context) {
    super.onInit(context);
    // Fills the shared manager from the widget context; widgetContextWillSave later writes the
    // orderings back under the same keys.
    brokerTableColumnOrderManager.loadColumnOrdering(context);
  }

  @Override
  public void viewWillShow() {
    // A fresh view is taken on every show because viewDidHide destroys the previous one.
    view = brokerWidgetViewProvider.get();
    // A ChangeListener fires only on later changes, not at attach time. The title strip therefore
    // keeps its last contents until the account changes again.
    brokerContext.accountProperty().addListener(changeListener);
  }

  @Override
  public void viewDidShow() {
    // Null on the first show, in which case the view keeps its default tab.
    BrokerTab selectedTab = (BrokerTab) brokerContext.getState(BrokerContext.SaveStateKey.BROKER_WIDGET_SELECTED_TAB);
    if (selectedTab != null) {
      view.setCurrentTab(selectedTab);
    }
  }

  @Override
  public Node getNode() {
    return view;
  }

  @Override
  public void viewDidHide() {
    // The tab must be read before the view is destroyed and nulled below.
    brokerContext.setState(BrokerContext.SaveStateKey.BROKER_WIDGET_SELECTED_TAB, view.getCurrentTab());
    brokerContext.accountProperty().removeListener(changeListener);
    view.destroy();
    view = null;
  }

  private void initAdditionalTitleNode() {
    // 15 px gap between title pairs and 15 px padding on the left and right.
    additionalTitleNode = new HBox(15.0);
    additionalTitleNode.setPadding(new Insets(0, 15, 0, 15));
    additionalTitleNode.setAlignment(Pos.CENTER_LEFT);
  }

  /**
   * Produces a "Title:" label followed by the bold value label, 5 px apart, for example "Adviser:"
   * then the adviser code.
   */
  private HBox createTitleCouple(String title, Label valueLabel) {
    Label titleLabel = new Label(title + ":");
    valueLabel.styleProperty().setValue(BOLD_STYLE);
    HBox hBox = new HBox(5, titleLabel, valueLabel);
    hBox.setAlignment(Pos.CENTER_LEFT);
    return hBox;
  }

  /**
   * The broker widget is fixed in place, so closing, splitting and changing it are all refused.
   */
  @Override
  public boolean canClose() {
    return false;
  }

  @Override
  public boolean canSplit() {
    return false;
  }

  @Override
  public boolean canChange() {
    return false;
  }

  @Override
  public Node getAdditionalTitleNode() {
    return additionalTitleNode;
  }

  @Override
  public boolean hasSearch() {
    return showContextSearch;
  }

  @Override
  public boolean hasHeaderSearch() {
    return false;
  }

  @Override
  public void addContextSearch(TextField textField, Widget.SearchCompleteCallback searchCompleteCallback) {
    // Searching starts after 2 typed characters. The popup sits 100 px left of the field, is 700
    // px wide and shows 15 suggestions.
    SuggestBox<AccountProxy> accountSuggestBox = new SuggestBoxBuilder(textField).minimumNumberOfCharacters(2)
            .popupSuggestionsDisplay()
            .offsetToAnchorX(-100d)
            .offsetToAnchorY(0d)
            .preferredListViewWidth(700d)
            .buildDisplay()
            .visibleSuggestions(15)
            .build();

    // Only non-null selections go to the account search presenter and then to the callback, so
    // clearing the box triggers nothing.
    final RemoveHandler accountListenerRemoveHandle = ListenerUtils.addListener(accountSuggestBox.selectedObjectProperty(),
            new ChangeListener<AccountProxy>() {
      @Override
      public void changed(ObservableValue<? extends AccountProxy> observableValue, AccountProxy oldValue, AccountProxy newValue) {
        if (newValue != null) {
          accountSearchPresenter.onAccountSelected(newValue);
          searchCompleteCallback.searchComplete();
        }
      }
    });

    BackOfficeAccountSuggestBoxSearch backOfficeAccountSuggestBoxSearch =
            new BackOfficeAccountSuggestBoxSearch(backOfficeAccountContextProvider);
    // Results are restricted to broker-source accounts and checked against account access
    // permission, under one "Accounts" category.
    backOfficeAccountSuggestBoxSearch.setUseAccountAccessPermission(true);
    backOfficeAccountSuggestBoxSearch.setRestrictedToAccountSources(Collections.singletonList(AccountSourceProxy.BROKER));
    accountSuggestBox.setSearches(Arrays.asList(
            new SuggestBoxSearchCategory<>("Accounts", backOfficeAccountSuggestBoxSearch, 15)));
    // A second call with the same field replaces the earlier handle in the map.
    accountListenerRemoveCache.put(textField, accountListenerRemoveHandle);
  }

  @Override
  public void contextSearchCleanup(TextField textField) {
    // Requires that addContextSearch ran earlier for this field; otherwise the lookup yields null
    // and remove() throws a NullPointerException.
    RemoveHandler accountListenerRemoveHandle = accountListenerRemoveCache.getOrDefault(textField, null);
    accountListenerRemoveHandle.remove();
  }

  @Override
  public void widgetContextWillSave() {
    // Walks all keys in the manager, 14 with the module's seeding. Only non-null orderings are
    // written, so a table with no ordering leaves its stored user data untouched.
    for (String orderKey : brokerTableColumnOrderManager.getColumnOrderKeys()) {
      String orderSpec = brokerTableColumnOrderManager.getColumnOrder(orderKey);
      if (orderSpec != null) {
        getContext().setUserData(orderKey, orderSpec);
      }
    }
  }

  public void showAdditionalTitleNode(boolean show) {
    // Changes visibility only; the account listener still rebuilds the content while it is hidden.
    additionalTitleNode.setVisible(show);
  }

  public void showContextSearch(boolean show) {
    showContextSearch = show;
  }

  protected BrokerContext getBrokerContext() {
    return brokerContext;
  }

  /**
   * Uses the current Shiro subject. The result is false only when all five permissions are denied;
   * any single one makes the widget accessible.
   */
  public static boolean isAccessibleToUser() {
    boolean isVisible = true;
    if (!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER) &&
            !SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_ACCOUNT_DATA) &&
            !SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_BULK_ORDER) &&
            !SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_IBROKER_CREATE_NEW_ACCOUNT) &&
            !SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_ACCESS_EXTERNAL_HOLDINGS)) {
      isVisible = false;
    }

    return isVisible;
  }

  @Override
  public String getSearchLabel() {
    // Label shown for the context search box.
    return "Accounts search";
  }
}
