/*
 * Message with no fields, identified by opentrade:back_to_trade_chest; receiving this type is the
 * whole signal.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks to go back to the trade chest. Carries no data. */
public record BackToTradeChestPayload() implements CustomPacketPayload {

    public static final Type<BackToTradeChestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "back_to_trade_chest"));

    /**
     * The unit codec writes zero bytes, and every decode returns this one instance, which is fine
     * because a field-less record carries no state.
     */
    public static final StreamCodec<ByteBuf, BackToTradeChestPayload> STREAM_CODEC = StreamCodec.unit(new BackToTradeChestPayload());

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
