// Stand-in for Minecraft (host): Mth, only the members the mod calls.
package net.minecraft.util;

/**
 * Math helpers the mod calls. Sine, cosine and atan2 here are exact java.lang.Math results, while
 * Minecraft's Mth reads sine and cosine from a precomputed table and approximates atan2, so their
 * values can differ slightly.
 */
public class Mth {
    public static float m_14031_(float v) {
        return (float) Math.sin(v);
    }

    public static float m_14089_(float v) {
        return (float) Math.cos(v);
    }

    public static int m_14107_(double v) {
        return (int) Math.floor(v);
    }

    public static int m_14167_(float v) {
        return (int) Math.ceil(v);
    }

    public static int m_14165_(double v) {
        return (int) Math.ceil(v);
    }

    public static int m_14045_(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float m_14177_(float deg) {
        float w = deg % 360.0F;
        if (w >= 180.0F) {
            w -= 360.0F;
        }
        if (w < -180.0F) {
            w += 360.0F;
        }
        return w;
    }

    public static double m_14175_(double deg) {
        double w = deg % 360.0D;
        if (w >= 180.0D) {
            w -= 360.0D;
        }
        if (w < -180.0D) {
            w += 360.0D;
        }
        return w;
    }

    public static float m_14118_(float a, float b) {
        return m_14177_(b - a);
    }

    public static float m_14179_(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double m_14139_(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float m_14189_(float t, float a, float b) {
        return a + t * m_14177_(b - a);
    }

    public static float m_14121_(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static boolean m_14082_(double a, double b) {
        return Math.abs(b - a) < 1.0E-5F;
    }
}
