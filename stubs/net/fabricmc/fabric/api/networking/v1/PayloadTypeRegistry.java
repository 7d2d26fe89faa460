// Stand-in for Fabric API's PayloadTypeRegistry (loader): only what Open Trade calls.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PayloadLoopback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Payload codecs of one direction of the play phase; they go to the loopback's table for that direction. */
public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>(PayloadLoopback.SERVERBOUND);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>(PayloadLoopback.CLIENTBOUND);

    private final Map<Identifier, StreamCodec<?, ?>> codecs;

    private PayloadTypeRegistry(Map<Identifier, StreamCodec<?, ?>> codecs) {
        this.codecs = codecs;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered!");
        }
    }

    /** The payload ids registered in this direction. */
    public Set<Identifier> ids() {
        // Fabric's PayloadTypeRegistry has no such listing; this is the live key view of the
        // loopback table.
        return codecs.keySet();
    }
}
