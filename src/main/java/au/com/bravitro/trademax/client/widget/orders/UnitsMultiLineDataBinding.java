/*
 * Combines six observable unit values into one UnitsMultiLineData, so that a single cell value
 * carries the current and pending quantities together. The binding listens to all six sources, and
 * any change to one of them marks it invalid. The next read then calls computeValue, which takes a
 * fresh snapshot of all six values. dispose detaches these listeners so the sources no longer hold
 * the binding.
 */
package au.com.bravitro.trademax.client.widget.orders;

import java.math.BigDecimal;

import javafx.beans.Observable;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class UnitsMultiLineDataBinding extends ObjectBinding<UnitsMultiLineData> {

  /**
   * Kept as fields because computeValue, dispose and getDependencies all need the same six
   * sources.
   */
  private final ObservableValue<BigDecimal> unitsProperty;
  private final ObservableValue<BigDecimal> displayedUnitsProperty;
  private final ObservableValue<Boolean> undisclosedProperty;
  private final ObservableValue<BigDecimal> pendingUnitsProperty;
  private final ObservableValue<BigDecimal> pendingDisplayedUnitsProperty;
  private final ObservableValue<Boolean> pendingUndisclosedProperty;

  public UnitsMultiLineDataBinding(ObservableValue<BigDecimal> unitsProperty,
                                   ObservableValue<BigDecimal> displayedUnitsProperty,
                                   ObservableValue<Boolean> undisclosedProperty,
                                   ObservableValue<BigDecimal> pendingUnitsProperty,
                                   ObservableValue<BigDecimal> pendingDisplayedUnitsProperty,
                                   ObservableValue<Boolean> pendingUndisclosedProperty) {

    this.unitsProperty = unitsProperty;
    this.displayedUnitsProperty = displayedUnitsProperty;
    this.undisclosedProperty = undisclosedProperty;
    this.pendingUnitsProperty = pendingUnitsProperty;
    this.pendingDisplayedUnitsProperty = pendingDisplayedUnitsProperty;
    this.pendingUndisclosedProperty = pendingUndisclosedProperty;

    // Registers this binding with each source. Without this step the value would be computed once
    // and never invalidated.
    super.bind(new Observable[]{unitsProperty,
                                displayedUnitsProperty,
                                undisclosedProperty,
                                pendingUnitsProperty,
                                pendingDisplayedUnitsProperty,
                                pendingUndisclosedProperty});
  }

  @Override
  public void dispose() {
    super.dispose();
    // Unbinds exactly the six sources passed to the constructor, so none of them stays registered
    // after disposal.
    super.unbind(new Observable[]{unitsProperty,
                                  displayedUnitsProperty,
                                  undisclosedProperty,
                                  pendingUnitsProperty,
                                  pendingDisplayedUnitsProperty,
                                  pendingUndisclosedProperty});
  }

  @Override
  public ObservableList<?> getDependencies() {
    // Builds a new list on every call, so edits to the returned list do not affect the binding.
    return FXCollections.observableArrayList(unitsProperty,
                                             displayedUnitsProperty,
                                             undisclosedProperty,
                                             pendingUnitsProperty,
                                             pendingDisplayedUnitsProperty,
                                             pendingUndisclosedProperty);
  }

  @Override
  protected UnitsMultiLineData computeValue() {
    // Creates a new snapshot object on each recompute, so every change produces a distinct object.
    // A null from any source passes straight through into the snapshot.
    return new UnitsMultiLineData(unitsProperty.getValue(),
                                  displayedUnitsProperty.getValue(),
                                  undisclosedProperty.getValue(),
                                  pendingUnitsProperty.getValue(),
                                  pendingDisplayedUnitsProperty.getValue(),
                                  pendingUndisclosedProperty.getValue());
  }
}
