/*
 * Checks the wallet buttons that move emeralds between the inventory and the wallet, first on a
 * Trade Chest screen and then on the villager screen. The balance is kept in hundredths of an
 * emerald. openChest starts the server, joins a player and opens a Trade Chest beside them, and
 * both tests build on that state. The second test shows that withdrawals hand out only whole
 * emeralds and drop what a full inventory cannot take.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.client.screen.VillagerTradeScreen;
import net.sysania.data.WalletState;
import net.sysania.example.Host;

/** The wallet buttons on the Trade Chest and villager screens; then withdrawal rounding and overflow. */
class WalletTest {
    private Host host;
    private ServerPlayer a;

    /** Starts a server where the player opens a Trade Chest of their own. */
    private void openChest(Path game, String name) {
        host = Host.start("fabric", game);
        a = host.join(name, 0.5, 64, 0.5);
        BlockPos pos = new BlockPos(2, 64, 0);
        // Flag 3 both notifies neighbours and sends the change to clients, as in Minecraft's
        // setBlock.
        host.server.overworld().setBlock(pos, OpenTradeBlocks.TRADE_CHEST.defaultBlockState(), 3);
        host.use(a, pos);
    }

    @Test
    void depositAndWithdrawWithTheWalletButtons(@TempDir Path game) {
        openChest(game, "Fritz");
        WalletState wallets = WalletState.get(host.server);
        a.getInventory().setItem(0, new ItemStack(Items.EMERALD, 64));
        a.getInventory().setItem(1, new ItemStack(Items.EMERALD, 2));

        host.click("+64");
        assertEquals(2, a.getInventory().countItem(Items.EMERALD));
        // 64 emeralds become 64 × 100 = 6400 cents.
        assertEquals(6400, wallets.balance(a.getUUID()));
        assertTrue(host.shown().contains("64,00 Emeralds"), host.shown().toString());
        host.click("+1");
        host.click("+1");
        host.click("+1");
        // Only two emeralds were left, so the third +1 finds none and the balance stays at 6600.
        assertEquals(0, a.getInventory().countItem(Items.EMERALD));
        assertEquals(6600, wallets.balance(a.getUUID()));
        host.click("-64");
        assertEquals(64, a.getInventory().countItem(Items.EMERALD));
        assertEquals(200, wallets.balance(a.getUUID()));

        // The same buttons on the villager screen.
        host.screen().onClose();
        Villager villager = new Villager(host.server.overworld());
        villager.setPos(1.5, 64, 1.5);
        host.server.overworld().addFreshEntity(villager);
        villager.getOffers().add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BREAD, 3), 12, 1, 0.05f));
        host.startTrading(a, villager);
        assertInstanceOf(VillagerTradeScreen.class, host.screen());
        host.click("-1");
        // -1 takes 100 of the 200 cents and gives one emerald, so the inventory holds 64 + 1 = 65.
        assertEquals(65, a.getInventory().countItem(Items.EMERALD));
        host.click("+64");
        assertEquals(1, a.getInventory().countItem(Items.EMERALD));
        // +64 moves 64 of the 65 emeralds, so the balance is 100 + 6400 = 6500 cents.
        assertEquals(6500, wallets.balance(a.getUUID()));
        assertTrue(host.shown().contains("65,00 Emeralds"), host.shown().toString());
    }

    @Test
    void withdrawalsGiveWholeUnitsAndDropWhatDoesNotFit(@TempDir Path game) {
        openChest(game, "Greta");
        WalletState wallets = WalletState.get(host.server);

        wallets.set(a.getUUID(), 250);
        // Only two whole emeralds come out of 250 cents, and the 50 left stay in the wallet.
        host.click("-64");
        assertEquals(2, a.getInventory().countItem(Items.EMERALD));
        assertEquals(50, wallets.balance(a.getUUID()));
        // 50 cents make no whole emerald, so -1 changes nothing.
        host.click("-1");
        assertEquals(2, a.getInventory().countItem(Items.EMERALD));
        assertEquals(50, wallets.balance(a.getUUID()));

        // Fills all 36 main inventory slots so that no emerald can be added.
        for (int i = 0; i < 36; i++) a.getInventory().setItem(i, new ItemStack(Items.DIAMOND, 64));
        wallets.set(a.getUUID(), 300);
        host.click("-64");
        assertEquals(0, wallets.balance(a.getUUID()));
        assertEquals(1, a.dropped.size());
        // The three emeralds are dropped as one stack, and the wallet is emptied.
        assertTrue(ItemStack.matches(new ItemStack(Items.EMERALD, 3), a.dropped.get(0)));
    }
}
