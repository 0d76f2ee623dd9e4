// Stand-in for Minecraft (host): ContainerData, only the members the mod calls.
package net.minecraft.world.inventory;

/** Numbered int values a menu keeps in step between server and client. */
public interface ContainerData {
    int m_6413_(int index);

    void m_8050_(int index, int value);

    int m_6499_();
}
