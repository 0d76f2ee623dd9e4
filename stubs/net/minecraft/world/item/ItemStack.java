// Stand-in for Minecraft (host): ItemStack, only the members the mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.RegistryManager;

/** An item, a count and an optional tag (damage lives in the tag's "Damage", as in vanilla). */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    private static final String TAG_DAMAGE = "Damage";
    private static final String TAG_DISPLAY = "display";
    private static final String TAG_NAME = "Name";

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** Reads a saved stack; an id the item registry no longer has goes through Forge's missing-mapping remap. */
    private ItemStack(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item found = id == null ? null : BuiltInRegistries.f_257033_.m_6612_(id)
                .orElseGet(() -> RegistryManager.of(Registries.f_256913_).resolveMissing(id));
        this.item = found;
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", 10)) {
            this.tag = saved.m_128469_("tag").m_6426_();
        }
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            return new ItemStack(saved);
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) {
            out.m_128365_("tag", tag.m_6426_());
        }
        return out;
    }

    // ---- item and count ----

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int newCount) {
        if (this != f_41583_) {
            this.count = newCount;
        }
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** Takes up to {@code amount} off this stack into a new stack. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    public int m_41741_() {
        return m_41619_() ? 64 : m_41720_().getMaxStackSize(this);
    }

    public boolean m_41753_() {
        return m_41741_() > 1 && (!m_41763_() || !m_41768_());
    }

    // ---- damage ----

    public boolean m_41763_() {
        return !m_41619_() && m_41720_().isDamageable(this) && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    public int m_41773_() {
        // Read from the tag directly; Forge's getDamageValue asks the item's getDamage, so an item
        // overriding it is bypassed here.
        return tag == null ? 0 : tag.m_128451_(TAG_DAMAGE);
    }

    public void m_41721_(int damage) {
        // Written to the tag directly; Forge goes through the item's setDamage instead.
        m_41784_().m_128405_(TAG_DAMAGE, Math.max(0, damage));
    }

    public int m_41776_() {
        return m_41619_() ? 0 : m_41720_().getMaxDamage(this);
    }

    // ---- tag ----

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) {
            m_41751_(new CompoundTag());
        }
        return tag;
    }

    public void m_41751_(@Nullable CompoundTag newTag) {
        if (this != f_41583_) {
            // Only stores the tag; the game's setTag also re-applies the damage value on
            // damageable items.
            this.tag = newTag;
        }
    }

    @Nullable
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128425_(key, 10) ? tag.m_128469_(key) : null;
    }

    // ---- names ----

    public Component m_41786_() {
        CompoundTag display = m_41737_(TAG_DISPLAY);
        if (display != null && display.m_128425_(TAG_NAME, 8)) {
            try {
                // Only a JSON object's text field is read, and an unreadable name stays in the
                // tag; the game parses any component and removes a Name it cannot read.
                JsonObject json = JsonParser.parseString(display.m_128461_(TAG_NAME)).getAsJsonObject();
                if (json.has("text")) {
                    return Component.m_237113_(json.get("text").getAsString());
                }
            } catch (RuntimeException ignored) {
                // an unreadable name falls back to the item's own name
            }
        }
        return m_41720_().m_7626_(this);
    }

    public boolean m_41788_() {
        CompoundTag display = m_41737_(TAG_DISPLAY);
        return display != null && display.m_128425_(TAG_NAME, 8);
    }

    // ---- copies and comparisons ----

    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) {
            copy.tag = tag.m_6426_();
        }
        return copy;
    }

    public ItemStack m_255036_(int newCount) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(newCount);
        return copy;
    }

    public ItemStack m_278832_() {
        ItemStack copy = m_41777_();
        m_41764_(0);
        return copy;
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_());
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        return a.m_150930_(b.m_41720_()) && (a.m_41619_() && b.m_41619_() || tagsEqual(a.tag, b.tag));
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    private static boolean tagsEqual(@Nullable CompoundTag a, @Nullable CompoundTag b) {
        boolean aEmpty = a == null || a.m_128456_();
        boolean bEmpty = b == null || b.m_128456_();
        // Null and empty tags count as equal here; the game compares the tags with Objects.equals,
        // where they differ.
        return aEmpty || bEmpty ? aEmpty == bEmpty : a.equals(b);
    }

    // ---- use ----

    public InteractionResult m_41661_(UseOnContext context) {
        // Goes straight to the item; the game first refuses a player who may not build and lacks a
        // matching CanPlaceOn, and awards a use stat.
        return m_41720_().m_6225_(context);
    }

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    public InteractionResult m_41647_(Player player, LivingEntity target, InteractionHand hand) {
        return m_41720_().m_6880_(this, player, target, hand);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
