/*
 * Request naming an item key and a timeframe in days, sent under opentrade:item_detail_request.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: "send me the detail for this item over this timeframe". */
public record ItemDetailRequestPayload(String itemKey, int timeframeDays) implements CustomPacketPayload {

    public static final Type<ItemDetailRequestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "item_detail_request"));

    /**
     * Encoded as a length-prefixed string followed by a 4-byte int. timeframeDays is not bounded
     * here, so zero or negative values arrive as sent.
     */
    public static final StreamCodec<ByteBuf, ItemDetailRequestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ItemDetailRequestPayload::itemKey,
            ByteBufCodecs.INT,         ItemDetailRequestPayload::timeframeDays,
            ItemDetailRequestPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
