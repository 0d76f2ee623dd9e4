/*
 * Turns a modern soldier NPC into a crew member for machine-gun vehicles: it can only mount, keep
 * or be assigned an AAMachineGunEntity, and it is dismounted from anything else. Each m_8107_ call
 * first enforces that mount rule, then either follows a headquarters order or runs its own loop:
 * find or keep a gun, then pick and cache the nearest valid target and pass it to the gun through
 * setNpcTarget. ArmyVehicleBoardingGoal, added at priority 3, walks an owned soldier to a free
 * gun. Interaction handles claiming, feeding, baton selection and the inventory in a fixed order.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;
import net.lanriren.ancientwarfare.core.common.siege.SiegeWeaponControl;
import net.lanriren.ancientwarfare.core.entity.FactionNpcEntity;
import net.lanriren.ancientwarfare.core.entity.ModernSoldierNpcEntity;
import net.lanriren.ancientwarfare.core.entity.NpcBaseEntity;
import net.lanriren.ancientwarfare.core.item.CommandBatonItem;
import net.lanriren.ancientwarfare.worldwar.ArmySoldierInteractions;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

public class ArmySoldierEntity extends ModernSoldierNpcEntity {

	/**
	 * Counts down once per m_8107_ call; a fresh area search for targets runs only when it reaches
	 * zero, then it is reset to 10.
	 */
	private int targetSearchCooldown;
	/**
	 * Last target chosen by the soldier's own search, kept between calls and checked again before
	 * reuse; HQ orders and bomber seats clear it.
	 */
	private LivingEntity addonTarget;

	public ArmySoldierEntity(EntityType<? extends ArmySoldierEntity> type, Level level) {
		super(type, level);
		setNpcType("modern_soldier");
		setNpcSubtype("modern_soldier");
	}

	/**
	 * True only while the mount is an EnclosedVehicle for which m_6084_ holds and m_213877_ does
	 * not; m_6469_ uses this to reject all damage.
	 */
	public boolean isProtectedByEnclosedVehicle() {
		Entity vehicle = m_20202_();
		return vehicle instanceof EnclosedVehicle && vehicle.m_6084_() && !vehicle.m_213877_();
	}

	@Override
	public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
		// On a BomberEntity the fall is zeroed, m_183634_ is called and false is returned, so
		// super never applies it.
		if (m_20202_() instanceof BomberEntity) {
			fallDistance = 0.0F;
			m_183634_();
			return false;
		}
		return super.m_142535_(fallDistance, damageMultiplier, source);
	}

	@Override
	public boolean m_6469_(DamageSource source, float amount) {
		// Protection comes first, so an enclosed vehicle blocks every damage source; the
		// DamageTypes.f_268671_ case only matters for bombers.
		if (isProtectedByEnclosedVehicle()) {
			m_183634_();
			return false;
		}
		if (source.m_276093_(DamageTypes.f_268671_) && m_20202_() instanceof BomberEntity) {
			m_183634_();
			return false;
		}
		return super.m_6469_(source, amount);
	}

	@Override
	protected void m_8099_() {
		super.m_8099_();
		this.f_21345_.m_25352_(3, new ArmyVehicleBoardingGoal(this));
	}

	@Override
	protected boolean hasActiveWeaponDeployment() {
		// Counts as deployed while an HQ order exists, or while unmounted (m_20159_ false) and a
		// boarding goal, army or ship captain, still has a gun to reach.
		return super.hasActiveWeaponDeployment()
				|| HeadquartersOrders.hasOrder(this)
				|| (!m_20159_() && this.f_21345_.m_148105_().stream()
				.map(WrappedGoal::m_26015_)
				.anyMatch(goal -> goal instanceof ArmyVehicleBoardingGoal boarding && boarding.hasDeploymentTarget()
						|| goal instanceof ShipCaptainBoardingGoal captainBoarding && captainBoarding.hasDeploymentTarget()));
	}

	@Override
	public Optional<SiegeWeaponControl> getSiegeWeapon() {
		Optional<SiegeWeaponControl> selected = super.getSiegeWeapon();
		// A selection that is not an addon vehicle is hidden, so callers see empty rather than a
		// foreign siege weapon.
		return selected.filter(ArmySoldierEntity::isAddonVehicle);
	}

	@Override
	public void setSiegeWeapon(SiegeWeaponControl siegeWeapon) {
		// Assigning a non-addon weapon clears the current one instead of being ignored; null
		// passes through to super.
		if (siegeWeapon != null && !isAddonVehicle(siegeWeapon)) {
			super.clearSiegeWeapon();
		} else {
			super.setSiegeWeapon(siegeWeapon);
		}
	}

	@Override
	public boolean m_7998_(Entity vehicle, boolean force) {
		// Any mount that is not an addon SiegeWeaponControl is refused with false, so soldiers
		// never ride ordinary entities.
		if (vehicle instanceof SiegeWeaponControl weapon && isAddonVehicle(weapon)) {
			return super.m_7998_(vehicle, force);
		}
		return false;
	}

	@Override
	public Component m_5677_() {
		return Component.m_237115_("entity.aw_addon.army_soldier");
	}

	@Override
	public String getNpcType() {
		// The "AwShipCaptain" flag in persistent data picks "ship_captain"; every other soldier
		// reports "modern_soldier", and the subtype mirrors it.
		return this.getPersistentData().m_128471_("AwShipCaptain") ? "ship_captain" : "modern_soldier";
	}

	@Override
	public String getNpcSubtype() {
		return this.getNpcType();
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// Re-applied after super reads the tag so the stored type and subtype match the flag that
		// was just loaded.
		setNpcType(getNpcType());
		setNpcSubtype(getNpcSubtype());
	}


	@Override
	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		// Order matters: an unowned soldier is claimed by a sneaking player with an empty hand
		// before food, baton or inventory are tried; the owner is written only on the server.
		if (player.m_6144_() && player.m_21120_(hand).m_41619_() && this.getOwner().isEmpty()) {
			if (!this.m_9236_().f_46443_) {
				this.setOwner(player.m_20148_());
				player.m_5661_(Component.m_237113_("陆军士兵已加入你的麾下，可在司令部中指挥。"), true);
			}
			return InteractionResult.m_19078_(this.m_9236_().f_46443_);
		}
		if (this.tryAcceptFood(player, hand)) {
			return InteractionResult.m_19078_(this.m_9236_().f_46443_);
		}
		// Any baton use is consumed here, but selection toggles only for players with command
		// permission.
		if (player.m_21120_(hand).m_41720_() instanceof CommandBatonItem) {
			if (!this.m_9236_().f_46443_ && this.hasCommandPermission(player)) {
				CommandBatonItem.toggleNpcSelection(player.m_21120_(hand), player, this);
			}
			return InteractionResult.m_19078_(this.m_9236_().f_46443_);
		}
		if (!this.m_9236_().f_46443_ && this.hasCommandPermission(player) && ArmySoldierInteractions.openInventory(player, this)) {
			return InteractionResult.m_19078_(false);
		}
		return InteractionResult.PASS;
	}

	@Override
	public void m_8107_() {
		// Server-only mount rule: when the mount is not an addon gun, the soldier calls
		// stopOperation on it if it is a siege weapon, leaves it via m_8127_ and clears the weapon
		// reference.
		if (!this.m_9236_().f_46443_) {
			if (this.m_20202_() instanceof BomberEntity) {
				this.f_19789_ = 0.0F;
			}
			Entity mount = this.m_20202_();
			if (mount != null && (!(mount instanceof SiegeWeaponControl weapon) || !isAddonVehicle(weapon))) {
				if (mount instanceof SiegeWeaponControl mountedWeapon) {
					mountedWeapon.stopOperation(this);
				}
				this.m_8127_();
				super.clearSiegeWeapon();
			}
		}
		boolean headquartersOrder = !this.m_9236_().f_46443_ && HeadquartersOrders.hasOrder(this);
		LivingEntity headquartersTarget = headquartersOrder ? this.m_5448_() : null;
		// Order value 1 means a move: super runs normally, then the target is cleared so the
		// soldier walks instead of fighting.
		boolean hqMove = headquartersOrder && this.getPersistentData().m_128451_("aw_addon_hq_order") == 1;
		if (hqMove) {
			this.addonTarget = null;
			super.m_8107_();
			this.m_6710_(null);
			return;
		}
		int headquartersKind = headquartersOrder ? this.getPersistentData().m_128451_("aw_addon_hq_order") : 0;
		// Under an HQ order a bomber seat clears the target and skips super entirely; other guns
		// get the HQ target before super runs.
		if (headquartersOrder && this.m_20202_() instanceof AAMachineGunEntity gun) {
			if (gun instanceof BomberEntity) {
				this.m_6710_(null);
				return;
			}
			if (headquartersTarget != null) {
				gun.setNpcTarget(this, headquartersTarget);
			}
		}
		super.m_8107_();
		if (this.m_9236_().f_46443_) {
			return;
		}
		// Without an order a bomber seat never picks targets.
		if (this.m_20202_() instanceof BomberEntity && !headquartersOrder) {
			this.addonTarget = null;
			this.m_6710_(null);
			return;
		}
		if (headquartersOrder) {
			this.m_6710_(headquartersTarget);
		}
		SiegeWeaponControl weapon = null;
		if (this.m_20202_() instanceof SiegeWeaponControl mounted && isAddonVehicle(mounted)) {
			weapon = mounted;
		}
		// With no gun mounted, the nearest operable addon gun within 32 blocks is taken, but only
		// if beginOperation accepts the soldier; ship captains consider only ShipHelmSeatVehicle
		// guns.
		if (weapon == null) {
			if (this.m_20202_() instanceof BomberEntity) return;
			AABB box = this.m_20191_().m_82400_(32.0D);
			Entity nearest = this.m_9236_().m_6249_(this, box,
					e -> e instanceof AAMachineGunEntity control && isAddonVehicle(control) && control.canBeOperatedBy(this)
							&& (!(this instanceof ShipCaptainEntity) || control instanceof ShipHelmSeatVehicle)).stream()
					.min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
			if (nearest instanceof SiegeWeaponControl found && found.beginOperation(this)) {
				weapon = found;
			}
		}
		if (weapon == null) return;
		final SiegeWeaponControl activeWeapon = weapon;
		// An HQ target overrides the own search: it is forwarded only if the soldier can harm it
		// and the gun can attack it, and the cached target is dropped.
		if (headquartersOrder && (headquartersKind == 1 || headquartersTarget != null)) {
			this.addonTarget = null;
			LivingEntity commandedTarget = headquartersTarget;
			if (commandedTarget != null && NpcTargeting.canHarm(this, commandedTarget) && activeWeapon.canAttackTarget(commandedTarget)
					&& activeWeapon instanceof AAMachineGunEntity gun) {
				gun.setNpcTarget(this, commandedTarget);
			}
			return;
		}
		LivingEntity target = this.addonTarget;
		if (this.targetSearchCooldown > 0) this.targetSearchCooldown--;
		// A cached target that has become invalid or out of the gun's reach is dropped, allowing a
		// new search once the cooldown allows.
		if (!isValidAddonTarget(target) || !activeWeapon.canAttackTarget(target)) {
			target = null;
		}
		if (target == null && this.targetSearchCooldown <= 0) {
			// Candidates are ranked by distance from the gun entity, falling back to the soldier
			// when the weapon is not an Entity. For example, with the cooldown at 0 a search runs
			// and sets it to 10, so the next search waits ten calls unless a target is still
			// cached.
			target = this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(96.0D),
					candidate -> isValidAddonTarget(candidate) && activeWeapon.canAttackTarget(candidate)).stream()
					.min(Comparator.comparingDouble(candidate -> {
						Entity weaponEntity = activeWeapon instanceof Entity entity ? entity : this;
						return weaponEntity.m_20280_(candidate);
					}))
					.orElse(null);
			this.targetSearchCooldown = 10;
		}
		this.addonTarget = target;
		if (target != null) {
			this.m_6710_(target);
			if (activeWeapon instanceof AAMachineGunEntity gun) gun.setNpcTarget(this, target);
		}
	}

	/**
	 * Only AAMachineGunEntity counts as an addon vehicle; every mount, assignment and search check
	 * in this class uses this test.
	 */
	private static boolean isAddonVehicle(SiegeWeaponControl weapon) {
		return weapon instanceof AAMachineGunEntity;
	}

	boolean isValidAddonTarget(LivingEntity target) {
		// The bound 9216 is 96 squared, matching the 96.0D inflate of the search box.
		if (target == null || !NpcTargeting.canHarm(this, target) || this.m_20280_(target) > 9216.0D) {
			return false;
		}
		// Players for which m_7500_ or m_5833_ is true are skipped; any other harmable player is a
		// valid target.
		if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
			return false;
		}
		if (target instanceof Player) return true;
		// Faction NPCs qualify only if hostile toward this soldier, other NPCs never; remaining
		// mobs qualify when they are m_21188_ or automatically hostile.
		if (target instanceof FactionNpcEntity faction) return faction.isHostileTowards(this);
		if (target instanceof NpcBaseEntity) return false;
		return target == this.m_21188_() || NpcTargeting.isAutomaticHostile(this, target);
	}
}
