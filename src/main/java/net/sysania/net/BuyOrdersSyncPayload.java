/*
 * Carries a list of buy orders under opentrade:buy_orders_sync. Each order has an id, an item key,
 * a sample stack, a unit price and a remaining quantity. The entry codec is lifted into a list
 * codec for the payload. RegistryFriendlyByteBuf is required because item stacks need registry
 * access to encode.
 */
package net.sysania.net;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Open buy orders. */
public record BuyOrdersSyncPayload(List<Entry> entries) implements CustomPacketPayload {

    /**
     * The sample uses the optional stack codec, so an empty stack is a valid value here.
     */
    public record Entry(UUID id, String itemKey, ItemStack sample, int unitPrice, int qtyRemaining) {
        /**
         * Wire order is UUID, string, optional stack, int, int. It must match the Entry
         * constructor parameters so the decoded values land in the right components.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC =
                StreamCodec.composite(
                        UUIDUtil.STREAM_CODEC, Entry::id,
                        ByteBufCodecs.STRING_UTF8, Entry::itemKey,
                        ItemStack.OPTIONAL_STREAM_CODEC, Entry::sample,
                        ByteBufCodecs.INT, Entry::unitPrice,
                        ByteBufCodecs.INT, Entry::qtyRemaining,
                        Entry::new);
    }

    public static final Type<BuyOrdersSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "buy_orders_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BuyOrdersSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), BuyOrdersSyncPayload::entries,
                    BuyOrdersSyncPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
