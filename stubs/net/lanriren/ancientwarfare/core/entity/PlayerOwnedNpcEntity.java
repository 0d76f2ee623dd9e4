// Replacement for the required mod ancientwarfare (core): PlayerOwnedNpcEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.core.common.npc.NpcCommandType;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;
import net.lanriren.ancientwarfare.core.common.platform.AWCorePlatform;
import net.lanriren.ancientwarfare.core.item.CommandBatonItem;
import net.lanriren.ancientwarfare.core.menu.NpcInventoryMenu;

/**
 * An NPC a player owns: it takes MOVE and ATTACK commands from its owner, follows, eats from its
 * food slot and walks back to its owner when it runs out of food.
 */
public abstract class PlayerOwnedNpcEntity extends NpcBaseEntity {
    /** Ticks of activity one point of food nutrition buys. */
    private static final int TICKS_PER_NUTRITION = 1200;

    private UUID owner;
    private String npcType = "";
    private String npcSubtype = "";
    private NpcCommandType currentCommand;
    private BlockPos commandTarget;
    private LivingEntity attackCommandTarget;
    private LivingEntity followTarget;
    private ItemStack foodStack = ItemStack.f_41583_;
    private int foodRemaining;

    protected PlayerOwnedNpcEntity(EntityType<? extends PlayerOwnedNpcEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(2, new CommandGoal());
        this.f_21345_.m_25352_(5, new WalkToGoal(false));
        this.f_21345_.m_25352_(6, new WalkToGoal(true));
    }

