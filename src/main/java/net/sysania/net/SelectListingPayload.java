/*
 * Tells the server which listing slot the player clicked, as a single int sent under the
 * "opentrade:select_listing" type. The codec writes the slot as a fixed four-byte int and rebuilds
 * the record from it.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → Server: clicked on a listing slot. */
public record SelectListingPayload(int slot) implements CustomPacketPayload {
    public static final Type<SelectListingPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "select_listing"));

    /**
     * No bounds are applied here, so negative or out-of-range slot numbers arrive exactly as sent.
     */
    public static final StreamCodec<ByteBuf, SelectListingPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT,
                    SelectListingPayload::slot,
                    SelectListingPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
