// Stand-in for Minecraft's Minecraft (host API): only what Open Trade calls.
package net.minecraft.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/** The one local client, in the same JVM as the server, connected as one server player. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable public ClientLevel level;
    @Nullable public LocalPlayer player;
    @Nullable public HitResult hitResult;
    @Nullable public Screen screen;
    @Nullable public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    /** The GUI-scaled window size screens are laid out in. */
    public int guiWidth = 640;
    public int guiHeight = 480;
    @Nullable private ServerPlayer connectedAs;
    private boolean shiftDown;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean hasShiftDown() {
        // Reads a flag the host sets; the game checks whether a shift key is held in the window.
        return shiftDown;
    }

    /** Host: hold or release shift. */
    public void setShiftDown(boolean down) {
        shiftDown = down;
    }

    /** Host: this client now plays as {@code sp} (a new local player and level view); the open screen is dropped. */
    public void connect(ServerPlayer sp) {
        if (screen != null) screen.removed();
        screen = null;
        hitResult = null;
        connectedAs = sp;
        level = new ClientLevel(sp);
        player = new LocalPlayer(this, level, sp);
        gameMode = new MultiPlayerGameMode(this);
    }

    @Nullable
    public ServerPlayer connectedAs() {
        return connectedAs;
    }

    /** Shows a screen (null for none): the old one is told it is removed, the new one is initialised. */
    public void setScreen(@Nullable Screen next) {
        // Null always just clears the screen here; the game's setScreen shows the title screen
        // when there is no level and the death screen for a dead player.
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    /** Host: one client tick: the open screen ticks. */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /** Host: lets the open screen put out what it shows (text in order, last tooltip) with the mouse at (mouseX, mouseY). */
    public GuiGraphicsExtractor render(int mouseX, int mouseY) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (screen != null) screen.extractRenderState(graphics, mouseX, mouseY, 0f);
        return graphics;
    }

    /** Server opened a menu for the connected player: build the client menu and its screen. */
    public void handleOpenScreen(MenuType<?> type, int containerId, Component title) {
        if (player == null) return;
        MenuScreens.create(type, this, containerId, title);
    }

    /** Server sent the content of a menu: slot stacks and data slot values. */
    public void handleContainerContent(int containerId, List<ItemStack> items, List<Integer> data) {
        if (player == null) return;
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) return;
        for (int i = 0; i < items.size() && i < menu.slots.size(); i++) menu.getSlot(i).set(items.get(i).copy());
        for (int i = 0; i < data.size() && i < menu.dataSlots().size(); i++) menu.dataSlots().get(i).set(data.get(i));
    }

    /** Server closed the menu: close it here without telling the server. */
    public void handleContainerClose(int containerId) {
        if (player != null && player.containerMenu != null && player.containerMenu.containerId == containerId) {
            player.clientSideCloseContainer();
        }
    }
}
