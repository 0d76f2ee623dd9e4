// Stand-in for Minecraft (host): ExperienceOrb, only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** An experience orb holding a value; it falls and expires after five minutes. */
public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -0.03D, 0.0D));
        m_6478_(MoverType.SELF, m_20184_());
        m_20256_(m_20184_().m_82490_(0.98D));
        if (++age >= 6000) m_146870_();
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128405_("Value", value);
    }
    @Override protected void m_7378_(CompoundTag tag) {
        age = tag.m_128448_("Age");
        value = tag.m_128451_("Value");
    }
}
