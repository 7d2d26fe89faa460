package net.sysania.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.sysania.OpenTrade;
import net.sysania.OpenTradeClient;
import net.sysania.neoforge.OpenTradeNeoForge;
import net.sysania.net.OpenTradeNet;

/**
 * The host's part: what the game and the loader do around the mod. Starts a stand-in server in a
 * game folder, loads the mod as the chosen loader does, joins players, ticks, saves and restarts,
 * and calls the mod's hooks where its mixins sit (no mixin runtime runs here).
 */
public final class Host {
    public final String loader;
    public final Path gameDir;
    public MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * The loader the mod was loaded for in this JVM, or null before the first start. A later start
     * must name the same loader, because loading and config reading happen once.
     */
    private static String loaded;

    private Host(String loader, Path gameDir) {
        this.loader = loader;
        this.gameDir = gameDir;
    }

    /** Loads the mod as "fabric" or "neoforge" does (once a JVM: its config is read once) and starts a server in gameDir/world. */
    public static Host start(String loader, Path gameDir) {
        Host host = new Host(loader, gameDir);
        if (loaded != null) {
            if (!loaded.equals(loader)) throw new IllegalStateException("The mod is already loaded for " + loaded);
        } else {
            loaded = loader;
            // Touches the item registry before any mod is loaded.
            BuiltInRegistries.ITEM.size();
            try {
                // The freshness mod, when it is installed, loads with the game (its stack component with it).
                Class.forName("net.sysania.calories.spoilage.FoodFreshnessHelper");
            } catch (ClassNotFoundException absent) {
                // not installed
            }
            // AbstractContainerScreenInitMixin: the Convert button on vanilla chest screens.
            AbstractContainerScreen.INIT_TAIL.add(screen -> {
                // Only vanilla chest screens get the button; every other container screen is left
                // as it is.
                if (!(screen instanceof ContainerScreen)) return;
                Button b = OpenTradeClient.makeConvertButton(screen.getGuiLeft(), screen.getGuiTop(), screen.getXSize());
                // makeConvertButton may answer null, and then the screen gets no button.
                if (b != null) screen.addHookWidget(b);
            });
            if (loader.equals("fabric")) {
                FabricLoader.getInstance().setGameDir(gameDir);
                FabricLoader.getInstance().loadMods();
            } else if (loader.equals("neoforge")) {
                FMLPaths.setGameDir(gameDir);
                ModLoader.load(OpenTradeNeoForge.class);
            } else {
                throw new IllegalArgumentException("loader must be fabric or neoforge, not " + loader);
            }
        }
        // Every host gets a fresh server on gameDir/world, even when the mod was loaded by an
        // earlier start.
        host.server = new MinecraftServer(gameDir.resolve("world"));
        return host;
    }

    /** Joins a player at a position in the overworld; the first player joined is the local client. */
    public ServerPlayer join(String name, double x, double y, double z) {
        // The offline-mode id depends only on the name, so a player who joins again after
        // restart() keeps the same UUID.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer sp = new ServerPlayer(server, server.overworld(), id, name);
        sp.setPos(x, y, z);
        server.getPlayerList().placeNewPlayer(sp);
        players.add(sp);
        // Only the very first join switches the client; later joins leave it on whoever it is
        // acting as.
        if (players.size() == 1) actAs(sp);
        return sp;
    }

    public void leave(ServerPlayer sp) {
        server.getPlayerList().remove(sp);
        players.remove(sp);
    }

    /** The local client is now this player, so its screens can be used. */
    public Minecraft actAs(ServerPlayer sp) {
        Minecraft mc = Minecraft.getInstance();
        // Connects only when switching to another player, so acting as the current player again
        // keeps its open screen.
        if (mc.connectedAs() != sp) mc.connect(sp);
        return mc;
    }

    /** Game ticks; after each, the mod's tick (MinecraftServerTickMixin, or ServerTickEvent.Post) and the client's tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> true);
            // On Fabric the mod's hook is called where the mixin sits; on NeoForge the post-tick
            // event carries it.
            if (loader.equals("fabric")) OpenTrade.onServerTick(server);
            else NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            // The client ticks after the server and the mod, so screens see what that tick
            // changed.
            Minecraft.getInstance().tick();
        }
    }

    /** Saves the world and starts a new server on the same folder; the players join again. */
    public void restart() {
        server.saveEverything();
        // The list is copied before clearing, because join() adds each player back to it.
        List<ServerPlayer> before = new ArrayList<>(players);
        players.clear();
        // The client is taken before rejoining, since join() makes the first rejoined player the
        // client.
        ServerPlayer client = Minecraft.getInstance().connectedAs();
        // The open screen belongs to the old server's menu, so it is closed first.
        Minecraft.getInstance().setScreen(null);
        server = new MinecraftServer(gameDir.resolve("world"));
        ServerPlayer first = null;
        for (ServerPlayer old : before) {
            // Same name and position, so the new player has the old UUID and stands where the old
            // one stood.
            ServerPlayer sp = join(old.getScoreboardName(), old.getX(), old.getY(), old.getZ());
            if (old == client) first = sp;
        }
        if (first != null) actAs(first);
    }

