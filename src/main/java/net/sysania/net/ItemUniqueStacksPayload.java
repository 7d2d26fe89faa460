/*
 * Lists the individual stacks of one item under opentrade:item_unique_stacks. Each entry locates
 * its stack by chest position and slot and carries a unit price, the stack itself and an ownership
 * flag. The chestPos and slot pair has the same types that BuyUniqueStackPayload sends to name a
 * stack.
 */
package net.sysania.net;

import java.util.List;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** The unique stacks of {@code itemKey}, each with the chest and slot holding it. */
public record ItemUniqueStacksPayload(String itemKey, List<Entry> entries) implements CustomPacketPayload {

    /**
     * ownedByViewer depends on who receives the message, so the same listings encoded for two
     * players can differ in this field alone.
     */
    public record Entry(GlobalPos chestPos, int slot, int unitPrice, ItemStack stack, boolean ownedByViewer) {}

    public static final Type<ItemUniqueStacksPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "item_unique_stacks"));

    /**
     * Wire order is GlobalPos, slot, price, optional stack, boolean. The stack codec allows an
     * empty stack, and the boolean takes one byte.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Entry> ENTRY_CODEC = StreamCodec.composite(
            GlobalPos.STREAM_CODEC, Entry::chestPos,
            ByteBufCodecs.INT,      Entry::slot,
            ByteBufCodecs.INT,      Entry::unitPrice,
            ItemStack.OPTIONAL_STREAM_CODEC, Entry::stack,
            ByteBufCodecs.BOOL,     Entry::ownedByViewer,
            Entry::new);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemUniqueStacksPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ItemUniqueStacksPayload::itemKey,
                    ENTRY_CODEC.apply(ByteBufCodecs.list()), ItemUniqueStacksPayload::entries,
                    ItemUniqueStacksPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
