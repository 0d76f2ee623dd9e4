// Stand-in for Minecraft (host): FeatureFlagSet, only the members the mod calls.
package net.minecraft.world.flag;

/** A set of enabled feature flags, as a bit mask. */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(0L);

    private final long mask;

    FeatureFlagSet(long mask) {
        this.mask = mask;
    }

    public static FeatureFlagSet m_246902_() {
        return EMPTY;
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
