package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.core.BlockPos;

/** A block position affected by a ship explosion, with its squared distance to the blast. */
public record ShipBlastBlock(BlockPos pos, double distanceSquared) {}
