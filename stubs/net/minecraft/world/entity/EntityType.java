// Stand-in for Minecraft (host): EntityType, only the members the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.RegistryManager;

/**
 * Builds and registers entity types, gives their ids and names, and creates or spawns their
 * entities, applying a stack's custom name and EntityTag through a chain of consumers; some
 * methods do less than Minecraft's, as noted where they differ.
 */
public class EntityType<T extends Entity> {
    /** COW */
    public static final EntityType<Cow> f_20557_ = register("cow", Builder.m_20704_(Cow::new, MobCategory.CREATURE).m_20699_(0.9F, 1.4F));
    /** WOLF */
    public static final EntityType<Wolf> f_20499_ = register("wolf", Builder.m_20704_(Wolf::new, MobCategory.CREATURE).m_20699_(0.6F, 0.85F));
    /** ZOMBIE */
    public static final EntityType<Zombie> f_20501_ = register("zombie", Builder.m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    /** SQUID */
    public static final EntityType<Squid> f_20480_ = register("squid", Builder.m_20704_(Squid::new, MobCategory.WATER_CREATURE).m_20699_(0.8F, 0.8F));
    /** BAT */
    public static final EntityType<Bat> f_20549_ = register("bat", Builder.m_20704_(Bat::new, MobCategory.AMBIENT).m_20699_(0.5F, 0.9F));
    /** PILLAGER */
    public static final EntityType<Pillager> f_20513_ = register("pillager", Builder.m_20704_(Pillager::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    /** ARMOR_STAND */
    public static final EntityType<ArmorStand> f_20529_ = register("armor_stand", Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /** PLAYER */
    public static final EntityType<Player> f_20532_ = register("player", Builder.<Player>m_20710_(MobCategory.MISC).m_20698_().m_20699_(0.6F, 1.8F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean serialize;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final boolean receiveVelocityUpdates;
    private final String builtId;
    @Nullable private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean fireImmune,
                      float width, float height, int clientTrackingRange, int updateInterval,
                      boolean receiveVelocityUpdates, String builtId) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.fireImmune = fireImmune;
        this.width = width;
        this.height = height;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.receiveVelocityUpdates = receiveVelocityUpdates;
        this.builtId = builtId;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        RegistryManager.of(Registries.f_256939_).register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    /** getKey */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type);
    }

    /** create */
    @Nullable
    public T m_20615_(Level level) {
        // Unlike Minecraft, which returns null for a type that the level's feature flags do not
        // enable, this stub always calls the factory.
        return factory.m_20721_(this, level);
    }

    /** is(tag): whether the tag lists this type. */
    public boolean m_204039_(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return tag.contains(this);
    }

    /** byString: the type registered under id, if any. */
    public static java.util.Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location == null ? java.util.Optional.empty() : BuiltInRegistries.f_256780_.m_6612_(location);
    }

    /** create(tag, level): a new entity of the type named by the tag's "id", loaded from the tag. */
    public static java.util.Optional<Entity> m_20642_(CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).map(type -> (Entity) type.m_20615_(level)).map(entity -> {
            entity.m_20258_(tag);
            return entity;
        });
    }

    /** create(level, tag, initializer, pos, spawnType, alignPosition, invertY) */
    @Nullable
    public T m_262451_(ServerLevel level, @Nullable CompoundTag tag, @Nullable Consumer<T> initializer, BlockPos pos,
                       MobSpawnType spawnType, boolean alignPosition, boolean invertY) {
        T entity = m_20615_(level);
        if (entity == null) return null;
        double yOffset = 0.0D;
        if (alignPosition) {
            entity.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D);
            yOffset = yOffset(level, pos, invertY, entity.m_20191_());
        }
        entity.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + yOffset, pos.m_123343_() + 0.5D,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // spawnType is ignored here, while for a Mob Minecraft also runs finalizeSpawn with the
        // spawn type and tag; this stub never does.
        if (entity instanceof Mob mob) {
            mob.f_20885_ = mob.m_146908_();
            mob.f_20883_ = mob.m_146908_();
        }
        if (tag != null && tag.m_128441_("EntityTag")) {
            m_20620_(level, null, entity, tag);
        }
        if (initializer != null) initializer.accept(entity);
        return entity;
    }

