package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A seller's asking price per unit for a single listing slot in their trade chest.
 */
public record Listing(int unitPrice) {

    /**
     * Price is stored under "UnitPrice", the same field name BuyOrder uses.
     */
    public static final Codec<Listing> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("UnitPrice").forGetter(Listing::unitPrice)
    ).apply(i, Listing::new));

    /** Convenience factory. */
    public static Listing forSale(int unitPrice) {
        return new Listing(unitPrice);
    }
}
