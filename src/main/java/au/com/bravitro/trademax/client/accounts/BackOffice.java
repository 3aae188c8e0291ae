/*
 * Back-office kinds, mapped one-to-one from protocol TCBackOfficeType values; any other protocol
 * value falls back to BROKER.
 */
package au.com.bravitro.trademax.client.accounts;

import com.dionglobal.trademax.client.protocol.TCBackOfficeType;

public enum BackOffice {
    BROKER,
    PIMS,
    SUMMIT,
    GBST,
    GENERIC;

    /**
     * A null argument throws NullPointerException at the switch.
     */
    public static BackOffice fromProto(TCBackOfficeType backOffice) {
        switch (backOffice) {
            case BROKER:  return BROKER;
            case PIMS:    return PIMS;
            case SUMMIT:  return SUMMIT;
            case GBST:    return GBST;
            case GENERIC: return GENERIC;
            default:      return BROKER;
        }
    }
}
