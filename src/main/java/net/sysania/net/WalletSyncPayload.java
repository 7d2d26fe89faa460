/*
 * Pushes the player's bank balance from server to client as a single long under the
 * "opentrade:wallet_sync" type, then rebuilds the record from it on read.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client: current virtual bank balance.
 */
public record WalletSyncPayload(long balance) implements CustomPacketPayload {
    public static final Type<WalletSyncPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "wallet_sync"));

    /**
     * VAR_LONG packs seven bits per byte, so a balance of 100 takes one byte. It does not
     * zigzag-encode, so any negative balance takes the full ten bytes.
     */
    public static final StreamCodec<ByteBuf, WalletSyncPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_LONG,
                    WalletSyncPayload::balance,
                    WalletSyncPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
