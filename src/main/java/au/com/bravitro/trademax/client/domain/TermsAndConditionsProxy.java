/*
 * Exposes one terms and conditions document as two read-only strings: its name and its URL.
 */
package au.com.bravitro.trademax.client.domain;

public interface TermsAndConditionsProxy extends BaseEntityProxy {
    String getName();
    String getUrl();
}
