/*
 * Starts the host under NeoForge, runs the start checks both loaders share, and then checks that
 * the wallet_action payload was registered at version "1" and is handled on the main thread.
 */
package net.sysania;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.sysania.example.Host;

/** The @Mod constructor, deferred registers, common setup, payload registration and ServerTickEvent.Post. */
class NeoForgeStartTest {
    @Test
    void modConstructorAndLifecycleEventsFillTheSharedFields(@TempDir Path game) {
        StartTestSupport.assertStarted(Host.start("neoforge", game));
        PayloadRegistrar reg = PayloadRegistrar.BY_PAYLOAD.get(Identifier.fromNamespaceAndPath("opentrade", "wallet_action"));
        assertEquals("1", reg.version());
        assertEquals(HandlerThread.MAIN, reg.thread());
    }
}
