/*
 * Sets up the client side. It registers client networking, draws Trade Chest block entities with
 * the vanilla chest renderer, and binds the three mod menu types to their screens.
 * makeConvertButton builds a small button that asks the server to convert the chest the player was
 * last aiming at.
 */
package net.sysania;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.sysania.block.OpenTradeBlocks;
import net.sysania.client.LastChestPos;
import net.sysania.client.screen.MarketScreen;
import net.sysania.client.screen.TradeChestScreen;
import net.sysania.client.screen.VillagerTradeScreen;
import net.sysania.menu.OpenTradeMenus;
import net.sysania.net.ConvertChestPayload;
import net.sysania.net.OpenTradeNet;
import net.sysania.platform.Services;

import org.jetbrains.annotations.Nullable;

public class OpenTradeClient {
    public static void init() {
        OpenTradeNet.registerClient();

        BlockEntityRenderers.register(OpenTradeBlocks.TRADE_CHEST_BE, ChestRenderer::new);

        MenuScreens.register(OpenTradeMenus.TRADE_CHEST, TradeChestScreen::new);
        MenuScreens.register(OpenTradeMenus.MARKET, MarketScreen::new);
        MenuScreens.register(OpenTradeMenus.VILLAGER_TRADE, VillagerTradeScreen::new);

        System.out.println("[OpenTrade] Client initialized.");
    }

    /**
     * The chest position is captured when the button is built, from the crosshair target, not when
     * it is clicked.
     */
    @Nullable
    public static Button makeConvertButton(int left, int top, int width) {
        Minecraft mc = Minecraft.getInstance();

        // If the crosshair is not on a chest, LastChestPos keeps whatever position it held before,
        // so a click may target an earlier chest.
        if (mc.hitResult instanceof BlockHitResult bhr) {
            if (mc.level != null && mc.level.getBlockState(bhr.getBlockPos()).getBlock() instanceof ChestBlock) {
                LastChestPos.set(bhr.getBlockPos());
            }
        }

        // With no stored position the click does nothing and no packet is sent.
        return Button.builder(Component.literal("Convert"), b -> {
            BlockPos pos = LastChestPos.get();
            if (pos == null) {
                return;
            }

            Services.network().sendToServer(new ConvertChestPayload(pos));
        }).bounds(left + width - 64, top - 22, 60, 18).build();
    }
}
