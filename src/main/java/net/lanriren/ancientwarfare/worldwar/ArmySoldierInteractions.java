/*
 * Opens an army soldier's inventory menu when a player right-clicks either the soldier itself or
 * an armored car or bomber that a soldier is riding. The Forge event handler filters the click,
 * picks the target soldier, and hands it to openInventory. That method checks the player and
 * permission, then opens the menu. A successful open cancels the interaction with CONSUME.
 */
package net.lanriren.ancientwarfare.worldwar;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.lanriren.ancientwarfare.core.common.platform.AWCorePlatform;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.menu.ArmySoldierInventoryMenu;

@Mod.EventBusSubscriber(modid = "aw_addon", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmySoldierInteractions {
    private ArmySoldierInteractions() {
    }

    /**
     * Returns false and opens nothing for non-server players, a null npc, an npc failing m_6084_,
     * or a player without command permission. Callers use the result to decide whether to cancel
     * the event.
     */
    public static boolean openInventory(Player player, PlayerOwnedNpcEntity npc) {
        if (!(player instanceof ServerPlayer serverPlayer) || npc == null || !npc.m_6084_() || !npc.hasCommandPermission(player)) {
            return false;
        }

        // The buffer lambda writes the npc's m_19879_ value alongside the menu request, so the
        // opened menu can be tied to that npc.
        AWCorePlatform.openMenu(
                serverPlayer,
                new SimpleMenuProvider((windowId, inventory, opened) -> new ArmySoldierInventoryMenu(windowId, inventory, npc),
                        npc.m_5446_()),
                buffer -> buffer.writeInt(npc.m_19879_()));
        return true;
    }

    @SubscribeEvent
    public static void onVehicleInteract(PlayerInteractEvent.EntityInteract event) {
        Player player = event.getEntity();
        // Only main-hand clicks go on, and nothing runs when the level's f_46443_ flag is set.
        if (event.getHand() != InteractionHand.MAIN_HAND || player.m_9236_().f_46443_) {
            return;
        }

        if (event.getTarget() instanceof ArmySoldierEntity direct) {
            // Sneaking, or a failed open, skips the direct soldier and falls through to the
            // vehicle checks below.
            if (!player.m_6144_() && direct.hasCommandPermission(player) && openInventory(player, direct)) {
                event.setCancellationResult(InteractionResult.CONSUME);
                event.setCanceled(true);
                return;
            }
        }

        if (!(event.getTarget() instanceof AAMachineGunEntity vehicle)) {
            return;
        }
        // Only ArmoredCarEntity and BomberEntity targets open a crew inventory, and sneaking
        // leaves the click to normal handling.
        if ((!(vehicle instanceof ArmoredCarEntity) && !(vehicle instanceof BomberEntity)) || player.m_6144_()) {
            return;
        }

        // The first soldier riding the vehicle acts as its crew
        ArmySoldierEntity crew = vehicle.m_20197_().stream()
                .filter(ArmySoldierEntity.class::isInstance)
                .map(ArmySoldierEntity.class::cast)
                .findFirst()
                .orElse(null);
        // A vehicle with no soldier passenger, or whose crew the player cannot command, is left
        // unhandled.
        if (crew == null || !crew.hasCommandPermission(player)) {
            return;
        }

        // Cancelling with CONSUME stops the vehicle's own interaction from also running.
        if (openInventory(player, crew)) {
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
        }
    }
}
