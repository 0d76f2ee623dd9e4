// Stand-in for Minecraft (host): SoundEvent, only the members the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A named sound with an optional fixed hearing range. */
public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location, 16.0F, false);
    }

    public static SoundEvent m_263226_(ResourceLocation location, float range) {
        return new SoundEvent(location, range, true);
    }

    public ResourceLocation m_11660_() {
        return location;
    }

    /** How far the sound carries at a volume: a fixed range, or 16 blocks per unit of volume above 1. */
    public float m_215668_(float volume) {
        return newSystem ? range : (volume > 1.0F ? 16.0F * volume : 16.0F);
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
