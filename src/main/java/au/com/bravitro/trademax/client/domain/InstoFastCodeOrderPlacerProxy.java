/*
 * Exposes one order placer of a fast code as its name and whether it is the default placer.
 */
package au.com.bravitro.trademax.client.domain;

public interface InstoFastCodeOrderPlacerProxy extends BaseEntityProxy {
    String getOrderPlacer();
    boolean isDefault();
}
