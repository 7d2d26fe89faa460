// Stand-in for NeoForge's HandlerThread (loader): only what Open Trade calls.
package net.neoforged.neoforge.network.registration;

/** Where a payload handler runs; one thread runs everything here, so both call the handler directly. */
public enum HandlerThread {
    MAIN, NETWORK
}
