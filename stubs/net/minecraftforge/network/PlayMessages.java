// Stand-in for Forge (host): PlayMessages.SpawnEntity, Forge's entity spawn packet carrying IEntityAdditionalSpawnData bytes.
package net.minecraftforge.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.registries.ForgeRegistries;

public class PlayMessages {
    public static class SpawnEntity implements Packet<ClientGamePacketListener> {
        private final ResourceLocation typeId;
        private final int entityId;
        private final UUID uuid;
        private final double x, y, z;
        private final float yRot, xRot;
        private final Vec3 motion;
        private final byte[] additionalData;

        public SpawnEntity(Entity entity) {
            this.typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            this.entityId = entity.m_19879_();
            this.uuid = entity.m_20148_();
            this.x = entity.m_20185_();
            this.y = entity.m_20186_();
            this.z = entity.m_20189_();
            this.yRot = entity.m_146908_();
            this.xRot = entity.m_146909_();
            this.motion = entity.m_20184_();
            if (entity instanceof IEntityAdditionalSpawnData data) {
                FriendlyByteBuf buffer = new FriendlyByteBuf();
                data.writeSpawnData(buffer);
                additionalData = new byte[buffer.unwrap().readableBytes()];
                buffer.unwrap().readBytes(additionalData);
            } else {
                additionalData = new byte[0];
            }
        }

        public ResourceLocation getTypeId() {
            return typeId;
        }

        public int getEntityId() {
            return entityId;
        }

        public UUID getUuid() {
            return uuid;
        }

        public Vec3 getPosition() {
            return new Vec3(x, y, z);
        }

        public float getYRot() {
            return yRot;
        }

        public float getXRot() {
            return xRot;
        }

        public Vec3 getMotion() {
            return motion;
        }

        /** A fresh buffer over the bytes writeSpawnData produced, for the client copy's readSpawnData. */
        public FriendlyByteBuf getAdditionalData() {
            return new FriendlyByteBuf(io.netty.buffer.Unpooled.wrappedBuffer(additionalData));
        }

        @Override
        public void m_5779_(FriendlyByteBuf buffer) {
            buffer.m_130085_(typeId);
            buffer.m_130130_(entityId);
            buffer.m_130077_(uuid);
            buffer.writeDouble(x);
            buffer.writeDouble(y);
            buffer.writeDouble(z);
            buffer.writeFloat(yRot);
            buffer.writeFloat(xRot);
            buffer.writeDouble(motion.f_82479_);
            buffer.writeDouble(motion.f_82480_);
            buffer.writeDouble(motion.f_82481_);
            buffer.m_130130_(additionalData.length);
            buffer.unwrap().writeBytes(additionalData);
        }
    }
}
