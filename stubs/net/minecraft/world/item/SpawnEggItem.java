// Stand-in for Minecraft (host): SpawnEggItem, only the members the mod calls.
package net.minecraft.world.item;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/** Spawns its entity type (or the stack's EntityTag "id") where it is used. */
public class SpawnEggItem extends Item {
    @Nullable
    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(@Nullable EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /** Forge: the egg's own type when the stack names none (ForgeSpawnEggItem supplies it lazily). */
    protected EntityType<?> getDefaultType() {
        return defaultType;
    }

    public int m_43211_(int layer) {
        return layer == 0 ? backgroundColor : highlightColor;
    }

    public EntityType<?> m_43228_(@Nullable CompoundTag stackTag) {
        if (stackTag != null && stackTag.m_128425_("EntityTag", 10)) {
            CompoundTag entityTag = stackTag.m_128469_("EntityTag");
            if (entityTag.m_128425_("id", 8)) {
                ResourceLocation id = ResourceLocation.m_135820_(entityTag.m_128461_("id"));
                Optional<EntityType<?>> type = id == null ? Optional.empty() : BuiltInRegistries.f_256780_.m_6612_(id);
                if (type.isPresent()) {
                    return type.get();
                }
            }
        }
        return getDefaultType();
    }

    public boolean m_43230_(@Nullable CompoundTag stackTag, EntityType<?> type) {
        return m_43228_(stackTag) == type;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        // Clicking a spawner does not change its entity here, and no game event follows a spawn;
        // the game sets a spawner's type and returns CONSUME without spawning.
        ItemStack stack = context.m_43722_();
        BlockPos pos = context.m_8083_();
        Direction face = context.m_43719_();
        BlockPos spawnAt = level.m_8055_(pos).m_60812_(level, pos).m_83281_() ? pos : pos.m_121945_(face);
        if (spawn(m_43228_(stack.m_41783_()), level, stack, context.m_43723_(), spawnAt, true,
                !pos.equals(spawnAt) && face == Direction.UP) != null) {
            stack.m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    private static <T extends Entity> T spawn(EntityType<T> type, ServerLevel level, ItemStack stack, @Nullable Player player,
            BlockPos pos, boolean alignToBottom, boolean offsetUp) {
        EntityType.StackConfig config = EntityType.m_263562_(level, stack, player);
        return type.m_262455_(level, stack.m_41783_(), config::accept, pos,
                MobSpawnType.SPAWN_EGG, alignToBottom, offsetUp);
    }

    /** Using the egg on a mob of its type makes another one beside it (no baby ages here). */
    public Optional<Mob> m_43215_(Player player, Mob parent, EntityType<? extends Mob> type, ServerLevel level,
            Vec3 position, ItemStack stack) {
        if (!m_43230_(stack.m_41783_(), type)) {
            return Optional.empty();
        }
        // The child is made from the type alone; the game asks an ageable parent for its breed
        // offspring, makes it a baby and returns empty if it cannot be one.
        Mob child = type.m_20615_(level);
        if (child == null) {
            return Optional.empty();
        }
        child.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
        level.m_7967_(child);
        if (stack.m_41788_()) {
            child.m_6593_(stack.m_41786_());
        }
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return Optional.of(child);
    }
}
