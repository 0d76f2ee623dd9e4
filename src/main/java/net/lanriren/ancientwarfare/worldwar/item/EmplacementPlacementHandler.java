/*
 * Routes right-click-in-air uses of vehicle and emplacement items into block placement on the
 * server. onRightClickItem ray-traces from the player, and for a block hit builds a UseOnContext
 * and calls the stack's own block-use handler. It cancels the event when that handler succeeds or
 * fails. place is a shared helper that searches for free space above a clicked block, spawns an
 * AAMachineGunEntity subtype, and shrinks the stack. refuse logs and sends the player a status
 * message, and returns FAIL.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controlled placement gateway for ground emplacement and vehicle item entities.
 */
@Mod.EventBusSubscriber(
        modid = "aw_addon",
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EmplacementPlacementHandler {

    /**
     * The logger is named after the mod id; placements and refusals are both logged at info level.
     */
    private static final Logger LOG = LoggerFactory.getLogger("aw_addon");

    private EmplacementPlacementHandler() {
    }

    /**
     * Create the matching entity, stack data, and bounded initial position.
     */
    public static InteractionResult place(Level level, Player player, ItemStack heldStack,
                                          BlockPos clickedTop, float yaw,
                                          Supplier<? extends EntityType<? extends AAMachineGunEntity>> entityType) {
        // A null from the entity type is refused before any position search.
        AAMachineGunEntity emplacement = entityType.get().m_20615_(level);
        if (emplacement == null) {
            return refuse(player, level, "实体类型无法创建");
        }

        BlockPos resolved = null;
        // Up to four heights are tried, starting at clickedTop and moving up one block at a time;
        // e.g. clickedTop y=64 tries 64, 65, 66, 67. The loop stops at the first fit, so the
        // entity is left positioned at the resolved spot.
        for (int offset = 0; offset <= 3 && resolved == null; offset++) {
            BlockPos candidate = clickedTop.m_6630_(offset);
            emplacement.m_7678_(candidate.m_123341_() + 0.5D, candidate.m_123342_(),
                    candidate.m_123343_() + 0.5D, yaw, 0.0F);
            // A height fits when the bounding box has no collision and passes the world border
            // check m_61935_.
            if (level.m_45756_(emplacement, emplacement.m_20191_())
                    && level.m_6857_().m_61935_(emplacement.m_20191_())) {
                resolved = candidate;
            }
        }

        if (resolved == null) {
            return refuse(player, level, "周围没有足够空间");
        }

        // Gun data, spawning and stack use happen only on the server; the client still returns a
        // success result once space is found.
        if (!level.f_46443_) {
            if (heldStack.m_41782_() && heldStack.m_41783_().m_128441_("GunData")) {
                emplacement.loadGunData(heldStack.m_41783_().m_128469_("GunData"));
            }
            if (!level.m_7967_(emplacement)) {
                return refuse(player, level, "生成失败");
            }
            // A null player also consumes the stack.
            if (player == null || !player.m_150110_().f_35937_) {
                heldStack.m_41774_(1);
            }
        }
        // The log line runs on both sides, after a successful server spawn or after the client's
        // space check.
        LOG.info("[emplacement] placed {} at {}", entityType.get().m_20675_(), resolved);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public static InteractionResult refuse(Player player, Level level, String reason) {
        // Only the server logs and messages; the message goes to the player through m_5661_ with
        // the flag set to true. FAIL is returned on either side, even with a null level.
        if (level != null && !level.f_46443_) {
            LOG.info("[emplacement] placement refused: {}", reason);
            if (player != null) {
                player.m_5661_(Component.m_237113_("无法放置：" + reason), true);
            }
        }
        return InteractionResult.FAIL;
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Returns early when the level reports m_5776_, leaving that side's item use untouched.
        if (event.getLevel().m_5776_()) {
            return;
        }

        Player player = event.getEntity();
        ItemStack stack = event.getItemStack();
        Item item = stack.m_41720_();
        if (!isEmplacement(item)) {
            return;
        }

        // Fluids are not hit by this trace, and anything other than a block hit leaves the event
        // alone.
        HitResult hit = player.m_19907_(player.getBlockReach(), 1.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }

        // 大型轰炸机先经过 Forge 的右键方块事件检查，被拒绝则取消放置
        if (item instanceof HeavyBomberItem) {
            PlayerInteractEvent.RightClickBlock denied = ForgeHooks.onRightClickBlock(
                    player, event.getHand(), blockHit.m_82425_(), blockHit);
            // Either a cancelled block event or a DENY on its item use blocks the heavy bomber,
            // and the original item event is cancelled so no other use happens.
            if (denied.isCanceled() || denied.getUseItem() == Event.Result.DENY) {
                refuse(player, event.getLevel(), "该区域禁止放置大型轰炸机");
                event.setCanceled(true);
                return;
            }
        }

        UseOnContext placementContext = new UseOnContext(player, event.getHand(), blockHit);
        // The item's own block-use method does the placement; place is not called from here.
        InteractionResult result = stack.m_41661_(placementContext);
        // Both success and FAIL cancel the item event, so a refused placement does not fall
        // through to another use.
        if (result.m_19077_() || result == InteractionResult.FAIL) {
            event.setCanceled(true);
        }
    }

    private static boolean isEmplacement(Item item) {
        // Only these ten item classes go through this routing; every other item returns before the
        // ray trace.
        return item instanceof AAMachineGunItem
                || item instanceof SmallTurretItem
                || item instanceof AACannonItem
                || item instanceof HeavyCannonItem
                || item instanceof ArmoredCarItem
                || item instanceof HeavyTankItem
                || item instanceof BomberItem
                || item instanceof HeavyBomberItem
                || item instanceof FighterItem
                || item instanceof TorpedoPlaneItem;
    }

}
