// Stand-in for Minecraft (host): LivingEntity, only the members the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

/**
 * Keeps health in synched data and all equipment in one map, and runs damage, death, movement and
 * AI ticks in simplified form; several methods do less than Minecraft's, as noted where they
 * differ.
 */
public abstract class LivingEntity extends Entity {
    /** DATA_HEALTH_ID */
    private static final EntityDataAccessor<Float> f_20961_ = SynchedEntityData.m_135353_(LivingEntity.class, EntityDataSerializers.f_135029_);

    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public float f_20883_, f_20884_;
    public float f_20885_, f_20886_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20900_, f_20901_, f_20902_;
    protected boolean f_20899_;
    protected float f_20898_;
    protected boolean f_20890_;
    private float speed;
    private int noJumpDelay;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    @Nullable protected Player f_20888_;
    protected int f_20889_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.m_21153_(m_21233_());
        this.f_19850_ = true;
        this.f_20885_ = this.f_20883_ = m_146908_();
        this.m_274367_(0.6F);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(f_20961_, 1.0F);
    }

    /** createLivingAttributes */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_);
    }

    // ---- attributes ----
    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }

    // ---- health ----
    public float m_21223_() { return f_19804_.m_135370_(f_20961_); }
    public void m_21153_(float health) { f_19804_.m_135381_(f_20961_, Mth.m_14036_(health, 0.0F, m_21233_())); }
    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    // ---- damage ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike Minecraft, this has no shield blocking, knockback, hurt sound, Forge attack or
        // hurt events, or totem check.
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        boolean fresh = true;
        if (f_19802_ > 10.0F) {
            if (amount <= f_20898_) return false;
            m_6475_(source, amount - f_20898_);
            f_20898_ = amount;
            fresh = false;
        } else {
            f_20898_ = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            m_6703_(living);
            living.m_21335_(this);
            if (attacker instanceof Player player) {
                f_20889_ = 100;
                f_20888_ = player;
            }
        }
        if (fresh) m_5834_();
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** actuallyHurt */
    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        float armor = m_21230_();
        // Uses Minecraft's armor formula with zero toughness and ignores toughness,
        // armor-bypassing sources, resistance, enchantments and absorption. Example: armor 10 and
        // amount 4 give clamp(8, 2, 20) = 8, so the damage is 4 × 0.68 = 2.72.
        float reduced = amount * (1.0F - Mth.m_14036_(armor - amount / 2.0F, armor * 0.2F, 20.0F) / 25.0F);
        if (reduced != 0.0F) m_21153_(m_21223_() - reduced);
    }

    /** die */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        Entity killer = source.m_7639_();
        // Minecraft passes the victim's death score and first posts a Forge death event; this stub
        // always passes 0 and posts no event.
        if (killer instanceof LivingEntity living) living.m_5993_(this, 0, source);
        if (!m_9236_().f_46443_) m_6668_(source);
    }

    /** awardKillScore */
    public void m_5993_(Entity killed, int score, DamageSource source) {}

    /** dropAllDeathLoot: drops what it carries in its equipment slots */
    protected void m_6668_(DamageSource source) {
        // Minecraft also drops loot-table items and experience, and drops a mob's equipment by a
        // drop chance for each slot; here a slot drops only when m_21528_ returns true.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            if (!stack.m_41619_() && m_21528_(slot)) {
                m_19983_(stack);
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /** whether the item in a slot is dropped on death */
    protected boolean m_21528_(EquipmentSlot slot) { return false; }

    /** tickDeath: removed 20 ticks after dying */
    protected void m_6153_() {
        ++f_20919_;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        int damage = Mth.m_14167_((distance - 3.0F) * multiplier);
        if (damage > 0) {
            m_6469_(source, damage);
            return true;
        }
        return false;
    }

    @Nullable public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(@Nullable LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = f_19797_;
    }
    public void m_21335_(Entity target) {
        lastHurtMob = target instanceof LivingEntity living ? living : null;
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    // ---- rotation ----
    @Override public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }
    @Override public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }

    @Override
    public void m_146867_() {
        super.m_146867_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    // ---- movement ----
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    public void m_21564_(float zza) { this.f_20902_ = zza; }
    public void m_21570_(float xxa) { this.f_20900_ = xxa; }
    public void m_6862_(boolean jumping) { this.f_20899_ = jumping; }
    protected float m_6118_() { return 0.42F; }
    /** jumpFromGround */
    protected void m_6135_() {
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_, m_6118_(), v.f_82481_);
        f_19812_ = true;
    }

    /** travel: walks by its input (xxa, zza) at its speed, falls with gravity, slows by friction. */
    public void m_7023_(Vec3 input) {
        double gravity = 0.08D;
        boolean inWater = m_20072_();
        // Minecraft takes friction from the block underfoot and handles lava, climbing and flying;
        // here ground friction is always that of a 0.6 block, so ground acceleration equals the
        // speed, since 0.21600002 / 0.6³ ≈ 1.
        float friction = m_20096_() ? 0.6F * 0.91F : 0.91F;
        float accel = m_20096_() ? m_6113_() * (0.21600002F / (0.6F * 0.6F * 0.6F)) : 0.02F;
        if (inWater) {
            friction = 0.8F;
            accel = 0.02F;
        }
        m_19920_(accel, input);
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 v = m_20184_();
        double vy = v.f_82480_;
        if (!m_20068_()) vy -= inWater ? gravity / 4.0D : gravity;
        m_20334_(v.f_82479_ * friction, vy * (inWater ? 0.8D : 0.98D), v.f_82481_ * friction);
    }

    /** moveRelative */
    public void m_19920_(float amount, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7D) return;
        Vec3 in = (len > 1.0D ? input.m_82541_() : input).m_82490_(amount);
        float sin = Mth.m_14031_(m_146908_() * ((float) Math.PI / 180F));
        float cos = Mth.m_14089_(m_146908_() * ((float) Math.PI / 180F));
        m_20256_(m_20184_().m_82520_(in.f_82479_ * cos - in.f_82481_ * sin, in.f_82480_, in.f_82481_ * cos + in.f_82479_ * sin));
    }

    /** aiStep */
    public void m_8107_() {
        if (noJumpDelay > 0) --noJumpDelay;
        Vec3 v = m_20184_();
        m_20334_(Math.abs(v.f_82479_) < 0.003D ? 0.0D : v.f_82479_, Math.abs(v.f_82480_) < 0.003D ? 0.0D : v.f_82480_,
                Math.abs(v.f_82481_) < 0.003D ? 0.0D : v.f_82481_);
        if (m_21515_() && !m_21224_()) {
            m_6140_();
        } else if (m_21224_()) {
            f_20899_ = false;
            f_20900_ = 0.0F;
            f_20902_ = 0.0F;
        }
        if (f_20899_ && m_20096_() && noJumpDelay == 0) {
            m_6135_();
            noJumpDelay = 10;
        }
        f_20900_ *= 0.98F;
        f_20902_ *= 0.98F;
        if (!m_20159_()) m_7023_(new Vec3(f_20900_, f_20901_, f_20902_));
    }

    /** isEffectiveAi: the server side runs the AI */
    public boolean m_21515_() { return !m_9236_().f_46443_; }

    /** serverAiStep (Mob runs its goals here) */
    protected void m_6140_() {}

    @Override
    public void m_8119_() {
        if (ForgeHooks.onLivingTick(this)) return;
        super.m_8119_();
        // Minecraft runs aiStep on both sides every tick; this stub runs it only on the server.
        if (!m_9236_().f_46443_) {
            m_8107_();
        }
        if (!m_21224_()) {
            float diff = Mth.m_14177_(m_146908_() - f_20883_);
            f_20883_ += diff * 0.3F;
        }
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
        if (f_20916_ > 0) --f_20916_;
        if (m_21224_() && m_9236_() != null) m_6153_();
        if (lastHurtByMob != null) {
            if (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100) m_6703_(null);
        }
        if (lastHurtMob != null && !lastHurtMob.m_6084_()) lastHurtMob = null;
        if (f_20888_ != null && --f_20889_ <= 0) f_20888_ = null;
    }

    @Override
    public void m_8127_() {
        Entity vehicle = m_20202_();
        super.m_8127_();
        if (vehicle != null && vehicle != m_20202_() && !m_9236_().f_46443_) {
            Vec3 to = vehicle.m_7688_(this);
            m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
    }

    /** hasLineOfSight: nothing solid on the line between the two eyes (within 128 blocks). */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        if (to.m_82554_(from) > 128.0D) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    @Override public boolean m_6087_() { return !m_213877_(); }
    @Override public float m_20192_() { return m_20206_() * 0.85F; }

    // ---- save / load ----
    @Override
    public void m_7380_(CompoundTag tag) {
        // Minecraft saves attributes as an Attributes list and writes ArmorItems and HandItems in
        // Mob; this stub keeps only two base values under AttributeBases, so its tags do not match
        // Minecraft's save format.
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        ListTag armor = new ListTag();
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            armor.add(m_6844_(slot).m_41739_(new CompoundTag()));
        }
        tag.m_128365_("ArmorItems", armor);
        ListTag hands = new ListTag();
        hands.add(m_21205_().m_41739_(new CompoundTag()));
        hands.add(m_21206_().m_41739_(new CompoundTag()));
        tag.m_128365_("HandItems", hands);
        CompoundTag base = new CompoundTag();
        AttributeInstance max = m_21051_(Attributes.f_22276_);
        if (max != null) base.m_128347_("generic.max_health", max.m_22115_());
        AttributeInstance move = m_21051_(Attributes.f_22279_);
        if (move != null) base.m_128347_("generic.movement_speed", move.m_22115_());
        tag.m_128365_("AttributeBases", base);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        if (tag.m_128425_("AttributeBases", 10)) {
            CompoundTag base = tag.m_128469_("AttributeBases");
            if (base.m_128441_("generic.max_health") && m_21051_(Attributes.f_22276_) != null) {
                m_21051_(Attributes.f_22276_).m_22100_(base.m_128459_("generic.max_health"));
            }
            if (base.m_128441_("generic.movement_speed") && m_21051_(Attributes.f_22279_) != null) {
                m_21051_(Attributes.f_22279_).m_22100_(base.m_128459_("generic.movement_speed"));
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
        if (tag.m_128425_("ArmorItems", 9)) {
            ListTag armor = tag.m_128437_("ArmorItems", 10);
            EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
            for (int i = 0; i < slots.length && i < armor.size(); i++) m_8061_(slots[i], ItemStack.m_41712_(armor.m_128728_(i)));
        }
        if (tag.m_128425_("HandItems", 9)) {
            ListTag hands = tag.m_128437_("HandItems", 10);
            if (hands.size() > 0) m_8061_(EquipmentSlot.MAINHAND, ItemStack.m_41712_(hands.m_128728_(0)));
            if (hands.size() > 1) m_8061_(EquipmentSlot.OFFHAND, ItemStack.m_41712_(hands.m_128728_(1)));
        }
    }
}
