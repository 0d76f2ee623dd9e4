/*
 * Keeps a stationary damage cloud alive for a fixed number of damaging updates, then calls
 * m_146870_ on it. Whatever spawns it calls initialize, which copies the attribution context and
 * takes radius, damage and duration from WorldWarConfig. On each server update after the creation
 * tick, m_8119_ passes the cloud to FlakDamage.damageSphere in cumulative mode and counts that
 * update. When the level's f_46443_ flag is set, the update only draws a smoke sphere. State is
 * kept through m_7380_/m_7378_ (clamped on load) and sent to clients by
 * writeSpawnData/readSpawnData in matching order.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;

/** Flak cloud that damages entities within its radius every tick for a limited number of ticks. */
public class FlakCloudEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Starts as an empty Context; initialize replaces it with a copy, so later edits to the
     * caller's context do not change this cloud.
     */
    private FlakDamage.Context attribution = new FlakDamage.Context();
    /**
     * These defaults apply only until initialize or m_7378_ overwrites them.
     */
    private double radius = 5.0D;
    private float damage = 30.0F;
    private int durationTicks = 200;
    /**
     * Counts updates that actually applied damage; getRemainingTicks is durationTicks minus this,
     * floored at 0, e.g. 200 - 150 = 50.
     */
    private int damagingTicks;
    private long createdGameTime;
    /**
     * False until the first spawnSmoke call, which then emits 48 particles instead of 3; load and
     * spawn-data reads reset it so a freshly received cloud gets the burst.
     */
    private boolean initialSmoke;

    public FlakCloudEntity(EntityType<? extends FlakCloudEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
        // Recorded here too, so the creation-tick guard in m_8119_ has a value even if initialize
        // is never called.
        this.createdGameTime = level.m_46467_();
    }

    /**
     * Also resets damagingTicks, so a re-initialized cloud gets its full configured duration
     * again.
     */
    void initialize(Vec3 position, FlakDamage.Context context) {
        m_146884_(position);
        this.attribution = context.copy();
        this.radius = WorldWarConfig.cloudRadius();
        this.damage = WorldWarConfig.cloudDamagePerTick();
        this.durationTicks = WorldWarConfig.cloudDurationTicks();
        this.createdGameTime = m_9236_().m_46467_();
        this.damagingTicks = 0;
    }

    public double getCloudRadius() { return radius; }
    public int getDurationTicks() { return durationTicks; }
    public int getRemainingTicks() { return Math.max(0, durationTicks - damagingTicks); }

    @Override protected void m_8097_() {}

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        if (m_213877_()) return;
        if (m_9236_().f_46443_) {
            spawnSmoke();
            return;
        }
        // No damage during the game tick the cloud was created in.
        if (m_9236_().m_46467_() <= createdGameTime) return;
        // Catches a loaded cloud whose damagingTicks already equals durationTicks (m_7378_ allows
        // that), removing it without one more hit.
        if (damagingTicks >= durationTicks) { m_146870_(); return; }
        // Cumulative mode makes claimCloudHit stop overlapping clouds of the same gun from hitting
        // one target twice in a game tick.
        FlakDamage.damageSphere(this, attribution, radius, damage, true);
        damagingTicks++;
        // With durationTicks 200, updates 1 to 200 each deal damage and the cloud is removed right
        // after the 200th.
        if (damagingTicks >= durationTicks) m_146870_();
    }

    private void spawnSmoke() {
        int particles = initialSmoke ? 3 : 48;
        initialSmoke = true;
        for (int i = 0; i < particles; i++) {
            double azimuth = f_19796_.m_188500_() * Math.PI * 2.0;
            // A uniform elevation in [-1, 1] with a uniform azimuth spreads directions evenly over
            // the sphere; e.g. elevation 0.6 gives a horizontal factor of sqrt(1 - 0.36) = 0.8.
            double elevation = f_19796_.m_188500_() * 2.0 - 1.0;
            // Even indices land in the outer shell at 0.7 to 1.0 of the radius; odd indices use a
            // cube root so points are evenly dense through the whole ball.
            double fill = i % 2 == 0 ? 0.7 + f_19796_.m_188500_() * 0.3 : Math.cbrt(f_19796_.m_188500_());
            double horizontal = Math.sqrt(Math.max(0.0, 1.0 - elevation * elevation)) * (radius * fill);
            double x = m_20185_() + Math.cos(azimuth) * horizontal;
            double y = m_20186_() + elevation * (radius * fill);
            double z = m_20189_() + Math.sin(azimuth) * horizontal;
            // Each particle gets a random horizontal drift of up to ±0.006 per axis and a fixed
            // upward 0.006.
            m_9236_().m_6485_(ParticleTypes.f_123755_, true, x, y, z,
                    (f_19796_.m_188500_() - 0.5) * 0.012D, 0.006D, (f_19796_.m_188500_() - 0.5) * 0.012D);
        }
    }

    @Override protected void m_7380_(CompoundTag tag) {
        attribution.save(tag);
        tag.m_128347_("CloudRadius", radius);
        tag.m_128350_("CloudDamage", damage);
        tag.m_128405_("CloudDuration", durationTicks);
        tag.m_128405_("CloudDamageTicks", damagingTicks);
        tag.m_128356_("CreatedGameTime", createdGameTime);
        tag.m_128405_("CloudAge", f_19797_);
    }

    @Override protected void m_7378_(CompoundTag tag) {
        attribution.load(tag);
        double savedRadius = tag.m_128459_("CloudRadius");
        float savedDamage = tag.m_128457_("CloudDamage");
        // Non-finite values fall back to config; finite ones are clamped, e.g. a saved radius of
        // 100 becomes 32 and 0 becomes 0.1.
        radius = Double.isFinite(savedRadius) ? Mth.m_14008_(savedRadius, 0.1D, 32.0D) : WorldWarConfig.cloudRadius();
        damage = Float.isFinite(savedDamage) ? Mth.m_14036_(savedDamage, 0.0F, 10000.0F) : WorldWarConfig.cloudDamagePerTick();
        // Duration is clamped first because the next line uses it as the upper bound for
        // damagingTicks.
        durationTicks = Mth.m_14045_(tag.m_128451_("CloudDuration"), 1, 2400);
        damagingTicks = Mth.m_14045_(tag.m_128451_("CloudDamageTicks"), 0, durationTicks);
        // Capped at the current level time so a saved time ahead of the clock cannot keep the
        // cloud harmless until the clock catches up.
        createdGameTime = Math.min(tag.m_128454_("CreatedGameTime"), m_9236_().m_46467_());
        f_19797_ = Math.max(0, tag.m_128451_("CloudAge"));
        initialSmoke = false;
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        attribution.writeSpawn(buffer);
        buffer.writeDouble(radius);
        buffer.writeFloat(damage);
        buffer.m_130130_(durationTicks);
        buffer.m_130130_(damagingTicks);
        buffer.writeLong(createdGameTime);
        buffer.m_130130_(f_19797_);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        attribution.readSpawn(buffer);
        radius = buffer.readDouble();
        damage = buffer.readFloat();
        durationTicks = buffer.m_130242_();
        damagingTicks = buffer.m_130242_();
        createdGameTime = buffer.readLong();
        f_19797_ = buffer.m_130242_();
        initialSmoke = false;
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
    @Override public boolean m_271807_() { return false; }
    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public void m_5997_(double x, double y, double z) {}
    /**
     * Extends radius + 2 in each direction around the position, e.g. radius 5 gives a
     * 14-block-wide box.
     */
    @Override public AABB m_6921_() {
        return new AABB(m_20182_(), m_20182_()).m_82400_(radius + 2.0D);
    }

    @Override public boolean m_6783_(double distance) {
        // Compares against 256 squared (65536), so the argument is treated as a squared distance.
        return distance < 256.0D * 256.0D;
    }
}
