// Stand-in for NeoForge's PayloadRegistrar (loader): only what Open Trade calls.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PayloadLoopback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload codecs and handlers of one protocol version into the loopback's tables. */
public final class PayloadRegistrar {
    /** Readable: the registrar (version, thread) each payload id was registered with. */
    public static final Map<Identifier, PayloadRegistrar> BY_PAYLOAD = new LinkedHashMap<>();

    private final String version;
    private final HandlerThread thread;

    public PayloadRegistrar(String version) {
        this(version, HandlerThread.MAIN);
    }

    private PayloadRegistrar(String version, HandlerThread thread) {
        this.version = version;
        this.thread = thread;
    }

    public PayloadRegistrar executesOn(HandlerThread thread) {
        return new PayloadRegistrar(version, thread);
    }

    public String version() {
        return version;
    }

    public HandlerThread thread() {
        return thread;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        claim(type);
        // The handler is called at once on whatever thread sends the payload, whichever thread()
        // was chosen, unlike NeoForge, which by default hands it to the main game thread.
        PayloadLoopback.SERVERBOUND.put(type.id(), codec);
        // The version is only recorded here and never compared, unlike NeoForge, which checks
        // payload versions between client and server.
        PayloadLoopback.SERVER_RECEIVERS.put(type.id(), (payload, player) -> handler.handle((T) payload, () -> player));
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        claim(type);
        PayloadLoopback.CLIENTBOUND.put(type.id(), codec);
        PayloadLoopback.CLIENT_RECEIVERS.put(type.id(), payload -> handler.handle((T) payload, () -> Minecraft.getInstance().player));
        return this;
    }

    private void claim(CustomPacketPayload.Type<?> type) {
        if (BY_PAYLOAD.putIfAbsent(type.id(), this) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        }
    }
}
