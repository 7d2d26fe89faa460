// Stand-in for Minecraft's SoundEvents (host API): the sounds Open Trade plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent CHEST_OPEN = new SoundEvent("block.chest.open");
    public static final SoundEvent CHEST_CLOSE = new SoundEvent("block.chest.close");
    public static final SoundEvent VILLAGER_NO = new SoundEvent("entity.villager.no");
    public static final SoundEvent WANDERING_TRADER_NO = new SoundEvent("entity.wandering_trader.no");

    private SoundEvents() {}
}
