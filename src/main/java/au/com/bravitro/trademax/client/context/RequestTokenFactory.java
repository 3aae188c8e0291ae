/*
 * Hands out request tokens; Guice binds SequenceRequestTokenFactory by default.
 */
package au.com.bravitro.trademax.client.context;

import com.google.inject.ImplementedBy;

@ImplementedBy(SequenceRequestTokenFactory.class)
public interface RequestTokenFactory {
  RequestToken take();
}
