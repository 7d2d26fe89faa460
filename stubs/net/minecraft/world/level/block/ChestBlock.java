// Stand-in for Minecraft's ChestBlock (host API): a facing block whose block entity holds 27 stacks.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class ChestBlock extends Block implements EntityBlock {
    public static final Property<Direction> FACING = new Property<>("facing", Direction.class);

    protected final Supplier<BlockEntityType<? extends ChestBlockEntity>> blockEntityType;

    /**
     * Both sounds are ignored, and the default state carries only facing, not the real chest's
     * type and waterlogged properties.
     */
    public ChestBlock(Supplier<BlockEntityType<? extends ChestBlockEntity>> blockEntityType, SoundEvent openSound, SoundEvent closeSound,
                      BlockBehaviour.Properties properties) {
        super(properties);
        this.blockEntityType = blockEntityType;
        Map<net.minecraft.world.level.block.state.properties.Property<?>, Object> values = new LinkedHashMap<>();
        values.put(FACING, Direction.NORTH);
        registerDefaultState(new BlockState(this, values));
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ChestBlockEntity(pos, state); }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Opens this block entity itself, with no double-chest pairing, blocked-lid check or stat,
        // unlike the real chest.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ChestBlockEntity chest
                && player instanceof net.minecraft.server.level.ServerPlayer sp) {
            sp.openMenu(chest);
        }
        return InteractionResult.SUCCESS;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> createTickerHelper(
            BlockEntityType<A> type, BlockEntityType<E> expected, BlockEntityTicker<? super E> ticker) {
        return expected == type ? (BlockEntityTicker<A>) ticker : null;
    }
}
