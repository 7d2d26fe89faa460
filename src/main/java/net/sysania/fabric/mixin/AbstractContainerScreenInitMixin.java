/*
 * Adds the convert button to plain container screens. After AbstractContainerScreen.init finishes,
 * it asks OpenTradeClient for a button placed from the screen's left offset, top offset and image
 * width, and adds the button when one is returned.
 */
package net.sysania.fabric.mixin;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.sysania.OpenTradeClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
abstract class AbstractContainerScreenInitMixin extends Screen {

    @Shadow
    protected int leftPos;
    @Shadow
    protected int topPos;
    @Shadow
    protected int imageWidth;

    protected AbstractContainerScreenInitMixin() { super(Component.empty()); }

    @Inject(method = "init", at = @At("TAIL"))
    private void opentrade$afterInit(CallbackInfo ci) {
        // The cast through Object lets the type test compile, since this class is not a
        // ContainerScreen; other container screens, such as furnaces, get no button.
        if (!((Object) this instanceof ContainerScreen)) return;
        Button btn = OpenTradeClient.makeConvertButton(leftPos, topPos, imageWidth);
        if (btn != null) addRenderableWidget(btn);
    }
}
