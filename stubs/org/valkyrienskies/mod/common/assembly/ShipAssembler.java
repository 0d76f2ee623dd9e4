// Stand-in for Valkyrien Skies: ShipAssembler, moves world blocks into a shipyard claim as a ship; deletes ships.
package org.valkyrienskies.mod.common.assembly;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.impl.game.ships.ShipClaim;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServer;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;
import org.valkyrienskies.core.impl.world.ServerShipWorld;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public final class ShipAssembler {
    public static final ShipAssembler INSTANCE = new ShipAssembler();
    /** setBlock flags: tell clients, no neighbour reactions, moved (not broken). */
    private static final int MOVE_FLAGS = 2 | 16 | 64;

    private ShipAssembler() {
    }

    /** The new ship and where the blocks' centre was taken from and put to (the shift is whole blocks). */
    public static final class AssembleContext {
        private final ServerShip ship;
        private final Vector3dc fromCenter;
        private final Vector3dc toCenter;

        AssembleContext(ServerShip ship, Vector3dc fromCenter, Vector3dc toCenter) {
            this.ship = ship;
            this.fromCenter = fromCenter;
            this.toCenter = toCenter;
        }

        public ServerShip getShip() { return ship; }
        public Vector3dc getFromCenter() { return fromCenter; }
        public Vector3dc getToCenter() { return toCenter; }
    }

    private record Moved(BlockPos from, BlockPos to, BlockState state, CompoundTag data) {
    }

    /**
     * Moves the given blocks (air and blacklisted ones stay) into a fresh shipyard claim of the same level and makes
     * a ship whose transform puts them back where they were in the world. The paste event fires on the next physics
     * tick.
     */
    public static AssembleContext assembleToShipFull(ServerLevel level, Set<BlockPos> blocks, double scale) {
        List<BlockPos> sources = new ArrayList<>();
        AABBi bounds = null;
        for (BlockPos pos : blocks) {
            if (VSGameUtilsKt.inAssemblyBlacklist(level.m_8055_(pos))) {
                continue; // air and unbreakable blocks stay in the world
            }
            BlockPos p = pos.m_7949_();
            sources.add(p);
            bounds = bounds == null ? new AABBi(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_(), p.m_123342_(), p.m_123343_())
                : bounds.union(p.m_123341_(), p.m_123342_(), p.m_123343_());
        }
        if (bounds == null) {
            throw new IllegalArgumentException("No blocks to assemble");
        }
        ServerShipWorld world = ServerShipWorld.of(level);
        ShipClaim claim = world.allocateClaim();
        int cx = Math.floorDiv(bounds.minX + bounds.maxX, 2);
        int cy = Math.floorDiv(bounds.minY + bounds.maxY, 2);
        int cz = Math.floorDiv(bounds.minZ + bounds.maxZ, 2);
        int dx = claim.centerBlockX() - cx;
        int dz = claim.centerBlockZ() - cz;
        Vector3d fromCenter = new Vector3d(cx + 0.5, cy + 0.5, cz + 0.5);
        Vector3d toCenter = new Vector3d(fromCenter).add(dx, 0, dz);

        List<Moved> moved = new ArrayList<>();
        for (BlockPos from : sources) {
            BlockEntity entity = level.m_7702_(from);
            moved.add(new Moved(from, from.m_7918_(dx, 0, dz), level.m_8055_(from), entity == null ? null : entity.m_187481_()));
        }
        for (Moved m : moved) {
            level.m_7731_(m.to(), m.state(), MOVE_FLAGS);
            loadBlockEntity(level, m.to(), m.data());
        }
        for (Moved m : moved) {
            // The block entity goes first so the old block cannot drop what was just copied.
            level.m_46747_(m.from());
            level.m_7731_(m.from(), Blocks.f_50016_.m_49966_(), MOVE_FLAGS);
        }

        AABBic shipBounds = new AABBi(bounds.minX + dx, bounds.minY, bounds.minZ + dz, bounds.maxX + dx, bounds.maxY, bounds.maxZ + dz);
        ShipTransformImpl transform = new ShipTransformImpl(fromCenter, toCenter, new Quaterniond(), new Vector3d(scale));
        ShipObjectServer ship = world.createShip(level, claim, transform, shipBounds);
        world.runAfterNextTick(() -> VSAssemblyEvents.INSTANCE.getOnPasteAfterBlocksAreLoaded()
            .emit(new VSAssemblyEvents.OnPasteAfterBlocksAreLoaded(level, ship)));
        return new AssembleContext(ship, fromCenter, toCenter);
    }

    private static void loadBlockEntity(ServerLevel level, BlockPos pos, CompoundTag data) {
        if (data == null) {
            return;
        }
        BlockEntity placed = level.m_7702_(pos);
        if (placed != null) {
            CompoundTag tag = data.m_6426_();
            tag.m_128405_("x", pos.m_123341_());
            tag.m_128405_("y", pos.m_123342_());
            tag.m_128405_("z", pos.m_123343_());
            placed.m_142466_(tag);
        }
    }

    /** Removes the ship; with deleteBlocks its shipyard blocks are removed too (dropped as items with dropBlocks). */
    public void deleteShip(ServerLevel level, ServerShip ship, boolean deleteBlocks, boolean dropBlocks) {
        AABBic bounds = ship.getShipAABB();
        if (deleteBlocks && bounds != null) {
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (level.m_8055_(pos).m_60795_()) {
                            continue;
                        }
                        if (dropBlocks) {
                            level.m_46961_(pos, true);
                        } else {
                            level.m_46747_(pos);
                            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), MOVE_FLAGS);
                        }
                    }
                }
            }
        }
        ServerShipWorld.of(level).removeShip(ship.getId());
    }
}
