/*
 * Turns the machine-gun turret it extends into an anti-aircraft cannon by overriding the parent's
 * hooks for elevation, health, fire interval, spread, armor reduction, menu title and dropped
 * item. Its ammo is artillery shells, one unit per shell and not belt-fed, and each shot spawns a
 * flak shell that is linked back to this gun. The muzzle and seat positions come from model
 * measurements in sixteenths of a block, rotated by body yaw plus turret yaw so that they follow
 * the turning gun.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

public class AACannonEntity extends AAMachineGunEntity {
    public static final float MAX_ELEVATION = 75F;
    public static final float MAX_HEALTH = 280F;
    public static final int SHOT_INTERVAL_TICKS = 10;

    @Override
    protected float armorReduction() {
        return 0.5F;
    }

    public AACannonEntity(EntityType<? extends AACannonEntity> type, Level level) {
        super(type, level);
        setHealth(MAX_HEALTH);
    }

    @Override protected float getMaximumElevation() { return MAX_ELEVATION; }
    @Override protected float getMaximumHealth() { return MAX_HEALTH; }
    @Override protected int getShotIntervalTicks() { return SHOT_INTERVAL_TICKS; }
    @Override protected double getShotSpreadDegrees() { return WorldWarConfig.flakSpreadDegrees(); }
    @Override protected Component getMenuTitle() {
        return Component.m_237115_("container.aw_addon.aa_cannon");
    }
    @Override protected ItemStack createVehicleItem() {
        return new ItemStack(WorldWarContent.AA_CANNON.get());
    }

    @Override
    public int m_6893_() { return 64; }
    @Override
    public boolean isBeltFed() { return false; }
    @Override
    public boolean isAmmoValid(ItemStack stack) {
        return stack.m_150930_(WorldWarContent.ARTILLERY_SHELL.get());
    }
    @Override
    public int getAmmoUnits(ItemStack stack) {
        // One unit per artillery shell.
        return isAmmoValid(stack) ? stack.m_41613_() : 0;
    }
    /**
     * Takes one shell per shot; once the stack is empty, the slot is reset to the shared empty
     * stack so that later ammo counts read zero.
     */
    @Override
    protected void consumeAmmoRound(int slot) {
        ItemStack shells = m_8020_(slot);
        shells.m_41774_(1);
        if(shells.m_41619_()) {
            m_6836_(slot, ItemStack.f_41583_);
        }
    }
    @Override
    protected Projectile createProjectile(LivingEntity player) {
        // The created shell may be null, in which case nothing is set up and null goes back to the
        // caller.
        FlakShellEntity shell = WorldWarContent.FLAK_SHELL.get().m_20615_(m_9236_());
        if(shell != null) {
            shell.m_5602_(player);
            shell.setSourceGun(this);
            shell.m_20256_(getFiringDirection().m_82490_(FlakShellEntity.SPEED));
            // The rotation matches the barrel: yaw is the combined yaw, and pitch is the negated
            // elevation, so a raised barrel gives a shell that faces upward.
            shell.m_146922_(m_146908_() + getTurretYaw());
            shell.m_146926_(-getElevation());
        }
        return shell;
    }
    @Override
    protected Vec3 getGunPivotPosition() {
        return m_20182_().m_82520_(0, 2.0725, 0);
    }
    @Override
    public Vec3 getMuzzlePosition() {
        double yaw = Math.toRadians(m_146908_() + getTurretYaw());
        double pitch = Math.toRadians(getElevation());
        // The barrel is 54.825 pixels long from a pivot 33 pixels up. At 0 degrees the muzzle is
        // about 3.43 blocks out and 2.06 up, plus MODEL_Y_OFFSET. At 75 degrees it is about 0.89
        // out and 5.37 up, and it is then nudged 0.06 along the firing direction.
        double forward = 54.825 * Math.cos(pitch) / 16.0;
        return m_20182_().m_82520_(
                -Math.sin(yaw) * forward,
                (33.0 + 54.825 * Math.sin(pitch)) / 16.0 + MODEL_Y_OFFSET,
                Math.cos(yaw) * forward).m_82549_(getFiringDirection().m_82490_(0.06));
    }
    @Override
    public Vec3 getSeatPosition() {
        double feetHeight = 0.6496875000000001;
        // The fixed seat offset is rotated about the vertical axis by the negated combined yaw in
        // radians, so the seat swings with the turret.
        return m_20182_().m_82549_(new Vec3(-0.915625, feetHeight, -0.715625)
                .m_82524_(-(m_146908_() + getTurretYaw()) * (float) (Math.PI / 180.0)));
    }
}
