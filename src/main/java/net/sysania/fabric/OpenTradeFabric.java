/*
 * Sets up the mod on the Fabric server side. It installs the Fabric services, runs the shared
 * block, menu and core initializers, and routes player block breaking through
 * OpenTrade.canDestroyBlock. It then registers every network payload codec. Client-to-server
 * payloads also get a receiver that passes the decoded payload and the sending player to the
 * handler stored under the payload's id in PayloadRegistry.SERVER_HANDLERS. Server-to-client
 * payloads only get their codec here; their receivers are wired in OpenTradeFabricClient.
 */
package net.sysania.fabric;

import java.util.function.BiConsumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.sysania.OpenTrade;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.fabric.platform.FabricServices;
import net.sysania.menu.OpenTradeMenus;
import net.sysania.net.BackToTradeChestPayload;
import net.sysania.net.BuyListingPayload;
import net.sysania.net.BuyOrdersSyncPayload;
import net.sysania.net.BuyUniqueStackPayload;
import net.sysania.net.CancelBuyOrderPayload;
import net.sysania.net.CancelStageListingPayload;
import net.sysania.net.ConvertChestPayload;
import net.sysania.net.ItemDetailPayload;
import net.sysania.net.ItemDetailRequestPayload;
import net.sysania.net.ItemUniqueStacksPayload;
import net.sysania.net.ListStagePayload;
import net.sysania.net.ListingsSyncPayload;
import net.sysania.net.MarketResultsPayload;
import net.sysania.net.OpenItemDetailPayload;
import net.sysania.net.OpenMarketPayload;
import net.sysania.net.PendingDeliverySyncPayload;
import net.sysania.net.PlaceBuyOrderPayload;
import net.sysania.net.SelectListingPayload;
import net.sysania.net.SetListingPayload;
import net.sysania.net.VillagerExecuteTradePayload;
import net.sysania.net.VillagerTradesSyncPayload;
import net.sysania.net.WalletActionPayload;
import net.sysania.net.WalletSyncPayload;
import net.sysania.platform.PayloadRegistry;
import net.sysania.platform.Services;

public class OpenTradeFabric implements ModInitializer {

    @SuppressWarnings("unchecked")
    @Override
    public void onInitialize() {
        // One FabricServices object fills both arguments of Services.init.
        FabricServices services = new FabricServices();
        Services.init(services, services);

        OpenTradeBlocks.init();
        OpenTradeMenus.init();
        OpenTrade.init();
        // A false answer refuses the break.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) ->
                !(player instanceof ServerPlayer sp) || OpenTrade.canDestroyBlock(sp, pos));

        // A payload type that has a codec but no entry in SERVER_HANDLERS still decodes on the
        // server, but nothing receives it.
        registerC2S(ConvertChestPayload.TYPE, ConvertChestPayload.STREAM_CODEC);
        registerC2S(SetListingPayload.TYPE, SetListingPayload.STREAM_CODEC);
        registerC2S(WalletActionPayload.TYPE, WalletActionPayload.STREAM_CODEC);
        registerC2S(OpenMarketPayload.TYPE, OpenMarketPayload.STREAM_CODEC);
        registerC2S(OpenItemDetailPayload.TYPE, OpenItemDetailPayload.STREAM_CODEC);
        registerC2S(BackToTradeChestPayload.TYPE, BackToTradeChestPayload.STREAM_CODEC);
        registerC2S(BuyListingPayload.TYPE, BuyListingPayload.STREAM_CODEC);
        registerC2S(ItemDetailRequestPayload.TYPE, ItemDetailRequestPayload.STREAM_CODEC);
        registerC2S(PlaceBuyOrderPayload.TYPE, PlaceBuyOrderPayload.STREAM_CODEC);
        registerC2S(CancelBuyOrderPayload.TYPE, CancelBuyOrderPayload.STREAM_CODEC);
        registerC2S(BuyUniqueStackPayload.TYPE, BuyUniqueStackPayload.STREAM_CODEC);
        registerC2S(SelectListingPayload.TYPE, SelectListingPayload.STREAM_CODEC);
        registerC2S(ListStagePayload.TYPE, ListStagePayload.STREAM_CODEC);
        registerC2S(CancelStageListingPayload.TYPE, CancelStageListingPayload.STREAM_CODEC);
        registerC2S(VillagerExecuteTradePayload.TYPE, VillagerExecuteTradePayload.STREAM_CODEC);

        // These payloads are only sent to clients, so the server needs only the codec to encode
        // them and attaches no receiver.
        registerS2C(WalletSyncPayload.TYPE, WalletSyncPayload.STREAM_CODEC);
        registerS2C(MarketResultsPayload.TYPE, MarketResultsPayload.STREAM_CODEC);
        registerS2C(PendingDeliverySyncPayload.TYPE, PendingDeliverySyncPayload.STREAM_CODEC);
        registerS2C(ListingsSyncPayload.TYPE, ListingsSyncPayload.STREAM_CODEC);
        registerS2C(ItemDetailPayload.TYPE, ItemDetailPayload.STREAM_CODEC);
        registerS2C(BuyOrdersSyncPayload.TYPE, BuyOrdersSyncPayload.STREAM_CODEC);
        registerS2C(ItemUniqueStacksPayload.TYPE, ItemUniqueStacksPayload.STREAM_CODEC);
        registerS2C(VillagerTradesSyncPayload.TYPE, VillagerTradesSyncPayload.STREAM_CODEC);
    }

    /**
     * The handler is looked up once, here, so a handler added to SERVER_HANDLERS after this call
     * is never wired to Fabric. For example, a BuyListingPayload sent by a player reaches
     * SERVER_HANDLERS.get(BuyListingPayload.TYPE.id()) together with that ServerPlayer.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void registerC2S(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec) {
        // The cast is unchecked; it holds only while the payload codec reads and writes a
        // FriendlyByteBuf or one of its supertypes.
        PayloadTypeRegistry.serverboundPlay().register(type, (StreamCodec<? super FriendlyByteBuf, T>) codec);
        BiConsumer<CustomPacketPayload, ServerPlayer> handler = PayloadRegistry.SERVER_HANDLERS.get(type.id());
        if (handler != null) {
            ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> handler.accept(payload, context.player()));
        }
    }

    /**
     * Registers only the clientbound codec, so the server can encode the payload when it sends it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void registerS2C(CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec) {
        PayloadTypeRegistry.clientboundPlay().register(type, (StreamCodec<? super FriendlyByteBuf, T>) codec);
    }
}
