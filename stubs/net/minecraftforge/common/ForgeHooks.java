// Stand-in for Forge (host): ForgeHooks, the hook calls the host makes into the event bus, and the attribute table.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ForgeHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> ATTRIBUTES = new LinkedHashMap<>();

    /** Posts RightClickBlock on the FORGE bus and returns it, so callers can read its results. */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** Before Item.use: posts RightClickItem; a cancelled event's result replaces the use (null: go on). */
    public static InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }

    /** Before an entity's own interaction: posts EntityInteract; a cancelled event's result replaces it (null: go on). */
    public static InteractionResult onInteractEntity(Player player, Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, target);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }

    /** Called at the start of LivingEntity.tick: posts LivingTickEvent; true means the tick is skipped. */
    public static boolean onLivingTick(LivingEntity entity) {
        return MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(entity));
    }

    /** Attribute sets given by EntityAttributeCreationEvent, per entity type (LivingEntity reads its defaults here). */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        return Collections.unmodifiableMap(ATTRIBUTES);
    }

    /** The table the loader hands to EntityAttributeCreationEvent. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributeTable() {
        return ATTRIBUTES;
    }
}
