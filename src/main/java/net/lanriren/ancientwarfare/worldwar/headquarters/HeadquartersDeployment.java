/*
 * Decides whether points and boxes lie inside a square SIZE by SIZE zone centred on a headquarters
 * block, testing only the X and Z coordinates. The zone centre is either a plain block centre or
 * one produced by WorldWarVsCompat for a given level. The file also converts formation settings
 * into placement settings, and gives horizontal footprints and placement boxes for movers
 * identified by string ids, rotating aircraft boxes with yaw.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

public final class HeadquartersDeployment {
	public static final int SIZE = 128;
	/**
	 * Half of 128 is 64, so the zone spans 64 blocks each way from its centre.
	 */
	public static final double HALF_SIZE = SIZE / 2.0D;
	/**
	 * Deployment zone dimensions shown to players.
	 */
	public static final String AREA_LABEL = SIZE + "×" + SIZE;

	private HeadquartersDeployment() {
	}

	public static boolean contains(Level level, BlockPos hq, Vec3 position) {
		// The Vec3 passed in is the centre of the hq block; the centre actually used is whatever
		// shipAwareBlockPosition returns.
		return contains(WorldWarVsCompat.shipAwareBlockPosition(level, hq, Vec3.m_82512_(hq)), position);
	}

	/**
	 * Checks whether a position is inside the headquarters' 128 x 128 zone.
	 */
	public static boolean contains(Vec3 center, Vec3 position) {
		// Bounds are inclusive: with centre x 100, x 164 is inside and 164.1 is outside;
		// non-finite coordinates are always outside.
		return position != null
				&& Double.isFinite(position.f_82479_)
				&& Double.isFinite(position.f_82481_)
				&& Math.abs(position.f_82479_ - center.f_82479_) <= HALF_SIZE
				&& Math.abs(position.f_82481_ - center.f_82481_) <= HALF_SIZE;
	}

	/**
	 * Because the zone is an axis-aligned square, having both horizontal corners inside means the
	 * whole box is inside; Y is ignored.
	 */
	public static boolean contains(Vec3 center, AABB box) {
		return box != null
				&& contains(center, new Vec3(box.f_82288_, 0.0D, box.f_82290_))
				&& contains(center, new Vec3(box.f_82291_, 0.0D, box.f_82293_));
	}

	public static boolean contains(Level level, BlockPos hq, AABB box) {
		// Each corner resolves the centre through the level separately, so the compat lookup runs
		// twice per box.
		return box != null
				&& contains(level, hq, new Vec3(box.f_82288_, 0.0D, box.f_82290_))
				&& contains(level, hq, new Vec3(box.f_82291_, 0.0D, box.f_82293_));
	}

	public static boolean contains(BlockPos hq, Vec3 position) {
		// Offsets by 0.5 so the zone is centred on the middle of the hq block, not its corner.
		return position != null
				&& Double.isFinite(position.f_82479_)
				&& Double.isFinite(position.f_82481_)
				&& Math.abs(position.f_82479_ - hq.m_123341_() - 0.5D) <= HALF_SIZE
				&& Math.abs(position.f_82481_ - hq.m_123343_() - 0.5D) <= HALF_SIZE;
	}

	public static boolean contains(BlockPos hq, AABB box) {
		return box != null
				&& contains(hq, new Vec3(box.f_82288_, 0.0D, box.f_82290_))
				&& contains(hq, new Vec3(box.f_82291_, 0.0D, box.f_82293_));
	}

	public static HeadquartersFormation.Settings placement(HeadquartersFormation.Settings formation) {
		// Null falls back to the default, which is FREE, so null ends up as BLOCK with automatic
		// columns.
		HeadquartersFormation.Settings form = formation == null ? HeadquartersFormation.DEFAULT : formation;
		// FREE would stack every unit on one point, so placement switches to a square block
		// formation while keeping the chosen spacing.
		return form.shape() == HeadquartersFormation.Shape.FREE
				? new HeadquartersFormation.Settings(HeadquartersFormation.Shape.BLOCK, 0, form.spacing()) : form;
	}

	/**
	 * Returns the horizontal occupation diameter of a unit or vehicle.
	 */
	public static double footprint(String moverId) {
		// Null or blank ids give 0.6; any id not listed below gives 3.0.
		if (moverId == null || moverId.isBlank()) {
			// 步兵
			return 0.6D;
		}
		switch (moverId) {
			case "aw_addon:heavy_tank":
				return 5.2D;
			case "aw_addon:armored_car":
				return 3.6D;
			case "aw_addon:fighter":
			case "aw_addon:bomber":
			case "aw_addon:torpedo_aircraft":
				return 7.6D;
			case "aw_addon:heavy_bomber":
				return 32.0D;
			default:
				return 3.0D;
		}
	}

	/**
	 * Builds the placement box of a unit; aircraft boxes follow the yaw.
	 */
	public static AABB box(Vec3 center, float yaw, String moverId, double horizontalSize) {
		// Sizes below 0.6 are raised to 0.6, and non-finite sizes become 0.6; the listed aircraft
		// ignore this size.
		double safeSize = Double.isFinite(horizontalSize) ? Math.max(0.6D, horizontalSize) : 0.6D;
		double halfX = safeSize / 2.0D;
		double halfZ = halfX;
		if ("aw_addon:heavy_bomber".equals(moverId)) {
			// 重型轰炸机：按朝向旋转后的包围盒，高度更高。
			double radians = Math.toRadians(Float.isFinite(yaw) ? yaw : 0.0F);
			double cos = Math.abs(Math.cos(radians));
			double sin = Math.abs(Math.sin(radians));
			// Rotated extents of a 30.6 by 22.6 rectangle: at yaw 0 halfX is 15.3 and halfZ is
			// 11.3, and at yaw 90 they swap.
			halfX = cos * 15.3 + sin * 11.3;
			halfZ = sin * 15.3 + cos * 11.3;
			// Each side gets 0.05 of padding, and the box is 8.2 tall instead of 2.1.
			return new AABB(center.f_82479_ - halfX - 0.05D,
					center.f_82480_,
					center.f_82481_ - halfZ - 0.05D,
					center.f_82479_ + halfX + 0.05D,
					center.f_82480_ + 8.2D,
					center.f_82481_ + halfZ + 0.05D);
		}
		if ("aw_addon:bomber".equals(moverId)
				|| "aw_addon:torpedo_aircraft".equals(moverId)
				|| "aw_addon:fighter".equals(moverId)) {
			// 轰炸机 / 鱼雷机 / 战斗机：按朝向旋转的模型尺寸（模型单位 / 16）。
			double radians = Math.toRadians(Float.isFinite(yaw) ? yaw : 0.0F);
			double cos = Math.abs(Math.cos(radians));
			double sin = Math.abs(Math.sin(radians));
			// At yaw 0 halfX is 47.3/16 ≈ 2.96 and halfZ is 35.5/16 ≈ 2.22; at yaw 45 both are
			// about 3.66.
			halfX = cos * 47.3 / 16.0 + sin * 35.5 / 16.0;
			halfZ = sin * 47.3 / 16.0 + cos * 35.5 / 16.0;
		}
		return new AABB(center.f_82479_ - halfX - 0.05D,
				center.f_82480_,
				center.f_82481_ - halfZ - 0.05D,
				center.f_82479_ + halfX + 0.05D,
				center.f_82480_ + 2.1D,
				center.f_82481_ + halfZ + 0.05D);
	}
}
