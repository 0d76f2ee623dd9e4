// Stand-in for Minecraft (host): Packet, a message to a listener of type T that can write itself to bytes.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;

public interface Packet<T> {
    /** write */
    void m_5779_(FriendlyByteBuf buffer);
}
