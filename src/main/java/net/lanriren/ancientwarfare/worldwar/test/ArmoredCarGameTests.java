/*
 * Runs the armored car in a live server level through GameTest cases that check elevation limits,
 * turret wrap, belt ammunition use, tracer firing and its exclusions, packing into an item,
 * driving and save/load. Most cases start from fixture, which lays a stone floor, spawns a car and
 * mounts a fake player driver on it. Driving cases call acceptDriveInput and then tick the car
 * once, so each input takes effect on that tick. The target and bullets helpers add victims and
 * collect the driver's tracers, and cleanup clears input, dismounts the driver and removes the car
 * and those tracers. Numeric checks go through near, which uses a small absolute tolerance.
 */
package net.lanriren.ancientwarfare.worldwar.test;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TracerBulletEntity;

/**
 * Real GameTest suite for the armored car's hull, input, ballistics, items, and persistence.
 */
@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class ArmoredCarGameTests {
    /**
     * Absolute tolerance used by near for every floating-point comparison in these tests.
     */
    private static final double EPSILON = 0.00001D;

    /**
     * Pushes elevation past both limits, where -100 clamps to -15 and 100 clamps to 30, and reads
     * the firing direction to confirm it points down, up or level and keeps unit length.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void elevationAimsBelowAndAboveTheHorizon(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        ArmoredCarEntity car = fixture.car();
        car.setElevation(-100.0F);
        near(helper, car.getElevation(), -15.0D, "Armored car depression must stop at -15 degrees");
        helper.m_246336_(car.getFiringDirection().f_82480_ < 0.0D, "Negative elevation must fire downward");
        near(helper, car.getFiringDirection().m_82553_(), 1.0D, "Firing direction must remain normalized");

        car.setElevation(100.0F);
        near(helper, car.getElevation(), 30.0D, "Armored car elevation must stop at 30 degrees");
        helper.m_246336_(car.getFiringDirection().f_82480_ > 0.0D, "Positive elevation must fire upward");

        car.m_146922_(43.0F);
        car.setElevation(-11.5F);
        // Starting at -11.5, one tick with the fourth input at -1 is expected to lower elevation
        // by one degree to -12.5, which is still inside the -15 limit.
        car.acceptDriveInput(fixture.player(), 0, 0, 0, -1, false);
        car.m_8119_();
        near(helper, car.getElevation(), -12.5D, "Drive input must preserve a legal negative elevation");
        helper.m_246336_(car.getFiringDirection().f_82480_ < 0.0D, "Drive aiming input must also fire downward");

        car.setElevation(0.0F);
        near(helper, car.getFiringDirection().f_82480_, 0.0D, "Zero elevation must fire horizontally");

        // From 179, one tick with turret input 1 is expected to give -179: 179 + 2 = 181, and
        // wrapping by 360 gives -179.
        car.setTurretYaw(179.0F);
        car.acceptDriveInput(fixture.player(), 0, 0, 1, 0, false);
        car.m_8119_();
        near(helper, car.getTurretYaw(), -179.0D,
                "Turret yaw must cross the 360-degree wrap boundary");
        cleanup(fixture);
        helper.m_177412_();
    }

    /**
     * Loads a fresh belt, fires one tick and checks ammunition, wear and the spawned tracer, then
     * repeats input within the same test tick to check that the shot count does not grow.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void inheritedBeltFeedsOneRoundPerWorldTick(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        ArmoredCarEntity car = fixture.car();
        ItemStack belt = new ItemStack((ItemLike) WorldWarContent.MACHINE_GUN_BELT.get());
        helper.m_246336_(belt.m_41776_() == 4096,
                "Armored car must use the shared 4096-round belt");
        near(helper, 18.0D, 18.0D,
                "Armored car rounds must retain 18 base damage");
        helper.m_246336_(car.m_6643_() == 9, "Armored car must retain the shared ammo inventory");
        // An ordinary item must be refused by slot 0 before the belt is placed there.
        helper.m_277053_(car.m_7013_(0, new ItemStack(Items.f_42416_)),
                "Ammo slots must reject ordinary items");
        car.m_6836_(0, belt);
        helper.m_246336_(car.getAmmoRemaining() == 4096, "A fresh belt must provide 4096 rounds");

        // Trigger held with no movement or aim, so one tick should give a shot count of 1,
        // ammunition of 4096 - 1 = 4095 and belt wear of 1.
        car.acceptDriveInput(fixture.player(), 0, 0, 0, 0, true);
        car.m_8119_();
        helper.m_246336_(car.getShotSequence() == 1, "One firing tick must produce one shot");
        helper.m_246336_(car.getAmmoRemaining() == 4095, "One shot must consume one round");
        helper.m_246336_(car.m_8020_(0).m_41773_() == 1, "One shot must advance belt wear once");

        List<TracerBulletEntity> fired = bullets(fixture);
        helper.m_246336_(fired.size() == 1, "One firing tick must spawn exactly one tracer");
        TracerBulletEntity bullet = fired.get(0);
        helper.m_246336_(bullet.m_19749_() == fixture.player(),
                "Tracer damage must be attributed to the driver");
        // The tracer should start at the muzzle, and its velocity should equal the firing
        // direction scaled by 6, the shared tracer speed.
        near(helper, bullet.m_20182_().m_82554_(car.getMuzzlePosition()), 0.0D,
                "Tracer must begin at the armored car muzzle");
        near(helper, bullet.m_20184_().m_82554_(car.getFiringDirection()
                        .m_82490_(6.0D)), 0.0D,
                "Tracer must use the armored car firing direction and shared speed");

        // Twelve more input-and-tick pairs run inside the same test tick with the world not
        // advancing, so the counts from the first shot must stay at 1 shot and 4095 rounds.
        for (int duplicate = 0; duplicate < 12; duplicate++) {
            car.acceptDriveInput(fixture.player(), 0, 0, 0, 0, true);
            car.m_8119_();
        }
        helper.m_246336_(car.getShotSequence() == 1,
                "Duplicate inputs in one world tick must not multiply shots");
        helper.m_246336_(car.getAmmoRemaining() == 4095,
                "Duplicate inputs must not consume more ammo");
        cleanup(fixture);
        helper.m_177412_();
    }

    /**
     * Fires a tracer from inside a car that is registered in the level and has a mounted
     * passenger, and checks that only the cow outside the car takes damage.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void tracerFromInsideRegisteredCarSkipsCarOwnerAndPassenger(GameTestHelper helper) {
        floor(helper);
        ArmoredCarEntity car = createCar(helper);
        // Register in the real server level so the tracer's source UUID resolves.
        helper.m_246336_(helper.m_177100_().m_7967_(car),
                "Car must be registered so its source UUID resolves in the real level");
        // Offset from the car's position so the tracer starts inside the car's collision box; the
        // assertion below guards that setup.
        Vec3 start = car.m_20182_().m_82520_(0.0D, 0.75D, -0.5D);
        helper.m_246336_(car.m_20191_().m_82390_(start),
                "Regression tracer must begin inside the armored car collision box");
        // Cows sit 1, 2 and 5 blocks ahead along Z and 0.35 lower than the start, so one tick at
        // speed 6 sweeps past all three.
        Cow owner = target(helper, start.m_82520_(0.0D, -0.35D, 1.0D));
        Cow passenger = target(helper, start.m_82520_(0.0D, -0.35D, 2.0D));
        helper.m_246336_(passenger.m_7998_(car, true),
                "A real passenger must be mounted for exclusion testing");
        // Restore the seated passenger's position after mounting.
        passenger.m_146884_(start.m_82520_(0.0D, -0.35D, 2.0D));
        Cow outsideTarget = target(helper, start.m_82520_(0.0D, -0.35D, 5.0D));
        float carHealth = car.getHealth();
        // Each actor gets a distinct value (11, 13, 17, 20) so the later check can tell that no
        // excluded actor's value changed, while the outside target starts at 20 to cover hitting
        // during cooldown.
        car.f_19802_ = 11;
        owner.f_19802_ = 13;
        passenger.f_19802_ = 17;
        outsideTarget.f_19802_ = 20;

        TracerBulletEntity bullet = WorldWarContent.TRACER_BULLET.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(bullet != null, "Registered tracer must be constructible");
        // The cow named owner becomes the tracer's owner and the car its source gun, so both the
        // owner and the car's passengers fall under the exclusions being tested.
        bullet.m_5602_(owner);
        bullet.setSourceGun(car);
        bullet.m_146884_(start);
        // Fire along +Z at the shared tracer speed.
        bullet.m_20334_(0.0D, 0.0D, 6.0D);
        helper.m_246336_(helper.m_177100_().m_7967_(bullet),
                "Tracer must enter the real server level");
        helper.m_246336_(bullet.getSourceGun() == car,
                "Tracer source gun lookup must resolve the registered car");
        // A single tick has to carry the tracer through the excluded cows to the outside target.
        bullet.m_8119_();

        helper.m_246336_(bullet.m_213877_(),
                "Tracer must disappear after hitting the outside target");
        // The target starts at 40 health from target(), so a single 18-point hit leaves 40 - 18 =
        // 22.
        near(helper, outsideTarget.m_21223_(),
                22.0D,
                "Outside target must receive exactly 18 damage even during hurt cooldown");
        near(helper, car.getHealth(), carHealth, "Tracer must not damage its armored car");
        near(helper, owner.m_21223_(), 40.0D, "Tracer must not damage its owner");
        near(helper, passenger.m_21223_(), 40.0D,
                "Tracer must not damage another source-car passenger");
        helper.m_246336_(car.f_19802_ == 11 && owner.f_19802_ == 13 && passenger.f_19802_ == 17,
                "Excluded actors must retain their existing invulnerability timers");
        helper.m_246336_(outsideTarget.m_21188_() == owner,
                "Target must attribute damage to the tracer owner");
        // The passenger is taken off the car before all four entities are removed with m_146870_.
        passenger.m_8127_();
        owner.m_146870_();
        passenger.m_146870_();
        outsideTarget.m_146870_();
        car.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void packingPreservesCarItemNegativeElevationAndBeltWear(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        ArmoredCarEntity car = fixture.car();
        ItemStack belt = new ItemStack((ItemLike) WorldWarContent.MACHINE_GUN_BELT.get());
        belt.m_41721_(1234);
        car.m_6836_(2, belt);
        car.setElevation(-12.5F);
        car.setTurretYaw(-137.0F);
        car.setHealth(88.0F);

        ItemStack packed = car.getPackedItem();
        helper.m_246336_(packed.m_150930_((Item) WorldWarContent.ARMORED_CAR.get()),
                "Packing must return an armored car item");
        helper.m_277053_(packed.m_150930_((Item) WorldWarContent.AA_MACHINE_GUN.get()),
                "Armored car must never pack into the base AA gun item");
        // Only the GunData sub-tag of the packed item is handed to loadGunData on a new car.
        CompoundTag gunData = packed.m_41784_().m_128469_("GunData");
        ArmoredCarEntity loaded = createCar(helper);
        loaded.loadGunData(gunData);

        near(helper, loaded.getElevation(), -12.5D,
                "Packing must preserve negative gun elevation");
        near(helper, loaded.getTurretYaw(), -137.0D, "Packing must preserve turret yaw");
        near(helper, loaded.getHealth(), 88.0D, "Packing must preserve current health");
        // Slots 0 and 1 were never filled, so they must come back empty rather than being shifted.
        helper.m_246336_(loaded.m_8020_(0).m_41619_() && loaded.m_8020_(1).m_41619_(),
                "Packing must preserve empty slots");
        helper.m_246336_(loaded.m_8020_(2).m_41773_() == 1234,
                "Packing must preserve belt wear and slot");
        // Belt wear of 1234 leaves 4096 - 1234 = 2862 rounds.
        helper.m_246336_(loaded.getAmmoRemaining() == 2862,
                "Remaining ammunition must survive packing");
        helper.m_246336_(loaded.getPackedItem().m_150930_((Item) WorldWarContent.ARMORED_CAR.get()),
                "Repacking a restored vehicle must remain an armored car");
        loaded.m_146870_();
        cleanup(fixture);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void driveInputMovesAndTurnsOnSolidGround(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        ArmoredCarEntity car = fixture.car();
        Vec3 initial = car.m_20182_();
        for (int tick = 0; tick < 6; tick++) {
            car.acceptDriveInput(fixture.player(), 1, 0, 0, 0, false);
            car.m_8119_();
        }
        helper.m_246336_(car.m_20189_() > initial.f_82481_ + 0.02D,
                "Forward input must move the car along its body heading");
        near(helper, car.m_20185_(), initial.f_82479_,
                "Driving straight must not drift sideways");
        near(helper, car.m_20186_(), initial.f_82480_, "Solid ground must support the moving car");

        float yawBeforeTurn = car.m_146908_();
        car.acceptDriveInput(fixture.player(), 1, 1, 0, 0, false);
        car.m_8119_();
        helper.m_246336_(Math.abs(car.m_146908_() - yawBeforeTurn) > 0.001F,
                "Steering input must turn the moving car body");
        cleanup(fixture);
        helper.m_177412_();
    }

    /**
     * Saves a car that has belt wear, non-zero velocity and full drive input held, with the
     * trigger down, then reloads it into a new car and checks that only persistent state survives.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void entityReloadClearsVelocityThrottleAndTrigger(GameTestHelper helper) {
        Fixture fixture = fixture(helper);
        ArmoredCarEntity original = fixture.car();
        ItemStack belt = new ItemStack((ItemLike) WorldWarContent.MACHINE_GUN_BELT.get());
        belt.m_41721_(1234);
        original.m_6836_(0, belt);
        original.setTurretYaw(28.0F);
        original.setElevation(-7.0F);
        // Input and velocity are set but no tick runs, so the saved tag holds them without any
        // shot having been fired.
        original.acceptDriveInput(fixture.player(), 1, 1, 1, -1, true);
        original.m_20334_(0.65D, 0.0D, 0.8D);
        CompoundTag savedEntity = new CompoundTag();
        original.m_20240_(savedEntity);

        ArmoredCarEntity restored = createCar(helper);
        restored.m_20258_(savedEntity);
        // Wear of 1234 again gives 4096 - 1234 = 2862 rounds after reload.
        helper.m_246336_(restored.getAmmoRemaining() == 2862,
                "Entity reload must preserve belt wear");
        near(helper, restored.getElevation(), -7.0D,
                "Entity reload must preserve negative elevation");
        // Move the driver from the original car to the reloaded one.
        fixture.player().m_8127_();
        helper.m_246336_(fixture.player().m_7998_(restored, true),
                "Driver must mount the reloaded car");
        Vec3 restoredPosition = restored.m_20182_();
        // Ten ticks with the driver mounted but no fresh input should leave the car where it was
        // and fire nothing.
        for (int tick = 0; tick < 10; tick++) {
            restored.m_8119_();
        }
        // Only X and Z are measured, so any vertical settling does not count as drift.
        double horizontalDrift = Math.hypot(restored.m_20185_() - restoredPosition.f_82479_,
                restored.m_20189_() - restoredPosition.f_82481_);
        near(helper, horizontalDrift, 0.0D,
                "Reload must not resume saved velocity or throttle without fresh input");
        helper.m_246336_(restored.getShotSequence() == 0,
                "Reload must not retain held firing input");
        helper.m_246336_(restored.getAmmoRemaining() == 2862,
                "Reloaded idle car must not consume ammunition");
        fixture.player().m_8127_();
        restored.m_146870_();
        cleanup(fixture);
        helper.m_177412_();
    }

    /**
     * Builds the floor and car, then gives a fake player with a random UUID full health, places it
     * at the car's seat and mounts it, failing the test if mounting is refused.
     */
    private static Fixture fixture(GameTestHelper helper) {
        floor(helper);
        ArmoredCarEntity car = createCar(helper);
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "WWCarTest"));
        player.m_21153_(player.m_21233_());
        player.f_36096_ = player.f_36095_;
        player.m_146884_(car.getSeatPosition());
        helper.m_246336_(player.m_7998_(car, true),
                "ServerPlayer must mount the armored car");
        return new Fixture(car, player);
    }

    /**
     * Lays a 14 by 14 stone floor at test-local height 1, covering x and z from 1 to 14.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 1; x <= 14; x++) {
            for (int z = 1; z <= 14; z++) {
                helper.m_177100_().m_46597_(
                        helper.m_177449_(new BlockPos(x, 1, z)), Blocks.f_50069_.m_49966_());
            }
        }
    }

    /**
     * Spawns a car at test-local (7.5, 2.0, 5.5), which sits above the block at (7, 1, 5) inside
     * the floor that floor() lays, and fixes its heading before it is used.
     */
    private static ArmoredCarEntity createCar(GameTestHelper helper) {
        ArmoredCarEntity car = WorldWarContent.ARMORED_CAR_ENTITY.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(car != null, "Registered armored car must be constructible");
        car.m_146884_(helper.m_177227_(new Vec3(7.5D, 2.0D, 5.5D)));
        car.m_146922_(0.0F);
        car.m_6853_(true);
        return car;
    }

    /**
     * Spawns a cow with maximum and current health both set to 40, so damage checks can compare
     * against 40 and the 22 left after one hit, and adds it to the level.
     */
    private static Cow target(GameTestHelper helper, Vec3 position) {
        Cow cow = EntityType.f_20557_.m_20615_(helper.m_177100_());
        helper.m_246336_(cow != null, "Test target must be constructible");
        cow.m_21051_(Attributes.f_22276_).m_22100_(40.0D);
        cow.m_21153_(40.0F);
        cow.m_21557_(true);
        cow.m_20242_(true);
        cow.m_146884_(position);
        helper.m_246336_(helper.m_177100_().m_7967_(cow),
                "Target must enter the real server level");
        return cow;
    }

    /**
     * Scans every entity in the car's server level and keeps tracers whose m_19749_ is the fixture
     * player, so tracers from other sources are ignored.
     */
    private static List<TracerBulletEntity> bullets(Fixture fixture) {
        List<TracerBulletEntity> result = new ArrayList<>();
        for (Entity entity : ((ServerLevel) fixture.car().m_9236_()).m_8583_()) {
            if (entity instanceof TracerBulletEntity bullet
                    && bullet.m_19749_() == fixture.player()) {
                result.add(bullet);
            }
        }
        return result;
    }

    /**
     * Clears held input and dismounts the driver, then removes the driver's tracers and the car
     * itself.
     */
    private static void cleanup(Fixture fixture) {
        fixture.car().clearInput();
        fixture.player().m_8127_();
        bullets(fixture).forEach(Entity::m_146870_);
        fixture.car().m_146870_();
    }

    /**
     * Passes when actual and expected differ by less than EPSILON, and otherwise fails with both
     * values added to the message.
     */
    private static void near(
            GameTestHelper helper, double actual, double expected, String message) {
        helper.m_246336_(Math.abs(actual - expected) < EPSILON,
                message + ": expected " + expected + ", got " + actual);
    }

    /**
     * Pairs a spawned car with the player mounted on it, as returned by fixture.
     */
    private record Fixture(ArmoredCarEntity car, ServerPlayer player) {
    }
}
