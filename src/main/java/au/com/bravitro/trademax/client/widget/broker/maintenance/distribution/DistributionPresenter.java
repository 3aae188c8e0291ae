/*
 * Loads the distribution entries of the current broker account into the view's table and opens the
 * add/edit dialog presenter. start shows the view and then fetches, and reloadPresenterData
 * fetches again. After the dialog reports an update, the whole list is fetched again rather than
 * patched. Edits hand the dialog the result of EntityProxy.makeClone instead of the table's row
 * object.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.distribution;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDistributionProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;
import au.com.bravitro.trademax.client.security.ClientPermission;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.PresenterFactory;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import org.apache.shiro.SecurityUtils;

public class DistributionPresenter extends BrokerPresenter<DistributionView> {

   private final PresenterFactory presenterFactory;

  @Inject
  public DistributionPresenter(final DistributionView view, final BrokerContext brokerContext, final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider,
                               final PresenterFactory presenterFactory) {
    super(view, brokerContext, brokerBackOfficeContextProvider);
    this.presenterFactory = presenterFactory;
  }

  @Override
  public void start(final ViewDisplay viewDisplay) {
    // The view is shown before the request, so the table keeps its old or empty contents until the
    // response arrives.
    viewDisplay.display(getView());
    fetchAll(getAccountId());
  }

  @Override
  protected void reloadPresenterData() {
    fetchAll(getAccountId());
  }

  private void fetchAll(final AccountIdProxy accountId) {
    // With no account id no request is made and the table keeps its current rows.
    if (accountId != null) {
      getBackOfficeContext().findDistribution(accountId)
          .fire(new AbstractReceiver<List<BrokerAccountDistributionProxy>>(getWidgetProgress(), getView().asNode()) {
            @Override
            public void onSuccess(List<BrokerAccountDistributionProxy> response) {
              // setAll replaces every row, so repeated fetches never duplicate entries.
              getView().distributionTableView.getItems().setAll(response);
            }
          });
    }
  }

  public void addDistribution() {
     // Adding is the same path as editing, only with a null proxy.
     maintainDistribution(null);
  }

  private void maintainDistribution(BrokerAccountDistributionProxy communicationProxy) {
    // Without a loaded account no dialog opens. The callback ignores its argument and refetches by
    // account id, so the table shows what the server returns.
    if (getAccount() != null) {
      presenterFactory.getDistributionActionPresenter(communicationProxy, new DistributionActionCallback() {
        @Override
        public void distributionUpdated(BrokerAccountDistributionProxy distributionProxy) {
          fetchAll(getAccountId());
        }
      }).start(getView().asNode());
    }
  }

  public void editDistribution(BrokerAccountDistributionProxy communicationProxy) {
    // A null selection, as from the edit button with nothing selected, is ignored here.
    if(communicationProxy != null) {
      maintainDistribution(EntityProxy.makeClone(communicationProxy));
    }
  }

  @Override
  public void applyPermissions() {
    // Both buttons use the edit-distribution permission, the same one the view checks on its row
    // menu items.
    getView().addButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DISTRIBUTION));
    getView().editButton.setDisable(!SecurityUtils.getSubject().isPermitted(ClientPermission.ACCOUNT_EDIT_DISTRIBUTION));
  }

  /**
   * Implemented inline in maintainDistribution, where it only triggers a refetch.
   */
  public interface DistributionActionCallback {
    void distributionUpdated(BrokerAccountDistributionProxy distributionProxy);
  }
}
