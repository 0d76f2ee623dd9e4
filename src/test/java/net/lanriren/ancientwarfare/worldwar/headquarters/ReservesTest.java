/*
 * Recalls headquarters soldiers out of the world into reserve cards, then deploys a card back at a
 * clicked block in a formation. Each test opens a headquarters and spawns soldiers through
 * HqOrdersKit. It sends requests through HeadquartersNetwork and then reads the reply from
 * HeadquartersClientState, so every check must follow the request it tests. A selection that holds
 * one unusable soldier recalls nobody, while a group recall takes the members it can reach and
 * keeps the rest. Groups survive the round trip, and aircraft travel with their pilots.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import static net.lanriren.ancientwarfare.worldwar.headquarters.HqOrdersKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState.ReserveResult;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation.Settings;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation.Shape;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation.Spacing;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J30: recalling units into the reserve and deploying them in the headquarters' 128x128 zone. */
class ReservesTest {
    /**
     * A two-soldier line with wide spacing; the first test shows that wide spacing puts neighbours
     * 4.6 apart, so each soldier stands 2.3 to one side of the deploy centre.
     */
    private static final Settings WIDE_LINE = new Settings(Shape.LINE, 0, Spacing.WIDE);

    /**
     * Runs HqOrdersKit's cleanup after each test, whether the test passed or not.
     */
    @AfterEach
    void tearDown() { cleanup(); }

    /**
     * Returns whichever reserve reply was stored last, so a call only means something right after
     * the request it checks.
     */
    private static ReserveResult result() { return HeadquartersClientState.reserveResult(); }

    @Test
    void groupIsRecalledIntoReserveAndDeployedBackInFormation() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity a = soldier(-10.5, -10.5), b = soldier(-12.5, -10.5);
        // Gives a the 13.0 that the card must later list beside b's 20.0 and that a must still
        // have after deployment, which shows each soldier keeps its own value through the round
        // trip.
        a.m_21153_(13.0F);
        HeadquartersNetwork.createGroup(id, ids(a, b));
        // The group id and name are kept to prove that the same group comes back and that the card
        // is named after it.
        UUID group = HeadquartersClientState.groupResult().groupId();
        String name = HeadquartersClientState.groups().get(0).name();

        // The recall removes both soldiers from the world (the UUID lookups return null), drops
        // the group now that it is empty, and gives the new card the group's name.
        HeadquartersNetwork.recallSelected(id, ids(a, b));
        assertEquals("已收回 2 人，保存为 1 支预备队", result().message());
        assertNull(level().m_8791_(a.m_20148_()));
        assertNull(level().m_8791_(b.m_20148_()));
        assertTrue(HeadquartersClientState.groups().isEmpty(), "the emptied group is gone");
        HeadquartersClientState.Reserve card = HeadquartersClientState.reserves().get(0);
        assertEquals(name, card.name());
        assertEquals(List.of(13.0F, 20.0F), card.members().stream().map(HeadquartersClientState.ReserveMember::health).toList());

