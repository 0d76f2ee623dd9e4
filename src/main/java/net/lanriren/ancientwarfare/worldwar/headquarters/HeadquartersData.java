package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Holder for relation codes, limits and the Unit snapshot; Unit.relation takes OWN, HOSTILE or
 * NEUTRAL.
 */
public final class HeadquartersData {

	/** 单位关系：己方。 */
	public static final int OWN = 0;

	/** 单位关系：敌对。 */
	public static final int HOSTILE = 1;

	/** 单位关系：中立。 */
	public static final int NEUTRAL = 2;

	public static final int MAX_UNITS = 4096;

	/** 单次最多可选单位数。 */
	public static final int MAX_SELECTION = 128;

	public static final int MAP_DIAMETER = 4096;

	private HeadquartersData() {
	}

	/**
	 * 司令部单位快照。
	 *
	 * @param id 单位唯一标识
	 * @param name 单位显示名称
	 * @param role 角色标识
	 * @param groupType 兵种组标识
	 * @param moverId 载具 ID
	 * @param mobility 移动力
	 * @param footprint 脚印直径（方块）
	 * @param x X 坐标
	 * @param y Y 坐标
	 * @param z Z 坐标
	 * @param health 当前生命
	 * @param maxHealth 最大生命
	 * @param relation 关系（{@link #OWN} / {@link #HOSTILE} / {@link #NEUTRAL}）
	 * @param soldier 是否士兵
	 * @param vehicle 所属载具描述名
	 * @param order 当前命令摘要
	 * @param destination 目的地
	 * @param attackTarget 攻击目标
	 * @param waterEntry 入水点
	 * @param releasePoint 上岸点
	 */
	public record Unit(UUID id, String name, String role, String groupType, UUID moverId, int mobility, float footprint,
			double x, double y, double z, float health, float maxHealth, int relation, boolean soldier,
			String vehicle, String order, BlockPos destination, Vec3 attackTarget, Vec3 waterEntry, Vec3 releasePoint) {
	}
}
