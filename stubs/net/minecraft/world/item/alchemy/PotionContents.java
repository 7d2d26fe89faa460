// Stand-in for Minecraft's PotionContents (host API): the potion a stack holds.
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only the potion is kept; the real record also holds a custom colour, custom effects and a custom
 * name.
 */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final Codec<PotionContents> CODEC = Codec.of(
            pc -> new JsonPrimitive(pc.potion().flatMap(Holder::unwrapKey).map(k -> k.identifier().toString()).orElse("")),
            j -> new PotionContents(BuiltInRegistries.POTION.get(Identifier.parse(j.getAsString())).map(h -> (Holder<Potion>) h)));

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion)); }
}
