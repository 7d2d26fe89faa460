// Stand-in for Minecraft's AbstractVillager (host API): a merchant entity.
package net.minecraft.world.entity.npc.villager;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractVillager extends LivingEntity implements Merchant {
    private final MerchantOffers offers = new MerchantOffers();
    @Nullable private Player tradingPlayer;
    private int unhappyCounter;

    protected AbstractVillager(Level level, String name) { super(level, UUID.randomUUID(), name); }

    @Override public MerchantOffers getOffers() { return offers; }
    @Override public void setTradingPlayer(@Nullable Player player) { tradingPlayer = player; }
    @Override @Nullable public Player getTradingPlayer() { return tradingPlayer; }
    /**
     * This stub only counts the use; the real villager also rewards trade experience.
     */
    @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
    /**
     * Empty in this stub; the real villager plays a yes or no sound here.
     */
    @Override public void notifyTradeUpdated(ItemStack stack) {}

    @Override public boolean stillValid(Player player) {
        return tradingPlayer == player && isAlive() && distanceToSqr(player) <= 16 * 16;
    }

    public void setUnhappyCounter(int ticks) { unhappyCounter = ticks; }
    public int getUnhappyCounter() { return unhappyCounter; }
}
