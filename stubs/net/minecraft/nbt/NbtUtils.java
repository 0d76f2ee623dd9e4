// Stand-in for Minecraft (host): NbtUtils, only the members the mod calls.
package net.minecraft.nbt;

import java.util.UUID;

/**
 * Packs a UUID into four ints, most significant first, and back.
 */
public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag m_129226_(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.m_128648_().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4");
        }
        int[] v = array.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }
}
