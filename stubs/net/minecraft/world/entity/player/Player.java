// Stand-in for Minecraft's Player (host API): inventory, open menu and game mode flags.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.util.Prediction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private boolean creative;
    private boolean spectator;
    /** Stacks this player dropped, in order. */
    public final List<ItemStack> dropped = new ArrayList<>();

    protected Player(Level level, UUID uuid, String name) {
        super(level, uuid, name);
        this.name = name;
    }

    public Inventory getInventory() { return inventory; }
    public String getScoreboardName() { return name; }
    public boolean isCreative() { return creative; }
    public boolean isSpectator() { return spectator; }
    public boolean hasInfiniteMaterials() { return creative; }

    public void setGameMode(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        ItemStack copy = stack.copy();
        dropped.add(copy);
        // The item appears at the player's feet with no motion; the real Player spawns it just
        // below eye height and gives it a throw velocity.
        ItemEntity e = new ItemEntity(level, getX(), getY(), getZ(), copy);
        level.addFreshEntity(e);
        return e;
    }

    public void closeContainer() { containerMenu = inventoryMenu; }
}
