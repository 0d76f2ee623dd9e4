/*
 * Holds the formation settings (shape, column count, spacing), their NBT form and labels, and
 * turns a unit count, origin and yaw into one position per unit. Units are laid out row by row in
 * a grid whose axes follow the yaw. Each row is centred sideways, and rows are offset so that
 * their average row index sits on the origin.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * 编队形状与间距设置，以及队形位置计算。
 */
public final class HeadquartersFormation {
	private HeadquartersFormation() {
	}

	public enum Shape {
		FREE("自由行动"),
		LINE("横队"),
		COLUMN("纵队"),
		BLOCK("方阵");

		private final String label;

		Shape(String label) {
			this.label = label;
		}

		public String label() {
			return label;
		}

		/**
		 * Wraps around, so the last value cycles back to the first.
		 */
		public Shape next() {
			Shape[] values = values();
			return values[(ordinal() + 1) % values.length];
		}
	}

	public enum Spacing {
		CLOSE("密集", 1.0D),
		NORMAL("标准", 2.0D),
		WIDE("疏散", 4.0D);

		private final String label;
		private final double margin;

		Spacing(String label, double margin) {
			this.label = label;
			this.margin = margin;
		}

		public String label() {
			return label;
		}

		public double margin() {
			return margin;
		}

		public Spacing next() {
			Spacing[] values = values();
			return values[(ordinal() + 1) % values.length];
		}
	}

	public record Settings(Shape shape, int columns, Spacing spacing) {
		public static final Settings DEFAULT = new Settings(Shape.FREE, 0, Spacing.NORMAL);

		public Settings {
			shape = shape == null ? Shape.FREE : shape;
			// Columns are clamped to 0..16, where 0 means automatic; null shape or spacing become
			// FREE and NORMAL.
			columns = Math.max(0, Math.min(16, columns));
			spacing = spacing == null ? Spacing.NORMAL : spacing;
		}

		public String label() {
			return shape.label();
		}

		public String description() {
			if (shape == Shape.FREE) {
				return shape.label();
			}
			String width = columns == 0 ? "自动列数" : "每排 " + columns + " 人";
			return shape.label() + " · " + width + " · " + spacing.label();
		}

		public CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.m_128359_("Shape", shape.name());
			tag.m_128405_("Columns", columns);
			tag.m_128359_("Spacing", spacing.name());
			return tag;
		}

		public static Settings load(CompoundTag tag) {
			// Null or empty tags give DEFAULT; unrecognised shape or spacing names keep FREE or
			// NORMAL instead of failing.
			if (tag == null || tag.m_128456_()) {
				return DEFAULT;
			}
			Shape shape = Shape.FREE;
			Spacing spacing = Spacing.NORMAL;
			try {
				shape = Shape.valueOf(tag.m_128461_("Shape"));
			} catch (IllegalArgumentException ignored) {
			}
			try {
				spacing = Spacing.valueOf(tag.m_128461_("Spacing"));
			} catch (IllegalArgumentException ignored) {
			}
			return new Settings(shape, tag.m_128451_("Columns"), spacing);
		}
	}

	public static final Settings DEFAULT = Settings.DEFAULT;

	public static double spacing(double footprint, Spacing spacing) {
		// Centre-to-centre distance: footprint raised to at least 0.6, plus the margin, so 3.0
		// with NORMAL gives 5.0.
		double width = Double.isFinite(footprint) ? Math.max(0.6D, footprint) : 0.6D;
		return width + (spacing == null ? Spacing.NORMAL : spacing).margin();
	}

	/**
	 * 按朝向与间距计算每个单位的队形位置；各行以平均行号为中心前后排列。
	 */
	public static List<Vec3> slots(int count, Vec3 origin, float yaw, Settings settings, double footprint) {
		if (count <= 0) {
			return List.of();
		}
		Settings config = settings == null ? DEFAULT : settings;
		List<Vec3> slots = new ArrayList<>(count);
		// FREE gives every unit the origin itself.
		if (config.shape() == Shape.FREE) {
			for (int index = 0; index < count; index++) {
				slots.add(origin);
			}
			return List.copyOf(slots);
		}
		int columns;
		if (config.columns() > 0) {
			// An explicit column count never exceeds the unit count; automatic BLOCK uses
			// ceil(sqrt), so 10 units give 4 columns.
			columns = Math.min(count, config.columns());
		} else {
			columns = switch (config.shape()) {
				case LINE -> count;
				case COLUMN -> 1;
				case BLOCK -> (int) Math.ceil(Math.sqrt(count));
				default -> count;
			};
		}
		double lateral = spacing(footprint, config.spacing());
		double rowWidth = 0.0D;
		// Mean row index, used to centre rows front to back: 5 units in 3 columns are in rows
		// 0,0,0,1,1, giving a mean of 0.4.
		for (int index = 0; index < count; index++) {
			rowWidth += index / columns;
		}
		rowWidth /= count;
		double radians = Math.toRadians(Float.isFinite(yaw) ? yaw : 0.0F);
		// Yaw 0 gives a right vector of +X and a forward vector of +Z.
		double rightX = Math.cos(radians);
		double rightZ = Math.sin(radians);
		double forwardX = -rightZ;
		double forwardZ = rightX;
		for (int index = 0; index < count; index++) {
			int row = index / columns;
			int column = index % columns;
			// The last row may be partly filled; its units are centred on their own count, so 2
			// units sit at -0.5 and +0.5 times the spacing.
			int occupied = Math.min(columns, count - row * columns);
			double side = (column - (occupied - 1) / 2.0D) * lateral;
			// Rows before the mean go forward and later rows go back: with mean 0.4, row 0 is 0.4
			// spacings forward and row 1 is 0.6 spacings back.
			double back = -(row - rowWidth) * lateral;
			slots.add(origin.m_82520_(rightX * side + forwardX * back,
					0.0D,
					rightZ * side + forwardZ * back));
		}
		// Returns an unmodifiable copy.
		return List.copyOf(slots);
	}
}
