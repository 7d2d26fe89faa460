/*
 * Wires the mod into NeoForge. It sets up platform services, registers the trade chest block, its
 * block entity type and three menu types through deferred registers, and copies the registered
 * objects into shared static fields once common setup runs. It also routes server ticks, block
 * breaks and network payloads to shared code. Payload types and codecs are declared here, but each
 * received payload is dispatched by its type id through the PayloadRegistry maps, so the behaviour
 * lives in shared code. Client bootstrap is hooked only when running on the client distribution.
 */
package net.sysania.neoforge;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.sysania.OpenTrade;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.block.TradeChestBlock;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.menu.MarketMenu;
import net.sysania.menu.OpenTradeMenus;
import net.sysania.menu.TradeChestMenu;
import net.sysania.menu.VillagerTradeMenu;
import net.sysania.neoforge.platform.NeoForgeServices;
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

/**
 * The mod id here matches the namespace given to every deferred register below, so all registered
 * names fall under it.
 */
@Mod("opentrade")
public class OpenTradeNeoForge {
    public OpenTradeNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        NeoForgeServices services = new NeoForgeServices();
        // The single NeoForgeServices instance is passed as both arguments of Services.init.
        Services.init(services, services);

        DeferredRegister.Blocks blocks = DeferredRegister.createBlocks("opentrade");
        DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>> beTypes =
                DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "opentrade");
        DeferredRegister<MenuType<?>> menus =
                DeferredRegister.create(Registries.MENU, "opentrade");

        // The registry name handed to the supplier becomes the block's resource key on the copied
        // chest properties, so the block knows its own id when it is constructed.
        DeferredHolder<Block, TradeChestBlock> tradeChestBlock = blocks.register("trade_chest",
                rk -> new TradeChestBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CHEST)
                        .setId(ResourceKey.create(Registries.BLOCK, rk))));
        // Calling tradeChestBlock.get() inside the supplier delays the lookup until block entity
        // registration, after blocks are registered. The resulting type only accepts that one
        // block.
        DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
                net.minecraft.world.level.block.entity.BlockEntityType<TradeChestBlockEntity>> tradeChestBe =
                beTypes.register("trade_chest",
                        rk -> new net.minecraft.world.level.block.entity.BlockEntityType<>(
                                TradeChestBlockEntity::new, Set.of(tradeChestBlock.get())));
        // The trade chest and villager menus are built on the client through their client
        // factories. For VillagerTradeMenu, that factory gives a menu with no villager, whose
        // stillValid always returns true. The market menu uses its plain constructor instead.
        DeferredHolder<MenuType<?>, MenuType<TradeChestMenu>> tradeChestMenu = menus.register("trade_chest",
                rk -> new MenuType<>(TradeChestMenu::client, FeatureFlags.VANILLA_SET));
        DeferredHolder<MenuType<?>, MenuType<MarketMenu>> marketMenu = menus.register("market",
                rk -> new MenuType<>(MarketMenu::new, FeatureFlags.VANILLA_SET));
        DeferredHolder<MenuType<?>, MenuType<VillagerTradeMenu>> villagerTradeMenu = menus.register("villager_trade",
                rk -> new MenuType<>(VillagerTradeMenu::client, FeatureFlags.VANILLA_SET));

        // The holders above only resolve once their registers are attached to the mod bus, and
        // calling get() on an unattached holder fails.
        blocks.register(modEventBus);
        beTypes.register(modEventBus);
        menus.register(modEventBus);

        // The OpenTradeBlocks and OpenTradeMenus fields stay null until this queued work runs. For
        // example, constructing a VillagerTradeMenu before then would pass a null type to its
        // superclass.
        modEventBus.addListener(FMLCommonSetupEvent.class, e -> e.enqueueWork(() -> {
            OpenTradeBlocks.TRADE_CHEST = tradeChestBlock.get();
            OpenTradeBlocks.TRADE_CHEST_BE = tradeChestBe.get();
            OpenTradeMenus.TRADE_CHEST = tradeChestMenu.get();
            OpenTradeMenus.MARKET = marketMenu.get();
            OpenTradeMenus.VILLAGER_TRADE = villagerTradeMenu.get();
        }));

        // Runs after Services.init, so the services are already set when shared initialisation
        // starts.
        OpenTrade.init();

        // Payload registration is a mod-bus event, while ticks and block breaks are game-bus
        // events on NeoForge.EVENT_BUS.
        modEventBus.addListener(this::registerPayloads);
        // The Post phase fires after each server tick has been processed.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
                event -> OpenTrade.onServerTick(event.getServer()));
        // A refused break check cancels the break.
        NeoForge.EVENT_BUS.addListener(BlockEvent.BreakEvent.class, event -> {
            // Only breaks by a ServerPlayer are checked. Any other breaker, or a null player,
            // passes without cancellation.
            if (event.getPlayer() instanceof ServerPlayer sp && !OpenTrade.canDestroyBlock(sp, event.getPos())) event.setCanceled(true);
        });

        // The client bootstrap is reached only on the client distribution, so a dedicated server
        // never calls it.
        if (FMLEnvironment.getDist().isClient()) {
            OpenTradeNeoForgeClient.init(modEventBus);
        }
    }

    /**
     * The suppressions cover the generic handler maps that are looked up through raw payload types
     * below.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Protocol version "1"; every handler runs on the main thread.
        PayloadRegistrar reg = event.registrar("1").executesOn(HandlerThread.MAIN);

        // Every server-bound payload is decoded by its STREAM_CODEC and then passed to handleC2S
        // with the sending player. Adding a new payload needs both an entry here and a handler in
        // PayloadRegistry.SERVER_HANDLERS.
        reg.playToServer(ConvertChestPayload.TYPE, ConvertChestPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(SetListingPayload.TYPE, SetListingPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(WalletActionPayload.TYPE, WalletActionPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(OpenMarketPayload.TYPE, OpenMarketPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(OpenItemDetailPayload.TYPE, OpenItemDetailPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(BackToTradeChestPayload.TYPE, BackToTradeChestPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(BuyListingPayload.TYPE, BuyListingPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(ItemDetailRequestPayload.TYPE, ItemDetailRequestPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(PlaceBuyOrderPayload.TYPE, PlaceBuyOrderPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(CancelBuyOrderPayload.TYPE, CancelBuyOrderPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(BuyUniqueStackPayload.TYPE, BuyUniqueStackPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(SelectListingPayload.TYPE, SelectListingPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(ListStagePayload.TYPE, ListStagePayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(CancelStageListingPayload.TYPE, CancelStageListingPayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        reg.playToServer(VillagerExecuteTradePayload.TYPE, VillagerExecuteTradePayload.STREAM_CODEC,
                (payload, context) -> handleC2S(payload, context.player()));
        // Client-bound payloads ignore the context and go straight to handleS2C. A payload type
        // missing from this list cannot be received at all.
        reg.playToClient(WalletSyncPayload.TYPE, WalletSyncPayload.STREAM_CODEC,
                (payload, context) -> handleS2C(payload));
        reg.playToClient(MarketResultsPayload.TYPE, MarketResultsPayload.STREAM_CODEC,
                (payload, context) -> handleS2C(payload));
        reg.playToClient(PendingDeliverySyncPayload.TYPE, PendingDeliverySyncPayload.STREAM_CODEC,
                (payload, context) -> handleS2C(payload));
        reg.playToClient(ListingsSyncPayload.TYPE, ListingsSyncPayload.STREAM_CODEC,
                (payload, context) -> handleS2C(payload));
        reg.playToClient(ItemDetailPayload.TYPE, ItemDetailPayload.STREAM_CODEC,
                (payload, context) -> handleS2C(payload));
        reg.playToClient(BuyOrdersSyncPayload.TYPE, BuyOrdersSyncPayload.STREAM_CODEC,
                (payload, context) -> handleS2C(payload));
        reg.playToClient(ItemUniqueStacksPayload.TYPE, ItemUniqueStacksPayload.STREAM_CODEC,
                (payload, context) -> handleS2C(payload));
        reg.playToClient(VillagerTradesSyncPayload.TYPE, VillagerTradesSyncPayload.STREAM_CODEC,
                (payload, context) -> handleS2C(payload));
    }

    /**
     * Looks up the server handler by the payload's type id and calls it with the sending player.
     * The payload is dropped if the player is not a ServerPlayer, or if no handler is stored under
     * its id; no error is raised in either case.
     */
    private static void handleC2S(CustomPacketPayload payload, Player player) {
        if (player instanceof ServerPlayer sp) {
            java.util.function.BiConsumer<CustomPacketPayload, ServerPlayer> h =
                    PayloadRegistry.SERVER_HANDLERS.get(payload.type().id());
            if (h != null) h.accept(payload, sp);
        }
    }

    /**
     * Client dispatch has no player argument. A payload whose id has no entry in CLIENT_HANDLERS
     * is decoded and then ignored.
     */
    private static void handleS2C(CustomPacketPayload payload) {
        java.util.function.Consumer<CustomPacketPayload> h =
                PayloadRegistry.CLIENT_HANDLERS.get(payload.type().id());
        if (h != null) h.accept(payload);
    }
}
