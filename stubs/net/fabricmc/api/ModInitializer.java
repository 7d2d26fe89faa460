// Stand-in for Fabric Loader's ModInitializer (loader): only what Open Trade calls.
package net.fabricmc.api;

/** A {@code main} entrypoint of fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
