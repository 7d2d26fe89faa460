// Stand-in for Minecraft's Container (host API): numbered item slots.
package net.minecraft.world;

import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    default ItemStack removeItem(int slot, int count) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(count);
        if (s.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return out;
    }

    default int getMaxStackSize() { return 99; }

    default void setChanged() {}

    /**
     * Always true in this stub; the real Container has no default, so each implementation checks
     * the player itself.
     */
    default boolean stillValid(Player player) { return true; }

    default void startOpen(ContainerUser user) {}

    default void stopOpen(ContainerUser user) {}
}
