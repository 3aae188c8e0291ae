/*
 * Immutable snapshot of six values: units, displayed units and the undisclosed flag, each paired
 * with its pending counterpart. It only stores and returns them.
 */
package au.com.bravitro.trademax.client.widget.orders;

import java.math.BigDecimal;

public class UnitsMultiLineData {

  private final BigDecimal units;
  private final BigDecimal displayedUnits;
  /**
   * Boxed Boolean, so null stays distinct from false. Any field may hold null, because the
   * constructor checks nothing.
   */
  private final Boolean undisclosed;
  private final BigDecimal pendingUnits;
  private final BigDecimal pendingDisplayedUnits;
  private final Boolean pendingUndisclosed;

  /**
   * Arguments are stored as given, in the same current-then-pending order that
   * UnitsMultiLineDataBinding passes them.
   */
  public UnitsMultiLineData(BigDecimal units,
                            BigDecimal displayedUnits,
                            Boolean undisclosed,
                            BigDecimal pendingUnits,
                            BigDecimal pendingDisplayedUnits,
                            Boolean pendingUndisclosed) {
    this.units = units;
    this.displayedUnits = displayedUnits;
    this.undisclosed = undisclosed;
    this.pendingUnits = pendingUnits;
    this.pendingDisplayedUnits = pendingDisplayedUnits;
    this.pendingUndisclosed = pendingUndisclosed;
  }

  public BigDecimal getUnits() {
    return units;
  }

  public BigDecimal getDisplayedUnits() {
    return displayedUnits;
  }

  public Boolean getUndisclosed() {
    return undisclosed;
  }

  public BigDecimal getPendingUnits() {
    return pendingUnits;
  }

  public BigDecimal getPendingDisplayedUnits() {
    return pendingDisplayedUnits;
  }

  public Boolean getPendingUndisclosed() {
    return pendingUndisclosed;
  }

}
