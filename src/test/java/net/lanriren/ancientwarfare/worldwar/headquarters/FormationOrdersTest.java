/*
 * Issues formation orders through HeadquartersNetwork.formationCommand and saves a group's default
 * formation through saveFormation. The tests then check the feedback text, each unit's order state
 * in HeadquartersOrders and, after running server ticks with TestStart.tick, where the units end
 * up. formationCommand takes the menu id, an attack flag, a centre, a yaw, the Settings (shape, a
 * per-row count and spacing), the selected unit ids and, for attacks, a target id. The cases are a
 * plain line move, target and range checks on attacks, a fixed gun and a car in a move order, and
 * the rule that a formation saves only for the whole group.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import static net.lanriren.ancientwarfare.worldwar.headquarters.HqOrdersKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation.Settings;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation.Shape;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation.Spacing;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;
import net.lanriren.ancientwarfare.worldwar.test.TestTargetingContent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J27: formation move and attack from the headquarters map, and saving a group's formation. */
class FormationOrdersTest {
    /**
     * Runs after every test, so the menu, entities and groups of one test don't carry into the
     * next.
     */
    @AfterEach
    void tearDown() { cleanup(); }

    @Test
    void lineFormationMoveWalksSoldiersIntoARow() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity a = soldier(-10.5, -10.5), b = soldier(-12.5, -10.5), c = soldier(-14.5, -10.5);
        // A move order: the attack flag is false and no target id is passed.
        HeadquartersNetwork.formationCommand(id, false, new Vec3(20.5, 5.0, 30.5), 0.0F,
                new Settings(Shape.LINE, 0, Spacing.NORMAL), ids(a, b, c));
        assertEquals("已下达横队移动部署（3）", feedback());
        // 400 ticks give the three soldiers time to walk from around x -12 to the row near x 20.5.
        TestStart.tick(400);
        // Yaw 0 lines the row up along +x, one pitch (0.6 wide + 2 margin) apart, on the ground.
        List<PlayerOwnedNpcEntity> row = List.of(a, b, c).stream()
                .sorted(Comparator.comparingDouble(Entity::m_20185_)).toList();
        // Sorted by m_20185_, slot i is expected at 20.5 + (i - 1) * 2.6, that is 17.9, 20.5 and
        // 23.1, each within 0.65.
        for (int i = 0; i < 3; i++) {
            PlayerOwnedNpcEntity npc = row.get(i);
            assertEquals("已部署", HeadquartersOrders.status(npc));
            assertEquals(20.5 + (i - 1) * 2.6, npc.m_20185_(), 0.65);
            assertEquals(30.5, npc.m_20189_(), 0.65);
            assertEquals(0.0, npc.m_20186_(), 1e-6);
        }
    }

    @Test
    void attackFormationChecksTheTargetAndKeepsFixedGunsInPlace() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity rifle = soldier(-10.5, -10.5), friend = soldier(-12.5, -10.5);
        Entity enemy = spawn(TestTargetingContent.CREATURE.get(), 30.5, 0.0, 20.5);
        Settings line = new Settings(Shape.LINE, 0, Spacing.NORMAL);

        // friend is the player's own soldier, so naming it as the attack target is refused and
        // rifle gets no order.
        HeadquartersNetwork.formationCommand(id, true, new Vec3(0, 0, 0), 0F, line, ids(rifle), friend.m_20148_());
        assertEquals("攻击目标已不可用、属于友方或超出控制范围", feedback());
        assertFalse(HeadquartersOrders.hasOrder(rifle));
        // x 3000 lies beyond the headquarters' control range, so the move is refused before any
        // order is given.
        HeadquartersNetwork.formationCommand(id, false, new Vec3(3000, 0, 0), 0F, line, ids(rifle));
        assertEquals("目标超出司令部控制范围", feedback());
        assertFalse(HeadquartersOrders.hasOrder(rifle));

        AAMachineGunEntity gun = spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), -20.5, 0.0, -20.5);
        PlayerOwnedNpcEntity gunner = soldier(-20.5, -20.5);
        // With gunner bound to the gun by m_7998_, the attack below deploys one unit and holds the
        // gunner back as a fixed position, as the feedback counts show.
        assertTrue(gunner.m_7998_(gun, true));
        // The centre passed is the origin, yet rifle's destination below is the enemy's block, so
        // the target's position takes the centre's place.
        HeadquartersNetwork.formationCommand(id, true, new Vec3(0, 0, 0), 0F, line, ids(rifle, gunner), enemy.m_20148_());
        assertEquals("已下达横队攻击部署（1）；固定火力点留守 1", feedback());
        // The formation centres on the target, whose id is remembered; the gunner stays put on guard.
        assertEquals(enemy.m_20148_(), rifle.getPersistentData().m_128342_("AwHqTarget"));
        // With a single unit in a line its slot is the centre itself, so the destination is the
        // block of the enemy spawned at 30.5, 20.5.
        assertEquals(new net.minecraft.core.BlockPos(30, 0, 20), HeadquartersOrders.destination(rifle));
        assertEquals("固定火力警戒", HeadquartersOrders.status(gunner));
        assertSame(gun, gunner.m_20202_());
    }

    @Test
    void moveFormationLeavesFixedGunsHoldingFireAndTurnsACarAboutToItsSlotYaw() {
        int id = openHeadquarters();
        Settings line = new Settings(Shape.LINE, 0, Spacing.NORMAL);
        // A creature 4 blocks from the gun gives the gunner something it could engage, so its
        // status shows that a move order holds fire.
        spawn(TestTargetingContent.CREATURE.get(), -16.5, 0.0, -20.5);
        AAMachineGunEntity gun = spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), -20.5, 0.0, -20.5);
        PlayerOwnedNpcEntity gunner = soldier(-20.5, -20.5);
        assertTrue(gunner.m_7998_(gun, true));
        ArmoredCarEntity car = spawn(WorldWarContent.ARMORED_CAR_ENTITY.get(), -30.5, 0.0, 0.5);
        PlayerOwnedNpcEntity driver = soldier(-30.5, 0.5);
        assertTrue(driver.m_7998_(car, true));
        // The car heads +z and its slot, 8 blocks ahead, faces back the way it came: backing up,
        // it steers the other way to swing round.
        HeadquartersNetwork.formationCommand(id, false, new Vec3(-30.5, 0.0, 8.5), 180F, line, ids(gunner, driver));
        // 2400 ticks leave the car time to back up and turn into its slot.
        TestStart.tick(2400);
        assertEquals("固定载具留守", HeadquartersOrders.status(gunner), "a move order holds fire");
        assertEquals("已部署", HeadquartersOrders.status(driver));
        // The final yaw may settle near 180 or -180, so its absolute value is compared within 3
        // degrees.
        assertEquals(180F, Math.abs(car.m_146908_()), 3F);
    }

    @Test
    void formationIsSavedOnlyForTheWholeGroup() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity a = soldier(-10.5, -10.5), b = soldier(-12.5, -10.5);
        HeadquartersNetwork.createGroup(id, ids(a, b));
        UUID group = HeadquartersClientState.groupResult().groupId();
        // A block shape with 2 per row and wide spacing, unlike HeadquartersFormation.DEFAULT, so
        // a successful save can be seen.
        Settings block = new Settings(Shape.BLOCK, 2, Spacing.WIDE);

        // Only a is selected, not the whole group, so the save is refused.
        HeadquartersNetwork.saveFormation(id, group, block, ids(a));
        HeadquartersClientState.GroupResult refused = HeadquartersClientState.groupResult();
        assertEquals(6, refused.action());
        assertFalse(refused.success());
        assertEquals("只有完整选中编组时才能保存默认队形", refused.message());
        // The refused save leaves the group's formation at the default.
        assertEquals(HeadquartersFormation.DEFAULT, HeadquartersClientState.groups().get(0).formation());

        // A random id names no group, so this save is refused too.
        HeadquartersNetwork.saveFormation(id, UUID.randomUUID(), block, ids(a, b));
        assertEquals("编组不存在", HeadquartersClientState.groupResult().message());

        // Order and repeats don't matter, only the set of members.
        HeadquartersNetwork.saveFormation(id, group, block, ids(b, a, b));
        HeadquartersClientState.GroupResult saved = HeadquartersClientState.groupResult();
        assertTrue(saved.success());
        String name = HeadquartersClientState.groups().get(0).name();
        assertEquals("已保存「" + name + "」的方阵 · 每排 2 人 · 疏散", saved.message());
        // The saved formation is checked on both sides: in the server's HeadquartersGroupsData and
        // in the client's group list.
        assertEquals(block, HeadquartersGroupsData.get(level()).get(player().m_20148_(), group).formation());
        assertEquals(block, HeadquartersClientState.groups().get(0).formation());
    }
}
