package au.com.bravitro.trademax.client.domain.pims;

/**
 * The kind of holding a PIMS holdings scan looks for.
 */
public enum PimsHoldingTypeProxy {
    EQUITY, OPTION
}
