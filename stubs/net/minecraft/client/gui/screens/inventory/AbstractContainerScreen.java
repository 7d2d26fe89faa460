// Stand-in for Minecraft's AbstractContainerScreen (host API): only what Open Trade calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/** A screen over a menu: a click on a slot goes to the server as the game sends it. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** Host: run at the end of every {@link #init()}, where the mod's init mixin sits. */
    public static final List<Consumer<AbstractContainerScreen<?>>> INIT_TAIL = new ArrayList<>();
    /**
     * Fixed to GLFW key E; the game checks the player's bound inventory key instead.
     */
    private static final int INVENTORY_KEY = 69;

    protected final T menu;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public T getMenu() { return menu; }
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }
    public int getXSize() { return imageWidth; }

    /** Host: adds a widget as addRenderableWidget does (the init mixin's button). */
    public void addHookWidget(AbstractWidget widget) {
        addRenderableWidget(widget);
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        for (Consumer<AbstractContainerScreen<?>> hook : INIT_TAIL) hook.accept(this);
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only presses reach the server here, as PICKUP or, with shift, QUICK_MOVE; the game's
        // screen also handles drag-splitting, double-click collecting and middle-click cloning.
        Slot slot = findSlot(event.x(), event.y());
        ClickType type = minecraft.hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
        if (slot != null) {
            slotClicked(slot, slot.index, event.button(), type);
            return true;
        }
        if (hasClickedOutside(event.x(), event.y(), leftPos, topPos)) {
            // Outside the panel: the server drops what the cursor carries.
            slotClicked(null, -999, event.button(), ClickType.PICKUP);
            return true;
        }
        return false;
    }

    @Nullable
    private Slot findSlot(double mx, double my) {
        for (Slot slot : menu.slots) {
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            if (slot.isActive() && mx >= sx - 1 && mx < sx + 17 && my >= sy - 1 && my < sy + 17) return slot;
        }
        return null;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int leftPos, int topPos) {
        return mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
    }

    /** Sends the click to the server menu through the game mode. */
    protected void slotClicked(@Nullable Slot slot, int slotId, int button, ClickType type) {
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, button, type, minecraft.player);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (event.key() == INVENTORY_KEY) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only widgets and labels are drawn here; the game also draws the background, slots, items
        // and tooltips.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractLabels(graphics, mouseX, mouseY);
    }

    /** The title and the inventory label, relative to the panel. */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 8, 6, 0xFF404040, false);
        // A fixed English literal, where the game draws the player inventory's translated name.
        graphics.text(font, Component.literal("Inventory"), 8, imageHeight - 94, 0xFF404040, false);
    }
}
