/*
 * Wraps a stress test proxy as one table row and exposes running and lastRun properties for the
 * row's cells to observe. While the shared status map holds an entry under the proxy's id, both
 * properties are bound to that entry. Otherwise running is false and lastRun follows the proxy's
 * own lastRun property. A map listener switches between these two sources as entries for this id
 * are added or removed, and the constructor sets the starting source from the map's current
 * contents.
 */
package au.com.bravitro.trademax.client.widget.risk.shared;

import au.com.bravitro.trademax.client.domain.risk.StressTestBeanProxy;
import au.com.bravitro.trademax.client.marketdata.data.RiskStressTestStatus;
import au.com.bravitro.trademax.client.marketdata.data.RiskStressTestStatusMap;

import java.util.Date;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

public class StressTestTableRow {

    private final StressTestBeanProxy proxy;
    private final SimpleBooleanProperty running = new SimpleBooleanProperty();
    private final SimpleObjectProperty<Date> lastRun = new SimpleObjectProperty<>();

    public StressTestTableRow(RiskStressTestStatusMap stressTestStatusMap,
                              final StressTestBeanProxy proxy) {
        this.proxy = proxy;

        ObservableMap<Integer, RiskStressTestStatus> statuses =
                stressTestStatusMap.getStatuses();
        // The listener is added before the map is read below, so an entry that arrives after the
        // current state is taken is still picked up here rather than lost.
        statuses.addListener(
                new MapChangeListener<Integer, RiskStressTestStatus>() {
                    @Override
                    public void onChanged(Change<? extends Integer, ? extends RiskStressTestStatus> change) {
                        // Changes for other stress tests' ids are ignored; equals compares the
                        // boxed Integer ids by value.
                        if (change.getKey().equals(proxy.idProperty().getValue())) {
                            // Running must be unbound first because JavaFX refuses to set a bound
                            // property, and the removal branch below sets it directly.
                            running.unbind();
                            if (change.wasAdded()) {
                                //noinspection unchecked
                                running.bind(change.getValueAdded().runningProperty());
                                //noinspection unchecked
                                lastRun.bind(change.getValueAdded().lastRunProperty());
                            } else if (change.wasRemoved()) {
                                running.setValue(false);
                                // Binding an already bound JavaFX property drops its old binding,
                                // so lastRun stops following the removed status entry.
                                lastRun.bind(proxy.lastRunProperty());
                            }
                        }
                    }
                }
        );
        // Starting state: bind to an existing status entry if there is one, otherwise use the same
        // fallback as a removal.
        Integer id = proxy.idProperty().getValue();
        if (statuses.containsKey(id)) {
            RiskStressTestStatus riskStressTestStatus = statuses.get(id);
            running.bind(riskStressTestStatus.runningProperty());
            lastRun.bind(riskStressTestStatus.lastRunProperty());
        } else {
            running.setValue(false);
            lastRun.bind(proxy.lastRunProperty());
        }
    }

    public StressTestBeanProxy getProxy() {
        return proxy;
    }

    public ObservableBooleanValue runningProperty() {
        return running;
    }

    public ObservableValue<Date> lastRunProperty() {
        return lastRun;
    }

    public boolean isRunning() {
        return running.get();
    }

}
