package au.com.bravitro.trademax.client.domain.types;

/**
 * The exercise style of an option.
 */
public enum OptionStyleProxy {
    AMERICAN, EUROPEAN
}
