package net.sysania.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-player wallet balances, saved with the world. Balances are stored in cents.
 */
public class WalletState extends SavedData {

    // Save format version 2: balances in cents (version 1 stored whole emeralds).
    private static final int VERSION = 2;
    /**
     * On write, V is always the current VERSION; on read, a file with no V counts as version 1.
     */
    public static final Codec<WalletState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("V", 1).forGetter(s -> VERSION),
            Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("Wallets").forGetter(s -> {
                Map<String, Long> m = new HashMap<>();
                s.balances.forEach((k, v) -> m.put(k.toString(), v));
                return m;
            })
    ).apply(i, (v, m) -> {
        WalletState s = new WalletState();
        // Version 1 files held emeralds; convert them to cents.
        long mult = v < VERSION ? 100L : 1L;
        m.forEach((k, val) -> {
            try {
                // Keys that are not valid UUIDs are dropped quietly, and go away on the next save.
                s.balances.put(UUID.fromString(k), val * mult);
            } catch (IllegalArgumentException ignored) {
            }
        });
        // A converted old file gets rewritten in the new format on the next save.
        if (v < VERSION) s.setDirty();
        return s;
    }));

    public static final SavedDataType<WalletState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("opentrade", "wallets"),
            WalletState::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    private final Map<UUID, Long> balances = new HashMap<>();

    /**
     * The overworld data storage holds one wallet map for every dimension.
     */
    public static WalletState get(MinecraftServer server) {
        // Kept in the overworld's data storage, shared by the whole server.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public long balance(UUID uuid) {
        return balances.getOrDefault(uuid, 0L);
    }

    public void set(UUID uuid, long amount) {
        // Adding a negative amount larger than the balance leaves 0, not a debt.
        balances.put(uuid, Math.max(0, amount)); // balance can't be negative
        setDirty(); // mark dirty → save to disk
    }

    public void add(UUID uuid, long amount) {
        set(uuid, balance(uuid) + amount);
    }

    /**
     * Debits {@code amount} if the balance covers it; negative amounts are refused.
     */
    public boolean tryDebit(UUID uuid, long amount) {
        // Without this, a negative debit would raise the balance.
        if (amount < 0) return false;
        long cur = balance(uuid);
        if (cur < amount) return false;
        set(uuid, cur - amount);
        return true;
    }
}
