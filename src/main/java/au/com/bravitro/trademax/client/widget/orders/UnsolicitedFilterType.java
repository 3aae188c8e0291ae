package au.com.bravitro.trademax.client.widget.orders;

/**
 * Two modes: unsolicited orders shown alongside others, or shown alone.
 */
public enum UnsolicitedFilterType {

  /**
   * Include unsolicited orders
   */
  INCLUDE_UNSOLICITED,

  /**
   * Only unsolicited orders
   */
  UNSOLICITED_ONLY

}
