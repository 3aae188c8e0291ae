/*
 * Declares one call under the SecurityFacade mapping, getCurrentUser, which takes no arguments and
 * returns a Request typed to UserProxy.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;
import au.com.bravitro.trademax.client.domain.UserProxy;

@ServiceMapping("SecurityFacade")
public interface SecurityContext extends RequestContext {
    public Request<UserProxy> getCurrentUser();
}
