/*
 * Holds the three string properties that show an account's number, name and adviser;
 * BrokerPresenter binds them to the selected account and unbinds and blanks them on change or
 * stop.
 */
package au.com.bravitro.trademax.client.widget.broker;

import javafx.beans.property.StringProperty;

public class BrokerAccountView {

  private StringProperty accountNumber;
  private StringProperty adviser;
  private StringProperty accountName;

  /**
   * Arguments come as number, name, adviser, unlike the field order; all share one type, so a swap
   * still compiles.
   */
  public BrokerAccountView(StringProperty accountNumber, StringProperty accountName, StringProperty adviser) {
    this.accountNumber = accountNumber;
    this.adviser = adviser;
    this.accountName = accountName;
  }

  public StringProperty getAccountNumber() {
    return accountNumber;
  }

  public StringProperty getAdviser() {
    return adviser;
  }

  public StringProperty getAccountName() {
    return accountName;
  }
}
