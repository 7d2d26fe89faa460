/*
 * Adds a button to chest-style container screens once they finish laying out. The injection runs
 * at the end of every container screen's init but only acts on ContainerScreen instances. It asks
 * OpenTradeClient.makeConvertButton for a widget, passing the screen's left, top and width values
 * so the button can sit relative to the container panel.
 */
package net.sysania.neoforge.mixin;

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

    @Shadow protected int leftPos;
    @Shadow protected int topPos;
    @Shadow protected int imageWidth;

    /**
     * Needed only so the class compiles as a Screen subclass; its body is not merged into the
     * target.
     */
    protected AbstractContainerScreenInitMixin() {
        super(Component.empty());
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void opentrade$afterInit(CallbackInfo ci) {
        //noinspection ConstantValue
        if (!((Object) this instanceof ContainerScreen)) return;
        // Injecting at TAIL means init has already computed leftPos and topPos, so the button sees
        // this frame's layout.
        var btn = OpenTradeClient.makeConvertButton(leftPos, topPos, imageWidth);
        // A null result means no button for this screen, and nothing is added.
        if (btn != null) addRenderableWidget(btn);
    }
}
