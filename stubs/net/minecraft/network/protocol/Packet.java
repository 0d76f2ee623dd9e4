// Stand-in for Minecraft (host): Packet, a message to a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
