/*
 * Per-organisation cache of advice settings, loaded once through AdviceContext and then served
 * from memory. loadData answers a hit at once on the calling thread. On a miss it queues five
 * requests on one context and fires them together; when the batch succeeds it stores the filled
 * object and then notifies the caller. init preloads without a receiver, and clear() drops every
 * entry so the next load requests again.
 */
package au.com.bravitro.trademax.client.widget.advice;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.OrganisationIdProxy;
import au.com.bravitro.trademax.client.domain.advice.DisclosureCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.GeneralAdviceCategoryProxy;
import au.com.bravitro.trademax.client.domain.advice.NatureOfContactProxy;
import au.com.bravitro.trademax.client.domain.advice.PersonalAdviceCategoryProxy;
import au.com.bravitro.trademax.client.service.AdviceContext;
import au.com.bravitro.trademax.client.widget.orderpad.shared.OrderPadData;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class AdviceConfigCache {

	private final Provider<AdviceContext> adviceContextProvider;
	/**
	 * Keyed through OrganisationIdProxy's equals and hashCode; an entry is put only after a
	 * successful batch.
	 */
	private final Map<OrganisationIdProxy, AdviceConfigData> adviceConfigDataByOrgCode;

	@Inject
	public AdviceConfigCache(Provider<AdviceContext> adviceContextProvider) {
		super();
		this.adviceContextProvider = adviceContextProvider;
		this.adviceConfigDataByOrgCode = new HashMap<OrganisationIdProxy, AdviceConfigData>(1);
	}

	public void clear() {
		adviceConfigDataByOrgCode.clear();
	}

	public void init(OrganisationIdProxy organisationId) {
		loadData(organisationId, null);
	}

	/**
	 * A null receiver is allowed and only fills the cache. A receiver gets onSuccess and then
	 * onComplete, which sits in a finally so it runs even if onSuccess throws. Two calls for the
	 * same uncached organisation each send their own batch, and the later success replaces the
	 * earlier entry.
	 */
	public void loadData(final OrganisationIdProxy organisationId, final Receiver<AdviceConfigData> receiver) {
		if (adviceConfigDataByOrgCode.get(organisationId) != null) {
			if (receiver != null) {
				try {
					receiver.onSuccess(adviceConfigDataByOrgCode.get(organisationId));	
				}
				finally {
					receiver.onComplete();	
				}
			}
		}
		else {
			// Built as an OrderPadData yet stored in a map of AdviceConfigData, so OrderPadData
			// must be an AdviceConfigData subtype.
			final OrderPadData data = new OrderPadData();
			final AdviceContext adviceContext = adviceContextProvider.get();
			adviceContext.getPersonalAdviceCategories(organisationId).to(
					new AbstractReceiver<List<PersonalAdviceCategoryProxy>>() {
						@Override
						public void onSuccess(List<PersonalAdviceCategoryProxy> response) {
							data.setPersonalAdviceCategories(response);
						}
					});
			adviceContext.getGeneralAdviceCategories(organisationId).to(
					new AbstractReceiver<List<GeneralAdviceCategoryProxy>>() {
						@Override
						public void onSuccess(List<GeneralAdviceCategoryProxy> response) {
							data.setGeneralAdviceCategories(response);
						}
					});
			adviceContext.getDisclosureCategories(organisationId).to(
					new AbstractReceiver<List<DisclosureCategoryProxy>>() {
						@Override
						public void onSuccess(List<DisclosureCategoryProxy> response) {
							data.setDisclosureCategories(response);
						}
					});
			adviceContext.getActiveNaturesOfContact(organisationId).to(
					new AbstractReceiver<List<NatureOfContactProxy>>() {
						@Override
						public void onSuccess(List<NatureOfContactProxy> response) {
							data.setNaturesOfContact(response);
						}
					});
			adviceContext.getDefaultNoAdviceGiven(organisationId).to(
					new AbstractReceiver<Boolean>() {
						@Override
						public void onSuccess(Boolean response) {
							// The Boolean is unboxed into a boolean setter, so a null response
							// would throw NullPointerException.
							data.setDefaultNoAdviceGiven(response);
						}
					});
			// Only success is handled here. After a failure nothing is cached and this code does
			// not call the caller's receiver, so the next loadData for that organisation tries
			// again.
			adviceContext.fire(new AbstractReceiver<Void>() {
				@Override
				public void onSuccess(Void response) {
					adviceConfigDataByOrgCode.put(organisationId, data);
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
}
