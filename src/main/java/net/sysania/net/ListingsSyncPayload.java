package net.sysania.net;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Lightweight per-slot snapshot of listings in a trade chest. */
public record ListingsSyncPayload(List<Entry> entries) implements CustomPacketPayload {

    /**
     * Per-slot snapshot. {@code reserved} marks a slot that is currently locked.
     * <p>If this slot has an open buy order,
     * {@code buyOrderId} / {@code buyOrderSample} / {@code buyOrderQty} / {@code buyOrderUnitPrice}
     * carry its summary; {@code buyOrderId} is empty when no bid is on this slot.
     */
    public record Entry(int slot, int unitPrice, boolean reserved,
                        Optional<UUID> buyOrderId, ItemStack buyOrderSample,
                        int buyOrderQty, int buyOrderUnitPrice) {
        /**
         * Shorthand for a slot with no buy order: empty id, empty sample, zero quantity and price.
         */
        public Entry(int slot, int unitPrice, boolean reserved) {
            this(slot, unitPrice, reserved, Optional.empty(), ItemStack.EMPTY, 0, 0);
        }
    }

    public static final Type<ListingsSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "listings_sync"));

    /**
     * Writes a presence flag and then the UUID only when present.
     */
    private static final StreamCodec<ByteBuf, Optional<UUID>> OPT_UUID = ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC);

    /**
     * Seven fields; the sample, quantity and price are still written when buyOrderId is empty, as
     * EMPTY and zeros.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Entry> ENTRY_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, Entry::slot,
            ByteBufCodecs.INT, Entry::unitPrice,
            ByteBufCodecs.BOOL, Entry::reserved,
            OPT_UUID.cast(), Entry::buyOrderId,
            ItemStack.OPTIONAL_STREAM_CODEC, Entry::buyOrderSample,
            ByteBufCodecs.INT, Entry::buyOrderQty,
            ByteBufCodecs.INT, Entry::buyOrderUnitPrice,
            (slot, unitPrice, reserved, buyOrderId, buyOrderSample, buyOrderQty, buyOrderUnitPrice) ->
                    new Entry(slot, unitPrice, reserved, buyOrderId, buyOrderSample, buyOrderQty, buyOrderUnitPrice));

    /**
     * The payload is just the list, so the map adds no framing beyond the list length prefix.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ListingsSyncPayload> STREAM_CODEC =
            ENTRY_CODEC.apply(ByteBufCodecs.list()).map(ListingsSyncPayload::new, ListingsSyncPayload::entries);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
