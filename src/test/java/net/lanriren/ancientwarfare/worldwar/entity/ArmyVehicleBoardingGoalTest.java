/*
 * Tests how idle army soldiers crew guns on their own: boarding a free gun, choosing a target,
 * turning the gun onto it, firing and reloading. Each test spawns guns, soldiers owned by the test
 * player and hovering target creatures around (X, Z). It then runs ticks, either a fixed number or
 * through the early-exit loop, until the targets die or time runs out. Afterwards it checks the
 * riding link, the gun's shot counter, its yaw and elevation, and its ammunition slots. All tests
 * share one world. The after-each step removes every entity and turns the blocking wall at z -34
 * back into air, because one test builds that wall in stone.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.test.TestTargetingContent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J22: NPC gunners board a free gun, pick hostile targets, lay and fire, and are resupplied. */
class ArmyVehicleBoardingGoalTest {
    private static final double X = -40.5, Z = -40.5;
    /**
     * The wall is one block thick at z -34, six blocks in front of the guns at z -40.5 along +z.
     * It runs x -44..-36 and y 0..14, so it hides anything at z -26.5 from a gun at X.
     */
    private static final BlockPos WALL_FROM = new BlockPos(-44, 0, -34), WALL_TO = new BlockPos(-36, 14, -34);

    @AfterEach
    void reset() {
        TestStart.clearEntities();
        for (BlockPos p : BlockPos.m_121940_(WALL_FROM, WALL_TO)) TestStart.level().m_46597_(p, Blocks.f_50016_.m_49966_());
    }

    private static void tickUntil(int max, java.util.function.BooleanSupplier done) {
        // The condition is tested before each tick. The loop stops as soon as it holds, or after
        // max ticks even if it never does. If the condition is already true, no tick runs.
        for (int i = 0; i < max && !done.getAsBoolean(); i++) TestStart.tick(1);
    }

    static AAMachineGunEntity gun(Vec3 at) {
        AAMachineGunEntity gun = WorldWarContent.AA_MACHINE_GUN_ENTITY.get().m_20615_(TestStart.level());
        gun.m_146884_(at);
        TestStart.level().m_7967_(gun);
        return gun;
    }

    static ArmySoldierEntity soldier(Vec3 at) {
        ArmySoldierEntity soldier = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(TestStart.level());
        soldier.setOwner(TestStart.player().m_20148_());
        soldier.m_146884_(at);
        TestStart.level().m_7967_(soldier);
        return soldier;
    }

    /** The test creature (aw_addon namespace, so hostile), hovering where an AA gun can lay on it. */
    static Cow hostile(Vec3 at) {
        Cow cow = TestTargetingContent.CREATURE.get().m_20615_(TestStart.level());
        // The creature has no gravity, so it stays where it is placed, at the height the gun has
        // to elevate to.
        cow.m_20242_(true);
        cow.m_146884_(at);
        TestStart.level().m_7967_(cow);
        return cow;
    }

    @Test
    void idleSoldierCrewsTheFreeGunLaysOnAHostileFiresAndIsResupplied() {
        TestStart.boot();
        AAMachineGunEntity gun = gun(new Vec3(X, 0, Z));
        ArmySoldierEntity soldier = soldier(new Vec3(X + 4, 0, Z));
        Cow target = hostile(new Vec3(X - 6, 8, Z + 14));
        assertTrue(gun.m_7983_(), "the gun starts without ammunition");
        tickUntil(200, () -> !target.m_6084_());
        // The soldier must have boarded this gun during the ticks that led up to the kill.
        assertSame(gun, soldier.m_20202_());
        assertFalse(target.m_6084_(), "the hostile was shot down");
        assertTrue(gun.getShotSequence() > 0);
        // Laid on the target's bearing: atan2(-dx, dz) with dx = -6, dz = 14.
        assertEquals(Math.toDegrees(Math.atan2(6, 14)), gun.m_146908_() + gun.getTurretYaw(), 4.5);
        assertTrue(gun.getElevation() > 0F);
        ItemStack belt = gun.m_8020_(0);
        assertTrue(belt.m_150930_(WorldWarContent.MACHINE_GUN_BELT.get()), "a fresh belt was supplied");
        // A belt's damage value counts the rounds drawn from it, so any value of 1 or more means
        // the supplied belt was fired from.
        assertTrue(belt.m_41773_() >= 1, "rounds were drawn from it");
    }

    @Test
    void eachGunTakesOneGunnerAndTheOtherSoldierTakesTheNextFreeGun() {
        TestStart.boot();
        AAMachineGunEntity first = gun(new Vec3(X, 0, Z));
        // The two soldiers start 3 blocks either side of the single gun, so each has an equal
        // chance of reaching it first.
        ArmySoldierEntity a = soldier(new Vec3(X + 3, 0, Z)), b = soldier(new Vec3(X - 3, 0, Z));
        TestStart.tick(3);
        assertEquals(1, first.m_20197_().size());
        // Whichever soldier did not board is the one left over. The test does not depend on which
        // soldier won.
        ArmySoldierEntity left = first.m_20197_().get(0) == a ? b : a;
        assertNull(left.m_20202_(), "a crewed gun takes no second gunner");
        // The second gun is 10 blocks along +z. Within three ticks the soldier left over must
        // board it.
        AAMachineGunEntity second = gun(new Vec3(X, 0, Z + 10));
        TestStart.tick(3);
        assertSame(second, left.m_20202_());
    }

