// Stand-in for Minecraft (host): Mth, only the members the mod calls.
package net.minecraft.util;

public class Mth {
    public static final float f_13994_ = (float) Math.PI;
    public static final float f_144830_ = (float) Math.PI / 180.0F;
    public static final float f_144831_ = 180.0F / (float) Math.PI;

    public static float m_14031_(float v) {
        return (float) Math.sin(v);
    }

    public static float m_14089_(float v) {
        return (float) Math.cos(v);
    }

    public static float m_14116_(float v) {
        return (float) Math.sqrt(v);
    }

    public static int m_14143_(float v) {
        return (int) Math.floor(v);
    }

    public static int m_14107_(double v) {
        return (int) Math.floor(v);
    }

    public static long m_14134_(double v) {
        return (long) Math.floor(v);
    }

    public static int m_14167_(float v) {
        return (int) Math.ceil(v);
    }

    public static int m_14165_(double v) {
        return (int) Math.ceil(v);
    }

    public static float m_14154_(float v) {
        return Math.abs(v);
    }

    public static int m_14040_(int v) {
        return Math.abs(v);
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

    public static int m_14098_(int deg) {
        int w = deg % 360;
        if (w >= 180) {
            w -= 360;
        }
        if (w < -180) {
            w += 360;
        }
        return w;
    }

    public static float m_14118_(float a, float b) {
        return m_14177_(b - a);
    }

    public static float m_14145_(float a, float b) {
        return Math.abs(m_14118_(a, b));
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

    public static float m_14148_(float from, float to, float step) {
        return m_14121_(from, from + m_14118_(from, to), step);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    public static float m_14207_(float v) {
        return v * v;
    }

    public static double m_144952_(double v) {
        return v * v;
    }

    public static int m_14205_(int v) {
        return v < 0 ? -1 : v > 0 ? 1 : 0;
    }

    public static double m_14205_(double v) {
        return Math.signum(v);
    }

    public static boolean m_14033_(float a, float b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    public static boolean m_14082_(double a, double b) {
        return Math.abs(b - a) < 1.0E-5F;
    }

    public static int m_216271_(RandomSource random, int min, int max) {
        return min >= max ? min : random.m_188503_(max - min + 1) + min;
    }

    public static float m_216283_(RandomSource random, float min, float max) {
        return min >= max ? min : random.m_188501_() * (max - min) + min;
    }

    public static double m_216263_(RandomSource random, double min, double max) {
        return min >= max ? min : random.m_188500_() * (max - min) + min;
    }

    public static double m_14085_(double a, double b) {
        return a - Math.floor(a / b) * b;
    }

    public static int m_14100_(int a, int b) {
        return Math.floorMod(a, b);
    }

    public static double m_184637_(double v, double fromMin, double fromMax, double toMin, double toMax) {
        return toMin + (v - fromMin) / (fromMax - fromMin) * (toMax - toMin);
    }

    public static double m_144914_(double v, double fromMin, double fromMax, double toMin, double toMax) {
        return m_14139_(m_14008_((v - fromMin) / (fromMax - fromMin), 0.0D, 1.0D), toMin, toMax);
    }
}
