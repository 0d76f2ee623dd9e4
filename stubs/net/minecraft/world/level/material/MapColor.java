// Stand-in for Minecraft (host): MapColor, only the members the mod calls.
package net.minecraft.world.level.material;

/** A map colour: its id and RGB value. */
public final class MapColor {
    /** NONE */
    public static final MapColor f_283808_ = new MapColor(0, 0);
    /** WOOD */
    public static final MapColor f_283825_ = new MapColor(13, 0x8F7748);
    /** METAL */
    public static final MapColor f_283906_ = new MapColor(6, 0xA7A7A7);
    static final MapColor STONE = new MapColor(11, 0x707070);
    static final MapColor WATER = new MapColor(12, 0x4040FF);
    static final MapColor FIRE = new MapColor(4, 0xFF0000);
    static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    static final MapColor CLAY = new MapColor(9, 0xA4A8B8);
    static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    static final MapColor PLANT = new MapColor(7, 0x007C00);
    static final MapColor GRASS = new MapColor(1, 0x7FB238);

    public final int f_283805_;
    public final int f_283871_;

    private MapColor(int id, int color) {
        this.f_283805_ = id;
        this.f_283871_ = color;
    }

    /** The colours the vanilla blocks of this stand-in use, by name. */
    public static MapColor named(String name) {
        return switch (name) {
            case "stone" -> STONE;
            case "water" -> WATER;
            case "fire" -> FIRE;
            case "sand" -> SAND;
            case "clay" -> CLAY;
            case "snow" -> SNOW;
            case "plant" -> PLANT;
            case "grass" -> GRASS;
            case "wood" -> f_283825_;
            case "metal" -> f_283906_;
            default -> f_283808_;
        };
    }
}