    /** getYOffset: lowers the box (set one block above pos) onto what it lands on within pos (and the block below when invertY). */
    private static double yOffset(Level level, BlockPos pos, boolean invertY, AABB box) {
        AABB area = new AABB(pos);
        if (invertY) area = area.m_82363_(0.0D, -1.0D, 0.0D);
        double drop = invertY ? -2.0D : -1.0D;
        for (VoxelShape shape : level.m_186434_(null, area)) {
            for (AABB b : shape.m_83299_()) {
                boolean under = b.f_82291_ > box.f_82288_ && b.f_82288_ < box.f_82291_ && b.f_82293_ > box.f_82290_ && b.f_82290_ < box.f_82293_
                        && b.f_82292_ <= box.f_82289_ + 1.0E-7D;
                if (under) drop = Math.max(drop, b.f_82292_ - box.f_82289_);
            }
        }
        return 1.0D + drop;
    }

    /** spawn(level, tag, initializer, pos, spawnType, alignPosition, invertY) */
    @Nullable
    public T m_262455_(ServerLevel level, @Nullable CompoundTag tag, @Nullable Consumer<T> initializer, BlockPos pos,
                       MobSpawnType spawnType, boolean alignPosition, boolean invertY) {
        T entity = m_262451_(level, tag, initializer, pos, spawnType, alignPosition, invertY);
        // Minecraft adds the entity together with its passengers, but this stub adds only the
        // entity itself.
        if (entity != null) level.m_7967_(entity);
        return entity;
    }

    /** createDefaultStackConfig: names the entity after a renamed stack and applies the stack's EntityTag. */
    public static StackConfig m_263562_(ServerLevel level, ItemStack stack, @Nullable Player player) {
        Consumer<Entity> consumer = e -> {};
        if (stack.m_41788_()) {
            Component name = stack.m_41786_();
            consumer = consumer.andThen(e -> e.m_6593_(name));
        }
        CompoundTag tag = stack.m_41783_();
        return new StackConfig(tag == null ? consumer : consumer.andThen(e -> m_20620_(level, player, e, tag)));
    }

    /**
     * The stack's spawn configuration. The mod chains {@code .andThen(..)} on it and assigns the result to a
     * {@code Consumer<T>} of its own entity type, so andThen is generic in the entity type.
     */
    public static final class StackConfig {
        private final Consumer<Entity> config;

        private StackConfig(Consumer<Entity> config) {
            this.config = config;
        }

        public void accept(Entity entity) {
            config.accept(entity);
        }

        public <E extends Entity> Consumer<E> andThen(Consumer<? super E> after) {
            return e -> {
                config.accept(e);
                after.accept(e);
            };
        }
    }

    /** updateCustomEntityTag: merges the stack's EntityTag into the entity's saved data, keeping its UUID. */
    public static void m_20620_(Level level, @Nullable Player player, @Nullable Entity entity, @Nullable CompoundTag stackTag) {
        // Minecraft applies the EntityTag only when the level has a server and, for types that
        // only operators may set, only when the player is an operator; this stub skips both checks
        // and ignores the player.
        if (stackTag == null || entity == null || !stackTag.m_128425_("EntityTag", 10)) return;
        CompoundTag data = entity.m_20240_(new CompoundTag());
        UUID uuid = entity.m_20148_();
        data.m_128391_(stackTag.m_128469_("EntityTag"));
        entity.m_20084_(uuid);
        entity.m_20258_(data);
        entity.m_20084_(uuid);
    }

    public boolean m_20584_() { return serialize; }
    public boolean m_20672_() { return fireImmune; }
    public float m_20678_() { return width; }
    public float m_20679_() { return height; }

    /** getDescriptionId: entity.<namespace>.<path> of the registered id. */
    public String m_20675_() {
        if (descriptionId == null) {
            ResourceLocation key = m_20613_(this);
            // When the type has no registry key, this stub builds the id from the built name,
            // where Minecraft yields entity.unregistered_sadface; this stub also leaves a '/' in
            // the path as it is.
            descriptionId = key != null ? "entity." + key.m_135827_() + "." + key.m_135815_()
                    : "entity." + builtId.replace(':', '.');
        }
        return descriptionId;
    }

    /** getDescription */
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    /** toShortString */
    public String m_147048_() {
        ResourceLocation key = m_20613_(this);
        return key != null ? key.m_135815_() : builtId;
    }

    @Override
    public String toString() { return m_20675_(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** create */
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean fireImmune;
        private float width = 0.6F;
        private float height = 1.8F;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;
        private boolean receiveVelocityUpdates = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of(factory, category) */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** createNothing(category): a type that cannot be created by its factory */
        public static <T extends Entity> Builder<T> m_20710_(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        /** sized */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** noSave */
        public Builder<T> m_20698_() {
            this.serialize = false;
            return this;
        }

        /** fireImmune */
        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval */
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) {
            this.receiveVelocityUpdates = value;
            return this;
        }

        /** build */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(factory, category, serialize, fireImmune, width, height,
                    clientTrackingRange, updateInterval, receiveVelocityUpdates, id);
        }
    }
}
