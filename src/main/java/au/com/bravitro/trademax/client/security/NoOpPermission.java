package au.com.bravitro.trademax.client.security;

import org.apache.shiro.authz.Permission;

/**
 * No-op permission objects which simply never implies anything.
 */
public class NoOpPermission implements Permission {
    /**
     * Shared instance. Because the constructor is private, this is the only one created in this
     * class.
     */
    public static Permission INSTANCE = new NoOpPermission();

    private NoOpPermission() {
    }

    @Override
    public boolean implies(Permission permission) {
        return false;
    }
}
