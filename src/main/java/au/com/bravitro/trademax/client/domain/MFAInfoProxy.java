/*
 * Exposes two read-only strings, a secret and a barcode, with no setters or properties.
 */
package au.com.bravitro.trademax.client.domain;

public interface MFAInfoProxy extends BaseEntityProxy {
    String getSecret();
    String getBarcode();
}
