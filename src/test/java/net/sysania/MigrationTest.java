/*
 * Writes save files in the old form into a temporary game directory: a wallet, a wheat buy order,
 * a bread sale and a Trade Chest block entity at version 1. It then starts the Fabric host and
 * checks that every money value comes back as the old number times 100. The same string must come
 * back after a restart, so a conversion that ran again on already converted data would fail the
 * test. Last, each data file must have been written back carrying a "V" of 2. state() folds all
 * four prices into one string so a single comparison covers them.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.*;
import net.sysania.example.Host;

/** Saves from before prices were in cents load migrated, once, and are written back in the new form. */
class MigrationTest {
    Host host;

    @Test
    void oldSavesMigrateOnce(@TempDir Path game) throws IOException {
        UUID alice = UUID.randomUUID();
        Path overworld = game.resolve("world/dimensions/minecraft/overworld");
        // The wallet holds 12 in the old unit; 12 × 100 gives the expected 1200.
        write(overworld.resolve("data/opentrade/wallets.json"), "{'Wallets':{'" + alice + "':12}}");
        // The unit price of 1 becomes 100, while the quantity of 5 is not money and stays 5, hence
        // "100x5". This is the only order, so state() reads it with get(0).
        write(overworld.resolve("data/opentrade/buy_orders.json"), "{'Orders':[{'Id':'" + UUID.randomUUID() + "','Buyer':'" + alice
                + "','ItemKey':'minecraft:wheat','Sample':{'id':'minecraft:wheat','count':1},'UnitPrice':1,'QtyRemaining':5,"
                + "'DestChest':{'Dim':'minecraft:overworld','Pos':[2,64,0]},'Created':0}]}");
        // The bread sale priced 3 becomes 300, the third number in the expected string.
        write(overworld.resolve("data/opentrade/trade_history.json"), "{'History':{'minecraft:bread':[{'t':1,'p':3,'q':2}]}}");
        // The chest sits at the same position state() reads, and its slot 0 listing at 2 must
        // become 200.
        write(overworld.resolve("blocks.json"), "{'GameTime':0,'Blocks':[{'Pos':[2,64,0],'Block':'opentrade:trade_chest','Properties':{'facing':'EAST'},"
                + "'BlockEntity':{'Version':1,'Owner':'" + alice + "','Items':[{'Slot':0,'Stack':{'id':'minecraft:bread','count':4}}],"
                + "'Listings':[{'Slot':0,'Data':{'UnitPrice':2}}]}}]}");

        host = Host.start("fabric", game);
        assertEquals("1200 100x5 300 200", state(alice));
        // If loading converted the values a second time, 1200 would become 120000.
        host.restart();
        assertEquals("1200 100x5 300 200", state(alice));
        for (String f : List.of("wallets", "buy_orders", "trade_history"))
            assertTrue(Files.readString(overworld.resolve("data/opentrade/" + f + ".json")).contains("\"V\": 2"), f);
    }

    /** Alice's wallet, the order's price and quantity, the last bread sale's price and the chest's listing price. */
    private String state(UUID alice) {
        TradeChestBlockEntity be = (TradeChestBlockEntity) host.server.overworld().getBlockEntity(new BlockPos(2, 64, 0));
        var order = BuyOrderBook.get(host.server).all().get(0);
        return WalletState.get(host.server).balance(alice) + " " + order.unitPrice() + "x" + order.qtyRemaining() + " "
                + TradeHistory.get(host.server).lastSale("minecraft:bread").unitPrice() + " " + be.getListing(0).unitPrice();
    }

    private static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        // Single quotes in the literals become double quotes here, so no value written this way
        // may itself contain an apostrophe.
        Files.writeString(file, json.replace('\'', '"'));
    }
}
