/*
 * Moves a bullet from a shooter's position along its look vector at SPEED blocks per tick,
 * optionally linked to a source gun by UUID plus a cached numeric id. On each tick where the
 * level's f_46443_ flag is false, it sweeps the step's segment for the first block and the nearest
 * allowed entity, and an entity hit only counts if it comes before the block. Otherwise the bullet
 * advances and adds the step length to distanceTravelled. Flight ends after MAX_LIFETIME ticks or
 * MAX_RANGE blocks, whichever comes first. Saves keep the age, distance and gun UUID, and spawn
 * data passes velocity, ids, age and distance to clients.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

public class TracerBulletEntity extends Projectile implements IEntityAdditionalSpawnData {
	public static final float DAMAGE = 18.0F;
	public static final double SPEED = 6.0D;
	public static final int MAX_LIFETIME = 40;
	/** Maximum flight distance for the bullet's 40-tick lifetime at its fixed speed. */
	public static final double MAX_RANGE = SPEED * MAX_LIFETIME;

	@Nullable
	private UUID sourceGunUuid;
	/**
	 * -1 means no cached id; getSourceGun refills it from the UUID, and loading resets it so the
	 * UUID lookup runs again.
	 */
	private int sourceGunId = -1;
	/**
	 * Blocks already flown; tick checks this against MAX_RANGE (240) so range is capped even if
	 * velocity changes between ticks.
	 */
	private double distanceTravelled;

	public TracerBulletEntity(EntityType<? extends TracerBulletEntity> type, Level level) {
		super(type, level);
		m_20242_(true);
	}

	/**
	 * The vector from m_20154_ is scaled by SPEED, so a unit look vector gives 6 blocks per tick;
	 * the age and distance fields start at zero.
	 */
	public TracerBulletEntity(ServerLevel level, LivingEntity shooter, Entity sourceGun) {
		this(WorldWarContent.TRACER_BULLET.get(), level);
		m_5602_(shooter);
		setSourceGun(sourceGun);
		m_146884_(shooter.m_146892_());
		m_20256_(shooter.m_20154_().m_82490_(SPEED));
	}

	/**
	 * Null clears both links to null and -1, which makes m_5603_ skip the gun exclusion entirely.
	 */
	public void setSourceGun(@Nullable Entity sourceGun) {
		sourceGunUuid = sourceGun == null ? null : sourceGun.m_20148_();
		sourceGunId = sourceGun == null ? -1 : sourceGun.m_19879_();
	}

	/**
	 * Tries the cheap numeric-id lookup first and accepts it when no UUID is stored or the UUIDs
	 * agree; a reused id belonging to another entity is rejected and falls through to the UUID
	 * search.
	 */
	@Nullable
	public Entity getSourceGun() {
		Entity gun = sourceGunId < 0 ? null : m_9236_().m_6815_(sourceGunId);
		if (gun != null && sourceGunUuid == null || gun != null && sourceGunUuid.equals(gun.m_20148_())) {
			return gun;
		}
		// Without a UUID, or outside a ServerLevel, there is no second lookup, so a stale id
		// simply yields null.
		if (sourceGunUuid == null || !(m_9236_() instanceof ServerLevel serverLevel)) {
			return null;
		}
		gun = serverLevel.m_8791_(sourceGunUuid);
		// Caches the found entity's id so later calls take the fast path.
		if (gun != null) {
			sourceGunId = gun.m_19879_();
		}
		return gun;
	}

	@Override
	protected void m_8097_() {
	}

	/**
	 * The early return after the super call keeps a bullet that was ended during the base tick
	 * from moving again.
	 */
	@Override
	public void m_8119_() {
		super.m_8119_();
		if (m_213877_()) {
			return;
		}
		Vec3 move = m_20184_();
		double speed = move.m_82553_();
		// Remaining range is what is left of the 240-block budget; at 237 travelled, 3 blocks
		// remain.
		double remainingRange = MAX_RANGE - distanceTravelled;
		// A non-finite speed would poison the scaling and the distance total below, so such
		// bullets end immediately.
		if (f_19797_ > MAX_LIFETIME || remainingRange <= 0.0D || !Double.isFinite(speed)) {
			m_146870_();
			return;
		}
		// Shortens the last step to land exactly on MAX_RANGE: remaining 3 with speed 6 scales
		// move by 0.5.
		if (speed > remainingRange) {
			move = move.m_82490_(remainingRange / speed);
		}
		Vec3 start = m_20182_();
		Vec3 end = start.m_82549_(move);
		if (!m_9236_().f_46443_) {
			// Block collision is computed first so the entity search can stop at the block's hit
			// point instead of passing through walls.
			BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
			boolean hasBlock = blockHit.m_6662_() != HitResult.Type.MISS;
			Vec3 entityEnd = hasBlock ? blockHit.m_82450_() : end;
			EntityHitResult entityHit = findEntityHit(start, entityEnd, hasBlock);
			if (entityHit != null) {
				// Snapping to the hit point before handling keeps the bullet's final position on
				// the target.
				m_146884_(entityHit.m_82450_());
				m_5790_(entityHit);
				return;
			}
			if (hasBlock) {
				m_146884_(blockHit.m_82450_());
				m_8060_(blockHit);
				return;
			}
		}
		// Only reached when nothing was hit, or on levels where the sweep is skipped.
		m_146884_(end);
		distanceTravelled += move.m_82553_();
		m_37283_();
		// At 6 blocks per tick, 40 ticks and 240 blocks are reached on the same tick, so either
		// test ends an unclamped flight.
		if (f_19797_ >= MAX_LIFETIME || distanceTravelled >= MAX_RANGE) {
			m_146870_();
		}
	}

	@Nullable
	private EntityHitResult findEntityHit(Vec3 start, Vec3 end, boolean hasBlock) {
		// Squared length of the segment; only hits within it count, and distances are compared
		// squared throughout.
		double closest = start.m_82557_(end);
		EntityHitResult closestHit = null;
		double inflation = m_20205_() * 0.5D;
		// The search box covers the whole swept step, widened by half the bullet's width, matching
		// the widening applied to each candidate's box.
		AABB searchBox = m_20191_().m_82369_(end.m_82546_(start)).m_82400_(inflation);
		for (Entity entity : m_9236_().m_6249_(this, searchBox, this::m_5603_)) {
			AABB entityBox = entity.m_20191_().m_82400_(inflation);
			// A candidate already overlapping the start point counts as hit at distance zero.
			Optional<Vec3> hit = entityBox.m_82390_(start) ? Optional.of(start) : entityBox.m_82371_(start, end);
			if (hit.isEmpty()) {
				continue;
			}
			Vec3 hitPos = hit.get();
			double distance = start.m_82557_(hitPos);
			// Hits must be strictly closer than the best so far; when there is no block, the first
			// hit exactly at the segment end is also accepted.
			if (distance < closest || !hasBlock && closestHit == null && distance <= closest) {
				closest = distance;
				closestHit = new EntityHitResult(entity, hitPos);
			}
		}
		return closestHit;
	}

	@Override
	protected boolean m_5603_(Entity entity) {
		// Excludes the bullet itself, its owner, and any entity failing the liveness or state
		// checks shown here.
		if (entity == this || entity == m_19749_() || !entity.m_6084_() || entity.m_5833_() || !entity.m_271807_()) {
			return false;
		}
		if (entity instanceof ArmySoldierEntity soldier && soldier.isProtectedByEnclosedVehicle()) {
			return false;
		}
		// The gun and any entity for which the gun's m_20367_ returns true are never hit.
		Entity sourceGun = getSourceGun();
		return sourceGun == null || entity != sourceGun && !sourceGun.m_20367_(entity);
	}

	@Override
	protected void m_5790_(EntityHitResult hit) {
		if (m_9236_().f_46443_) {
			return;
		}
		Entity target = hit.m_82443_();
		Entity owner = m_19749_();
		// Uses the first damage-source factory when the owner is a LivingEntity, and passes the
		// owner as-is to the second otherwise.
		DamageSource source = owner instanceof LivingEntity living ? m_269291_().m_269299_(this, living) : m_269291_().m_269390_(this, owner);
		target.f_19802_ = 0;
		target.m_6469_(source, DAMAGE);
		m_146870_();
	}

	@Override
	protected void m_8060_(BlockHitResult hit) {
		if (!m_9236_().f_46443_) {
			m_146870_();
		}
	}

	@Override
	protected void m_7380_(CompoundTag compound) {
		super.m_7380_(compound);
		if (sourceGunUuid != null) {
			compound.m_128362_("SourceGun", sourceGunUuid);
		}
		// Age and distance are stored so a reloaded bullet keeps its remaining lifetime and range.
		compound.m_128405_("BulletAge", f_19797_);
		compound.m_128347_("DistanceTravelled", distanceTravelled);
	}

	@Override
	protected void m_7378_(CompoundTag compound) {
		super.m_7378_(compound);
		sourceGunUuid = compound.m_128403_("SourceGun") ? compound.m_128342_("SourceGun") : null;
		// Numeric ids are not saved, so the id cache is cleared and rebuilt from the UUID by
		// getSourceGun.
		sourceGunId = -1;
		// Negative stored values are clamped to zero so the lifetime and range checks start from a
		// valid state.
		f_19797_ = Math.max(0, compound.m_128451_("BulletAge"));
		distanceTravelled = Math.max(0.0D, compound.m_128459_("DistanceTravelled"));
		m_20242_(true);
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * Field order here must match readSpawnData exactly: three velocity doubles, gun id, owner id
	 * (-1 if none), age, then distance.
	 */
	@Override
	public void writeSpawnData(FriendlyByteBuf buffer) {
		Vec3 velocity = m_20184_();
		buffer.writeDouble(velocity.f_82479_);
		buffer.writeDouble(velocity.f_82480_);
		buffer.writeDouble(velocity.f_82481_);
		buffer.m_130130_(sourceGunId);
		buffer.m_130130_(m_19749_() == null ? -1 : m_19749_().m_19879_());
		buffer.m_130130_(f_19797_);
		buffer.writeDouble(distanceTravelled);
	}

	@Override
	public void readSpawnData(FriendlyByteBuf buffer) {
		m_20334_(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
		// The receiving side gets no UUID, so getSourceGun there can only resolve the gun through
		// this id.
		sourceGunId = buffer.m_130242_();
		int ownerId = buffer.m_130242_();
		// The -1 owner id written for an absent owner is skipped here.
		if (ownerId >= 0) {
			m_5602_(m_9236_().m_6815_(ownerId));
		}
		f_19797_ = buffer.m_130242_();
		distanceTravelled = buffer.readDouble();
	}

	@Override
	public boolean m_6783_(double distance) {
		// The argument is a squared distance, so it is compared against MAX_RANGE squared.
		return distance < MAX_RANGE * MAX_RANGE;
	}

	@Override
	public AABB m_6921_() {
		// Widens the collision box by 1 block on every side.
		return m_20191_().m_82400_(1.0D);
	}
}
