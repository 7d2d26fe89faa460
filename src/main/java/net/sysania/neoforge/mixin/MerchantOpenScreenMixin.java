/*
 * Intercepts the start of Merchant.openTradingScreen. When a villager opens trading for a
 * server-side player, it passes the open to OpenTradeNet.openVillagerTrading. It cancels the
 * vanilla screen only when that call returns true. Other merchants, non-server players and false
 * results fall through to vanilla unchanged.
 */
package net.sysania.neoforge.mixin;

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
        // Only a ServerPlayer can be handed on, so calls with any other player return here and run
        // vanilla.
        if (!(player instanceof ServerPlayer sp)) return;

        if ((Object) this instanceof AbstractVillager villager) {
            // A false return leaves ci uncancelled, so the normal trading screen still opens.
            if (OpenTradeNet.openVillagerTrading(villager, sp, title)) ci.cancel();
        }
    }
}
