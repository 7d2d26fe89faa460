/*
 * Carries one block position under opentrade:convert_chest.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Asks the server to convert the chest at {@code pos}. */
public record ConvertChestPayload(BlockPos pos) implements CustomPacketPayload {

    public static final Type<ConvertChestPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "convert_chest"));

    /**
     * The position is sent as three separate 4-byte ints, so for example (10, 64, -3) becomes 12
     * bytes. Decoding builds a fresh BlockPos from them. No dimension is included, so the position
     * alone does not name a level.
     */
    public static final StreamCodec<ByteBuf, ConvertChestPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, p -> p.pos.getX(),
            ByteBufCodecs.INT, p -> p.pos.getY(),
            ByteBufCodecs.INT, p -> p.pos.getZ(),
            (x, y, z) -> new ConvertChestPayload(new BlockPos(x, y, z)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
