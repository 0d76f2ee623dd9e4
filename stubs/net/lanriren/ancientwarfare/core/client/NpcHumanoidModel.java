// Replacement for the required mod ancientwarfare (core): NpcHumanoidModel, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** The humanoid model core NPCs are drawn with (wide or slim arms, from the baked layer given). */
public class NpcHumanoidModel<T extends LivingEntity> extends HumanoidModel<T> {
    public NpcHumanoidModel(ModelPart root) {
        super(root);
    }
}
