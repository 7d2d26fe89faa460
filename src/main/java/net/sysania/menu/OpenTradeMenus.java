/*
 * Registers the mod's three menu types in the built-in menu registry under the opentrade namespace
 * and keeps them in static fields.
 */
package net.sysania.menu;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public final class OpenTradeMenus {

    public static MenuType<TradeChestMenu> TRADE_CHEST;
    public static MenuType<MarketMenu> MARKET;
    public static MenuType<VillagerTradeMenu> VILLAGER_TRADE;

    /**
     * Must run before any of these menus is built, because TradeChestMenu passes TRADE_CHEST to
     * its super constructor and the field stays null until this point. Each factory builds the
     * client-side copy of its menu when the server opens it.
     */
    public static void init() {
        TRADE_CHEST = Registry.register(
                BuiltInRegistries.MENU,
                Identifier.fromNamespaceAndPath("opentrade", "trade_chest"),
                new MenuType<>(TradeChestMenu::client, FeatureFlags.VANILLA_SET)
        );
        MARKET = Registry.register(
                BuiltInRegistries.MENU,
                Identifier.fromNamespaceAndPath("opentrade", "market"),
                new MenuType<>(MarketMenu::new, FeatureFlags.VANILLA_SET)
        );
        VILLAGER_TRADE = Registry.register(
                BuiltInRegistries.MENU,
                Identifier.fromNamespaceAndPath("opentrade", "villager_trade"),
                new MenuType<>(VillagerTradeMenu::client, FeatureFlags.VANILLA_SET)
        );
    }
}
