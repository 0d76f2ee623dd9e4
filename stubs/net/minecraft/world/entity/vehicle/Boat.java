// Stand-in for Minecraft (host): Boat, only the members the mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A boat: a pickable vehicle for up to two riders (no paddling is built). */
public class Boat extends Entity {
    public Boat(EntityType<? extends Boat> type, Level level) {
        super(type, level);
        this.f_19850_ = true;
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public boolean m_5829_() { return true; }
    @Override protected boolean m_7310_(Entity passenger) { return m_20197_().size() < 2; }
}