    public BlockPos placeChest(ServerLevel level, BlockPos pos, Direction facing) {
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), 3);
        return pos;
    }

    /** The player uses a block with an empty hand; the local client aims at it first. */
    public InteractionResult use(ServerPlayer sp, BlockPos pos) {
        // The local client's hit result is set so client code that reads the aimed-at block sees
        // this one.
        if (Minecraft.getInstance().connectedAs() == sp) Minecraft.getInstance().hitResult = new BlockHitResult(pos);
        BlockState state = sp.level().getBlockState(pos);
        return state.useWithoutItem(sp.level(), sp, new BlockHitResult(pos));
    }

    /** The loader's break event first, then the game's own break. */
    public boolean breakBlock(ServerPlayer sp, BlockPos pos) {
        ServerLevel level = sp.level();
        BlockState state = level.getBlockState(pos);
        boolean allowed;
        if (loader.equals("fabric")) {
            // On Fabric the BEFORE callback can veto the break; on NeoForge cancelling the event
            // does.
            allowed = PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, sp, pos, state, level.getBlockEntity(pos));
        } else {
            allowed = !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, sp)).isCanceled();
        }
        // The game's own break runs only when the loader event allowed it.
        return allowed && sp.gameMode.destroyBlock(pos);
    }

    /** The player starts trading: MerchantOpenScreenMixin first, vanilla's screen when it answers false. */
    public void startTrading(ServerPlayer sp, AbstractVillager villager) {
        villager.setTradingPlayer(sp);
        Component title = villager.getDisplayName();
        // Vanilla's screen opens only when the mod did not open its own.
        if (!OpenTradeNet.openVillagerTrading(villager, sp, title)) villager.openTradingScreen(sp, title, 1);
    }

    // --- driving the local client's screen as a player would ---

    public AbstractContainerScreen<?> screen() { return (AbstractContainerScreen<?>) Minecraft.getInstance().screen; }

    public void clickAt(double x, double y) {
        screen().mouseClicked(new MouseButtonEvent(x, y, 0), false);
    }

    @SuppressWarnings("unchecked")
    public <W extends AbstractWidget> W widget(String label) {
        // The first widget whose text equals the label wins; no match throws.
        for (AbstractWidget w : screen().children()) if (w.getMessage().getString().equals(label)) return (W) w;
        throw new IllegalStateException("No widget '" + label + "' on " + screen());
    }

    /** Clicks the middle of a widget, the way a mouse would. */
    public void click(String label) {
        AbstractWidget w = widget(label);
        clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    /** Clicks a menu slot; with shift held the click is a shift-click. */
    public void clickSlot(int index, boolean shift) {
        // Shift is held for this one click only.
        Minecraft.getInstance().setShiftDown(shift);
        var slot = screen().getMenu().slots.get(index);
        // Slot x and y are its top-left corner; +8 reaches the middle of the 16-pixel slot.
        clickAt(screen().getGuiLeft() + slot.x + 8, screen().getGuiTop() + slot.y + 8);
        Minecraft.getInstance().setShiftDown(false);
    }

    /** Clicks a text field and types into it. */
    public void type(String label, String text) {
        click(label);
        for (char c : text.toCharArray()) screen().charTyped(new CharacterEvent(c));
    }

    /** On an open Trade Chest screen: shift-clicks the first hotbar stack into the stage, types the price and presses List. */
    public void listFromHotbar(String price) {
        // 28 menu slots come before the player's 27 main inventory slots, so 55 is hotbar slot 0.
        clickSlot(28 + 27, true);
        // A tick follows each step, so server and client both run once before the next action.
        tick(1);
        type("Price", price);
        tick(1);
        click("List");
        tick(2);
    }

    /** What the current screen shows, line by line. */
    public List<String> shown() { return Minecraft.getInstance().render(0, 0).texts; }
}
