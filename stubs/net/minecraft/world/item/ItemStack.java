// Stand-in for Minecraft's ItemStack (host API): item, count and data components; only what Open Trade calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    /** Saved form: {"id": ..., "count": ..., "components": {name: value}}. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::toJson, ItemStack::fromJson);

    /**
     * Each stack is sent as a JSON string, with an empty string for an empty stack; the real codec
     * writes a count, then the item id and component changes, in binary.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override public ItemStack decode(RegistryFriendlyByteBuf buf) {
            String json = ByteBufCodecs.STRING_UTF8.decode(buf);
            return json.isEmpty() ? EMPTY : fromJson(JsonParser.parseString(json));
        }

        @Override public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            ByteBufCodecs.STRING_UTF8.encode(buf, stack.isEmpty() ? "" : toJson(stack).toString());
        }
    };

    private final Item item;
    private int count;
    /**
     * Holds only the components set on this stack; the real stack layers its changes over the
     * item's default components, so items here bring no defaults.
     */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { setCount(count - n); }
    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    /**
     * Taken from the item, whereas the real stack reads its max stack size component.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1; }
    /**
     * Read from the item's flag, whereas the real check looks at the stack's max damage,
     * unbreakable and damage components.
     */
    public boolean isDamageableItem() { return item.canBeDepleted(); }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T set(DataComponentType<T> type, @Nullable T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public Component getItemName() {
        PotionContents pc = get(DataComponents.POTION_CONTENTS);
        if (item.potionPrefix != null && pc != null && pc.potion().isPresent()) {
            return Component.literal(item.potionPrefix + " of " + pc.potion().get().value().name());
        }
        return item.getName();
    }

    /**
     * A custom name component is never looked at here; the real hover name returns it first when
     * it is set.
     */
    public Component getHoverName() { return getItemName(); }

    /**
     * Lists only the name and enchantment lines, while the real tooltip adds more lines.
     */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        for (DataComponentType<ItemEnchantments> t : List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) {
            ItemEnchantments e = get(t);
            if (e != null) e.entrySet().forEach(en -> lines.add(Enchantment.getFullname(en.getKey(), en.getIntValue())));
        }
        return lines;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JsonElement toJson(ItemStack s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
        o.addProperty("count", s.getCount());
        if (!s.components.isEmpty()) {
            JsonObject c = new JsonObject();
            s.components.forEach((t, v) -> c.add(t.name(), ((Codec) t.codec()).encode(v)));
            o.add("components", c);
        }
        return o;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemStack fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        if (!o.has("id")) throw new IllegalStateException("No key id in " + o);
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(o.get("id").getAsString())),
                o.has("count") ? o.get("count").getAsInt() : 1);
        if (o.has("components")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) {
                DataComponentType t = DataComponentType.BY_NAME.get(e.getKey());
                if (t != null) s.components.put(t, t.codec().decode(e.getValue()));
            }
        }
        return s;
    }

    @Override public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()) + (components.isEmpty() ? "" : components.toString());
    }

    static { Objects.requireNonNull(DataComponents.POTION_CONTENTS); }
}
