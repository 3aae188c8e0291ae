/*
 * Exposes a market participant as two read-only strings: its id and its name.
 */
package au.com.bravitro.trademax.client.domain;

public interface MarketParticipantProxy extends BaseEntityProxy {
    String getParticipantId();
    String getParticipantName();
}
