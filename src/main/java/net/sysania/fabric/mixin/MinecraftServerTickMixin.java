/*
 * Calls OpenTrade.onServerTick at the end of every MinecraftServer.tickServer call, so the mod's
 * per-tick work runs once per server tick, after that tick's own work.
 */
package net.sysania.fabric.mixin;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.sysania.OpenTrade;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class MinecraftServerTickMixin {
    @Inject(method = "tickServer", at = @At("TAIL"))
    private void opentrade$tickServer(BooleanSupplier haveTime, CallbackInfo ci) {
        OpenTrade.onServerTick((MinecraftServer) (Object) this);
    }
}
