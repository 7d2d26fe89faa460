/*
 * Buy request naming an item key, a unit price and a quantity, sent under the id
 * opentrade:buy_listing.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: "buy quantity of itemKey at unitPrice." */
public record BuyListingPayload(String itemKey, int unitPrice, int quantity) implements CustomPacketPayload {

    public static final Type<BuyListingPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "buy_listing"));

    /**
     * Fields go out in this order: a length-prefixed UTF-8 string, then two 4-byte ints. The
     * decoder reads them in the same order into the canonical constructor, so reordering either
     * side breaks the wire format. The codec does not range-check the ints.
     */
    public static final StreamCodec<ByteBuf, BuyListingPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BuyListingPayload::itemKey,
            ByteBufCodecs.INT,         BuyListingPayload::unitPrice,
            ByteBufCodecs.INT,         BuyListingPayload::quantity,
            BuyListingPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

}
