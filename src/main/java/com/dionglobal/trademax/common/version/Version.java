package com.dionglobal.trademax.common.version;

/**
 * The client's version, from the jar manifest: Implementation-Version is the version shown to the
 * user, Specification-Version the protocol version sent at login for the server's compatibility
 * check. Run from classes (no manifest), the version is "development" and there is no compatible
 * version.
 */
public final class Version {

    private Version() {
    }

    public static String getVersion() {
        final String version = Version.class.getPackage().getImplementationVersion();
        return version != null ? version : "development";
    }

    public static String getCompatibleVersion() {
        return Version.class.getPackage().getSpecificationVersion();
    }
}
