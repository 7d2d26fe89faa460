/*
 * Registers the Trade Chest block and its block entity type. Both static fields stay null until
 * init runs, so init must run before anything reads them. The block is registered first because
 * the block entity type is built against it. The block copies all vanilla chest properties and
 * carries its registry key.
 */
package net.sysania.block;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class OpenTradeBlocks {
    public static final String MOD_ID = "opentrade";

    public static final ResourceKey<Block> TRADE_CHEST_KEY =
            ResourceKey.create(BuiltInRegistries.BLOCK.key(), Identifier.fromNamespaceAndPath(MOD_ID, "trade_chest"));

    public static TradeChestBlock TRADE_CHEST;

    public static BlockEntityType<TradeChestBlockEntity> TRADE_CHEST_BE;

    public static void init() {
        TRADE_CHEST = Registry.register(
                BuiltInRegistries.BLOCK,
                TRADE_CHEST_KEY,
                new TradeChestBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CHEST).setId(TRADE_CHEST_KEY))
        );

        TRADE_CHEST_BE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                Identifier.fromNamespaceAndPath(MOD_ID, "trade_chest"),
                new BlockEntityType<>(TradeChestBlockEntity::new, Set.of(TRADE_CHEST))
        );
    }
}
