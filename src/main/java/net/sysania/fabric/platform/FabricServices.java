/*
 * Serves the loader-neutral platform services under Fabric. The config folder comes from Fabric
 * Loader, and payloads go out through Fabric API's client and server play networking.
 */
package net.sysania.fabric.platform;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.sysania.platform.NetworkServices;
import net.sysania.platform.PlatformServices;

/**
 * Fabric side of the platform services: Fabric's config folder and Fabric API networking.
 */
public class FabricServices implements PlatformServices, NetworkServices {

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Goes from the local client to the server it is connected to.
        ClientPlayNetworking.send(payload);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Reaches only this player's connection.
        ServerPlayNetworking.send(player, payload);
    }
}
