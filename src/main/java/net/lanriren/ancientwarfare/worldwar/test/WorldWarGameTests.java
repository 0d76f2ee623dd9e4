/*
 * Game tests for the anti-aircraft machine gun entity and its tracer bullets, each run in the real
 * server level on the "empty" template. Each test builds a gun and a fake player already seated in
 * it through fixture, drives the gun by calling acceptInput and then tick, checks results with the
 * helper's assertions and near, and ends with cleanup followed by succeed. Tests that span several
 * ticks schedule closures with the helper at fixed relative ticks, sharing state through
 * one-element arrays, and only the last closure succeeds. Bullets are found again by scanning the
 * level for tracers owned by the fixture's player.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.TracerBulletEntity;
import net.lanriren.ancientwarfare.worldwar.menu.AAMachineGunMenu;

/**
 * Tests register under the "aw_addon" namespace, and with the class-name prefix turned off every
 * test resolves the bare template name "empty".
 */
@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class WorldWarGameTests
{
    /**
     * Absolute tolerance for near: with it, 70.00000001 passes as 70 but 70.0001 fails.
     */
    private static final double EPSILON = 0.00001D;

    /**
     * Timeout is 20 ticks, yet this test does all its work synchronously within the first tick.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void aimingLimitsAndSeat(GameTestHelper helper)
    {
        Fixture fixture = fixture(helper);
        AAMachineGunEntity gun = fixture.gun();
        ServerPlayer player = fixture.player();

        // Starts the body yaw at an arbitrary 31 degrees so that the seat checks below do not rely
        // on a zero body rotation.
        gun.m_146922_(31.0f);

        // A hundred pitch-up steps is more than enough to reach the upper limit, so the check
        // tests the clamp rather than the rate.
        for(int i = 0; i < 100; i++)
        {
            gun.acceptInput(player, 0, 1, false);
            gun.m_8119_();
        }

        near(helper, gun.getElevation(), 70.0D, "Elevation must stop at 70 degrees");
        Vec3 elevatedSeat = gun.getSeatPosition();

        // Positions the rider explicitly, because the rider is only moved when the riding update
        // runs and this test never ticks the level.
        gun.m_7332_(player);
        near(helper, player.m_20182_().m_82554_(elevatedSeat), 0.0D,
                "Rider must occupy the seat");

        for(int i = 0; i < 100; i++)
        {
            gun.acceptInput(player, 0, -1, false);
            gun.m_8119_();
        }

        near(helper, gun.getElevation(), 0.0D, "Elevation must stop at zero degrees");
        near(helper, gun.getSeatPosition().m_82554_(elevatedSeat), 0.0D,
                "Pitch must not move the seat");

        // Seat offset relative to the gun origin: its horizontal length is the rotation radius and
        // its y value is the feet height.
        Vec3 localSeat = elevatedSeat.m_82546_(gun.m_20182_());
        near(helper, Math.hypot(localSeat.f_82479_, localSeat.f_82481_), 0.903125D,
                "Seat rotation radius");
        near(helper, localSeat.f_82480_, 0.3903125D,
                "Seat feet height must include renderer offset and player model scale");

        // The assertion after 180 steps implies 2 degrees of yaw per input step, since 180 × 2 =
        // 360 wraps back to 0.
        for(int i = 0; i < 180; i++)
        {
            gun.acceptInput(player, 1, 0, false);
            gun.m_8119_();
        }

        near(helper, gun.getTurretYaw(), 0.0D, "One full 360-degree revolution must wrap to zero");
        near(helper, gun.getSeatPosition().m_82554_(elevatedSeat), 0.0D,
                "Seat must return after a full revolution");

        // At 2 degrees per step, 179 + 2 = 181 must wrap to -179; a clamped yaw would stay at 179
        // or 180 instead.
        gun.setTurretYaw(179.0f);
        gun.acceptInput(player, 1, 0, false);
        gun.m_8119_();
        near(helper, gun.getTurretYaw(), -179.0D,
                "Yaw must cross the wrap boundary without a stop");

        // Dismounts the player and clears input before success, so nothing carries over into later
        // game ticks.
        cleanup(fixture);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void ammunitionSlotsAcceptOnly4096RoundBelts(GameTestHelper helper)
    {
        Fixture fixture = fixture(helper);
        AAMachineGunEntity gun = fixture.gun();

        // Belt wear is stored as item damage: max damage 4096 is the capacity, and the damage
        // value counts the rounds already fired.
        ItemStack belt = new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get());
        helper.m_246336_(belt.m_41776_() == 4096,
                "A belt must contain exactly 4096 rounds");
        helper.m_246336_(belt.m_41741_() == 1, "Belts must not stack");

        // Builds the menu directly on the gun's container so slot validation can be checked
        // without opening a screen.
        AAMachineGunMenu menu = new AAMachineGunMenu(
                1, fixture.player().m_150109_(), gun);
        ItemStack ordinaryItem = new ItemStack(Items.f_42416_);
        ItemStack magazine = new ItemStack(WorldWarContent.MACHINE_GUN_MAGAZINE.get());

        // Nine slots are checked; both the container's own canPlaceItem and the menu slot's
        // mayPlace must agree for each one.
        for(int slot = 0; slot < 9; slot++)
        {
            helper.m_246336_(gun.m_7013_(slot, belt),
                    "Every ammunition slot must accept a belt");
            helper.m_277053_(gun.m_7013_(slot, ordinaryItem),
                    "The container must reject ordinary items");
            helper.m_277053_(gun.m_7013_(slot, magazine),
                    "The container must reject magazines");

            helper.m_246336_(menu.m_38853_(slot).m_5857_(belt),
                    "The menu must accept belts");
            helper.m_277053_(menu.m_38853_(slot).m_5857_(ordinaryItem),
                    "The menu must reject ordinary items");
            helper.m_277053_(menu.m_38853_(slot).m_5857_(magazine),
                    "The menu must reject magazines");
            helper.m_246336_(menu.m_38853_(slot).m_6641_() == 1,
                    "Each ammunition slot must hold one belt");
        }

        // setItem with an ordinary item must leave the slot empty, showing that the container
        // filters writes itself and not only through the menu.
        gun.m_6836_(0, ordinaryItem);
        helper.m_246336_(gun.m_8020_(0).m_41619_(),
                "Direct container insertion must also reject other items");

        gun.m_6836_(0, belt);
        helper.m_246336_(gun.getAmmoRemaining() == 4096,
                "A fresh loaded belt must report 4096 rounds");

        // Damage 4096 equals max damage, meaning zero rounds left, so such a belt must be refused
        // even though it is the right item.
        ItemStack exhausted = belt.m_41777_();
        exhausted.m_41721_(4096);
        helper.m_277053_(gun.m_7013_(1, exhausted),
                "Exhausted belts must not be loadable");
        helper.m_277053_(menu.m_38853_(1).m_5857_(exhausted),
                "Menu must reject exhausted belts");

        cleanup(fixture);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void repeatedInputsAndEntityTicksFireOnlyOncePerWorldTick(GameTestHelper helper)
    {
        Fixture fixture = fixture(helper);
        AAMachineGunEntity gun = fixture.gun();
        gun.m_6836_(0, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get()));

        // World game time is read once and compared afterward, proving all 64 iterations ran
        // inside one server tick.
        long worldTime = helper.m_177100_().m_46467_();
        for(int i = 0; i < 64; i++)
        {
            // Raises the entity's own tickCount by hand to mimic extra entity ticks; the single
            // expected shot shows the fire gate keys on world time, not on tickCount.
            ++gun.f_19797_;
            gun.acceptInput(fixture.player(), 0, 0, true);
            gun.m_8119_();
        }

        helper.m_246336_(helper.m_177100_().m_46467_() == worldTime,
                "This regression must remain in a single world tick");
        helper.m_246336_(gun.f_19797_ >= 64,
                "Entity tickCount must advance independently of world time in this test");
        helper.m_246336_(gun.getShotSequence() == 1,
                "Repeated packets or entity ticks must produce only one shot");
        // Exactly one round used: fresh belt damage goes from 0 to 1.
        helper.m_246336_(gun.m_8020_(0).m_41773_() == 1,
                "One world tick must consume exactly one round");
        helper.m_246336_(bullets(fixture).size() == 1,
                "Exactly one projectile must be created");

        cleanup(fixture);
        helper.m_177412_();
    }

    /**
     * Timeout of 40 leaves headroom over the 20 scheduled ticks.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void holdingFireForTwentyWorldTicksFiresTwentyRounds(GameTestHelper helper)
    {
        Fixture fixture = fixture(helper);
        AAMachineGunEntity gun = fixture.gun();
        gun.m_6836_(0, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get()));

        // A one-element array, because the lambdas below can only capture effectively final
        // variables; Long.MIN_VALUE marks that no tick has been seen yet, so the first closure
        // skips the step check.
        final long[] previousWorldTime = { Long.MIN_VALUE };
        for(int tick = 1; tick <= 20; tick++)
        {
            // Copied into a final local so that each scheduled closure keeps its own expected
            // count, 1 through 20.
            final int expectedRounds = tick;
            // Each closure runs at relative tick 1 to 20, so every closure should see world time
            // exactly one tick later than the previous one.
            helper.m_177127_(tick, () -> {
                long now = helper.m_177100_().m_46467_();
                if(previousWorldTime[0] != Long.MIN_VALUE)
                {
                    helper.m_246336_(now == previousWorldTime[0] + 1L,
                            "The sustained-fire test must advance real world time by one tick");
                }
                previousWorldTime[0] = now;

                // Demonstrate that repeated client/server packets and entity ticks
                // cannot accelerate automatic fire.
                gun.acceptInput(fixture.player(), 0, 0, true);
                // Four extra tick-and-input pairs within the same world tick; the shot count must
                // still grow by exactly one.
                for(int duplicate = 0; duplicate < 4; duplicate++)
                {
                    gun.m_8119_();
                    gun.acceptInput(fixture.player(), 0, 0, true);
                }

                helper.m_246336_(gun.getShotSequence() == expectedRounds,
                        "Held fire must create exactly one new shot per world tick");
                helper.m_246336_(gun.m_8020_(0).m_41773_() == expectedRounds,
                        "Ammo consumption must match sustained shot count");
                // Removes this tick's tracers so spawned projectiles do not pile up over twenty
                // ticks.
                clearBullets(fixture);

                if(expectedRounds == 20)
                {
                    // 4096 − 20 = 4076, with all twenty rounds taken from the belt in slot 0.
                    helper.m_246336_(gun.getAmmoRemaining() == 4076,
                            "Twenty ticks of fire must leave 4076 rounds");
                    // Only the last scheduled closure calls succeed; any earlier failure ends the
                    // test first.
                    cleanup(fixture);
                    helper.m_177412_();
                }
            });
        }
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void exhaustedBeltContinuesAndPackedNbtResetsTrigger(GameTestHelper helper)
    {
        Fixture fixture = fixture(helper);
        AAMachineGunEntity gun = fixture.gun();

        ItemStack finalRound = new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get());
        // Damage 4095 leaves one round (4096 − 4095), so the first shot must empty and remove this
        // belt.
        finalRound.m_41721_(4095);
        ItemStack reserve = new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get());
        // The reserve starts at 1234 used rounds; each later shot from it adds one.
        reserve.m_41721_(1234);
        gun.m_6836_(0, finalRound);
        gun.m_6836_(1, reserve);

        gun.setTurretYaw(-137.0f);
        gun.setElevation(42.5f);
        gun.setHealth(88.0f);

        // Holds the restored gun so the tick-3 closure can reach the object created at tick 2.
        final AAMachineGunEntity[] restored = new AAMachineGunEntity[1];
        helper.m_177127_(1L, () -> {
            gun.acceptInput(fixture.player(), 0, 0, true);
            gun.m_8119_();
            helper.m_246336_(gun.m_8020_(0).m_41619_(),
                    "The final round must remove its exhausted belt");
            // After the last round is fired, the reserve must still read 1234; drawing from it in
            // the same tick would make it 1235.
            helper.m_246336_(gun.m_8020_(1).m_41773_() == 1234,
                    "The next belt must not lose a round in the same tick");
            helper.m_246336_(gun.getShotSequence() == 1,
                    "The last belt round must still fire");
            clearBullets(fixture);
        });

        helper.m_177127_(2L, () -> {
            gun.acceptInput(fixture.player(), 0, 0, true);
            gun.m_8119_();
            helper.m_246336_(gun.m_8020_(1).m_41773_() == 1235,
                    "Held fire must automatically continue with the reserve belt");
            helper.m_246336_(gun.getShotSequence() == 2,
                    "Reserve belt must produce the next shot");

            // Reads the "GunData" compound from the gun's packed item tag and checks that no
            // "Firing" key was written, so the trigger state is not persisted.
            CompoundTag saved = gun.getPackedItem().m_41784_().m_128469_("GunData");
            helper.m_277053_(saved.m_128441_("Firing"),
                    "Trigger state must not be serialized");

            // A fresh gun created by the same path as the fixture, filled only from the saved
            // compound, so every asserted value must come from the tag.
            AAMachineGunEntity loaded = createGun(helper);
            loaded.loadGunData(saved);
            restored[0] = loaded;

            near(helper, loaded.getTurretYaw(), -137.0D,
                    "Packing must preserve turret yaw");
            near(helper, loaded.getElevation(), 42.5D,
                    "Packing must preserve elevation");
            near(helper, loaded.getHealth(), 88.0D,
                    "Packing must preserve health");
            helper.m_246336_(loaded.m_8020_(0).m_41619_(),
                    "Packing must preserve the exhausted slot");
            helper.m_246336_(loaded.m_8020_(1).m_41773_() == 1235,
                    "Packing must preserve belt wear");

            // Dismounts the player from the original gun first so that mounting the restored gun
            // can succeed.
            fixture.player().m_8127_();
            helper.m_246336_(fixture.player().m_7998_(loaded, true),
                    "Player must mount restored gun");
            clearBullets(fixture);
        });

        helper.m_177127_(3L, () -> {
            AAMachineGunEntity loaded = restored[0];
            // A plain tick with no new input must not fire, proving the restored gun starts with
            // the trigger released.
            loaded.m_8119_();
            helper.m_246336_(loaded.getShotSequence() == 0,
                    "Restored gun must not resume firing without new input");
            helper.m_246336_(loaded.m_8020_(1).m_41773_() == 1235,
                    "Restored idle gun must retain ammo");

            loaded.acceptInput(fixture.player(), 0, 0, true);
            loaded.m_8119_();
            helper.m_246336_(loaded.getShotSequence() == 1,
                    "Restored gun must fire when explicitly triggered");
            // Wear continues from the saved 1235, so one shot gives 1236.
            helper.m_246336_(loaded.m_8020_(1).m_41773_() == 1236,
                    "Restored firing must continue the same belt wear");

            // Releases the trigger and ejects the player from the restored gun, which cleanup
            // would not touch because it only handles the fixture's original gun.
            loaded.clearInput();
            loaded.m_20153_();
            cleanup(fixture);
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void tracerDealsEighteenDamageAndIgnoresHurtCooldown(GameTestHelper helper)
    {
        Fixture fixture = fixture(helper);
        Cow target = target(helper);

        TracerBulletEntity first = projectile(helper, fixture);
        first.m_8119_();
        helper.m_246336_(first.m_213877_(), "Tracer must stop on the first entity");
        // The target starts at 40 health, and 40 − 18 = 22.
        near(helper, target.m_21223_(), 22.0D,
                "A tracer must deal 18 damage to an unarmored target");

        // The second tracer is fired straight after the first, while the cow is still in its hurt
        // cooldown; 22 − 18 = 4 shows the full damage still lands.
        TracerBulletEntity second = projectile(helper, fixture);
        second.m_8119_();
        near(helper, target.m_21223_(), 4.0D,
                "A second round must deal its full damage during vanilla hurt cooldown");

        target.m_146870_();
        cleanup(fixture);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void tracerCannotDamageTargetBehindWall(GameTestHelper helper)
    {
        Fixture fixture = fixture(helper);
        Cow target = target(helper);
        // Fills a 3 × 2 stone wall at relative z 7, between the muzzle near z 3 and the target at
        // z 8.5, covering x 3 to 5 around the firing line at x 4.
        for(int x = 3; x <= 5; x++)
        {
            for(int y = 3; y <= 4; y++)
            {
                helper.m_177100_().m_46597_(
                        helper.m_177449_(new BlockPos(x, y, 7)),
                        Blocks.f_50069_.m_49966_());
            }
        }

        TracerBulletEntity bullet = projectile(helper, fixture);
        bullet.m_8119_();
        helper.m_246336_(bullet.m_213877_(), "Tracer must stop at the wall");
        // Health staying at its full 40 shows that no damage passed through the wall.
        near(helper, target.m_21223_(), 40.0D,
                "A solid wall must protect a target behind it");

        target.m_146870_();
        cleanup(fixture);
        helper.m_177412_();
    }

    /**
     * The player gets a random UUID so each test has its own fake player; bullets rely on this to
     * tell one test's tracers apart.
     */
    private static Fixture fixture(GameTestHelper helper)
    {
        AAMachineGunEntity gun = createGun(helper);
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "WWGameTest"));
        player.m_21153_(player.m_21233_());
        // Sets the open container menu back to the player's own inventory menu, so the player
        // starts with no gun menu open.
        player.f_36096_ = player.f_36095_;
        // Moves the player onto the seat before mounting, and the assertion fails the test if the
        // mount is refused.
        player.m_146884_(gun.getSeatPosition());
        helper.m_246336_(player.m_7998_(gun, true),
                "ServerPlayer must be able to mount the gun");
        return new Fixture(gun, player);
    }

    private static AAMachineGunEntity createGun(GameTestHelper helper)
    {
        AAMachineGunEntity gun = WorldWarContent.AA_MACHINE_GUN_ENTITY.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(gun != null, "Registered gun entity must be constructible");
        // Places the gun at relative (4, 2, 3) with yaw 0; the target, the wall and the projectile
        // path are all laid out around this point.
        gun.m_146884_(helper.m_177227_(new Vec3(4.0D, 2.0D, 3.0D)));
        gun.m_146922_(0.0f);
        return gun;
    }

    private static Cow target(GameTestHelper helper)
    {
        Cow cow = EntityType.f_20557_.m_20615_(helper.m_177100_());
        helper.m_246336_(cow != null, "Test target must be constructible");
        // Raises the base max health to 40 before setting health to 40, since setHealth is capped
        // at max health.
        cow.m_21051_(Attributes.f_22276_).m_22100_(40.0D);
        cow.m_21153_(40.0f);
        // No AI and no gravity keep the cow from wandering or falling between spawn and the
        // bullet's single tick.
        cow.m_21557_(true);
        cow.m_20242_(true);
        cow.m_146884_(helper.m_177227_(new Vec3(4.0D, 3.1D, 8.5D)));
        helper.m_246336_(helper.m_177100_().m_7967_(cow),
                "Target must enter the real server level");
        return cow;
    }

    /**
     * Spawns a tracer owned by the fixture player and linked to the gun, starting at the muzzle
     * with a velocity of 6 blocks per tick along the firing direction; the tests tick it once, so
     * that step must cover the roughly 5.5 blocks from z 3 to the target at z 8.5.
     */
    private static TracerBulletEntity projectile(GameTestHelper helper, Fixture fixture)
    {
        TracerBulletEntity bullet = WorldWarContent.TRACER_BULLET.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(bullet != null, "Registered tracer must be constructible");
        bullet.m_5602_(fixture.player());
        bullet.setSourceGun(fixture.gun());
        bullet.m_146884_(fixture.gun().getMuzzlePosition());
        bullet.m_20256_(fixture.gun().getFiringDirection().m_82490_(6.0D));
        helper.m_246336_(helper.m_177100_().m_7967_(bullet),
                "Tracer must enter the real server level");
        return bullet;
    }

    /**
     * Scans every entity in the server level and keeps only tracers whose owner is this fixture's
     * player; owners are compared by reference.
     */
    private static List<TracerBulletEntity> bullets(Fixture fixture)
    {
        List<TracerBulletEntity> result = new ArrayList<>();
        for(Entity entity : ((ServerLevel)fixture.gun().m_9236_()).m_8583_())
        {
            if(entity instanceof TracerBulletEntity bullet
                    && bullet.m_19749_() == fixture.player())
                result.add(bullet);
        }
        return result;
    }

    private static void clearBullets(Fixture fixture)
    {
        bullets(fixture).forEach(Entity::m_146870_);
    }

    /**
     * Releases the trigger, dismounts the player and discards the remaining tracers, in that
     * order.
     */
    private static void cleanup(Fixture fixture)
    {
        fixture.gun().clearInput();
        fixture.player().m_8127_();
        clearBullets(fixture);
    }

    /**
     * Fails with both the expected and the actual value in the message when the difference is not
     * below EPSILON.
     */
    private static void near(GameTestHelper helper, double actual,
                             double expected, String message)
    {
        helper.m_246336_(Math.abs(actual - expected) < EPSILON,
                message + ": expected " + expected + ", got " + actual);
    }

    /**
     * Pairs the gun with its seated player so helpers can reach both from one argument.
     */
    private record Fixture(AAMachineGunEntity gun, ServerPlayer player) {}
}
