/*
 * Holds one immutable buy order and the codecs that write it to saved data and read it back.
 * BuyOrderBook stores lists of these through CODEC, and withQty produces updated copies as the
 * remaining quantity changes.
 */
package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

/**
 * A standing buy order: a buyer wants up to {@code qtyRemaining} more of
 * {@code itemKey} at {@code unitPrice} each, delivered to {@code destChest}.
 */
public record BuyOrder(
        UUID id,
        UUID buyer,
        String itemKey,
        ItemStack sample,
        int unitPrice,
        int qtyRemaining,
        GlobalPos destChest,
        long createdTick
) {

    /**
     * Writes the dimension key under "Dim" and the block position under "Pos", then rebuilds the
     * position with GlobalPos.of on read.
     */
    private static final Codec<GlobalPos> GLOBAL_POS_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("Dim").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("Pos").forGetter(GlobalPos::pos)
    ).apply(i, GlobalPos::of));

    /**
     * These string keys are the names stored in saves, so renaming one stops older saves from
     * decoding that field.
     */
    public static final Codec<BuyOrder> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("Id").forGetter(BuyOrder::id),
            UUIDUtil.CODEC.fieldOf("Buyer").forGetter(BuyOrder::buyer),
            Codec.STRING.fieldOf("ItemKey").forGetter(BuyOrder::itemKey),
            ItemStack.CODEC.fieldOf("Sample").forGetter(BuyOrder::sample),
            Codec.INT.fieldOf("UnitPrice").forGetter(BuyOrder::unitPrice),
            Codec.INT.fieldOf("QtyRemaining").forGetter(BuyOrder::qtyRemaining),
            GLOBAL_POS_CODEC.fieldOf("DestChest").forGetter(BuyOrder::destChest),
            Codec.LONG.fieldOf("Created").forGetter(BuyOrder::createdTick)
    ).apply(i, BuyOrder::new));

    /**
     * Copies every other field unchanged, so id and createdTick survive and ties in
     * forItemHighestFirst keep their order. The caller must store the copy, for example through
     * BuyOrderBook.put, which replaces the entry with the same id.
     */
    public BuyOrder withQty(int newQty) {
        return new BuyOrder(id, buyer, itemKey, sample, unitPrice, newQty, destChest, createdTick);
    }
}
