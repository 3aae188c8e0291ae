/*
 * Turns a batch request into the Request that runs it; Guice binds it to RequestFactoryImpl by
 * default.
 */
package au.com.bravitro.trademax.client.batch;

import au.com.bravitro.trademax.client.context.Request;

import com.google.inject.ImplementedBy;

@ImplementedBy(RequestFactoryImpl.class)
public interface RequestFactory {

    public Request getRequest(BatchRequest request);

}
