package au.com.bravitro.trademax.client.domain.types;

/**
 * The contract note statuses a search covers.
 */
public enum CnoteStatusTypeProxy {
    ALL, PRINTED, UNPRINTED
}
