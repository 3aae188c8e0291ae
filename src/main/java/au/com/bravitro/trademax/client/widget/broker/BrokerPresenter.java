package au.com.bravitro.trademax.client.widget.broker;

import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.AccountProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.AbstractFXPresenter;
import au.com.bravitro.trademax.client.support.fxmvp.FXView;
import au.com.bravitro.trademax.client.widget.TakesWidgetProgress;
import au.com.bravitro.trademax.client.widget.WidgetProgress;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;
import au.com.bravitro.trademax.client.widget.broker.maintenance.IBrokerUpdate;
import au.com.bravitro.trademax.client.widget.broker.search.AccountSearchPresenter;

import com.google.inject.Provider;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * super class for all broker presenters
 */
public abstract class BrokerPresenter <V extends FXView> extends AbstractFXPresenter<V> implements IBrokerUpdate,
        TakesWidgetProgress {
  protected final BrokerContext brokerContext;
  /**
   * Looked up through the provider on every getBackOfficeContext call rather than held as an
   * instance.
   */
  private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
  private AccountProxy account;
  protected BrokerAccountView brokerAccountView;
  protected WidgetProgress widgetProgress;
  // flag for whether the presenter is active or not
  private boolean active = true;
  private boolean singleAccountView = true;
  private final ChangeListener<AccountProxy> accountChangeListener = new ChangeListener<AccountProxy>() {
    @Override
    public void changed(ObservableValue<? extends AccountProxy> accountProperty, AccountProxy oldAccount,
                        AccountProxy account) {
      onAccountChange(account);
    }
  };

  /**
   * The listener is registered and applyPermissions runs before any subclass constructor body, so
   * overrides must not rely on subclass fields.
   */
  public BrokerPresenter(V view, BrokerContext brokerContext,
      Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
    super(view);
    this.brokerContext = brokerContext;
    this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
    this.account = brokerContext.getAccount();
    initAccountNumberChangeListener();
    applyPermissions();
  }

  public BrokerPresenter(V view, BrokerContext brokerContext,
      Provider<BrokerBackOfficeContext> backOfficeContextProvider, boolean singleAccountView) {
    this(view, brokerContext, backOfficeContextProvider);
    // Set after the delegated constructor, so applyPermissions still sees the default of true.
    this.singleAccountView = singleAccountView;
  }

  private void initAccountNumberChangeListener() {
    brokerContext.accountProperty()
        .addListener(accountChangeListener);
  }

  /**
   * Detaches from the shared context and blanks the bound fields, so a stopped presenter no longer
   * follows or shows the account.
   */
  @Override
  public void onStop() {
    super.onStop();
    brokerContext.accountProperty()
        .removeListener(accountChangeListener);
    if (brokerAccountView != null) {
      unbindAndClear(brokerAccountView.getAccountNumber());
      unbindAndClear(brokerAccountView.getAccountName());
      unbindAndClear(brokerAccountView.getAdviser());
    }
  }

  /**
   * Returns null when no account is selected.
   */
  protected AccountIdProxy getAccountId() {
    if (account != null) {
      return account.getAccountId();
    }
    return null;
  }

  /**
   * Get the current {@link AccountProxy} model
   * @return the {@link AccountProxy}
   */
  protected AccountProxy getAccount () {
    return account;
  }

  /**
   * Tell the presenter its active state. When set to active the presenter can
   * react to account number changes otherwise the internal {@link #account} is just updated
   *
   * @param active boolean flag for active status
   */
  public final void setActive(boolean active) {
    this.active = active;
    if (this.active) {
      activated();
    } else {
      deactivated();
    }
  }

  /**
   * Callback method invoked when the presenter is activated. ie it is now displaying to the user
   */
  protected void activated() {
  }

  /**
   * Callback method invoked when the presenter is deactivated. ie it is not being displayed to the user
   */
  protected void deactivated() {
  }
  
  /**
   * Apply an account number change. The {@link AccountProxy} model is updated and if the presenter is active
   * the presenter data is reloaded otherwise it is not.
   * @param accountProxy the new {@link AccountProxy} model
   */
  public void onAccountChange(AccountProxy accountProxy) {
    this.account = accountProxy;
    bindAccount();
    if (active) {
      reloadPresenterData();
    }
  }

  protected BrokerBackOfficeContext getBackOfficeContext() {
    return brokerBackOfficeContextProvider.get();
  }

  /**
   * Reloads even when the presenter is inactive, unlike onAccountChange.
   */
  public void refresh() {
    bindAccount();
    reloadPresenterData();
  }

  /**
   * Used to reload whatever data the presenter is responsible for
   */
  protected abstract void reloadPresenterData();

  /**
   * Clears the fields first, so a null account leaves them empty rather than showing the previous
   * account.
   */
  protected void bindAccount() {
    if (brokerAccountView != null) {
      unbindAndClear(brokerAccountView.getAccountNumber());
      unbindAndClear(brokerAccountView.getAccountName());
      unbindAndClear(brokerAccountView.getAdviser());
      if (account != null) {
        // Expects a non-null account to carry an account id and an adviser code id.
        brokerAccountView.getAccountNumber().bind(account.getAccountId().accountNumberProperty());
        brokerAccountView.getAccountName().bind(account.accountNameProperty());
        brokerAccountView.getAdviser().bind(account.getAdviserCodeId().adviserCodeProperty());
      }
    }
  }

  protected static void unbindAndClear(StringProperty property) {
    property.unbind();
    property.set("");
  }

  /**
   * A single-argument call resolves to the non-varargs overload above.
   */
  protected static void unbindAndClear(StringProperty... properties) {
    for (final StringProperty property : properties) {
      unbindAndClear(property);
    }
  }

  /**
   * Only the active presenter sets the search box mode, so hidden tabs cannot override it.
   */
  public void configureAccountView(AccountSearchPresenter accountSearchPresenter) {
    if (active) {
      accountSearchPresenter.showSearchBox(singleAccountView);
    }
  }

  public boolean isSingleAccountView() {
    return singleAccountView;
  }

  protected void setSingleAccountView(boolean singleAccountView) {
    this.singleAccountView = singleAccountView;
  }

  @Override
  public void setWidgetProgress(WidgetProgress widgetProgress) {
    this.widgetProgress = widgetProgress;
  }

  public WidgetProgress getWidgetProgress() {
    return widgetProgress;
  }

  /**
   * apply permissions specific to the subclass
   */
  @Override
  public void applyPermissions() {
  }

  protected boolean isActive() {
    return active;
  }

}
