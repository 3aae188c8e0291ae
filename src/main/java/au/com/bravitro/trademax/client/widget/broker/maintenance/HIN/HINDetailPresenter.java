/*
 * Loads the HIN detail rows for the account id that the base presenter supplies, and shows them in
 * the view's table. start displays the view first and then fetches, and reloadPresenterData
 * fetches again through the same path.
 */
package au.com.bravitro.trademax.client.widget.broker.maintenance.HIN;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerHinDetailProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

public class HINDetailPresenter extends BrokerPresenter<HINDetailView> {

    @Inject
    public HINDetailPresenter(HINDetailView view, BrokerContext brokerContext,
                              Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        viewDisplay.display(getView());
        fetchAll(getAccountId());
    }

    @Override
    protected void reloadPresenterData() {
        fetchAll(getAccountId());
    }

    private void fetchAll(AccountIdProxy accountId) {

        // With no account id, nothing is requested and the table keeps whatever rows it already
        // holds.
        if (accountId != null) {
            getBackOfficeContext().findHINDetails(accountId).fire(new AbstractReceiver<List<BrokerHinDetailProxy>>(
                    getWidgetProgress(),
                    getView().asNode()) {
                @Override
                public void onSuccess(List<BrokerHinDetailProxy> response) {
                    // setAll replaces the table's rows instead of appending, so repeated reloads
                    // never stack duplicate entries.
                    getView().hinDetailTableView.getItems().setAll(response);
                }
            });
        }
    }
    @Override
    public void applyPermissions() {

    }

    public void showPortfolioTxnDetail(BrokerHinDetailProxy item) {
    }

    public void chessDetails(BrokerHinDetailProxy item) {
    }
}
