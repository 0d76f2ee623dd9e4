/*
 * Simulates a bomber aircraft that a player or an NPC soldier can fly, on top of the machine-gun
 * vehicle base. A synced FlightMode drives a state machine: a ground taxi and takeoff run, climb,
 * level flight, a dive-bombing pass with recovery, and an autopilot return with landing. Each
 * server tick runs updateVehicleMotion; with an NPC pilot it first calls tickNpcPilot to turn the
 * flight order into inputs, or tickNpcReturn, which moves the aircraft itself. Formation wingmen
 * follow a leader bomber's heading and speed and copy its bombing rounds through
 * syncFormationCycle. Ship decks are found and tracked through WorldWarVsCompat, and takeoff and
 * return anchors survive saving through saveGunData and loadGunData.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;
import net.lanriren.ancientwarfare.core.entity.PlayerOwnedNpcEntity;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.AircraftDeckPoint;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bombs come from the inherited ammo slots, which dropBomb scans. The base input handler is called
 * with zero values, so only the flight input fields declared here steer the aircraft.
 */
public class BomberEntity extends AAMachineGunEntity implements EnclosedVehicle {
   private static final Logger LOG = LoggerFactory.getLogger("aw_addon");

   /**
    * The obstacle scan around the bomb target steps from -8 to +8 in 4-block steps on both axes,
    * which gives a 5 by 5 grid of 25 columns.
    */
   private static final double OBSTACLE_SCAN_RADIUS = 8.0;
   private static final double OBSTACLE_SCAN_STEP = 4.0;
   /**
    * A dive must release at least RELEASE_CLEARANCE above the highest scanned column, and it
    * descends up to DIVE_DEPTH below the altitude where it began. The NPC cruise floor over the
    * target therefore adds both, so a full dive still ends above the obstacle.
    */
   private static final double RELEASE_CLEARANCE = 6.0;
   private static final double DIVE_DEPTH = 8.0;
   /**
    * This margin is added to the predicted bomb lead to get the horizontal distance from the
    * target at which the formation lead starts its dive.
    */
   private static final double DIVE_TRIGGER_MARGIN = 12.0;
   /**
    * BOMB_INITIAL_VY is the vertical launch speed given to a bomb in dropBomb, and bombFallTime
    * starts from it. Together with the per-tick gravity it predicts fall time, and so how far
    * ahead of the target to release.
    */
   private static final double BOMB_INITIAL_VY = -0.65;
   private static final double BOMB_GRAVITY_PER_TICK = 0.08;
   /**
    * The aircraft counts as stuck after more than this many consecutive airborne ticks with
    * horizontal collision, which is 25 ticks.
    */
   private static final int STUCK_LIMIT = 24;
   /**
    * Values synced to clients. MODE holds a FlightMode ordinal. ROLL, PROP and GEAR are floats
    * written on the server and read by the client's render interpolation.
    */
   private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(BomberEntity.class, EntityDataSerializers.f_135028_);
   private static final EntityDataAccessor<Float> ROLL = SynchedEntityData.m_135353_(BomberEntity.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Float> PROP = SynchedEntityData.m_135353_(BomberEntity.class, EntityDataSerializers.f_135029_);
   private static final EntityDataAccessor<Float> GEAR = SynchedEntityData.m_135353_(BomberEntity.class, EntityDataSerializers.f_135029_);
   /**
    * Half extents of the airframe. Before use they are rotated by yaw into an axis-aligned box, in
    * the bounding box and in the runway and landing clearance checks.
    */
   private static final double HALF_X = 2.95625;
   private static final double HALF_Z = 2.21875;
   /**
    * Control inputs, each clamped to -1, 0 or 1. They are written either by acceptFlightInput from
    * a player or by the NPC autopilot.
    */
   protected int forwardInput;
   protected int turnInput;
   protected int verticalInput;
   private boolean actionHeld;
   /**
    * One-shot action flag. The airborne branch consumes it at most once per tick through
    * handleFlightAction, and the ground branch clears it.
    */
   private boolean actionPress;
   protected double speed;
   /**
    * World tick of the last accepted player input. Long.MIN_VALUE means none, and input older than
    * 5 ticks stops counting as control.
    */
   private long lastFlightInput = Long.MIN_VALUE;
   /**
    * Distance rolled forward along the heading during the takeoff run. Takeoff starts at 32.
    */
   private double runup;
   private double runStartX;
   private double runStartZ;
   private float runHeading;
   /**
    * Altitude where the current dive began. RECOVERING climbs back to it and then levels off.
    */
   private double recoveryAltitude;
   private double takeoffStartY;
   private double previousRoll;
   private double renderRoll;
   private float previousProp;
   private float renderProp;
   private float previousGear;
   private float renderGear;
   private boolean renderInit;
   private int interpolationSteps;
   /**
    * Latest position and rotation received on the client, approached over interpolationSteps ticks
    * in updateVehicleMotion.
    */
   private double targetX;
   private double targetY;
   private double targetZ;
   private float targetYaw;
   private float targetPitch;
   /**
    * An order is active only while an ArmySoldierEntity drives. Otherwise updateVehicleMotion
    * drops it and the aircraft descends into LANDING.
    */
   private boolean npcFlightOrder;
   private boolean npcAttackOrder;
   private boolean formationBombingAllowed = true;
   @Nullable
   private UUID bombingFlightBatch;
   @Nullable
   private Vec3 bombingMission;
   /**
    * Incremented at the start of each dive under an attack order. Wingmen compare it with
    * followedBombingSerial so each leader round triggers them only once.
    */
   private long bombingRunSerial;
   private long followedBombingSerial;
   @Nullable
   private UUID followedBombingLeader;
   /**
    * World tick of the last successful release. It limits dropBomb to one bomb per tick even if a
    * dive trigger and an action press fall on the same tick.
    */
   private long lastBombReleaseTick = Long.MIN_VALUE;
   @Nullable
   private BomberEntity stationLeader;
   @Nullable
   private BomberEntity assignedLeader;
   @Nullable
   private UUID stationLeaderId;
   /**
    * Position within the flight. Index 0, or a size of 1, means this aircraft navigates on its own
    * rather than as a wingman.
    */
   private int flightSize = 1;
   private int flightIndex;
   private double flightSpread = 8.0;
   /**
    * The leader yaw from the previous tick, used to feed the leader's turn rate forward. NaN means
    * no sample yet.
    */
   private float previousLeaderYaw = Float.NaN;
   /**
    * STATION_AIM is the look-ahead distance used to turn a sideways offset into a crab angle.
    * NEAR_AIM_SQR is a 0.5-block radius, squared, inside which a solo aircraft stops correcting
    * its heading.
    */
   private static final double STATION_AIM = 22.0;
   private static final double NEAR_AIM_SQR = 0.25;
   private static final float TURN_GAIN = 0.35F;
   /**
    * A finite value overrides turnInput times turnRateDegrees as the yaw change for this tick. NaN
    * falls back to the input.
    */
   protected float turnCommandDegrees = Float.NaN;
   /**
    * Number of ticks of slot movement the autopilot leads its aim by, so the aircraft heads for
    * where a moving slot will be.
    */
   private static final double STATION_LEAD = 20.0;
   /**
    * The target from the previous tick, differenced to get the slot's course. NaN marks the first
    * tick, when it is seeded and gives zero velocity.
    */
   private double previousTargetX = Double.NaN;
   private double previousTargetZ = Double.NaN;
   private double slotCourseX;
   private double slotCourseZ;
   private double slotCourseSpeed;
   /**
    * A finite value overrides the bank angle that turnInput would produce. This class itself only
    * resets it to NaN.
    */
   protected float bankRequest = Float.NaN;
   private double npcTargetX;
   private double npcTargetY;
   private double npcTargetZ;
   private int npcDiveTicks;
   private int npcAttackCooldown;
   private int npcEgressTicks;
   /**
    * Cache for targetObstacleTop: the highest sampled column, the target point it was sampled for,
    * and the tick it was sampled.
    */
   private double obstacleTop = Double.NaN;
   private double obstacleAtX;
   private double obstacleAtZ;
   private long obstacleSampledAt = Long.MIN_VALUE;
   private int stuckTicks;
   private double npcCruiseSpeed = 0.55;
   /**
    * runwayHeading is the world yaw the NPC aligns to before its takeoff run. npcEgressHeading is
    * held after a bomb release so the aircraft flies straight out.
    */
   private float runwayHeading;
   private float npcEgressHeading;
   private double takeoffX;
   private double takeoffY;
   private double takeoffZ;
   /**
    * Set once a takeoff point exists. requestReturnToBase without an explicit target does nothing
    * until then.
    */
   private boolean takeoffPointCaptured;
   private boolean returnOrder;
   private boolean runwayReady;
   /**
    * True after an autopilot landing. While set, an NPC pilot keeps the aircraft still on the
    * ground until a new order moves it away.
    */
   private boolean parkedAfterReturn;
   private double returnX;
   private double returnY;
   private double returnZ;
   private boolean returnPointCaptured;
   @Nullable
   private AircraftDeckPoint takeoffDeck;
   @Nullable
   private AircraftDeckPoint returnDeck;
   @Nullable
   private AircraftDeckPoint runwayDeck;
   /**
    * The runway heading relative to runwayDeck, converted back to world yaw each tick so the
    * takeoff run follows the ship's rotation.
    */
   private float runwayLocalHeading;
   private float returnLandingHeading;
   /**
    * World tick before which findRunway is not retried, which limits the search to every 20 ticks.
    */
   private long nextRunwaySearch;
   /**
    * Cleared by refreshReturnPoint when a return deck can no longer be resolved. tickNpcReturn
    * then holds position instead of flying to stale coordinates.
    */
   private boolean returnAnchorAvailable = true;
   /**
    * Status text shown to users. An empty string means there is nothing to report.
    */
   private String flightNavigationStatus = "";

   public double airframeHalfWidth() {
      return HALF_X;
   }

   public double airframeHalfLength() {
      return HALF_Z;
   }

   /**
    * Airframe height, used as the vertical extent of the bounding box and of the clearance
    * volumes.
    */
   public double airframeHeight() {
      return 2.1;
   }

   /**
    * Assigning a different leader aborts any running bombing cycle and drops both cached leader
    * references, so the next pilot tick resolves the new one. Passing the same id keeps the
    * current references.
    */
   public void setFormationLeader(@Nullable UUID leader) {
      if (!Objects.equals(this.stationLeaderId, leader)) {
         this.cancelDefaultBombingCycle();
         this.stationLeader = null;
         this.assignedLeader = null;
      }

      this.stationLeaderId = leader;
   }

   /**
    * Spacing between slots, floored at 4. For example, a spread of 2 becomes 4. It limits the turn
    * rate of a formation lead in turnRateDegrees.
    */
   public void setFlightSpread(double spread) {
      this.flightSpread = Math.max(4.0, spread);
   }

   /**
    * The aircraft starts on the ground with full health.
    */
   public BomberEntity(EntityType<? extends BomberEntity> type, Level level) {
      super(type, level);
      this.m_20242_(false);
      this.m_274367_(0.6F);
      this.setHealth(this.getMaximumHealth());
   }

   @Override
   protected float armorReduction() {
      return 0.75F;
   }

   /**
    * Registers the synced defaults: mode 0, which is the GROUND ordinal, and zero roll, propeller
    * angle and gear progress.
    */
   @Override
   protected void m_8097_() {
      super.m_8097_();
      this.f_19804_.m_135372_(MODE, 0);
      this.f_19804_.m_135372_(ROLL, 0.0F);
      this.f_19804_.m_135372_(PROP, 0.0F);
      this.f_19804_.m_135372_(GEAR, 0.0F);
   }

   /**
    * An out-of-range synced ordinal is clamped rather than throwing. For example, 9 becomes 6,
    * which is LANDING, and -1 becomes GROUND.
    */
   public FlightMode getFlightMode() {
      int ordinal = this.f_19804_.m_135370_(MODE);
      return FlightMode.values()[Mth.m_14045_(ordinal, 0, FlightMode.values().length - 1)];
   }

   /**
    * The aircraft stays anchored to a ship only while in GROUND mode.
    */
   @Override
   protected boolean anchorsToShip() {
      return !this.isFlying();
   }

   protected void mode(FlightMode mode) {
      this.f_19804_.m_135381_(MODE, mode.ordinal());
   }

   public boolean isFlying() {
      return this.getFlightMode() != FlightMode.GROUND;
   }

   public boolean isDiving() {
      return this.getFlightMode() == FlightMode.DIVING;
   }

   public boolean isRecovering() {
      return this.getFlightMode() == FlightMode.RECOVERING;
   }

   /**
    * Returned as a float for display. The stored runup is a double.
    */
   public float getRunupDistance() {
      return (float)this.runup;
   }

   public double getRecoveryAltitude() {
      return this.recoveryAltitude;
   }

   /**
    * Puts the aircraft at rest on the ground: mode GROUND, zero speed, runup, pitch, roll and
    * motion. It also clears runwayReady, so the runway must be checked again before the next
    * takeoff.
    */
   public void resetGroundState() {
      this.mode(FlightMode.GROUND);
      this.runup = 0.0;
      this.speed = 0.0;
      this.recoveryAltitude = 0.0;
      this.m_146926_(0.0F);
      this.f_19804_.m_135381_(ROLL, 0.0F);
      this.m_20256_(Vec3.f_82478_);
      this.m_20242_(false);
      this.runwayReady = false;
   }

   public boolean hasTakeoffPoint() {
      return this.takeoffPointCaptured;
   }

   /**
    * Recall needs a living aircraft in GROUND mode for which the m_46855_ check on its box fails.
    * It also needs either a result from the query on its box lowered by 0.12, or a deck point
    * within 0.75 below or 0.4 above it.
    */
   public boolean canBeRecalledToReserve() {
      return this.m_6084_()
         && this.getFlightMode() == FlightMode.GROUND
         && !this.m_9236_().m_46855_(this.m_20191_())
         && (
            this.m_9236_().m_186434_(this, this.m_20191_().m_82386_(0.0, -0.12, 0.0)).iterator().hasNext()
               || this.deckAt(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.75, 0.4) != null
         );
   }

   /**
    * Resets the aircraft fully for deployment from reserve. The current spot, or the deck under
    * it, becomes both the takeoff and the return point, and all orders, formation and bombing
    * state, inputs, render state and fall distance for it and its passengers are cleared.
    */
   public void prepareReserveDeployment() {
      this.cancelDefaultBombingCycle();
      this.bombingMission = null;
      this.bombingFlightBatch = null;
      this.resetGroundState();
      this.captureTakeoffPoint();
      this.returnOrder = false;
      this.parkedAfterReturn = false;
      this.returnX = this.takeoffX;
      this.returnY = this.takeoffY;
      this.returnZ = this.takeoffZ;
      this.returnPointCaptured = true;
      this.returnDeck = this.takeoffDeck;
      this.runwayDeck = null;
      this.nextRunwaySearch = 0L;
      this.flightNavigationStatus = "";
      this.npcFlightOrder = false;
      this.npcAttackOrder = false;
      this.formationBombingAllowed = true;
      this.npcTargetX = this.m_20185_();
      this.npcTargetY = this.m_20186_();
      this.npcTargetZ = this.m_20189_();
      this.npcEgressTicks = 0;
      this.npcAttackCooldown = 0;
      this.npcDiveTicks = 0;
      this.takeoffStartY = this.m_20186_();
      this.npcCruiseSpeed = 0.55;
      this.runwayHeading = this.m_146908_();
      this.npcEgressHeading = this.m_146908_();
      this.clearInput();
      this.actionPress = false;
      this.f_19804_.m_135381_(GEAR, 0.0F);
      this.f_19804_.m_135381_(PROP, 0.0F);
      this.f_19860_ = 0.0F;
      this.renderGear = 0.0F;
      this.previousGear = 0.0F;
      this.renderProp = 0.0F;
      this.previousProp = 0.0F;
      this.previousRoll = this.renderRoll = 0.0;
      this.renderInit = false;
      this.m_183634_();
      this.m_6853_(true);

      for (Entity passenger : this.m_20197_()) {
         passenger.m_183634_();
         passenger.m_20256_(Vec3.f_82478_);
      }
   }

   /**
    * Checks 36 blocks of runway, which leaves 4 blocks of slack over the 32-block run that
    * triggers takeoff.
    */
   public boolean hasDeploymentRunway(float yaw) {
      return this.runwayClear(yaw, 36.0);
   }

   /**
    * On a server the takeoff deck is resolved again so the returned point follows the ship. If the
    * deck cannot be resolved, the last stored coordinates are returned unchanged.
    */
   public Vec3 getTakeoffPoint() {
      if (this.takeoffDeck != null && this.m_9236_() instanceof ServerLevel sl) {
         WorldWarVsCompat.resolveAircraftDeck(sl, this.takeoffDeck).ifPresent(deck -> {
            this.takeoffDeck = deck;
            this.takeoffX = deck.worldPos().f_82479_;
            this.takeoffY = deck.worldPos().f_82480_;
            this.takeoffZ = deck.worldPos().f_82481_;
         });
      }

      return new Vec3(this.takeoffX, this.takeoffY, this.takeoffZ);
   }

   /**
    * Refreshes the return point first, so a return deck on a moving ship is reported where it is
    * now.
    */
   public Vec3 getReturnPoint() {
      this.refreshReturnPoint();
      return new Vec3(this.returnX, this.returnY, this.returnZ);
   }

   public String getFlightNavigationStatus() {
      return this.flightNavigationStatus;
   }

   /**
    * Counts as returning in RETURNING or LANDING mode, or when a return order is active and the
    * aircraft is anywhere but the ground.
    */
   public boolean isReturning() {
      return this.getFlightMode() == FlightMode.RETURNING
         || this.getFlightMode() == FlightMode.LANDING
         || this.returnOrder && this.getFlightMode() != FlightMode.GROUND;
   }

   /**
    * True only after a return order has ended with the aircraft on the ground. It stays true until
    * an order clears returnOrder.
    */
   public boolean hasReturnedToBase() {
      return this.returnOrder && this.getFlightMode() == FlightMode.GROUND;
   }

   public void requestReturnToBase() {
      this.requestReturnToBase(null);
   }

   /**
    * With a target, that point becomes the return point, and a deck within 1.2 blocks above or
    * below it is anchored. Without one, the takeoff point is reused, and the call is ignored if no
    * takeoff point was ever captured. Airborne aircraft switch to RETURNING right away. Grounded
    * ones lose runwayReady and runup, so tickNpcPilot keeps them parked instead of taking off.
    */
   public void requestReturnToBase(@Nullable Vec3 target) {
      if (target != null) {
         this.returnX = target.f_82479_;
         this.returnY = target.f_82480_;
         this.returnZ = target.f_82481_;
         this.returnPointCaptured = true;
         this.returnDeck = this.deckAt(target.f_82479_, target.f_82480_, target.f_82481_, 1.2, 1.2);
      } else {
         if (!this.takeoffPointCaptured) {
            return;
         }

         Vec3 takeoff = this.getTakeoffPoint();
         this.returnX = takeoff.f_82479_;
         this.returnY = takeoff.f_82480_;
         this.returnZ = takeoff.f_82481_;
         this.returnPointCaptured = true;
         this.returnDeck = this.takeoffDeck;
      }

      this.cancelDefaultBombingCycle();
      this.returnOrder = true;
      this.npcFlightOrder = true;
      this.npcAttackOrder = false;
      // Resolves the deck so the NPC target written below uses the deck's current position.
      this.refreshReturnPoint();
      this.parkedAfterReturn = false;
      this.npcTargetX = this.returnX;
      this.npcTargetY = this.returnY;
      this.npcTargetZ = this.returnZ;
      this.npcEgressTicks = 0;
      this.npcAttackCooldown = 0;
      this.actionPress = false;
      if (this.getFlightMode() == FlightMode.GROUND) {
         this.runwayReady = false;
         this.runup = 0.0;
      } else {
         this.mode(FlightMode.RETURNING);
      }
   }

   /**
    * A null destination is treated as a request to stop flying.
    */
   public void setNpcFlightOrder(Vec3 destination, boolean attack) {
      if (destination == null) {
         this.stopNpcFlight();
         return;
      }

      // A non-attack order back to the spot it is already parked at just releases the aircraft.
      if (this.parkedAfterReturn && !attack && Math.abs(this.returnX - destination.f_82479_) <= 1.5 && Math.abs(this.returnZ - destination.f_82481_) <= 1.5) {
         this.npcFlightOrder = false;
         this.npcAttackOrder = false;
         this.returnOrder = false;
         this.actionPress = false;
         this.clearInput();
         return;
      }

      // Snapshot of the previous order, used to tell a new route from a small update of the same
      // one.
      boolean hadOrder = this.npcFlightOrder;
      boolean previousAttack = this.npcAttackOrder;
      double previousTargetX = this.npcTargetX;
      double previousTargetZ = this.npcTargetZ;
      // An order that matches the current one within 0.25 blocks on every axis, with the same
      // attack flag, is treated as a repeat.
      boolean sameOrder = this.npcFlightOrder
         && this.npcAttackOrder == attack
         && Math.abs(this.npcTargetX - destination.f_82479_) < 0.25
         && Math.abs(this.npcTargetY - destination.f_82480_) < 0.25
         && Math.abs(this.npcTargetZ - destination.f_82481_) < 0.25;
      this.npcFlightOrder = true;
      this.npcAttackOrder = attack;
      // A non-attack order more than 1 block from the return point, on X or Z, ends the return. An
      // attack order always ends it.
      if (!attack && this.returnOrder && (Math.abs(this.returnX - destination.f_82479_) > 1.0 || Math.abs(this.returnZ - destination.f_82481_) > 1.0)) {
         this.returnOrder = false;
      } else if (attack) {
         this.returnOrder = false;
      }

      if (attack || Math.abs(this.returnX - destination.f_82479_) > 1.0 || Math.abs(this.returnZ - destination.f_82481_) > 1.0) {
         this.parkedAfterReturn = false;
      }

      this.npcTargetX = destination.f_82479_;
      this.npcTargetY = destination.f_82480_;
      this.npcTargetZ = destination.f_82481_;
      // A route change is a new order, a switch between attack and transit, or a target jump of
      // more than 12 blocks on X or Z. For example, a move of 12.5 on X counts, while a slot
      // drifting a few blocks each tick does not, so a running bombing cycle keeps going.
      boolean routeChanged = !sameOrder
         && (
            !hadOrder
               || previousAttack != attack
               || Math.abs(previousTargetX - destination.f_82479_) > 12.0
               || Math.abs(previousTargetZ - destination.f_82481_) > 12.0
         );
      if (routeChanged) {
         // The bombing cycle is only cancelled on an attack or transit switch, or on an attack
         // order without a fixed mission, where the target itself defines the bomb point.
         if (previousAttack != attack || attack && this.bombingMission == null) {
            this.cancelDefaultBombingCycle();
         }

         this.npcDiveTicks = 0;
      }

      // The first order given while grounded records the takeoff point. It is also used as the
      // return point if none was set explicitly.
      if (!this.takeoffPointCaptured && this.getFlightMode() == FlightMode.GROUND) {
         this.captureTakeoffPoint();
         if (!this.returnPointCaptured) {
            this.returnX = this.takeoffX;
            this.returnY = this.takeoffY;
            this.returnZ = this.takeoffZ;
            this.returnDeck = this.takeoffDeck;
         }
      }
   }

   public boolean hasNpcFlightOrder() {
      return this.npcFlightOrder;
   }

   public boolean isNpcAttackOrder() {
      return this.npcFlightOrder && this.npcAttackOrder;
   }

   public Vec3 getNpcFlightTarget() {
      return new Vec3(this.npcTargetX, this.npcTargetY, this.npcTargetZ);
   }

   public String getAircraftKind() {
      return "bomber";
   }

   public String getAircraftStatus() {
      return "";
   }

   /**
    * A non-finite target is treated as no mission. The bombing cycle is cancelled when a mission
    * appears or disappears, or when it moves more than 0.1 blocks, which is a squared distance
    * above 0.01.
    */
   public void setAttackMission(@Nullable Vec3 target, UUID entityId, float heading) {
      if (target != null && !Double.isFinite(target.m_82556_())) {
         target = null;
      }

      if (this.bombingMission == null ? target != null : target == null || this.bombingMission.m_82557_(target) > 0.01) {
         this.cancelDefaultBombingCycle();
      }

      this.bombingMission = target;
   }

   /**
    * A new batch id cancels any running bombing cycle. Size is clamped to at least 1 and the slot
    * index to at least 0.
    */
   public void setFlightGroup(UUID batch, int slotIndex, int size, Vec3 offset) {
      if (!Objects.equals(this.bombingFlightBatch, batch)) {
         this.cancelDefaultBombingCycle();
      }

      this.bombingFlightBatch = batch;
      this.flightSize = Math.max(1, size);
      this.flightIndex = Math.max(0, slotIndex);
   }

   /**
    * Hooks that can be overridden. When usesDefaultBombingCycle returns false,
    * cancelDefaultBombingCycle does nothing, and tickNpcPilot stops after altitude and landing
    * control without running the dive logic.
    */
   protected boolean usesDefaultBombingCycle() {
      return true;
   }

   protected boolean isFormationBombingAllowed() {
      return this.formationBombingAllowed;
   }

   protected double flightVerticalVelocity(FlightMode mode, double suggested) {
      return suggested;
   }

   /**
    * From FLIGHT, starts a dive and records the current altitude for recovery. Under an attack
    * order it also opens a new bombing round that wingmen can follow. From DIVING, releases a bomb
    * and starts recovering. In any other mode the press is ignored.
    */
   protected void handleFlightAction(FlightMode mode) {
      if (mode == FlightMode.FLIGHT) {
         this.recoveryAltitude = this.m_20186_();
         this.npcDiveTicks = 0;
         this.mode(FlightMode.DIVING);
         if (this.isNpcAttackOrder()) {
            this.bombingRunSerial++;
            LOG.info(
               "[airstrike] bomber {} slot {} beginning round {}",
               this.m_20148_(),
               this.flightIndex,
               this.bombingRunSerial
            );
         }
      } else if (mode == FlightMode.DIVING) {
         this.dropBomb();
         this.mode(FlightMode.RECOVERING);
      }
   }

   /**
    * A target qualifies only if it is alive, is not the driver, and does not pass the m_20367_
    * check. An NPC pilot must also be allowed to harm it, and it must be within 160 blocks, since
    * 25600 is 160 squared.
    */
   public boolean canBombTarget(LivingEntity target) {
      if (target != null && target.m_6084_() && target != this.m_6688_() && !this.m_20367_(target)) {
         return this.m_146895_() instanceof PlayerOwnedNpcEntity pilot && !NpcTargeting.canHarm(pilot, target)
            ? false
            : this.m_20280_(target) <= 25600.0;
      } else {
         return false;
      }
   }

   /**
    * Moves the destination but keeps the current attack flag.
    */
   public void driveByNpc(Vec3 destination) {
      this.setNpcFlightOrder(destination, this.npcAttackOrder);
   }

   /**
    * Queues a dive for the next airborne tick only in level flight under an active attack order,
    * with formation bombing allowed and no cooldown or egress running.
    */
   public void requestBombRun() {
      if (this.formationBombingAllowed
         && this.npcFlightOrder
         && this.npcAttackOrder
         && this.getFlightMode() == FlightMode.FLIGHT
         && this.npcAttackCooldown <= 0
         && this.npcEgressTicks <= 0) {
         this.actionPress = true;
      }
   }

   public void setFormationBombingAllowed(boolean allowed) {
      this.formationBombingAllowed = allowed;
   }

   /**
    * A leader is only accepted if it is another living bomber of the same kind in the same level.
    * Otherwise assignedLeader is cleared.
    */
   public void syncFormationCycle(BomberEntity leader) {
      boolean wingman = leader != null
         && leader != this
         && leader.m_6084_()
         && leader.m_9236_() == this.m_9236_()
         && this.getAircraftKind().equals(leader.getAircraftKind());
      this.assignedLeader = wingman ? leader : null;
      // A wingman copies a round only if both aircraft use the default cycle, both are attacking
      // and neither is returning. They must also share a batch and the same mission within 0.1
      // blocks, or both have none, and the leader must have started at least one round and still
      // be busy in it.
      if (wingman
         && this.usesDefaultBombingCycle()
         && leader.usesDefaultBombingCycle()
         && this.isNpcAttackOrder()
         && leader.isNpcAttackOrder()
         && !this.isReturning()
         && !leader.isReturning()
         && Objects.equals(this.bombingFlightBatch, leader.bombingFlightBatch)
         && (this.bombingMission == null ? leader.bombingMission == null : leader.bombingMission != null && !(this.bombingMission.m_82557_(leader.bombingMission) > 0.01))
         && leader.bombingRunSerial > 0L
         && leader.isBombingCycleBusy()
      ) {
         // Follow each of the leader's bombing rounds only once.
         if (!leader.m_20148_().equals(this.followedBombingLeader) || this.followedBombingSerial != leader.bombingRunSerial) {
            // If the wingman is not yet free to dive, the round is not marked as followed, so a
            // later tick can still join while the leader is busy.
            if (this.getFlightMode() == FlightMode.FLIGHT && this.npcAttackCooldown <= 0 && this.npcEgressTicks <= 0) {
               this.followedBombingLeader = leader.m_20148_();
               this.followedBombingSerial = leader.bombingRunSerial;
               this.actionPress = true;
               this.npcDiveTicks = 0;
            }
         }
      }
   }

   /**
    * Aborts the bombing cycle: a dive or recovery drops back to level flight, cooldowns and follow
    * markers reset, and the obstacle cache is invalidated so the next target is scanned fresh.
    */
   private void cancelDefaultBombingCycle() {
      if (this.usesDefaultBombingCycle()) {
         this.actionPress = false;
         this.npcEgressTicks = 0;
         this.npcAttackCooldown = 0;
         this.npcDiveTicks = 0;
         this.followedBombingLeader = null;
         this.followedBombingSerial = 0L;
         if (this.isDiving() || this.isRecovering()) {
            this.mode(FlightMode.FLIGHT);
         }

         this.obstacleSampledAt = Long.MIN_VALUE;
         this.obstacleTop = Double.NaN;
      }
   }

   /**
    * Busy covers the dive, the climb back, and the egress and cooldown that follow a release.
    */
   public boolean isBombingCycleBusy() {
      return this.getFlightMode() == FlightMode.DIVING || this.getFlightMode() == FlightMode.RECOVERING || this.npcAttackCooldown > 0 || this.npcEgressTicks > 0;
   }

   /**
    * Ends every order and forgets all leader references. A grounded aircraft is also reset to
    * rest, while an airborne one keeps its mode until the motion tick handles the lost order.
    */
   public void stopNpcFlight() {
      this.cancelDefaultBombingCycle();
      this.bombingMission = null;
      this.npcFlightOrder = false;
      this.npcAttackOrder = false;
      this.npcDiveTicks = 0;
      this.npcEgressTicks = 0;
      this.npcAttackCooldown = 0;
      this.returnOrder = false;
      this.flightNavigationStatus = "";
      this.actionPress = false;
      this.clearInput();
      this.stationLeader = null;
      this.assignedLeader = null;
      this.stationLeaderId = null;
      if (this.getFlightMode() == FlightMode.GROUND) {
         this.resetGroundState();
      }
   }

   /**
    * Input is accepted only from the living player driving the aircraft who passes the m_5833_ and
    * menu field checks. Only a rising edge of the held action sets actionPress, so holding the key
    * triggers one action.
    */
   public void acceptFlightInput(ServerPlayer player, int forward, int turn, int vertical, boolean held) {
      if (player == this.m_6688_() && player.m_6084_() && !player.m_5833_() && player.f_36096_ == player.f_36095_ && this.m_6084_()) {
         // Calls the gun base with empty input. Flight controls are kept in this class's own
         // fields.
         super.acceptInput(player, 0, 0, false);
         this.forwardInput = Mth.m_14045_(forward, -1, 1);
         this.turnInput = Mth.m_14045_(turn, -1, 1);
         this.verticalInput = Mth.m_14045_(vertical, -1, 1);
         if (held && !this.actionHeld) {
            this.actionPress = true;
         }

         this.actionHeld = held;
         this.lastFlightInput = this.m_9236_().m_46467_();
      }
   }

   /**
    * Also resets lastFlightInput to the sentinel, so a player is no longer counted as in control
    * until new input arrives.
    */
   @Override
   public void clearInput() {
      this.verticalInput = 0;
      this.turnInput = 0;
      this.forwardInput = 0;
      this.actionHeld = false;
      this.lastFlightInput = Long.MIN_VALUE;
      this.turnCommandDegrees = Float.NaN;
   }

   /**
    * On the client, only interpolates toward the last received position. On the server, resolves
    * who is in control, runs the NPC autopilot, and then applies ground or air physics for the
    * current FlightMode.
    */
   @Override
   protected void updateVehicleMotion() {
      if (this.m_9236_().f_46443_) {
         // Moves a fraction of 1/steps of the remaining gap each tick. For example, with 3 steps
         // it moves a third, then half, then all of what is left, so it arrives after 3 ticks.
         if (this.interpolationSteps > 0) {
            double fraction = 1.0 / this.interpolationSteps;
            this.m_6034_(
               Mth.m_14139_(fraction, this.m_20185_(), this.targetX), Mth.m_14139_(fraction, this.m_20186_(), this.targetY), Mth.m_14139_(fraction, this.m_20189_(), this.targetZ)
            );
            this.m_146922_(this.m_146908_() + Mth.m_14177_(this.targetYaw - this.m_146908_()) * (float)fraction);
            this.m_146926_(this.m_146909_() + Mth.m_14177_(this.targetPitch - this.m_146909_()) * (float)fraction);
            this.interpolationSteps--;
         }
      } else {
         if (this.isFlying()) {
            WorldWarVsCompat.detachAircraftFromDeck(this);
         }

         // Player input counts only while fresh packets keep arriving.
         boolean control = this.m_6688_() instanceof ServerPlayer player
            && (
               player.m_6084_()
                  && !player.m_5833_()
                  && player.f_36096_ == player.f_36095_
                  && this.lastFlightInput != Long.MIN_VALUE
                  && this.m_9236_().m_46467_() - this.lastFlightInput <= 5L
            );
         // NPC control needs a living ArmySoldierEntity as driver and an active flight order.
         boolean npcControl = this.m_6688_() instanceof ArmySoldierEntity army && (army.m_6084_() && this.npcFlightOrder);
         // An order with nobody able to carry it out is dropped. An airborne aircraft is sent into
         // LANDING so it comes down instead of flying on.
         if (this.npcFlightOrder && !npcControl && !control) {
            this.cancelDefaultBombingCycle();
            this.npcFlightOrder = false;
            this.npcAttackOrder = false;
            this.returnOrder = false;
            this.actionPress = false;
            this.clearInput();
            if (this.getFlightMode() != FlightMode.GROUND) {
               this.mode(FlightMode.LANDING);
            }
         }

         if (npcControl) {
            // A return in the air is handled entirely by tickNpcReturn, which does its own
            // movement, so the rest of the tick is skipped.
            if (this.returnOrder && this.getFlightMode() != FlightMode.GROUND) {
               this.tickNpcReturn();
               return;
            }

            this.tickNpcPilot();
         }

         // Clears accumulated fall distance during the descent so the aircraft and its riders do
         // not take fall damage on touchdown.
         if (this.getFlightMode() == FlightMode.RETURNING || this.getFlightMode() == FlightMode.LANDING) {
            this.m_183634_();

            for (Entity passenger : this.m_20197_()) {
               passenger.m_183634_();
            }
         }

         if (!control && !npcControl) {
            this.verticalInput = 0;
            this.turnInput = 0;
            this.forwardInput = 0;
            this.actionHeld = false;
         }

         // Counts consecutive colliding ticks in the phases where the aircraft should be moving
         // freely. Takeoff and the return phases are left out.
         FlightMode stuckMode = this.getFlightMode();
         if (this.f_19862_
            && stuckMode != FlightMode.GROUND
            && stuckMode != FlightMode.TAKING_OFF
            && stuckMode != FlightMode.RETURNING
            && stuckMode != FlightMode.LANDING) {
            this.stuckTicks++;
         } else {
            this.stuckTicks = 0;
         }

         // When stuck, an NPC is given an egress on its current heading and a cooldown before
         // bombing again. A dive is ended by switching to recovery.
         if (this.stuckTicks > STUCK_LIMIT) {
            this.stuckTicks = 0;
            if (this.npcFlightOrder) {
               this.npcAttackCooldown = Math.max(this.npcAttackCooldown, 160);
               this.npcEgressTicks = Math.max(this.npcEgressTicks, 60);
               this.npcEgressHeading = Mth.m_14177_(this.m_146908_());
            }

            if (this.getFlightMode() == FlightMode.DIVING) {
               this.mode(FlightMode.RECOVERING);
            }
         }

         if (this.getFlightMode() == FlightMode.GROUND) {
            // A player rolling forward gets a runway check every 10 ticks until one passes, and
            // the heading that passed is remembered.
            if (control && this.forwardInput > 0 && !this.runwayReady && this.f_19797_ % 10 == 0) {
               this.runwayReady = this.hasDeploymentRunway(this.m_146908_());
               if (this.runwayReady) {
                  this.rememberRunway(this.m_146908_());
               }
            }

            // A parked NPC aircraft is held still and skips the rest of the tick.
            if (this.parkedAfterReturn && this.m_6688_() instanceof ArmySoldierEntity) {
               this.actionPress = false;
               this.verticalInput = 0;
               this.turnInput = 0;
               this.forwardInput = 0;
               this.speed = 0.0;
               this.runup = 0.0;
               this.m_146926_(0.0F);
               this.f_19804_.m_135381_(ROLL, 0.0F);
               this.m_20256_(Vec3.f_82478_);
               this.m_20242_(false);
               return;
            }

            if (npcControl && this.forwardInput <= 0) {
               this.speed = 0.0;
               this.runup = 0.0;
            }

            // The remaining runway is checked again every 10 ticks and at the start of a run. Only
            // the distance still needed is checked, with 2 blocks minimum: at runup 20, 16 blocks
            // ahead are checked.
            if (this.runwayReady && this.forwardInput > 0 && (this.f_19797_ % 10 == 0 || this.runup < 0.01)) {
               if (!this.runwayClear(this.m_146908_(), Math.max(2.0, 36.0 - this.runup))) {
                  this.runwayReady = false;
                  this.runup = 0.0;
                  this.speed = 0.0;
                  if (npcControl) {
                     this.forwardInput = 0;
                     this.turnInput = 0;
                  }

                  this.flightNavigationStatus = "等待可用跑道";
               }
            }

            // The deck point found here also counts as support below when computing ground gravity
            // further down.
            AircraftDeckPoint supportDeck = this.deckAt(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.8, 0.4);
            // An NPC on a deck does not roll forward unless the next 1.5 blocks are clear.
            if (npcControl && supportDeck != null && this.forwardInput > 0 && !this.runwayClear(this.m_146908_(), 1.5)) {
               this.runwayReady = false;
               this.runup = 0.0;
               this.speed = 0.0;
               this.forwardInput = 0;
               this.turnInput = 0;
               this.flightNavigationStatus = "甲板前方不可通行";
            }

            this.actionPress = false;
            this.m_20242_(false);
            this.m_146926_(0.0F);
            // Speed moves toward the target by at most +0.02 or -0.03 per tick. From rest it
            // reaches the 0.35 roll speed in about 18 ticks.
            double targetSpeed = this.forwardInput > 0 ? 0.35 : (this.forwardInput < 0 ? -0.18 : 0.0);
            this.speed = this.speed + Mth.m_14008_(targetSpeed - this.speed, -0.03, 0.02);
            if (Math.abs(this.speed) < 0.01 && this.forwardInput == 0) {
               this.speed = 0.0;
            }

            float yaw = this.m_146908_();
            if (this.turnInput != 0) {
               // Turning at 2.2 degrees per tick, with the direction flipped when rolling
               // backwards, as a steered vehicle does.
               this.m_146922_(Mth.m_14177_(yaw + this.turnInput * 2.2F * (this.speed < 0.0 ? -1 : 1)));
            }

            double ox = this.m_20185_();
            double oz = this.m_20189_();
            // A small constant push down while supported. Otherwise downward motion grows by 0.08
            // per tick up to 0.8.
            double gy = this.m_20096_() || supportDeck != null ? -0.04 : Math.max(-0.8, this.m_20184_().f_82480_ - 0.08);
            this.m_6478_(MoverType.SELF, new Vec3(-Math.sin(Math.toRadians(this.m_146908_())) * this.speed, gy, Math.cos(Math.toRadians(this.m_146908_())) * this.speed));
            this.m_20334_(0.0, this.m_20096_() || supportDeck != null ? 0.0 : gy * 0.98, 0.0);
            double dx = this.m_20185_() - ox;
            double dz = this.m_20189_() - oz;
            // Only forward progress along the runway heading counts toward the takeoff run.
            if (this.forwardInput <= 0 || this.speed <= 0.05 || !this.runwayReady) {
               if (this.forwardInput <= 0 || this.speed <= 0.01) {
                  this.runup = 0.0;
               }
            } else {
               double r = Math.toRadians(this.m_146908_());
               this.runup = this.runup + Math.max(0.0, -Math.sin(r) * dx + Math.cos(r) * dz);
            }

            // After 32 blocks of straight run on a clear runway the aircraft lifts off: it stops
            // using gravity, leaves the deck, and climbs at 0.18.
            if (this.runup >= 32.0 && this.runwayReady) {
               this.mode(FlightMode.TAKING_OFF);
               this.takeoffStartY = this.m_20186_();
               this.m_20242_(true);
               WorldWarVsCompat.detachAircraftFromDeck(this);
               this.m_20256_(new Vec3(this.m_20184_().f_82479_, 0.18, this.m_20184_().f_82481_));
               this.flightNavigationStatus = "起飞爬升";
            }
         } else {
            this.m_20242_(true);
            // An autopilot turn command takes priority. Otherwise the player's turn input is
            // scaled by turnRateDegrees.
            float turn = Float.isFinite(this.turnCommandDegrees) ? this.turnCommandDegrees : this.turnInput * this.turnRateDegrees();
            if (turn != 0.0F) {
               this.m_146922_(Mth.m_14177_(this.m_146908_() + turn));
            }

            // Without a bank request, a turn input of 1 banks to -18 degrees. The synced roll
            // eases toward it by 25% per tick while turning and by 18% otherwise.
            float bank = Float.isFinite(this.bankRequest) ? this.bankRequest : (this.turnInput != 0 ? -this.turnInput * 18.0F : 0.0F);
            this.f_19804_.m_135381_(ROLL, Mth.m_14179_(this.turnInput != 0 ? 0.25F : 0.18F, this.f_19804_.m_135370_(ROLL), bank));
            FlightMode mode = this.getFlightMode();
            // Takeoff ends and level flight begins once the aircraft is more than 1 block above
            // where the run left the ground.
            if (mode == FlightMode.TAKING_OFF && this.m_20186_() > this.takeoffStartY + 1.0) {
               this.mode(FlightMode.FLIGHT);
               mode = FlightMode.FLIGHT;
            }

            // The mode is read again after the action, so a dive or recovery started here takes
            // effect in this same tick.
            if (this.actionPress) {
               this.actionPress = false;
               this.handleFlightAction(mode);
               mode = this.getFlightMode();
            }

            // Vertical speed per mode: climb 0.18, dive -0.5, recover 0.32, a descent in LANDING
            // and RETURNING, input-driven in FLIGHT, and a slow sink of -0.08 otherwise when
            // nobody controls it.
            double vy = 0.0;
            if (mode == FlightMode.TAKING_OFF) {
               vy = 0.18;
            } else if (mode == FlightMode.DIVING) {
               vy = -0.5;
            } else if (mode == FlightMode.RECOVERING) {
               vy = 0.32;
               // Recovery ends at exactly the recorded dive altitude, which gives each bombing
               // pass the same cruise height.
               if (this.m_20186_() >= this.recoveryAltitude) {
                  this.m_6034_(this.m_20185_(), this.recoveryAltitude, this.m_20189_());
                  this.mode(FlightMode.FLIGHT);
               }
            } else if (mode == FlightMode.LANDING) {
               LivingEntity landingPilot = this.m_6688_();
               // With no living pilot, the forward speed is zeroed so the aircraft comes down in
               // place.
               if (landingPilot == null || !landingPilot.m_6084_()) {
                  this.speed = 0.0;
               }

               // Over unloaded terrain, or when no valid surface is found near the world's minimum
               // height, the aircraft levels off and slows by 0.08 per tick instead of descending
               // blindly.
               if (!this.surfaceLoaded(this.m_20185_(), this.m_20189_())) {
                  vy = 0.0;
                  this.speed = Math.max(0.0, this.speed - 0.08);
               } else {
                  double gy = this.surfaceY(this.m_20185_(), this.m_20189_());
                  if (!Double.isFinite(gy) || gy < this.m_9236_().m_141937_() + 1.0) {
                     vy = 0.0;
                     this.speed = Math.max(0.0, this.speed - 0.08);
                  } else {
                     vy = -0.2;
                     // Touchdown happens within 0.45 of the surface: the aircraft snaps onto it,
                     // refits its box, comes to rest, and is marked parked.
                     if (this.m_20186_() <= gy + 0.45) {
                        this.m_6034_(this.m_20185_(), gy, this.m_20189_());
                        this.m_20011_(this.m_142242_());
                        this.mode(FlightMode.GROUND);
                        this.m_20242_(false);
                        this.m_146926_(0.0F);
                        this.f_19804_.m_135381_(ROLL, 0.0F);
                        this.m_20256_(Vec3.f_82478_);
                        this.verticalInput = 0;
                        this.turnInput = 0;
                        this.forwardInput = 0;
                        this.actionHeld = false;
                        this.actionPress = false;
                        this.speed = 0.0;
                        this.runup = 0.0;
                        this.parkedAfterReturn = true;
                        this.m_20256_(Vec3.f_82478_);
                        return;
                     }
                  }
               }
            } else if (mode == FlightMode.RETURNING) {
               double gy = this.surfaceY(this.m_20185_(), this.m_20189_());
               if (!this.surfaceLoaded(this.m_20185_(), this.m_20189_())) {
                  vy = 0.0;
                  this.speed = Math.max(0.0, this.speed - 0.08);
               } else {
                  // Descends at -0.12 while more than 5 blocks above the surface, and at -0.22
                  // once lower.
                  vy = this.m_20186_() > gy + 5.0 ? -0.12 : -0.22;
               }
            } else if (mode == FlightMode.FLIGHT) {
               vy = this.verticalInput * 0.28;
            } else if (!control) {
               vy = -0.08;
            }

            // Subclasses can reshape the vertical speed before it is applied.
            vy = this.flightVerticalVelocity(mode, vy);
            double targetSpeed = this.airSpeedTarget(mode);
            // Air speed changes by at most +0.035 or -0.045 per tick toward the mode's target.
            this.speed = this.speed + Mth.m_14008_(targetSpeed - this.speed, -0.045, 0.035);
            double yaw = Math.toRadians(this.m_146908_());
            // Pitch follows vertical speed: a dive at -0.5 gives a pitch of 17.5, and the takeoff
            // climb gives -6.3.
            this.m_146926_((float)(-vy * 35.0));
            this.m_6478_(MoverType.SELF, new Vec3(-Math.sin(yaw) * this.speed, vy, Math.cos(yaw) * this.speed));
            // The propeller angle grows by 30 times the speed per tick, and the gear eases 10% per
            // tick toward its target.
            this.f_19804_.m_135381_(PROP, this.f_19804_.m_135370_(PROP) + (float)(this.speed * 30.0));
            this.f_19804_.m_135381_(GEAR, Mth.m_14179_(0.1F, this.f_19804_.m_135370_(GEAR), mode == FlightMode.GROUND ? 0.0F : 1.0F));
            // Touching ground in any other airborne mode counts as a landing and returns the
            // aircraft to GROUND with runup reset.
            if (this.m_20096_() && this.getFlightMode() != FlightMode.TAKING_OFF && this.getFlightMode() != FlightMode.RETURNING && this.getFlightMode() != FlightMode.LANDING) {
               this.mode(FlightMode.GROUND);
               this.m_20242_(false);
               this.m_146926_(0.0F);
               this.runup = 0.0;
            }
         }
      }
   }

   /**
    * Turns the current order into input fields for updateVehicleMotion. In the air it steers
    * toward the slot or target, holds an altitude band, and runs the dive, release and egress
    * cycle. On the ground it finds and aligns to a runway.
    */
   protected void tickNpcPilot() {
      this.turnCommandDegrees = Float.NaN;
      if (this.npcFlightOrder) {
         if (this.getFlightMode() != FlightMode.GROUND && this.getFlightMode() != FlightMode.TAKING_OFF) {
            this.flightNavigationStatus = "";
         }

         // Resolved every tick so a leader that dies or unloads is dropped at once.
         this.refreshStationLeader();
         double dx = this.npcTargetX - this.m_20185_();
         double dz = this.npcTargetZ - this.m_20189_();
         if (!Double.isFinite(this.previousTargetX)) {
            this.previousTargetX = this.npcTargetX;
            this.previousTargetZ = this.npcTargetZ;
         }

         // The per-tick movement of the assigned slot gives its course and speed.
         double slotVx = this.npcTargetX - this.previousTargetX;
         double slotVz = this.npcTargetZ - this.previousTargetZ;
         this.previousTargetX = this.npcTargetX;
         this.previousTargetZ = this.npcTargetZ;
         double slotSpeed = Math.sqrt(slotVx * slotVx + slotVz * slotVz);
         this.slotCourseX = slotVx;
         this.slotCourseZ = slotVz;
         this.slotCourseSpeed = slotSpeed;
         // Aims ahead of the slot by its per-tick movement times STATION_LEAD. For example, a slot
         // moving 0.5 blocks per tick on Z puts the aim 10 blocks past it.
         double aimX = this.npcTargetX + slotVx * STATION_LEAD;
         double aimZ = this.npcTargetZ + slotVz * STATION_LEAD;
         float desired = (float)Math.toDegrees(Math.atan2(-(aimX - this.m_20185_()), aimZ - this.m_20189_()));
         // While returning in level flight the aircraft steers straight at the return point
         // instead.
         if (this.returnOrder && (this.getFlightMode() == FlightMode.RETURNING || this.getFlightMode() == FlightMode.FLIGHT)) {
            desired = (float)Math.toDegrees(Math.atan2(-(this.returnX - this.m_20185_()), this.returnZ - this.m_20189_()));
         }

         // During egress the heading saved at release overrides steering, except on a return.
         if (this.npcEgressTicks > 0 && !this.returnOrder) {
            desired = this.npcEgressHeading;
         }

         // The leader's yaw is the reference when a leader is present, and its change since the
         // last tick becomes leaderRate. Otherwise the slot's own course is used when it moves
         // faster than 0.01 per tick.
         float referenceYaw = Float.NaN;
         float leaderRate = 0.0F;
         if (this.stationLeader != null && this.stationLeader != this && this.stationLeader.m_6084_()) {
            referenceYaw = this.stationLeader.m_146908_();
            if (Float.isFinite(this.previousLeaderYaw)) {
               leaderRate = Mth.m_14177_(referenceYaw - this.previousLeaderYaw);
            }

            this.previousLeaderYaw = referenceYaw;
         } else {
            this.previousLeaderYaw = Float.NaN;
            if (slotSpeed > 0.01) {
               referenceYaw = (float)Math.toDegrees(Math.atan2(-slotVx, slotVz));
            }
         }

         float error;
         if (Float.isFinite(referenceYaw) && !this.returnOrder && this.npcEgressTicks <= 0) {
            // Hold the reference heading and crab toward the slot to remove sideways drift.
            double heading = Math.toRadians(referenceYaw);
            // sideError is the slot offset along the axis perpendicular to the reference heading.
            // An offset of 22, equal to STATION_AIM, gives a 45-degree crab, and the crab is
            // limited to 60 degrees.
            double sideError = dx * Math.cos(heading) + dz * Math.sin(heading);
            float crab = (float)(-Math.toDegrees(Math.atan2(sideError, STATION_AIM)));
            desired = Mth.m_14177_(referenceYaw + Mth.m_14036_(crab, -60.0F, 60.0F));
            error = Mth.m_14177_(desired - this.m_146908_());
         } else if (this.flightSize > 1 && this.flightIndex > 0 && !this.returnOrder && this.npcEgressTicks <= 0) {
            error = 0.0F;
         } else if (!this.returnOrder && this.npcEgressTicks <= 0 && dx * dx + dz * dz < NEAR_AIM_SQR) {
            error = 0.0F;
         } else {
            error = Mth.m_14177_(desired - this.m_146908_());
         }

         // turnInput only drives the bank animation, with a 4-degree deadband. The actual yaw
         // change comes from turnCommandDegrees.
         this.turnInput = Math.abs(error) > 4.0F ? (error > 0.0F ? 1 : -1) : 0;
         float maxTurnRate = this.turnRateDegrees();
         // A proportional turn plus the leader's turn rate, clamped to the allowed rate. For
         // example, a 10-degree error with a still leader gives 3.5, limited to 2.
         this.turnCommandDegrees = Mth.m_14036_(leaderRate + error * TURN_GAIN, -maxTurnRate, maxTurnRate);
         // During the takeoff climb the autopilot flies straight ahead at full power.
         if (this.getFlightMode() == FlightMode.TAKING_OFF) {
            this.turnInput = 0;
            this.turnCommandDegrees = 0.0F;
            this.forwardInput = 1;
            this.verticalInput = 1;
            this.flightNavigationStatus = "起飞爬升";
         } else {
            if (this.getFlightMode() != FlightMode.GROUND) {
               this.forwardInput = 1;
               // Cruise is 18 above the target but at least 26 and at most 36 above the local
               // surface. For example, with a target at 64 and surface at 70, max(82, 96) gives
               // 96, which is under the cap of 106.
               double surface = this.surfaceY(this.m_20185_(), this.m_20189_());
               double desiredY = Math.max(this.npcTargetY + 18.0, surface + 26.0);
               desiredY = Math.min(desiredY, surface + 36.0);
               // When attacking, the floor rises so the highest obstacle around the target plus
               // release clearance plus dive depth fits below. An obstacle top at 90 lifts the
               // floor to 104.
               if (this.npcAttackOrder && !this.returnOrder && this.usesDefaultBombingCycle()) {
                  double obstacle = this.targetObstacleTop();
                  if (Double.isFinite(obstacle)) {
                     desiredY = Math.max(desiredY, obstacle + RELEASE_CLEARANCE + DIVE_DEPTH);
                  }
               }

               // Climbs or descends only when more than 2 blocks off the desired height.
               this.verticalInput = Math.abs(desiredY - this.m_20186_()) > 2.0 ? (desiredY > this.m_20186_() ? 1 : -1) : 0;
               // Within 10 blocks of the return point and no more than 7 above the loaded surface,
               // a returning aircraft starts landing.
               if (this.returnOrder
                  && this.surfaceLoaded(this.m_20185_(), this.m_20189_())
                  && dx * dx + dz * dz < 100.0
                  && this.m_20186_() <= this.surfaceY(this.m_20185_(), this.m_20189_()) + 7.0) {
                  this.mode(FlightMode.LANDING);
                  this.verticalInput = -1;
               }

               if (!this.usesDefaultBombingCycle()) {
                  return;
               }

               // The fixed mission point, when set, overrides the flight target as the bomb aim.
               Vec3 bombingTarget = this.bombingMission == null ? this.getNpcFlightTarget() : this.bombingMission;
               double bombDx = bombingTarget.f_82479_ - this.m_20185_();
               double bombDz = bombingTarget.f_82481_ - this.m_20189_();
               double obstacle = this.npcAttackOrder ? this.targetObstacleTop() : Double.NaN;
               // A dive must release above the scanned obstacle plus clearance. Without obstacle
               // data, it releases at the dive depth below the altitude where the dive began.
               double releaseFloor = Double.isFinite(obstacle) ? obstacle + RELEASE_CLEARANCE : this.recoveryAltitude - DIVE_DEPTH;
               if (this.getFlightMode() == FlightMode.FLIGHT && this.formationBombingAllowed && this.npcAttackOrder && this.npcAttackCooldown <= 0 && this.npcEgressTicks <= 0) {
                  // The dive starts once the target is within the bomb lead from the expected
                  // release height, plus a 12-block margin.
                  double trigger = this.bombLead(this.m_20186_() - DIVE_DEPTH) + DIVE_TRIGGER_MARGIN;
                  // Only an aircraft without a station leader starts dives by distance. Wingmen
                  // dive through syncFormationCycle, copying the leader's rounds.
                  if (this.stationLeader == null && bombDx * bombDx + bombDz * bombDz <= trigger * trigger) {
                     this.requestBombRun();
                  }
               }

               if (this.npcAttackCooldown > 0) {
                  this.npcAttackCooldown--;
               }

               if (this.npcEgressTicks > 0) {
                  this.npcEgressTicks--;
               }

               // The dive ends with a release after 40 ticks, once the target is within the bomb
               // lead from the current height, or at the release floor, whichever comes first.
               if (this.getFlightMode() == FlightMode.DIVING) {
                  this.npcDiveTicks++;
                  double distance = Math.sqrt(bombDx * bombDx + bombDz * bombDz);
                  if (this.npcDiveTicks >= 40
                     || distance <= this.bombLead(this.m_20186_())
                     || this.m_20186_() <= Math.max(this.recoveryAltitude - DIVE_DEPTH, releaseFloor)) {
                     this.dropBomb();
                     this.mode(FlightMode.RECOVERING);
                     this.npcDiveTicks = 0;
                     // The 96-tick egress runs out before the 140-tick cooldown, so the aircraft
                     // turns back toward the target for a while before it can dive again.
                     this.npcAttackCooldown = 140;
                     this.npcEgressTicks = 96;
                     this.npcEgressHeading = Mth.m_14177_(this.m_146908_());
                  }
               }

               return;
            }

            // On the ground the autopilot steers through turnInput only.
            this.turnCommandDegrees = Float.NaN;
            // A parked aircraft, or one ordered home while already on the ground, stays where it
            // is.
            if (this.parkedAfterReturn || this.returnOrder && this.getFlightMode() == FlightMode.GROUND) {
               this.forwardInput = 0;
               this.verticalInput = 0;
               this.turnInput = 0;
               this.speed = 0.0;
               this.runup = 0.0;
               return;
            }

            // Searches for a runway at most every 20 ticks, and stays stopped until one is found.
            if (!this.runwayReady && this.m_9236_().m_46467_() >= this.nextRunwaySearch) {
               this.runwayReady = this.findRunway();
               this.nextRunwaySearch = this.m_9236_().m_46467_() + 20L;
            }

            if (!this.runwayReady) {
               this.forwardInput = 0;
               this.verticalInput = 0;
               this.turnInput = 0;
               this.speed = 0.0;
               this.runup = 0.0;
               this.flightNavigationStatus = "等待可用跑道";
               return;
            }

            // When the runway is on a deck, the deck is resolved again and the heading is
            // converted to world yaw, so the run follows the ship's rotation. A deck that cannot
            // be resolved cancels the runway.
            if (this.runwayDeck != null && this.m_9236_() instanceof ServerLevel sl) {
               Optional<AircraftDeckPoint> resolved = WorldWarVsCompat.resolveAircraftDeck(sl, this.runwayDeck);
               if (resolved.isEmpty()) {
                  this.runwayReady = false;
                  this.verticalInput = 0;
                  this.turnInput = 0;
                  this.forwardInput = 0;
                  this.speed = 0.0;
                  this.runup = 0.0;
                  this.flightNavigationStatus = "等待航母甲板";
                  return;
               }

               this.runwayDeck = (AircraftDeckPoint)resolved.get();
               this.runwayHeading = WorldWarVsCompat.aircraftDeckYawToWorld(sl, this.runwayDeck, this.runwayLocalHeading);
            }

            // Turns toward the runway heading with a 1.2-degree deadband, and only rolls forward
            // once within 3 degrees.
            float runError = Mth.m_14177_(this.runwayHeading - this.m_146908_());
            this.turnInput = Math.abs(runError) > 1.2F ? (runError > 0.0F ? 1 : -1) : 0;
            this.forwardInput = Math.abs(runError) <= 3.0F ? 1 : 0;
            this.verticalInput = 0;
            this.flightNavigationStatus = this.forwardInput > 0 ? "助跑起飞" : "转向对准跑道";
         }
      }
   }

   /**
    * The found entity, or what its m_20202_ returns when that is non-null, must be a living
    * BomberEntity other than this one to become the station leader.
    */
   private void refreshStationLeader() {
      BomberEntity resolved = this.assignedLeader;
      if (resolved == null && this.stationLeaderId != null && this.m_9236_() instanceof ServerLevel server) {
         Entity entity = server.m_8791_(this.stationLeaderId);
         Entity aircraft = entity == null ? null : (entity.m_20202_() != null ? entity.m_20202_() : entity);
         if (aircraft instanceof BomberEntity bomber) {
            resolved = bomber;
         }
      }

      this.stationLeader = resolved != null && resolved != this && resolved.m_6084_() ? resolved : null;
   }

   /**
    * Status text only for wingmen, with index above 0 in a flight of more than one. It tells a
    * live leader, a dead assigned leader, an id that no longer resolves, and flying on slot course
    * apart.
    */
   public String getFormationState() {
      if (this.flightSize > 1 && this.flightIndex > 0) {
         if (this.stationLeader != null && this.stationLeader != this && this.stationLeader.m_6084_()) {
            return "跟长机";
         } else if (this.assignedLeader != null) {
            return "长机已阵亡";
         } else {
            return this.stationLeaderId != null ? "长机ID失效" : (this.slotCourseSpeed > 0.01 ? "跟站位航向" : "无长机引用");
         }
      } else {
         return "";
      }
   }

   @Nullable
   protected BomberEntity stationLeader() {
      return this.stationLeader;
   }

   /**
    * A formation lead in level flight turns no faster than the rate at which its outer slot keeps
    * up, 0.6 times speed divided by spread in radians, kept within 0.4 to 1.2 degrees. At speed
    * 0.55 and spread 8 this is 2.36 degrees, capped to 1.2. Everything else turns at 2.
    */
   protected float turnRateDegrees() {
      if (this.flightSize > 1 && this.stationLeader == null && this.getFlightMode() == FlightMode.FLIGHT) {
         double allowed = Math.toDegrees(0.6 * Math.max(0.2, this.speed) / Math.max(6.0, this.flightSpread));
         return (float)Mth.m_14008_(allowed, 0.4, 1.2);
      } else {
         return 2.0F;
      }
   }

   /**
    * Target air speed per mode. For NPC flight it matches the leader or slot speed and adds a
    * correction for distance ahead and sideways.
    */
   protected double airSpeedTarget(FlightMode mode) {
      if (mode == FlightMode.DIVING) {
         return 0.72;
      } else if (mode == FlightMode.RECOVERING) {
         return 0.62;
      } else if (mode == FlightMode.LANDING) {
         return this.npcFlightOrder ? 0.18 : 0.0;
      } else if (mode == FlightMode.RETURNING) {
         return 0.58;
      } else if (mode == FlightMode.FLIGHT || mode == FlightMode.TAKING_OFF) {
         // A player flies at 0.62 with throttle and 0.42 without.
         if (!this.npcFlightOrder) {
            return this.forwardInput > 0 ? 0.62 : 0.42;
         } else {
            double dx = this.npcTargetX - this.m_20185_();
            double dz = this.npcTargetZ - this.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (this.npcEgressTicks > 0) {
               return 0.64;
            } else if (this.stationLeader != null && this.stationLeader != this && this.stationLeader.m_6084_()) {
               double heading = Math.toRadians(this.stationLeader.m_146908_());
               double ahead = dx * -Math.sin(heading) + dz * Math.cos(heading);
               double side = Math.abs(dx * Math.cos(heading) + dz * Math.sin(heading));
               // A wingman uses the leader's speed plus 0.05 per block the slot lies ahead, plus
               // up to 0.12 for sideways offset, clamped to 0.12 to 1.25. For example, 0.55 +
               // 4×0.05 + 10×0.004 gives 0.79.
               return Mth.m_14008_(this.stationLeader.speed + ahead * 0.05 + Math.min(0.12, side * 0.004), 0.12, 1.25);
            } else if (this.slotCourseSpeed > 0.01) {
               double heading = Math.atan2(-this.slotCourseX, this.slotCourseZ);
               double ahead = dx * -Math.sin(heading) + dz * Math.cos(heading);
               double side = Math.abs(dx * Math.cos(heading) + dz * Math.sin(heading));
               return Mth.m_14008_(this.slotCourseSpeed + ahead * 0.05 + Math.min(0.12, side * 0.004), 0.12, 1.25);
            } else {
               // A solo aircraft slows as it nears the target: 0.78 beyond 48 blocks, 0.68 beyond
               // 24, 0.56 beyond 10. Inside that it flies 0.28 or 0.12 when attacking, or 0.42
               // otherwise.
               return this.flightSize > 1 && this.flightIndex > 0
                  ? Math.max(0.32, this.speed)
                  : (
                     distance > 48.0
                        ? 0.78
                        : (
                           distance > 24.0
                              ? 0.68
                              : (distance > 10.0 ? 0.56 : (this.npcAttackOrder && distance > 6.0 ? 0.28 : (this.npcAttackOrder ? 0.12 : 0.42)))
                        )
                  );
            }
         }
      } else {
         return 0.42;
      }
   }

   /**
    * Returns the higher of the terrain heightmap and any deck at that column. Where the column is
    * unloaded it uses the deck alone, or 1 below the aircraft. On the client it returns the
    * aircraft's own height.
    */
   protected double surfaceY(double x, double z) {
      if (!(this.m_9236_() instanceof ServerLevel sl)) {
         return this.m_20186_();
      } else {
         Optional<AircraftDeckPoint> deck = WorldWarVsCompat.topAircraftDeck(sl, x, z);
         BlockPos p = new BlockPos(Mth.m_14107_(x), Mth.m_14107_(this.m_20186_()), Mth.m_14107_(z));
         if (!sl.m_46805_(p)) {
            return (Double)deck.map(point -> point.worldPos().f_82480_).orElse(this.m_20186_() - 1.0);
         } else {
            double terrain = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.m_123341_(), p.m_123343_());
            return (Double)deck.map(point -> Math.max(terrain, point.worldPos().f_82480_)).orElse(terrain);
         }
      }
   }

