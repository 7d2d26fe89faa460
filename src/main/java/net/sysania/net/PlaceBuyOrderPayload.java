/*
 * Sends a client request to place a buy order under the "opentrade:place_buy_order" type. It
 * carries the item key, a unit price and a quantity. The codec writes the three components in
 * declaration order and reads them back into the constructor in the same order.
 */
package net.sysania.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client → Server: place a standing buy order for the given item. */
public record PlaceBuyOrderPayload(String itemKey, int unitPrice, int quantity)
        implements CustomPacketPayload {

    public static final Type<PlaceBuyOrderPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("opentrade", "place_buy_order"));

    /**
     * Price and quantity use fixed four-byte ints, so any int, including zero or a negative
     * number, round-trips unchanged. The codec itself applies no range checks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceBuyOrderPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, PlaceBuyOrderPayload::itemKey,
                    ByteBufCodecs.INT, PlaceBuyOrderPayload::unitPrice,
                    ByteBufCodecs.INT, PlaceBuyOrderPayload::quantity,
                    PlaceBuyOrderPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
