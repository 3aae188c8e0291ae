/*
 * Keeps an external holdings widget pointed at the tab's current account, and only loads while the
 * tab is selected. onSelected pushes the account only when it differs from the one last pushed, so
 * reselecting the tab for the same account does nothing. onAccountChanged pushes at once if the
 * tab is selected; otherwise it clears both the remembered account and the widget's account.
 * lastAccountId is the only state, and only performSearch and clear write it.
 */
package au.com.bravitro.trademax.client.widget.pims.external;

import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.service.PimsContext;
import au.com.bravitro.trademax.client.widget.external.portfolio.ExternalHoldingWidget;
import au.com.bravitro.trademax.client.widget.orderpad.OrderPadPresenter;
import au.com.bravitro.trademax.client.widget.orderpad.tmc.TMCOrderPadPresenter;
import au.com.bravitro.trademax.client.widget.pims.PimsTabWidget;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

public class PimsExternalHoldingTab extends PimsTabWidget {

    /**
     * Account last pushed to the widget; null means nothing has been pushed since construction or
     * the last clear, which forces the next selection to push.
     */
    private AccountIdProxy lastAccountId;
    private ExternalHoldingWidget externalHoldingWidget;

    @Inject
    public PimsExternalHoldingTab(RequestTokenFactory requestTokenFactory, Provider<PimsContext> pimsContextProvider, Provider<OrderPadPresenter> orderPadPresenterProvider, @Named("PimsExternalHoldingWidget") ExternalHoldingWidget externalHoldingWidget, Provider<TMCOrderPadPresenter> tmcOrderPadPresenterProvider) {
        super(requestTokenFactory, pimsContextProvider, orderPadPresenterProvider, tmcOrderPadPresenterProvider, externalHoldingWidget);
        this.externalHoldingWidget = externalHoldingWidget;
    }

    @Override
    protected void onSelected() {
        // A null check comes first so that equals is never called on null; a null current account
        // with a null lastAccountId still pushes.
        if (lastAccountId == null || !lastAccountId.equals(getAccountId())) {
            performSearch();
        }
    }

    @Override
    protected void onAccountChanged() {
        if (isSelected()) {
            performSearch();
        } else {
            // Resetting lastAccountId here guarantees the tab reloads on its next selection, even
            // if the account switches back to the previous value before then.
            clear();
        }
    }

    // updates the account id bound to the widget
    private void performSearch() {
        AccountIdProxy accountId = getAccountId();
        lastAccountId = accountId;
        externalHoldingWidget.accountIdProperty().setValue(accountId);
    }

    /**
     * Clears the widget's account so a hidden tab does not keep showing the previous account's
     * holdings.
     */
    private void clear() {
        lastAccountId = null;
        externalHoldingWidget.accountIdProperty().setValue(null);
    }

}
