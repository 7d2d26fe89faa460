/*
 * Carries one item key as a custom network payload under the "opentrade:open_item_detail" type.
 * The networking layer uses type() to pick STREAM_CODEC, which writes the key as a length-prefixed
 * UTF-8 string and rebuilds the record from it on read.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The codec writes the single record component and passes it back to the canonical constructor on
 * decode, so any added component must also be added to the codec.
 */
public record OpenItemDetailPayload(String itemKey) implements CustomPacketPayload {
    /**
     * Sender and receiver route the packet by this identifier, so both sides must register the
     * same namespace and path.
     */
    public static final Type<OpenItemDetailPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "open_item_detail"));

    /** Simple codec: a single UTF-8 string. */
    public static final StreamCodec<ByteBuf, OpenItemDetailPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    OpenItemDetailPayload::itemKey,
                    OpenItemDetailPayload::new
            );

    /**
     * Returns the shared constant, so every instance reports the same type.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
