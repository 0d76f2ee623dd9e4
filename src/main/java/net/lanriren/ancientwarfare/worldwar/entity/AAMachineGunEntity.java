package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Locale;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;
import net.lanriren.ancientwarfare.core.common.siege.SiegeWeaponControl;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.core.entity.WeaponOperatorNpcEntity;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;
import net.lanriren.ancientwarfare.worldwar.menu.AAMachineGunMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Turreted, belt-fed anti-aircraft machine gun crewed by a single player or
 * NPC soldier.
 */
public class AAMachineGunEntity extends Entity implements GeoEntity, Container, SiegeWeaponControl {
	private static final Logger LOG = LoggerFactory.getLogger("aw_addon");

	public static final int AMMO_SLOTS = 9;
	public static final int BELT_CAPACITY = 4096;
	public static final float MAX_ELEVATION = 70F;
	public static final float MAX_HEALTH = 120F;
	public static final double MODEL_Y_OFFSET = 0.01;
	/** Height of the seated operator's feet above the mount origin. */
	public static final double SEAT_FEET_HEIGHT = 0.3903125000000002;

	private static final EntityDataAccessor<Float> TURRET_YAW = SynchedEntityData.m_135353_(AAMachineGunEntity.class,
			EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> ELEVATION = SynchedEntityData.m_135353_(AAMachineGunEntity.class,
			EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Float> HEALTH = SynchedEntityData.m_135353_(AAMachineGunEntity.class,
			EntityDataSerializers.f_135029_);
	private static final EntityDataAccessor<Integer> SHOT_SEQUENCE = SynchedEntityData.m_135353_(
			AAMachineGunEntity.class, EntityDataSerializers.f_135028_);
	/** The server's world yaw of this entity, mirrored to clients. */
	private static final EntityDataAccessor<Float> SYNCED_WORLD_YAW = SynchedEntityData.m_135353_(
			AAMachineGunEntity.class, EntityDataSerializers.f_135029_);
	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

	private final NonNullList<ItemStack> ammunition = NonNullList.m_122780_(AMMO_SLOTS, ItemStack.f_41583_);
	private float previousTurretYaw;
	private float previousElevation;
	private float renderTurretYaw;
	private float renderElevation;
	private float previousSyncedYaw;
	private float renderSyncedYaw;
	private boolean syncedYawInitialized;
	private boolean renderAimInitialized;
	private int inputYaw;
	private int inputPitch;
	private boolean firing;
	private boolean triggerHeld;
	private long lastInputTick = Long.MIN_VALUE;
	private long lastShotTick = Long.MIN_VALUE;
	private int lastSeenShot;
	private int lastClientShotTick = -100;
	private boolean packed;
	/** NPC targeting state; runtime only, not saved with the gun data. */
	private LivingEntity npcTarget;
	private long npcTargetUntil = Long.MIN_VALUE;
	private long npcLastShot = Long.MIN_VALUE;
	/** True when the last firing attempt fired nothing because the ship hull blocked it. */
	private boolean selfBlockedByHull;
	private int salvoIndex;
	/** Non-null while an NPC gunner is ordered to fire at this fixed point. */
	private Vec3 bombardPoint;

	public AAMachineGunEntity(EntityType<? extends AAMachineGunEntity> type, Level level) {
		super(type, level);
		// With no gravity the mount holds its height. updateVehicleMotion also zeroes any motion
		// each tick.
		this.f_19850_ = true;
		this.m_20242_(true);
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(TURRET_YAW, 0F);
		this.f_19804_.m_135372_(ELEVATION, 0F);
		this.f_19804_.m_135372_(HEALTH, MAX_HEALTH);
		this.f_19804_.m_135372_(SHOT_SEQUENCE, 0);
		this.f_19804_.m_135372_(SYNCED_WORLD_YAW, 0F);
	}

	@Override
	public void m_8119_() {
		if (this.m_9236_().f_46443_) {
			// Do not interpolate from stale render values on the first client tick.
			this.previousTurretYaw = this.renderAimInitialized ? this.renderTurretYaw : getTurretYaw();
			this.previousElevation = this.renderAimInitialized ? this.renderElevation : getElevation();
			this.renderTurretYaw = getTurretYaw();
			this.renderElevation = getElevation();
			this.previousSyncedYaw = this.syncedYawInitialized ? this.renderSyncedYaw : getSyncedWorldYaw();
			this.renderSyncedYaw = getSyncedWorldYaw();
			this.syncedYawInitialized = true;
			this.renderAimInitialized = true;
		} else {
			this.previousTurretYaw = getTurretYaw();
			this.previousElevation = getElevation();
			// Mirror the world yaw to clients, then keep ship-anchored mounts on their ship.
			this.f_19804_.m_135381_(SYNCED_WORLD_YAW, Mth.m_14177_(m_146908_()));
			if (anchorsToShip()) {
				WorldWarVsCompat.keepOnShip(this);
			}
		}
		super.m_8119_();
		this.updateVehicleMotion();
		if (this.m_9236_().f_46443_) {
			// A change in the marker means one or more new cycles. Only the tick of the latest one
			// is kept for effects.
			if (this.lastSeenShot != getShotSequence()) {
				this.lastSeenShot = getShotSequence();
				this.lastClientShotTick = this.f_19797_;
			}
			return;
		}
		LivingEntity passenger = m_6688_();
		if (passenger instanceof PathfinderMob npc && !canBeOperatedBy(npc)) {
			// An NPC that may no longer crew the gun is released from it and dismounted.
			if (npc instanceof WeaponOperatorNpcEntity operator)
				operator.clearSiegeWeapon();
			npc.m_8127_();
			clearInput();
			return;
		}
		// An AI crewman follows the same weapon logic but supplies orders
		// from a target memory instead of a keyboard.
		if (passenger instanceof ArmySoldierEntity army) {
			// Bombers run no gunner logic here.
			if (this instanceof BomberEntity)
				return;
			// An NPC given the bombard command holds a fixed coordinate; keep
			// re-laying the bore toward it each tick.
			if (this.bombardPoint != null) {
				bombard(army, this.bombardPoint);
				return;
			}
			tickNpcWeapon(army);
			return;
		}
		// Input is honoured only from a living, non-spectating player whose current menu is their
		// own inventory menu, and only if a snapshot arrived within the last 5 ticks. Otherwise
		// held keys and fire are cleared.
		if (!(passenger instanceof ServerPlayer player) || player.m_5833_() || !player.m_6084_() ||
				player.f_36096_ != player.f_36095_ ||
				this.lastInputTick == Long.MIN_VALUE ||
				this.m_9236_().m_46467_() - this.lastInputTick > 5L) {
			clearInput();
			return;
		}
		// Each tick traverses 2 degrees per unit of yaw input and elevates 1 degree per unit of
		// pitch input. setElevation clamps the result.
		applyTraverse(inputYaw * 2F);
		setElevation(getElevation() + inputPitch);
		if (firing) {
			// Semi-automatic guns drop the fire flag before shooting, so one press yields one
			// cycle. acceptInput sets it again only on a new press.
			if (!isAutomaticFire())
				firing = false;
			fireOneRound(player);
		}
	}

	/**
	 * Default: the mount does not move on its own, so any motion is cancelled
	 * each tick. Subclasses may override this.
	 */
	protected void updateVehicleMotion() {
		this.m_20256_(Vec3.f_82478_);
	}

	/**
	 * Whether this weapon is kept on its host ship each tick. Default true.
	 */
	protected boolean anchorsToShip() {
		return true;
	}

	protected Vec3 getGunPivotPosition() {
		// The pivot is 27/16 + 0.01 = 1.6975 blocks above the origin.
		return this.m_20182_().m_82520_(0.0D, 27.0D / 16.0D + MODEL_Y_OFFSET, 0.0D);
	}

	protected float getMinimumElevation() {
		return 0F;
	}

	protected float getMaximumElevation() {
		return MAX_ELEVATION;
	}

	protected float getMaximumHealth() {
		return MAX_HEALTH;
	}

	protected Component getMenuTitle() {
		return Component.m_237115_("container.aw_addon.aa_machine_gun");
	}

	protected ItemStack createVehicleItem() {
		return new ItemStack(WorldWarContent.AA_MACHINE_GUN.get());
	}

	protected int getShotIntervalTicks() {
		return 1;
	}

	protected boolean isAutomaticFire() {
		return true;
	}

	/**
	 * Whether hits from tracer bullets are ignored outright. False by default.
	 */
	protected boolean ignoresSmallArms() {
		return false;
	}

	/**
	 * Fraction of incoming damage the armour can soak, in [0, 1]. 0 means an
	 * unarmoured mount that takes the full hit.
	 */
	protected float armorReduction() {
		return 0F;
	}

	/**
	 * Penetration per projectile type: higher values let more of the hit through
	 * the armour. At least a tenth of the raw damage always applies.
	 */
	private float armouredDamage(DamageSource source, float amount) {
		Entity cause = source.m_7640_();
		float shell = cause instanceof TracerBulletEntity ? 0f
				: cause instanceof TankShellEntity ? 0.8f
				: cause instanceof LargeShellEntity ? 0.95f
				: cause instanceof AerialBombEntity ? 0.85f
				: (cause instanceof FlakShellEntity || cause instanceof FlakCloudEntity) ? 0.6f
				: cause instanceof TorpedoEntity ? 1f
				: 1f;
		float plate = Mth.m_14036_(armorReduction(), 0f, 1f);
		// The plate soaks only the part the shell fails to penetrate. With plate 0.5 and amount
		// 10, a tank shell (0.8) deals 10*(1-0.5*0.2) = 9 and a tracer (0) deals 5.
		float reduced = amount * (1f - plate * (1f - shell));
		// This floor keeps damage from reaching zero. With plate 1, a tracer hit of 10 still deals
		// 1.
		return Math.max(amount * 0.1f, reduced);
	}

	public boolean isBeltFed() {
		return true;
	}

	public boolean isAmmoValid(ItemStack stack) {
		return isUsableBelt(stack);
	}

	public int getAmmoUnits(ItemStack stack) {
		// A belt with 100 damage has 4096 - 100 = 3996 rounds left.
		return isAmmoValid(stack) ? BELT_CAPACITY - stack.m_41773_() : 0;
	}

	/**
	 * Creates the projectile fired by {@link #fireOneRound(LivingEntity)}.
	 * Subclasses may override this to supply a different round.
	 */
	protected Projectile createProjectile(net.minecraft.world.entity.LivingEntity player) {
		var bullet = WorldWarContent.TRACER_BULLET.get().m_20615_(this.m_9236_());
		if (bullet != null) {
			bullet.m_5602_(player);
			bullet.setSourceGun(this);
			bullet.m_20256_(getFiringDirection().m_82490_(TracerBulletEntity.SPEED));
		}
		return bullet;
	}

	/** Delegates to the {@link LivingEntity} overload. */
	@Deprecated
	protected Projectile createProjectile(ServerPlayer player) {
		return createProjectile((net.minecraft.world.entity.LivingEntity) player);
	}

	/** Uses up one fired round from the belt in the given slot. */
	protected void consumeAmmoRound(int slot) {
		ItemStack stack = ammunition.get(slot);
		// Belt damage counts fired rounds. The belt is removed when the count reaches
		// BELT_CAPACITY.
		int damage = stack.m_41773_() + 1;
		if (damage >= BELT_CAPACITY)
			ammunition.set(slot, ItemStack.f_41583_);
		else
			stack.m_41721_(damage);
	}

	/**
	 * Applies a player's client input snapshot to this vehicle.
	 */
	public void acceptInput(ServerPlayer player, int yaw, int pitch, boolean fire) {
		if (player != m_6688_() || player.m_5833_() || !player.m_6084_() ||
				player.f_36096_ != player.f_36095_ || !m_6084_())
			return;
		// Client values are clamped so a snapshot can never turn the gun faster than one step per
		// tick.
		this.inputYaw = Mth.m_14045_(yaw, -1, 1);
		this.inputPitch = Mth.m_14045_(pitch, -1, 1);
		if (isAutomaticFire()) {
			this.firing = fire;
		} else {
			// Only a press edge, where the trigger was not held on the previous snapshot, arms a
			// semi-automatic shot.
			if (fire && !this.triggerHeld)
				this.firing = true;
		}
		this.triggerHeld = fire;
		this.lastInputTick = this.m_9236_().m_46467_();
	}

	public void clearInput() {
		this.inputPitch = 0;
		this.inputYaw = 0;
		this.firing = false;
		// Long.MIN_VALUE is the "no input" marker that the tick treats as stale.
		this.lastInputTick = Long.MIN_VALUE;
	}

	protected final boolean fireOneRound(net.minecraft.world.entity.LivingEntity player) {
		if (this.m_9236_().f_46443_)
			return false;
		long tick = this.m_9236_().m_46467_();
		// Long.MIN_VALUE marks "never fired". It is tested first because tick minus Long.MIN_VALUE
		// would overflow to a negative number and block every shot.
		if (this.lastShotTick != Long.MIN_VALUE && tick - this.lastShotTick < getShotIntervalTicks())
			return false;
		// Salvo mounts fire several rounds in a single firing cycle.
		int salvo = Math.max(1, getSalvoSize());
		boolean firedAny = false;
		boolean blockedAny = false;
		Vec3 lookDir = getFiringDirection();
		double spread = getShotSpreadDegrees();
		// The field mirrors the loop index so overrides such as createProjectile or
		// getMuzzlePosition can read the current round through getSalvoIndex. It is reset to 0
		// after the loop.
		for (int salvoIndex = 0; salvoIndex < salvo; salvoIndex++) {
			this.salvoIndex = salvoIndex;
			// The slot is re-chosen for every round because the previous round may have emptied
			// its belt. Running dry ends the salvo early.
			int selected = findLoadedAmmo();
			if (selected < 0)
				break;
			// Skip the shot if blocks lie between the gun pivot and the muzzle.
			Vec3 muzzle = getMuzzlePosition();
			Vec3 pivot = getGunPivotPosition();
			// A muzzle buried in blocks skips the round without using ammunition. It does not
			// count as hull-blocked.
			if (this.m_9236_().m_45547_(new ClipContext(pivot, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
					.m_6662_() != HitResult.Type.MISS)
				continue;
			// Refuse shots that would hit the own ship's hull; the round is not consumed.
			if (WorldWarVsCompat.hullInTheWay(this, muzzle, lookDir,
				WorldWarConfig.gunSelfClearance())) {
				blockedAny = true;
				continue;
			}
			Projectile bullet = createProjectile(player);
			if (bullet == null)
				continue;
			if (spread > 0D) {
				// Apply the spread, then check the hull again along the new direction.
				Vec3 direction = GunshotSpread.apply(
						bullet.m_20184_(), spread, this.f_19796_);
				bullet.m_20256_(direction);
				// Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length), matching
				// the vector layout in getFiringDirection.
				bullet.m_146922_((float) Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_)));
				bullet.m_146926_((float) Math.toDegrees(Math.atan2(direction.f_82480_, direction.m_165924_())));
				// The previous rotation is set to the new one so the first rendered frame does not
				// swing in from the old angle.
				bullet.f_19859_ = bullet.m_146908_();
				bullet.f_19860_ = bullet.m_146909_();
				if (WorldWarVsCompat.hullInTheWay(this, muzzle,
						direction.m_82541_(), WorldWarConfig.gunSelfClearance())) {
					// The spread direction re-aimed into our own plating; abandon
					// this round rather than spawning it inside the hull.
					blockedAny = true;
					bullet.m_146870_();
					continue;
				}
			}
			bullet.m_146884_(muzzle);
			// If the spawn is refused, the round is discarded and the belt is not charged.
			if (!this.m_9236_().m_7967_(bullet)) {
				bullet.m_146870_();
				continue;
			}
			consumeAmmoRound(selected);
			firedAny = true;
		}
		this.salvoIndex = 0;
		// This is reported only when nothing fired and at least one round was refused by the hull.
		// Rounds skipped for terrain or a failed spawn do not set it.
		this.selfBlockedByHull = !firedAny && blockedAny;
		if (!firedAny)
			return false;
		// The cooldown starts only after a round actually left. A fully blocked cycle may retry on
		// the next tick.
		this.lastShotTick = tick;
		m_6596_();
		// The marker rises once per firing cycle, whatever the salvo size. Clients compare it in
		// the tick to record lastClientShotTick.
		this.f_19804_.m_135381_(SHOT_SEQUENCE, getShotSequence() + 1);
		return true;
	}

	/** Rounds fired per firing cycle. */
	protected int getSalvoSize() {
		return 1;
	}

	/** Degrees of spread per round; 0 disables spread. */
	protected double getShotSpreadDegrees() {
		return 0D;
	}

	/** Index of the round currently firing within the salvo, 0..salvo-1. */
	protected int getSalvoIndex() {
		return this.salvoIndex;
	}

	/**
	 * Whether {@code engineer} may crew this emplacement: a living army soldier,
	 * with the seat free or already theirs.
	 */
	public boolean canBeOperatedBy(PathfinderMob engineer) {
		return m_6084_() && engineer != null && engineer.m_6084_() && engineer instanceof ArmySoldierEntity
				&& (m_146895_() == null || m_146895_() == engineer);
	}

	@Override
	public boolean beginOperation(PathfinderMob engineer) {
		if (!canBeOperatedBy(engineer))
			return false;
		// A gunner already seated succeeds without remounting.
		if (engineer.m_20202_() == this)
			return true;
		engineer.m_21573_().m_26573_();
		return engineer.m_7998_(this, true);
	}

	@Override
	public void stopOperation(PathfinderMob engineer) {
		if (engineer != null && engineer.m_20202_() == this)
			engineer.m_8127_();
	}

	/**
	 * Whether the target is alive, harmable, within 96 blocks, inside the
	 * elevation limits and in clear sight of the gun.
	 */
	@Override
	public boolean canAttackTarget(LivingEntity target) {
		if (target == null || !target.m_6084_() || target == m_6688_() || this.m_20367_(target))
			return false;
		if (m_146895_() instanceof PlayerOwnedNpcEntity operator &&
				!NpcTargeting.canHarm(operator, target))
			return false;
		double distanceSq = this.m_20280_(target);
		// The comparison uses squared distance, so 96 blocks becomes 9216.
		if (distanceSq > 96D * 96D)
			return false;
		// Reject targets outside the elevation limits before tracing.
		float elevation = npcAimElevation(target);
		// The 0.001 margin lets targets sitting exactly on a limit pass despite float rounding.
		if (elevation < getMinimumElevation() - 0.001F || elevation > getMaximumElevation() + 0.001F)
			return false;
		return hasClearShot(target);
	}

	/**
	 * Elevation angle, in degrees, from the gun pivot to the target's eyes.
	 */
	protected float npcAimElevation(LivingEntity target) {
		double dx = target.m_20185_() - this.m_20185_();
		double dz = target.m_20189_() - this.m_20189_();
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		double dy = target.m_20188_() - getGunPivotPosition().f_82480_;
		return (float) Math.toDegrees(Math.atan2(dy, horizontal));
	}

	/**
	 * Traces from slightly ahead of the gun pivot to the target's eyes, so the
	 * mount itself does not block the probe.
	 */
	protected boolean hasClearShot(LivingEntity target) {
		Vec3 gun = getGunPivotPosition();
		Vec3 eye = target.m_146892_();
		Vec3 travel = eye.m_82546_(gun);
		double distance = travel.m_82553_();
		if (distance < 0.0001D)
			return true;
		// The start is pushed ahead by 0.6 blocks at most, or a quarter of the distance when
		// close. A target 2 blocks away starts the trace at 0.5, one 10 blocks away at 0.6.
		double clearance = Math.min(0.6D, distance * 0.25D);
		Vec3 start = gun.m_82549_(travel.m_82541_().m_82490_(clearance));
		return this.m_9236_().m_45547_(new ClipContext(start, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
				this)).m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * Elevation, in radians, of a drag-free arc at muzzle speed {@code v} and
	 * per-tick gravity {@code g} that rises {@code rise} over {@code horizontal}
	 * blocks. Solved by bisection between -15 and 45 degrees.
	 */
	protected static double ballisticElevation(double horizontal, double rise, double v, double g) {
		// Too close for a meaningful arc: aim straight along the rise.
		if (horizontal < 1D)
			return Math.atan2(rise, 1D);
		// Raise the angle while the arc falls short of the rise, lower it otherwise.
		double lo = Math.toRadians(-15D);
		double hi = Math.toRadians(45D);
		// Thirty-two halvings of the 60-degree bracket leave about 60/2^32 degrees of uncertainty.
		// This assumes the rise grows with the angle across the bracket. An unreachable rise
		// converges to an edge of the bracket, 45 or -15 degrees.
		for (int i = 0; i < 32; i++) {
			double mid = (lo + hi) * 0.5D;
			if (ballisticRise(horizontal, mid, v, g) < rise)
				lo = mid;
			else
				hi = mid;
		}
		return (lo + hi) * 0.5D;
	}

	/** Height of a drag-free round fired at {@code angle} after {@code horizontal} blocks. */
	private static double ballisticRise(double horizontal, double angle, double v, double g) {
		double cos = v * Math.cos(angle);
		// A barrel pointing almost straight up counts as overshooting, so the bisection lowers the
		// angle. Inside the 45-degree bracket this happens only for a muzzle speed below about
		// 1.4e-4.
		if (cos < 1e-4D)
			return Double.POSITIVE_INFINITY;
		double t = horizontal / cos;
		// The drop is g*t*(t-1)/2 because gravity is added once per tick (0, g, 2g, ...) rather
		// than continuously. For example, v=5 at angle 0 over 100 blocks gives t=20 and a drop of
		// 0.012*20*19/2 = 2.28 blocks.
		return v * Math.sin(angle) * t - g * t * (t - 1D) * 0.5D;
	}

	/** Sets the fixed point an NPC gunner fires at (null clears). */
	public void setBombardPoint(Vec3 point) {
		this.bombardPoint = point;
	}

	/** Clears the bombard point, returning the mount to tactical behaviour. */
	public void clearBombardPoint() {
		this.bombardPoint = null;
	}

	/** Whether a bombard point is held. */
	public boolean hasBombardPoint() {
		return this.bombardPoint != null;
	}

	/** Muzzle speed used for the bombard solution, blocks per tick. */
	protected double bombardSpeed() {
		return 5.0D;
	}

	/** Per-tick drag-free gravity used for the bombard solution. */
	protected double bombardGravity() {
		return 0.012D;
	}

	/**
	 * Aims and fires once at a fixed point, with no target entity:
	 * traverse to the point's bearing, solve the ballistic elevation, and
	 * loose a round when laid-on. Returns false until it can actually fire.
	 */
	public boolean bombard(ArmySoldierEntity gunner, Vec3 target) {
		if (target == null || !canBeOperatedBy(gunner) || gunner.m_20202_() != this)
			return false;
		// Bearing convention: atan2(-dx, dz) gives 0 degrees for a target along +z and 90 for one
		// along -x. This matches the direction vector in getFiringDirection.
		float worldYaw = (float) Math.toDegrees(Math.atan2(-(target.f_82479_ - m_20185_()), target.f_82481_ - m_20189_()));
		if (!canAimAtWorldYaw(worldYaw))
			return false;
		aimAtWorldYaw(worldYaw);
		// Set the elevation to the ballistic solution directly each tick.
		setElevation(bombardElevation(target));
		double traverseError = Math.abs(getTraverseError(worldYaw));
		if (traverseError > 4D)
			return false;
		if (Math.abs(this.getElevation() - bombardElevation(target)) > 3F)
			return false;
		// Unlike fireAt, bombarding does not supply a fresh belt, so it stops once the slots run
		// dry.
		if (findLoadedAmmo() < 0)
			return false;
		boolean fired = fireOneRound(gunner);
		if (fired) {
			// Every bombard round that fires is logged at info level.
			LOG.info("[naval gun] {} at {} -> {} range {} rise {} solve {} deg elev {} deg bearingErr {}",
					this.m_6095_().m_147048_(), fmt(this.m_20182_()), fmt(target),
					fmt(horizontalRange(target)), fmt(target.f_82480_ - getGunPivotPosition().f_82480_),
					fmt(bombardElevation(target)), fmt(this.getElevation()), fmt(traverseError));
		}
		return fired;
	}

	private double horizontalRange(Vec3 target) {
		double dx = target.f_82479_ - this.m_20185_();
		double dz = target.f_82481_ - this.m_20189_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static String fmt(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}

	private static String fmt(Vec3 value) {
		return String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)", value.f_82479_, value.f_82480_, value.f_82481_);
	}

	protected float bombardElevation(Vec3 target) {
		double dx = target.f_82479_ - this.m_20185_();
		double dz = target.f_82481_ - this.m_20189_();
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		double rise = target.f_82480_ - getGunPivotPosition().f_82480_;
		return (float) Math.toDegrees(ballisticElevation(horizontal, rise, bombardSpeed(), bombardGravity()));
	}

	/**
	 * Lays the turret on a target for the seated NPC gunner: sets the world-yaw
	 * aim and the elevation, without shooting.
	 */
	public void aimAt(PathfinderMob engineer, LivingEntity target) {
		if (target == null || !canBeOperatedBy(engineer) || engineer.m_20202_() != this)
			return;
		float worldYaw = (float) Math.toDegrees(Math.atan2(-(target.m_20185_() - this.m_20185_()), target.m_20189_() - this.m_20189_()));
		aimAtWorldYaw(worldYaw);
		this.setElevation(npcAimElevation(target));
	}

	protected void applyTraverse(float yawDelta) {
		this.setTurretYaw(getTurretYaw() + yawDelta);
	}

	protected void aimAtWorldYaw(float worldYaw) {
		// Turret yaw is stored relative to the body and wrapped. With body 170 and target -170,
		// -340 wraps to 20.
		this.setTurretYaw(Mth.m_14177_(worldYaw - m_146908_()));
	}

	protected float getTraverseError(float worldYaw) {
		return Mth.m_14177_(worldYaw - (m_146908_() + getTurretYaw()));
	}

	protected boolean canAimAtWorldYaw(float worldYaw) {
		return Float.isFinite(worldYaw);
	}

	/**
	 * Lays the turret on {@code target} and, if it is on the bore, fires a round.
	 * Loads a fresh belt or shell into an empty slot if no ammunition is left.
	 * Returns true if a round was fired.
	 */
	public boolean fireAt(PathfinderMob engineer, LivingEntity target) {
		if (!canBeOperatedBy(engineer) || engineer.m_20202_() != this || !NpcTargeting.canHarm(engineer, target)
				|| !canAttackTarget(target))
			return false;
		aimAt(engineer, target);
		// Fire only when the turret is laid within four degrees on both axes.
		float worldYaw = (float) Math.toDegrees(Math.atan2(-(target.m_20185_() - this.m_20185_()), target.m_20189_() - this.m_20189_()));
		// aimAt sets the angles directly, so this fails mainly when the elevation was clamped at a
		// limit.
		if (Math.abs(getTraverseError(worldYaw)) > 4f
				|| Math.abs(npcAimElevation(target) - this.getElevation()) > 4f)
			return false;
		// When no slot holds usable ammunition, one fresh belt or shell is placed in the first
		// empty slot. If no slot is empty, nothing is supplied.
		if (findLoadedAmmo() < 0) {
			for (int i = 0; i < AMMO_SLOTS; i++)
				if (this.m_8020_(i).m_41619_()) {
					this.m_6836_(i, new ItemStack(isBeltFed() ? WorldWarContent.MACHINE_GUN_BELT.get()
							: this instanceof HeavyCannonBaseEntity ? WorldWarContent.LARGE_ARTILLERY_SHELL.get() : WorldWarContent.ARTILLERY_SHELL.get()));
					break;
				}
		}
		return fireOneRound(engineer);
	}

	/**
	 * Server-side target order. Only the seated gunner may set a target; it
	 * expires after two ticks unless renewed.
	 */
	public final void setNpcTarget(ArmySoldierEntity gunner, LivingEntity target) {
		if (gunner != null && gunner.m_20202_() == this && NpcTargeting.canHarm(gunner, target)) {
			this.npcTarget = target;
			// The order lapses two ticks later, so the gunner's AI must renew it continually or
			// the gun drops the target in tickNpcWeapon.
			this.npcTargetUntil = this.m_9236_().m_46467_() + 2L;
		} else {
			this.npcTarget = null;
			this.npcTargetUntil = Long.MIN_VALUE;
		}
	}

	private void tickNpcWeapon(ArmySoldierEntity gunner) {
		LivingEntity target = this.npcTarget;
		if (target == null || this.m_9236_().m_46467_() > this.npcTargetUntil
				|| !NpcTargeting.canHarm(gunner, target) || !canAttackTarget(target)
				|| gunner.getPersistentData().m_128451_("aw_addon_hq_order") == 1) {
			this.npcTarget = null;
			return;
		}
		float requestedYaw = (float) Math.toDegrees(Math.atan2(-(target.m_20185_() - this.m_20185_()),
				target.m_20189_() - this.m_20189_()));
		float yawError = getTraverseError(requestedYaw);
		float requestedPitch = npcAimElevation(target);
		float pitchError = requestedPitch - this.getElevation();
		// Traverse and elevate toward the target at limited rates per tick.
		applyTraverse(Mth.m_14036_(yawError, -8F, 8F));
		setElevation(this.getElevation() + Mth.m_14036_(pitchError, -5F, 5F));
		if (Math.abs(yawError) > 4F || Math.abs(pitchError) > 4F)
			return;
		// NPC tanks only fire while stationary and use the configured reload time.
		if (this instanceof HeavyTankEntity tank && !tank.isNpcStationary())
			return;
		int reloadTicks = this instanceof HeavyTankEntity ? WorldWarConfig.npcTankReloadTicks()
				: getShotIntervalTicks();
		long tick = this.m_9236_().m_46467_();
		// This NPC reload gate stacks with the interval check inside fireOneRound, and both must
		// pass. Tanks use the configured reload time instead of the shot interval.
		if (this.npcLastShot != Long.MIN_VALUE && tick - this.npcLastShot < reloadTicks)
			return;
		if (findLoadedAmmo() < 0) {
			for (int i = 0; i < AMMO_SLOTS; i++) {
				if (this.m_8020_(i).m_41619_()) {
					// Out of ammunition: supply a fresh belt or shell.
					this.m_6836_(i, new ItemStack(isBeltFed() ? WorldWarContent.MACHINE_GUN_BELT.get()
							: this instanceof HeavyCannonBaseEntity ? WorldWarContent.LARGE_ARTILLERY_SHELL.get() : WorldWarContent.ARTILLERY_SHELL.get()));
					break;
				}
			}
		}
		if (fireOneRound(gunner))
			this.npcLastShot = tick;
	}

	private int findLoadedAmmo() {
		for (int i = 0; i < AMMO_SLOTS; i++) {
			ItemStack stack = this.ammunition.get(i);
			if (isAmmoValid(stack))
				return i;
		}
		return -1;
	}

	public static boolean isUsableBelt(ItemStack stack) {
		return stack.m_150930_(WorldWarContent.MACHINE_GUN_BELT.get()) && stack.m_41773_() < BELT_CAPACITY;
	}

	public int getAmmoRemaining() {
		int total = 0;
		for (ItemStack stack : this.ammunition)
			total += getAmmoUnits(stack);
		return total;
	}

	public Vec3 getFiringDirection() {
		double yaw = Math.toRadians(m_146908_() + getTurretYaw()), pitch = Math.toRadians(getElevation());
		return new Vec3(-Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	public Vec3 getMuzzlePosition() {
		// Fixed barrel offset from the model, in model pixels (16 per block).
		double yaw = Math.toRadians(m_146908_() + getTurretYaw()), pitch = Math.toRadians(getElevation());
		// The barrel tip sits 33.3 model pixels forward and 1.6 pixels up from the 27-pixel pivot,
		// rotated by pitch. At pitch 0 it is 2.08 blocks ahead and 1.7975 blocks high, then nudged
		// 0.06 further along the bore.
		double horizontal = (33.3D * Math.cos(pitch) - 1.6D * Math.sin(pitch)) / 16D;
		double y = (27D + 1.6D * Math.cos(pitch) + 33.3D * Math.sin(pitch)) / 16D + MODEL_Y_OFFSET;
		return this.m_20182_()
			.m_82520_(-Math.sin(yaw) * horizontal, y, Math.cos(yaw) * horizontal)
			.m_82549_(getFiringDirection().m_82490_(0.06D));
	}

	public Vec3 getSeatPosition() {
		// The signs are the opposite of the firing direction, so the seat sits 0.903125 blocks
		// behind the barrel and turns with it.
		double yaw = Math.toRadians(m_146908_() + getTurretYaw()), radius = 0.903125D;
		return this.m_20182_().m_82520_(Math.sin(yaw) * radius, SEAT_FEET_HEIGHT, -Math.cos(yaw) * radius);
	}

	@Override
	protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
		if (!this.m_20363_(passenger))
			return;
		Vec3 seat = getSeatPosition();
		moveFunction.m_20372_(passenger, seat.f_82479_, seat.f_82480_, seat.f_82481_);
		// Keep the rider's body turned with the barrel.
		if (passenger instanceof LivingEntity living)
			living.m_5618_(m_146908_() + getTurretYaw());
	}

	@Override
	public Vec3 m_7688_(LivingEntity passenger) {
		// Dismount tries 1.4 blocks to one side and 0.7 blocks back, then the other side, rotated
		// by body yaw. The first spot without collisions wins, and the top of the mount is the
		// fallback.
		for (double side : new double[] { 1.4D, -1.4D }) {
			Vec3 local = new Vec3(side, 0.1D, -0.7D), world = this.m_20182_()
				.m_82549_(local.m_82524_(-this.m_146908_() * 0.017453292F));
			if (this.m_9236_().m_45756_(passenger,
					passenger.m_20191_().m_82383_(world.m_82546_(passenger.m_20182_()))))
				return world;
		}
		return this.m_20182_().m_82520_(0.0D, this.m_20206_() + 0.1D, 0.0D);
	}

	@Override
	protected boolean m_7310_(Entity passenger) {
		// There is one rider at most. Players may always mount, NPCs only when they pass
		// canBeOperatedBy.
		return m_6084_() && this.m_20197_().isEmpty() && (passenger instanceof Player ||
				passenger instanceof PathfinderMob npc && canBeOperatedBy(npc));
	}

	public LivingEntity m_6688_() {
		return m_146895_() instanceof LivingEntity living ? living : null;
	}

	@Override
	protected void m_20351_(Entity passenger) {
		super.m_20351_(passenger);
		// Input is cleared when any passenger leaves, so a held trigger does not persist to the
		// next rider.
		clearInput();
	}

	@Override
	public InteractionResult m_6096_(Player player, InteractionHand hand) {
		if (hand != InteractionHand.MAIN_HAND)
			return InteractionResult.PASS;
		if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer && !player.m_5833_()) {
			if (player.m_6144_())
				openInventory(serverPlayer);
			else
				player.m_20329_(this);
		}
		return InteractionResult.m_19078_(this.m_9236_().f_46443_);
	}

	public void openInventory(ServerPlayer player) {
		if (!canAccessInventory(player))
			return;
		clearInput();
		NetworkHooks.openScreen(player, new SimpleMenuProvider(
				(id, inv, openingPlayer) -> new AAMachineGunMenu(id, inv, this), getMenuTitle()),
				buffer -> buffer.writeInt(m_19879_()));
	}

	public boolean canAccessInventory(Player player) {
		if (!m_6542_(player))
			return false;
		LivingEntity controller = m_6688_();
		// The seated player, or a player with command permission over the seated soldier, may open
		// the inventory, and anyone may when the seat is empty.
		return controller == null || controller == player ||
				controller instanceof ArmySoldierEntity soldier && soldier.hasCommandPermission(player);
	}

	/**
	 * Advances the shared shot marker for a shot that does not go through
	 * {@link #fireOneRound(LivingEntity)}.
	 */
	protected void recordPayloadShot() {
		this.f_19804_.m_135381_(SHOT_SEQUENCE, getShotSequence() + 1);
	}

	public boolean packIntoItem(Player player) {
		if (this.m_9236_().f_46443_ || !m_6542_(player) ||
				m_6688_() != null && m_6688_() != player)
			return false;
		clearInput();
		// The item is built before the entity is removed, while its ammunition and aim can still
		// be read.
		ItemStack stack = getPackedItem();
		// The packed flag must be set before removal. It stops the removal hook from dropping the
		// ammunition that now travels inside the item, and it makes further damage ignored.
		this.packed = true;
		this.m_20153_();
		// If the player's inventory is full, the item drops at the mount's position instead.
		if (!player.m_36356_(stack))
			m_19983_(stack);
		this.m_146870_();
		if (player instanceof ServerPlayer serverPlayer)
			serverPlayer.m_6915_();
		return true;
	}

	public ItemStack getPackedItem() {
		ItemStack stack = createVehicleItem();
		CompoundTag data = new CompoundTag();
		saveGunData(data);
		stack.m_41784_().m_128365_("GunData", data);
		return stack;
	}

	public void saveGunData(CompoundTag tag) {
		ContainerHelper.m_18973_(tag, ammunition);
		tag.m_128350_("TurretYaw", getTurretYaw());
		tag.m_128350_("Elevation", getElevation());
		tag.m_128350_("Health", getHealth());
	}

	public void loadGunData(CompoundTag tag) {
		// Clearing first leaves slots that are absent from the tag empty rather than keeping their
		// previous stacks.
		ammunition.clear();
		ContainerHelper.m_18980_(tag, ammunition);
		// Drop items that are not valid ammunition and trim overstacked ones.
		for (int i = 0; i < AMMO_SLOTS; i++) {
			ItemStack stack = ammunition.get(i);
			if (!isAmmoValid(stack))
				ammunition.set(i, ItemStack.f_41583_);
			else
				stack.m_41764_(Math.min(stack.m_41613_(), Math.min(m_6893_(), stack.m_41741_())));
		}
		setTurretYaw(tag.m_128457_("TurretYaw"));
		setElevation(tag.m_128457_("Elevation"));
		// Data without a Health key loads at full health.
		setHealth(tag.m_128441_("Health") ? tag.m_128457_("Health") : getMaximumHealth());
		this.previousTurretYaw = getTurretYaw();
		this.previousElevation = getElevation();
		this.renderTurretYaw = this.previousTurretYaw;
		this.renderElevation = this.previousElevation;
		// Clients snap to the loaded aim on their next tick instead of interpolating from old
		// render values.
		this.renderAimInitialized = false;
		this.triggerHeld = false;
		clearInput();
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		loadGunData(tag);
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		saveGunData(tag);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		if (m_6673_(source) || m_213877_() || this.packed ||
				!Float.isFinite(amount) || amount <= 0F)
			return false;
		// Mounts that ignore small arms reject tracer hits on both sides.
		if (ignoresSmallArms() && source.m_7640_() instanceof TracerBulletEntity)
			return false;
		// The client only acknowledges the hit. Health changes happen on the server and reach
		// clients through synced data.
		if (this.m_9236_().f_46443_)
			return true;
		setHealth(getHealth() - armouredDamage(source, amount));
		m_5834_();
		if (getHealth() <= 0F) {
			clearInput();
			m_20153_();
			m_142687_(Entity.RemovalReason.KILLED);
		}
		return true;
	}

	@Override
	public void m_142687_(Entity.RemovalReason reason) {
		// Contents drop only on the server, when not packed, and when the removal reason destroys
		// the entity. The list is then cleared so a second removal call drops nothing.
		if (!this.packed && !this.m_9236_().f_46443_ && reason.m_146965_()) {
			Containers.m_18998_(this.m_9236_(), this, this);
			ammunition.clear();
		}
		clearInput();
		super.m_142687_(reason);
	}

	public float getTurretYaw() {
		return this.f_19804_.m_135370_(TURRET_YAW);
	}

	public float getPreviousTurretYaw() {
		return previousTurretYaw;
	}

	/** World yaw; on clients, the value synced from the server. */
	public float getSyncedWorldYaw() {
		return this.m_9236_().f_46443_ ? this.f_19804_.m_135370_(SYNCED_WORLD_YAW) : m_146908_();
	}

	public float getBodyYaw(float partialTick) {
		if (!this.m_9236_().f_46443_)
			return Mth.m_14189_(partialTick, this.f_19859_, m_146908_());
		if (!this.syncedYawInitialized)
			return getSyncedWorldYaw();
		return Mth.m_14189_(partialTick, this.previousSyncedYaw, this.renderSyncedYaw);
	}

	public float getRenderTurretYaw(float partialTick) {
		if (this.m_9236_().f_46443_ && !this.renderAimInitialized)
			return getTurretYaw();
		// Yaw uses rotation interpolation so 170 to -170 passes through 180, not 0. Elevation
		// below uses a plain lerp because its range never wraps.
		return Mth.m_14189_(partialTick, this.previousTurretYaw,
				this.m_9236_().f_46443_ ? this.renderTurretYaw : getTurretYaw());
	}

	public void setTurretYaw(float yaw) {
		// A non-finite yaw becomes 0. Any other value is wrapped into the -180..180 range.
		this.f_19804_.m_135381_(TURRET_YAW, Float.isFinite(yaw) ? Mth.m_14177_(yaw) : 0F);
	}

	public float getElevation() {
		return this.f_19804_.m_135370_(ELEVATION);
	}

	public float getPreviousElevation() {
		return previousElevation;
	}

	public float getRenderElevation(float partialTick) {
		if (this.m_9236_().f_46443_ && !this.renderAimInitialized)
			return getElevation();
		return Mth.m_14179_(partialTick, this.previousElevation,
				this.m_9236_().f_46443_ ? this.renderElevation : getElevation());
	}

	public void setElevation(float elevation) {
		this.f_19804_
			.m_135381_(ELEVATION,
					Float.isFinite(elevation) ? Mth.m_14036_(elevation, getMinimumElevation(), getMaximumElevation()) : 0F);
	}

	public float getHealth() {
		return this.f_19804_.m_135370_(HEALTH);
	}

	public void setHealth(float health) {
		this.f_19804_
			.m_135381_(HEALTH, Float.isFinite(health) ? Mth.m_14036_(health, 0F, getMaximumHealth()) : getMaximumHealth());
	}

	public int getShotSequence() {
		return this.f_19804_.m_135370_(SHOT_SEQUENCE);
	}

	public boolean isSelfBlockedByHull() {
		return this.selfBlockedByHull;
	}

	public int getLastClientShotTick() {
		return lastClientShotTick;
	}

	@Override
	public boolean m_6087_() {
		return !m_213877_();
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	/** Ignores pushes from other entities. */
	@Override
	public void m_5997_(double x, double y, double z)
	{}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return animationCache;
	}

	@Override
	public int m_6643_() {
		return AMMO_SLOTS;
	}

	@Override
	public int m_6893_() {
		// Each slot holds one belt. Both loading and setItem trim stacks to this limit.
		return 1;
	}

	@Override
	public boolean m_7983_() {
		return ammunition.stream().allMatch(ItemStack::m_41619_);
	}

	@Override
	public ItemStack m_8020_(int slot) {
		return slot >= 0 && slot < AMMO_SLOTS ? ammunition.get(slot) : ItemStack.f_41583_;
	}

	@Override
	public ItemStack m_7407_(int slot, int amount) {
		return slot < 0 || slot >= AMMO_SLOTS ? ItemStack.f_41583_ : ContainerHelper.m_18969_(ammunition, slot, amount);
	}

	@Override
	public ItemStack m_8016_(int slot) {
		return slot < 0 || slot >= AMMO_SLOTS ? ItemStack.f_41583_ : ContainerHelper.m_18966_(ammunition, slot);
	}

	@Override
	public void m_6836_(int slot, ItemStack stack) {
		// An empty stack is always accepted so slots can be cleared. Invalid items are ignored
		// without error.
		if (slot < 0 || slot >= AMMO_SLOTS || (!stack.m_41619_() && !m_7013_(slot, stack)))
			return;
		ammunition.set(slot, stack);
		int limit = Math.min(m_6893_(), stack.m_41741_());
		if (stack.m_41613_() > limit)
			stack.m_41764_(limit);
		m_6596_();
	}

	@Override
	public boolean m_7013_(int slot, ItemStack stack) {
		return slot >= 0 && slot < AMMO_SLOTS && isAmmoValid(stack);
	}

	@Override
	public boolean m_6542_(Player player) {
		// The squared distance of 64 limits use to 8 blocks.
		return m_6084_() && !player.m_5833_() && player.m_9236_() == this.m_9236_() &&
				player.m_20280_(this) < 64D;
	}

	@Override
	public void m_6596_() {
	}

	@Override
	public void m_6211_() {
		ammunition.clear();
	}
}
