/*
 * Holds the checks that every loader start must pass, and a helper that starts the Fabric host
 * with a given config. assertStarted checks that the trade chest block, block entity type and
 * three menus resolve in the registries to the mod's static fields. It also checks that both
 * payload directions have the expected type counts with a receiver for each type, that the
 * renderer and screens are registered, and that one server tick runs the delivery step.
 * startWithConfig answers what reading the config printed.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PayloadLoopback;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.data.DeliveryQueue;
import net.sysania.data.PendingDelivery;
import net.sysania.example.Host;
import net.sysania.menu.OpenTradeMenus;

/** What both loader starts must leave behind, and a start with a given config. */
final class StartTestSupport {
    private StartTestSupport() {}

    /** Writes opentrade.json, starts the Fabric host and reads the config; answers what reading it printed. */
    static String startWithConfig(Path game, String json) throws IOException {
        // The config is written before Host.start so the start finds it.
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/opentrade.json"), json);
        Host.start("fabric", game);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only output printed during currencyItem() is captured; finally restores standard output
        // even if that call throws.
        System.setOut(new PrintStream(out, true));
        try {
            OpenTradeConfig.currencyItem();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    static void assertStarted(Host host) {
        // One id names the block, its block entity type and the trade chest menu.
        Identifier id = Identifier.fromNamespaceAndPath("opentrade", "trade_chest");
        assertSame(OpenTradeBlocks.TRADE_CHEST, BuiltInRegistries.BLOCK.getValue(id));
        assertSame(OpenTradeBlocks.TRADE_CHEST_BE, BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id));
        assertSame(OpenTradeMenus.TRADE_CHEST, BuiltInRegistries.MENU.getValue(id));
        assertSame(OpenTradeMenus.MARKET, BuiltInRegistries.MENU.getValue(Identifier.fromNamespaceAndPath("opentrade", "market")));
        assertSame(OpenTradeMenus.VILLAGER_TRADE, BuiltInRegistries.MENU.getValue(Identifier.fromNamespaceAndPath("opentrade", "villager_trade")));
        // There are 15 serverbound and 8 clientbound payload types, and the next two checks need
        // the same key set in each receiver map.
        assertEquals(15, PayloadLoopback.SERVERBOUND.size());
        assertEquals(8, PayloadLoopback.CLIENTBOUND.size());
        assertEquals(PayloadLoopback.SERVERBOUND.keySet(), PayloadLoopback.SERVER_RECEIVERS.keySet());
        assertEquals(PayloadLoopback.CLIENTBOUND.keySet(), PayloadLoopback.CLIENT_RECEIVERS.keySet());
        assertNotNull(BlockEntityRenderers.get(OpenTradeBlocks.TRADE_CHEST_BE));
        assertNotNull(MenuScreens.getConstructor(OpenTradeMenus.TRADE_CHEST));
        assertNotNull(MenuScreens.getConstructor(OpenTradeMenus.MARKET));
        assertNotNull(MenuScreens.getConstructor(OpenTradeMenus.VILLAGER_TRADE));

        // A server tick runs the mod's tick: a due delivery to a chest that is gone reaches the buyer.
        ServerPlayer buyer = host.join("Buyer", 0, 64, 0);
        GlobalPos nowhere = GlobalPos.of(Level.OVERWORLD, new BlockPos(100, 64, 100));
        // Only the buyer and the 3 wheat matter here; every position is the same spot where
        // nothing was placed.
        DeliveryQueue.get(host.server).enqueue(new PendingDelivery(buyer.getUUID(), new ItemStack(Items.WHEAT, 3),
                0, nowhere, 0, nowhere, nowhere, 0));
        // One tick is enough for the delivery to reach the buyer's inventory.
        host.tick(1);
        assertEquals(3, buyer.getInventory().countItem(Items.WHEAT));
    }
}
