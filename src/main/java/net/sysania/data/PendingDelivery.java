/*
 * Immutable record of a stack bound for a buyer and due at a given tick, carrying its origin, the
 * seller chest position and slot it came from, and the destination chest and slot. Its codec
 * stores every field under a fixed key so pending deliveries can be saved and reloaded.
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

public record PendingDelivery(
        UUID buyerUuid,
        ItemStack stack,
        long arrivalTick,
        GlobalPos origin,
        int sellerSlot,
        GlobalPos sellerPos,
        GlobalPos destChestPos,
        int destSlot
) {

    /**
     * Uses the same "Dim" and "Pos" field names as the position codec in MarketIndex, so positions
     * serialize the same way in both.
     */
    private static final Codec<GlobalPos> GLOBAL_POS_CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceKey.codec(Registries.DIMENSION).fieldOf("Dim").forGetter(GlobalPos::dimension),
            BlockPos.CODEC.fieldOf("Pos").forGetter(GlobalPos::pos)
    ).apply(i, GlobalPos::of));

    /**
     * All eight fields use fieldOf, so decoding fails when any key is missing; the arrival tick is
     * stored as a long.
     */
    public static final Codec<PendingDelivery> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("Buyer").forGetter(PendingDelivery::buyerUuid),
            ItemStack.CODEC.fieldOf("Stack").forGetter(PendingDelivery::stack),
            Codec.LONG.fieldOf("Arrival").forGetter(PendingDelivery::arrivalTick),
            GLOBAL_POS_CODEC.fieldOf("Origin").forGetter(PendingDelivery::origin),
            Codec.INT.fieldOf("SellerSlot").forGetter(PendingDelivery::sellerSlot),
            GLOBAL_POS_CODEC.fieldOf("SellerPos").forGetter(PendingDelivery::sellerPos),
            GLOBAL_POS_CODEC.fieldOf("DestChest").forGetter(PendingDelivery::destChestPos),
            Codec.INT.fieldOf("DestSlot").forGetter(PendingDelivery::destSlot)
    ).apply(i, PendingDelivery::new));
}
