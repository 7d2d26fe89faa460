// Stand-in for Minecraft's Timelines (host API): the overworld day of 24000 ticks.
package net.minecraft.world.timeline;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Timelines {
    public static final ResourceKey<Registry<Timeline>> REGISTRY_KEY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "timeline"));
    public static final MappedRegistry<Timeline> REGISTRY = new MappedRegistry<>(REGISTRY_KEY, null);
    public static final ResourceKey<Timeline> OVERWORLD_DAY = ResourceKey.create(REGISTRY_KEY, Identifier.fromNamespaceAndPath("minecraft", "overworld_day"));

    static { REGISTRY.add(OVERWORLD_DAY, new Timeline(24000)); }

    private Timelines() {}
}
