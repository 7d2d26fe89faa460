/*
 * Runs the shared client initializer and then wires receivers for the eight server-to-client
 * payloads. Each receiver looks up its handler in PayloadRegistry.CLIENT_HANDLERS by payload id
 * and passes it the decoded payload.
 */
package net.sysania.fabric;

import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.sysania.OpenTradeClient;
import net.sysania.net.BuyOrdersSyncPayload;
import net.sysania.net.ItemDetailPayload;
import net.sysania.net.ItemUniqueStacksPayload;
import net.sysania.net.ListingsSyncPayload;
import net.sysania.net.MarketResultsPayload;
import net.sysania.net.PendingDeliverySyncPayload;
import net.sysania.net.VillagerTradesSyncPayload;
import net.sysania.net.WalletSyncPayload;
import net.sysania.platform.PayloadRegistry;

public class OpenTradeFabricClient implements ClientModInitializer {

    @SuppressWarnings("unchecked")
    @Override
    public void onInitializeClient() {
        OpenTradeClient.init();

        // This list mirrors the registerS2C calls in OpenTradeFabric, so a new clientbound payload
        // needs an entry in both places to be both decoded and handled.
        registerS2CHandler(WalletSyncPayload.TYPE);
        registerS2CHandler(MarketResultsPayload.TYPE);
        registerS2CHandler(PendingDeliverySyncPayload.TYPE);
        registerS2CHandler(ListingsSyncPayload.TYPE);
        registerS2CHandler(ItemDetailPayload.TYPE);
        registerS2CHandler(BuyOrdersSyncPayload.TYPE);
        registerS2CHandler(ItemUniqueStacksPayload.TYPE);
        registerS2CHandler(VillagerTradesSyncPayload.TYPE);
    }

    /**
     * A type with no entry in CLIENT_HANDLERS at this point gets no receiver, and the handler
     * receives only the payload, not the networking context.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void registerS2CHandler(CustomPacketPayload.Type<T> type) {
        Consumer<CustomPacketPayload> handler = PayloadRegistry.CLIENT_HANDLERS.get(type.id());
        if (handler != null) {
            ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload));
        }
    }
}
