// Stand-in for NeoForge's Dist (loader): only what Open Trade calls.
package net.neoforged.api.distmarker;

/** Which side this game runs as. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
