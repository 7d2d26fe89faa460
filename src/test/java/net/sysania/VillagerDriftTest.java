/*
 * Buys bread from a villager three times at rising prices and then checks that the
 * VillagerPriceBook's raw bread price moves one cent per 24000-tick day toward an estimate and
 * stops there. The first test ticks a running world. The second uses later() to save, push the
 * saved GameTime ahead and restart. This shows that the day the book is first seen is only
 * recorded, and that a long gap moves the price 365 cents.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.sysania.client.screen.VillagerTradeScreen;
import net.sysania.data.TradeHistory;
import net.sysania.data.VillagerPriceBook;
import net.sysania.data.WalletState;
import net.sysania.example.Host;

/** The villager price book drifts one cent a game day toward the market estimate. */
class VillagerDriftTest {
    private static final String BREAD = "minecraft:bread";
    private static final String WHEAT = "minecraft:wheat";

    @Test
    void bookDriftsOneCentADayTowardItsEstimate(@TempDir Path game) {
        Host host = Host.start("fabric", game);
        ServerPlayer b = host.join("B", 0, 64, 0);
        buyBreadThrice(host, b);
        // A wheat sale at 8 cents, the value the wheat entry drifts to.
        TradeHistory.get(host.server).record(host.server, WHEAT, 8, 1);
        VillagerPriceBook book = VillagerPriceBook.get(host.server);
        // The buys cost 17, 18 and 19, leaving the raw price at 20 and the baseline at 17.
        assertEquals(20, book.raw(BREAD, 0));
        assertEquals(17, book.baseline(BREAD));

        // 23999 ticks is short of a day, so nothing moves until the next tick.
        host.tick(23999);
        assertEquals(20, book.raw(BREAD, 0));
        host.tick(1);
        assertEquals(19, book.raw(BREAD, 0));
        assertEquals(6, book.raw(WHEAT, 0)); // toward its last sale (0,08), not its baseline (0,05)
        // Two more days: bread goes 19, 18, 17 and wheat 6, 7, 8.
        host.tick(48000);
        assertEquals(17, book.raw(BREAD, 0));
        assertEquals(8, book.raw(WHEAT, 0));
        // A further day reaches neither past its target, so both stay put.
        host.tick(24000);
        assertEquals(17, book.raw(BREAD, 0));
        assertEquals(8, book.raw(WHEAT, 0));
    }

    @Test
    void driftStartsOnTheFirstDaySeenAndMovesAtMost365Cents(@TempDir Path game) throws IOException {
        // A world already five days old when the book is first seen: that day is only recorded.
        Host first = Host.start("fabric", game);
        Host host = later(first, game, 5);
        ServerPlayer b = host.join("C", 0, 64, 0);
        buyBreadThrice(host, b);
        VillagerPriceBook book = VillagerPriceBook.get(host.server);
        // The first tick after the restart only records the day, so bread stays at 20.
        host.tick(1);
        assertEquals(20, book.raw(BREAD, 0));
        host.tick(24000);
        assertEquals(19, book.raw(BREAD, 0));

        // Bread sells at 10,00 and the clock moves on 1000 days: the book rises 365 cents.
        TradeHistory.get(host.server).record(host.server, BREAD, 1000, 1);
        host = later(host, game, 1000);
        host.tick(1);
        assertEquals(19 + 365, VillagerPriceBook.get(host.server).raw(BREAD, 0));
    }

    private static void buyBreadThrice(Host host, ServerPlayer p) {
        WalletState.get(host.server).add(p.getUUID(), 500);
        Villager v = new Villager(p.level());
        v.setPos(1, 64, 0);
        p.level().addFreshEntity(v);
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.WHEAT, 20), Optional.empty(), new ItemStack(Items.EMERALD), 16, 0, 0f));
        v.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BREAD, 6), 16, 0, 0f));
        host.startTrading(p, v);
        // Row 1 is the bread offer, the second one added.
        double[] row = ((VillagerTradeScreen) host.screen()).visibleRowPoint(1);
        host.clickAt(row[0], row[1]);
        for (int i = 0; i < 3; i++) host.click("Buy");
        // 500 - 54 = 446 cents left after the three buys.
        assertEquals(500 - 17 - 18 - 19, WalletState.get(host.server).balance(p.getUUID()));
        host.screen().onClose();
    }

    /** Saves the world, moves its clock on by whole days (as time passing without the server would), starts it again. */
    private static Host later(Host host, Path game, int days) throws IOException {
        // Saving first makes blocks.json hold the current GameTime before it is edited.
        host.server.saveEverything();
        Path blocksFile = game.resolve("world/dimensions/minecraft/overworld/blocks.json");
        JsonObject root = JsonParser.parseString(Files.readString(blocksFile)).getAsJsonObject();
        // days × 24000L is done in long arithmetic; 5 days adds 120000 ticks.
        root.addProperty("GameTime", root.get("GameTime").getAsLong() + days * 24000L);
        Files.writeString(blocksFile, root.toString());
        return Host.start("fabric", game);
    }
}
