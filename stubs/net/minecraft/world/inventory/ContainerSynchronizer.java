// Stand-in for Minecraft's ContainerSynchronizer (host API): carries a server menu's contents to its client.
package net.minecraft.world.inventory;

public interface ContainerSynchronizer {
    void sync(AbstractContainerMenu menu);
}
