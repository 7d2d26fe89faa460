/*
 * Sends a single wallet request amount from client to server under the "opentrade:wallet_action"
 * type, encoded as a fixed four-byte int. The record has no separate field naming the kind of
 * action; only the amount is sent.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → Server: a wallet deposit / withdraw request.
 */
public record WalletActionPayload(int amount) implements CustomPacketPayload {
    public static final Type<WalletActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "wallet_action"));

    /**
     * Any int round-trips unchanged, including zero and negative values, because the codec does no
     * validation.
     */
    public static final StreamCodec<ByteBuf, WalletActionPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT,
                    WalletActionPayload::amount,
                    WalletActionPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
