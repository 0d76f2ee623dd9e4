/*
 * Keeps an invisible seat entity attached to a ship helm block and lets the helm steer the ship
 * through it. The helm position is kept both in a field and in synced entity data, and it is saved
 * as a packed long. On the server, each tick checks that the helm block and its block entity still
 * exist; if not, the seat ejects its riders and removes itself. Otherwise it keeps itself on the
 * ship and passes the helm's throttle and rudder to the ship driver.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlock;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

/**
 * Invisible seat entity bound to a ship helm block. While the helm exists it drives
 * the ship with the helm's throttle and rudder; otherwise it removes itself.
 */
public class ShipHelmMountEntity extends Entity {

    private static final EntityDataAccessor<BlockPos> HELM_POS =
            SynchedEntityData.m_135353_(ShipHelmMountEntity.class, EntityDataSerializers.f_135038_);

    /**
     * Server-side copy of the helm position. The tick and the dismount logic read this field
     * directly, so it must be set before the first tick.
     */
    private BlockPos helmPos = BlockPos.f_121853_;

    public ShipHelmMountEntity(EntityType<?> type, Level level) {
        super(type, level);
        f_19850_ = false;
        f_19794_ = true;
        m_20242_(true);
    }

    public void setHelmPos(BlockPos pos) {
        helmPos = pos.m_7949_();
        f_19804_.m_135381_(HELM_POS, helmPos);
        // Places the seat at the helm-relative point passed through the compat layer, which may
        // map it onto a moving ship.
        Vec3 spawn = WorldWarVsCompat.shipAwareBlockPosition(m_9236_(), helmPos, mountPosition(m_9236_(), helmPos));
        m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
    }

    public BlockPos getHelmPos() {
        BlockPos synced = f_19804_.m_135370_(HELM_POS);
        // The origin is the synced default and means unset here. A helm placed exactly at the
        // origin therefore reads back from the field.
        return synced.equals(BlockPos.f_121853_) ? helmPos : synced;
    }

    public static Vec3 mountPosition(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Raised 0.12 and pushed 0.34 toward the helm's facing; for example, facing east (step x
        // 1, z 0) adds 0.34 to x. A non-helm block gets only the raise.
        Vec3 base = Vec3.m_82539_(pos).m_82520_(0.0D, 0.12D, 0.0D);
        if (state.m_60734_() instanceof ShipHelmBlock) {
            Direction facing = state.m_61143_(ShipHelmBlock.FACING);
            return base.m_82520_(facing.m_122429_() * 0.34D, 0.0D, facing.m_122431_() * 0.34D);
        }
        return base;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server validates and drives; clients just render the rider.
        if (m_9236_().f_46443_) {
            return;
        }
        BlockState state = m_9236_().m_8055_(helmPos);
        ShipHelmBlockEntity helm = resolveHelm();
        if (!(state.m_60734_() instanceof ShipHelmBlock) || helm == null) {
            m_20153_();
            m_146870_();
            return;
        }
        // Runs every tick, so the throttle and rudder set on the helm take effect continuously
        // while the seat exists.
        WorldWarVsCompat.keepOnShip(this);
        WorldWarVsCompat.driveShip((ServerLevel) m_9236_(), helmPos, helm.getThrottle(), helm.getRudder());
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
        if (!m_20363_(passenger)) {
            return;
        }
        // The rider sits 0.24 above the seat and is turned to the seat's yaw.
        Vec3 seat = m_20182_().m_82520_(0.0D, 0.24D, 0.0D);
        moveFunction.m_20372_(passenger, seat.f_82479_, seat.f_82480_, seat.f_82481_);
        if (passenger instanceof LivingEntity living) {
            living.m_5618_(m_146908_());
        }
    }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        BlockState state = m_9236_().m_8055_(helmPos);
        Direction facing = state.m_60734_() instanceof ShipHelmBlock ? state.m_61143_(ShipHelmBlock.FACING) : Direction.NORTH;
        // Dismounting puts the rider 1.1 blocks toward the helm's facing, or toward north if the
        // block is gone; facing south gives +1.1 on z.
        Vec3 side = new Vec3(facing.m_122429_(), 0.0D, facing.m_122431_()).m_82490_(1.1D);
        return m_20182_().m_82549_(side);
    }

    /**
     * All three checks return false, so the seat cannot be collided with or picked, and it is
     * never drawn at any distance.
     */
    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6783_(double distance) {
        return false;
    }

    public ShipHelmBlockEntity resolveHelm() {
        return m_9236_().m_7702_(helmPos) instanceof ShipHelmBlockEntity helm ? helm : null;
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(HELM_POS, BlockPos.f_121853_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing key keeps the origin default, and a seat with no helm at the origin removes
        // itself on its next server tick.
        if (tag.m_128441_("HelmPos")) {
            helmPos = BlockPos.m_122022_(tag.m_128454_("HelmPos"));
            f_19804_.m_135381_(HELM_POS, helmPos);
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128356_("HelmPos", helmPos.m_121878_());
    }
}
