/*
 * Loads and caches order pad settings per organisation in one shared instance. These settings are
 * brokerage and admin fee scales, the placer copy flag, advice categories, natures of contact, the
 * no-advice default and the current user. On a miss, loadData takes fresh contexts from their
 * providers and queues every request on one Transaction. Each request's receiver fills one field
 * of a shared OrderPadData, and the transaction's own receiver stores that object and hands it to
 * the caller. On a hit, the caller's receiver is called at once with the cached object. clear()
 * empties the cache so the next load requests everything again.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.context.Transaction;
import au.com.bravitro.trademax.client.domain.AccountIdProxy;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadAdminFeeScaleProxy;
import au.com.bravitro.trademax.client.domain.orderpad.OrderPadBrokerageScaleProxy;
import au.com.bravitro.trademax.client.domain.types.AccountSourceProxy;
import au.com.bravitro.trademax.client.service.AdviceContext;
import au.com.bravitro.trademax.client.service.OrderPadContext;
import au.com.bravitro.trademax.client.service.SecurityContext;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches common orderpad data and does appropriate searching if not available
 */
@Singleton
public class OrderPadCache {
    private final Provider<OrderPadContext> orderPadContextProvider;
    private final Provider<AdviceContext> adviceContextProvider;
    private final Provider<SecurityContext> securityContextProvider;
    private final Provider<Transaction> transactionProvider;
    /**
     * Keyed through OrganisationIdProxy's equals and hashCode; HashMap allows a null key, so loads
     * with no organisation share one entry under null.
     */
    private final Map<OrganisationIdProxy, OrderPadData> orderPadDataByOrganisation;

    @Inject
    public OrderPadCache(Provider<OrderPadContext> orderPadContextProvider, Provider<AdviceContext> adviceContextProvider,
            Provider<SecurityContext> securityContextProvider, Provider<Transaction> transactionProvider) {
        this.orderPadContextProvider = orderPadContextProvider;
        this.adviceContextProvider = adviceContextProvider;
        this.securityContextProvider = securityContextProvider;
        this.transactionProvider = transactionProvider;
        this.orderPadDataByOrganisation = new HashMap<>(1);
    }

    public void clear() {
        orderPadDataByOrganisation.clear();
    }

    /**
     * Warms the cache for an organisation without anyone waiting on the result.
     */
    public void init(OrganisationIdProxy organisationId) {
        loadData(organisationId, null);
    }

    public void loadData(AccountIdProxy accountIdProxy, final Receiver<OrderPadData> receiver) {
        // A null account becomes a null organisation, which loads and caches data under the null
        // key.
        loadData((accountIdProxy != null) ? accountIdProxy.getOrganisationId() : null, receiver);
    }

