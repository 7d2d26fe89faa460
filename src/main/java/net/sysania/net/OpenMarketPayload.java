/*
 * Wraps a market search query string sent from client to server under the "opentrade:open_market"
 * type. STREAM_CODEC writes the query as a length-prefixed UTF-8 string and builds a new record
 * from it on read.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → Server: open the Market screen with an initial query.
 */
public record OpenMarketPayload(String query) implements CustomPacketPayload {
    public static final Type<OpenMarketPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "open_market"));

    /**
     * Uses a plain ByteBuf rather than the registry-aware buffer because the payload holds no item
     * stacks and needs no registry access.
     */
    public static final StreamCodec<ByteBuf, OpenMarketPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    OpenMarketPayload::query,
                    OpenMarketPayload::new
            );

    /**
     * Hands back the shared constant so the receiver can find the matching codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
