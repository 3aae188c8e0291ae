package au.com.bravitro.trademax.client.domain.types;

/**
 * Whether an option leg opens or closes a position.
 */
public enum PositionTypeProxy {
    OPEN, CLOSE
}
