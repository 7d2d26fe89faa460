// Stand-in for Fabric Loader's ClientModInitializer (loader): only what Open Trade calls.
package net.fabricmc.api;

/** A {@code client} entrypoint of fabric.mod.json. */
public interface ClientModInitializer {
    void onInitializeClient();
}
