// Stand-in for Minecraft (host): Entity, only the members the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    // Valkyrien Skies adds IEntityDraggingInformationProvider to Entity at load time (its mixin); the stand-in's
    // build step EntityDraggingMixin adds it to Entity.class after compiling. These are its two methods.
    private final org.valkyrienskies.mod.common.util.EntityDraggingInformation vs$draggingInformation =
        new org.valkyrienskies.mod.common.util.EntityDraggingInformation();

    public org.valkyrienskies.mod.common.util.EntityDraggingInformation getDraggingInformation() { return vs$draggingInformation; }

    public void vs$dragImmediately(org.valkyrienskies.core.api.ships.Ship ship) {
        org.valkyrienskies.mod.common.util.EntityDragger.dragImmediately(this, ship);
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID f_19820_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    public int f_19797_;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    public float f_19859_, f_19860_;
    private float yRot, xRot;
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected boolean f_19861_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19850_;
    public boolean f_19794_;
    public boolean f_19812_;
    public float f_19789_;
    public int f_19802_;
    protected boolean f_19803_ = true;
    private float maxUpStep;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean glowing;
    private int remainingFireTicks;
    private boolean inWater;
    private boolean shiftKeyDown;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private RemovalReason removalReason;
    @Nullable private CompoundTag persistentData;
    @Nullable private Component customName;
    private boolean customNameVisible;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.f_19820_ = new UUID(f_19796_.m_188505_() & ~0xF000L | 0x4000L, f_19796_.m_188505_() & 0x3FFFFFFFFFFFFFFFL | 0x8000000000000000L);
        this.f_19804_ = new SynchedEntityData(this);
        this.maxUpStep = 0.0F;
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.m_8097_();
    }

    // ---- identity ----
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return f_19820_; }
    public void m_20084_(UUID uuid) { this.f_19820_ = uuid; }
    public Level m_9236_() { return level; }
    public SynchedEntityData m_20088_() { return f_19804_; }
    /**
     * One shared factory serves every entity here, while Minecraft returns the damage sources of
     * the entity's level.
     */
    public DamageSources m_269291_() { return DamageSources.INSTANCE; }

    protected abstract void m_8097_();
    /** onSyncedDataUpdated */
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {}
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- names ----
    public Component m_7755_() { return customName != null ? customName : m_5677_(); }
    public Component m_5677_() { return type.m_20676_(); }
    public Component m_5446_() { return m_7755_(); }
    public void m_6593_(@Nullable Component name) { this.customName = name; }
    /** setCustomNameVisible */
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    // ---- position and rotation ----
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public double m_20188_() { return position.f_82480_ + m_20192_(); }
    public float m_20192_() { return m_20206_() * 0.85F; }
    public Vec3 m_20182_() { return position; }
    public BlockPos m_20183_() { return blockPosition; }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    public Vec3 m_20299_(float partial) {
        double x = Mth.m_14139_(partial, f_19854_, m_20185_());
        double y = Mth.m_14139_(partial, f_19855_, m_20186_()) + m_20192_();
        double z = Mth.m_14139_(partial, f_19856_, m_20189_());
        return new Vec3(x, y, z);
    }

    public void m_20343_(double x, double y, double z) {
        if (position.f_82479_ != x || position.f_82480_ != y || position.f_82481_ != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.m_274561_(x, y, z);
        }
    }
    public void m_6034_(double x, double y, double z) {
        m_20343_(x, y, z);
        m_20011_(m_142242_());
    }
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; }
    protected void m_19915_(float yRot, float xRot) {
        m_146922_(yRot % 360.0F);
        m_146926_(xRot % 360.0F);
    }
    /** getDirection: the horizontal facing of its yaw */
    public net.minecraft.core.Direction m_6350_() { return net.minecraft.core.Direction.m_122364_(yRot); }
    public void m_5616_(float yHeadRot) {}
    public void m_5618_(float yBodyRot) {}

    public void m_146867_() {
        f_19854_ = f_19790_ = m_20185_();
        f_19855_ = f_19791_ = m_20186_();
        f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_146867_();
    }
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public Vec3 m_20154_() { return m_20171_(xRot, yRot); }
    /**
     * The partial tick is ignored here, while Minecraft interpolates pitch and yaw between the
     * previous and current tick.
     */
    public Vec3 m_20252_(float partial) { return m_20171_(xRot, yRot); }
    protected final Vec3 m_20171_(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = Mth.m_14089_(yaw), sy = Mth.m_14031_(yaw);
        float cp = Mth.m_14089_(pitch), sp = Mth.m_14031_(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public double m_20280_(Entity other) { return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_()); }
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x, dy = m_20186_() - y, dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- motion ----
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 v) { this.deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }
    public void m_5997_(double x, double y, double z) {
        m_20256_(deltaMovement.m_82520_(x, y, z));
        f_19812_ = true;
    }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20096_() { return f_19861_; }
    public void m_6853_(boolean onGround) { this.f_19861_ = onGround; }
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { this.maxUpStep = step; }
    public void m_183634_() { f_19789_ = 0.0F; }
    /**
     * Returns false without passing the fall on to passengers, unlike Minecraft, which also calls
     * it for each passenger.
     */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    /** Moves by {@code delta}, clipped against solid full cubes axis by axis (Y, X, Z) with step-up. */
    public void m_6478_(MoverType moverType, Vec3 delta) {
        if (f_19794_) {
            m_6034_(m_20185_() + delta.f_82479_, m_20186_() + delta.f_82480_, m_20189_() + delta.f_82481_);
            return;
        }
        Vec3 allowed = collide(delta);
        if (allowed.m_82556_() > 1.0E-7D) {
            m_6034_(m_20185_() + allowed.f_82479_, m_20186_() + allowed.f_82480_, m_20189_() + allowed.f_82481_);
        }
        boolean xBlocked = !Mth.m_14082_(delta.f_82479_, allowed.f_82479_);
        boolean zBlocked = !Mth.m_14082_(delta.f_82481_, allowed.f_82481_);
        f_19862_ = xBlocked || zBlocked;
        f_19863_ = delta.f_82480_ != allowed.f_82480_;
        m_6853_(f_19863_ && delta.f_82480_ < 0.0D);
        if (m_20096_() && level != null && !level.f_46443_) {
            // Valkyrien Skies: an entity standing on a ship block is carried by that ship.
            org.valkyrienskies.mod.common.util.EntityShipCollisionUtils.noteShipStoodOn(this);
        }
        if (m_20096_()) {
            if (f_19789_ > 0.0F) {
                m_142535_(f_19789_, 1.0F, m_269291_().m_268989_());
            }
            m_183634_();
        } else if (allowed.f_82480_ < 0.0D) {
            f_19789_ -= (float) allowed.f_82480_;
        }
    }

    private Vec3 collide(Vec3 delta) {
        AABB box = m_20191_();
        List<AABB> solids = solidBoxes(box.m_82369_(delta).m_82400_(maxUpStep + 1.0E-7D));
        Vec3 moved = collideBoxes(delta, box, solids);
        boolean blockedY = delta.f_82480_ != moved.f_82480_;
        boolean blockedH = delta.f_82479_ != moved.f_82479_ || delta.f_82481_ != moved.f_82481_;
        boolean grounded = m_20096_() || (blockedY && delta.f_82480_ < 0.0D);
        if (maxUpStep > 0.0F && grounded && blockedH) {
            Vec3 up = collideBoxes(new Vec3(delta.f_82479_, maxUpStep, delta.f_82481_), box, solids);
            Vec3 lifted = collideBoxes(new Vec3(0.0D, maxUpStep, 0.0D), box, solids);
            if (lifted.f_82480_ < maxUpStep) {
                Vec3 side = collideBoxes(new Vec3(delta.f_82479_, 0.0D, delta.f_82481_), box.m_82383_(lifted), solids).m_82549_(lifted);
                if (side.m_165925_() > up.m_165925_()) up = side;
            }
            if (up.m_165925_() > moved.m_165925_()) {
                Vec3 down = collideBoxes(new Vec3(0.0D, -up.f_82480_ + delta.f_82480_, 0.0D), box.m_82383_(up), solids);
                return up.m_82549_(down);
            }
        }
        return moved;
    }

    private static Vec3 collideBoxes(Vec3 delta, AABB box, List<AABB> solids) {
        double dx = delta.f_82479_, dy = delta.f_82480_, dz = delta.f_82481_;
        if (dy != 0.0D) {
            dy = clip(solids, box, dy, 1);
            box = box.m_82386_(0.0D, dy, 0.0D);
        }
        if (dx != 0.0D) {
            dx = clip(solids, box, dx, 0);
            box = box.m_82386_(dx, 0.0D, 0.0D);
        }
        if (dz != 0.0D) {
            dz = clip(solids, box, dz, 2);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double min(AABB b, int axis) { return axis == 0 ? b.f_82288_ : axis == 1 ? b.f_82289_ : b.f_82290_; }
    private static double max(AABB b, int axis) { return axis == 0 ? b.f_82291_ : axis == 1 ? b.f_82292_ : b.f_82293_; }

    private static double clip(List<AABB> solids, AABB box, double d, int axis) {
        final double eps = 1.0E-7D;
        for (AABB s : solids) {
            boolean overlaps = true;
            for (int a = 0; a < 3 && overlaps; a++) {
                if (a != axis) overlaps = max(s, a) - eps > min(box, a) && min(s, a) + eps < max(box, a);
            }
            if (!overlaps) continue;
            if (d > 0.0D && min(s, axis) >= max(box, axis) - eps) {
                d = Math.min(d, min(s, axis) - max(box, axis));
            } else if (d < 0.0D && max(s, axis) <= min(box, axis) + eps) {
                d = Math.max(d, max(s, axis) - min(box, axis));
            }
        }
        return d;
    }

    private List<AABB> solidBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        if (level == null) return out;
        int x0 = Mth.m_14107_(area.f_82288_), y0 = Mth.m_14107_(area.f_82289_), z0 = Mth.m_14107_(area.f_82290_);
        int x1 = Mth.m_14107_(area.f_82291_), y1 = Mth.m_14107_(area.f_82292_), z1 = Mth.m_14107_(area.f_82293_);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.m_122178_(x, y, z);
                    // Any block with a non-empty collision shape counts as a whole cube here, so
                    // slabs, stairs and fences block like full blocks, unlike Minecraft, which
                    // collides with the shape itself and also with the world border and some
                    // entities.
                    if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                        out.add(new AABB(x, y, z, x + 1, y + 1, z + 1));
                    }
                }
            }
        }
        // Valkyrien Skies' collision: ship blocks block movement too.
        org.valkyrienskies.mod.common.util.EntityShipCollisionUtils.addShipBoxes(level, area, out);
        return out;
    }

    // ---- bounding box and size ----
    public AABB m_20191_() { return bb; }
    public void m_20011_(AABB box) { this.bb = box; }
    protected AABB m_142242_() {
        double hw = type.m_20678_() / 2.0D;
        return new AABB(m_20185_() - hw, m_20186_(), m_20189_() - hw, m_20185_() + hw, m_20186_() + type.m_20679_(), m_20189_() + hw);
    }
    public AABB m_6921_() { return m_20191_().m_82400_(0.5D); }
    public boolean m_6783_(double distSqr) {
        double d = m_20191_().m_82309_();
        if (Double.isNaN(d)) d = 1.0D;
        d *= 64.0D;
        return distSqr < d * d;
    }
    public float m_20205_() { return type.m_20678_(); }
    public float m_20206_() { return type.m_20679_(); }

    // ---- ticking ----
    public void m_8119_() { m_6075_(); }
    public void m_6075_() {
        if (f_19803_) f_19803_ = false;
        // Only the fluid at the block position decides this here, while Minecraft measures the
        // fluid height over the whole bounding box and also pushes the entity along currents.
        inWater = level != null && level.m_6425_(blockPosition).m_205070_(net.minecraft.tags.FluidTags.f_13131_);
        if (remainingFireTicks > 0) {
            // A fire-immune entity loses all its burn ticks at once here, while Minecraft takes
            // four per tick from it and skips the once-a-second damage in lava.
            if (m_5825_() || inWater) remainingFireTicks = 0;
            else {
                if (remainingFireTicks % 20 == 0) m_6469_(m_269291_().m_269549_(), 1.0F);
                remainingFireTicks--;
            }
        }
        if (f_19802_ > 0) f_19802_--;
        if (level != null && m_20186_() < level.m_141937_() - 64) m_146870_();
    }
    public void m_6083_() {
        m_20256_(Vec3.f_82478_);
        m_8119_();
        if (vehicle != null) vehicle.m_7332_(this);
    }

    // ---- fire, water ----
    public int m_20094_() { return remainingFireTicks; }
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        // Fire protection does not shorten the burn here, unlike Minecraft, which reduces it for
        // living entities.
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }
    public void m_20095_() { remainingFireTicks = 0; }
    public boolean m_5825_() { return type.m_20672_(); }
    public boolean m_20072_() { return inWater; }
    public boolean m_6063_() { return true; }

    // ---- state flags ----
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    public boolean m_6047_() { return false; }
    public boolean m_5833_() { return false; }
    public boolean m_6087_() { return false; }
    public boolean m_6094_() { return false; }
    public boolean m_5829_() { return false; }
    /** canBeHitByProjectile: alive and pickable */
    public boolean m_271807_() { return m_6084_() && m_6087_(); }
    public boolean m_6109_() { return !level.f_46443_; }
    public boolean m_7307_(Entity other) { return false; }

    // ---- damage ----
    public boolean m_6673_(DamageSource source) {
        // A creative-mode player's damage does not pass invulnerability here, unlike in Minecraft.
        return m_213877_() || (invulnerable && !source.bypassesInvulnerability());
    }
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        m_5834_();
        return false;
    }
    protected void m_5834_() { f_19812_ = true; }

    // ---- removal ----
    public boolean m_6084_() { return !m_213877_(); }
    public boolean m_213877_() { return removalReason != null; }
    @Nullable public RemovalReason m_146911_() { return removalReason; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_142687_(RemovalReason reason) { m_146912_(reason); }
    protected void m_146912_(RemovalReason reason) {
        // Removal is not reported to the level here, unlike Minecraft, which notifies the entity's
        // level callback.
        if (removalReason == null) removalReason = reason;
        if (removalReason.m_146965_()) m_8127_();
        m_20153_();
    }

    // ---- riding ----
    @Nullable public Entity m_20202_() { return vehicle; }
    public Entity m_20201_() {
        Entity e = this;
        while (e.m_20202_() != null) e = e.m_20202_();
        return e;
    }
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public List<Entity> m_20197_() { return Collections.unmodifiableList(new ArrayList<>(passengers)); }
    @Nullable public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }
    @Nullable public LivingEntity m_6688_() { return null; }
    public boolean m_20363_(Entity e) { return passengers.contains(e); }
    public boolean m_20367_(Entity e) {
        for (Entity p : passengers) {
            if (p == e || p.m_20367_(e)) return true;
        }
        return false;
    }
    public Iterable<Entity> m_146897_() {
        List<Entity> out = new ArrayList<>();
        for (Entity p : passengers) {
            out.add(p);
            for (Entity q : p.m_146897_()) out.add(q);
        }
        return out;
    }
    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); }
    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); }
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) {
            if (e == this) return false;
        }
        if (!force && (!m_7341_(vehicle) || !vehicle.m_7310_(this))) return false;
        if (m_20159_()) m_8127_();
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }
    /**
     * No boarding cooldown is checked here, unlike Minecraft, which also refuses while that
     * cooldown runs.
     */
    protected boolean m_7341_(Entity vehicle) { return !m_6144_(); }
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }
    protected void m_20348_(Entity passenger) {
        if (passenger.m_20202_() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        // Always appends, while Minecraft on the server puts a player first when the current first
        // passenger is not a player.
        passengers.add(passenger);
    }
    protected void m_20351_(Entity passenger) {
        if (passenger.m_20202_() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
    }
    public void m_8127_() { m_6038_(); }
    public void m_6038_() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.m_20351_(this);
        }
    }
    public void m_20153_() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).m_8127_();
    }
    public void m_7332_(Entity passenger) { m_19956_(passenger, Entity::m_6034_); }
    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (m_20363_(passenger)) {
            double y = m_20186_() + m_6048_() + passenger.m_6049_();
            move.m_20372_(passenger, m_20185_(), y, m_20189_());
        }
    }
    public double m_6048_() { return m_20206_() * 0.75D; }
    public double m_6049_() { return 0.0D; }
    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(m_20185_(), m_20191_().f_82292_, m_20189_()); }

    // ---- interaction ----
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    @Nullable public ItemEntity m_19983_(ItemStack stack) { return m_20000_(stack, 0.0F); }
    @Nullable public ItemEntity m_20000_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        // The item gets no pickup delay here, while Minecraft gives a dropped item its default
        // delay.
        level.m_7967_(item);
        return item;
    }
    public HitResult m_19907_(double distance, float partial, boolean fluids) {
        Vec3 from = m_20299_(partial);
        Vec3 to = from.m_82549_(m_20252_(partial).m_82490_(distance));
        return level.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- network ----
    public Packet<ClientGamePacketListener> m_5654_() { return net.minecraftforge.network.NetworkHooks.getEntitySpawningPacket(this); }

    // ---- save / load ----
    public boolean m_20086_(CompoundTag tag) { return m_20223_(tag); }
    public boolean m_20223_(CompoundTag tag) {
        if (m_213877_() && !removalReason.m_146966_()) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }
    @Nullable protected final String m_20078_() {
        net.minecraft.resources.ResourceLocation key = EntityType.m_20613_(type);
        return type.m_20584_() && key != null ? key.toString() : null;
    }

    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rot = new ListTag();
        rot.add(NumericTag.of(Tag.TAG_FLOAT, yRot));
        rot.add(NumericTag.of(Tag.TAG_FLOAT, xRot));
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128376_("Fire", (short) remainingFireTicks);
        tag.m_128379_("OnGround", m_20096_());
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        // Saved as plain text, while Minecraft stores the name as JSON; Air, PortalCooldown and
        // Tags are not saved here either.
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        // Valkyrien Skies: the ship last stood on is kept with the entity's saved data.
        if (vs$draggingInformation.getLastShipStoodOn() != null) tag.m_128356_("VsLastShipStoodOn", vs$draggingInformation.getLastShipStoodOn());
        m_7380_(tag);
        if (m_20160_()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.m_20086_(pt)) list.add(pt);
            }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            // Motion is taken as read, while Minecraft sets to zero any component whose absolute
            // value exceeds 10.
            m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        }
        if (pos.size() == 3) {
            // Only Y is clamped here; Minecraft also clamps X and Z to ±3.0000512E7.
            m_20343_(pos.m_128772_(0), Mth.m_14008_(pos.m_128772_(1), -2.0E7D, 2.0E7D), pos.m_128772_(2));
            m_146867_();
        }
        if (rot.size() == 2) {
            m_146922_(rot.m_128775_(0));
            m_146926_(rot.m_128775_(1));
            f_19859_ = yRot;
            f_19860_ = xRot;
        }
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128448_("Fire");
        m_6853_(tag.m_128471_("OnGround"));
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        customNameVisible = tag.m_128471_("CustomNameVisible");
        // Read as literal text, while Minecraft parses the name from JSON.
        if (tag.m_128425_("CustomName", Tag.TAG_STRING)) customName = Component.m_237113_(tag.m_128461_("CustomName"));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128441_("VsLastShipStoodOn")) vs$draggingInformation.setLastShipStoodOn(tag.m_128454_("VsLastShipStoodOn"));
        m_7378_(tag);
        m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(NumericTag.of(Tag.TAG_DOUBLE, v));
        return list;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), m_7755_().getString(), id, m_20185_(), m_20186_(), m_20189_());
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() { return destroy; }
        public boolean m_146966_() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }
}
