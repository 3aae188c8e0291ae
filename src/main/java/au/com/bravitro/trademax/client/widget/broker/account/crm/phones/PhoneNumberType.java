/*
 * Names the four phone fields the edit dialog can open focused on.
 */
package au.com.bravitro.trademax.client.widget.broker.account.crm.phones;

public enum PhoneNumberType {
    BUSINESS, HOME, MOBILE, FAX;
}
