/*
 * Shows the username behind each user id in a table column, fetched asynchronously through the
 * OrderPadContext from the injected provider. getUserAsync answers from a cache, queues the caller
 * behind a fetch already running for that id, or starts a new findTakenByUser request. The result,
 * completion and failure of that request go to the first caller and then to each queued caller.
 * The cache, in-flight set and queues are static, so every factory and cell of this class shares
 * them.
 */
package au.com.bravitro.trademax.client.widget.conditional.cell;

import au.com.bravitro.trademax.client.context.AbstractReceiver;
import au.com.bravitro.trademax.client.context.Receiver;
import au.com.bravitro.trademax.client.domain.UserProxy;
import au.com.bravitro.trademax.client.service.OrderPadContext;

import com.dionglobal.trademax.shared.InvocationFailure;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.TimelineBuilder;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.util.Callback;
import javafx.util.Duration;

public class UserIdCellFactory<T> implements Callback<TableColumn<T, Integer>, TableCell<T, Integer>> {
    private final Provider<OrderPadContext> orderPadContextProvider;

    public UserIdCellFactory(Provider<OrderPadContext> orderPadContextProvider) {
        this.orderPadContextProvider = orderPadContextProvider;
    }

    @Override
    public TableCell<T, Integer> call(TableColumn<T, Integer> tIntegerTableColumn) {
        return new TableCell<T, Integer>() {
            @Override
            protected void updateItem(Integer userId, boolean empty) {
                super.updateItem(userId, empty);

                // A row with no item is shown blank, whatever the cell value.
                TableRow tableRow = getTableRow();
                Object rowItem = tableRow.getItem();
                if (rowItem == null) {
                    setText(null);
                } else if (userId == null) {
                    setText("SYSTEM");
                } else {
                    // The text is cleared first so a reused cell does not show the previous user
                    // while the lookup runs.
                    setText(null);
                    getUserAsync(userId, new AbstractReceiver<UserProxy>() {
                        @Override
                        public void onSuccess(UserProxy response) {
                            // Cells are reused as the table scrolls, so the name is applied only
                            // if the cell still holds the id it asked for. A null response leaves
                            // the cell blank.
                            if (response != null && Objects.equals(getItem(), userId)) {
                                setText(response.usernameProperty().getValue());
                            }
                        }
                    });
                }
            }
        };
    }

    // Some stuff to avoid multiple simultaneous concurrent fetches for the same user

    private static Set<Integer> inFlight = new HashSet<>();
    /**
     * Holds the callers waiting on a fetch already in flight, keyed by user id. An entry is added
     * only while the id is in inFlight and is removed in onComplete.
     */
    private static Map<Integer, List<Receiver<UserProxy>>> memoizers = new HashMap<>();
    /**
     * True when no clear timer is pending. The next lookup then starts a one-shot, one-minute
     * timer that empties the cache and sets this back to true.
     */
    private static boolean scheduleCacheClear = true;
    private static Map<Integer, UserProxy> cache = new HashMap<>();

    private void getUserAsync(final Integer userId, final Receiver<UserProxy> receiver) {
        if (scheduleCacheClear) {
            scheduleCacheClear = false;
            TimelineBuilder.create().keyFrames(new KeyFrame(Duration.minutes(1), new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    scheduleCacheClear = true;
                    cache.clear();
                }
            })).cycleCount(1).build().play();
        }

        // A cache hit answers synchronously with onSuccess only; no onComplete is sent on this
        // path.
        UserProxy cachedUser = cache.get(userId);
        if (cachedUser != null) {
            receiver.onSuccess(cachedUser);
            return;
        } else if (inFlight.contains(userId)) {
            List<Receiver<UserProxy>> receivers = memoizers.get(userId);
            if (receivers == null) {
                receivers = new ArrayList<>();
                memoizers.put(userId, receivers);
            }
            receivers.add(receiver);
            return;
        } else {
            inFlight.add(userId);
        }

        orderPadContextProvider.get().findTakenByUser(userId).fire(new AbstractReceiver<UserProxy>() {
            @Override
            public void onSuccess(UserProxy response) {
                if (response != null) {
                    // A response is stored only while a clear timer is pending; if the timer has
                    // already fired, the result is delivered but not cached.
                    if (!scheduleCacheClear) {
                        cache.put(userId, response);
                    }
                }

                // The caller that started the fetch is answered first, then each queued caller
                // with the same response.
                receiver.onSuccess(response);

                List<Receiver<UserProxy>> receivers = memoizers.get(userId);
                if (receivers != null) {
                    for (Receiver<UserProxy> receiver : receivers) {
                        receiver.onSuccess(response);
                    }
                }
            }

            @Override
            public void onComplete() {
                super.onComplete();
                // Removing the id from inFlight lets the next lookup start a new fetch. The queue
                // is dropped only after its receivers have received onComplete.
                inFlight.remove(userId);
                receiver.onComplete();

                List<Receiver<UserProxy>> receivers = memoizers.get(userId);
                if (receivers != null) {
                    for (Receiver<UserProxy> receiver : receivers) {
                        receiver.onComplete();
                    }
                    memoizers.remove(userId);
                }
            }

            @Override
            public void onFailure(InvocationFailure failure) {
                super.onFailure(failure);
                receiver.onFailure(failure);

                List<Receiver<UserProxy>> receivers = memoizers.get(userId);
                if (receivers != null) {
                    for (Receiver<UserProxy> receiver : receivers) {
                        receiver.onFailure(failure);
                    }
                }
            }
        });
    }
}
