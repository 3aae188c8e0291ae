/*
 * Exposes a fast code: its code, name, account id, intermediary id and list of order placers.
 */
package au.com.bravitro.trademax.client.domain;

import java.util.List;

public interface InstoFastCodeProxy extends BaseEntityProxy {
    String getCode();
    String getName();
    AccountIdProxy getAccountId();
    String getIntermediaryId();
    List<InstoFastCodeOrderPlacerProxy> getOrderPlacers();
}
