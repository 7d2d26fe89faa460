/*
 * One trade: wall-clock time in milliseconds, unit price and quantity, encoded under the short
 * keys t, p and q inside the trade history lists.
 */
package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record TradePoint(long timestampMs, int unitPrice, int qty) {
    public static final Codec<TradePoint> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("t").forGetter(TradePoint::timestampMs),
            Codec.INT.fieldOf("p").forGetter(TradePoint::unitPrice),
            Codec.INT.fieldOf("q").forGetter(TradePoint::qty)
    ).apply(i, TradePoint::new));
}
