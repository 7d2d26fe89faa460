/*
 * Request to buy from one specific stack, sent under opentrade:buy_unique_stack. The stack is
 * named by a dimension-qualified chest position plus slot. The message also carries the unit price
 * the client saw and the quantity it wants.
 */
package net.sysania.net;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → server: "buy up to requestedQty of the stack in the chest at
 * chestPos / slot."
 */
public record BuyUniqueStackPayload(GlobalPos chestPos, int slot, int expectedUnitPrice, int requestedQty)
        implements CustomPacketPayload {

    public static final Type<BuyUniqueStackPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "buy_unique_stack"));

    /**
     * GlobalPos includes the dimension, so equal coordinates in two dimensions stay distinct.
     * slot, expectedUnitPrice and requestedQty are raw 4-byte ints with no range check in the
     * codec, so negative values decode exactly as sent.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuyUniqueStackPayload> STREAM_CODEC =
            StreamCodec.composite(
                    GlobalPos.STREAM_CODEC, BuyUniqueStackPayload::chestPos,
                    ByteBufCodecs.INT,      BuyUniqueStackPayload::slot,
                    ByteBufCodecs.INT,      BuyUniqueStackPayload::expectedUnitPrice,
                    ByteBufCodecs.INT,      BuyUniqueStackPayload::requestedQty,
                    BuyUniqueStackPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
