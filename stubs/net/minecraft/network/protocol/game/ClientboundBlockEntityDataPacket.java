// Stand-in for Minecraft (host): ClientboundBlockEntityDataPacket, a block entity's update packet (nothing sends it here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private ClientboundBlockEntityDataPacket() {
    }

    /** create: the packet carrying the block entity's update tag. */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket();
    }
}
