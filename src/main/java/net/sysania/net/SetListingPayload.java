/*
 * Carries a listing slot and the price to set for it from client to server under the
 * "opentrade:set_listing" type. The codec writes the slot first and then the price, each as a
 * fixed four-byte int.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → Server: set a price for the given listing slot. */
public record SetListingPayload(int slot, int price) implements CustomPacketPayload {
    public static final Type<SetListingPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "set_listing"));

    /**
     * The order of fields in the composite sets the wire order. If slot and price were swapped on
     * one side only, the two numbers would be silently exchanged.
     */
    public static final StreamCodec<ByteBuf, SetListingPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT,
                    SetListingPayload::slot,
                    ByteBufCodecs.INT,
                    SetListingPayload::price,
                    SetListingPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
