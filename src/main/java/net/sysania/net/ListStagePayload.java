/*
 * Carries a single price, named in cents, under opentrade:list_stage.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → server: "the stage slot has my item — list it at this price." */
public record ListStagePayload(int priceCents) implements CustomPacketPayload {

    public static final Type<ListStagePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "list_stage"));

    /**
     * The price is a raw 4-byte int with no range check, so any value up to the int limit,
     * including zero or negatives, decodes as sent.
     */
    public static final StreamCodec<ByteBuf, ListStagePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ListStagePayload::priceCents,
            ListStagePayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
