// Stand-in for Minecraft (host): RandomSource, only the members the mod calls.
package net.minecraft.util;

import java.util.Random;

/**
 * Unlike the host interface, this stub offers no setSeed, fork, nextBoolean or nextGaussian.
 */
public interface RandomSource {
    static RandomSource m_216327_() {
        return m_216335_(new Random().nextLong());
    }

    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long m_188505_() {
                return random.nextLong();
            }

            @Override
            public float m_188501_() {
                return random.nextFloat();
            }

            @Override
            public double m_188500_() {
                return random.nextDouble();
            }
        };
    }

    int m_188503_(int bound);

    long m_188505_();

    float m_188501_();

    double m_188500_();
}
