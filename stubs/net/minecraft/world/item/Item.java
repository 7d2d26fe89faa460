// Stand-in for Minecraft's Item (host API): an English name, a max stack size and whether it takes damage.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Item {
    private final String name;
    private final int maxStackSize;
    private final boolean damageable;
    /** Potion-like items name themselves after their potion ("Splash Potion of Strength"). */
    @Nullable final String potionPrefix;

    public Item(String name, int maxStackSize, boolean damageable, @Nullable String potionPrefix) {
        this.name = name;
        this.maxStackSize = maxStackSize;
        this.damageable = damageable;
        this.potionPrefix = potionPrefix;
    }

    /**
     * A literal English name here; Minecraft gives a translated one.
     */
    public Component getName() { return Component.literal(name); }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public boolean canBeDepleted() { return damageable; }
    @Override public String toString() { return name; }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        static TooltipContext of(Level level) { return EMPTY; }
    }
}