    public void loadData(final OrganisationIdProxy organisationId, final Receiver<OrderPadData> receiver) {
        // Two misses for the same organisation before either completes each fire their own
        // transaction; whichever succeeds last replaces the cached entry.
        if (orderPadDataByOrganisation.get(organisationId) != null) {
            if (receiver != null) {
                // On the cached path the receiver gets onFire, then onSuccess; onComplete sits in
                // finally so it still runs if onSuccess throws.
                try {
                    receiver.onFire();
                    receiver.onSuccess(orderPadDataByOrganisation.get(organisationId));
                }
                finally {
                    receiver.onComplete();
                }
            }
        }
        else {
            final OrderPadData data = new OrderPadData();
            // Decides the SUMMIT-specific handling below; a null organisation gives a null source
            // and so takes the non-SUMMIT branches.
            final AccountSourceProxy accountSource = (organisationId != null) ? organisationId.getAccountSource() : null;

            final OrderPadContext orderPadContext = orderPadContextProvider.get();
            final SecurityContext securityContext = securityContextProvider.get();
            final AdviceContext adviceContext = adviceContextProvider.get();
            final Transaction transaction = transactionProvider.get();
            // All three contexts join the one transaction, so their queued requests complete
            // together when transaction.fire runs below.
            transaction.append(orderPadContext, securityContext, adviceContext);

            orderPadContext.getBrokerageCodes(organisationId).to(new AbstractReceiver<List<OrderPadBrokerageScaleProxy>>() {

                @Override
                public void onSuccess(List<OrderPadBrokerageScaleProxy> response) {
                    // For SUMMIT accounts, scales coded FLATAMT or FLATRATE, in any case, are
                    // dropped. For example, codes [STD, flatamt, FLATRATE] leave only STD; a scale
                    // with a null code is kept.
                    if (accountSource == AccountSourceProxy.SUMMIT) {
                        List<OrderPadBrokerageScaleProxy> list = new ArrayList<>(response.size());
                        for (OrderPadBrokerageScaleProxy e : response) {
                            String brokerageCode = e.brokerageCodeProperty().getValue();
                            if (!"FLATAMT".equalsIgnoreCase(brokerageCode) && !"FLATRATE".equalsIgnoreCase(brokerageCode)) {
                                list.add(e);
                            }
                        }
                        data.setBrokerageScales(list);
                    }
                    else {
                        data.setBrokerageScales(response);
                    }
                }
            });
            orderPadContext.getAdminFeeCodes(organisationId).to(new AbstractReceiver<List<OrderPadAdminFeeScaleProxy>>() {
                @Override
                public void onSuccess(List<OrderPadAdminFeeScaleProxy> response) {
                    // SUMMIT admin fees are used as returned; any other source gets a leading null
                    // entry, e.g. [A, B] becomes [null, A, B].
                    if (accountSource == AccountSourceProxy.SUMMIT) {
                        data.setAdminFeeScales(response);
                    }
                    else {
                        data.setAdminFeeScales(withNullItemFirst(response));
                    }
                }
            });
            orderPadContext.getCopyOrderPlacer(organisationId).to(new AbstractReceiver<Boolean>() {
                @Override
                public void onSuccess(Boolean response) {
                    // The setter takes a primitive boolean, so a null response would fail on
                    // unboxing with a NullPointerException.
                    data.setCopyOrderPlacer(response);
                }
            });
            adviceContext.getPersonalAdviceCategories(organisationId).to(new AbstractReceiver<List<PersonalAdviceCategoryProxy>>() {
                @Override
                public void onSuccess(List<PersonalAdviceCategoryProxy> response) {
                    data.setPersonalAdviceCategories(response);
                }
            });
            adviceContext.getGeneralAdviceCategories(organisationId).to(new AbstractReceiver<List<GeneralAdviceCategoryProxy>>() {
                @Override
                public void onSuccess(List<GeneralAdviceCategoryProxy> response) {
                    data.setGeneralAdviceCategories(response);
                }
            });
            adviceContext.getDisclosureCategories(organisationId).to(new AbstractReceiver<List<DisclosureCategoryProxy>>() {
                @Override
                public void onSuccess(List<DisclosureCategoryProxy> response) {
                    data.setDisclosureCategories(response);
                }
            });
            adviceContext.getActiveNaturesOfContact(organisationId).to(new AbstractReceiver<List<NatureOfContactProxy>>() {
                @Override
                public void onSuccess(List<NatureOfContactProxy> response) {
                    data.setNaturesOfContact(response);
                }
            });
            adviceContext.getDefaultNoAdviceGiven(organisationId).to(new AbstractReceiver<Boolean>() {
                @Override
                public void onSuccess(Boolean response) {
                    data.setDefaultNoAdviceGiven(response);
                }
            });
            securityContext.getCurrentUser().to(new AbstractReceiver<UserProxy>() {

                @Override
                public void onSuccess(UserProxy response) {
                    data.setTakenBy(response);
                }
            });

            // Data is cached only when the whole transaction succeeds; on failure nothing is
            // stored, and this code calls neither onSuccess nor onComplete on the caller's
            // receiver.
            transaction.fire(new AbstractReceiver<Void>() {
                @Override
                public void onSuccess(Void response) {
                    // Stored before notifying, so a load started from inside the receiver already
                    // finds the cached entry.
                    orderPadDataByOrganisation.put(organisationId, data);
                    if (receiver != null) {
                        try {
                            receiver.onSuccess(data);
                        }
                        finally {
                            receiver.onComplete();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns a new list one longer than the input with null at index 0; a null input stays null.
     */
    private static <T> List<T> withNullItemFirst(List<T> response) {
        if (response == null) {
            return null;
        }
        List<T> items = new ArrayList<>(response.size() + 1);
        items.add(null);
        items.addAll(response);
        return items;
    }

}
