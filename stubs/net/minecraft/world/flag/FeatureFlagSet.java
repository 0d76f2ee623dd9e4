// Stand-in for Minecraft (host): FeatureFlagSet, only the members the mod calls.
package net.minecraft.world.flag;

/** A set of enabled feature flags, as a bit mask. */
public final class FeatureFlagSet {
    private final long mask;

    FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet f && f.mask == mask;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mask);
    }
}
