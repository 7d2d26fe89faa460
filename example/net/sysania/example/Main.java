/*
 * Runs one trade end to end through Host: it wipes the loader's run folder, starts a server there,
 * joins two players and places a vanilla chest for each. The first player converts a chest and
 * lists. The second converts, deposits, opens the item and buys. The program then ticks until the
 * delivery reaches the buyer's chest and prints both wallets and the chest's contents.
 */
package net.sysania.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.sysania.block.TradeChestBlockEntity;
import net.sysania.data.WalletState;

/**
 * One short trade from start to end, on the loader given as the argument: A lists two bread at
 * 1,50 each, B buys both from B's own Trade Chest, and the delivery lands in B's chest.
 */
public final class Main {
    public static void main(String[] args) throws IOException {
        // With no argument the Fabric path runs; Host.start refuses any loader name other than
        // fabric or neoforge.
        String loader = args.length > 0 ? args[0] : "fabric";
        Path game = Path.of("run", loader);
        if (Files.exists(game)) {
            try (Stream<Path> files = Files.walk(game)) {
                // Reverse order puts every file before its parent folder, so each folder is
                // already empty when it is deleted and the world starts fresh.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Host host = Host.start(loader, game);
        ServerPlayer a = host.join("Alice", 0.5, 64, 0.5);
        ServerPlayer b = host.join("Bob", 20.5, 64, 0.5);
        BlockPos chestA = host.placeChest(host.server.overworld(), new BlockPos(2, 64, 0), Direction.EAST);
        BlockPos chestB = host.placeChest(host.server.overworld(), new BlockPos(22, 64, 0), Direction.WEST);

        // A converts a chest and lists two bread at 1,50.
        host.actAs(a);
        a.getInventory().setItem(0, new ItemStack(Items.BREAD, 2));
        host.use(a, chestA);
        host.click("Convert");
        show("A's Trade Chest", host);
        // listFromHotbar shift-clicks menu slot 55, which is hotbar slot 0, where the two bread
        // were just put.
        host.listFromHotbar("1,50");
        show("A's Trade Chest after listing", host);

        // B converts a chest, opens it again, deposits 64 emeralds and buys both bread.
        host.actAs(b);
        b.getInventory().setItem(0, new ItemStack(Items.EMERALD, 64));
        host.use(b, chestB);
        host.click("Convert");
        // Closing and using the chest again reopens it as a Trade Chest after the conversion.
        host.screen().onClose();
        host.use(b, chestB);
        host.click("+64");
        host.tick(2);
        show("B's Trade Chest", host);
        int left = host.screen().getGuiLeft(), top = host.screen().getGuiTop();
        // Clicks a point to the left of and above the container panel, measured from its top-left
        // corner; the screen shown next is the item detail.
        host.clickAt(left - 174 - 8 + 10, top - 52 - 4 + 36 + 5);
        host.tick(2);
        show("B's item detail", host);
        net.minecraft.client.Minecraft.getInstance().setShiftDown(true);
        // This click is made with shift held at a fixed offset on the detail screen, and it is the
        // purchase of both bread.
        host.clickAt(host.screen().getGuiLeft() + 16, host.screen().getGuiTop() + 142 + 9);
        net.minecraft.client.Minecraft.getInstance().setShiftDown(false);
        show("B's item detail after buying", host);

        TradeChestBlockEntity chest = (TradeChestBlockEntity) host.server.overworld().getBlockEntity(chestB);
        int ticks = 0;
        // Delivery takes time: the loop ticks until chest slot 0 holds bread and gives up after
        // 2000 ticks, so ticks reads 2000 if nothing arrived.
        while (!chest.getItem(0).is(Items.BREAD) && ticks < 2000) {
            host.tick(1);
            ticks++;
        }
        System.out.println("Delivery landed after " + ticks + " ticks.");
        WalletState wallets = WalletState.get(host.server);
        // Balances are in cents, so the listed price of 1,50 is 150.
        System.out.println("A's wallet: " + wallets.balance(a.getUUID()) + " cents");
        System.out.println("B's wallet: " + wallets.balance(b.getUUID()) + " cents");
        System.out.print("B's Trade Chest:");
        for (int i = 0; i < TradeChestBlockEntity.SIZE; i++) {
            if (!chest.getItem(i).isEmpty()) System.out.print(" [" + i + "] " + chest.getItem(i));
        }
        System.out.println();
        host.server.saveEverything();
    }

    private static void show(String title, Host host) {
        System.out.println("== " + title + " ==");
        for (String line : host.shown()) {
            if (!line.isBlank()) System.out.println("  " + line);
        }
    }
}
