/*
 * Exposes a named group as its name and the list of instrument codes it contains.
 */
package au.com.bravitro.trademax.client.domain;

import java.util.List;

public interface SecurityCodeGroupProxy extends BaseEntityProxy {
    String getName();
    List<InstrumentCodeProxy> getInstrumentCodes();
}
