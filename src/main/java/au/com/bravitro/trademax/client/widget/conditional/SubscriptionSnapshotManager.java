/*
 * Takes a one-off snapshot from a subscription manager. It subscribes to a key through a wrapping
 * subscriber that forwards each subscribed callback to the caller's subscriber and then schedules
 * its own unsubscribe.
 */
package au.com.bravitro.trademax.client.widget.conditional;

import au.com.bravitro.trademax.client.support.Disposable;
import au.com.bravitro.trademax.client.support.subscription.Subscriber;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionHandle;
import au.com.bravitro.trademax.client.support.subscription.SubscriptionManager;

import com.dionglobal.trademax.common.ref.Reference;

import javafx.application.Platform;

public class SubscriptionSnapshotManager {

	public <K, T extends Disposable> void snapshot(SubscriptionManager<K, T> subscriptionManager, K key,
			final Subscriber<K, T> subscriber) {
		final Reference<SubscriptionHandle> ref = new Reference<>();
		// The handle is kept in a Reference because the wrapper exists before subscribe returns
		// it.
		ref.set(subscriptionManager.subscribe(key, new Subscriber<K,T>() {
			
			@Override
			public void subscribed(K key, T t) {
				subscriber.subscribed(key, t);
				// The unsubscribe is deferred onto the FX thread, so it runs after the handle is
				// stored even when subscribe calls back synchronously. Callbacks that arrive
				// before it runs are still forwarded.
				Platform.runLater(new Runnable() {
					
					@Override
					public void run() {
						ref.get().unsubscribe();
					}
				});
			}
		}));
	}

}
