/*
 * Runs the broker performance screen: start shows the view, and performSearch takes the criteria
 * gathered by the view, sends them to the back-office service and passes the reply back to the
 * view's setResponse. Every search first takes a request token, and the reply is applied only if
 * that token is still current. This keeps a slow earlier reply from overwriting the results of a
 * later search. reloadPresenterData does nothing here, so data reaches the view only through
 * performSearch.
 */
package au.com.bravitro.trademax.client.widget.broker.performance;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.RequestToken;
import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.domain.broker.BrokerCnoteProxy;
import au.com.bravitro.trademax.client.domain.pims.AdviserPerformanceProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.support.MessageBox;
import au.com.bravitro.trademax.client.support.fxmvp.ViewDisplay;
import au.com.bravitro.trademax.client.widget.broker.BrokerPresenter;
import au.com.bravitro.trademax.client.widget.broker.account.BrokerContext;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Date;
import java.util.List;

public class BrokerPerformancePresenter extends BrokerPresenter<BrokerPerformanceView> {

    /**
     * The provider's get() is called on every search, so each request uses whatever back-office
     * context the provider supplies at that moment.
     */
    private final Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider;
    private final RequestTokenFactory requestTokenFactory;

    @Inject
    public BrokerPerformancePresenter(BrokerPerformanceView view, BrokerContext brokerContext, Provider<BrokerBackOfficeContext> brokerBackOfficeContextProvider, RequestTokenFactory requestTokenFactory) {
        super(view, brokerContext, brokerBackOfficeContextProvider);
        this.brokerBackOfficeContextProvider = brokerBackOfficeContextProvider;
        this.requestTokenFactory = requestTokenFactory;
    }

    @Override
    protected void reloadPresenterData() {
        // Do nothing
    }

    @Override
    public void start(ViewDisplay viewDisplay) {
        viewDisplay.display(getView());
    }

    public void performSearch(List<String> adviserCodeStrings, Date fromDate, Date toDate, String sideString) {
        // The token is taken before the request is fired, so it marks this search as the newest
        // one at the moment of sending.
        final RequestToken token = requestTokenFactory.take();

        // sideString is null when the user picked "All". The receiver is given the widget progress
        // and the view node, so the request is tied to this screen.
        brokerBackOfficeContextProvider.get().getAdviserPerformance(adviserCodeStrings, fromDate, toDate, sideString).fire(new AbstractReceiver<AdviserPerformanceProxy<BrokerCnoteProxy>>(getWidgetProgress(), getView().asNode()) {

            @Override
            public void onSuccess(AdviserPerformanceProxy<BrokerCnoteProxy> response) {
                // A reply whose token is no longer current is dropped entirely: the view is not
                // updated and no message is shown.
                if (token.isCurrent()) {
                    getView().setResponse(response);
                    // When the moreResults flag is set, the totals cover the full result set but
                    // the table holds only the displayed subset, so the user is told about the
                    // difference.
                    if (response.moreResultsProperty().get()) {
                        new MessageBox().showMessage(getView().asNode(), "Info", "Totals represent all results, but only 1,000 are displayed in the table.");
                    }
                }
            }
        });
    }

}