    @Test
    void gunnerHoldsFireAtWhatItCannotLayOnOrSeeAndAtNeutralsUntilTheyAttack() {
        TestStart.boot();
        AAMachineGunEntity gun = gun(new Vec3(X, 0, Z));
        ArmySoldierEntity gunner = soldier(new Vec3(X + 2, 0, Z));
        // On the ground 12 blocks off: below the gun's 0 degree minimum elevation.
        Cow low = hostile(new Vec3(X, 0, Z - 12));
        // Above the bore but behind a wall.
        for (BlockPos p : BlockPos.m_121940_(WALL_FROM, WALL_TO)) TestStart.level().m_46597_(p, Blocks.f_50069_.m_49966_());
        // At z -26.5 this target is 14 blocks along +z, directly behind the stone wall at z -34.
        Cow hidden = hostile(new Vec3(X, 8, Z + 14));
        // In clear sight above, but a minecraft animal: neutral.
        Cow neutral = EntityType.f_20557_.m_20615_(TestStart.level());
        neutral.m_20242_(true);
        neutral.m_146884_(new Vec3(X - 14, 8, Z));
        TestStart.level().m_7967_(neutral);
        TestStart.tick(40);
        assertSame(gun, gunner.m_20202_());
        // A shot counter of zero after 40 ticks: the gun did not fire at any of the three
        // candidates.
        assertEquals(0, gun.getShotSequence());
        assertTrue(low.m_6084_() && hidden.m_6084_() && neutral.m_6084_());
        // Once the neutral animal has hurt the gunner it is fair game.
        gunner.m_6469_(neutral.m_269291_().m_269333_(neutral), 1F);
        tickUntil(60, () -> !neutral.m_6084_());
        assertFalse(neutral.m_6084_());
        assertTrue(gun.getShotSequence() > 0);
        // The two other targets are still alive, so the attack made only the attacker a valid
        // target.
        assertTrue(low.m_6084_() && hidden.m_6084_());
    }

    @Test
    void aRunDryBeltIsDroppedAndAFreshOneFillsTheFirstEmptySlot() {
        TestStart.boot();
        AAMachineGunEntity gun = gun(new Vec3(X, 0, Z));
        ItemStack lastRound = new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get());
        // A damage value of BELT_CAPACITY - 1 leaves exactly one round in the belt in slot 4.
        lastRound.m_41721_(AAMachineGunEntity.BELT_CAPACITY - 1);
        gun.m_6836_(4, lastRound);
        soldier(new Vec3(X + 2, 0, Z));
        Cow target = hostile(new Vec3(X - 6, 8, Z + 14));
        tickUntil(100, () -> !target.m_6084_());
        int shots = gun.getShotSequence();
        assertTrue(shots >= 2, "shots " + shots);
        // The first shot spends the single round. The empty belt is then gone from slot 4 rather
        // than left there with full damage.
        assertTrue(gun.m_8020_(4).m_41619_(), "the last round emptied the belt");
        ItemStack fresh = gun.m_8020_(0);
        assertTrue(fresh.m_150930_(WorldWarContent.MACHINE_GUN_BELT.get()));
        // Every shot after the first comes from the fresh belt in slot 0. For example, with 5
        // shots the fresh belt shows damage 4 and there are BELT_CAPACITY - 4 rounds left.
        assertEquals(shots - 1, fresh.m_41773_());
        assertEquals(AAMachineGunEntity.BELT_CAPACITY - shots + 1, gun.getAmmoRemaining());
    }

    @Test
    void aCrewedHeavyCannonRunDryIsResuppliedWithLargeShellsAndFiresAgain() {
        TestStart.boot();
        HeavyCannonSingleEntity cannon = Guns.spawn(WorldWarContent.HEAVY_CANNON_SINGLE_ENTITY.get(), X, 0, Z, 0F);
        // Only one large shell is loaded, but there are two targets. A second shot needs the
        // soldier to resupply the cannon after the first.
        cannon.m_6836_(0, new ItemStack(WorldWarContent.LARGE_ARTILLERY_SHELL.get()));
        soldier(new Vec3(X + 2, 0, Z));
        // The two hovering targets are 24 blocks out along +z at height 6, one 8 blocks to each
        // side.
        Cow first = hostile(new Vec3(X - 8, 6, Z + 24)), second = hostile(new Vec3(X + 8, 6, Z + 24));
        tickUntil(400, () -> !first.m_6084_() && !second.m_6084_());
        assertTrue(cannon.getShotSequence() >= 2, "shots " + cannon.getShotSequence());
        assertFalse(first.m_6084_() || second.m_6084_(), "both hostiles were shot down");
    }
}
