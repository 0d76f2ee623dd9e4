// Replacement for the required mod ancientwarfare (core): NpcSpawnerItem, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.item;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreEntityTypes;
import net.lanriren.ancientwarfare.core.forge.init.AWCoreItems;

/**
 * An NPC packed into an item. The stack keeps the profession ("NpcType"), the entity type id, the
 * NPC's saved data ("NpcData": owner, equipment, food, persistent data) and, for a mounted NPC,
 * its mount ("mountData"). Professions other mods provide are rebuilt through their registered factory.
 */
public class NpcSpawnerItem extends Item {
    /** A factory another mod registered (the number it passes along is not interpreted here). */
    private record ExternalNpc(Function<Level, PlayerOwnedNpcEntity> factory) {}

    private static final Map<String, ExternalNpc> EXTERNAL = new ConcurrentHashMap<>();
    private static final String CORE_NAMESPACE = "ancientwarfare";

    public NpcSpawnerItem(Item.Properties properties) {
        super(properties);
    }

    /** Lets another mod supply the entity for a profession id. */
    public static void registerExternalNpc(String npcType, Function<Level, PlayerOwnedNpcEntity> factory, float value) {
        EXTERNAL.put(npcType, new ExternalNpc(factory));
    }

    /** Whether another mod supplies this profession (its own items then list it). */
    public static boolean hasExternalNpc(String npcType) {
        return EXTERNAL.containsKey(npcType);
    }

    public static ItemStack createModernSoldier() {
        return forType("modern_soldier");
    }

    public static ItemStack createShipCaptain() {
        return forType("ship_captain");
    }

    static ItemStack forType(String npcType) {
        ItemStack stack = new ItemStack(AWCoreItems.NPC_SPAWNER.get());
        stack.m_41784_().m_128359_("NpcType", npcType);
        return stack;
    }

    /** Packs npc (which the caller then removes from the world). */
    public static ItemStack createFromNpc(PlayerOwnedNpcEntity npc) {
        String type = npc.getPersistentData().m_128471_("AwShipCaptain") ? "ship_captain" : npc.getNpcType();
        ItemStack stack = forType(type);
        CompoundTag tag = stack.m_41784_();
        ResourceLocation id = EntityType.m_20613_(npc.m_6095_());
        if (id != null) tag.m_128359_("EntityType", id.toString());
        CompoundTag data = npc.m_20240_(new CompoundTag());
        for (String key : new String[] {"UUID", "Pos", "Motion", "Rotation", "Passengers", "FallDistance", "OnGround"}) data.m_128473_(key);
        tag.m_128365_("NpcData", data);
        Entity mount = npc.m_20202_();
        ResourceLocation mountId = mount == null ? null : EntityType.m_20613_(mount.m_6095_());
        if (mountId != null) {
            CompoundTag mountData = mount.m_20240_(new CompoundTag());
            mountData.m_128473_("Passengers");
            mountData.m_128473_("UUID");
            mountData.m_128359_("id", mountId.toString());
            tag.m_128365_("mountData", mountData);
        }
        return stack;
    }

    public static String getNpcType(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_("NpcType");
    }

    /**
     * Rebuilds the packed NPC, not yet in the level. A core entity type comes back as itself;
     * otherwise the profession's external factory, then the core's own type for it, then the saved type.
     */
    public static Mob createNpcFromStack(ServerLevel level, ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        String npcType = getNpcType(stack);
        ResourceLocation typeId = ResourceLocation.m_135820_(tag.m_128461_("EntityType"));
        Optional<EntityType<?>> saved = typeId == null ? Optional.empty() : EntityType.m_20632_(typeId.toString());
        Entity entity = null;
        if (saved.isPresent() && CORE_NAMESPACE.equals(typeId.m_135827_())) entity = saved.get().m_20615_(level);
        else if (EXTERNAL.containsKey(npcType)) entity = EXTERNAL.get(npcType).factory().apply(level);
        else if (AWCoreEntityTypes.forNpcType(npcType) != null) entity = AWCoreEntityTypes.forNpcType(npcType).m_20615_(level);
        else if (saved.isPresent()) entity = saved.get().m_20615_(level);
        if (!(entity instanceof Mob mob)) return null;
        if (tag.m_128441_("NpcData")) mob.m_20258_(tag.m_128469_("NpcData"));
        return mob;
    }

    /** Places the packed NPC (and its mount) on the clicked face; an unowned NPC becomes the user's. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.m_43722_();
        Mob mob = createNpcFromStack(level, stack);
        if (mob == null) return InteractionResult.FAIL;
        BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
        Player player = context.m_43723_();
        if (mob instanceof PlayerOwnedNpcEntity npc && npc.getOwner().isEmpty() && player != null) npc.setOwner(player.m_20148_());
        placeNpc(level, mob, at, player == null ? 0.0F : player.m_146908_() + 180.0F);
        CompoundTag mountData = stack.m_41784_().m_128469_("mountData");
        if (!mountData.m_128456_()) {
            EntityType.m_20642_(mountData, level).ifPresent(mount -> {
                mount.m_7678_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), mob.m_146908_(), 0.0F);
                if (level.m_7967_(mount)) mob.m_7998_(mount, true);
            });
        }
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }

    static void placeNpc(ServerLevel level, Mob mob, BlockPos at, float yaw) {
        mob.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, yaw, 0.0F);
        mob.m_21530_();
        level.m_7967_(mob);
    }

    /** Spawn egg of one profession: spawns a fresh NPC (external factory first, else the core's type) owned by the user. */
    public static final class SpawnEgg extends Item {
        private final String npcType;

        public SpawnEgg(String npcType, Item.Properties properties) {
            super(properties);
            this.npcType = npcType;
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
            EntityType<? extends Mob> coreType = AWCoreEntityTypes.forNpcType(npcType);
            Mob mob = EXTERNAL.containsKey(npcType) ? EXTERNAL.get(npcType).factory().apply(level)
                    : coreType == null ? null : coreType.m_20615_(level);
            if (mob == null) return InteractionResult.FAIL;
            Player player = context.m_43723_();
            if (mob instanceof PlayerOwnedNpcEntity npc && player != null) npc.setOwner(player.m_20148_());
            placeNpc(level, mob, context.m_8083_().m_121945_(context.m_43719_()), player == null ? 0.0F : player.m_146908_() + 180.0F);
            if (player == null || !player.m_150110_().f_35937_) context.m_43722_().m_41774_(1);
            return InteractionResult.CONSUME;
        }
    }
}
