/*
 * Static helpers for broker account addresses. One copies the registered address of an account
 * into a new BrokerAddressValidatorProxy in the layout that address check expects. The others
 * report whether the default (postal) address or the registered address differs between a working
 * copy and an original copy. The comparisons use a null-safe, case-sensitive string equality.
 */
package au.com.bravitro.trademax.client.widget.broker.account.maintenance;

import au.com.bravitro.trademax.client.domain.broker.BrokerAccountDataProxy;
import au.com.bravitro.trademax.client.domain.broker.BrokerAddressValidatorProxy;
import au.com.bravitro.trademax.client.domain.proxy.EntityProxy;

import com.google.common.base.Strings;

public class AddressUtil {

  public static BrokerAddressValidatorProxy buildChessAddressValidator(final BrokerAccountDataProxy accountDataProxy, String defPostCode) {
    final BrokerAddressValidatorProxy addressValidator = EntityProxy.createProxy(BrokerAddressValidatorProxy.class);

    addressValidator.addressLine1Property().set(accountDataProxy.regAddress1Property().get());
    addressValidator.addressLine2Property().set(accountDataProxy.regAddress2Property().get());
    addressValidator.addressLine3Property().set(accountDataProxy.regAddress3Property().get());
    addressValidator.addressLine4Property().set(accountDataProxy.regAddress4Property().get());
    addressValidator.addressLine5Property().set(accountDataProxy.regAddress5Property().get());

    // Line 6 is right-aligned to 22 characters, followed by the post code
    String paddedLine6 = Strings.padStart(Strings.nullToEmpty(accountDataProxy.regAddress6Property().get()).trim(),22, ' ');
    // For example, " PERTH WA " trims to "PERTH WA" (8 characters), is padded with 14 leading
    // spaces to 22, and then has "6000" appended, giving 26 characters. Text longer than 22
    // characters is not padded and not cut.
    String addressLine6 = paddedLine6 + defPostCode;
    addressValidator.addressLine6Property().set(addressLine6);

    return addressValidator;
  }

  public static boolean defAddressChanged(final BrokerAccountDataProxy working, final BrokerAccountDataProxy original) {
    boolean isEqual = true;
    // Each step ANDs with the previous result, so after the first difference the remaining fields
    // are not compared.
    if (original != null) {
      isEqual = isEqual(working.defAddress1Property().get(), original.defAddress1Property().get());
      isEqual = isEqual && isEqual(working.defAddress2Property().get(), original.defAddress2Property().get());
      isEqual = isEqual && isEqual(working.defAddress3Property().get(), original.defAddress3Property().get());
      isEqual = isEqual && isEqual(working.defAddress4Property().get(), original.defAddress4Property().get());
      isEqual = isEqual && isEqual(working.defPostcodeProperty().get(), original.defPostcodeProperty().get());
    }

    return !isEqual;
  }

  /**
   * Same contract as defAddressChanged, but over the six registered lines.
   */
  public static boolean regAddressChanged(final BrokerAccountDataProxy working, final BrokerAccountDataProxy original) {
    boolean isEqual = true;
    if (original != null) {
      isEqual = isEqual(working.regAddress1Property().get(), original.regAddress1Property().get());
      isEqual = isEqual && isEqual(working.regAddress2Property().get(), original.regAddress2Property().get());
      isEqual = isEqual && isEqual(working.regAddress3Property().get(), original.regAddress3Property().get());
      isEqual = isEqual && isEqual(working.regAddress4Property().get(), original.regAddress4Property().get());
      isEqual = isEqual && isEqual(working.regAddress5Property().get(), original.regAddress5Property().get());
      isEqual = isEqual && isEqual(working.regAddress6Property().get(), original.regAddress6Property().get());
      // The account name and title count as part of the registered address here, while no
      // registered postcode is compared.
      isEqual = isEqual && isEqual(working.accountNameProperty().get(), original.accountNameProperty().get());
      isEqual = isEqual && isEqual(working.accountTitleProperty().get(), original.accountTitleProperty().get());
    }

    return !isEqual;
  }

  /**
   * Two nulls are equal and null is not equal to "". Otherwise the comparison is exact, so "Main
   * St" and "MAIN ST" count as a change.
   */
  private static boolean isEqual(final String one, final String other) {
    if (one == null && other == null)
      return true;
    if (one == null || other == null)
      return false;
    if (one.compareTo(other) == 0)
      return true;

    return false;
  }
}
