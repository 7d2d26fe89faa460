/*
 * Message carrying a single buy order id under opentrade:cancel_buy_order.
 */
package net.sysania.net;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * orderId has the same UUID type as the id carried in BuyOrdersSyncPayload.Entry.
 */
public record CancelBuyOrderPayload(UUID orderId) implements CustomPacketPayload {

    public static final Type<CancelBuyOrderPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "cancel_buy_order"));

    /**
     * The UUID travels as its two 64-bit halves, a fixed 16 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CancelBuyOrderPayload> STREAM_CODEC =
            StreamCodec.composite(UUIDUtil.STREAM_CODEC, CancelBuyOrderPayload::orderId, CancelBuyOrderPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
