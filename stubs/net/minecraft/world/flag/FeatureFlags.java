// Stand-in for Minecraft (host): FeatureFlags, only the members the mod calls.
package net.minecraft.world.flag;

/** Feature flags: only "vanilla" exists here. */
public class FeatureFlags {
    public static final FeatureFlagSet f_244332_ = new FeatureFlagSet(1L);
}
