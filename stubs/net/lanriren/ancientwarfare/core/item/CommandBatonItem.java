// Replacement for the required mod ancientwarfare (core): CommandBatonItem, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.item;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.lanriren.ancientwarfare.core.common.npc.NpcCommandType;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;

/**
 * Selects the owner's NPCs (kept in the baton's "SelectedNpcs" list); using it on a block sends
 * them there (MOVE), using it on a creature orders them to attack it (ATTACK).
 */
public class CommandBatonItem extends Item {
    private static final String SELECTED = "SelectedNpcs";

    public CommandBatonItem(Item.Properties properties) {
        super(properties);
    }

    /** Adds npc to the baton's selection, or removes it if already selected; tells the player. */
    public static void toggleNpcSelection(ItemStack baton, Player player, PlayerOwnedNpcEntity npc) {
        ListTag list = baton.m_41784_().m_128437_(SELECTED, 11);
        boolean removed = list.removeIf(entry -> NbtUtils.m_129233_(entry).equals(npc.m_20148_()));
        if (!removed) list.add(NbtUtils.m_129226_(npc.m_20148_()));
        baton.m_41784_().m_128365_(SELECTED, list);
        player.m_5661_(Component.m_237110_(removed ? "guistrings.npc.deselected" : "guistrings.npc.selected", npc.m_5446_()), true);
    }

    private static List<PlayerOwnedNpcEntity> selected(ItemStack baton, ServerLevel level, Player player) {
        List<PlayerOwnedNpcEntity> npcs = new ArrayList<>();
        CompoundTag tag = baton.m_41783_();
        if (tag == null) return npcs;
        for (Tag entry : tag.m_128437_(SELECTED, 11)) {
            UUID id = NbtUtils.m_129233_(entry);
            if (level.m_8791_(id) instanceof PlayerOwnedNpcEntity npc && npc.m_6084_() && npc.hasCommandPermission(player)) npcs.add(npc);
        }
        return npcs;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level) || context.m_43723_() == null) return InteractionResult.SUCCESS;
        for (PlayerOwnedNpcEntity npc : selected(context.m_43722_(), level, context.m_43723_())) {
            npc.m_6710_(null);
            npc.setCommandTarget(context.m_8083_().m_7494_());
            npc.setCurrentCommand(NpcCommandType.MOVE);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        List<PlayerOwnedNpcEntity> npcs = selected(stack, level, player);
        npcs.forEach(npc -> npc.setAttackCommand(target));
        return npcs.isEmpty() ? InteractionResult.PASS : InteractionResult.CONSUME;
    }
}