        // Yaw 90 lays the line along +z: block (30, 20) has its centre at (30.5, 20.5), and the
        // 4.6 gap puts a at z 20.5 - 2.3 = 18.2 and b at 22.8, both on x 30.5.
        HeadquartersNetwork.deployReserve(id, card.id(), new BlockPos(30, 0, 20), 90.0F, WIDE_LINE);
        assertEquals("已部署 2 人", result().message());
        assertTrue(HeadquartersClientState.reserves().isEmpty());
        // The same soldiers come back, still owned, in their old group, a line along +z (yaw 90) 4.6 apart.
        PlayerOwnedNpcEntity back = (PlayerOwnedNpcEntity) level().m_8791_(a.m_20148_());
        PlayerOwnedNpcEntity other = (PlayerOwnedNpcEntity) level().m_8791_(b.m_20148_());
        assertEquals(13.0F, back.m_21223_());
        assertEquals(player().m_20148_(), back.getOwner().orElseThrow());
        // The restored group keeps the old id, the member order a then b, and the formation
        // settings used for the deploy.
        HeadquartersGroupsData.Group restored = HeadquartersClientState.groups().get(0);
        assertEquals(group, restored.id());
        assertEquals(ids(a, b), restored.members());
        assertEquals(WIDE_LINE, restored.formation());
        // The soldiers walk to their slots, so the positions are checked after 60 ticks within
        // 0.65.
        TestStart.tick(60);
        assertEquals(30.5, back.m_20185_(), 0.65);
        assertEquals(18.2, back.m_20189_(), 0.65);
        assertEquals(22.8, other.m_20189_(), 0.65);
        assertEquals("已部署", HeadquartersOrders.status(other));
    }

    @Test
    void partOfAGroupRejoinsItAndAGroupRecallKeepsTheMissing() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity a = soldier(-10.5, -10.5), b = soldier(-12.5, -10.5), c = soldier(-14.5, -10.5);
        HeadquartersNetwork.createGroup(id, ids(a, b, c));
        UUID group = HeadquartersClientState.groupResult().groupId();
        // Recalling two of the three leaves only c in the group; the reply carries the new card's
        // id, which the next deploy uses.
        HeadquartersNetwork.recallSelected(id, ids(a, b));
        assertEquals(ids(c), HeadquartersClientState.groups().get(0).members());
        // With null settings the deployed soldiers still rejoin their old group. They are added
        // after the member who stayed, which gives the order c, a, b, and no second group is made.
        HeadquartersNetwork.deployReserve(id, result().reserveId(), new BlockPos(10, 0, 30), 0F, null);
        assertEquals("已部署 2 人", result().message());
        assertEquals(List.of(group), HeadquartersClientState.groups().stream().map(HeadquartersGroupsData.Group::id).toList());
        assertEquals(ids(c, a, b), HeadquartersClientState.groups().get(0).members());

        // After this call c cannot be reached, so the group recall takes only a and b into a
        // 2-member card and keeps the group with c in it.
        c.m_146870_();
        HeadquartersNetwork.recallGroup(id, group);
        assertEquals("已收回 2 人，保存为 1 支预备队；未加载或不可用 1 人，原编组保留", result().message());
        assertEquals(ids(c), HeadquartersClientState.groups().get(0).members(), "the group keeps the one it could not reach");
        assertEquals(2, HeadquartersClientState.reserves().get(0).size());
    }

    @Test
    void recallAndDeployRefuseWhatTheyCannotDo() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity a = soldier(-10.5, -10.5), b = soldier(-12.5, -10.5);
        PlayerOwnedNpcEntity stranger = soldier(-14.5, -10.5);
        // The stranger belongs to a random owner, not the test player.
        stranger.setOwner(UUID.randomUUID());
        // One soldier in the selection that is not the player's refuses the whole request, so a
        // stays in the world.
        HeadquartersNetwork.recallSelected(id, ids(a, stranger));
        assertEquals("所选士兵已不可用，请重新选择", result().message());
        assertTrue(a.m_6084_(), "nothing is recalled when one soldier can't be");
        // A random group id matches no group and is refused.
        HeadquartersNetwork.recallGroup(id, UUID.randomUUID());
        assertEquals("请先选择有效编组", result().message());

        // This card's id is reused by every deploy below until one succeeds.
        HeadquartersNetwork.recallSelected(id, ids(a, b));
        UUID card = result().reserveId();
        // The zone is 64 blocks each way from the headquarters block centre (-2.5, -2.5).
        HeadquartersNetwork.deployReserve(id, card, new BlockPos(62, 0, 0), 0F, WIDE_LINE);
        // The zone runs from x -66.5 to 61.5; block 62 has its centre at 62.5, past the edge, so
        // the centre itself is refused.
        assertEquals("预备队只能部署在司令部周围 128×128 范围内", result().message());
        // The centre 60.5 is inside the zone, but a slot 2.3 to the side reaches 62.8 when the
        // line runs along x. The whole formation has to fit, so the deploy fails, the card keeps
        // both soldiers and a stays out of the world.
        HeadquartersNetwork.deployReserve(id, card, new BlockPos(60, 0, 0), 0F, WIDE_LINE);
        assertFalse(result().success());
        assertEquals("队形超出司令部周围128×128范围，请缩小间距、改变朝向或移动部署中心；预备队保留", result().message());
        assertEquals(2, HeadquartersClientState.reserves().get(0).size());
        assertNull(level().m_8791_(a.m_20148_()));

        // A column 1.6 apart from z 41.3 back to 39.7; a soldier standing on the first slot pushes
        // the newcomer to a free cell of the ring around it.
        PlayerOwnedNpcEntity blocker = soldier(0.5, 41.3);
        // Block (0, 40) has its centre at (0.5, 40.5); close spacing of 1.6 puts the slots at z
        // 41.3 and 39.7. The blocker holds a's slot, so a lands 1 (side) or about 1.41 (corner)
        // away, which the 0.99 to 1.5 window accepts, while b gets its slot exactly.
        HeadquartersNetwork.deployReserve(id, card, new BlockPos(0, 0, 40), 0F, new Settings(Shape.COLUMN, 0, Spacing.CLOSE));
        assertEquals("已部署 2 人", result().message());
        double moved = level().m_8791_(a.m_20148_()).m_20182_().m_82554_(blocker.m_20182_());
        assertTrue(moved >= 0.99 && moved <= 1.5, "moved " + moved);
        assertEquals(39.7, level().m_8791_(b.m_20148_()).m_20189_(), 1e-6);
        // The successful deploy used up the card, so its id is no longer found.
        HeadquartersNetwork.deployReserve(id, card, new BlockPos(0, 0, 40), 0F, WIDE_LINE);
        assertEquals("预备队不存在，请重新选择", result().message());
        // The blocker is still alive: the newcomer moved aside rather than replacing it.
        assertTrue(blocker.m_6084_());
    }

    @Test
    void aircraftIsRecalledOnlyOnTheGroundAndComesBackCrewedAndLoaded() {
        int id = openHeadquarters();
        // The bomber starts on the ground at (-50.5, 0, -30.5) with five bombs in slot 0 and the
        // pilot mounted.
        BomberEntity bomber = spawn(WorldWarContent.BOMBER_ENTITY.get(), -50.5, 0.0, -30.5);
        bomber.m_146922_(-90F);
        bomber.m_6836_(0, new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(), 5));
        PlayerOwnedNpcEntity pilot = soldier(-50.5, -30.5);
        assertTrue(pilot.m_7998_(bomber, true));
        // A formation move to x 40.5 gets the bomber airborne within 150 ticks, and an airborne
        // aircraft refuses the recall.
        HeadquartersNetwork.formationCommand(id, false, new Vec3(40.5, 0, -30.5), -90F, HeadquartersFormation.DEFAULT, ids(pilot));
        TestStart.tick(150);
        assertTrue(bomber.isFlying());
        HeadquartersNetwork.recallSelected(id, ids(pilot));
        assertEquals("飞机必须落地后才能收回；本次未收回", result().message());
        assertTrue(bomber.m_6084_());

        // Sent home without a landing zone, it lands where it took off.
        HeadquartersNetwork.returnBombers(id, ids(pilot));
        assertEquals("已下达返航命令（1）", feedback());
        // After 600 ticks it has landed exactly on its takeoff spot, so the recall now succeeds.
        TestStart.tick(600);
        assertFalse(bomber.isFlying());
        assertEquals(new Vec3(-50.5, 0, -30.5), bomber.m_20182_());
        HeadquartersNetwork.recallSelected(id, ids(pilot));
        assertTrue(result().success(), result().message());
        // The card records the vehicle type and its bomb count, and the bomber itself leaves the
        // world.
        HeadquartersClientState.ReserveMember member = HeadquartersClientState.reserves().get(0).members().get(0);
        assertEquals("aw_addon:bomber", member.vehicleType());
        assertEquals(5, member.bombCount());
        assertNull(level().m_8791_(bomber.m_20148_()));

        // Block (-20, 20) puts the plane at the cell centre (-19.5, 0, 20.5). It keeps its UUID
        // and five bombs, the pilot rides it, and its takeoff point moves to the new spot.
        HeadquartersNetwork.deployReserve(id, result().reserveId(), new BlockPos(-20, 0, 20), -90F, null);
        assertEquals("已部署 1 人", result().message());
        PlayerOwnedNpcEntity back = (PlayerOwnedNpcEntity) level().m_8791_(pilot.m_20148_());
        BomberEntity plane = assertInstanceOf(BomberEntity.class, back.m_20202_());
        assertEquals(bomber.m_20148_(), plane.m_20148_());
        assertEquals(5, plane.m_8020_(0).m_41613_());
        assertEquals(new Vec3(-19.5, 0, 20.5), plane.m_20182_());
        assertEquals(plane.m_20182_(), plane.getTakeoffPoint(), "it parks where it was put down");
    }
}
