/*
 * Turns the helm of a ship into a rideable seat built on the machine gun entity. The helm position
 * is synced to clients. On the first tick after a new position or a load, the seat snaps once to
 * the helm's world seat point and yaw. Every server tick it checks that the helm block and its
 * block entity exist, removes itself if not, and otherwise passes throttle and rudder to the ship
 * driver. Players board with a plain use and open the helm screen with a sneak-use.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlock;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.compat.VsShipHelmSeatVehicle;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

/**
 * Seat entity bound to a ship's helm. It aligns itself with the helm block, drives the
 * ship with the helm's throttle and rudder, and opens the helm screen on sneak-use.
 */
public class ShipHelmSeatVehicle extends AAMachineGunEntity {

    private static final EntityDataAccessor<BlockPos> HELM_POS =
            SynchedEntityData.m_135353_(ShipHelmSeatVehicle.class, EntityDataSerializers.f_135038_);

    private BlockPos helmPos = BlockPos.f_121853_;
    /**
     * Makes the snap in alignWithHelm happen once per helm position. It is cleared when the
     * position changes or the entity is loaded.
     */
    private boolean alignedToHelm;

    public ShipHelmSeatVehicle(EntityType<? extends ShipHelmSeatVehicle> type, Level level) {
        super(type, level);
        f_19850_ = false;
        f_19794_ = true;
    }

    /**
     * Creates the Valkyrien Skies variant when ship physics is loaded, otherwise the
     * plain seat. Callers reference only this class, so the optional VS class is never
     * loaded without the mod.
     */
    public static ShipHelmSeatVehicle create(EntityType<ShipHelmSeatVehicle> type, Level level) {
        return WorldWarVsCompat.shipPhysicsLoaded() ? VsFactory.create(type, level) : new ShipHelmSeatVehicle(type, level);
    }

    /** Touched only when ship physics is loaded, so the VS class never loads otherwise. */
    private static final class VsFactory {
        private static ShipHelmSeatVehicle create(EntityType<ShipHelmSeatVehicle> type, Level level) {
            return new VsShipHelmSeatVehicle(type, level);
        }
    }

    public void setHelmPos(BlockPos pos) {
        // Compares against the current position before storing, so calling this every tick with
        // the same helm keeps the alignment flag set.
        if (!getHelmPos().equals(pos)) {
            alignedToHelm = false;
        }
        helmPos = pos.m_7949_();
        f_19804_.m_135381_(HELM_POS, helmPos);
    }

    public void alignWithHelm(ShipHelmBlockEntity helm) {
        setHelmPos(helm.m_58899_());
        if (alignedToHelm) {
            return;
        }

        // The yaw adds the block's facing angle to the hull rotation from the compat layer, so the
        // seat lines up with the helm on a rotated ship.
        Vec3 target = helm.worldSeatPosition();
        float facing = helm.m_58900_().m_61143_(ShipHelmBlock.FACING).m_122435_()
                + WorldWarVsCompat.hullRotation(m_9236_(), helm.m_58899_());
        m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, facing, 0.0F);
        f_19812_ = true;
        alignedToHelm = true;
    }

    public static Vec3 mountPosition(Level level, BlockPos pos) {
        // Raised 0.1 and pushed 0.55 toward the helm's facing, further out than the invisible
        // mount seat's 0.34.
        Vec3 result = Vec3.m_82539_(pos).m_82520_(0.0D, 0.1D, 0.0D);
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof ShipHelmBlock) {
            Direction facing = state.m_61143_(ShipHelmBlock.FACING);
            return result.m_82520_(facing.m_122429_() * 0.55D, 0.0D, facing.m_122431_() * 0.55D);
        }
        return result;
    }

    public BlockPos getHelmPos() {
        BlockPos synced = f_19804_.m_135370_(HELM_POS);
        // The origin is the unset default, so the local field is used until a real position has
        // been synced.
        return synced.equals(BlockPos.f_121853_) ? helmPos : synced;
    }

    public ShipHelmBlockEntity resolveHelm() {
        return m_9236_().m_7702_(getHelmPos()) instanceof ShipHelmBlockEntity helm ? helm : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        BlockPos pos = getHelmPos();
        ShipHelmBlockEntity helm = resolveHelm();
        // If the block is no longer a helm or has no block entity, the riders are ejected and the
        // seat is discarded before anything else runs.
        if (!(m_9236_().m_8055_(pos).m_60734_() instanceof ShipHelmBlock) || helm == null) {
            m_20153_();
            m_146870_();
            return;
        }
        // After the first alignment this only rewrites the same position, so the seat is not
        // snapped back every tick.
        alignWithHelm(helm);
        WorldWarVsCompat.driveShip((ServerLevel) m_9236_(), pos, helm.getThrottle(), helm.getRudder());
    }

    @Override
    public boolean isAutomaticFire() {
        return false;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click is not acted on twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Spectators are ignored. A sneak-use opens the helm screen even when someone is already
        // seated, while boarding needs an empty seat.
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer && !player.m_5833_()) {
            if (player.m_6144_()) {
                ShipHelmBlockEntity helm = resolveHelm();
                if (helm != null) {
                    NetworkHooks.openScreen(serverPlayer, helm, helm.m_58899_());
                }
            } else if (m_20197_().isEmpty()) {
                player.m_7998_(this, true);
            }
        }
        // Reports success on the client and consume on the server, whatever the branch above did.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
        if (!m_20363_(passenger)) {
            return;
        }
        Vec3 seat = getSeatPosition();
        moveFunction.m_20372_(passenger, seat.f_82479_, seat.f_82480_, seat.f_82481_);
        if (passenger instanceof LivingEntity living) {
            living.m_5618_(passengerBodyYaw());
        }
    }

    @Override
    public Vec3 getSeatPosition() {
        // The rider sits 0.2 above the seat's position.
        return m_20182_().m_82520_(0.0D, 0.2D, 0.0D);
    }

    @Override
    public float getMaximumElevation() {
        // A zero maximum leaves the inherited gun no upward elevation.
        return 0.0F;
    }

    /** Body yaw given to the rider; the seat's own yaw by default. */
    protected float passengerBodyYaw() {
        return m_146908_();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(HELM_POS, BlockPos.f_121853_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Cleared before reading, so a loaded seat realigns to its helm on its first server tick.
        alignedToHelm = false;
        if (tag.m_128441_("HelmPos")) {
            helmPos = BlockPos.m_122022_(tag.m_128454_("HelmPos"));
            f_19804_.m_135381_(HELM_POS, helmPos);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128356_("HelmPos", helmPos.m_121878_());
    }
}
