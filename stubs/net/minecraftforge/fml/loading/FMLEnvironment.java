// Stand-in for Forge (host): FMLEnvironment, the physical side; CLIENT when the client flag is on.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set from -Dforge.standin.client=true, or by StandInLoader.boot(true). */
    public static Dist dist = Boolean.getBoolean("forge.standin.client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    public static final boolean production = false;
}
