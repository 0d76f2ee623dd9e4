package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.world.phys.Vec3;

/** A point on a ship, given both in ship-local and in world coordinates. */
public record AircraftDeckPoint(long shipId, Vec3 localPos, Vec3 worldPos) {}
