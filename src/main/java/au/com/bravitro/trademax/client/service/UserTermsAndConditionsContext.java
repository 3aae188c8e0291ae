/*
 * Declares terms-and-conditions calls under the UserTermsAndConditionsFacade mapping: a
 * parameterless check returning a response proxy, an update taking a List of
 * TermsAndConditionsProxy, and a read of the current terms in that same type.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.TermsAndConditionsProxy;
import au.com.bravitro.trademax.client.domain.UserTermsAndConditionsResponseProxy;

import java.util.List;

@ServiceMapping("UserTermsAndConditionsFacade")
public interface UserTermsAndConditionsContext extends RequestContext {

    Request<UserTermsAndConditionsResponseProxy> check();
    
    Request<Void> update(List<TermsAndConditionsProxy> termsAndConditions);
    
    Request<List<TermsAndConditionsProxy>> getCurrentTermsAndConditions();

}
