// Stand-in for Minecraft (host): WorldBorder, only the members the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** A square border: its centre and side length (the host's default 59999968 wide at 0, 0). */
public class WorldBorder {
    public static final double f_156112_ = 5.9999968E7;
    private double centerX;
    private double centerZ;
    private double size = f_156112_;

    public double m_61955_() {
        return Math.max(centerX - size / 2.0, -2.9999984E7);
    }

    public double m_61956_() {
        return Math.max(centerZ - size / 2.0, -2.9999984E7);
    }

    public double m_61957_() {
        return Math.min(centerX + size / 2.0, 2.9999984E7);
    }

    public double m_61958_() {
        return Math.min(centerZ + size / 2.0, 2.9999984E7);
    }

    public void m_61917_(double size) {
        // Only stores the size; the game also informs its border change listeners.
        this.size = size;
    }

    public boolean m_156093_(double x, double z) {
        return x >= m_61955_() && x < m_61957_() && z >= m_61956_() && z < m_61958_();
    }

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }

    public boolean m_61935_(AABB box) {
        return box.f_82291_ > m_61955_() && box.f_82288_ < m_61957_() && box.f_82293_ > m_61956_() && box.f_82290_ < m_61958_();
    }
}
