/*
 * Declares acknowledgement calls under the UserMessageFacade mapping, one for a single Integer
 * message id and one for a Set of ids; both return Void.
 */
package au.com.bravitro.trademax.client.service;

import au.com.bravitro.trademax.client.context.Request;
import au.com.bravitro.trademax.client.context.RequestContext;
import au.com.bravitro.trademax.client.context.ServiceMapping;

import java.util.Set;

@ServiceMapping("UserMessageFacade")
public interface UserMessageContext extends RequestContext {

    Request<Void> acknowledgeMessage(Integer userMessageId);

    Request<Void> acknowledgeMessages(Set<Integer> userMessageIds);

}
