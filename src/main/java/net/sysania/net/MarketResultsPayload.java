package net.sysania.net;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Market search results. tier / rank live on the entry so the list can be re-sorted without a lookup. */
public record MarketResultsPayload(List<Entry> entries) implements CustomPacketPayload {

    public record Entry(String itemKey, ItemStack stack, int lowestUnitPrice,
                        int totalQty, int tradePoints, int buyQty, int highestBidPrice) {

        /** 0 = has trade points, 1 = has sell quantity, 2 = has buy quantity, 3 = none of these. */
        public int tier() {
            // Checks go in priority order: an item with any trade points lands in tier 0 even if
            // it has no stock.
            if (tradePoints > 0) return 0;
            if (totalQty > 0)    return 1;
            if (buyQty > 0)      return 2;
            return 3;
        }

        /** Ranking value within the tier — meaning depends on which tier we're in. */
        public int rank() {
            // Ranks are compared only inside one tier, so raw values from different fields never
            // meet in the comparator.
            return switch (tier()) {
                case 0  -> tradePoints;
                case 1  -> totalQty;
                case 2  -> buyQty;
                default -> 0;
            };
        }
    }

    /** Tier first, then rank desc, then alphabetical by item name. */
    public static final Comparator<Entry> BY_LIQUIDITY =
            Comparator.<Entry>comparingInt(Entry::tier)
                    .thenComparing(Comparator.<Entry>comparingInt(Entry::rank).reversed())
                    .thenComparing(e -> e.stack().getItemName().getString());

    /**
     * Entries with tier 3 rank 0 and fall back to name order. For example tradePoints 0, totalQty
     * 5 gives tier 1, rank 5, ahead of totalQty 2.
     */
    public static final Type<MarketResultsPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "market_results"));

    /**
     * Field order is the wire order; highestBidPrice is still written when buyQty is 0.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Entry> ENTRY_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Entry::itemKey,
            ItemStack.OPTIONAL_STREAM_CODEC, Entry::stack,
            ByteBufCodecs.INT, Entry::lowestUnitPrice,
            ByteBufCodecs.INT, Entry::totalQty,
            ByteBufCodecs.INT, Entry::tradePoints,
            ByteBufCodecs.INT, Entry::buyQty,
            ByteBufCodecs.INT, Entry::highestBidPrice,
            Entry::new);

    public static final StreamCodec<RegistryFriendlyByteBuf, MarketResultsPayload> STREAM_CODEC =
            ENTRY_CODEC.apply(ByteBufCodecs.list())
                    .map(MarketResultsPayload::new, MarketResultsPayload::entries);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
