/*
 * Checks the wealth snapshot written to world/opentrade/wealth.txt. Each claim owner's line holds
 * their wallet plus the value of items in chests on their claims, priced from trade history. The
 * test follows when the file is written. Nothing appears before tick 202, and an empty server's
 * scan that finds no change leaves the file alone. The file is not rewritten within the hour while
 * a player is online.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.*;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.sysania.data.*;
import net.sysania.example.Host;
import xaero.pac.common.server.api.OpenPACServerAPI;

/** Claimed chunks are scanned one a tick and wealth.txt lists each owner's wallet plus priced chests. */
class WealthSnapshotTest {
    @Test
    void wealthSnapshotOfClaimOwners(@TempDir Path game) throws IOException {
        Host host = Host.start("fabric", game);
        ServerPlayer a = host.join("Alice", 0.5, 64, 0.5);
        UUID stranger = UUID.randomUUID();
        Identifier overworld = Identifier.fromNamespaceAndPath("minecraft", "overworld");
        var claims = OpenPACServerAPI.get(host.server).getServerClaimsManager();
        claims.claim(a.getUUID(), overworld, 0, 0);
        // This owner never joins, so its line uses the UUID in place of a name.
        claims.claim(stranger, overworld, 5, 5);
        // (2, 64, 3) lies in chunk (0, 0), the joined player's claim.
        BlockPos pos = host.placeChest(host.server.overworld(), new BlockPos(2, 64, 3), Direction.EAST);
        ((ChestBlockEntity) host.server.overworld().getBlockEntity(pos)).setItem(4, new ItemStack(Items.WHEAT, 10));
        TradeHistory.get(host.server).record(host.server, "minecraft:wheat", 100, 1);
        WalletState.get(host.server).add(a.getUUID(), 500);
        Path file = game.resolve("world/opentrade/wealth.txt");

        host.tick(201);
        assertFalse(Files.exists(file));
        host.tick(1);
        List<String> lines = Files.readAllLines(file);
        assertEquals("# Open Trade — Wealth Snapshot", lines.get(0));
        assertTrue(lines.get(1).startsWith("# Updated: "));
        // 500 cents in the wallet plus 10 wheat at 100 cents each make 1500 cents, listed as 15.
        assertEquals(List.of("# Format: <name> <uuid> <wealth>", "", "Alice " + a.getUUID() + " 15", stranger + " " + stranger + " 0"),
                lines.subList(2, 6));

        // The server empties: one scan, nothing changed, so the file is left as it was.
        host.leave(a);
        host.tick(5);
        assertEquals(lines, Files.readAllLines(file));

        // Back online and richer: no new scan within the hour; the next empty server scans again.
        a = host.join("Alice", 0.5, 64, 0.5);
        WalletState.get(host.server).add(a.getUUID(), 500);
        host.tick(400);
        assertEquals(lines, Files.readAllLines(file));
        host.leave(a);
        host.tick(3);
        // The wallet has grown to 1000 cents, so the line becomes 10 + 10 = 20.
        assertEquals("Alice " + a.getUUID() + " 20", Files.readAllLines(file).get(4));
    }
}
