/*
 * A vanilla chest subclass that works as a player-owned Trade Chest. The first player to use it
 * becomes its owner, and only the owner gets the seller menu along with a burst of data packets.
 * Breaking it clears all per-slot trade state before the items drop, and removal takes the
 * position out of the market index. The client ticks only the lid animation, while the server runs
 * the entity's own tick.
 */
package net.sysania.block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.sysania.data.MarketIndex;
import net.sysania.data.SpoilageSweeper;
import net.sysania.menu.TradeChestMenu;
import net.sysania.net.OpenTradeNet;

import org.jetbrains.annotations.Nullable;

public class TradeChestBlock extends ChestBlock {
    public TradeChestBlock(BlockBehaviour.Properties properties) {
        // A supplier is used because this constructor runs before TRADE_CHEST_BE is registered in
        // OpenTradeBlocks.init, so the field is still null here.
        super(() -> OpenTradeBlocks.TRADE_CHEST_BE, SoundEvents.CHEST_OPEN, SoundEvents.CHEST_CLOSE, properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TradeChestBlockEntity(pos, state);
    }

    /**
     * Once the block is gone, its position is removed from the market index so searches stop
     * returning it. The server check guards the index lookup.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        if (level.getServer() != null) {
            MarketIndex.get(level.getServer()).remove(GlobalPos.of(level.dimension(), pos));
        }
    }

    /**
     * On the server, each slot's listing, buy order and reserved flag are cleared first, and only
     * then is the inventory dropped. Non-creative players also get a plain chest item back. super
     * still runs on both sides.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof TradeChestBlockEntity tcbe) {
                for (int i = 0; i < TradeChestBlockEntity.SIZE; ++i) {
                    tcbe.clearListing(i);
                    tcbe.setBuyOrder(i, null);
                    tcbe.setReserved(i, false);
                }

                Containers.dropContents(level, pos, tcbe);

                if (!player.hasInfiniteMaterials()) {
                    popResource(level, pos, new ItemStack(Items.CHEST));
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Both tickers are limited to TRADE_CHEST_BE, so other entity types get no ticker from this
     * block.
     */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide()
                ? createTickerHelper(type, OpenTradeBlocks.TRADE_CHEST_BE, (tickLevel, tickPos, tickState, tickBe) -> ChestBlockEntity.lidAnimateTick(tickLevel, tickPos, tickState, tickBe))
                : createTickerHelper(type, OpenTradeBlocks.TRADE_CHEST_BE, (tickLevel, tickPos, tickState, tickBe) -> TradeChestBlockEntity.serverTick(tickLevel, tickPos, tickState, tickBe));
    }

    /**
     * The client reports success without doing anything. On the server, an ownerless chest is
     * claimed by whoever uses it first. Every use, including by a non-owner, requests a full
     * spoilage sweep. PASS is returned only when the entity is not a Trade Chest.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof TradeChestBlockEntity tcbe) {
            UUID owner = tcbe.getOwnerUuid();
            if (owner == null) {
                tcbe.setOwnerUuid(player.getUUID());
                owner = player.getUUID();
            }

            if (player instanceof ServerPlayer sp) {
                SpoilageSweeper.requestFullSweep(sp.server);

                if (owner.equals(player.getUUID())) {
                    openSeller(sp, tcbe);
                } else {
                    sp.sendSystemMessage(Component.literal("\u00a77This is a Trade Chest owned by another player."), true);
                }
            }
            // A non-owner also gets CONSUME, so the interaction ends here and no chest inventory
            // is opened.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * The menu is opened first, then the client gets this chest as its buyer chest, the wallet,
     * pending items, this chest's listings, market results for an empty query, and buy orders.
     */
    private static void openSeller(ServerPlayer sp, TradeChestBlockEntity be) {
        final var provider = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("Trade Chest");
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player p) {
                return new TradeChestMenu(syncId, inv, be);
            }
        };

        sp.openMenu(provider);
        OpenTradeNet.markBuyerChest(sp, be);
        OpenTradeNet.sendWallet(sp);
        OpenTradeNet.sendPending(sp);
        OpenTradeNet.sendListings(sp, be);
        OpenTradeNet.sendMarketResults(sp, "");
        OpenTradeNet.sendBuyOrders(sp);
    }
}
