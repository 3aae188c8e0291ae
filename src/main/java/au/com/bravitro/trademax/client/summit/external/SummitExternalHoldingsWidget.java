/*
 * Fits an injected external-holdings widget into the Summit account widget base class. The inner
 * widget becomes this widget's displayed node. Whenever the base class calls onAccountSelected,
 * the account id from the base class is pushed into the inner widget's account id property.
 */
package au.com.bravitro.trademax.client.summit.external;

import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.summit.SummitAccountWidget;
import au.com.bravitro.trademax.client.summit.SummitContext;
import au.com.bravitro.trademax.client.widget.external.portfolio.ExternalHoldingWidget;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

/**
 * Summit External Holding Widget
 *
 */
public class SummitExternalHoldingsWidget extends SummitAccountWidget {

    private ExternalHoldingWidget externalHoldingWidget;

    /**
     * The event bus and the inner widget are both resolved by name through Guice, so bindings
     * named SummitEventBus and SummitExternalHoldingWidget must exist for injection to succeed.
     */
    @Inject
    public SummitExternalHoldingsWidget(@Named("SummitEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory, Provider<SummitContext> summitContextProvider,
            @Named("SummitExternalHoldingWidget") ExternalHoldingWidget externalHoldingWidget) {
        super(eventBus, requestTokenFactory, summitContextProvider);
        this.externalHoldingWidget = externalHoldingWidget;
        setNode(externalHoldingWidget);
    }

    @Override
    protected void onAccountSelected() {
        externalHoldingWidget.accountIdProperty().setValue(getAccountId());

    }

}
