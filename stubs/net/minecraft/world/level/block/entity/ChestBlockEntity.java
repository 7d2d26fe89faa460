// Stand-in for Minecraft's ChestBlockEntity (host API): 27 stacks, an opener count and the vanilla chest menu.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ChestBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public ChestBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.CHEST, pos, state); }

    @Override public int getContainerSize() { return 27; }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }

    /**
     * Unlike the real chest, the stack is not trimmed to the slot limit.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64;
    }


    @Override public Component getDisplayName() { return Component.literal("Chest"); }

    @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ChestMenu(containerId, inventory, this);
    }

    /**
     * Empty here, so no lid animates.
     */
    public static void lidAnimateTick(Level level, BlockPos pos, BlockState state, ChestBlockEntity chest) {}

    /**
     * Stacks are written under a Stack key in this stub's own layout, and no custom name, lock or
     * loot table is kept.
     */
    @Override protected void saveAdditional(ValueOutput output) {
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            ValueOutput entry = list.addChild();
            entry.putInt("Slot", i);
            entry.store("Stack", ItemStack.CODEC, items.get(i));
        }
    }

    @Override protected void loadAdditional(ValueInput input) {
        items.clear();
        input.childrenListOrEmpty("Items").forEach(entry -> {
            int slot = entry.getIntOr("Slot", -1);
            if (slot >= 0 && slot < items.size()) entry.read("Stack", ItemStack.CODEC).ifPresent(s -> items.set(slot, s));
        });
    }
}
