package au.com.bravitro.trademax.client.domain.types;

/**
 * The back office system an account, branch, adviser code or organisation belongs to.
 */
public enum AccountSourceProxy {
    BROKER("Broker"),
    DCA("DCA"),
    GENERIC("Generic"),
    PIMS_DCA("PIMS DCA"),
    PIMS_SHARES("PIMS Shares"),
    SHARES("Shares"),
    SUMMIT("Summit");

    private final String displayName;

    AccountSourceProxy(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
