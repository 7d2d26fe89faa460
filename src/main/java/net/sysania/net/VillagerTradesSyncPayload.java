/*
 * Encodes a villager's offers for the client as an entity id, a title string and a count-prefixed
 * list of entries. Each entry pairs up to two item stacks with a direction flag, prices in cents
 * and use counts. The out-of-stock and price-locked flags are derived from those fields on the
 * receiving side rather than sent.
 */
package net.sysania.net;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Server → client: snapshot of a villager's trade offers for the Villager
 * screen. {@code entityId} identifies the villager so the client can route
 * subsequent execute packets.
 *
 * <p>Each entry carries enough display metadata ({@code outOfStock},
 * {@code priceLocked}) for the client to render greys / warnings without
 * re-deriving anything from the raw item stacks.
 */
public record VillagerTradesSyncPayload(int entityId, String title, List<Entry> entries)
        implements CustomPacketPayload {

    /**
     * The offerIndex value is echoed back in execute requests, so it must keep the server's own
     * offer order.
     */
    public record Entry(int offerIndex,
                         ItemStack goods,
                         ItemStack extra,
                         boolean playerSelling,
                         int unitPriceCents,
                         int estimatedCents,
                         int uses,
                         int maxUses) {
        /**
         * An offer is out of stock only when it has a positive use limit and has reached it. For
         * example, uses 12 with maxUses 12 gives true, but uses 12 with maxUses 0 gives false, so
         * a limit of zero or less never marks an offer as out of stock.
         */
        public boolean outOfStock() {
            return maxUses > 0 && uses >= maxUses;
        }
        /**
         * Locked only when the player is selling and the unit price is zero or negative. For
         * example, a selling offer at 0 cents is locked, while a buying offer at 0 cents is not.
         */
        public boolean priceLocked() {
            return playerSelling && unitPriceCents <= 0;
        }
    }

    public static final Type<VillagerTradesSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "villager_trades"));

    /**
     * Both stacks use the optional item codec, so an empty goods or extra stack encodes without
     * error. All the numbers are fixed four-byte ints. The two derived flags are never written,
     * because the receiver recomputes them from the fields that are sent.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Entry> ENTRY_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, Entry::offerIndex,
                    ItemStack.OPTIONAL_STREAM_CODEC, Entry::goods,
                    ItemStack.OPTIONAL_STREAM_CODEC, Entry::extra,
                    ByteBufCodecs.BOOL, Entry::playerSelling,
                    ByteBufCodecs.INT, Entry::unitPriceCents,
                    ByteBufCodecs.INT, Entry::estimatedCents,
                    ByteBufCodecs.INT, Entry::uses,
                    ByteBufCodecs.INT, Entry::maxUses,
                    Entry::new);

    /**
     * The entry list codec sits inline as the third field, so the wire order is entity id, then
     * title, then the list. Both sides must keep that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VillagerTradesSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT, VillagerTradesSyncPayload::entityId,
                    ByteBufCodecs.STRING_UTF8, VillagerTradesSyncPayload::title,
                    ENTRY_CODEC.apply(ByteBufCodecs.<RegistryFriendlyByteBuf, Entry>list()),
                        VillagerTradesSyncPayload::entries,
                    VillagerTradesSyncPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
