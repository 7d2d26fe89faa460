/*
 * Sends the player's pending deliveries from server to client as a list of entries. Each entry
 * holds an item stack, the ticks left, a destination chest position and a slot. ENTRY_CODEC
 * encodes one entry, and STREAM_CODEC wraps it in a list codec and maps the list to and from the
 * record. The registry-aware buffer is needed because item stacks are encoded.
 */
package net.sysania.net;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Server → client: push the player's pending deliveries. */
public record PendingDeliverySyncPayload(List<Entry> entries) implements CustomPacketPayload {

    /** {@code stack} may be empty; it is encoded with the optional item codec. */
    public record Entry(ItemStack stack, long ticksLeft, BlockPos destChestPos, int destSlot) {}

    public static final Type<PendingDeliverySyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "pending_sync"));

    /**
     * Fields go on the wire in component order: the optional stack (so an empty stack
     * round-trips), ticksLeft as a variable-length long, the block position, then destSlot as a
     * variable-length int. A small slot such as 5 takes a single byte.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Entry> ENTRY_CODEC =
            StreamCodec.composite(
                    ItemStack.OPTIONAL_STREAM_CODEC, Entry::stack,
                    ByteBufCodecs.VAR_LONG, Entry::ticksLeft,
                    BlockPos.STREAM_CODEC, Entry::destChestPos,
                    ByteBufCodecs.VAR_INT, Entry::destSlot,
                    Entry::new);

    /**
     * apply(list()) builds a count-prefixed codec for List<Entry>, and map converts between that
     * list and the payload. The payload adds no bytes beyond the list itself.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PendingDeliverySyncPayload> STREAM_CODEC =
            ENTRY_CODEC.apply(ByteBufCodecs.<RegistryFriendlyByteBuf, Entry>list())
                    .map(PendingDeliverySyncPayload::new, PendingDeliverySyncPayload::entries);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