   protected boolean surfaceLoaded(double x, double z) {
      if (this.m_9236_() instanceof ServerLevel sl) {
         return sl.m_46805_(BlockPos.m_274561_(x, this.m_20186_(), z));
      } else {
         return false;
      }
   }

   /**
    * Returns the highest heightmap value over 25 loaded columns around the bomb aim, or NaN when
    * none is loaded or not on the server. The result is cached for 20 ticks, or until the aim
    * moves 4 or more blocks on an axis.
    */
   private double targetObstacleTop() {
      if (this.m_9236_() instanceof ServerLevel server && Double.isFinite(this.npcTargetX) && Double.isFinite(this.npcTargetZ)) {
         double targetX = this.bombingMission == null ? this.npcTargetX : this.bombingMission.f_82479_;
         double targetZ = this.bombingMission == null ? this.npcTargetZ : this.bombingMission.f_82481_;
         long now = this.m_9236_().m_46467_();
         // Resample the highest terrain around the target when the cache is stale or the target moved.
         if (!Double.isFinite(this.obstacleTop)
            || now - this.obstacleSampledAt >= 20L
            || Math.abs(targetX - this.obstacleAtX) >= 4.0
            || Math.abs(targetZ - this.obstacleAtZ) >= 4.0) {
            double top = Double.NaN;
            int baseX = Mth.m_14107_(targetX);
            int baseZ = Mth.m_14107_(targetZ);
            int probeY = Mth.m_14107_(this.m_20186_());

            for (double ox = -OBSTACLE_SCAN_RADIUS; ox <= OBSTACLE_SCAN_RADIUS; ox += OBSTACLE_SCAN_STEP) {
               for (double oz = -OBSTACLE_SCAN_RADIUS; oz <= OBSTACLE_SCAN_RADIUS; oz += OBSTACLE_SCAN_STEP) {
                  // The offsets are whole multiples of the step, so the int cast loses nothing.
                  int x = baseX + (int)ox;
                  int z = baseZ + (int)oz;
                  if (server.m_46805_(new BlockPos(x, probeY, z))) {
                     double height = server.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                     if (!Double.isFinite(top) || height > top) {
                        top = height;
                     }
                  }
               }
            }

            this.obstacleTop = top;
            this.obstacleAtX = targetX;
            this.obstacleAtZ = targetZ;
            this.obstacleSampledAt = now;
         }

         return this.obstacleTop;
      } else {
         return Double.NaN;
      }
   }

