// Stand-in for Minecraft (host): Camera, follows its entity's eye position and look angles.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private float xRot;

    /** setup: from the entity's eye, angles interpolated by partialTick */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        float yaw = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        if (mirrored) {
            yaw += 180.0F;
            pitch = -pitch;
        }
        m_90572_(yaw, pitch);
        this.position = entity.m_146892_();
    }

    /** setRotation */
    public void m_90572_(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** getEntity */
    public Entity m_90592_() {
        return entity;
    }

    /** getPosition */
    public Vec3 m_90583_() {
        return position;
    }

    /** getYRot */
    public float m_90590_() {
        return yRot;
    }

    /** getXRot */
    public float m_90589_() {
        return xRot;
    }

    public void setRoll(float roll) {
    }
}
