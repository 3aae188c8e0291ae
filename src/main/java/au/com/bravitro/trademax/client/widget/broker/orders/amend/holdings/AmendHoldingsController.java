/*
 * Fills and saves the Holdings tab of an order amendment. prepareViewData asks the back-office
 * context for the account's nominee accounts and portfolios. Each request has a receiver that
 * loads its combo box and selects the entry whose id matches the order detail. It then calls fire
 * with a receiver that copies five holder-number text values and locks controls on a closed order.
 * saveView writes the selected ids and the five text fields back into the same order detail.
 */
package au.com.bravitro.trademax.client.widget.broker.orders.amend.holdings;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.broker.AWSOrderDetailProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerNomineeAccountProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerPortfolioProxy;
import au.com.bravitro.trademax.client.service.BrokerBackOfficeContext;
import au.com.bravitro.trademax.client.widget.broker.orders.amend.AmendOrderSubController;

import com.google.inject.Inject;

import java.util.List;

public class AmendHoldingsController extends AmendOrderSubController<AmendHoldingsView>
{
    @Inject
    public AmendHoldingsController(final AmendHoldingsView view)
    {
        super(view);
    }

    @Override
    public String getTitle()
    {
        return "Holdings";
    }

    @Override
    public void prepareViewData()
    {
        // Both lookups and the fire call below go through this one context instance taken from the
        // provider.
        BrokerBackOfficeContext context = getBrokerBackOfficeContextProvider().get();
        AccountIdProxy accountId = getBrokerContext().getAccountId();
        // Nominees and portfolios are looked up by the broker context's current account id, not by
        // a value held on the order detail.
        context.findNominee(accountId).to(new AbstractReceiver<List<BrokerNomineeAccountProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerNomineeAccountProxy> response)
            {
                fillNomineeSelect(response);
            }
        });

        context.findPortfolio(accountId).to(new AbstractReceiver<List<BrokerPortfolioProxy>>()
        {
            @Override
            public void onSuccess(List<BrokerPortfolioProxy> response)
            {
                fillPortfolioSelect(response);
            }
        });

        // The text fields and locks are applied in the receiver passed to fire, so they are set
        // only when that call reports success.
        context.fire(new AbstractReceiver<Void>()
        {
            @Override
            public void onSuccess(Void response)
            {
                fillHoldingsView();
            }
        });
    }

    private void fillHoldingsView()
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        boolean openOrder = !orderDetail.closedForAmendProperty().get();

        AmendHoldingsView view = getView();

        // On a closed order the five text fields become read-only but still show their values.
        view.hin.setEditable(openOrder);
        view.pin.setEditable(openOrder);
        view.sbn.setEditable(openOrder);
        view.srn.setEditable(openOrder);
        view.tetr.setEditable(openOrder);

        view.hin.setText(orderDetail.HINProperty().get());
        view.pin.setText(orderDetail.PINProperty().get());
        // The sbn field shows the order's IPN value, and saveView writes the sbn text back to IPN.
        view.sbn.setText(orderDetail.IPNProperty().get());
        view.srn.setText(orderDetail.SRNProperty().get());
        view.tetr.setText(orderDetail.TETRProperty().get());

        view.nominee.setDisable(!openOrder);
    }

    private void fillNomineeSelect(List<BrokerNomineeAccountProxy> nomineeList)
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        AmendHoldingsView view = getView();
        // setAll replaces any items from an earlier call, so preparing the tab again does not
        // duplicate nominees.
        view.nominee.getItems().setAll(nomineeList);

        String nomineeId = orderDetail.nomineeIdProperty().get();
        // Linear search for the first nominee whose id equals the stored id. Entries with a null
        // id are skipped. If the stored id is null or matches nothing, the selection is left as it
        // was. For example, stored id N2 among N1, N2, N3 selects the second entry and stops.
        for (BrokerNomineeAccountProxy nominee : nomineeList)
        {
            String id = nominee.nomineeIdProperty().get();
            if (id != null && id.equals(nomineeId))
            {
                view.nominee.setValue(nominee);
                break;
            }
        }
    }

    private void fillPortfolioSelect(List<BrokerPortfolioProxy> portfolioList)
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();
        AmendHoldingsView view = getView();
        view.portfolio.getItems().setAll(portfolioList);

        // Same matching as for nominees: the first portfolio with a non-null id equal to the
        // stored portfolio id is selected, otherwise nothing changes.
        String portfolioId = orderDetail.portfIdProperty().get();
        for (BrokerPortfolioProxy portfolio : portfolioList)
        {
            String id = portfolio.portIDProperty().get();
            if (id != null && id.equals(portfolioId))
            {
                view.portfolio.setValue(portfolio);
                break;
            }
        }
    }

    @Override
    public void saveView()
    {
        AWSOrderDetailProxy orderDetail = getOrderDetail();

        AmendHoldingsView view = getView();
        // An empty combo box stores null as the portfolio or nominee id rather than keeping the
        // previous id.
        BrokerPortfolioProxy selectedPortfolio = view.portfolio.getValue();
        orderDetail.portfIdProperty().set(selectedPortfolio != null ? selectedPortfolio.portIDProperty().get() : null);
        BrokerNomineeAccountProxy selectedNominee = view.nominee.getValue();
        orderDetail.nomineeIdProperty().set(selectedNominee != null ? selectedNominee.nomineeIdProperty().get() : null);
        orderDetail.HINProperty().set(view.hin.getText());
        orderDetail.PINProperty().set(view.pin.getText());
        orderDetail.SRNProperty().set(view.srn.getText());
        orderDetail.TETRProperty().set(view.tetr.getText());
        orderDetail.IPNProperty().set(view.sbn.getText());
    }
}
