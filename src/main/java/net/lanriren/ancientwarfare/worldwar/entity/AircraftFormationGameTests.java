/*
 * Minecraft game tests that put three bomber or torpedo aircraft into one flight, each with its
 * own mounted pilot. They check that a formation attack makes every aircraft release exactly one
 * real payload tied to its own aircraft and pilot, and that stop, return, regrouping or new orders
 * revoke a queued pass. Each test builds a Flight fixture through bombers or torpedoFlight, starts
 * the leader through startLeader or approveTorpedoPass, then steps the wingmen directly and reads
 * or sets private state such as phase and startPermission by reflection. Every test closes its
 * Flight in a finally block, so spawned entities and forced chunks are released even when a check
 * throws.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

/**
 * With the prefix option off, each test's template name "empty" is used as written rather than
 * being prefixed with the class name.
 */
@GameTestHolder("aw_addon") @PrefixGameTestTemplate(false)
public final class AircraftFormationGameTests
{
	/**
	 * Items loaded into slot 0 of each aircraft, and also the loop bound over the three-element
	 * aircraft and pilot arrays in populate, verifyBombOwnership and close, so it must stay equal
	 * to the array length. Checks compare against PAYLOAD - 1, which is 2 once a single bomb is
	 * spent.
	 */
	private static final int PAYLOAD = 3;

