// Stand-in for Minecraft's BuiltInRegistries (host API): the built-in registries Open Trade uses.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final Identifier AIR = Identifier.fromNamespaceAndPath("minecraft", "air");
    public static final DefaultedMappedRegistry<Item> ITEM = new DefaultedMappedRegistry<>(Registries.ITEM, AIR);
    public static final DefaultedMappedRegistry<Block> BLOCK = new DefaultedMappedRegistry<>(Registries.BLOCK, AIR);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE, null);
    public static final MappedRegistry<MenuType<?>> MENU = new MappedRegistry<>(Registries.MENU, null);
    public static final MappedRegistry<Potion> POTION = new MappedRegistry<>(Registries.POTION, null);

    static {
        // The vanilla content registers itself into the maps above when its classes load.
        for (Class<?> c : new Class<?>[] {Items.class, Blocks.class, Potions.class, MenuType.class, BlockEntityType.class}) {
            // Initializing these classes is what fills the registries here, and nothing freezes
            // them afterwards; in Minecraft the bootstrap registers vanilla content and then
            // freezes the built-in registries.
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {}
}
