/*
 * Turns the blocks connected to a core into a Valkyrien Skies ship, and turns a ship back into
 * ordinary world blocks. Each outcome is reported as a ShipAssemblyResult carrying the block
 * count, a message and the core's new position. Assembly runs a breadth-first flood fill from the
 * core using the shared hull predicate, then hands the set to the ship assembler. Disassembly
 * snaps the ship's yaw to a quarter turn and reads and rotates every hull block inside the ship's
 * bounds. Only after that does it delete the ship and write the blocks into the world.
 */
package net.lanriren.ancientwarfare.worldwar.compat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

/**
 * Assembles the structure connected to a command core into a Valkyrien Skies
 * ship, and places a ship's blocks back onto the world grid.
 *
 * <p>Terrain-vs-hull is decided by a coarse predicate; anything that is not
 * air, blacklisted, fluid or one of the listed terrain tags and blocks joins
 * the ship.
 */
final class VsShipAssembly {

    /** 90 degrees in radians. */
    private static final double QUARTER_TURN = 1.5707963267948966;

    private VsShipAssembly() {
    }

    /**
     * The core's position after assembly is its old position moved by the offset between the
     * assembler's source and destination centres, so callers can find the core inside the new
     * ship.
     */
    static ShipAssemblyResult assemble(ServerLevel level, BlockPos corePos, int maxBlocks) {
        Set<BlockPos> blocks = collectStructure(level, corePos, maxBlocks);
        // Fewer than four connected blocks counts as nothing attached, and this includes the empty
        // set returned when the core itself is not a hull block.
        if (blocks.size() < 4) {
            return ShipAssemblyResult.failed("Nothing connected to the core (found " + blocks.size() + " blocks)");
        }
        // The fill stops as soon as it reaches maxBlocks, so a size equal to the limit means the
        // structure was cut off: with a limit of 500, 499 blocks assemble while 500 fail.
        if (blocks.size() >= maxBlocks) {
            return ShipAssemblyResult.failed("Structure is larger than the " + maxBlocks + " block limit");
        }
        ShipAssembler.AssembleContext context = ShipAssembler.assembleToShipFull(level, blocks, 1.0);
        // For example, a source centre of (10,64,10) and a destination centre of (1000,128,1000)
        // give a shift of (990,64,990), which is added to the core's coordinates.
        Vector3d shift = new Vector3d(context.getToCenter()).sub(context.getFromCenter());
        return ShipAssemblyResult.ok(blocks.size(), "Assembled " + blocks.size() + " blocks into ship " + context.getShip().getSlug(),
            BlockPos.m_274561_(corePos.m_123341_() + shift.x, corePos.m_123342_() + shift.y, corePos.m_123343_() + shift.z));
    }

    /** 6-connected flood fill of shippable blocks starting at the core. */
    private static Set<BlockPos> collectStructure(ServerLevel level, BlockPos start, int maxBlocks) {
        // Insertion order is kept, so the set lists blocks in the order the breadth-first search
        // reached them.
        Set<BlockPos> collected = new LinkedHashSet<>();
        // A core that is not itself a hull block yields an empty set, which assemble rejects.
        if (!isHullBlock(level.m_8055_(start))) {
            return collected;
        }

        Deque<BlockPos> queue = new ArrayDeque<>();
        // Stored positions are immutable copies because the cursor below is reused for every
        // neighbour.
        BlockPos first = start.m_7949_();
        collected.add(first);
        queue.add(first);

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The loop condition and the inner break together cap the set at exactly maxBlocks
        // entries.
        while (!queue.isEmpty() && collected.size() < maxBlocks) {
            BlockPos pos = queue.poll();
            for (Direction direction : Direction.values()) {
                cursor.m_122159_(pos, direction);
                // The lookup works with the mutable cursor because block positions compare by
                // their coordinates.
                if (collected.contains(cursor)) {
                    continue;
                }
                if (isHullBlock(level.m_8055_(cursor))) {
                    // The cursor is copied before storing, since it is overwritten on the next
                    // direction.
                    BlockPos found = cursor.m_7949_();
                    collected.add(found);
                    queue.add(found);
                    if (collected.size() >= maxBlocks) {
                        break;
                    }
                }
            }
        }
        return collected;
    }

