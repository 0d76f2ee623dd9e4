/*
 * Game tests check when soldiers and ship captains report an active weapon deployment, which the
 * assertion messages tie to blocking food navigation. The flag should turn on when a boarding goal
 * picks a nearby target, when an HQ order tag is stored, or while the soldier is seated on a
 * living vehicle. It should turn off when the goal stops, the tag is removed, the soldier
 * dismounts or the vehicle is removed. Each test runs its assertions in a fixed order, and any
 * failed assertion ends the test at that step.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class BoardingFoodDeploymentGameTests {
	/**
	 * The template "empty" is used without a class prefix, and the test has a 20 tick limit.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 20)
	public static void soldierBoardingReservesFoodNavigationAndReleasesTarget(GameTestHelper helper) {
		ArmySoldierEntity soldier = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(helper.m_177100_());
		AAMachineGunEntity vehicle = WorldWarContent.AA_MACHINE_GUN_ENTITY.get().m_20615_(helper.m_177100_());
		helper.m_246336_(soldier != null && vehicle != null,
			"Soldier and vehicle must be constructible");
		soldier.setOwner(UUID.randomUUID());
		Vec3 position = helper.m_177227_(new Vec3(4.0D, 2.0D, 4.0D));
		// The soldier stands one block along x from the vehicle, so the vehicle is close enough
		// for the boarding goal to find.
		soldier.m_146884_(position.m_82520_(1.0D, 0.0D, 0.0D));
		vehicle.m_146884_(position);
		helper.m_177100_().m_7967_(vehicle);
		helper.m_177100_().m_7967_(soldier);

		// The boarding goal is looked up among the soldier's registered goals, and orElseThrow
		// fails the test if the soldier has none.
		ArmyVehicleBoardingGoal goal = soldier.f_21345_.m_148105_().stream()
			.map(WrappedGoal::m_26015_)
			.filter(ArmyVehicleBoardingGoal.class::isInstance)
			.map(ArmyVehicleBoardingGoal.class::cast)
			.findFirst()
			.orElseThrow();
		// This baseline check means a later true result can only come from the goal's selection.
		helper.m_246336_(!soldier.hasActiveWeaponDeployment(), "Idle soldier must be allowed to resupply");
		// The goal's check has to run first, because this call is what makes the reservation.
		helper.m_246336_(goal.m_8036_(), "A nearby free vehicle must be selected for boarding");
		// A reservation alone must leave the soldier unmounted and with no operated weapon, yet
		// still count as a deployment.
		helper.m_246336_(!soldier.m_20159_() && soldier.getSiegeWeapon().isEmpty(),
			"Approach reservation must not mount or operate a vehicle");
		helper.m_246336_(soldier.hasActiveWeaponDeployment(),
			"Selected approach must block food navigation");
		// Stopping the goal must clear the reservation without any tick in between.
		goal.m_8041_();
		helper.m_246336_(!soldier.hasActiveWeaponDeployment(),
			"Stopping boarding must release food navigation");
		// Both entities are removed before success is reported, so nothing is left in the test
		// area.
		soldier.m_146870_();
		vehicle.m_146870_();
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 20)
	public static void captainBoardingReservesFoodNavigationAndReleasesTarget(GameTestHelper helper) {
		ShipCaptainEntity captain = WorldWarContent.SHIP_CAPTAIN_ENTITY.get().m_20615_(helper.m_177100_());
		ShipHelmSeatVehicle seat = WorldWarContent.SHIP_HELM_SEAT_VEHICLE.get().m_20615_(helper.m_177100_());
		helper.m_246336_(captain != null && seat != null,
			"Captain and helm seat must be constructible");
		// The helm block goes at relative height 1, just under the seat at height 2, and
		// setHelmPos links the seat to that block.
		BlockPos helmPos = helper.m_177449_(new BlockPos(4, 1, 4));
		helper.m_177100_().m_7731_(helmPos, WorldWarContent.SHIP_HELM.get().m_49966_(), 3);
		seat.setHelmPos(helmPos);
		Vec3 position = helper.m_177227_(new Vec3(4.0D, 2.0D, 4.0D));
		seat.m_146884_(position);
		captain.m_146884_(position.m_82520_(1.0D, 0.0D, 0.0D));
		captain.setOwner(UUID.randomUUID());
		helper.m_177100_().m_7967_(seat);
		helper.m_177100_().m_7967_(captain);

		ShipCaptainBoardingGoal goal = captain.f_21345_.m_148105_().stream()
			.map(WrappedGoal::m_26015_)
			.filter(ShipCaptainBoardingGoal.class::isInstance)
			.map(ShipCaptainBoardingGoal.class::cast)
			.findFirst()
			.orElseThrow();
		helper.m_246336_(!captain.hasActiveWeaponDeployment(), "Idle captain must be allowed to resupply");
		helper.m_246336_(goal.m_8036_(), "A nearby free helm must be selected for boarding");
		helper.m_246336_(!captain.m_20159_() && captain.getSiegeWeapon().isEmpty(),
			"Helm approach reservation must not mount or operate a vehicle");
		helper.m_246336_(captain.hasActiveWeaponDeployment(),
			"Selected helm approach must block food navigation");
		// The helm goal must release its reservation on stop in the same way as the soldier goal.
		goal.m_8041_();
		helper.m_246336_(!captain.hasActiveWeaponDeployment(),
			"Stopping helm approach must release food navigation");
		captain.m_146870_();
		seat.m_146870_();
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 20)
	public static void headquartersOrderReservesFoodWithoutChangingCoreCommand(GameTestHelper helper) {
		ArmySoldierEntity soldier = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(helper.m_177100_());
		helper.m_246336_(soldier != null, "Soldier must be constructible");
		helper.m_246336_(!soldier.hasActiveWeaponDeployment(), "Idle soldier must have no deployment");
		// No AI tick runs between storing the tag and the check, so the deployment check must read
		// persistent data directly.
		soldier.getPersistentData().m_128405_("aw_addon_hq_order", 2);
		helper.m_246336_(soldier.hasActiveWeaponDeployment(),
			"HQ order must reserve navigation even before an AI tick");
		// Removing the key alone must clear the flag, with no other state changed.
		soldier.getPersistentData().m_128473_("aw_addon_hq_order");
		helper.m_246336_(!soldier.hasActiveWeaponDeployment(),
			"Removing HQ order must release its reservation");
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 20)
	public static void staleVehicleSelectionDoesNotKeepFoodNavigationReserved(GameTestHelper helper) {
		// These entities are never added to the level, so only the selection and seat state
		// decides the result.
		ArmySoldierEntity soldier = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(helper.m_177100_());
		AAMachineGunEntity vehicle = WorldWarContent.AA_MACHINE_GUN_ENTITY.get().m_20615_(helper.m_177100_());
		helper.m_246336_(soldier != null && vehicle != null, "Soldier and vehicle must be constructible");

		// A selected weapon with no seat must not count as a deployment.
		soldier.setSiegeWeapon(vehicle);
		helper.m_246336_(!soldier.hasActiveWeaponDeployment(),
			"Unseated selection must not block food navigation");
		helper.m_246336_(soldier.m_7998_(vehicle, true),
			"Modern operator must be able to take the seat");
		helper.m_246336_(soldier.hasActiveWeaponDeployment(),
			"Mounted living vehicle must reserve navigation");
		soldier.m_8127_();
		helper.m_246336_(!soldier.hasActiveWeaponDeployment(),
			"Dismount must release a stale selected vehicle");
		helper.m_246336_(soldier.m_7998_(vehicle, true),
			"Operator must be able to remount the living vehicle");
		// The vehicle is removed while the soldier is still seated, so the flag must depend on the
		// vehicle still being present.
		vehicle.m_146870_();
		helper.m_246336_(!soldier.hasActiveWeaponDeployment(),
			"Removed vehicle must not keep navigation reserved");
		// The soldier is dismounted from the removed vehicle before it is removed itself.
		soldier.m_8127_();
		soldier.m_146870_();
		helper.m_177412_();
	}
}
