/*
 * Moves an owned, idle, unmounted soldier with no HQ order to the nearest reachable unmanned
 * machine gun and starts operating it once close enough. A static reservation map keeps other
 * soldiers from choosing the same gun: a reservation lasts 60 level-time units and is renewed on
 * every m_8037_ call, and m_8041_ removes it only if this soldier owns it. Searching is throttled,
 * the walk target is recomputed every 12 calls, and the attempt ends after 200 calls without
 * success.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

/**
 * Walks an owned, idle soldier to a nearby unmanned machine gun and starts operating it.
 * The chosen gun is reserved for the soldier for a short time while approaching.
 */
final class ArmyVehicleBoardingGoal extends Goal {

	/**
	 * Soldier UUID plus the level time after which the claim lapses.
	 */
	private record Reservation(UUID soldier, long expires) { }

	/**
	 * Shared by every goal instance; weak keys let a removed gun's entry go away without explicit
	 * cleanup.
	 */
	private static final Map<AAMachineGunEntity, Reservation> RESERVATIONS = new WeakHashMap<>();

	private final ArmySoldierEntity soldier;
	private AAMachineGunEntity vehicle;
	private int searchDelay;
	private int approachTicks;
	private int repathTicks;

	ArmyVehicleBoardingGoal(ArmySoldierEntity soldier) {
		this.soldier = soldier;
		this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
	}

	static boolean available(AAMachineGunEntity vehicle, ArmySoldierEntity soldier) {
		Reservation reservation = RESERVATIONS.get(vehicle);
		// A gun is free when it has no reservation, the reservation's time is strictly earlier
		// than now, or this soldier holds it.
		return reservation == null || reservation.expires < vehicle.m_9236_().m_46467_()
				|| reservation.soldier.equals(soldier.m_20148_());
	}

	private boolean eligible() {
		return this.soldier.m_6084_()
				&& this.soldier.getOwner().isPresent()
				&& !this.soldier.m_20159_()
				&& !this.soldier.isGuiInteractionPaused()
				&& !HeadquartersOrders.hasOrder(this.soldier);
	}

	@Override
	public boolean m_8036_() {
		// After a search, the next 20 eligible calls return false before another search runs,
		// limiting area scans and pathfinding.
		if (!this.eligible()) {
			return false;
		}
		if (this.searchDelay > 0) {
			this.searchDelay--;
			return false;
		}
		this.searchDelay = 20;
		// Bombers and guns with passengers are excluded. Sorting first means pathfinding in
		// hasApproach runs only until the nearest reachable gun is found.
		this.vehicle = this.soldier.m_9236_().m_6443_(AAMachineGunEntity.class, this.soldier.m_20191_().m_82400_(32.0D), gun ->
				!(gun instanceof BomberEntity) && gun.m_20197_().isEmpty() && gun.canBeOperatedBy(this.soldier) && available(gun, this.soldier))
				.stream()
				.sorted(Comparator.comparingDouble(this.soldier::m_20280_))
				.filter(this::hasApproach)
				.findFirst()
				.orElse(null);
		if (this.vehicle == null) {
			return false;
		}
		RESERVATIONS.put(this.vehicle, new Reservation(this.soldier.m_20148_(), this.soldier.m_9236_().m_46467_() + 60L));
		// Zeroing repathTicks makes the first m_8037_ call set a path immediately, since the
		// pre-decrement gives -1.
		this.repathTicks = 0;
		this.approachTicks = 0;
		return true;
	}

	@Override
	public boolean m_8045_() {
		// Ends when the gun is gone, occupied, no longer operable, or after 200 approach calls, so
		// an unreachable gun is not chased forever.
		return this.eligible()
				&& this.vehicle != null
				&& this.vehicle.m_6084_()
				&& this.vehicle.m_20197_().isEmpty()
				&& this.vehicle.canBeOperatedBy(this.soldier)
				&& this.approachTicks < 200;
	}

	boolean hasDeploymentTarget() {
		return this.m_8045_();
	}

	@Override
	public boolean m_183429_() {
		return true;
	}

	@Override
	public void m_8037_() {
		if (this.vehicle == null) {
			return;
		}
		this.approachTicks++;
		// Renewing the reservation each call keeps it alive during a long walk; it lapses 60 units
		// after the goal stops renewing it.
		RESERVATIONS.put(this.vehicle, new Reservation(this.soldier.m_20148_(), this.soldier.m_9236_().m_46467_() + 60L));
		this.soldier.m_21563_().m_148051_(this.vehicle);
		if (this.near(this.vehicle)) {
			// If beginOperation refuses, the soldier stays and retries on the next call until the
			// 200-call limit.
			if (this.vehicle.beginOperation(this.soldier)) {
				this.soldier.setSiegeWeapon(this.vehicle);
			}
			return;
		}
		if (--this.repathTicks <= 0) {
			this.repathTicks = 12;
			Vec3 point = this.approachPoint(this.vehicle);
			this.soldier.m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 1.0D);
		}
	}

	/**
	 * A gun already within reach counts without pathfinding; otherwise a path to the approach
	 * point must exist and m_77403_ must hold.
	 */
	private boolean hasApproach(AAMachineGunEntity gun) {
		if (this.near(gun)) {
			return true;
		}
		Vec3 point = this.approachPoint(gun);
		Path path = this.soldier.m_21573_().m_7864_(BlockPos.m_274446_(point), 1);
		return path != null && path.m_77403_();
	}

	/**
	 * Clamps the soldier's x and z into the gun's box widened by 0.65 on each horizontal side,
	 * giving the closest standing spot. If the soldier is already inside that widened box, x snaps
	 * to its minimum edge.
	 */
	private Vec3 approachPoint(AAMachineGunEntity gun) {
		AABB box = gun.m_20191_().m_82377_(0.65D, 0.0D, 0.65D);
		double x = Mth.m_14008_(this.soldier.m_20185_(), box.f_82288_, box.f_82291_);
		double z = Mth.m_14008_(this.soldier.m_20189_(), box.f_82290_, box.f_82293_);
		if (box.m_82393_(this.soldier.m_20185_(), gun.m_20186_() + 0.1D, this.soldier.m_20189_())) {
			x = box.f_82288_;
		}
		return new Vec3(x, gun.m_20186_(), z);
	}

	private boolean near(AAMachineGunEntity gun) {
		AABB box = gun.m_20191_();
		Vec3 closest = new Vec3(
				Mth.m_14008_(this.soldier.m_20185_(), box.f_82288_, box.f_82291_),
				Mth.m_14008_(this.soldier.m_20186_(), box.f_82289_, box.f_82292_),
				Mth.m_14008_(this.soldier.m_20189_(), box.f_82290_, box.f_82293_)
		);
		// Reachable means the nearest point of the gun's box is within 1.5 blocks (2.25 squared)
		// and a ray from m_146892_ to the box centre hits no block collider.
		return closest.m_82557_(this.soldier.m_20182_()) <= 2.25D
				&& this.soldier.m_9236_().m_45547_(new ClipContext(this.soldier.m_146892_(), gun.m_20191_().m_82399_(),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this.soldier)).m_6662_() == HitResult.Type.MISS;
	}

	@Override
	public void m_8041_() {
		if (this.vehicle != null) {
			Reservation reservation = RESERVATIONS.get(this.vehicle);
			// Only this soldier's own reservation is removed, so a reservation held by another
			// soldier survives.
			if (reservation != null && reservation.soldier.equals(this.soldier.m_20148_())) RESERVATIONS.remove(this.vehicle);
		}
		this.vehicle = null;
		this.soldier.m_21573_().m_26573_();
	}
}