	/**
	 * Each scenario runs to completion inside this single call by invoking the entities' update
	 * methods directly, so the 100-tick limit only bounds the call itself.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void diveFlightReleasesEveryPayloadWithLeaderTickedFirst(GameTestHelper helper)
	{
		// Leader first: within each step the wingmen sync against a leader that has already
		// advanced in that same step.
		verifyDiveFlight(helper, new int[]{0, 1, 2});
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void diveFlightReleasesEveryPayloadWithWingmenTickedFirst(GameTestHelper helper)
	{
		// Wingmen first: they sync against the leader's state from the previous step, so the
		// release must not depend on update order.
		verifyDiveFlight(helper, new int[]{2, 1, 0});
	}

	/**
	 * Runs one approved dive pass in the given update order. It checks that wingmen join the pass
	 * after the new-pass gate closes, that the leader's early release spends none of the wingmen's
	 * bombs, and that after 65 more steps each aircraft has spent one bomb and left its dive.
	 * Twenty further steps must leave the bomb count at three, which shows that no aircraft starts
	 * a second pass.
	 */
	private static void verifyDiveFlight(final GameTestHelper helper, final int[] tickOrder)
	{
		final Flight flight = bombers(helper);
		try
		{
			startLeader(helper, flight);
			// The gate closes on all three aircraft, including the leader after it started, so
			// joining the already-approved pass cannot rely on the gate that starts new passes.
			for (final BomberEntity aircraft : flight.aircraft)
				aircraft.setFormationBombingAllowed(false);
			advanceDive(flight, tickOrder);
			helper.m_246336_(flight.aircraft[1].isDiving() && flight.aircraft[2].isDiving(), "Both wingmen must join the approved dive while the new-pass gate is false");
			// Forcing the leader's npcDiveTicks to 39 makes the next step release the leader's
			// bomb, as the following check expects, while both wingmen still hold all three bombs.
			field(flight.aircraft[0], "npcDiveTicks", 39);
			advanceDive(flight, tickOrder);
			helper.m_246336_(flight.aircraft[0].getAmmoRemaining() == PAYLOAD - 1, "Leader must release its own real bomb first");
			helper.m_246336_(flight.aircraft[1].getAmmoRemaining() == PAYLOAD && flight.aircraft[2].getAmmoRemaining() == PAYLOAD, "Early leader recovery must not skip or prematurely consume the wingmen's payloads");
			// Sixty-five steps give each wingman time to reach its own release and recover before
			// the per-aircraft checks.
			for (int tick = 0; tick < 65; tick++)
				advanceDive(flight, tickOrder);
			verifyBombOwnership(helper, flight);
			for (final BomberEntity aircraft : flight.aircraft)
			{
				helper.m_246336_(aircraft.getAmmoRemaining() == PAYLOAD - 1, "Each aircraft must consume exactly one bomb for the approved pass");
				helper.m_246336_(!aircraft.isDiving(), "Every aircraft must finish its own dive");
			}
			for (int tick = 0; tick < 20; tick++)
				advanceDive(flight, tickOrder);
			verifyBombOwnership(helper, flight);
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	/**
	 * The leader releases and starts recovering before any wingman is synced, so wingman 1 never
	 * sees the leader in the diving state. It must still fly and release its own approved bomb
	 * instead of copying the leader's recovery.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void wingmanMissingTheDiveSnapshotStillCompletesItsApprovedPass(final GameTestHelper helper)
	{
		final Flight flight = bombers(helper);
		try
		{
			startLeader(helper, flight);
			field(flight.aircraft[0], "npcDiveTicks", 39);
			flight.aircraft[0].setFormationBombingAllowed(false);
			// Only the leader updates here, which keeps wingman 1 in FLIGHT mode for the fixture
			// check two lines below.
			flight.aircraft[0].updateVehicleMotion();
			helper.m_246336_(flight.aircraft[0].isRecovering(), "Leader must already have released before wingmen are refreshed");
			helper.m_246336_(flight.aircraft[1].getFlightMode() == BomberEntity.FlightMode.FLIGHT, "Fixture wingman must genuinely have missed the DIVING snapshot");
			for (final BomberEntity aircraft : flight.aircraft)
				aircraft.setFormationBombingAllowed(false);
			for (int tick = 0; tick < 70; tick++)
				advanceDive(flight, new int[]{0, 1, 2});
			verifyBombOwnership(helper, flight);
			for (final BomberEntity aircraft : flight.aircraft)
				helper.m_246336_(aircraft.getAmmoRemaining() == PAYLOAD - 1, "A late wingman must complete the approved pass rather than imitate recovery without a payload");
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	/**
	 * Drives the pilots through HeadquartersOrders rather than setting gates by hand. The HQ must
	 * close the new-pass gate while the leader's pass is busy, yet still let the wingmen join and
	 * finish that pass.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void headquartersBusyGateDoesNotSuppressWingmanRelease(final GameTestHelper helper)
	{
		final Flight flight = bombers(helper);
		try
		{
			for (int index = 0; index < flight.aircraft.length; index++)
			{
				// Lateral slots on x: 0 for the leader, -12 for wingman 1 and +12 for wingman 2,
				// matching the offsets set in populate.
				final Vec3 offset = new Vec3(index == 0 ? 0.0D : index == 1 ? -12.0D : 12.0D, 0.0D, 0.0D);
				HeadquartersOrders.adoptAircraftSlot(flight.pilots[index], flight.target.m_82549_(offset), 0F, true);
				HeadquartersOrders.configureAircraftMission(flight.pilots[index], flight.batch, flight.pilots[0].m_20148_(), index, 3, 12D, offset, flight.target, null, 0F);
				HeadquartersOrders.tick(flight.pilots[index]);
			}
			// This second round of pilot ticks runs after all three missions exist; in the first
			// round each pilot was ticked before the later pilots had been configured.
			for (final ArmySoldierEntity pilot : flight.pilots)
				HeadquartersOrders.tick(pilot);
			helper.m_246336_(flight.aircraft[0].isFormationBombingAllowed(), "An on-station flight must initially be approved");
			startLeader(helper, flight);
			// Only the wingmen's pilots tick while the leader is diving, so their gates are
			// re-evaluated during the pass.
			HeadquartersOrders.tick(flight.pilots[1]);
			HeadquartersOrders.tick(flight.pilots[2]);
			helper.m_246336_(!flight.aircraft[1].isFormationBombingAllowed() && !flight.aircraft[2].isFormationBombingAllowed(),
					"The real HQ ready gate must close because the leader's pass is busy");
			flight.aircraft[1].updateVehicleMotion();
			flight.aircraft[2].updateVehicleMotion();
			helper.m_246336_(flight.aircraft[1].isDiving() && flight.aircraft[2].isDiving(),
					"The HQ busy gate must not stop wingmen joining that same approved pass");
			field(flight.aircraft[0], "npcDiveTicks", 39);
			// In each of the 70 steps every pilot ticks before any aircraft updates, so HQ
			// refreshes interleave with the flight updates throughout the pass.
			for (int tick = 0; tick < 70; tick++)
			{
				for (final ArmySoldierEntity pilot : flight.pilots)
					HeadquartersOrders.tick(pilot);
				for (final BomberEntity aircraft : flight.aircraft)
					aircraft.updateVehicleMotion();
			}
			verifyBombOwnership(helper, flight);
			for (final BomberEntity aircraft : flight.aircraft)
				helper.m_246336_(aircraft.getAmmoRemaining() == PAYLOAD - 1, "Real HQ mission and moving navigation-slot refreshes must preserve each aircraft's one payload");
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	/**
	 * Aircraft 2 flies with an empty slot while aircraft 0 and 1 stay armed. Its missing payload
	 * must not block their releases, and it must end with no ammunition and not diving.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void emptyWingmanDoesNotSuppressOtherAircraftPayloads(final GameTestHelper helper)
	{
		final Flight flight = bombers(helper);
		try
		{
			// Replaces aircraft 2's slot-0 stack; the final check expects its ammunition to be 0.
			flight.aircraft[2].m_6836_(0, ItemStack.f_41583_);
			startLeader(helper, flight);
			for (final BomberEntity aircraft : flight.aircraft)
				aircraft.setFormationBombingAllowed(false);
			// Seventy-five wingmen-first steps. Expected totals: two bombs in the world, 2 left on
			// each of aircraft 0 and 1, and 0 left on aircraft 2.
			for (int tick = 0; tick < 75; tick++)
				advanceDive(flight, new int[]{2, 1, 0});
			// Keeps only bombs whose owner is one of this flight's pilots, so bombs owned by any
			// other entity in the area are ignored.
			final List<AerialBombEntity> bombs = helper.m_177100_().m_6443_(AerialBombEntity.class, flight.area, bomb -> flight.ownsPilot(bomb.m_19749_()));
			helper.m_246336_(bombs.size() == 2, "Two armed aircraft must still create two real bombs beside an empty wingman");
			for (int index = 0; index < 2; index++)
			{
				final BomberEntity aircraft = flight.aircraft[index];
				final ArmySoldierEntity pilot = flight.pilots[index];
				helper.m_246336_(aircraft.getAmmoRemaining() == PAYLOAD - 1, "An empty wingman must not suppress the armed aircraft's own payload consumption");
				helper.m_246336_(bombs.stream().filter(bomb -> bomb.getSourceGun() == aircraft && bomb.m_19749_() == pilot).count() == 1L,
						"Every armed aircraft must retain attribution to its own real bomb");
			}
			helper.m_246336_(flight.aircraft[2].getAmmoRemaining() == 0 && !flight.aircraft[2].isDiving(),
					"The empty aircraft must finish safely without inventing ammunition");
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	/**
	 * Each wingman syncs once to queue the leader's round, then receives a new target 32 blocks
	 * further along z. Eight more syncs and updates must neither start a dive nor spend a bomb.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void newAttackMissionRevokesPreviousLeaderRound(final GameTestHelper helper)
	{
		final Flight flight = bombers(helper);
		try
		{
			startLeader(helper, flight);
			for (int index = 1; index < 3; index++)
			{
				flight.aircraft[index].setFormationBombingAllowed(false);
				flight.aircraft[index].syncFormationCycle(flight.aircraft[0]);
				flight.aircraft[index].setAttackMission(flight.target.m_82520_(0D, 0D, 32D), null, 0F);
				for (int repeat = 0; repeat < 8; repeat++)
				{
					flight.aircraft[index].syncFormationCycle(flight.aircraft[0]);
					flight.aircraft[index].updateVehicleMotion();
				}
				helper.m_246336_(!flight.aircraft[index].isDiving() && flight.aircraft[index].getAmmoRemaining() == PAYLOAD,
						"A newly assigned target must cancel the former mission's queued leader round");
			}
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	/**
	 * Uses two fixtures in turn. The first checks that stop and return orders clear a dive
	 * permission queued from the leader; the second checks that a new flight group or a non-attack
	 * flight order does the same.
	 */
	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void stoppedReturningOrReassignedWingmenCannotUseStaleDivePermission(final GameTestHelper helper)
	{
		final Flight stopReturn = bombers(helper);
		try
		{
			for (int index = 1; index < 3; index++)
				stopReturn.aircraft[index].setFormationBombingAllowed(false);
			// Before the leader starts, a solo bomb-run request from wingman 1 with its gate
			// closed must not begin a dive.
			stopReturn.aircraft[1].requestBombRun();
			stopReturn.aircraft[1].updateVehicleMotion();
			helper.m_246336_(!stopReturn.aircraft[1].isDiving(), "A closed gate must still block a new solo pass");
			startLeader(helper, stopReturn);
			for (int index = 1; index < 3; index++)
				stopReturn.aircraft[index].syncFormationCycle(stopReturn.aircraft[0]);
			stopReturn.aircraft[1].stopNpcFlight();
			// The return point is at the target's height (origin minus 49) and 60 blocks behind
			// the origin on z.
			stopReturn.aircraft[2].requestReturnToBase(stopReturn.origin.m_82520_(0D, -49D, -60D));
			// Each of the eight steps re-syncs against the still-diving leader and checks that the
			// repeated snapshot neither restarts the attack nor spends a bomb.
			for (int tick = 0; tick < 8; tick++)
			{
				for (int index = 1; index < 3; index++)
				{
					stopReturn.aircraft[index].syncFormationCycle(stopReturn.aircraft[0]);
					stopReturn.aircraft[index].updateVehicleMotion();
					helper.m_246336_(!stopReturn.aircraft[index].isDiving(), "Stop/return must revoke queued attack permission");
					helper.m_246336_(stopReturn.aircraft[index].getAmmoRemaining() == PAYLOAD,
							"A cancelled wingman must not consume a payload from a stale leader snapshot");
				}
			}
			helper.m_246336_(!stopReturn.aircraft[1].hasNpcFlightOrder() && stopReturn.aircraft[2].isReturning(),
					"Repeated stale sync must preserve explicit stop and return orders");
		}
		finally
		{
			stopReturn.close();
		}

		// The second fixture is built at the same absolute spot. bombers re-lays the floor, and
		// close has already removed the first fixture's entities and unforced its chunks.
		final Flight reassigned = bombers(helper);
		try
		{
			startLeader(helper, reassigned);
			for (int index = 1; index < 3; index++)
			{
				reassigned.aircraft[index].setFormationBombingAllowed(false);
				reassigned.aircraft[index].syncFormationCycle(reassigned.aircraft[0]);
			}
			// A fresh random batch UUID moves wingman 1 out of the leader's group while it keeps
			// index 1 of 3 and its -12 offset.
			reassigned.aircraft[1].setFlightGroup(UUID.randomUUID(), 1, 3, new Vec3(-12D, 0D, 0D));
			// Passing false here, where populate passed true, replaces wingman 2's order; the
			// check message treats this as a MOVE order that must not reuse the queued attack.
			reassigned.aircraft[2].setNpcFlightOrder(reassigned.target, false);
			for (int index = 1; index < 3; index++)
			{
				for (int tick = 0; tick < 8; tick++)
				{
					reassigned.aircraft[index].syncFormationCycle(reassigned.aircraft[0]);
					reassigned.aircraft[index].updateVehicleMotion();
				}
				helper.m_246336_(!reassigned.aircraft[index].isDiving() && reassigned.aircraft[index].getAmmoRemaining() == PAYLOAD,
						"A new flight batch or MOVE order must revoke the previous flight's queued dive");
			}
		}
		finally
		{
			reassigned.close();
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void threeTorpedoAircraftEachReleaseOneRealPayload(final GameTestHelper helper)
	{
		final Flight flight = torpedoFlight(helper);
		try
		{
			// Every aircraft gets its own planned lane, and both wingmen already hold
			// startPermission when this call returns.
			final TorpedoAttackPlanner.Route[] routes = approveTorpedoPass(helper, flight);
			for (int index = 0; index < 3; index++)
			{
				final TorpedoPlaneEntity aircraft = (TorpedoPlaneEntity) flight.aircraft[index];
				// The aircraft is placed at its release point in the RUN phase, so the next pilot
				// tick is expected to spawn its torpedo.
				prepareTorpedoRun(aircraft, routes[index]);
				aircraft.tickNpcPilot();
				helper.m_246336_(aircraft.getShotSequence() == 1 && aircraft.getAmmoRemaining() == PAYLOAD - 1,
						"Every torpedo aircraft must spawn and pay for its own torpedo");
				helper.m_246336_("EGRESS".equals(phase(aircraft)), "Only a successful release may enter payload-complete egress");
				if (index > 0)
					helper.m_246336_(!(Boolean) value(aircraft, "startPermission"), "The wingman's approved pass must be consumed by its own real torpedo");
				for (int repeat = 0; repeat < 5; repeat++)
				{
					// Calls the private spawnTorpedo directly with the route direction scaled to
					// 0.60 and dipped by 0.15, as a second release in the same world tick. The
					// call must return false.
					helper.m_246336_(!(Boolean) invoke(aircraft, "spawnTorpedo", new Class<?>[]{Vec3.class, Vec3.class}, aircraft.getBombReleasePosition(),
							routes[index].direction().m_82490_(0.60D).m_82520_(0D, -0.15D, 0D)), "A second release callback in the same world tick must be rejected");
					// Each repeat re-syncs the wingman with the leader, which is still in
					// APPROACH, and the wingman must not regain the pass that its release
					// consumed.
					if (index > 0)
						aircraft.syncFormationCycle(flight.aircraft[0]);
					aircraft.tickNpcPilot();
				}
				helper.m_246336_(aircraft.getShotSequence() == 1 && aircraft.getAmmoRemaining() == PAYLOAD - 1,
						"Repeated sync and pilot callbacks must not duplicate a torpedo");
			}
			final List<TorpedoEntity> torpedoes = helper.m_177100_()
					.m_6443_(TorpedoEntity.class, flight.area, torpedo -> flight.ownsPilot(torpedo.m_19749_()));
			helper.m_246336_(torpedoes.size() == 3,
					"Three aircraft must create exactly three real torpedo entities attributed to this flight; got " + torpedoes.size());
			for (final ArmySoldierEntity pilot : flight.pilots)
				helper.m_246336_(torpedoes.stream().filter(torpedo -> torpedo.m_19749_() == pilot).count() == 1L,
						"Each released torpedo must retain attribution to its own mounted pilot");
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void narrowLanePermissionSurvivesStaggerApproachAndFailedPass(final GameTestHelper helper)
	{
		final Flight flight = torpedoFlight(helper);
		try
		{
			final TorpedoAttackPlanner.Route[] routes = approveTorpedoPass(helper, flight);
			final TorpedoPlaneEntity wingman = (TorpedoPlaneEntity) flight.aircraft[1];
			// Copy of the leader's route marked as a shared lane, which puts the wingman on the
			// narrow-channel path.
			final TorpedoAttackPlanner.Route shared = shared(routes[0]);
			field(wingman, "route", shared);
			// The wingman starts in FORMING with the group run beginning this tick, 25 blocks
			// above and 175 blocks behind the release point, so the tick below must keep it
			// waiting with its permission intact.
			field(wingman, "phase", enumValue(wingman, "phase", "FORMING"));
			field(wingman, "groupRunStart", helper.m_177100_().m_46467_());
			wingman.m_146884_(shared.release().m_82520_(0D, 25D, -175D));
			wingman.m_146922_(shared.yaw());
			wingman.tickNpcPilot();
			helper.m_246336_("FORMING".equals(phase(wingman)) && (Boolean) value(wingman, "startPermission"),
					"A narrow-channel wingman must wait for its own stagger slot without losing this pass");

			for (int repeat = 0; repeat < 8; repeat++)
				wingman.syncFormationCycle(flight.aircraft[0]);
			// Backdating groupRunStart by 45 ticks lets the next tick leave FORMING; the check
			// expects APPROACH with the permission still held.
			field(wingman, "groupRunStart", helper.m_177100_().m_46467_() - 45L);
			wingman.tickNpcPilot();
			helper.m_246336_("APPROACH".equals(phase(wingman)) && (Boolean) value(wingman, "startPermission"),
					"Entering approach must not consume the wingman's still-unreleased payload authorization");

			// EGRESS at phaseTicks 109, 20 blocks above the egress point, with no torpedo
			// released. The next tick must move to REGROUP, and the tick after that to SEARCH,
			// keeping the permission through both.
			field(wingman, "phase", enumValue(wingman, "phase", "EGRESS"));
			field(wingman, "phaseTicks", 109);
			wingman.m_146884_(shared.egress().m_82520_(0D, 20D, 0D));
			wingman.tickNpcPilot();
			helper.m_246336_("REGROUP".equals(phase(wingman)) && (Boolean) value(wingman, "startPermission"),
					"Failed-pass egress must preserve a pending torpedo pass");
			wingman.tickNpcPilot();
			helper.m_246336_("SEARCH".equals(phase(wingman)) && (Boolean) value(wingman, "startPermission"),
					"Regroup must retry the pending pass even when no new pass is approved");
			// The go-around ends with a clean release setup, and the release that follows is the
			// only step that may clear startPermission.
			prepareTorpedoRun(wingman, routes[1]);
			wingman.tickNpcPilot();
			helper.m_246336_(wingman.getShotSequence() == 1 && wingman.getAmmoRemaining() == PAYLOAD - 1,
					"A pending wingman must eventually release its real torpedo after a go-around");
			helper.m_246336_(!(Boolean) value(wingman, "startPermission"), "Only the eventual real release may clear the pending pass");
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void torpedoWindowAllowsCorrectionAndCancelledMissionsCannotRelease(final GameTestHelper helper)
	{
		final Flight flight = torpedoFlight(helper);
		try
		{
			final TorpedoAttackPlanner.Route[] routes = approveTorpedoPass(helper, flight);
			final TorpedoPlaneEntity correcting = (TorpedoPlaneEntity) flight.aircraft[1];
			prepareTorpedoRun(correcting, routes[1]);
			// Two blocks above and half a block short on z of the release point. This is expected
			// to hold the aircraft in RUN with no release and no loss of permission.
			correcting.m_146884_(routes[1].release().m_82520_(0D, 2D, -0.50D));
			correcting.tickNpcPilot();
			helper.m_246336_("RUN".equals(phase(correcting)) && correcting.getAmmoRemaining() == PAYLOAD,
					"Slightly excessive release height inside the valid run window must wait for correction, not fake-release or abort");
			helper.m_246336_((Boolean) value(correcting, "startPermission"), "Correcting release posture must not consume pending payload authorization");
			// Restoring the exact release position, yaw and level pitch satisfies the release
			// posture, so the next tick must spend one torpedo.
			correcting.m_146884_(routes[1].release());
			correcting.m_146922_(routes[1].yaw());
			correcting.m_146926_(0F);
			correcting.tickNpcPilot();
			helper.m_246336_(correcting.getShotSequence() == 1 && correcting.getAmmoRemaining() == PAYLOAD - 1,
					"Once safety thresholds are satisfied the wingman must actually release");

			final TorpedoPlaneEntity cancelled = (TorpedoPlaneEntity) flight.aircraft[2];
			helper.m_246336_((Boolean) value(cancelled, "startPermission"), "Cancellation fixture must hold a pending pass");
			// Aircraft 2 still holds the permission granted in approveTorpedoPass; the map-point
			// return overload, followed by a sync, must cancel both the attack and that
			// permission.
			cancelled.requestReturnToBase(flight.origin.m_82520_(0D, 0D, -60D));
			cancelled.syncFormationCycle(flight.aircraft[0]);
			cancelled.tickNpcPilot();
			helper.m_246336_(cancelled.isReturning() && !(Boolean) value(cancelled, "startPermission"),
					"Explicit map-point return overload must cancel the attack and its pending torpedo pass");
			helper.m_246336_(cancelled.getAmmoRemaining() == PAYLOAD && cancelled.getShotSequence() == 0,
					"Cancelled torpedo mission must not emit or consume a payload");
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 100)
	public static void torpedoPlanningFailureRetainsPermissionButNewOrdersRevokeIt(final GameTestHelper helper)
	{
		final Flight flight = torpedoFlight(helper);
		try
		{
			approveTorpedoPass(helper, flight);
			final TorpedoPlaneEntity leader = (TorpedoPlaneEntity) flight.aircraft[0];
			final TorpedoPlaneEntity wingman = (TorpedoPlaneEntity) flight.aircraft[1];
			// A target 1600 blocks away on x lies far outside the forced chunks and the built
			// floor, so route planning for it returns no release point.
			final Vec3 unavailable = flight.target.m_82520_(1600D, 0D, 0D);
			leader.setAttackMission(unavailable, null, 0F);
			wingman.setAttackMission(unavailable, null, 0F);
			field(leader, "phase", enumValue(leader, "phase", "APPROACH"));
			// Run serial 2 differs from the 1 set in approveTorpedoPass, so the wingman sees a new
			// leader run that started 100 ticks ago.
			field(leader, "runSerial", 2);
			field(leader, "groupRunStart", helper.m_177100_().m_46467_() - 100L);
			wingman.syncFormationCycle(leader);
			wingman.tickNpcPilot();
			helper.m_246336_(wingman.getPlannedReleasePoint() == null && (Boolean) value(wingman, "startPermission"),
					"A genuine unloaded/no-water planning failure must retain pending wingman authorization");
			helper.m_246336_(wingman.getAmmoRemaining() == PAYLOAD && wingman.getShotSequence() == 0,
					"A failed route must never consume or invent a torpedo");
			// STOP is checked by the sync that follows. The third aircraft is then tested for both
			// a new batch and a non-attack order, each followed by a sync against the leader.
			wingman.stopNpcFlight();
			wingman.syncFormationCycle(leader);
			helper.m_246336_(!(Boolean) value(wingman, "startPermission"), "STOP must revoke the pending pass");

			final TorpedoPlaneEntity reassigned = (TorpedoPlaneEntity) flight.aircraft[2];
			reassigned.setFlightGroup(UUID.randomUUID(), 2, 3, new Vec3(12D, 0D, 0D));
			reassigned.syncFormationCycle(leader);
			helper.m_246336_(!(Boolean) value(reassigned, "startPermission"), "A new flight batch must reject the former leader's pass");
			reassigned.setNpcFlightOrder(flight.target, false);
			reassigned.syncFormationCycle(leader);
			helper.m_246336_(!(Boolean) value(reassigned, "startPermission"), "A MOVE order must not reuse pending ATTACK authorization");
		}
		finally
		{
			flight.close();
		}
		helper.m_177412_();
	}

	/**
	 * Opens the leader's own gate, requests a run and updates the leader once; later steps assume
	 * the leader is diving from this point on.
	 */
	private static void startLeader(final GameTestHelper helper, final Flight flight)
	{
		flight.aircraft[0].setFormationBombingAllowed(true);
		flight.aircraft[0].requestBombRun();
		flight.aircraft[0].updateVehicleMotion();
		helper.m_246336_(flight.aircraft[0].isDiving(), "The real leader controller must start and identify an approved pass");
	}

	/**
	 * Each wingman syncs three times against the leader before its update. Repeated syncs within
	 * one step must not queue extra passes, which the exact bomb counts in the callers confirm.
	 */
	private static void advanceDive(final Flight flight, final int[] order)
	{
		for (final int index : order)
		{
			if (index > 0)
			{
				for (int repeat = 0; repeat < 3; repeat++)
					flight.aircraft[index].syncFormationCycle(flight.aircraft[0]);
			}
			flight.aircraft[index].updateVehicleMotion();
		}
	}

	/**
	 * Requires exactly three flight-owned bombs in the area, and for each index exactly one bomb
	 * whose source gun is that aircraft and whose owner is that pilot. PAYLOAD doubles as the
	 * aircraft count here.
	 */
	private static void verifyBombOwnership(final GameTestHelper helper, final Flight flight)
	{
		final List<AerialBombEntity> bombs = helper.m_177100_()
				.m_6443_(AerialBombEntity.class, flight.area, bomb -> flight.ownsPilot(bomb.m_19749_()));
		helper.m_246336_(bombs.size() == PAYLOAD, "The flight must create exactly three real aerial bomb entities; got " + bombs.size());
		for (int index = 0; index < PAYLOAD; index++)
		{
			final BomberEntity aircraft = flight.aircraft[index];
			final ArmySoldierEntity pilot = flight.pilots[index];
			helper.m_246336_(bombs.stream().filter(bomb -> bomb.getSourceGun() == aircraft && bomb.m_19749_() == pilot).count() == 1L,
					"Each real bomb must retain its own aircraft and pilot, not just the leader's visual animation");
		}
	}

	/**
	 * The origin is (600, 600) relative to the test structure, raised to y 250. The target is 49
	 * blocks lower, at y 201 just above the y 200 floor, and 160 blocks ahead on z. The floor
	 * covers x -30..30 and z -4..175 around the origin, inside the forced span of -48..48 on x and
	 * -32..200 on z.
	 */
	private static Flight bombers(final GameTestHelper helper)
	{
		Vec3 origin = helper.m_177227_(new Vec3(600D, 0D, 600D));
		origin = new Vec3(origin.f_82479_, 250D, origin.f_82481_);
		final Vec3 target = origin.m_82520_(0D, -49D, 160D);
		final Flight flight = new Flight(helper, origin, target);
		flight.forceChunks(origin.m_82520_(-48D, 0D, -32D), origin.m_82520_(48D, 0D, 200D));
		for (int x = -30; x <= 30; x++)
		{
			for (int z = -4; z <= 175; z++)
				helper.m_177100_().m_7731_(BlockPos.m_274561_(origin.f_82479_ + x, 200D, origin.f_82481_ + z), Blocks.f_50752_.m_49966_(), 2);
		}
		flight.populate(false);
		return flight;
	}

	/**
	 * The origin is (1100, 1100) relative to the test structure, at y 232, and the target is 28
	 * blocks lower at y 204. Each floor column at y 200 gets three layers of a second block at y
	 * 201..203. The aircraft spawn 150 blocks behind the origin on z, inside the forced z span of
	 * -200..100.
	 */
	private static Flight torpedoFlight(final GameTestHelper helper)
	{
		Vec3 origin = helper.m_177227_(new Vec3(1100D, 0D, 1100D));
		origin = new Vec3(origin.f_82479_, 232D, origin.f_82481_);
		final Vec3 target = origin.m_82520_(0D, -28D, 0D);
		final Flight flight = new Flight(helper, origin, target);
		flight.forceChunks(origin.m_82520_(-64D, 0D, -200D), origin.m_82520_(64D, 0D, 100D));
		for (int x = -40; x <= 40; x++)
		{
			for (int z = -16; z <= 48; z++)
			{
				final BlockPos floor = BlockPos.m_274561_(origin.f_82479_ + x, 200D, origin.f_82481_ + z);
				helper.m_177100_().m_7731_(floor, Blocks.f_50752_.m_49966_(), 2);
				for (int y = 1; y <= 3; y++)
					helper.m_177100_().m_7731_(floor.m_6630_(y), Blocks.f_49990_.m_49966_(), 2);
			}
		}
		flight.populate(true);
		return flight;
	}

	/**
	 * Plans three non-shared lanes at offsets 0, -12 and +12 with the real planner. It then forces
	 * the leader into APPROACH on run 1, started 100 ticks ago, and syncs each wingman with its
	 * gate closed, after which each must hold startPermission. Returns the routes indexed like
	 * flight.aircraft.
	 */
	private static TorpedoAttackPlanner.Route[] approveTorpedoPass(final GameTestHelper helper, final Flight flight)
	{
		final TorpedoAttackPlanner.Route[] routes = new TorpedoAttackPlanner.Route[3];
		for (int index = 0; index < 3; index++)
		{
			final double lane = index == 0 ? 0D : index == 1 ? -12D : 12D;
			final TorpedoPlaneEntity aircraft = (TorpedoPlaneEntity) flight.aircraft[index];
			aircraft.setAttackMission(flight.target, null, 0F);
			routes[index] = TorpedoAttackPlanner.manualRoute(helper.m_177100_(), aircraft, flight.target, 0F, lane);
			helper.m_246336_(routes[index] != null && !routes[index].sharedLane(),
					"The real planner must validate each of the three independent loaded water lanes");
		}
		final TorpedoPlaneEntity leader = (TorpedoPlaneEntity) flight.aircraft[0];
		field(leader, "route", routes[0]);
		field(leader, "phase", enumValue(leader, "phase", "APPROACH"));
		field(leader, "runSerial", 1);
		field(leader, "groupRunStart", helper.m_177100_().m_46467_() - 100L);
		for (int index = 1; index < 3; index++)
		{
			flight.aircraft[index].setFormationBombingAllowed(false);
			flight.aircraft[index].syncFormationCycle(leader);
			helper.m_246336_((Boolean) value(flight.aircraft[index], "startPermission"),
					"Busy leader must approve every pending wingman's own torpedo pass even with the new-pass gate false");
		}
		return routes;
	}

	/**
	 * Puts the aircraft exactly on the route's release point, level and on the route's yaw, in the
	 * RUN phase with phaseTicks and cooldown at zero, flying at speed 0.60.
	 */
	private static void prepareTorpedoRun(final TorpedoPlaneEntity aircraft, final TorpedoAttackPlanner.Route route)
	{
		field(aircraft, "route", route);
		field(aircraft, "phase", enumValue(aircraft, "phase", "RUN"));
		field(aircraft, "phaseTicks", 0);
		field(aircraft, "cooldown", 0);
		aircraft.mode(BomberEntity.FlightMode.FLIGHT);
		aircraft.m_146884_(route.release());
		aircraft.m_146922_(route.yaw());
		aircraft.m_146926_(0F);
		aircraft.speed = 0.60D;
	}

	/**
	 * Copies every component of the route except the final flag, which is set to true to mark the
	 * lane as shared.
	 */
	private static TorpedoAttackPlanner.Route shared(final TorpedoAttackPlanner.Route route)
	{
		return new TorpedoAttackPlanner.Route(route.target(), route.waterEntry(), route.release(), route.approach(),
				route.egress(), route.direction(), route.waterY(), true);
	}

	/**
	 * The phase field's toString result is compared by callers against names such as RUN, EGRESS
	 * or SEARCH.
	 */
	private static String phase(final Object aircraft)
	{
		return value(aircraft, "phase").toString();
	}

	/**
	 * Looks up the declared type of the named field and returns its enum constant whose toString
	 * equals name, throwing if none matches. A non-enum field yields null from getEnumConstants,
	 * so the loop throws.
	 */
	private static Object enumValue(final Object aircraft, final String fieldName, final String name)
	{
		final Class<?> type = declaredField(aircraft, fieldName).getType();
		for (final Object constant : type.getEnumConstants())
		{
			if (constant.toString().equals(name))
				return constant;
		}
		throw new IllegalArgumentException(type + " has no " + name);
	}

	/**
	 * Searches the runtime class and then each superclass, so fields declared higher in the
	 * hierarchy are found on a TorpedoPlaneEntity. The first class that declares the name wins.
	 */
	private static Field declaredField(final Object target, final String name)
	{
		Class<?> type = target.getClass();
		while (type != null)
		{
			try
			{
				final Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (final NoSuchFieldException ignored)
			{
				type = type.getSuperclass();
			}
		}
		throw new IllegalArgumentException("Missing test fixture field " + name);
	}

	/**
	 * Returns primitives boxed, which is why callers cast startPermission to Boolean; reflective
	 * failures become unchecked exceptions that fail the test.
	 */
	private static Object value(final Object target, final String name)
	{
		try
		{
			return declaredField(target, name).get(target);
		}
		catch (final ReflectiveOperationException error)
		{
			throw new RuntimeException(error);
		}
	}

	private static void field(final Object target, final String name, final Object value)
	{
		try
		{
			declaredField(target, name).set(target, value);
		}
		catch (final ReflectiveOperationException error)
		{
			throw new RuntimeException(error);
		}
	}

	/**
	 * Unlike declaredField, only the runtime class itself is searched, so the method must be
	 * declared directly on it.
	 */
	private static Object invoke(final Object target, final String name, final Class<?>[] arguments, final Object... values)
	{
		try
		{
			final Method method = target.getClass().getDeclaredMethod(name, arguments);
			method.setAccessible(true);
			return method.invoke(target, values);
		}
		catch (final ReflectiveOperationException error)
		{
			throw new RuntimeException(error);
		}
	}

	/**
	 * One three-aircraft fixture. area bounds every entity search and cleanup, batch and owner are
	 * shared by all three aircraft and pilots, and forced records the chunks that close unforces.
	 */
	private static final class Flight
	{
		final GameTestHelper helper;
		final Vec3 origin;
		final Vec3 target;
		final UUID batch = UUID.randomUUID();
		final UUID owner = UUID.randomUUID();
		final BomberEntity[] aircraft = new BomberEntity[3];
		final ArmySoldierEntity[] pilots = new ArmySoldierEntity[3];
		final List<int[]> forced = new ArrayList<>();
		final AABB area;

		Flight(final GameTestHelper helper, final Vec3 origin, final Vec3 target)
		{
			this.helper = helper;
			this.origin = origin;
			this.target = target;
			// The box spans both origin and target, with margins of 80, 100 and 220 blocks on x, y
			// and z.
			this.area = new AABB(origin, target).m_82377_(80D, 100D, 220D);
		}

		/**
		 * Floors each corner and shifts right by 4 to get chunk coordinates; for example, a block
		 * x of -48 gives chunk -3 and 200 gives chunk 12. Every chunk in the inclusive rectangle
		 * is forced, loaded and recorded.
		 */
		void forceChunks(final Vec3 min, final Vec3 max)
		{
			for (int x = Mth.m_14107_(min.f_82479_) >> 4; x <= Mth.m_14107_(max.f_82479_) >> 4; x++)
			{
				for (int z = Mth.m_14107_(min.f_82481_) >> 4; z <= Mth.m_14107_(max.f_82481_) >> 4; z++)
				{
					helper.m_177100_().m_8602_(x, z, true);
					helper.m_177100_().m_6325_(x, z);
					forced.add(new int[]{x, z});
				}
			}
		}

		/**
		 * Spawns each aircraft with its pilot at the shared lateral offsets, torpedo aircraft 150
		 * blocks behind the origin on z. Each pilot mounts its aircraft, slot 0 receives PAYLOAD
		 * items, and each aircraft joins batch with its index, a spread of 12, an order to its
		 * offset target and an attack on the common target.
		 */
		void populate(final boolean torpedo)
		{
			for (int index = 0; index < PAYLOAD; index++)
			{
				aircraft[index] = torpedo
						? ((EntityType<TorpedoPlaneEntity>) WorldWarContent.TORPEDO_PLANE_ENTITY.get()).m_20615_(helper.m_177100_())
						: ((EntityType<BomberEntity>) WorldWarContent.BOMBER_ENTITY.get()).m_20615_(helper.m_177100_());
				pilots[index] = ((EntityType<ArmySoldierEntity>) WorldWarContent.ARMY_SOLDIER_ENTITY.get()).m_20615_(helper.m_177100_());
				helper.m_246336_(aircraft[index] != null && pilots[index] != null, "Registered aircraft and mounted pilot must be constructible");
				final Vec3 offset = new Vec3(index == 0 ? 0D : index == 1 ? -12D : 12D, 0D, 0D);
				final Vec3 position = origin.m_82549_(offset).m_82520_(0D, 0D, torpedo ? -150D : 0D);
				aircraft[index].m_146884_(position);
				aircraft[index].m_146922_(0F);
				pilots[index].setOwner(owner);
				pilots[index].m_21557_(true);
				pilots[index].m_146884_(position);
				helper.m_177100_().m_7967_(aircraft[index]);
				helper.m_177100_().m_7967_(pilots[index]);
				helper.m_246336_(pilots[index].m_7998_(aircraft[index], true), "Every aircraft must have its own mounted pilot");
				aircraft[index].m_6836_(0, new ItemStack(torpedo ? (ItemLike) WorldWarContent.TORPEDO_ITEM.get()
						: (ItemLike) WorldWarContent.AERIAL_BOMB_ITEM.get(), PAYLOAD));
				aircraft[index].setFlightGroup(batch, index, PAYLOAD, offset);
				aircraft[index].setFlightSpread(12D);
				aircraft[index].setNpcFlightOrder(target.m_82549_(offset), true);
				aircraft[index].setAttackMission(target, null, 0F);
				aircraft[index].mode(BomberEntity.FlightMode.FLIGHT);
				aircraft[index].speed = 0.55D;
				aircraft[index].m_6853_(false);
			}
			// Both wingmen follow the UUID of the leader's pilot rather than the leader aircraft
			// itself.
			for (int index = 1; index < PAYLOAD; index++)
				aircraft[index].setFormationLeader(pilots[0].m_20148_());
		}

		/**
		 * Removes the flight-owned bombs and torpedoes, dismounts and removes the pilots, stops
		 * and removes the aircraft, then unforces the recorded chunks. The null checks allow
		 * closing a fixture whose populate stopped partway.
		 */
		void close()
		{
			for (final AerialBombEntity bomb : helper.m_177100_().m_6443_(AerialBombEntity.class, area, bomb -> ownsPilot(bomb.m_19749_())))
				bomb.m_146870_();
			for (final TorpedoEntity torpedo : helper.m_177100_().m_6443_(TorpedoEntity.class, area, torpedo -> ownsPilot(torpedo.m_19749_())))
				torpedo.m_146870_();
			for (int index = 0; index < PAYLOAD; index++)
			{
				if (pilots[index] != null)
				{
					pilots[index].m_8127_();
					pilots[index].m_146870_();
				}
				if (aircraft[index] != null)
				{
					aircraft[index].stopNpcFlight();
					aircraft[index].m_146870_();
				}
			}
			for (final int[] chunk : forced)
				helper.m_177100_().m_8602_(chunk[0], chunk[1], false);
		}

		/**
		 * Matches by UUID against the three pilots; a null owner or an unset pilot slot never
		 * matches.
		 */
		boolean ownsPilot(final Entity owner)
		{
			if (owner == null)
				return false;
			for (final ArmySoldierEntity pilot : pilots)
			{
				if (pilot != null && owner.m_20148_().equals(pilot.m_20148_()))
					return true;
			}
			return false;
		}
	}

	private AircraftFormationGameTests()
	{
	}
}