   /**
    * Horizontal lead is forward speed times the predicted fall time from the release height down
    * to the aim height. For example, speed 0.6 over a 10-block drop gives about 5.96 blocks.
    */
   private double bombLead(double releaseY) {
      return Math.max(0.0, this.speed)
         * bombFallTime(Math.max(0.0, releaseY - (this.bombingMission == null ? this.npcTargetY : this.bombingMission.f_82480_)));
   }

   // Ticks a released bomb needs to fall the given height, stepping the projectile's motion tick by tick.
   private static double bombFallTime(double drop) {
      double y = drop;
      double vy = BOMB_INITIAL_VY;
      double ticks = 0.0;

      // For a 10-block drop the bomb falls 8.73 blocks in 9 ticks and needs 1.27 of the next 1.37,
      // so the result is about 9.93. A zero drop returns 0. The loop stops at 200 ticks.
      for (int i = 0; i < 200; i++) {
         if (y + vy <= 0.0) {
            return ticks + y / Math.max(1.0E-4, -vy);
         }

         y += vy;
         vy -= BOMB_GRAVITY_PER_TICK;
         ticks++;
      }

      return ticks;
   }

   /**
    * Tries 12 headings in order: the leader's or own yaw and its reverse, the deck axis and its
    * three right-angle turns, then diagonals and sides of the preferred yaw. The first clear
    * 36-block run is remembered.
    */
   private boolean findRunway() {
      if (this.m_9236_() instanceof ServerLevel sl) {
         float preferred = this.stationLeader != null && this.stationLeader != this && this.stationLeader.m_6084_()
            ? this.stationLeader.m_146908_()
            : this.m_146908_();
         AircraftDeckPoint deck = this.deckAt(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.8, 0.4);
         float deckAxis = deck == null ? preferred : WorldWarVsCompat.aircraftDeckYawToWorld(sl, deck, 0.0F);
         float[] headings = new float[]{
            preferred,
            preferred + 180.0F,
            deckAxis,
            deckAxis + 180.0F,
            deckAxis + 90.0F,
            deckAxis - 90.0F,
            preferred + 45.0F,
            preferred - 45.0F,
            preferred + 90.0F,
            preferred - 90.0F,
            preferred + 135.0F,
            preferred - 135.0F
         };

         for (float h : headings) {
            if (this.runwayClear(h, 36.0)) {
               this.rememberRunway(h);
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Deck lookup at a point, searching down and up by the given margins. It returns null on the
    * client or when no deck is found.
    */
   @Nullable
   private AircraftDeckPoint deckAt(double x, double y, double z, double down, double up) {
      return this.m_9236_() instanceof ServerLevel sl
         ? (AircraftDeckPoint)WorldWarVsCompat.findAircraftDeck(sl, x, y, z, down, up).orElse(null)
         : null;
   }

   /**
    * Records the deck under the aircraft when there is one, so the point can follow the ship.
    * Otherwise it records the current position.
    */
   private void captureTakeoffPoint() {
      this.takeoffDeck = this.deckAt(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.8, 0.4);
      Vec3 point = this.takeoffDeck == null ? this.m_20182_() : this.takeoffDeck.worldPos();
      this.takeoffX = point.f_82479_;
      this.takeoffY = point.f_82480_;
      this.takeoffZ = point.f_82481_;
      this.takeoffPointCaptured = true;
   }

   /**
    * Also recaptures the takeoff point at the runway start.
    */
   private void rememberRunway(float yaw) {
      this.runwayHeading = Mth.m_14177_(yaw);
      this.runwayDeck = this.deckAt(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.8, 0.4);
      this.runwayLocalHeading = this.runwayDeck != null && this.m_9236_() instanceof ServerLevel sl
         ? WorldWarVsCompat.aircraftDeckYawToLocal(sl, this.runwayDeck, yaw)
         : yaw;
      this.captureTakeoffPoint();
   }

   // Walks the runway one block at a time, checking deck or ground support under the wheels and a clear airframe volume.
   private boolean runwayClear(float yaw, double distance) {
      if (!Float.isFinite(yaw) || !(this.m_9236_() instanceof ServerLevel sl)) {
         return false;
      } else {
         // sx and sz form the forward unit vector for this yaw, the same convention the motion
         // code uses.
         double r = Math.toRadians(yaw);
         double sx = -Math.sin(r);
         double sz = Math.cos(r);
         AircraftDeckPoint origin = this.deckAt(this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.8, 0.4);
         double y = origin == null ? this.m_20186_() : origin.worldPos().f_82480_;
         double baseY = y;

         // Samples every block along the run, including both ends. A 36-block run gives 37
         // stations.
         for (int step = 0; step <= Math.ceil(distance); step++) {
            double d = Math.min(step, distance);
            double x = this.m_20185_() + sx * d;
            double z = this.m_20189_() + sz * d;
            if (origin != null) {
               AircraftDeckPoint deck = this.deckAt(x, y, z, 0.65, 0.65);
               // On a deck, each station must be on the same ship, within 1.8 of the starting deck
               // height, and clear for the full airframe at this yaw.
               if (deck == null
                  || deck.shipId() != origin.shipId()
                  || Math.abs(deck.worldPos().f_82480_ - baseY) > 1.8
                  || !WorldWarVsCompat.isAircraftDeckClear(sl, deck, this.airframeHalfWidth() * 2.0, this.airframeHeight(), this.airframeHalfLength() * 2.0, yaw)) {
                  return false;
               }

               y = deck.worldPos().f_82480_;

               // Five wheel samples per station, spaced across the heading from -2 to +2, must all
               // lie on the same ship.
               for (int width = -2; width <= 2; width++) {
                  AircraftDeckPoint wheel = this.deckAt(x + Math.cos(r) * width, y, z + Math.sin(r) * width, 0.65, 0.65);
                  if (wheel == null || wheel.shipId() != origin.shipId()) {
                     return false;
                  }
               }
            } else {
               // On land, the surface must stay within 0.6 of the start and the airframe must be
               // clear. The five wheel samples must be within 0.2 of the centre support, so the
               // run is nearly flat.
               double support = this.groundSupportY(x, y, z);
               if (!Double.isFinite(support) || Math.abs(support - baseY) > 0.6 || !this.groundAirframeClear(x, support, z, yaw)) {
                  return false;
               }

               y = support;

               for (int width = -2; width <= 2; width++) {
                  double wheel = this.groundSupportY(x + Math.cos(r) * width, y, z + Math.sin(r) * width);
                  if (!Double.isFinite(wheel) || Math.abs(wheel - y) > 0.2) {
                     return false;
                  }
               }
            }
         }

         return true;
      }
   }

   /**
    * Checks the blocks one above, at, and one below the given height. It returns the top of the
    * first one with a non-empty shape, passing the fluid check, whose top is within 0.65 of y. An
    * unloaded block, or no match, gives NaN.
    */
   private double groundSupportY(double x, double y, double z) {
      if (!(this.m_9236_() instanceof ServerLevel sl)) {
         return Double.NaN;
      } else {
         BlockPos feet = BlockPos.m_274561_(x, y - 0.025, z);

         for (int offset = 1; offset >= -1; offset--) {
            BlockPos p = feet.m_6630_(offset);
            if (!sl.m_46805_(p)) {
               return Double.NaN;
            }

            BlockState state = sl.m_8055_(p);
            VoxelShape shape = state.m_60812_(sl, p);
            if (state.m_60819_().m_76178_() && !shape.m_83281_()) {
               double top = p.m_123342_() + shape.m_83297_(Direction.Axis.Y);
               if (Math.abs(top - y) <= 0.65) {
                  return top;
               }
            }
         }

         return Double.NaN;
      }
   }

   private boolean groundAirframeClear(double x, double y, double z, float yaw) {
      if (!(this.m_9236_() instanceof ServerLevel sl)) {
         return false;
      } else {
         double r = Math.toRadians(yaw);
         // Rotated half extents: at yaw 0 the box is 2.95625 by 2.21875, and at yaw 90 the two are
         // swapped.
         double hx = Math.abs(Math.cos(r)) * this.airframeHalfWidth() + Math.abs(Math.sin(r)) * this.airframeHalfLength();
         double hz = Math.abs(Math.sin(r)) * this.airframeHalfWidth() + Math.abs(Math.cos(r)) * this.airframeHalfLength();
         // The box starts 0.04 above the support so the surface itself does not count as a
         // blocker.
         AABB body = new AABB(x - hx, y + 0.04, z - hz, x + hx, y + this.airframeHeight(), z + hz);
         if (!sl.m_6857_().m_61935_(body)) {
            return false;
         } else {
            // All chunks under the box must be loaded, otherwise the area is treated as blocked.
            for (int cx = Mth.m_14107_(body.f_82288_) >> 4; cx <= Mth.m_14107_(body.f_82291_) >> 4; cx++) {
               for (int cz = Mth.m_14107_(body.f_82290_) >> 4; cz <= Mth.m_14107_(body.f_82293_) >> 4; cz++) {
                  if (!sl.m_7232_(cx, cz)) {
                     return false;
                  }
               }
            }

            return !sl.m_46855_(body) && !sl.m_186434_(this, body).iterator().hasNext();
         }
      }
   }

   /**
    * Resolves the return deck again and copies its current position into the return point, and
    * into the NPC target while returning. If resolving fails, the anchor is marked unavailable and
    * the old coordinates are kept.
    */
   private void refreshReturnPoint() {
      this.returnAnchorAvailable = true;
      if (this.returnDeck != null) {
         if (this.m_9236_() instanceof ServerLevel sl) {
            Optional<AircraftDeckPoint> resolved = WorldWarVsCompat.resolveAircraftDeck(sl, this.returnDeck);
            if (resolved.isEmpty()) {
               this.returnAnchorAvailable = false;
            } else {
               this.returnDeck = (AircraftDeckPoint)resolved.get();
               this.returnX = this.returnDeck.worldPos().f_82479_;
               this.returnY = this.returnDeck.worldPos().f_82480_;
               this.returnZ = this.returnDeck.worldPos().f_82481_;
               if (this.returnOrder) {
                  this.npcTargetX = this.returnX;
                  this.npcTargetY = this.returnY;
                  this.npcTargetZ = this.returnZ;
               }
            }
         }
      }
   }

   /**
    * Autopilot return, which moves the aircraft directly each tick instead of through inputs. Far
    * away it cruises toward the point; within 24 blocks it makes a terminal approach and touches
    * down.
    */
   private void tickNpcReturn() {
      if (this.m_9236_() instanceof ServerLevel sl) {
         this.refreshReturnPoint();
         this.actionPress = false;
         this.actionHeld = false;
         this.verticalInput = 0;
         this.turnInput = 0;
         this.forwardInput = 0;
         this.bankRequest = Float.NaN;
         this.turnCommandDegrees = Float.NaN;
         // Fall distance is cleared every tick of the return so the landing does no damage.
         this.m_20242_(true);

         for (Entity passenger : this.m_20197_()) {
            passenger.m_183634_();
         }

         this.m_183634_();
         if (this.returnAnchorAvailable) {
            double dx = this.returnX - this.m_20185_();
            double dz = this.returnZ - this.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // A land return point far from loaded terrain is approached anyway. Within 32 blocks
            // the aircraft waits for the column to load, and once loaded its height is snapped to
            // the block support.
            if (this.returnDeck == null) {
               BlockPos column = BlockPos.m_274561_(this.returnX, this.m_20186_(), this.returnZ);
               if (!sl.m_46805_(column)) {
                  if (distance < 32.0) {
                     this.holdReturn("等待降落区域加载");
                     return;
                  }
               } else {
                  double top = sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_());
                  double support = this.groundSupportY(this.returnX, top, this.returnZ);
                  if (Double.isFinite(support)) {
                     this.returnY = support;
                  }
               }
            }

            boolean validLanding = this.chooseLandingHeading();
            // Within 28 blocks it waits in place until some landing heading is clear.
            if (distance <= 28.0 && !validLanding) {
               this.holdReturn("等待安全降落点");
            } else {
               float course = distance > 0.5 ? (float)Math.toDegrees(Math.atan2(-dx, dz)) : this.m_146908_();
               boolean terminal = distance <= 24.0 || this.getFlightMode() == FlightMode.LANDING;
               // Lines up with the chosen landing heading only in the final 7 blocks, and before
               // that flies the direct course, turning at most 2 degrees per tick.
               float desiredYaw = terminal && distance < 7.0 ? this.returnLandingHeading : course;
               float turn = Mth.m_14036_(Mth.m_14177_(desiredYaw - this.m_146908_()), -2.0F, 2.0F);
               this.m_146922_(Mth.m_14177_(this.m_146908_() + turn));
               this.f_19804_.m_135381_(ROLL, Mth.m_14179_(0.18F, this.f_19804_.m_135370_(ROLL), terminal ? 0.0F : -turn * 7.0F));
               Vec3 movement;
               if (terminal) {
                  this.mode(FlightMode.LANDING);
                  this.flightNavigationStatus = this.returnDeck == null ? "降落对准" : "甲板降落";
                  Vec3 deckVelocity = this.returnDeck == null ? Vec3.f_82478_ : WorldWarVsCompat.aircraftDeckVelocity(sl, this.returnDeck);
                  // Horizontal approach speed is 0.16 per block of distance, capped at 0.46. For
                  // example, 2 blocks away gives 0.32.
                  double horizontal = Math.min(0.46, distance * 0.16);
                  double mx = distance > 0.01 ? dx / distance * horizontal : 0.0;
                  double mz = distance > 0.01 ? dz / distance * horizontal : 0.0;
                  boolean aligned = Math.abs(Mth.m_14177_(this.returnLandingHeading - this.m_146908_())) < 8.0F;
                  // The aircraft stays 7 above the point until it is within 7 blocks and aligned
                  // within 8 degrees, then descends onto it. Vertical speed is 10% of the gap,
                  // limited to -0.22 to 0.25.
                  double desiredY = distance < 7.0 && aligned ? this.returnY : this.returnY + 7.0;
                  double vy = Mth.m_14008_((desiredY - this.m_20186_()) * 0.1, -0.22, 0.25);
                  // Touchdown snaps exactly onto the return point once within 0.55 horizontally
                  // and between 0.5 below and 0.35 above its height.
                  if (distance < 0.55 && aligned && this.m_20186_() <= this.returnY + 0.35 && this.m_20186_() >= this.returnY - 0.5) {
                     this.m_6034_(this.returnX, this.returnY, this.returnZ);
                     this.m_146922_(this.returnLandingHeading);
                     this.m_20011_(this.m_142242_());
                     this.mode(FlightMode.GROUND);
                     this.m_20242_(false);
                     this.m_6853_(true);
                     this.m_146926_(0.0F);
                     this.f_19804_.m_135381_(ROLL, 0.0F);
                     this.runup = 0.0;
                     this.speed = 0.0;
                     this.runwayReady = false;
                     this.runwayDeck = null;
                     this.parkedAfterReturn = true;
                     this.clearInput();
                     this.actionPress = false;
                     this.m_20256_(Vec3.f_82478_);
                     this.flightNavigationStatus = "已降落";
                     WorldWarVsCompat.keepOnShip(this);
                     return;
                  }

                  // The deck's velocity is added so the approach keeps pace with a moving ship.
                  movement = new Vec3(mx, vy, mz).m_82549_(deckVelocity);
                  this.speed = horizontal;
               } else {
                  this.mode(FlightMode.RETURNING);
                  this.flightNavigationStatus = "返航";
                  // Cruises at least 28 above the return point and 26 above the local surface.
                  // Inside 56 blocks it glides down linearly: at 40 blocks the target is the
                  // return height plus 12.
                  double cruiseY = Math.max(this.returnY + 28.0, this.surfaceY(this.m_20185_(), this.m_20189_()) + 26.0);
                  double desiredY = distance < 56.0 ? Math.max(this.returnY + 7.0, this.returnY + (distance - 24.0) * 0.75) : cruiseY;
                  double vy = Mth.m_14008_((desiredY - this.m_20186_()) * 0.07, -0.18, 0.28);
                  this.speed = this.speed + Mth.m_14008_(0.58 - this.speed, -0.045, 0.035);
                  double yaw = Math.toRadians(this.m_146908_());
                  movement = new Vec3(-Math.sin(yaw) * this.speed, vy, Math.cos(yaw) * this.speed);
               }

               // Motion is also stored as velocity so clients see the movement applied this tick.
               this.m_146926_((float)(-movement.f_82480_ * 30.0));
               this.m_6478_(MoverType.SELF, movement);
               this.m_20256_(movement);
               this.f_19804_
                  .m_135381_(PROP, this.f_19804_.m_135370_(PROP) + (float)(Math.max(0.2, this.speed) * 30.0));
               this.f_19804_.m_135381_(GEAR, Mth.m_14179_(0.1F, this.f_19804_.m_135370_(GEAR), terminal ? 0.0F : 1.0F));
            }
         } else {
            this.holdReturn("等待航母甲板");
         }
      }
   }

   /**
    * Chooses the first clear heading. On a deck it tries four right angles relative to the ship.
    * On land it tries the runway heading, then world yaw 0 and 90, at the supported height. It
    * returns false if none is clear or there is no support.
    */
   private boolean chooseLandingHeading() {
      if (this.m_9236_() instanceof ServerLevel sl) {
         if (this.returnDeck != null) {
            for (float localYaw : new float[]{0.0F, 90.0F, 180.0F, 270.0F}) {
               float yaw = WorldWarVsCompat.aircraftDeckYawToWorld(sl, this.returnDeck, localYaw);
               if (WorldWarVsCompat.isAircraftDeckClear(sl, this.returnDeck, this.airframeHalfWidth() * 2.0, this.airframeHeight(), this.airframeHalfLength() * 2.0, yaw)) {
                  this.returnLandingHeading = yaw;
                  return true;
               }
            }

            return false;
         } else {
            double support = this.groundSupportY(this.returnX, this.returnY, this.returnZ);
            if (!Double.isFinite(support)) {
               return false;
            } else {
               for (float yaw : new float[]{this.runwayHeading, 0.0F, 90.0F}) {
                  if (this.groundAirframeClear(this.returnX, support, this.returnZ, yaw)) {
                     this.returnLandingHeading = yaw;
                     return true;
                  }
               }

               return false;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Stops in place in RETURNING mode, levelling the roll, and reports why it is waiting.
    */
   private void holdReturn(String status) {
      this.mode(FlightMode.RETURNING);
      this.speed = 0.0;
      this.m_20256_(Vec3.f_82478_);
      this.m_146926_(0.0F);
      this.f_19804_.m_135381_(ROLL, Mth.m_14179_(0.2F, this.f_19804_.m_135370_(ROLL), 0.0F));
      this.flightNavigationStatus = status;
   }

   /**
    * Releases at most one bomb per game tick, from the first ammo slot holding a valid, non-empty
    * stack. Ammo is only consumed when the level accepts the spawned bomb.
    */
   protected void dropBomb() {
      if (!this.m_9236_().f_46443_ && this.lastBombReleaseTick != this.m_9236_().m_46467_()) {
         int slot = -1;

         for (int i = 0; i < AMMO_SLOTS; i++) {
            if (this.isAmmoValid(this.m_8020_(i)) && !this.m_8020_(i).m_41619_()) {
               slot = i;
               break;
            }
         }

         if (slot >= 0 && !this.m_9236_().f_46443_) {
            AerialBombEntity bomb = (AerialBombEntity)((EntityType)WorldWarContent.AERIAL_BOMB_PROJECTILE.get()).m_20615_(this.m_9236_());
            if (bomb == null) {
               return;
            }

            bomb.m_5602_(this.m_6688_());
            bomb.setSourceGun(this);
            // The bomb keeps the aircraft's forward speed and gets BOMB_INITIAL_VY downward, which
            // matches what bombFallTime assumes.
            this.prepareBombRelease(bomb, new Vec3(-Math.sin(Math.toRadians(this.m_146908_())) * this.speed, BOMB_INITIAL_VY, Math.cos(Math.toRadians(this.m_146908_())) * this.speed));
            if (this.m_9236_().m_7967_(bomb)) {
               this.lastBombReleaseTick = this.m_9236_().m_46467_();
               this.m_7407_(slot, 1);
               this.m_6596_();
               LOG.info(
                  "[airstrike] bomber {} slot {} released bomb round {} ammo {}",
                  this.m_20148_(),
                  this.flightIndex,
                  this.bombingRunSerial,
                  this.getAmmoRemaining()
               );
            }
         }
      }
   }

   /**
    * Estimates the fall time to the surface below the release point, assuming 72 blocks when
    * unloaded and 40 ticks when the estimate is not finite. It then lets BombReleaseSpread adjust
    * the launch so the bomb lands offset by a random scatter.
    */
   protected void prepareBombRelease(AerialBombEntity bomb, Vec3 velocity) {
      Vec3 origin = this.getBombReleasePosition();
      double ground = this.surfaceLoaded(origin.f_82479_, origin.f_82481_) ? this.surfaceY(origin.f_82479_, origin.f_82481_) : origin.f_82480_ - 72.0;
      double time = LevelBombingMath.fallTicks(Math.max(0.0, origin.f_82480_ - ground), velocity.f_82480_);
      if (!Double.isFinite(time)) {
         time = 40.0;
      }

      // Uniform random point within the configured scatter disc.
      double angle = this.f_19796_.m_188500_() * Math.PI * 2.0;
      // The square root of a uniform sample gives a uniform spread over the disc's area, instead
      // of bunching near the centre.
      double radius = Math.sqrt(this.f_19796_.m_188500_()) * WorldWarConfig.bombSpreadRadius();
      Vec3 offset = this.constrainBombScatter(new Vec3(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius));
      BombReleaseSpread.Release release = BombReleaseSpread.apply(origin, velocity, time, offset);
      bomb.m_146884_(release.position());
      bomb.m_20256_(release.velocity());
   }

   /**
    * Hook to limit or reshape the scatter offset. By default it is returned unchanged.
    */
   protected Vec3 constrainBombScatter(Vec3 offset) {
      return offset;
   }

   /**
    * An axis-aligned box around the yaw-rotated airframe, with the same extents as the runway
    * clearance, from the aircraft's height up by airframeHeight.
    */
   protected AABB m_142242_() {
      double y = Math.toRadians(this.m_146908_());
      double hx = Math.abs(Math.cos(y)) * this.airframeHalfWidth() + Math.abs(Math.sin(y)) * this.airframeHalfLength();
      double hz = Math.abs(Math.sin(y)) * this.airframeHalfWidth() + Math.abs(Math.cos(y)) * this.airframeHalfLength();
      return new AABB(
         this.m_20185_() - hx, this.m_20186_(), this.m_20189_() - hz, this.m_20185_() + hx, this.m_20186_() + this.airframeHeight(), this.m_20189_() + hz
      );
   }

   /**
    * Stores the received pose for updateVehicleMotion to interpolate toward on the client. A step
    * count of 0 becomes 1, so it never divides by zero.
    */
   public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
      this.targetX = x;
      this.targetY = y;
      this.targetZ = z;
      this.targetYaw = yaw;
      this.targetPitch = pitch;
      this.interpolationSteps = Math.max(1, steps);
   }

   public boolean m_6109_() {
      return false;
   }

   @Override
   protected float getMinimumElevation() {
      return 0.0F;
   }

   @Override
   protected float getMaximumElevation() {
      return 0.0F;
   }

   @Override
   protected float getMaximumHealth() {
      return 700.0F;
   }

   @Override
   protected Component getMenuTitle() {
      return Component.m_237115_("container.aw_addon.bomber");
   }

   @Override
   protected ItemStack createVehicleItem() {
      return new ItemStack((ItemLike)WorldWarContent.BOMBER.get());
   }

   @Override
   public boolean isBeltFed() {
      return false;
   }

   @Override
   public boolean isAmmoValid(ItemStack stack) {
      return stack.m_150930_((Item)WorldWarContent.AERIAL_BOMB_ITEM.get());
   }

   @Override
   public int getAmmoUnits(ItemStack stack) {
      return this.isAmmoValid(stack) ? stack.m_41613_() : 0;
   }

   @Override
   public int m_6893_() {
      return 64;
   }

   @Override
   public Vec3 getSeatPosition() {
      double y = Math.toRadians(this.m_146908_());
      // The seat sits 0.34375 forward along the heading and 0.35625 up from the entity position.
      return this.m_20182_().m_82520_(-Math.sin(y) * 0.34375, 0.35624999999999996, Math.cos(y) * 0.34375);
   }

   /**
    * In the landing, ground and returning phases, living riders have fall distance and motion
    * cleared. In landing and ground they are also flagged with m_6853_(true).
    */
   @Override
   protected void m_19956_(Entity passenger, Entity.MoveFunction moveFunction) {
      super.m_19956_(passenger, moveFunction);
      if (passenger instanceof LivingEntity living) {
         FlightMode phase = this.getFlightMode();
         if (phase == FlightMode.LANDING || phase == FlightMode.GROUND || phase == FlightMode.RETURNING) {
            living.m_183634_();
            if (phase == FlightMode.LANDING || phase == FlightMode.GROUND) {
               living.m_6853_(true);
            }

            living.m_20256_(Vec3.f_82478_);
         }
      }
   }

   public Vec3 getBombReleasePosition() {
      double y = Math.toRadians(this.m_146908_());
      // The release point lies 0.15625 behind the entity position along the heading and 0.575 up.
      return this.m_20182_().m_82520_(-Math.sin(y) * -0.15625, 0.575, Math.cos(y) * -0.15625);
   }

   @Override
   public float getBodyYaw(float partialTicks) {
      return super.getBodyYaw(partialTicks);
   }

   @Override
   public float getViewYaw(float partialTicks) {
      return this.getBodyYaw(partialTicks);
   }

   @Override
   public float getViewPitch(float partialTicks) {
      return Mth.m_14179_(partialTicks, this.f_19860_, this.m_146909_());
   }

   public float getBodyPitch(float partialTicks) {
      return this.getViewPitch(partialTicks);
   }

   /**
    * Render values blend the previous tick's sample with the current synced value by partialTicks.
    */
   public float getRenderRoll(float partialTicks) {
      return Mth.m_14179_(partialTicks, (float)this.previousRoll, this.f_19804_.m_135370_(ROLL));
   }

   public float getPropellerRotation(float partialTicks) {
      return Mth.m_14179_(partialTicks, this.previousProp, this.f_19804_.m_135370_(PROP));
   }

   public float getGearProgress(float partialTicks) {
      return Mth.m_14179_(partialTicks, this.previousGear, this.f_19804_.m_135370_(GEAR));
   }

   /**
    * On the client, shifts the last sampled roll, propeller and gear into previous before sampling
    * new values. On the first tick both come from the synced data, so nothing blends from zero.
    */
   @Override
   public void m_8119_() {
      if (this.m_9236_().f_46443_) {
         this.previousRoll = this.renderInit ? this.renderRoll : this.f_19804_.m_135370_(ROLL);
         this.previousProp = this.renderInit ? this.renderProp : this.f_19804_.m_135370_(PROP);
         this.previousGear = this.renderInit ? this.renderGear : this.f_19804_.m_135370_(GEAR);
         this.renderRoll = this.f_19804_.m_135370_(ROLL);
         this.renderProp = this.f_19804_.m_135370_(PROP);
         this.renderGear = this.f_19804_.m_135370_(GEAR);
         this.renderInit = true;
      }

      super.m_8119_();
   }

   /**
    * Saves the flight mode, runup, recovery altitude, both anchor points with their decks, and
    * both runway headings.
    */
   @Override
   public void saveGunData(CompoundTag tag) {
      super.saveGunData(tag);
      tag.m_128405_("FlightMode", this.getFlightMode().ordinal());
      tag.m_128347_("RecoveryAltitude", this.recoveryAltitude);
      tag.m_128347_("Runup", this.runup);
      tag.m_128379_("TakeoffPointCaptured", this.takeoffPointCaptured);
      tag.m_128347_("TakeoffX", this.takeoffX);
      tag.m_128347_("TakeoffY", this.takeoffY);
      tag.m_128347_("TakeoffZ", this.takeoffZ);
      tag.m_128379_("ReturnPointCaptured", this.returnPointCaptured);
      tag.m_128347_("ReturnX", this.returnX);
      tag.m_128347_("ReturnY", this.returnY);
      tag.m_128347_("ReturnZ", this.returnZ);
      saveDeckAnchor(tag, "TakeoffDeck", this.takeoffDeck);
      saveDeckAnchor(tag, "ReturnDeck", this.returnDeck);
      tag.m_128350_("RunwayHeading", this.runwayHeading);
      tag.m_128350_("RunwayLocalHeading", this.runwayLocalHeading);
   }

   /**
    * A loaded aircraft is back in GROUND mode with no orders, mission or runway. Saved takeoff,
    * return and runway heading data are kept for later takeoffs and returns.
    */
   @Override
   public void loadGunData(CompoundTag tag) {
      super.loadGunData(tag);
      this.cancelDefaultBombingCycle();
      this.bombingMission = null;
      this.bombingFlightBatch = null;
      this.mode(FlightMode.GROUND);
      this.recoveryAltitude = 0.0;
      this.runup = 0.0;
      this.speed = 0.0;
      this.actionPress = false;
      this.m_20242_(false);
      this.takeoffPointCaptured = tag.m_128471_("TakeoffPointCaptured");
      this.takeoffX = tag.m_128459_("TakeoffX");
      this.takeoffY = tag.m_128459_("TakeoffY");
      this.takeoffZ = tag.m_128459_("TakeoffZ");
      // Older data without return keys falls back to the takeoff point.
      this.returnPointCaptured = tag.m_128471_("ReturnPointCaptured") || this.takeoffPointCaptured;
      this.returnX = tag.m_128441_("ReturnX") ? tag.m_128459_("ReturnX") : this.takeoffX;
      this.returnY = tag.m_128441_("ReturnY") ? tag.m_128459_("ReturnY") : this.takeoffY;
      this.returnZ = tag.m_128441_("ReturnZ") ? tag.m_128459_("ReturnZ") : this.takeoffZ;
      this.takeoffDeck = loadDeckAnchor(tag, "TakeoffDeck");
      this.returnDeck = loadDeckAnchor(tag, "ReturnDeck");
      this.runwayHeading = tag.m_128457_("RunwayHeading");
      this.runwayLocalHeading = tag.m_128457_("RunwayLocalHeading");
      this.returnOrder = false;
      this.runwayReady = false;
      this.runwayDeck = null;
      this.nextRunwaySearch = 0L;
      this.flightNavigationStatus = "";
   }

   /**
    * A null deck removes the key, so loading finds no anchor.
    */
   private static void saveDeckAnchor(CompoundTag parent, String key, @Nullable AircraftDeckPoint deck) {
      if (deck == null) {
         parent.m_128473_(key);
      } else {
         CompoundTag data = new CompoundTag();
         data.m_128356_("Ship", deck.shipId());
         data.m_128347_("X", deck.localPos().f_82479_);
         data.m_128347_("Y", deck.localPos().f_82480_);
         data.m_128347_("Z", deck.localPos().f_82481_);
         data.m_128347_("WorldX", deck.worldPos().f_82479_);
         data.m_128347_("WorldY", deck.worldPos().f_82480_);
         data.m_128347_("WorldZ", deck.worldPos().f_82481_);
         parent.m_128365_(key, data);
      }
   }

   /**
    * Needs a compound under the key. A negative ship id, or any non-finite coordinate, gives no
    * anchor.
    */
   @Nullable
   private static AircraftDeckPoint loadDeckAnchor(CompoundTag parent, String key) {
      if (!parent.m_128425_(key, 10)) {
         return null;
      } else {
         CompoundTag data = parent.m_128469_(key);
         Vec3 local = new Vec3(data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z"));
         Vec3 world = new Vec3(data.m_128459_("WorldX"), data.m_128459_("WorldY"), data.m_128459_("WorldZ"));
         return data.m_128454_("Ship") < 0L
                  || !Double.isFinite(local.f_82479_ + local.f_82480_ + local.f_82481_ + world.f_82479_ + world.f_82480_ + world.f_82481_)
            ? null
            : new AircraftDeckPoint(data.m_128454_("Ship"), local, world);
      }
   }

   /**
    * The ordinal is synced and saved, so reordering or inserting values changes what existing data
    * means.
    */
   public static enum FlightMode {
      GROUND,
      TAKING_OFF,
      FLIGHT,
      DIVING,
      RECOVERING,
      RETURNING,
      LANDING;
   }
}
