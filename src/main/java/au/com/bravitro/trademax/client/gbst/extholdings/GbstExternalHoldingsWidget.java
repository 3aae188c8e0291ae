/*
 * Wraps an external holdings widget so that it follows the account chosen through the base account
 * widget. The event bus, token factory and context provider go to the superclass, and the wrapped
 * widget becomes the node that is shown. On each selection, the account id is copied into that
 * widget.
 */
package au.com.bravitro.trademax.client.gbst.extholdings;

import au.com.bravitro.trademax.client.context.RequestTokenFactory;
import au.com.bravitro.trademax.client.gbst.GbstAccountWidget;
import au.com.bravitro.trademax.client.gbst.GbstContext;
import au.com.bravitro.trademax.client.widget.external.portfolio.ExternalHoldingWidget;

import com.google.common.eventbus.EventBus;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;

public class GbstExternalHoldingsWidget extends GbstAccountWidget {

    private final ExternalHoldingWidget externalHoldingWidget;

    @Inject
    protected GbstExternalHoldingsWidget(@Named("GbstEventBus") EventBus eventBus, RequestTokenFactory requestTokenFactory,
            Provider<GbstContext> gbstContextProvider, @Named("GbstExternalHoldingWidget") ExternalHoldingWidget externalHoldingWidget) {

        super(eventBus, requestTokenFactory, gbstContextProvider);
        this.externalHoldingWidget = externalHoldingWidget;

        setNode(externalHoldingWidget);
    }

    @Override
    protected void onAccountSelected() {
        // Setting the wrapped widget's id property is the only way this class passes the new
        // account on.
        externalHoldingWidget.accountIdProperty().set(getAccountId());
    }
}
