// Stand-in for Minecraft's ServerLevel (host API): a server dimension; saves its blocks and block entities as JSON.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder().resolve("data"));
    }

    @Override public MinecraftServer getServer() { return server; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    /**
     * Advances only the game time; Minecraft's tick also runs weather, entities, block entities,
     * scheduled ticks and chunks.
     */
    public void tick() { gameTime++; }

    private Path folder() {
        Identifier id = dimension().identifier();
        // Every dimension, the overworld and nether included, goes under
        // dimensions/<namespace>/<path>; Minecraft keeps the overworld at the world root and the
        // nether in DIM-1.
        return server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }

    /** Writes saved data, the game time, every block and every block entity (through its saveAdditional). */
    public void save() throws IOException {
        dataStorage.saveAndJoin();
        JsonObject root = new JsonObject();
        root.addProperty("GameTime", gameTime);
        JsonArray blocks = new JsonArray();
        for (Map.Entry<BlockPos, BlockState> e : blockStates().entrySet()) {
            JsonObject b = new JsonObject();
            b.add("Pos", BlockPos.CODEC.encode(e.getKey()));
            b.addProperty("Block", BuiltInRegistries.BLOCK.getKey(e.getValue().getBlock()).toString());
            JsonObject props = new JsonObject();
            e.getValue().getValues().forEach((p, v) -> props.addProperty(p.name(), ((Enum<?>) v).name()));
            b.add("Properties", props);
            BlockEntity be = getBlockEntity(e.getKey());
            if (be != null) {
                JsonObject data = new JsonObject();
                be.saveWithoutMetadata(new ValueOutput(data));
                b.add("BlockEntity", data);
            }
            blocks.add(b);
        }
        root.add("Blocks", blocks);
        Files.createDirectories(folder());
        Files.writeString(folder().resolve("blocks.json"), new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
    }

    /** Loads what save wrote; each block entity is read through its loadAdditional, then placed as a chunk does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load() throws IOException {
        Path f = folder().resolve("blocks.json");
        if (!Files.exists(f)) return;
        JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
        gameTime = root.get("GameTime").getAsLong();
        for (JsonElement el : root.getAsJsonArray("Blocks")) {
            JsonObject b = el.getAsJsonObject();
            BlockPos pos = BlockPos.CODEC.decode(b.get("Pos"));
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(b.get("Block").getAsString()));
            BlockState state = block.defaultBlockState();
            Map<Property<?>, Object> values = new LinkedHashMap<>(state.getValues());
            for (Property<?> p : state.getValues().keySet()) {
                JsonElement v = b.getAsJsonObject("Properties").get(p.name());
                if (v != null) values.put(p, Enum.valueOf((Class) p.type(), v.getAsString()));
            }
            state = new BlockState(block, values);
            blockStates().put(pos, state);
            if (block instanceof EntityBlock eb && b.has("BlockEntity")) {
                BlockEntity be = eb.newBlockEntity(pos, state);
                if (be != null) {
                    be.setLevel(this);
                    be.loadWithComponents(new ValueInput(b.getAsJsonObject("BlockEntity")));
                    addBlockEntity(be);
                }
            }
        }
    }
}
