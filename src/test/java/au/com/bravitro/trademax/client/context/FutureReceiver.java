/*
 * Turns the Receiver callbacks into two futures a test can block on with a timeout; onFire and
 * onComplete do nothing.
 */
package au.com.bravitro.trademax.client.context;

import com.dionglobal.trademax.shared.InvocationFailure;

import java.util.concurrent.CompletableFuture;

/** A receiver the tests wait on: the value of a call, or its failure. */
public final class FutureReceiver<T> implements Receiver<T> {
    public final CompletableFuture<T> result = new CompletableFuture<>();
    public final CompletableFuture<InvocationFailure> failure = new CompletableFuture<>();

    @Override
    public void onFire() {
    }

    @Override
    public void onSuccess(final T value) {
        // complete keeps only the first value, so a later call does not change what the test sees.
        result.complete(value);
    }

    @Override
    public void onFailure(final InvocationFailure invocationFailure) {
        failure.complete(invocationFailure);
    }

    @Override
    public void onComplete() {
    }
}
