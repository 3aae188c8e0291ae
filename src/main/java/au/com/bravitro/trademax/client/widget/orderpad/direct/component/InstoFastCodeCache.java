/*
 * Keeps the insto fast codes in memory as a Guice singleton after the first successful fetch from
 * OrderPadContext. loadData serves the held list when present. Otherwise it fires
 * getInstoFastCodes and stores the response before passing it on. init starts that fetch with no
 * receiver so later callers can hit the cache. clear drops the list, so the next loadData fetches
 * again.
 */
package au.com.bravitro.trademax.client.widget.orderpad.direct.component;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.InstoFastCodeProxy;
import au.com.bravitro.trademax.client.service.OrderPadContext;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class InstoFastCodeCache {

  private final Provider<OrderPadContext> orderPadContextProvider;
  private List<InstoFastCodeProxy> instoFastCodes;

  @Inject
  public InstoFastCodeCache(Provider<OrderPadContext> orderPadContextProvider) {
    this.orderPadContextProvider = orderPadContextProvider;
  }

  public void clear() {
    this.instoFastCodes = null;
  }

  public void init() {
    // initialise, pre-load the data
    loadData(null);
  }

  public void loadData(final Receiver<List<InstoFastCodeProxy>> receiver) {
    // A cache hit calls the receiver at once, with onFire, onSuccess and onComplete. The fetch
    // path passes on onSuccess or onFailure, then onComplete.
    if (this.instoFastCodes != null) {
      if (receiver != null) {
        try {
          receiver.onFire();
          receiver.onSuccess(this.instoFastCodes);
        } finally {
          receiver.onComplete();
        }
      }
    } else {
      // While a fetch is pending the field is still null, so each loadData call made in that time
      // fires its own request, and the last response stored wins.
      OrderPadContext orderPadContext = orderPadContextProvider.get();
      orderPadContext.getInstoFastCodes().fire(new
          AbstractReceiver<List<InstoFastCodeProxy>>() {

            @Override
            public void onSuccess(List<InstoFastCodeProxy> response) {
              // Stored before the receiver runs, so a receiver that calls loadData again gets a
              // cache hit.
              InstoFastCodeCache.this.instoFastCodes = response;

              if (receiver != null) {
                try {
                  receiver.onSuccess(InstoFastCodeCache.this.instoFastCodes);
                } finally {
                  receiver.onComplete();
                }
              }
            }

            @Override
            public void onFailure(InvocationFailure failure) {
              if (receiver != null) {
                try {
                  receiver.onFailure(failure);
                } finally {
                  receiver.onComplete();
                }
              } else {
                // With no receiver to tell, the failure goes to the default handling of
                // AbstractReceiver.
                super.onFailure(failure);
              }
            }

          });
    }
  }

}
