// Stand-in for Minecraft's UUIDUtil (host API): a UUID codec (JSON string) and stream codec (two longs).
package net.minecraft.core;

import io.netty.buffer.ByteBuf;

import com.mojang.serialization.Codec;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    private UUIDUtil() {
    }

    /**
     * A JSON string here; Minecraft's CODEC is four ints.
     */
    public static final Codec<UUID> CODEC = Codec.of(id -> Codec.STRING.encode(id.toString()),
            json -> UUID.fromString(Codec.STRING.decode(json)));

    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, id) -> {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));
}
