/*
 * Soldier inventory menu that adds a repack button, id 3, on top of the base NPC inventory menu.
 * Other ids, and any click on the client side, go to the base class. On the server, repacking
 * turns the soldier into a spawner item for the player and removes the entity.
 */
package net.lanriren.ancientwarfare.worldwar.menu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.core.item.NpcSpawnerItem;
import net.lanriren.ancientwarfare.core.menu.NpcInventoryMenu;

public final class ArmySoldierInventoryMenu extends NpcInventoryMenu {

    public ArmySoldierInventoryMenu(int id, Inventory playerInventory, int npcEntityId) {
        super(id, playerInventory, npcEntityId);
    }

    public ArmySoldierInventoryMenu(int id, Inventory playerInventory, PlayerOwnedNpcEntity npc) {
        super(id, playerInventory, npc);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        if (id != 3 || player.m_9236_().f_46443_) {
            return super.m_6366_(player, id);
        }

        PlayerOwnedNpcEntity npc = findNpc(player);
        // Repacking needs a live NPC that the clicking player may command.
        if (npc == null || !npc.m_6084_() || !npc.hasCommandPermission(player)) {
            return false;
        }

        // The NPC is dismounted before being packed and discarded.
        npc.m_8127_();
        ItemStack packed = NpcSpawnerItem.createFromNpc(npc);
        // If the inventory cannot take the packed item, it is dropped in the world instead.
        if (!player.m_150109_().m_36054_(packed)) {
            player.m_36176_(packed, false);
        }
        npc.m_146870_();
        player.m_6915_();
        player.m_5661_(Component.m_237115_("guistrings.npc.repacked"), true);
        return true;
    }

    private PlayerOwnedNpcEntity findNpc(Player player) {
        Entity entity = player.m_9236_().m_6815_(getNpcEntityId());
        return entity instanceof PlayerOwnedNpcEntity npc ? npc : null;
    }
}
