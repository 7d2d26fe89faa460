package net.sysania.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.sysania.OpenTradeClient;

/**
 * Thin NeoForge client bootstrap: hooks the shared {@link OpenTradeClient#init()} into the
 * client setup event.
 */
public final class OpenTradeNeoForgeClient {
    /**
     * Static entry point only; no instances.
     */
    private OpenTradeNeoForgeClient() {}

    /** Called from the mod constructor, client dist only. */
    public static void init(IEventBus modEventBus) {
        // Listener is added to the mod bus, where client setup events fire.
        modEventBus.addListener(OpenTradeNeoForgeClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        OpenTradeClient.init();
    }
}
