// Stand-in for Forge (host): PlayMessages.SpawnEntity, Forge's entity spawn packet carrying IEntityAdditionalSpawnData bytes.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;

public class PlayMessages {
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final byte[] additionalData;

        public SpawnEntity(Entity entity) {
            if (entity instanceof IEntityAdditionalSpawnData data) {
                FriendlyByteBuf buffer = new FriendlyByteBuf();
                data.writeSpawnData(buffer);
                additionalData = new byte[buffer.unwrap().readableBytes()];
                buffer.unwrap().readBytes(additionalData);
            } else {
                additionalData = new byte[0];
            }
        }

        /** A fresh buffer over the bytes writeSpawnData produced, for the client copy's readSpawnData. */
        public FriendlyByteBuf getAdditionalData() {
            return new FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(additionalData));
        }
    }
}