    /**
     * The same predicate decides membership both when collecting a structure and when choosing
     * which blocks in a ship's bounds to place back, so a change here affects both directions.
     */
    private static boolean isHullBlock(BlockState state) {
        return !state.m_60795_()
            && !VSGameUtilsKt.inAssemblyBlacklist(state)
            && !isTerrain(state);
    }

    /**
     * Treats fluids plus common terrain tags and blocks as non-hull; anything
     * else is assumed to be a ship block.
     */
    private static boolean isTerrain(BlockState state) {
        // A block whose fluid state is not empty counts as terrain even if a block is present.
        if (!state.m_60819_().m_76178_()) {
            return true;
        }
        return state.m_204336_(BlockTags.f_144274_)
            || state.m_204336_(BlockTags.f_13029_)
            || state.m_204336_(BlockTags.f_13061_)
            || state.m_204336_(BlockTags.f_13035_)
            || state.m_204336_(BlockTags.f_144279_)
            || state.m_204336_(BlockTags.f_13047_)
            || state.m_60713_(Blocks.f_49994_)
            || state.m_60713_(Blocks.f_50129_)
            || state.m_60713_(Blocks.f_50125_)
            || state.m_60713_(Blocks.f_152499_)
            || state.m_60713_(Blocks.f_152544_)
            || state.m_60713_(Blocks.f_152543_)
            || state.m_60713_(Blocks.f_50037_)
            || state.m_60713_(Blocks.f_50038_)
            || state.m_60713_(Blocks.f_50575_)
            || state.m_60713_(Blocks.f_50576_);
    }

    /** A non-air block destined for the new grid, with its optional tile data. */
    record PendingBlock(BlockPos target, BlockState state, CompoundTag nbt) {
    }

