// Stand-in for Minecraft's RandomSource (host API).
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random = new Random();

    public static RandomSource create() { return new RandomSource(); }

    public float nextFloat() { return random.nextFloat(); }

    public int nextInt(int bound) { return random.nextInt(bound); }
}
