/*
 * Field-less message under opentrade:cancel_stage_listing; its type alone is the signal.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: cancel the staged listing. Carries no data. */
public record CancelStageListingPayload() implements CustomPacketPayload {

    public static final Type<CancelStageListingPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "cancel_stage_listing"));

    /**
     * Encodes to zero bytes, and every decode yields this one shared instance.
     */
    public static final StreamCodec<ByteBuf, CancelStageListingPayload> STREAM_CODEC = StreamCodec.unit(new CancelStageListingPayload());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
