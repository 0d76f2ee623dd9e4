// Stand-in for Minecraft (host): SoundEvent, only the members the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A named sound with an optional fixed hearing range. */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location);
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
