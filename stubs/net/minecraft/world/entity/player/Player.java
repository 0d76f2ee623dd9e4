// Stand-in for Minecraft (host): Player, only the members the mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;

public abstract class Player extends LivingEntity {
    private final Inventory inventory;
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.f_19820_ = profile.getId();
        this.gameProfile = profile;
        this.inventory = new Inventory(this);
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        this.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
    }

    public GameProfile m_36316_() { return gameProfile; }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public boolean m_7500_() { return abilities.f_35937_; }
    @Override public boolean m_5833_() { return false; }
    @Override public boolean m_6047_() { return m_6144_(); }
    public double getBlockReach() { return m_7500_() ? 5.0D : 4.5D; }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    /** displayClientMessage: a plain player has no screen to show it on */
    public void m_5661_(Component message, boolean actionBar) {}

    /** mayUseItemAt */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        // Position, face and stack are ignored, so a player without mayBuild is always refused.
        // Vanilla still allows an item whose adventure-mode placement tags list the block at that
        // position.
        return abilities.f_35938_;
    }

    /** addItem: into the inventory; false if it didn't all fit */
    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); }

    /** drop(stack, includeThrower) */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        if (m_9236_().f_46443_) return null;
        // includeThrower is ignored here. Vanilla records the player as thrower when it is true
        // and throws the item along the look direction; here the item only gets the small random
        // motion from the ItemEntity constructor.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        m_9236_().m_7967_(item);
        return item;
    }

    /** awardStat(stat) */
    public void m_36246_(Stat<?> stat) { m_36222_(stat, 1); }
    /** awardStat(stat, amount) */
    public void m_36222_(Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }

    /** closeContainer */
    public void m_6915_() { f_36096_ = f_36095_; }

    /** interactOn: a right-click on an entity: Forge's EntityInteract event, the entity's own interaction, then the held item's. */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        if (m_5833_()) return InteractionResult.PASS;
        InteractionResult cancelled = ForgeHooks.onInteractEntity(this, target, hand);
        if (cancelled != null) return cancelled;
        ItemStack held = m_21120_(hand);
        InteractionResult result = target.m_6096_(this, hand);
        // In creative mode vanilla restores any count the interaction took from the held stack;
        // this stub does not, so creative players lose items here.
        if (result.m_19077_()) return result;
        if (!held.m_41619_() && target instanceof LivingEntity living) {
            InteractionResult used = held.m_41647_(this, living, hand);
            if (used.m_19077_()) return used;
        }
        return InteractionResult.PASS;
    }

    /** doCloseContainer */
    protected void m_9230_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) {
            m_6915_();
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        if (abilities.f_35934_ && !source.bypassesInvulnerability()) return false;
        // Vanilla also scales damage from difficulty-scaled sources by the world difficulty; this
        // stub passes the amount through unchanged.
        return super.m_6469_(source, amount);
    }

    @Override
    public boolean m_7307_(Entity other) {
        return other instanceof Player p && p.m_20148_().equals(m_20148_());
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        CompoundTag a = new CompoundTag();
        a.m_128379_("invulnerable", abilities.f_35934_);
        a.m_128379_("flying", abilities.f_35935_);
        a.m_128379_("mayfly", abilities.f_35936_);
        a.m_128379_("instabuild", abilities.f_35937_);
        a.m_128379_("mayBuild", abilities.f_35938_);
        tag.m_128365_("abilities", a);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_20084_(gameProfile.getId());
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128425_("abilities", 10)) {
            CompoundTag a = tag.m_128469_("abilities");
            abilities.f_35934_ = a.m_128471_("invulnerable");
            abilities.f_35935_ = a.m_128471_("flying");
            abilities.f_35936_ = a.m_128471_("mayfly");
            abilities.f_35937_ = a.m_128471_("instabuild");
            abilities.f_35938_ = !a.m_128441_("mayBuild") || a.m_128471_("mayBuild");
        }
    }
}
