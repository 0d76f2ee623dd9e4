// Replacement for the required mod ancientwarfare (core): NpcSkinRegistry, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.client;

import net.minecraft.resources.ResourceLocation;
import net.lanriren.ancientwarfare.core.entity.ModernSoldierNpcEntity;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;

/** Skin textures by profession: textures/entity/npc/<type>.png, with a _slim variant for slim-armed soldiers. */
public final class NpcSkinRegistry {
    private NpcSkinRegistry() {}

    public static ResourceLocation textureFor(PlayerOwnedNpcEntity npc) {
        String type = npc.getNpcType().isEmpty() ? "default" : npc.getNpcType();
        boolean slim = npc instanceof ModernSoldierNpcEntity soldier && soldier.isAlexModel();
        return new ResourceLocation("ancientwarfare", "textures/entity/npc/" + type + (slim ? "_slim" : "") + ".png");
    }
}
