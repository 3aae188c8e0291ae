package au.com.bravitro.trademax.client.domain.types;

/**
 * The scrip line kinds a settlement search covers.
 */
public enum ScripLineTypeProxy {
    A, C, O, X
}
