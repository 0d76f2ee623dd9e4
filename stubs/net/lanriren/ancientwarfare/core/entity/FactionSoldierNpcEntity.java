// Replacement for the required mod ancientwarfare (core): FactionSoldierNpcEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.core.common.npc.NpcFactionAccess;

/** A soldier of a named faction (saved as NBT "FactionName"). */
public class FactionSoldierNpcEntity extends FactionNpcEntity implements NpcFactionAccess {
    private String factionName = "";

    public FactionSoldierNpcEntity(EntityType<? extends FactionSoldierNpcEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public String getFactionName() {
        return factionName;
    }

    public void setFactionName(String name) {
        this.factionName = name == null ? "" : name;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("FactionName", factionName);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        factionName = tag.m_128461_("FactionName");
    }
}
