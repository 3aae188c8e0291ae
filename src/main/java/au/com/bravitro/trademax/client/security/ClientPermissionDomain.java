/*
 * Top-level groups for ClientPermission. Each constant names exactly one of these.
 */
package au.com.bravitro.trademax.client.security;

public enum ClientPermissionDomain {
    ADMIN,
    TRADE,
    DIRECT_MARKET_ACCESS,
    MARKET_DATA,
    ACCOUNT,
    ACCOUNT_MAINTENANCE,
    RISK,
    TELEMETRY,
}
