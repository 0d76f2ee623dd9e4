/*
 * A free-falling bomb built on the flak shell: it has no proximity fuse and no cloud, uses
 * stronger gravity and a longer lifetime, and has an 8-block, 100-damage blast with a configured
 * break radius. After the parent detonates, afterDetonation adds an incendiary stage. It first
 * sets nearby living entities burning, then places fire on a random share of the air cells the
 * blast can see. showExplosion supplies the bomb's own particles and sound.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;

public final class AerialBombEntity extends FlakShellEntity {
    public static final double BLAST_RADIUS = 8.0D;
    public static final float DAMAGE = 100.0F;

    public AerialBombEntity(EntityType<? extends AerialBombEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean hasProximityFuse() { return false; }
    @Override
    protected boolean producesCloud() { return false; }
    @Override
    protected double getBlastRadius() { return BLAST_RADIUS; }
    @Override
    protected double getBlockBreakRadius() { return WorldWarConfig.bombBreakRadius(); }
    @Override
    protected float getBlastDamage() { return DAMAGE; }
    @Override
    protected double getGravityPerTick() { return 0.08D; }
    @Override
    protected int getMaximumLifetime() { return 400; }

    @Override
    protected void afterDetonation(ServerLevel server, Vec3 position) {
        double radius = WorldWarConfig.bombFireRadius();
        // A configured radius of zero or less turns the stage off. A tagged fluid at the bomb's
        // own block, as in the underwater test, also stops it, so such blasts ignite nothing.
        if(radius <= 0.0D || server.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_)) {
            return;
        }
        int burnTicks = WorldWarConfig.bombFireDurationTicks();
        AABB area = new AABB(position, position).m_82400_(radius);
        for(Entity entity : server.m_6249_(this, area,
                candidate -> candidate instanceof LivingEntity
                        && FlakDamage.canAffect(candidate, this, attribution))) {
            // Each living target that FlakDamage.canAffect accepts must also lie within the radius
            // by bounding-box distance and be visible from the blast point before it burns.
            if(burnTicks > 0 && !entity.m_5825_() && !entity.m_20072_()
                    && FlakDamage.distanceSquared(entity.m_20191_(), position) <= radius * radius
                    && FlakDamage.visible(this, position, entity)) {
                // The configured duration in ticks is divided by 20 and rounded up, so 70 ticks
                // becomes 4.
                entity.m_20254_((int) Math.ceil(burnTicks / 20.0D));
            }
        }
        // Collect air blocks in range that can hold fire and are in line of sight of the blast.
        BlockPos center = m_20183_();
        // The search covers a cube of ceil(radius) cells in each direction, so radius 4.5 gives an
        // extent of 5. It is then trimmed to a sphere using the distance from each cell's center.
        int extent = Mth.m_14165_(radius);
        List<BlockPos> candidates = new ArrayList<>();
        for(BlockPos position2 : BlockPos.m_121940_(center.m_7918_(-extent, -extent, -extent), center.m_7918_(extent, extent, extent))) {
            if(!server.m_46739_(position2) || !server.m_46805_(position2)
                    || position2.m_252807_().m_82557_(position) > radius * radius
                    || !server.m_8055_(position2).m_60795_()
                    || server.m_46758_(position2)) {
                continue;
            }
            BlockState fire = BaseFireBlock.m_49245_(server, position2);
            if(!fire.m_60710_(server, position2)) {
                continue;
            }
            // Only cells reached by a clear ray from the blast point are kept, with colliding
            // blocks and any fluid blocking the ray, so walls stop the fire from spreading past
            // them.
            if(server.m_45547_(new ClipContext(position, position2.m_252807_(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this)).m_6662_() == HitResult.Type.MISS) {
                // A copy is stored because the range iterator reuses one mutable position.
                candidates.add(position2.m_7949_());
            }
        }
        // About 35% of the candidates catch fire, with at least one and at most 48: 20 cells give
        // 7 fires and 200 give 48. With no candidates, the loop below ends at once.
        int count = Math.min(48, Math.max(1, (int) Math.ceil(candidates.size() * 0.35D)));
        for(int i = 0; i < count && !candidates.isEmpty(); i++) {
            // Removing the cell at a random index picks cells with no repeats.
            BlockPos fire = candidates.remove(f_19796_.m_188503_(candidates.size()));
            server.m_7731_(fire, BaseFireBlock.m_49245_(server, fire), 11);
        }
    }

    @Override
    protected void showExplosion(ServerLevel server) {
        server.m_8767_(ParticleTypes.f_123812_, m_20185_(), m_20186_(), m_20189_(), 1, 0, 0, 0, 0);
        // The particle clouds spread several blocks wide, and the sound pitch varies from 0.65 to
        // 0.8 on each blast.
        server.m_8767_(ParticleTypes.f_123813_, m_20185_(), m_20186_() + 0.7, m_20189_(),
                30, 3.2, 1.8, 3.2, 0.1);
        server.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + 1.0, m_20189_(),
                70, 3.6, 2.2, 3.6, 0.04);
        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 5.0F, 0.65F + f_19796_.m_188501_() * 0.15F);
    }
}
