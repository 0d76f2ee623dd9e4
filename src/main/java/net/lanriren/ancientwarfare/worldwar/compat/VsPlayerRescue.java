package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.primitives.AABBdc;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.util.IEntityDraggingInformationProvider;

/**
 * Puts a player back on top of the ship they last stood on when they end up in the shipyard or fall
 * below that ship's hull.
 */
final class VsPlayerRescue {
	private VsPlayerRescue() {
	}

	/** @return {@code true} when the player was moved onto the ship. */
	static boolean rescue(ServerPlayer player) {
		ServerShip ship = lastShip(player);
		if (ship == null || !stranded(player, ship)) {
			return false;
		}
		AABBdc hull = ship.getWorldAABB();
		// The player is placed above the centre of the hull's world box, one block over its top.
		double x = (hull.minX() + hull.maxX()) * 0.5;
		double z = (hull.minZ() + hull.maxZ()) * 0.5;
		double y = hull.maxY() + 1.0;
		player.m_6021_(x, y, z);
		player.f_19789_ = 0.0F;
		player.m_183634_();
		return true;
	}

	/**
	 * A player is stranded when standing in the shipyard, or when more than two blocks below the hull
	 * and within its horizontal footprint widened by 16 blocks.
	 */
	private static boolean stranded(ServerPlayer player, ServerShip ship) {
		if (VSGameUtilsKt.isBlockInShipyard(player.m_9236_(), player.m_20183_())) {
			return true;
		}
		AABBdc hull = ship.getWorldAABB();
		// Up to two blocks below the hull still counts as on board.
		if (player.m_20186_() >= hull.minY() - 2.0) {
			return false;
		}
		double cx = (hull.minX() + hull.maxX()) * 0.5;
		double cz = (hull.minZ() + hull.maxZ()) * 0.5;
		// A 20 by 10 hull gives a reach of 10 + 16 = 26 blocks from its centre.
		double reach = Math.max(hull.maxX() - hull.minX(), hull.maxZ() - hull.minZ()) * 0.5 + 16.0;
		return Math.abs(player.m_20185_() - cx) < reach && Math.abs(player.m_20189_() - cz) < reach;
	}

	private static ServerShip lastShip(ServerPlayer player) {
		if (!(player instanceof IEntityDraggingInformationProvider provider)) {
			return null;
		}
		Long shipId = provider.getDraggingInformation().getLastShipStoodOn();
		// Null or negative ids, or a level that is not a ServerLevel, mean no ship.
		if (shipId == null || shipId < 0 || !(player.m_9236_() instanceof ServerLevel level)) {
			return null;
		}
		return VSGameUtilsKt.getShipObjectWorld(level).getAllShips().getById(shipId);
	}
}
