// Stand-in for FML's FMLEnvironment (loader): only what Open Trade calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side this game runs as: a client, since one local client runs in this JVM. */
public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static Dist getDist() {
        // Always CLIENT here, while FML reports the side the game really runs as.
        return Dist.CLIENT;
    }
}
