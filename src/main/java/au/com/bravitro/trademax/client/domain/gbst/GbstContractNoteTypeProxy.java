package au.com.bravitro.trademax.client.domain.gbst;

/**
 * The kind of a GBST contract note.
 */
public enum GbstContractNoteTypeProxy {
    EQUITY, OPTION
}
