/*
 * Reads the mod's JSON settings from the platform config directory on first use. On first run it
 * writes a file with the defaults. Each public getter triggers one lazy load, then returns cached
 * static values. Invalid entries fall back to the defaults: a bad currency item becomes emerald,
 * and the delivery multiplier is limited to the range 0..100. Amounts are handled as cents, and
 * the helpers here turn them into German-style text with a pluralised currency name.
 */
package net.sysania;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.sysania.platform.Services;

public final class OpenTradeConfig {
    private static final String DEFAULT_CURRENCY = "minecraft:emerald";
    private static final boolean DEFAULT_DELIVERY = true;

    private static final double DEFAULT_DELIVERY_MULT = 1.0;
    private static final double MAX_DELIVERY_MULT = 100.0;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private OpenTradeConfig() {}

    /**
     * volatile lets ensureLoaded skip the lock once loading is done. Field writes made inside load
     * happen before loaded becomes true, so any thread that sees true also sees the loaded values.
     */
    private static volatile boolean loaded = false;
    private static String currencyId = DEFAULT_CURRENCY;
    private static Item currencyItem = Items.EMERALD;
    private static boolean enableDeliveryTime = DEFAULT_DELIVERY;
    private static double deliveryTimeMultiplier = DEFAULT_DELIVERY_MULT;

    public static Item currencyItem() { ensureLoaded(); return currencyItem; }
    public static boolean enableDeliveryTime() { ensureLoaded(); return enableDeliveryTime; }
    public static double deliveryTimeMultiplier() { ensureLoaded(); return deliveryTimeMultiplier; }

    /**
     * Pluralises by appending "s" to the item's display name, for any quantity other than exactly
     * 1, including 0.
     */
    public static String currencyName(int qty) {
        String base = new ItemStack(currencyItem()).getHoverName().getString();
        return qty == 1 ? base : base + "s";
    }

    /**
     * Singular only for exactly 100 cents, one whole unit. Both 50 and 250 get the plural.
     */
    public static String currencyNameForCents(long cents) {
        String base = new ItemStack(currencyItem()).getHoverName().getString();
        return cents == 100 ? base : base + "s";
    }

    /**
     * Example: -123456 cents gives whole 1234 and frac 56, which formats as "-1.234,56". A value
     * of 5 becomes "0,05".
     */
    public static String formatMoney(long cents) {
        boolean neg = cents < 0;
        long abs = Math.abs(cents);
        long whole = abs / 100;
        long frac = abs % 100;
        String wholeStr = String.format(Locale.GERMAN, "%,d", whole);
        return (neg ? "-" : "") + wholeStr + "," + String.format("%02d", frac);
    }

    /**
     * Loading happens at most once, because loaded is never reset in this class. Even a failed
     * read that fell back to defaults is not retried.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (OpenTradeConfig.class) {
            if (loaded) return;
            load();
            loaded = true;
        }
    }

    private static void load() {
        Path path = Services.platform().getConfigDir().resolve("opentrade.json");
        try {
            // On first run the defaults are applied whether or not the file could be written,
            // since writeDefault only logs write errors.
            if (!Files.exists(path)) {
                writeDefault(path);
                applyDefaults();
                return;
            }

            String raw = Files.readString(path);
            JsonObject obj = JsonParser.parseString(raw).getAsJsonObject();

            String id = obj.has("currencyItem") ? obj.get("currencyItem").getAsString() : DEFAULT_CURRENCY;
            Identifier rl;
            // A malformed identifier sets rl to null, which then takes the invalid-item path below
            // rather than aborting the whole load.
            try {
                rl = Identifier.parse(id);
            } catch (RuntimeException ex) {
                rl = null;
            }

            Item item = (rl == null) ? null : BuiltInRegistries.ITEM.getValue(rl);
            // Unparseable or unknown IDs, air, and damageable items (those with durability) are
            // all rejected. Both the stored ID and the item fall back to emerald together, so they
            // stay consistent.
            if (item == null || item == Items.AIR || (new ItemStack(item).isDamageableItem())) {
                System.out.println("[OpenTrade] Invalid currencyItem '" + id + "'; falling back to " + DEFAULT_CURRENCY);
                item = Items.EMERALD;
                id = DEFAULT_CURRENCY;
            }
            currencyId = id;
            currencyItem = item;

            enableDeliveryTime = obj.has("enableDeliveryTime") ? obj.get("enableDeliveryTime").getAsBoolean() : DEFAULT_DELIVERY;

            double mult = DEFAULT_DELIVERY_MULT;
            if (obj.has("deliveryTimeMultiplier")) {
                try {
                    mult = obj.get("deliveryTimeMultiplier").getAsDouble();
                } catch (RuntimeException ex) {
                    mult = DEFAULT_DELIVERY_MULT;
                }
            }
            // Example: -2, NaN or infinity becomes 1.0, while 250 is clamped to 100. Zero is
            // accepted.
            if (Double.isNaN(mult) || Double.isInfinite(mult) || mult < 0) mult = DEFAULT_DELIVERY_MULT;
            if (mult > MAX_DELIVERY_MULT) mult = MAX_DELIVERY_MULT;
            deliveryTimeMultiplier = mult;

        } catch (IOException | RuntimeException e) {
            System.out.println("[OpenTrade] Failed to read config: " + e + " \u2014 using defaults.");
            applyDefaults();
        }
    }

    private static void applyDefaults() {
        currencyId = DEFAULT_CURRENCY;
        currencyItem = Items.EMERALD;
        enableDeliveryTime = DEFAULT_DELIVERY;
        deliveryTimeMultiplier = DEFAULT_DELIVERY_MULT;
    }

    private static void writeDefault(Path path) {
        try {
            Files.createDirectories(path.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("currencyItem", DEFAULT_CURRENCY);
            obj.addProperty("enableDeliveryTime", DEFAULT_DELIVERY);
            obj.addProperty("deliveryTimeMultiplier", DEFAULT_DELIVERY_MULT);
            Files.writeString(path, GSON.toJson(obj));
        } catch (IOException e) {
            System.out.println("[OpenTrade] Failed to write default config: " + e);
        }
    }
}
