// Stand-in for Minecraft's RegistryFriendlyByteBuf (host API): the buffer payload codecs write to.
package net.minecraft.network;

/**
 * Holds no RegistryAccess, unlike Minecraft's, which codecs use to look up registry entries.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
        super();
    }
}
