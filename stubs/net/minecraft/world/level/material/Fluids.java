// Stand-in for Minecraft (host): Fluids, only the members the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = new EmptyFluid();
    /** WATER */
    public static final Fluid f_76193_ = new WaterFluid();

    static {
        FluidTags.f_13131_.add(f_76193_);
    }
}
