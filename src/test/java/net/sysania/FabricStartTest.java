package net.sysania;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sysania.example.Host;

/** The entrypoints of fabric.mod.json register everything and the tick hook runs the mod's tick. */
class FabricStartTest {
    @Test
    void entrypointsRegisterContentPayloadsAndScreens(@TempDir Path game) {
        // StartTestSupport holds the checks; the fabric host only starts the game.
        StartTestSupport.assertStarted(Host.start("fabric", game));
    }
}
