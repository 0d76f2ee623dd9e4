// Replacement for the required mod ancientwarfare (core): ChestPushcartEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A cart its rider pushes: forward input drives it along its yaw, turn input turns it. */
public class ChestPushcartEntity extends Entity {
    private static final float SPEED = 0.15F;
    private static final float TURN_DEGREES = 5.0F;
    private float forwardInput;
    private float turnInput;

    public ChestPushcartEntity(EntityType<? extends ChestPushcartEntity> type, Level level) {
        super(type, level);
    }

    /** Both inputs are clamped to -1..1; they hold until changed. */
    public void setVehicleInput(float forward, float turn) {
        this.forwardInput = Mth.m_14036_(forward, -1.0F, 1.0F);
        this.turnInput = Mth.m_14036_(turn, -1.0F, 1.0F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_20197_().isEmpty()) setVehicleInput(0.0F, 0.0F);
        this.m_146922_(this.m_146908_() + turnInput * TURN_DEGREES);
        double yaw = Math.toRadians(this.m_146908_());
        Vec3 motion = this.m_20184_();
        double fall = this.m_20096_() ? 0.0D : motion.f_82480_ - 0.08D;
        this.m_20256_(new Vec3(-Math.sin(yaw) * forwardInput * SPEED, fall, Math.cos(yaw) * forwardInput * SPEED));
        this.m_6478_(MoverType.SELF, this.m_20184_());
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
