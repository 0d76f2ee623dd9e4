// Stand-in for Valkyrien Skies: VSGameUtilsKt, only the queries the addon calls, answered from the level's ships.
package org.valkyrienskies.mod.common;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.primitives.AABBd;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.LoadedShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.impl.game.ships.ShipClaim;
import org.valkyrienskies.core.impl.world.ServerShipWorld;

public final class VSGameUtilsKt {
    private VSGameUtilsKt() {
    }

    public static ServerShipWorld getShipObjectWorld(Level level) {
        return ServerShipWorld.of(level);
    }

    public static String getDimensionId(Level level) {
        return ServerShipWorld.dimensionId(level);
    }

    /** Ships whose world bounds touch the box. */
    public static Iterable<Ship> getShipsIntersecting(Level level, AABB box) {
        List<LoadedServerShip> ships = ServerShipWorld.of(level).getLoadedShips()
            .getIntersecting(new AABBd(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_));
        return List.copyOf(ships);
    }

    /** The ship whose shipyard claim holds the position, or null for a world position. */
    public static LoadedServerShip getLoadedShipManagingPos(ServerLevel level, BlockPos pos) {
        return ServerShipWorld.of(level).getShipManagingBlock(pos.m_123341_(), pos.m_123343_());
    }

    public static LoadedShip getLoadedShipManagingPos(Level level, Vec3i pos) {
        return ServerShipWorld.of(level).getShipManagingBlock(pos.m_123341_(), pos.m_123343_());
    }

    public static boolean isBlockInShipyard(Level level, BlockPos pos) {
        return ShipClaim.isShipyardChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Blocks assembly never takes: air and unbreakable blocks (bedrock, barriers, portals' frames). */
    public static boolean inAssemblyBlacklist(BlockState state) {
        return state.m_60795_() || state.m_60734_().m_155943_() < 0.0F;
    }
}
