/*
 * Spawn egg for the addon's soldier NPCs that makes the player who uses it the owner of what it
 * spawns. m_43228_ picks the entity type, switching to the ship captain when the stack's EntityTag
 * carries any captain marker. Block use and fluid use both spawn through spawnOwned, and m_43215_
 * wraps the parent's child spawning, so each path ends in assignOwner. Ownership is only written
 * on the server and only for PlayerOwnedNpcEntity instances; other spawned types are left as the
 * parent class makes them.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

public final class ArmySoldierSpawnEggItem extends ForgeSpawnEggItem {
   public ArmySoldierSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> typeSupplier,
           int primaryColor, int secondaryColor, Properties properties) {
       super(typeSupplier, primaryColor, secondaryColor, properties);
   }

   /**
    * Returns plain white for every layer index, so the egg's colours are never tinted.
    */
   public int m_43211_(int layer) {
       // No tint on any layer.
       return 0xFFFFFF;
   }

   @Override
   public EntityType<?> m_43228_(CompoundTag stackTag) {
       // Resolution only looks inside an EntityTag; without one, or with no captain marker in it,
       // the type comes from the parent class.
       if (stackTag != null && stackTag.m_128425_("EntityTag", 10)) {
           CompoundTag entityTag = stackTag.m_128469_("EntityTag");
           // Any one of five markers is enough: a "ship_captain" NpcType or NpcSubtype, an id
           // equal to the captain's registry id, or an AwShipCaptain flag either directly in
           // EntityTag or inside its ForgeData.
           boolean shipCaptain = "ship_captain".equals(entityTag.m_128461_("NpcType"))
                   || "ship_captain".equals(entityTag.m_128461_("NpcSubtype"))
                   || WorldWarContent.SHIP_CAPTAIN_ENTITY.getId().toString().equals(entityTag.m_128461_("id"))
                   || entityTag.m_128469_("ForgeData").m_128471_("AwShipCaptain")
                   || entityTag.m_128471_("AwShipCaptain");
           if (shipCaptain) {
               return WorldWarContent.SHIP_CAPTAIN_ENTITY.get();
           }
       }
       return super.m_43228_(stackTag);
   }

   @Override
   public InteractionResult m_6225_(UseOnContext context) {
       // On the client nothing is spawned and SUCCESS is returned; the server side does all the
       // work.
       if(!(context.m_43725_() instanceof ServerLevel level)) {
           return InteractionResult.SUCCESS;
       }
       BlockPos pos = context.m_8083_();
       BlockState state = level.m_8055_(pos);
       // Clicking a block of type Blocks.f_50085_ falls back to the parent behaviour, so the owner
       // is not assigned on that path.
       if(state.m_60713_((Blocks.f_50085_))) {
           return super.m_6225_(context);
       }
       else {
           ItemStack stack = context.m_43722_();
           Direction direction = context.m_43719_();
           // If the clicked block's shape from m_60812_ is empty, the mob spawns inside that
           // block; otherwise it spawns in the neighbour on the clicked face.
           BlockPos spawnAt = state.m_60812_(level, pos).m_83281_() ? pos : pos.m_121945_(direction);
           Entity entity = spawnOwned(this.m_43228_(stack.m_41783_()), level, stack,
                   context.m_43723_(), spawnAt, true, !pos.equals(spawnAt) && direction == Direction.UP);
           if(entity != null) {
               stack.m_41774_(1);
               level.m_142346_(context.m_43723_(), GameEvent.f_157810_, pos);
           }

           // CONSUME is returned even when nothing spawned; the stack shrinks only when spawnOwned
           // returned an entity.
           return InteractionResult.CONSUME;
       }
   }

   /**
    * Spawns on a targeted fluid source block like a vanilla spawn egg, but
    * through spawnOwned so the using player becomes the owner.
    */
   @Override
   public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
       ItemStack stack = player.m_21120_(hand);
       // The ray trace stops at fluid sources only, so flowing fluid is not a valid target.
       BlockHitResult rayTrace = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
       if(rayTrace.m_6662_() != HitResult.Type.BLOCK) {
           return InteractionResultHolder.m_19098_(stack);
       }
       else if(level instanceof ServerLevel serverLevel) {
           BlockPos blockpos = rayTrace.m_82425_();
           if(!(level.m_8055_(blockpos).m_60734_() instanceof LiquidBlock)) {
               return InteractionResultHolder.m_19098_(stack);
           }
           else if(!level.m_7966_(player, blockpos) || !player.m_36204_(blockpos, rayTrace.m_82434_(), stack)) {
               return InteractionResultHolder.m_19100_(stack);
           }
           else {
               Entity entity = spawnOwned(this.m_43228_(stack.m_41783_()), serverLevel, stack,
                       player, blockpos, false, false);
               if(entity == null) {
                   return InteractionResultHolder.m_19098_(stack);
               }
               else {
                   // The stack shrinks unless the player's f_35937_ ability flag is set; the use
                   // stat and game event are recorded in both cases.
                   if (!player.m_150110_().f_35937_) {
                       stack.m_41774_(1);
                   }

                   player.m_36246_(Stats.f_12982_.m_12902_(this));
                   level.m_220400_(player, GameEvent.f_157810_, entity.m_20182_());
                   return InteractionResultHolder.m_19096_(stack);
               }
           }
       }
       else {
           return InteractionResultHolder.m_19090_(stack);
       }
   }

   @Override
   public Optional<Mob> m_43215_(Player player, Mob parent, EntityType<? extends Mob> type,
           ServerLevel level, Vec3 position, ItemStack stack) {
       // The owner is assigned only if the parent actually produced a child; an empty Optional is
       // passed through unchanged.
       Optional<Mob> baby = super.m_43215_(player, parent, type, level, position, stack);
       baby.ifPresent(entity -> assignOwner(entity, player));
       return baby;
   }

   private static <T extends Entity> T spawnOwned(EntityType<T> type, ServerLevel level,
           ItemStack stack, Player player, BlockPos position, boolean invokeOnLoad,
           boolean opposingFacing) {
       // The owner is set inside the initializer passed to m_262455_, so it is applied as part of
       // that spawn call, after the initializer from m_263562_.
       Consumer<T> initializer = EntityType.m_263562_(level, stack, player)
               .andThen(entity -> assignOwner(entity, player));
       return type.m_262455_(level, stack.m_41783_(), initializer, position,
               MobSpawnType.SPAWN_EGG, invokeOnLoad, opposingFacing);
   }

   private static void assignOwner(Entity entity, Player player) {
       // Skipped for a null player and for entities whose level has f_46443_ set, so owners are
       // only written on the server.
       if(player == null || entity.m_9236_().f_46443_) {
           return;
       }
       else if(entity instanceof PlayerOwnedNpcEntity npc) {
           // The owner is stored as the player's m_20148_ value, then m_21530_ is called on the
           // same NPC.
           npc.setOwner(player.m_20148_());
           npc.m_21530_();
       }
   }
}
