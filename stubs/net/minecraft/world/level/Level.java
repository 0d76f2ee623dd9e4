// Stand-in for Minecraft (host): Level, only the members the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A world held in memory: blocks in a map (air where nothing is set), block entities per
 * position, entities in a list ticked each level tick, a game-time counter, a world border.
 * Every chunk inside the border counts as loaded; there is no generation, lighting or weather.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;

    /** OVERWORLD: the dimension key of the overworld. */
    public static final ResourceKey<Level> f_46428_ = dimensionKey("overworld");

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected long gameTime;
    private int seaLevel = 63;
    private final WorldBorder border = new WorldBorder();
    private final ChunkSource chunkSource;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> sectionCounts = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, BlockEntityTicker<?>> tickers = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Integer, Entity> byId = new HashMap<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();

    protected Level(boolean clientSide) {
        this(clientSide, f_46428_);
    }

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.f_46443_ = clientSide;
        this.dimension = dimension;
        this.chunkSource = createChunkSource();
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        ResourceKey<Registry<Level>> registry = ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension"));
        return ResourceKey.m_135785_(registry, new ResourceLocation("minecraft", name));
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    protected ChunkSource createChunkSource() {
        return new ChunkSource(this);
    }

    // ---- height, bounds, chunks ----

    @Override
    public int m_141928_() {
        return HEIGHT;
    }

    @Override
    public int m_141937_() {
        return MIN_Y;
    }

    @Override
    public int m_5736_() {
        return seaLevel;
    }

    public WorldBorder m_6857_() {
        return border;
    }

    /** clip, as Valkyrien Skies' mixin makes it: the world's blocks and every ship's blocks on the ray. */
    @Override
    public net.minecraft.world.phys.BlockHitResult m_45547_(ClipContext context) {
        return org.valkyrienskies.mod.common.world.RaycastUtilsKt.clipIncludeShips(this, context);
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    /** hasChunk: every chunk touching the inside of the world border is loaded. */
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        double minX = chunkX * 16.0, minZ = chunkZ * 16.0;
        return minX < border.m_61957_() && minX + 16.0 > border.m_61955_()
                && minZ < border.m_61958_() && minZ + 16.0 > border.m_61956_();
    }

    public boolean m_46805_(BlockPos pos) {
        return !m_151570_(pos) && m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public boolean m_46739_(BlockPos pos) {
        return !m_151570_(pos) && pos.m_123341_() >= -30000000 && pos.m_123343_() >= -30000000
                && pos.m_123341_() < 30000000 && pos.m_123343_() < 30000000;
    }

    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        // Builds a new LevelChunk object on every call, where the game hands back the same loaded
        // chunk.
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** Non-air blocks in the 16x16x16 section holding the given section coordinates. */
    public int nonAirInSection(int sectionX, int sectionY, int sectionZ) {
        return sectionCounts.getOrDefault(BlockPos.m_121882_(sectionX, sectionY, sectionZ), 0);
    }

    // ---- time and side ----

    public long m_46467_() {
        return gameTime;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    public boolean m_46758_(BlockPos pos) {
        return false;
    }

    public boolean m_7966_(Player player, BlockPos pos) {
        // Only the world border is checked; the server also refuses players inside spawn
        // protection.
        return border.m_61937_(pos);
    }

    public RegistryAccess m_9598_() {
        return RegistryAccess.BUILT_IN;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) {
            // Outside the build height this gives plain air, where the game gives void air.
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = blocks.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    /**
     * setBlock: stores the state, lets the old block clean up (onRemove), makes or updates the
     * block entity of the new one and calls its onPlace. Flag 64 means "moved".
     */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) {
            return false;
        }
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old == state) {
            return false;
        }
        long key = at.m_121878_();
        if (state.m_60795_()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        if (old.m_60795_() != state.m_60795_()) {
            long section = BlockPos.m_121882_(at.m_123341_() >> 4, at.m_123342_() >> 4, at.m_123343_() >> 4);
            sectionCounts.merge(section, state.m_60795_() ? -1 : 1, Integer::sum);
            if (sectionCounts.get(section) <= 0) {
                sectionCounts.remove(section);
            }
        }
        if (!state.m_60795_()) {
            columnTop.merge(ChunkPos.m_45589_(at.m_123341_(), at.m_123343_()), at.m_123342_(), Math::max);
        }
        // Only flag 64 is read and recursionLeft goes unused: nothing notifies neighbours, updates
        // their shapes or sends the change, and onRemove and onPlace run on both sides, where the
        // game runs them only on the server.
        boolean moved = (flags & 64) != 0;
        old.m_60734_().m_6810_(old, this, at, state, moved);
        if (state.m_155947_()) {
            BlockEntity existing = m_7702_(at);
            if (existing != null && existing.m_58903_().m_155262_(state)) {
                existing.m_155250_(state);
                updateTicker(existing);
            } else {
                BlockEntity created = ((EntityBlock) state.m_60734_()).m_142194_(at, state);
                if (created != null) {
                    m_151523_(created);
                }
            }
        }
        state.m_60734_().m_6807_(state, this, at, old, moved);
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean moved) {
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3 | (moved ? 64 : 0));
    }

    /**
     * destroyBlock: the block gives way to its fluid (or air). With drop set, on the server, the
     * block's own item (if it has one) is dropped at the block's centre; there are no loot tables.
     */
    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) {
            return false;
        }
        if (drop && !f_46443_) {
            Item item = state.m_60734_().m_5456_();
            if (item != null && item != Items.f_41852_) {
                // The drop lands 0.25 to 0.75 into the block on each axis with no pickup delay;
                // the game's popResource also lowers it by half an item's height and sets the
                // default pickup delay.
                m_7967_(new ItemEntity(this, pos.m_123341_() + 0.25 + f_46441_.m_188500_() * 0.5,
                        pos.m_123342_() + 0.25 + f_46441_.m_188500_() * 0.5,
                        pos.m_123343_() + 0.25 + f_46441_.m_188500_() * 0.5, new ItemStack(item)));
            }
        }
        return m_6933_(pos, m_6425_(pos).m_76188_(), 3, recursionLeft);
    }

    /** sendBlockUpdated: nothing to send, the block map is shared by everyone here. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // ---- block entities ----

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos.m_121878_());
        return be == null || be.m_58901_() ? null : be;
    }

    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        if (!m_8055_(pos).m_155947_()) {
            return;
        }
        long key = pos.m_121878_();
        BlockEntity previous = blockEntities.put(key, blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.m_7651_();
        }
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        blockEntity.m_155250_(m_8055_(pos));
        updateTicker(blockEntity);
        blockEntity.onLoad();
    }

    public void m_46747_(BlockPos pos) {
        long key = pos.m_121878_();
        BlockEntity be = blockEntities.remove(key);
        tickers.remove(key);
        if (be != null) {
            be.m_7651_();
        }
    }

    private void updateTicker(BlockEntity be) {
        long key = be.m_58899_().m_121878_();
        BlockState state = m_8055_(be.m_58899_());
        BlockEntityTicker<?> ticker = state.m_60734_() instanceof EntityBlock eb ? eb.m_142354_(this, state, be.m_58903_()) : null;
        if (ticker == null) {
            tickers.remove(key);
        } else {
            tickers.put(key, ticker);
        }
    }

    /** tickBlockEntities: runs each live block entity's ticker. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_46463_() {
        for (Map.Entry<Long, BlockEntityTicker<?>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be == null || be.m_58901_()) {
                tickers.remove(e.getKey());
                continue;
            }
            BlockPos pos = be.m_58899_();
            ((BlockEntityTicker) e.getValue()).m_155252_(this, pos, m_8055_(pos), be);
        }
    }

    // ---- heightmaps, fluids, collisions ----

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        Integer top = columnTop.get(ChunkPos.m_45589_(x, z));
        if (top == null) {
            return m_141937_();
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= m_141937_(); y--) {
            pos.m_122178_(x, y, z);
            if (type.m_64299_().test(m_8055_(pos))) {
                return y + 1;
            }
        }
        return m_141937_();
    }

    public boolean m_46855_(AABB box) {
        int x0 = Mth.m_14107_(box.f_82288_), x1 = Mth.m_14165_(box.f_82291_);
        int y0 = Mth.m_14107_(box.f_82289_), y1 = Mth.m_14165_(box.f_82292_);
        int z0 = Mth.m_14107_(box.f_82290_), z1 = Mth.m_14165_(box.f_82293_);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    if (!m_8055_(pos.m_122178_(x, y, z)).m_60819_().m_76178_()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** getBlockCollisions: the collision shapes (in world coordinates) of the blocks overlapping the box. */
    public Iterable<VoxelShape> m_186434_(@Nullable Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        CollisionContext context = entity == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(entity);
        int x0 = Mth.m_14107_(box.f_82288_) - 1, x1 = Mth.m_14107_(box.f_82291_) + 1;
        int y0 = Mth.m_14107_(box.f_82289_) - 1, y1 = Mth.m_14107_(box.f_82292_) + 1;
        int z0 = Mth.m_14107_(box.f_82290_) - 1, z1 = Mth.m_14107_(box.f_82293_) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    pos.m_122178_(x, y, z);
                    BlockState state = m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    VoxelShape shape = state.m_60742_(this, pos, context);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    VoxelShape moved = shape.m_83216_(x, y, z);
                    for (AABB b : moved.m_83299_()) {
                        if (overlaps(b, box)) {
                            shapes.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return shapes;
    }

    /** noCollision: no block collision shape and no solid entity (other than the entity's own riders) overlaps the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // The world border is never tested, and riders count as together only through a shared
        // direct vehicle; the game compares root vehicles and, given an entity close to the
        // border, fails a box that overlaps it.
        if (m_186434_(entity, box).iterator().hasNext()) {
            return false;
        }
        for (Entity other : entities) {
            if (other != entity && !other.m_213877_() && other.m_5829_() && overlaps(other.m_20191_(), box)
                    && (entity == null || !ridingTogether(entity, other))) {
                return false;
            }
        }
        return true;
    }

    private static boolean ridingTogether(Entity a, Entity b) {
        return a.m_20202_() == b || b.m_20202_() == a || (a.m_20202_() != null && a.m_20202_() == b.m_20202_());
    }

    static boolean overlaps(AABB a, AABB b) {
        return a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_ && a.f_82292_ > b.f_82289_
                && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    // ---- entities ----

    /** addFreshEntity: adds the entity unless it is removed, already present, or a join listener cancels it. */
    public boolean m_7967_(Entity entity) {
        Entity sameUuid = byUuid.get(entity.m_20148_());
        if (entity.m_213877_() || sameUuid != null && !sameUuid.m_213877_()) {
            return false;
        }
        // Valkyrien Skies: an entity added inside a ship's shipyard goes to its place in the world.
        org.valkyrienskies.mod.common.util.EntityShipCollisionUtils.moveOutOfShipyard(this, entity);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) {
            return false;
        }
        entities.add(entity);
        byId.put(entity.m_19879_(), entity);
        byUuid.put(entity.m_20148_(), entity);
        return true;
    }

    @Nullable
    public Entity m_6815_(int id) {
        Entity e = byId.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    @Nullable
    protected Entity entityByUuid(UUID id) {
        Entity e = byUuid.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    /** The live entities, in the order they were added. */
    protected List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>(entities.size());
        for (Entity e : entities) {
            if (!e.m_213877_()) {
                live.add(e);
            }
        }
        return live;
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        // Parts of multipart entities are not listed; the game also adds each part of a multipart
        // entity in the box that passes the filter.
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.m_213877_() && overlaps(e.m_20191_(), box) && filter.test(e)) {
                found.add(e);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.m_213877_() && overlaps(e.m_20191_(), box)) {
                T t = type.cast(e);
                if (filter.test(t)) {
                    found.add(t);
                }
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> !e.m_5833_());
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof Player p && !p.m_213877_()) {
                players.add(p);
            }
        }
        return players;
    }

    @Nullable
    public Player m_46003_(UUID id) {
        for (Player p : m_6907_()) {
            if (p.m_20148_().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** Drops removed entities from the list and indexes. */
    protected void purgeRemoved() {
        entities.removeIf(e -> {
            if (e.m_213877_()) {
                byId.remove(e.m_19879_(), e);
                byUuid.remove(e.m_20148_(), e);
                return true;
            }
            return false;
        });
    }

    /** Ticks each entity that rides nothing, then its passengers (rideTick), as the host does. */
    protected void tickEntities() {
        purgeRemoved();
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_() || e.m_20159_()) {
                continue;
            }
            e.m_146867_();
            e.f_19797_++;
            e.m_8119_();
            for (Entity passenger : new ArrayList<>(e.m_20197_())) {
                tickPassenger(e, passenger);
            }
        }
        purgeRemoved();
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.m_213877_() || passenger.m_20202_() != vehicle) {
            passenger.m_8127_();
            return;
        }
        passenger.m_146867_();
        passenger.f_19797_++;
        passenger.m_6083_();
        for (Entity next : new ArrayList<>(passenger.m_20197_())) {
            tickPassenger(passenger, next);
        }
    }

    // ---- sounds, particles, game events: nothing is heard or drawn here ----

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_6485_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void m_142346_(@Nullable Entity entity, GameEvent event, BlockPos pos) {
    }

    public void m_220400_(@Nullable Entity entity, GameEvent event, Vec3 pos) {
    }

    @Override
    public void close() {
    }
}
