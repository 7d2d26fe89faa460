/*
 * Asks the server to run one villager offer a given number of times. The villager is named by
 * entity id and the offer by its index. Three fixed four-byte ints are written in the order
 * entityId, offerIndex, quantity under the "opentrade:villager_execute" type.
 */
package net.sysania.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → Server: execute the given villager offer {@code quantity} times.
 * The {@code entityId} pins which villager we're trading with.
 */
public record VillagerExecuteTradePayload(int entityId, int offerIndex, int quantity)
        implements CustomPacketPayload {
    public static final Type<VillagerExecuteTradePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "villager_execute"));

    /**
     * The codec accepts any int for each field, including a quantity of zero or a negative number.
     * The id and index only point at a real offer when they match the values the server sent in
     * its villager trades snapshot.
     */
    public static final StreamCodec<ByteBuf, VillagerExecuteTradePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.INT,
                    VillagerExecuteTradePayload::entityId,
                    ByteBufCodecs.INT,
                    VillagerExecuteTradePayload::offerIndex,
                    ByteBufCodecs.INT,
                    VillagerExecuteTradePayload::quantity,
                    VillagerExecuteTradePayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
