package au.com.bravitro.trademax.client.domain.risk;

/**
 * The kind of collateral lodged against an account.
 */
public enum CollateralType {
    CASH, STOCK
}
