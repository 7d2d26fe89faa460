/*
 * Intercepts Merchant.openTradingScreen before it runs, so that OpenTradeNet.openVillagerTrading
 * gets the first chance to open a screen when a server player trades with an AbstractVillager.
 */
package net.sysania.fabric.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.sysania.net.OpenTradeNet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Merchant.class)
public interface MerchantOpenScreenMixin {
    @Inject(method = "openTradingScreen", at = @At("HEAD"), cancellable = true)
    private void opentrade$openTradingScreen(Player player, Component title, int villagerLevel, CallbackInfo ci) {
        if (!(player instanceof ServerPlayer sp)) return;
        if (!(this instanceof AbstractVillager villager)) return;
        // A true result cancels the vanilla trading screen; a false result, a non-server player or
        // any other Merchant lets the vanilla screen open as usual.
        if (OpenTradeNet.openVillagerTrading(villager, sp, title)) {
            ci.cancel();
        }
    }
}
