package au.com.bravitro.trademax.client.domain.types;

/**
 * Who started the contact that advice was given in.
 */
public enum ContactInitiatedByTypeProxy {
    ADVISER, CLIENT
}