    /**
     * Converts the ship the core belongs to back onto the static grid.  The
     * ship's yaw is rounded to quarter turns for block re-orientation, and
     * block data is copied with explicit block placement.
     */
    static ShipAssemblyResult disassemble(ServerLevel level, BlockPos corePos) {
        // Only a loaded ship that manages the core's position can be disassembled.
        LoadedServerShip ship = VSGameUtilsKt.getLoadedShipManagingPos(level, corePos);
        if (ship == null) {
            return ShipAssemblyResult.failed("This core is not part of a ship");
        }

        ShipTransform transform = ship.getTransform();
        Quaterniondc rotation = transform.getShipToWorldRotation();
        // The ship's local forward axis (0,0,-1) is rotated into world space to measure its
        // heading.
        Vector3d forward = rotation.transform(new Vector3d(0.0, 0.0, -1.0));
        // Unrotated, forward is (0,0,-1) and atan2(0,1) gives 0; a forward of (-1,0,0) gives
        // atan2(1,0) = pi/2, which is one quarter turn.
        double yaw = Math.atan2(-forward.x, -forward.z);
        int quarterTurns = (int) Math.round(yaw / QUARTER_TURN);
        // Because atan2 lies in -pi..pi, quarterTurns is between -2 and 2. These lines fold it
        // into 0..3 for the position rotation and into the opposite count for block states: -1
        // gives quarterIndex 3 and clockwiseTurns 1, while 1 gives 1 and 3.
        int quarterIndex = ((quarterTurns % 4) + 4) % 4;
        int clockwiseTurns = ((-quarterTurns % 4) + 4) % 4;

        // Integer offset between the rotated ship pivot and its world position.
        Vector3d shipPivot = new Vector3d(transform.getPositionInShip());
        rotateQuarter(shipPivot, quarterIndex);
        Vector3d worldPivot = new Vector3d(transform.getPositionInWorld());
        // Rounding keeps the origin on whole blocks, so each rotated block coordinate plus the
        // origin lands on the grid.
        double originX = Math.round(worldPivot.x() - shipPivot.x());
        double originY = Math.round(worldPivot.y() - shipPivot.y());
        double originZ = Math.round(worldPivot.z() - shipPivot.z());

        // Pass 1: read every block before anything is destroyed or placed.
        List<PendingBlock> pending = new ArrayList<>();
        BlockPos coreTarget = null;
        // Every position in the ship's bounding box is visited, and the hull predicate skips air,
        // fluids and terrain.
        AABBic bounds = ship.getShipAABB();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos from = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(from);
                    if (!isHullBlock(state)) {
                        continue;
                    }
                    // Tile data is saved now, because the ship's blocks are gone once the ship is
                    // deleted.
                    CompoundTag nbt = null;
                    BlockEntity existing = level.m_7702_(from);
                    if (existing != null) {
                        nbt = existing.m_187481_();
                    }
                    Vector3d corner = new Vector3d(x, y, z);
                    // The block's coordinates get the same quarter-turn rotation as the pivot, so
                    // offsets from the origin stay consistent.
                    rotateQuarter(corner, quarterIndex);
                    BlockPos target = BlockPos.m_274561_(
                        originX + corner.x(), originY + corner.y(), originZ + corner.z());
                    BlockState rotated = state;
                    // Block states turn the opposite way to the coordinates, by repeating a single
                    // clockwise turn clockwiseTurns times.
                    for (int turn = 0; turn < clockwiseTurns; turn++) {
                        rotated = rotated.m_60717_(Rotation.CLOCKWISE_90);
                    }
                    pending.add(new PendingBlock(target, rotated, nbt));
                    // coreTarget stays null when the core position is not a hull block or lies
                    // outside the bounds, and that null is passed on in the result.
                    if (from.equals(corePos)) {
                        coreTarget = target;
                    }
                }
            }
        }

        if (pending.isEmpty()) {
            // With nothing to place, the ship is still deleted, though with different arguments
            // than the full deletion below.
            ShipAssembler.INSTANCE.deleteShip(level, ship, false, false);
            return ShipAssemblyResult.failed("Ship had no blocks to place");
        }

        // Pass 2: remove the ship body, then write the grid.
        ShipAssembler.INSTANCE.deleteShip(level, ship, true, false);

        int placed = 0;
        for (PendingBlock block : pending) {
            // Flag 2 sends the change to clients without neighbour block updates.
            level.m_7731_(block.target(), block.state(), 2);
            if (block.nbt() != null) {
                BlockEntity placedEntity = level.m_7702_(block.target());
                if (placedEntity != null) {
                    // The saved tag is copied and its x, y and z are overwritten with the target,
                    // so the block entity loads at its new position rather than the ship-space
                    // one.
                    CompoundTag tag = block.nbt().m_6426_();
                    tag.m_128405_("x", block.target().m_123341_());
                    tag.m_128405_("y", block.target().m_123342_());
                    tag.m_128405_("z", block.target().m_123343_());
                    placedEntity.m_142466_(tag);
                    // A helm is told its core is gone only after its saved data has been loaded.
                    if (placedEntity instanceof ShipHelmBlockEntity helm) {
                        helm.handleCoreRemoved();
                    }
                }
            }
            placed++;
        }
        return ShipAssemblyResult.ok(placed, "Disassembled "
            + placed + " blocks onto the grid (quarter turns " + quarterIndex + ")", coreTarget);
    }

    /** Rotates around the world Y axis by the given number of quarter turns. */
    private static void rotateQuarter(Vector3d vector, int quarterTurns) {
        double x = vector.x;
        double z = vector.z;
        // Case 1 maps (x,z) to (z,-x), so (1,0,0) becomes (0,0,-1). Case 2 negates both and case 3
        // undoes case 1. Masking with 3 also accepts counts of four or more, and Y never changes.
        switch (quarterTurns & 3) {
            case 1 -> {
                vector.x = z;
                vector.z = -x;
            }
            case 2 -> {
                vector.x = -x;
                vector.z = -z;
            }
            case 3 -> {
                vector.x = -z;
                vector.z = x;
            }
            default -> {
            }
        }
    }
}
