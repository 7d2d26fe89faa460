/*
 * Serves the platform services under NeoForge. The config folder is FML's config path, and
 * payloads go out through NeoForge's client and server packet distributors.
 */
package net.sysania.neoforge.platform;

import java.nio.file.Path;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.sysania.platform.NetworkServices;
import net.sysania.platform.PlatformServices;

/**
 * NeoForge side of the platform services: FML's config folder and NeoForge's packet distributors.
 */
public class NeoForgeServices implements PlatformServices, NetworkServices {

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Goes from the local client to the server.
        ClientPacketDistributor.sendToServer(payload);
    }

    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Reaches only the given player.
        PacketDistributor.sendToPlayer(player, payload);
    }
}
