/*
 * Drives combat-group actions through HeadquartersNetwork against an opened headquarters and reads
 * the outcome back from HeadquartersClientState. groupResult there holds the last action's
 * success, message and group id, and groups holds the current group list. Each test opens the
 * headquarters first, and cleanup in tearDown removes the player's groups and spawned entities, so
 * the next test starts with no groups. The tests walk a full create, rename, add, remove and
 * disband round, the refusals for mixed, foreign, unknown or empty selections, and the
 * eight-member cap for aircraft groups.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import static net.lanriren.ancientwarfare.worldwar.headquarters.HqOrdersKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState.GroupResult;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.network.HeadquartersNetwork;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J29: combat groups made and changed through GroupAction packets. */
class CombatGroupsTest {
    @AfterEach
    void tearDown() { cleanup(); }

    /**
     * result() reads whatever the last group action left in the client state, so each check must
     * come right after the action it is meant to verify.
     */
    private static GroupResult result() { return HeadquartersClientState.groupResult(); }

    /**
     * Asserts that exactly one group exists before returning it, so a test expecting a single
     * group fails here if an action made or left a second one.
     */
    private static HeadquartersGroupsData.Group only() {
        assertEquals(1, HeadquartersClientState.groups().size());
        return HeadquartersClientState.groups().get(0);
    }

    @Test
    void groupIsCreatedRenamedFilledThinnedAndDisbanded() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity a = soldier(-10.5, -10.5), b = soldier(-12.5, -10.5), c = soldier(-14.5, -10.5);
        HeadquartersNetwork.createGroup(id, ids(a, b));
        UUID group = result().groupId();
        String name = only().name();
        // The default name is built from a number, the text of a.m_5677_() and fixed characters
        // around them; the pattern checks that shape without pinning the number.
        assertTrue(name.matches("第\\d+" + a.m_5677_().getString() + "编组"), name);
        assertEquals("已创建「" + name + "」，编入 2 名士兵", result().message());
        assertEquals(ids(a, b), only().members());
        // The type key is what ties a group to one kind of unit; the aircraft test shows it gains
        // a bomber suffix when the members sit in bombers.
        assertEquals("aw_addon:army_soldier|modern_soldier", only().type());

        // The spaces around the new name are trimmed, as the next check shows.
        HeadquartersNetwork.renameGroup(id, group, "  Alpha  ");
        assertEquals("Alpha", only().name());
        HeadquartersNetwork.addToGroup(id, group, ids(c));
        assertEquals("已加入编组", result().message());
        HeadquartersNetwork.removeFromGroup(id, group, ids(a));
        assertEquals("已从「Alpha」移出所选成员，士兵保留", result().message());
        // Removing a keeps the remaining members in their order: b, then the later-added c.
        assertEquals(ids(b, c), only().members());
        HeadquartersNetwork.deleteGroup(id, group);
        assertEquals("已解散「Alpha」，士兵保留", result().message());
        assertTrue(HeadquartersClientState.groups().isEmpty());
        // Neither the removal nor the disband touches the soldiers themselves: m_6084_ must still
        // hold for all three.
        assertTrue(a.m_6084_() && b.m_6084_() && c.m_6084_());
    }

    @Test
    void groupActionsRefuseMixedForeignOrUnknownSelections() {
        int id = openHeadquarters();
        PlayerOwnedNpcEntity a = soldier(-10.5, -10.5), b = soldier(-12.5, -10.5);
        PlayerOwnedNpcEntity stranger = soldier(-14.5, -10.5);
        // A random owner makes the stranger unusable for this player, which the create with a and
        // stranger then reports.
        stranger.setOwner(UUID.randomUUID());
        AAMachineGunEntity gun = spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), -20.5, 0.0, -20.5);
        PlayerOwnedNpcEntity gunner = soldier(-20.5, -20.5);
        // Bound to the gun by m_7998_, the gunner counts as a different unit type from a plain
        // soldier such as a.
        gunner.m_7998_(gun, true);

        HeadquartersNetwork.createGroup(id, ids(a, gunner));
        assertEquals("不同兵种不能编入同一编组，请分别选择", result().message());
        HeadquartersNetwork.createGroup(id, ids(a, stranger));
        assertEquals("所选士兵已不可用，请重新选择", result().message());
        HeadquartersNetwork.createGroup(id, List.of());
        assertEquals("请先选择士兵", result().message());
        // None of the three refused creates changes the group list.
        assertFalse(result().success());
        assertTrue(HeadquartersClientState.groups().isEmpty());

        HeadquartersNetwork.createGroup(id, ids(a));
        UUID first = result().groupId();
        // A name of only spaces trims to empty and is refused.
        HeadquartersNetwork.renameGroup(id, first, "   ");
        assertFalse(result().success());
        assertEquals("请输入编组名称", result().message());
        // b was never added to the first group, so removing it is refused.
        HeadquartersNetwork.removeFromGroup(id, first, ids(b));
        assertEquals("所选士兵不在该编组", result().message());
        HeadquartersNetwork.addToGroup(id, first, ids(gunner));
        assertEquals("不同兵种不能编入同一编组", result().message());
        HeadquartersNetwork.addToGroup(id, UUID.randomUUID(), ids(b));
        assertEquals("编组不存在，请重新选择", result().message());

        // A soldier added to a second group leaves the first: each unit sits in one group only.
        HeadquartersNetwork.createGroup(id, ids(b));
        UUID second = result().groupId();
        HeadquartersNetwork.addToGroup(id, second, ids(a));
        assertTrue(result().success());
        HeadquartersGroupsData data = HeadquartersGroupsData.get(level());
        // The first group stays in place with an empty member list rather than being removed, and
        // a is appended after b in the second.
        assertEquals(List.of(), data.get(player().m_20148_(), first).members());
        assertEquals(ids(b, a), data.get(player().m_20148_(), second).members());
    }

    @Test
    void aircraftGroupsHoldEightPlanes() {
        int id = openHeadquarters();
        List<UUID> crews = new ArrayList<>();
        // Nine bombers are spawned 12 blocks apart along x, from -60.5 to 35.5, each with its own
        // pilot: one more than the cap allows.
        for (int i = 0; i < 9; i++) {
            BomberEntity plane = spawn(WorldWarContent.BOMBER_ENTITY.get(), -60.5 + 12 * i, 0.0, 40.5);
            PlayerOwnedNpcEntity pilot = soldier(plane.m_20185_(), plane.m_20189_());
            assertTrue(pilot.m_7998_(plane, true));
            crews.add(pilot.m_20148_());
        }
        // Nine members exceed the cap and the whole create is refused; the first eight alone then
        // succeed.
        HeadquartersNetwork.createGroup(id, crews);
        assertEquals("该编组最多 8 人", result().message());
        HeadquartersNetwork.createGroup(id, crews.subList(0, 8));
        assertTrue(result().success());
        assertEquals("aw_addon:army_soldier|modern_soldier|bomber", only().type());
        // Adding the ninth pilot to the full group is refused, and the group keeps its eight
        // members.
        HeadquartersNetwork.addToGroup(id, result().groupId(), crews.subList(8, 9));
        assertEquals("该编组最多容纳 8 人，未更改编组", result().message());
        assertEquals(8, only().members().size());
    }
}
