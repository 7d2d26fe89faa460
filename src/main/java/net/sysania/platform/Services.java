/*
 * Holds the platform and network implementations in static fields; the getters return null until
 * init has run.
 */
package net.sysania.platform;

public final class Services {

    private static PlatformServices platform;
    private static NetworkServices network;

    private Services() {
    }

    /**
     * Calling this again replaces both implementations.
     */
    public static void init(PlatformServices platformServices, NetworkServices networkServices) {
        platform = platformServices;
        network = networkServices;
    }

    public static PlatformServices platform() {
        return platform;
    }

    public static NetworkServices network() {
        return network;
    }
}