    public Optional<UUID> getOwner() {
        return Optional.ofNullable(owner);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    /** Only the owner may command, feed or open this NPC. */
    public boolean hasCommandPermission(Player player) {
        return player != null && owner != null && owner.equals(player.m_20148_());
    }

    public String getNpcType() {
        return npcType;
    }

    public void setNpcType(String type) {
        this.npcType = type == null ? "" : type;
    }

    public String getNpcSubtype() {
        return npcSubtype;
    }

    public void setNpcSubtype(String subtype) {
        this.npcSubtype = subtype == null ? "" : subtype;
    }

    public boolean isCombatGroupEligible() {
        return !isSiegeEngineerProfession();
    }

    public boolean canReceiveAttackCommand() {
        return !isSiegeEngineerProfession();
    }

    public boolean isSiegeEngineerProfession() {
        return "siege_engineer".equals(getNpcType());
    }

    /** Riding a dragon-type mount, which the core does not carry between places. */
    public boolean isLogicalDragonRider() {
        Entity vehicle = this.m_20202_();
        ResourceLocation id = vehicle == null ? null : EntityType.m_20613_(vehicle.m_6095_());
        return id != null && id.m_135815_().contains("dragon");
    }

    /** True while some player has this NPC's inventory menu open. */
    public boolean isGuiInteractionPaused() {
        for (Player player : this.m_9236_().m_6907_()) {
            if (player.f_36096_ instanceof NpcInventoryMenu menu && menu.getNpcEntityId() == this.m_19879_()) return true;
        }
        return false;
    }

    public void setCommandTarget(BlockPos target) {
        this.commandTarget = target == null ? null : target.m_7949_();
    }

    public void setCurrentCommand(NpcCommandType command) {
        this.currentCommand = command;
    }

    public void clearCommand() {
        if (attackCommandTarget != null && this.m_5448_() == attackCommandTarget) this.m_6710_(null);
        this.currentCommand = null;
        this.commandTarget = null;
        this.attackCommandTarget = null;
        this.m_21573_().m_26573_();
    }

    /** Orders an attack on target; refused for anything this NPC may not harm (its owner's side, protected allies). */
    public void setAttackCommand(LivingEntity target) {
        if (target == null || !canReceiveAttackCommand() || !NpcTargeting.canHarm(this, target)) return;
        this.attackCommandTarget = target;
        this.currentCommand = NpcCommandType.ATTACK;
        this.commandTarget = target.m_20183_();
        this.m_6710_(target);
    }

    public void setFollowTarget(LivingEntity target) {
        this.followTarget = target;
    }

    public ItemStack getFoodStack() {
        return foodStack;
    }

    public void setFoodStack(ItemStack stack) {
        this.foodStack = stack == null ? ItemStack.f_41583_ : stack;
    }

    public int getFoodRemaining() {
        return foodRemaining;
    }

    public void setFoodRemaining(int ticks) {
        this.foodRemaining = Math.max(0, ticks);
    }

    /** Moves the held food into the food slot when the owner offers edible food it can take. */
    public boolean tryAcceptFood(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (held.m_41619_() || !held.m_41720_().m_41472_() || !hasCommandPermission(player)) return false;
        if (!foodStack.m_41619_() && !ItemStack.m_150942_(foodStack, held)) return false;
        int room = held.m_41741_() - foodStack.m_41613_();
        if (room <= 0) return false;
        if (!this.m_9236_().f_46443_) {
            int moved = Math.min(room, held.m_41613_());
            if (foodStack.m_41619_()) foodStack = held.m_255036_(moved);
            else foodStack.m_41769_(moved);
            if (!player.m_150110_().f_35937_) held.m_41774_(moved);
        }
        return true;
    }

    private boolean isHungry() {
        return foodRemaining <= 0 && foodStack.m_41619_();
    }

    @Override
    public void m_8107_() {
        if (!this.m_9236_().f_46443_) {
            if (foodRemaining > 0) foodRemaining--;
            else if (!foodStack.m_41619_()) {
                FoodProperties food = foodStack.m_41720_().m_41473_();
                foodRemaining = Math.max(1, food == null ? 1 : food.m_38744_()) * TICKS_PER_NUTRITION;
                foodStack.m_41774_(1);
                if (foodStack.m_41619_()) foodStack = ItemStack.f_41583_;
            }
            if (attackCommandTarget != null && !attackCommandTarget.m_6084_()) attackCommandTarget = null;
            if (followTarget != null && (!followTarget.m_6084_() || followTarget.m_9236_() != this.m_9236_())) followTarget = null;
        }
        super.m_8107_();
    }

    /** On an ATTACK command: the ordered target, else the nearest automatic hostile within 16 blocks of the NPC. */
    @Override
    protected LivingEntity findTarget() {
        LivingEntity attacker = super.findTarget();
        if (currentCommand == NpcCommandType.MOVE) return null;
        if (attacker != null) return attacker;
        if (currentCommand != NpcCommandType.ATTACK) return null;
        if (attackCommandTarget != null && keepsTarget(attackCommandTarget)) return attackCommandTarget;
        return this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(16.0D),
                        candidate -> NpcTargeting.isAutomaticHostile(this, candidate))
                .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (tryAcceptFood(player, hand)) return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        if (!hasCommandPermission(player)) return InteractionResult.PASS;
        ItemStack held = player.m_21120_(hand);
        if (held.m_41720_() instanceof CommandBatonItem) {
            if (!this.m_9236_().f_46443_) CommandBatonItem.toggleNpcSelection(held, player, this);
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            AWCorePlatform.openMenu(serverPlayer, new SimpleMenuProvider(
                    (id, inventory, opener) -> new NpcInventoryMenu(id, inventory, this), this.m_5446_()),
                    buffer -> buffer.writeInt(this.m_19879_()));
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128359_("NpcType", getNpcType());
        tag.m_128359_("NpcSubtype", getNpcSubtype());
        tag.m_128359_("CurrentCommand", currentCommand == null ? "NONE" : currentCommand.name());
        if (commandTarget != null) tag.m_128356_("CommandTarget", commandTarget.m_121878_());
        if (!foodStack.m_41619_()) tag.m_128365_("FoodStack", foodStack.m_41739_(new CompoundTag()));
        tag.m_128405_("FoodRemaining", foodRemaining);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        if (tag.m_128441_("NpcType")) setNpcType(tag.m_128461_("NpcType"));
        if (tag.m_128441_("NpcSubtype")) setNpcSubtype(tag.m_128461_("NpcSubtype"));
        currentCommand = null;
        for (NpcCommandType type : NpcCommandType.values()) if (type.name().equals(tag.m_128461_("CurrentCommand"))) currentCommand = type;
        commandTarget = tag.m_128441_("CommandTarget") ? BlockPos.m_122022_(tag.m_128454_("CommandTarget")) : null;
        foodStack = tag.m_128441_("FoodStack") ? ItemStack.m_41712_(tag.m_128469_("FoodStack")) : ItemStack.f_41583_;
        foodRemaining = tag.m_128451_("FoodRemaining");
    }

    /** Acts on the current command: MOVE walks to the command target, ATTACK advances on it until a target turns up. */
    private final class CommandGoal extends Goal {
        private int repath;

        CommandGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            return currentCommand != null && commandTarget != null && !m_20159_() && !isGuiInteractionPaused()
                    && !(currentCommand == NpcCommandType.ATTACK && keepsTarget(m_5448_()));
        }

        @Override
        public void m_8056_() {
            repath = 0;
        }

        @Override
        public void m_8041_() {
            m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            if (commandTarget == null) return;
            double dx = commandTarget.m_123341_() + 0.5D - m_20185_(), dz = commandTarget.m_123343_() + 0.5D - m_20189_();
            if (dx * dx + dz * dz <= 2.25D) {
                m_21573_().m_26573_();
                if (currentCommand == NpcCommandType.MOVE) currentCommand = null;
                return;
            }
            if (--repath <= 0) {
                repath = 20;
                m_21573_().m_26519_(commandTarget.m_123341_() + 0.5D, commandTarget.m_123342_(), commandTarget.m_123343_() + 0.5D, 1.0D);
            }
        }
    }

    /** Walks to the follow target, or (hungry) to the owner, stopping close by. */
    private final class WalkToGoal extends Goal {
        private final boolean forFood;
        private int repath;

        WalkToGoal(boolean forFood) {
            this.forFood = forFood;
            m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        private LivingEntity destination() {
            if (currentCommand != null || m_20159_() || isGuiInteractionPaused()) return null;
            if (!forFood) return followTarget;
            if (!isHungry() || owner == null) return null;
            if (PlayerOwnedNpcEntity.this instanceof WeaponOperatorNpcEntity operator && operator.hasActiveWeaponDeployment()) return null;
            return m_9236_().m_46003_(owner);
        }

        @Override
        public boolean m_8036_() {
            LivingEntity to = destination();
            return to != null && to.m_6084_() && m_20280_(to) > 9.0D;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity to = destination();
            return to != null && to.m_6084_() && m_20280_(to) > 4.0D;
        }

        @Override
        public void m_8041_() {
            m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity to = destination();
            if (to != null && --repath <= 0) {
                repath = 10;
                m_21573_().m_5624_(to, 1.0D);
            }
        }
    }
}
