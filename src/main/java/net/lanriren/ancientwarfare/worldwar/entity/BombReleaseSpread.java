package net.lanriren.ancientwarfare.worldwar.entity;

import net.minecraft.world.phys.Vec3;

final class BombReleaseSpread {
	private BombReleaseSpread() {
	}

	record Release(Vec3 position, Vec3 velocity) {
	}

	// Applies a small part of the offset to the release position and spreads the rest over the fall time as velocity.
	static Release apply(Vec3 basePosition, Vec3 baseVelocity, double estimatedDownwardTicks,
		Vec3 maximumDisplacement) {
		// At least one tick, so the division below never uses zero or a negative count.
		double ticks = Math.max(1.0D, estimatedDownwardTicks);
		// 0.15 units at most, capped at 7.5%. For example, an offset of length 4 gives 0.0375. A
		// zero offset hits the 1.0E-5 floor.
		double positionFraction = Math.min(0.075D, 0.15D / Math.max(1.0E-5D, maximumDisplacement.m_82553_()));
		double preserved = 1.0D - positionFraction;
		return new Release(
			basePosition.m_82549_(maximumDisplacement.m_82490_(positionFraction)),
			baseVelocity.m_82549_(maximumDisplacement.m_82490_(preserved / ticks)));
	}
}
