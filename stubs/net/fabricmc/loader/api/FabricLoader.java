// Stand-in for Fabric Loader's FabricLoader (loader): only what Open Trade calls, plus loading for the host.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

/** The loader: knows the game folder and runs the entrypoints that fabric.mod.json names. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of(".");

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Host: the game folder the config folder lives in. */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    /** {@code <game dir>/config}, created when missing, as the loader does. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /**
     * Host: reads every fabric.mod.json on the classpath, then makes and runs all {@code main}
     * entrypoints, then all {@code client} entrypoints (one local client runs here).
     */
    public void loadMods() {
        List<JsonObject> mods = new ArrayList<>();
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonObject mod : mods) {
            for (String cls : entrypoints(mod, "main")) create(cls, ModInitializer.class).onInitialize();
        }
        for (JsonObject mod : mods) {
            for (String cls : entrypoints(mod, "client")) create(cls, ClientModInitializer.class).onInitializeClient();
        }
    }

    /** Entrypoints are plain class names or objects with a {@code value}. */
    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> out = new ArrayList<>();
        JsonObject eps = mod.getAsJsonObject("entrypoints");
        if (eps == null || !eps.has(kind)) return out;
        for (JsonElement e : eps.getAsJsonArray(kind)) {
            // The adapter key of an object entry is ignored here.
            out.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        }
        return out;
    }

    private static <T> T create(String className, Class<T> type) {
        try {
            // Only a class with a no-argument constructor works here; Fabric's default adapter
            // also takes Class::field and Class::method references.
            return Class.forName(className).asSubclass(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create entrypoint " + className, e);
        }
    }
}
