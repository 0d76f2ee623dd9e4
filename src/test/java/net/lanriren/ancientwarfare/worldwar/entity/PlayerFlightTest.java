/*
 * Flies aircraft as the player would: board seats the player with a right-click, and fly sends one
 * flight-input packet through the mod's network channel for each server tick, carrying forward,
 * turn and vertical input and an action flag. The tests cover taxiing and take-off, climb and turn
 * rates, dive bombing, the pilot seat, the rejection of blocked runways and of foreign or stale
 * input, fighter fire, the level-bombing toggle and the rules for torpedo release. The level is
 * booted once for the class, so cleanUp returns the player to the spawn with no velocity and
 * removes every entity after each test; tests that change blocks put them back in finally blocks.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.network.WorldWarNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlayerFlightTest {
    @BeforeAll
    static void boot() {
        TestStart.boot();
    }

    @AfterEach
    void cleanUp() {
        ServerPlayer player = TestStart.player();
        player.m_8127_();
        TestStart.clearEntities();
        player.m_7678_(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
        player.m_20256_(Vec3.f_82478_);
    }

    /** Places the aircraft, seats the player with a right-click and returns it. */
    private static <T extends BomberEntity> T board(EntityType<T> type, double x, double y, double z, float yaw) {
        T plane = type.m_20615_(TestStart.level());
        plane.m_7678_(x, y, z, yaw, 0.0F);
        plane.resetGroundState();
        TestStart.level().m_7967_(plane);
        plane.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        // This confirms the seating the doc comment promises, so a right-click that seats nobody
        // fails the test at once.
        assertSame(plane, TestStart.player().m_20202_());
        return plane;
    }

    /** One client tick: the FlightInput packet through the mod's channel, then a server tick. */
    private static void fly(BomberEntity plane, int ticks, int forward, int turn, int vertical, boolean action) {
        for (int i = 0; i < ticks; i++) {
            // Every tick gets a fresh packet, since input from a packet stops counting five ticks
            // after it arrived, as the stale-input test shows.
            WorldWarNetwork.sendFlightInput(plane.m_19879_(), forward, turn, vertical, action);
            TestStart.tick(1);
        }
    }

    private static void airborne(BomberEntity plane) {
        // Unlike the helper in NpcPilotOrdersTest, this leaves position, yaw and speed as they are
        // and only switches to flight.
        plane.mode(BomberEntity.FlightMode.FLIGHT);
        plane.m_20242_(true);
    }

    private static <T extends Entity> List<T> around(Class<T> type, Entity at, double radius) {
        return TestStart.level().m_45976_(type, at.m_20191_().m_82400_(radius));
    }

    private static String lastMessage() {
        List<Component> messages = TestStart.player().receivedMessages();
        // get(size - 1) throws IndexOutOfBoundsException when no message has arrived yet.
        return messages.get(messages.size() - 1).getString();
    }

    @Test
    void playerTaxisTakesOffClimbsTurnsThenDivesAndDropsABomb() {
        BomberEntity bomber = board(WorldWarContent.BOMBER_ENTITY.get(), -30.5D, 0.0D, -55.5D, 0.0F);
        bomber.m_6836_(0, new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(), 4));
        // Twenty ticks of forward input must carry the plane more than 2.5 blocks in +z from -55.5
        // while it is still on the ground.
        fly(bomber, 20, 1, 0, 0, false);
        assertEquals(BomberEntity.FlightMode.GROUND, bomber.getFlightMode());
        assertTrue(bomber.m_20189_() > -53.0D, "taxis forward along +z");
        int ticks = 0;
        while (!bomber.isFlying() && ticks++ < 200) fly(bomber, 1, 1, 0, 0, false);
        assertTrue(bomber.isFlying(), "takes off after its 32-block run");
        fly(bomber, 40, 1, 0, 1, false);
        assertEquals(BomberEntity.FlightMode.FLIGHT, bomber.getFlightMode());
        double climbed = bomber.m_20186_();
        assertTrue(climbed > 3.0D, "climbs: " + climbed);
        // Ten ticks of turn input at 2 degrees each give yaw 20, and with no vertical input the
        // height must not change at all.
        fly(bomber, 10, 1, 1, 0, false);
        assertEquals(20.0F, bomber.m_146908_(), 1.0E-3F, "turns 2 degrees a tick");
        assertEquals(climbed, bomber.m_20186_(), 1.0E-6D, "level flight holds altitude");
        // First press dives, a second press releases a bomb and recovers.
        fly(bomber, 1, 1, 0, 0, true);
        assertTrue(bomber.isDiving());
        fly(bomber, 2, 1, 0, 0, false);
        Vec3 from = bomber.m_20182_();
        fly(bomber, 1, 1, 0, 0, true);
        assertTrue(bomber.isRecovering());
        // The stack drops from 4 to 3: one bomb per release.
        assertEquals(3, bomber.m_8020_(0).m_41613_());
        List<AerialBombEntity> bombs = around(AerialBombEntity.class, bomber, 4.0D);
        assertEquals(1, bombs.size());
        assertSame(TestStart.player(), bombs.get(0).m_19749_());
        // The bomb leaves with the plane's horizontal velocity (give or take the 2-block scatter).
        Vec3 flown = bomber.m_20182_().m_82546_(from), v = bombs.get(0).m_20184_();
        assertEquals(0.0D, Math.hypot(flown.f_82479_ - v.f_82479_, flown.f_82481_ - v.f_82481_), 0.25D, flown + " vs " + v);
    }

    @Test
    void pilotSeatTurnsWithTheHeading() {
        BomberEntity bomber = board(WorldWarContent.BOMBER_ENTITY.get(), -30.5D, 0.0D, -55.5D, 90.0F);
        TestStart.tick(1);
        Vec3 seat = TestStart.player().m_20182_().m_82546_(bomber.m_20182_());
        // At yaw 90 the seat sits 0.34375 blocks toward -x of the plane and level with it in z, so
        // the seat offset turns with the heading.
        assertEquals(-0.34375D, seat.f_82479_, 1.0E-6D, "forward at yaw 90 is -x");
        assertEquals(0.0D, seat.f_82481_, 1.0E-6D);
    }

    @Test
    void blockedRunwayForeignAndStaleInputKeepThePlaneOnTheGround() {
        BomberEntity bomber = board(WorldWarContent.BOMBER_ENTITY.get(), -30.5D, 0.0D, -55.5D, 0.0F);
        // The wall stands 25.5 blocks ahead of the plane at z -55.5, inside the take-off run, so
        // no run-up may build.
        BlockPos wall = new BlockPos(-30, 0, -30);
        TestStart.level().m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
        try {
            fly(bomber, 200, 1, 0, 0, false);
            assertEquals(BomberEntity.FlightMode.GROUND, bomber.getFlightMode(), "no takeoff toward a wall");
            assertEquals(0.0F, bomber.getRunupDistance());
        } finally {
            TestStart.level().m_7731_(wall, Blocks.f_50016_.m_49966_(), 2);
        }
        // Packets naming another entity are ignored; without fresh input the plane stops.
        fly(bomber, 15, 0, 0, 0, false);
        Vec3 at = bomber.m_20182_();
        for (int i = 0; i < 20; i++) {
            // The id plus 1000 names no aircraft of this test, so all 20 packets, with full
            // forward, turn, climb and action, must leave the position unchanged.
            WorldWarNetwork.sendFlightInput(bomber.m_19879_() + 1000, 1, 1, 1, true);
            TestStart.tick(1);
        }
        assertEquals(at, bomber.m_20182_());
        // Input from a packet stops counting five ticks after it arrived.
        airborne(bomber);
        // The plane is put in the air at y 20 so that turn and climb input would show in yaw and
        // height.
        bomber.m_6034_(-30.5D, 20.0D, -20.0D);
        fly(bomber, 1, 1, 1, 1, false);
        // After 10 ticks the single packet's window has passed, so the next 5 ticks must change
        // neither yaw nor height.
        TestStart.tick(10);
        float yaw = bomber.m_146908_();
        double y = bomber.m_20186_();
        TestStart.tick(5);
        assertEquals(yaw, bomber.m_146908_(), 1.0E-4F, "stale turn input is dropped");
        assertEquals(y, bomber.m_20186_(), 1.0E-6D, "stale climb input is dropped");
    }

    @Test
    void fighterFiresAheadAndHeavyBomberTogglesLevelBombing() {
        // The fighter starts at y 20 but in the ground state board gives it, so the first press
        // must not fire.
        FighterEntity fighter = board(WorldWarContent.FIGHTER_ENTITY.get(), -30.5D, 20.0D, -40.5D, 0.0F);
        fighter.m_6836_(0, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get(), 1));
        int rounds = fighter.getAmmoRemaining();
        fly(fighter, 1, 1, 0, 0, true);
        assertEquals(0, around(TracerBulletEntity.class, fighter, 8.0D).size(), "no fire on the ground");
        airborne(fighter);
        fly(fighter, 1, 1, 0, 0, false);
        // Action held over two ticks after a tick without it fires once, so a round is fired per
        // press, not per tick held.
        fly(fighter, 1, 1, 0, 0, true);
        fly(fighter, 1, 1, 0, 0, true);
        assertEquals(rounds - 1, fighter.getAmmoRemaining(), "one round per press");
        assertEquals(1, around(TracerBulletEntity.class, fighter, 16.0D).size());
        TestStart.player().m_8127_();
        TestStart.clearEntities();

        // The heavy bomber gets no forward input; its first press opens the bay and the second
        // closes it, and each press is answered by a chat message checked for its marker text.
        HeavyBomberEntity heavy = board(WorldWarContent.HEAVY_BOMBER_ENTITY.get(), 0.5D, 30.0D, -40.5D, 0.0F);
        heavy.m_6836_(0, new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(), 8));
        airborne(heavy);
        fly(heavy, 1, 0, 0, 0, true);
        assertTrue(lastMessage().contains("开启"), lastMessage());
        fly(heavy, 30, 0, 0, 0, false);
        // Thirty ticks with the bay open must release at least one bomb in level flight.
        assertTrue(heavy.getAmmoRemaining() < 8, "the open bay releases bombs in level flight");
        assertFalse(around(AerialBombEntity.class, heavy, 40.0D).isEmpty());
        fly(heavy, 1, 0, 0, 0, true);
        assertTrue(lastMessage().contains("停止"), lastMessage());
        int left = heavy.getAmmoRemaining();
        fly(heavy, 20, 0, 0, 0, false);
        // Twenty ticks after the bay closes, the ammunition must be unchanged and the plane must
        // not have dived.
        assertEquals(left, heavy.getAmmoRemaining(), "no release once toggled off");
        assertFalse(heavy.isDiving());
        TestStart.player().m_8127_();
        TestStart.clearEntities();
        // The floor is repaired over the area where the released bombs fell.
        AerialBombTest.restoreFloor(-20, 20, -50, 0);
    }

    /** Lengthens the pool to z [-8, 56) (stone is put back afterwards). */
    static void longPool(boolean water) {
        // Fills x 8..23, z 8..55 at y -3 to -1, the pool's own depth, which joined to the floor's
        // pool at z -8..7 gives water from z -8 up to 56.
        for (int x = 8; x < 24; x++) for (int z = 8; z < 56; z++) for (int y = -3; y <= -1; y++)
            TestStart.level().m_7731_(new BlockPos(x, y, z), (water ? Blocks.f_49990_ : Blocks.f_50069_).m_49966_(), 2);
    }

    @Test
    void torpedoPlaneDropsOnlyLowOverOpenWaterWithATorpedoAboard() {
        // At z -30.5 the plane is over land, short of the pool that begins at z -8.
        TorpedoPlaneEntity plane = board(WorldWarContent.TORPEDO_PLANE_ENTITY.get(), 16.5D, 5.0D, -30.5D, 0.0F);
        airborne(plane);
        fly(plane, 1, 1, 0, 0, true);
        // With no torpedo loaded, the first press is refused with the no-torpedo message.
        assertEquals("没有可用鱼雷", lastMessage());
        plane.m_6836_(0, new ItemStack(WorldWarContent.TORPEDO_ITEM.get(), 2));
        // Each release press follows a tick without action, so it counts as a fresh press.
        fly(plane, 1, 1, 0, 0, false);
        fly(plane, 1, 1, 0, 0, true);
        assertEquals("请在开阔水面上方低空平飞投雷", lastMessage(), "over land");
        // Over the short pool the run ahead reaches its stone bank.
        plane.m_6034_(16.5D, 5.0D, -7.0D);
        fly(plane, 1, 1, 0, 0, false);
        fly(plane, 1, 1, 0, 0, true);
        assertEquals("前方水道过浅、受阻或尚未加载", lastMessage());
        // Refused drops leave both torpedoes aboard.
        assertEquals(2, plane.getAmmoRemaining());
        longPool(true);
        try {
            plane.m_6034_(16.5D, 5.0D, -7.0D);
            fly(plane, 1, 1, 0, 0, false);
            fly(plane, 1, 1, 0, 0, true);
            // Over the lengthened pool at height 5, the same press drops one torpedo, owned by the
            // player.
            assertEquals(1, plane.getAmmoRemaining());
            List<TorpedoEntity> torpedoes = around(TorpedoEntity.class, plane, 4.0D);
            assertEquals(1, torpedoes.size());
            assertSame(TestStart.player(), torpedoes.get(0).m_19749_());
            // Raised to height 20 over the same water, the drop is refused with the same message
            // as over land.
            plane.m_6034_(16.5D, 20.0D, -7.0D);
            fly(plane, 1, 1, 0, 0, false);
            fly(plane, 1, 1, 0, 0, true);
            assertEquals("请在开阔水面上方低空平飞投雷", lastMessage(), "too high");
        } finally {
            longPool(false);
        }
    }
}
