/*
 * Places ship templates in the test level and checks what they build. One test builds the
 * battleship and then the escort carrier and probes hull corners, the hollow interior and the
 * spawned twin heavy guns. The other test places a battleship marker near the top of the level and
 * expects nothing to remain. Every placement goes through placeTemplate, which sets a support
 * block under the marker and uses the item on it. Each build is wiped by restore over the MIN..MAX
 * box before the next check.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import static net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyCannonTwinEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemplateShipTest {
    /**
     * MIN and MAX bound the restored region. Along x and z, -64..63 covers the battleship, which
     * spans x -12..12 and z -37..37, and the carrier, which spans x -10..10 and z -45..45; along
     * y, 30..60 covers both keels at 37 and the decks above them.
     */
    private static final BlockPos MIN = new BlockPos(-64, 30, -64);
    private static final BlockPos MAX = new BlockPos(63, 60, 63);

    @BeforeAll
    static void boot() { TestStart.boot(); }

    /**
     * Restoring after every test keeps a built hull from reaching into the next test's probes.
     */
    @AfterEach
    void cleanUp() { restore(MIN, MAX); }

    /** The player, looking {@code facing}, uses the template item on a support block; returns the marker position. */
    private static BlockPos placeTemplate(Item item, BlockPos marker, Direction facing) {
        BlockPos support = marker.m_7495_();
        level().m_7731_(support, Blocks.f_50069_.m_49966_(), 3);
        // The failed placement below uses this same helper, so the use must report CONSUME whether
        // or not the template fits.
        assertEquals(InteractionResult.CONSUME, useItemOn(item, support, facing.m_122435_()));
        return marker;
    }

    /**
     * The search box matches the restored region, and each build is restored before the next, so
     * only guns from the current build are found.
     */
    private static List<HeavyCannonTwinEntity> guns() {
        return level().m_45976_(HeavyCannonTwinEntity.class, new AABB(-64, 30, -64, 64, 60, 64));
    }

    @Test
    void templatesBuildTheBattleshipWithFourLoadedGunsAndTheCarrier() {
        // Facing south from a marker at z = -37: the 75-long hull reaches z = 37, its keel 3 below.
        placeTemplate(WorldWarContent.TEST_BATTLESHIP.get(), new BlockPos(0, 40, -37), Direction.SOUTH);
        // Worked: the marker at y 40 with the keel 3 below gives y 37, and z -37 plus 74 puts the
        // bow at z 37, so these two probes sit at opposite corners of the hull.
        assertTrue(level().m_8055_(new BlockPos(-12, 37, -37)).m_60713_(Blocks.f_50705_), "keel corner at the stern");
        assertTrue(level().m_8055_(new BlockPos(12, 42, 37)).m_60713_(Blocks.f_50705_), "main deck corner at the bow");
        assertTrue(level().m_8055_(new BlockPos(0, 39, 0)).m_60795_(), "the hull is hollow");
        List<HeavyCannonTwinEntity> guns = guns();
        // Four guns are expected, and the loop requires each one to stand on a deck block with all
        // 9 slots holding 64 large artillery shells.
        assertEquals(4, guns.size());
        int fore = 0;
        for (HeavyCannonTwinEntity gun : guns) {
            assertTrue(level().m_8055_(gun.m_20183_().m_7495_()).m_60713_(Blocks.f_50705_), "stands on the deck");
            for (int slot = 0; slot < 9; slot++) {
                assertTrue(gun.m_8020_(slot).m_150930_(WorldWarContent.LARGE_ARTILLERY_SHELL.get()));
                assertEquals(64, gun.m_8020_(slot).m_41613_());
            }
            // Yaw 0 counts as a fore gun, and any other gun must face 180 within 1e-4; with the
            // count of 2 checked after the loop, that makes two fore guns and two aft.
            if (gun.m_146908_() == 0.0F) fore++;
            else assertEquals(180.0F, gun.m_146908_(), 1e-4, "aft guns face astern");
        }
        assertEquals(2, fore);
        // The battleship is cleared here so the carrier probes and the empty gun search see only
        // the carrier.
        restore(MIN, MAX);

        // The escort carrier: flat flight deck 9 above the keel over the whole 21 x 91 footprint, no guns.
        placeTemplate(WorldWarContent.ESCORT_CARRIER.get(), new BlockPos(0, 40, -45), Direction.SOUTH);
        // The keel at 37 plus 9 puts the flight deck at y 46; x -10..10 is the 21-wide beam, and z
        // -45..45 is the 91 blocks from the marker.
        assertTrue(level().m_8055_(new BlockPos(-10, 46, -45)).m_60713_(Blocks.f_50705_));
        assertTrue(level().m_8055_(new BlockPos(10, 46, 45)).m_60713_(Blocks.f_50705_));
        // The centre, one block above the flight deck, is checked the same way as the battleship's
        // hollow hull.
        assertTrue(level().m_8055_(new BlockPos(0, 47, 0)).m_60795_());
        assertTrue(guns().isEmpty());
    }

    @Test
    void aFailedPlacementLeavesNothing() {
        // Too close to the build limit: the template does not fit, the marker goes and no gun spawns.
        BlockPos high = new BlockPos(0, level().m_151558_() - 5, -37);
        try {
            placeTemplate(WorldWarContent.TEST_BATTLESHIP.get(), high, Direction.SOUTH);
            assertTrue(level().m_8055_(high).m_60795_(), "marker removed");
            // The gun search is made around the high placement, outside the MIN..MAX box that
            // cleanUp restores.
            assertTrue(level().m_45976_(HeavyCannonTwinEntity.class, new AABB(-64, 250, -64, 64, 400, 64)).isEmpty());
        } finally {
            // This restore covers only the support block and the marker, the two blocks the test
            // itself places; it runs in finally so they go even if an assertion fails.
            restore(high.m_7918_(0, -1, 0), high);
        }
    }
}
