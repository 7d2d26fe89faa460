/*
 * Answer with the market detail for one item under opentrade:item_detail. It carries sell and buy
 * price levels, the last sale price, a timeframe in days and two lists of history points. Its
 * itemKey and timeframeDays mirror the fields of ItemDetailRequestPayload. Small codecs for Level
 * and HistoryPoint are turned into list codecs and combined into the full codec. Only the icon
 * stack needs the registry-aware buffer.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Detail data for one item: sell and buy levels, last sale price and trade history.
 *
 * <p>{@code timeframeDays} is the timeframe the history covers.
 */
public record ItemDetailPayload(
        String itemKey,
        ItemStack icon,
        List<Level> sells,
        List<Level> buys,
        int lastSalePrice,
        int timeframeDays,
        List<HistoryPoint> history,
        List<HistoryPoint> recentTrades
) implements CustomPacketPayload {

    /**
     * Pairs a unit price with a quantity; LEVEL_CODEC writes both as fixed 4-byte ints.
     */
    public record Level(int unitPrice, int totalQty) {}

    /** Used for both the history and the recent trades. */
    public record HistoryPoint(long ageMs, int unitPrice, int qty) {}

    public static final Type<ItemDetailPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "item_detail"));

    /**
     * Works on plain ByteBuf because a Level holds no registry data. It still composes into the
     * registry codec below, since RegistryFriendlyByteBuf is a ByteBuf.
     */
    private static final StreamCodec<ByteBuf, Level> LEVEL_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, Level::unitPrice,
            ByteBufCodecs.INT, Level::totalQty,
            Level::new);

    /**
     * ageMs uses a variable-length long, so small ages stay short. For example, 5000 ms fits in 2
     * bytes instead of 8, while negative values take the maximum 10 bytes.
     */
    private static final StreamCodec<ByteBuf, HistoryPoint> HISTORY_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, HistoryPoint::ageMs,
            ByteBufCodecs.INT,      HistoryPoint::unitPrice,
            ByteBufCodecs.INT,      HistoryPoint::qty,
            HistoryPoint::new);

    /**
     * The eight fields are read back in exactly this order, so sells and buys, and history and
     * recentTrades, cannot be swapped without swapping their meaning. Each list is count-prefixed,
     * so empty lists are valid.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemDetailPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, ItemDetailPayload::itemKey,
                    ItemStack.OPTIONAL_STREAM_CODEC, ItemDetailPayload::icon,
                    LEVEL_CODEC.apply(ByteBufCodecs.list()), ItemDetailPayload::sells,
                    LEVEL_CODEC.apply(ByteBufCodecs.list()), ItemDetailPayload::buys,
                    ByteBufCodecs.INT, ItemDetailPayload::lastSalePrice,
                    ByteBufCodecs.INT, ItemDetailPayload::timeframeDays,
                    HISTORY_CODEC.apply(ByteBufCodecs.list()), ItemDetailPayload::history,
                    HISTORY_CODEC.apply(ByteBufCodecs.list()), ItemDetailPayload::recentTrades,
                    ItemDetailPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
