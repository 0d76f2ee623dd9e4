/*
 * Game tests for the shared cannon scatter helper and every cannon that uses it. The first two
 * tests call GunshotSpread.apply directly with fixed-seed randomness. The others build each cannon
 * from cannons(), place it with position(), load it with ammo() and fire it for a cow owner. They
 * then find the spawned shells through shots() and check speed, cone angle, muzzle placement, aim,
 * ammunition, cooldown and barrel obstruction. All guns are placed at the same spot, so cleanup()
 * must remove each gun's shells before the next gun's shots() query, or an earlier gun's shells
 * would be counted again.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/** Verifies the shared AA-gun scatter contract across every configured cannon class. */
@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class CannonSpreadGameTests {
    /**
     * Absolute tolerance used by near() and the cone checks, so 1.0e-6 means values must agree to
     * about six decimal places.
     */
    private static final double EPSILON = 1.0e-6D;

    private CannonSpreadGameTests() {
    }

    /**
     * Eight bearings times five cone sizes times 128 draws gives 5120 scatter samples. The
     * bearings include straight up, straight down and both signs of each horizontal axis, plus two
     * oblique vectors of length about 3.008 and 3.628.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void scatterPreservesSpeedInsideConeForEveryBearing(GameTestHelper help) {
        Vec3[] directions = {
            new Vec3(0.0D, 0.0D, 6.0D),
            new Vec3(0.0D, 0.0D, -6.0D),
            new Vec3(6.0D, 0.0D, 0.0D),
            new Vec3(-6.0D, 0.0D, 0.0D),
            new Vec3(0.0D, 6.0D, 0.0D),
            new Vec3(0.0D, -6.0D, 0.0D),
            new Vec3(0.2D, 3.0D, -0.1D),
            new Vec3(-3.0D, 0.4D, 2.0D)
        };
        for (Vec3 direction : directions) {
            // Cone half-angles in degrees. They range from just under half a degree to a wide 10
            // degrees, so the speed and cone bounds are tested on both narrow and wide cones.
            for (double degrees : new double[]{0.4D, 0.55D, 0.65D, 0.85D, 10.0D}) {
                // Re-seeded for each cone size, so every cone sees the same random sequence and a
                // failure can be reproduced from its direction and angle alone.
                RandomSource random = RandomSource.m_216335_(73_132_611L);
                for (int i = 0; i < 128; i++) {
                    Vec3 actual = GunshotSpread.apply(direction, degrees, random);
                    near(help, actual.m_82553_(), direction.m_82553_(),
                        "Scatter must preserve muzzle speed");
                    help.m_246336_(Double.isFinite(actual.m_82556_()),
                        "Vertical and reverse bearings must remain finite");
                    help.m_246336_(angleDegrees(direction, actual) <= degrees + EPSILON,
                        "Launch direction must remain inside the configured cone");
                    // A positive dot product means the shot stays within 90 degrees of the input,
                    // so even the 10 degree cone cannot flip a vertical shot.
                    help.m_246336_(actual.m_82526_(direction) > 0.0D,
                        "Scatter must not reverse the shot");
                    // Requires a nonzero change for every draw, so a cone that randomly returns
                    // the exact input would fail here.
                    help.m_246336_(actual.m_82554_(direction) > 0.0D,
                        "Enabled scatter must change launch direction");
                }
            }
        }
        help.m_177412_();
    }

    /**
     * Covers determinism and the disabled paths: equal seeds must give equal shots, and a
     * non-positive, NaN or infinite angle must hand back the input without drawing from the random
     * source.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void seedIsRepeatableAndZeroDisablesWithoutConsumingRandom(GameTestHelper help) {
        Vec3 direction = new Vec3(-2.0D, 0.7D, 3.0D);
        RandomSource first = RandomSource.m_216335_(20_261_005L);
        RandomSource second = RandomSource.m_216335_(20_261_005L);
        for (int i = 0; i < 64; i++) {
            // Both generators are advanced in lockstep, so each of the 64 comparisons checks the
            // n-th shot of one seed against the n-th shot of the other.
            help.m_246336_(GunshotSpread.apply(direction, 0.65D, first)
                    .equals(GunshotSpread.apply(direction, 0.65D, second)),
                "The same seed must reproduce every independent shot");
        }

        for (double disabled : new double[]{0.0D, -1.0D, Double.NaN, Double.POSITIVE_INFINITY}) {
            RandomSource actual = RandomSource.m_216335_(37L);
            RandomSource untouched = RandomSource.m_216335_(37L);
            // Reference equality with == is required here, not just an equal vector, so the
            // disabled path must return the very same object it received.
            help.m_246336_(GunshotSpread.apply(direction, disabled, actual) == direction,
                "Disabled or invalid scatter must return the original velocity");
            // The next value drawn from the used source must match the next value from an
            // untouched twin with the same seed. That holds only if apply drew nothing on the
            // disabled call.
            help.m_246336_(actual.m_188505_() == untouched.m_188505_(),
                "Disabled scatter must not consume randomness");
        }
        // A zero velocity has no direction to rotate, so it must come back as the same zero vector
        // even with scatter enabled.
        help.m_246336_(GunshotSpread.apply(Vec3.f_82478_, 0.65D, RandomSource.m_216335_(37L))
                == Vec3.f_82478_, "A stationary projectile must remain stationary");
        help.m_177412_();
    }

    /**
     * End-to-end check per cannon: one salvo must spawn one shell per barrel at the real muzzles.
     * Each shell must keep its class, owner and speed and stay inside the cone, and the gun's aim,
     * rotation, ammunition, animation counter and same-tick cooldown must behave as expected.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void everyCannonScattersAtItsActualMuzzleAndKeepsAimAndAmmo(GameTestHelper help) {
        Cow owner = owner(help);
        for (CannonCase test : cannons(help)) {
            AAMachineGunEntity gun = test.gun();
            try {
                position(help, gun);
                near(help, gun.getShotSpreadDegrees(), test.spreadDegrees(),
                    test.name() + " must use its own spread setting");
                gun.m_6836_(0, ammo(gun, 5));
                // Aim, muzzle and the three angles are captured before firing so the later checks
                // can show that scatter changed only the shells, not the gun.
                Vec3 aim = gun.getFiringDirection();
                Vec3 firstMuzzle = gun.getMuzzlePosition();
                float yaw = gun.m_146908_();
                float turretYaw = gun.getTurretYaw();
                float elevation = gun.getElevation();

                help.m_246336_(gun.fireOneRound(owner),
                    test.name() + " must fire its real projectile; " + diagnostics(gun));
                // The shell count must equal the salvo size, so one shell per barrel with no
                // extras.
                List<Projectile> shots = shots(help, gun, owner);
                help.m_246336_(shots.size() == gun.getSalvoSize(),
                    test.name() + " must spawn one round per barrel");
                help.m_246336_(shots.stream().anyMatch(shot ->
                        shot.m_20182_().m_82554_(firstMuzzle) < EPSILON),
                    test.name() + " must keep the first shell at the actual first muzzle");
                // With the pose from position(), the bearing is 143 + (-17) = 126 degrees, about
                // -0.588 cosine and 0.809 sine. The second muzzle therefore sits about (-0.845, 0,
                // 1.163) from the first, 1.4375 blocks along that horizontal bearing.
                double bearing = Math.toRadians(gun.m_146908_() + gun.getTurretYaw());
                Vec3 lastMuzzle = gun.getSalvoSize() == 2
                        ? firstMuzzle.m_82520_(1.4375D * Math.cos(bearing), 0.0D,
                            1.4375D * Math.sin(bearing))
                        : firstMuzzle;
                help.m_246336_(shots.stream().anyMatch(shot ->
                        shot.m_20182_().m_82554_(lastMuzzle) < EPSILON),
                    test.name() + " must keep the last shell at the actual last muzzle");
                // Checks every shell on its own, so both barrels of a twin are tested rather than
                // just one.
                for (Projectile shot : shots) {
                    help.m_246336_(test.projectileClass().isInstance(shot),
                        test.name() + " must retain its existing ammunition type");
                    help.m_246336_(shot.m_19749_() == owner,
                        "Scatter must preserve damage attribution");
                    near(help, shot.m_20184_().m_82553_(), test.speed(),
                        test.name() + " must retain muzzle speed");
                    // The cone bound allows 1.0e-5 here, ten times looser than EPSILON, measured
                    // against the aim captured before firing.
                    help.m_246336_(angleDegrees(aim, shot.m_20184_())
                            <= test.spreadDegrees() + 1.0e-5D,
                        test.name() + " must respect its configured maximum angle");
                    if (test.spreadDegrees() > 0.0D) {
                        help.m_246336_(shot.m_20184_().m_82541_().m_82554_(aim) > 0.0D,
                            test.name() + " must actually apply enabled launch scatter");
                        assertInitialProjectileRotation(help, shot);
                    } else {
                        // With zero spread, the velocity must equal the aim scaled by the case
                        // speed within EPSILON.
                        near(help, shot.m_20184_().m_82554_(aim.m_82490_(test.speed())), 0.0D,
                            "A zero configuration must keep precise launch velocity");
                    }
                }
                // Runs only for two-shell salvos: the barrels must stay 1.4375 apart, the shells
                // must start more than one block apart, and with spread enabled the two velocities
                // must differ.
                if (shots.size() == 2) {
                    near(help, firstMuzzle.m_82554_(lastMuzzle), 1.4375D,
                        "Twin muzzle separation must not change");
                    help.m_246336_(shots.get(0).m_20182_().m_82554_(shots.get(1).m_20182_()) > 1.0D,
                        "Twin shells must leave different barrels, not the same central point");
                    if (test.spreadDegrees() > 0.0D) {
                        help.m_246336_(shots.get(0).m_20184_().m_82554_(shots.get(1).m_20184_())
                                > EPSILON,
                            "Twin barrels must receive independent launch scatter");
                    }
                }

                near(help, gun.getFiringDirection().m_82554_(aim), 0.0D,
                    "Scatter must not alter the precise aiming solution");
                near(help, gun.m_146908_(), yaw, "Scatter must not rotate the gun body");
                near(help, gun.getTurretYaw(), turretYaw, "Scatter must not rotate the turret");
                near(help, gun.getElevation(), elevation, "Scatter must not change barrel elevation");
                // Five rounds were loaded, so a twin must leave 3 and a single 4: one item per
                // shell.
                help.m_246336_(gun.getAmmoRemaining() == 5 - shots.size(),
                    "Each spawned shell must consume exactly one item");
                help.m_246336_(gun.getShotSequence() == 1,
                    "One salvo must produce one animation sequence");
                // Eight extra fire requests in the same tick must all be refused, and neither
                // ammunition nor the shell count may change.
                for (int duplicate = 0; duplicate < 8; duplicate++) {
                    help.m_246336_(!gun.fireOneRound(owner),
                        "Repeated fire requests in the same tick must respect cooldown");
                }
                help.m_246336_(gun.getAmmoRemaining() == 5 - shots.size(),
                    "Rejected fire requests must not consume ammunition");
                help.m_246336_(shots(help, gun, owner).size() == shots.size(),
                    "Rejected requests must not spawn extra shells");
            } finally {
                cleanup(help, gun, owner);
            }
        }
        // The owner is removed only after all cannons, because every case fires for the same cow.
        owner.m_146870_();
        help.m_177412_();
    }

    /**
     * The timeout is 80 ticks, presumably so the longest reload interval plus the final callback
     * fits. Each cannon fires once now, is checked one tick before its interval ends, and fires
     * again when it ends.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 80)
    public static void scatterCannotBypassExistingReloadIntervals(GameTestHelper help) {
        Cow owner = owner(help);
        List<CannonCase> cannons = cannons(help);
        // The largest interval across all cannons sets when the shared final callback runs, so it
        // comes after every gun's own checks.
        int maximumInterval = cannons.stream().mapToInt(cannon ->
                cannon.gun().getShotIntervalTicks()).max().orElseThrow();
        for (CannonCase test : cannons) {
            AAMachineGunEntity gun = test.gun();
            position(help, gun);
            gun.m_6836_(0, ammo(gun, 5));
            help.m_246336_(gun.fireOneRound(owner),
                "Initial cannon salvo must fire; " + diagnostics(gun));
            // The first salvo's shells are removed at once because all guns share one position and
            // the next gun's shots() would otherwise see them.
            shots(help, gun, owner).forEach(Entity::m_146870_);
            int interval = gun.getShotIntervalTicks();
            // For an interval of 1 the early check would be scheduled with no delay, so it is
            // skipped.
            if (interval > 1) {
                help.m_177127_(interval - 1, () -> {
                    help.m_246336_(!gun.fireOneRound(owner),
                        test.name() + " must not fire one tick before reload completion");
                    help.m_246336_(gun.getAmmoRemaining() == 5 - gun.getSalvoSize(),
                        "Early requests must not consume ammunition");
                });
            }
            help.m_177127_(interval, () -> {
                try {
                    help.m_246336_(gun.fireOneRound(owner),
                        test.name() + " must fire when its existing interval expires; "
                            + diagnostics(gun));
                    // After two salvos from five rounds, a single-barrel gun must hold 3 and a
                    // twin 1.
                    help.m_246336_(gun.getAmmoRemaining() == 5 - 2 * gun.getSalvoSize(),
                        "Reloaded salvo must consume its own shells once");
                    help.m_246336_(gun.getShotSequence() == 2,
                        "Reloaded salvo must advance animation once");
                } finally {
                    cleanup(help, gun, owner);
                }
            });
        }
        // One tick past the longest interval, after every per-gun callback has run, the owner is
        // removed and the test passes.
        help.m_177127_(maximumInterval + 1, () -> {
            owner.m_146870_();
            help.m_177412_();
        });
    }

    /**
     * A solid block is placed halfway along each barrel from pivot to muzzle. Firing must then
     * fail with no shell, no ammunition used and no animation, and after the blocks are put back
     * the next request in the same tick must fire.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void obstructedBarrelNeverSpawnsOrConsumesAnAmmunitionItem(GameTestHelper help) {
        Cow owner = owner(help);
        for (CannonCase test : cannons(help)) {
            AAMachineGunEntity gun = test.gun();
            position(help, gun);
            gun.m_6836_(0, ammo(gun, 5));
            Vec3 pivot = gun.getGunPivotPosition();
            Vec3 firstMuzzle = gun.getMuzzlePosition();
            double bearing = Math.toRadians(gun.m_146908_() + gun.getTurretYaw());
            Vec3 lastMuzzle = gun.getSalvoSize() == 2
                    ? firstMuzzle.m_82520_(1.4375D * Math.cos(bearing), 0.0D,
                        1.4375D * Math.sin(bearing))
                    : firstMuzzle;
            // Keeps each obstacle position with its block from before placement, in insertion
            // order, so both restore passes put back exactly what was there.
            Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
            for (Vec3 muzzle : new Vec3[]{firstMuzzle, lastMuzzle}) {
                // The obstacle is the block holding the midpoint between pivot and muzzle, halfway
                // along the barrel.
                BlockPos obstacle = BlockPos.m_274446_(pivot.m_165921_(muzzle, 0.5D));
                // putIfAbsent is needed because a single-barrel gun uses the same muzzle twice. A
                // second plain put would read back the placed block and record it as the original.
                originals.putIfAbsent(obstacle, help.m_177100_().m_8055_(obstacle));
                // Placed with update flag 2, the same flag the restore calls use.
                help.m_177100_().m_7731_(obstacle, Blocks.f_50752_.m_49966_(), 2);
            }
            try {
                // Confirms the placed blocks really cut the pivot-to-muzzle ray of each barrel, so
                // a later refusal to fire cannot be blamed on a fixture that missed.
                for (Vec3 muzzle : new Vec3[]{firstMuzzle, lastMuzzle}) {
                    BlockHitResult hit = gun.m_9236_().m_45547_(new ClipContext(
                        pivot, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, gun));
                    help.m_246336_(hit.m_6662_() == HitResult.Type.BLOCK,
                        "The obstruction fixture must actually intersect every barrel path");
                }

                help.m_246336_(!gun.fireOneRound(owner),
                    test.name() + " must not fire through a solid barrel obstruction");
                help.m_246336_(shots(help, gun, owner).isEmpty(),
                    "Blocked barrels must not spawn any shell");
                help.m_246336_(gun.getAmmoRemaining() == 5,
                    "Blocked barrels must not consume ammunition");
                help.m_246336_(gun.getShotSequence() == 0,
                    "Blocked barrels must not start a firing animation");

                // Restored before the retry. The retry is in the same tick, so it can succeed only
                // if the refused request did not start a cooldown.
                originals.forEach((pos, original) ->
                    help.m_177100_().m_7731_(pos, original, 2));
                help.m_246336_(gun.fireOneRound(owner),
                    "A denied shot must not start cooldown when the obstruction is removed; "
                        + diagnostics(gun));
                help.m_246336_(gun.getAmmoRemaining() == 5 - gun.getSalvoSize(),
                    "Cleared barrels must consume only their successful salvo");
            } finally {
                // Restoring a second time in finally does no harm on success and still clears the
                // obstacles if an assertion failed.
                originals.forEach((pos, original) ->
                    help.m_177100_().m_7731_(pos, original, 2));
                cleanup(help, gun, owner);
            }
        }
        owner.m_146870_();
        help.m_177412_();
    }

    /**
     * Weapons that should not scatter must fire one shell at the exact muzzle, with the aim scaled
     * by the expected speed. They are a flak cannon forced to zero spread, two machine guns and an
     * armored car.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void zeroScatterAndMachineGunVehiclesKeepPreciseLaunchVelocity(GameTestHelper help) {
        Cow owner = owner(help);
        // An anonymous subclass forces zero spread, so the cannon's zero-spread path is tested
        // whatever the config holds.
        AACannonEntity preciseCannon = new AACannonEntity(
                WorldWarContent.AA_CANNON_ENTITY.get(), help.m_177100_()) {
            @Override
            protected double getShotSpreadDegrees() {
                return 0.0D;
            }
        };
        AAMachineGunEntity[] preciseGuns = {
            preciseCannon,
            WorldWarContent.AA_MACHINE_GUN_ENTITY.get().m_20615_(help.m_177100_()),
            WorldWarContent.FIXED_MACHINE_GUN_ENTITY.get().m_20615_(help.m_177100_()),
            WorldWarContent.ARMORED_CAR_ENTITY.get().m_20615_(help.m_177100_())
        };
        for (AAMachineGunEntity gun : preciseGuns) {
            help.m_246336_(gun != null, "Registered unchanged vehicle must be constructible");
            try {
                position(help, gun);
                near(help, gun.getShotSpreadDegrees(), 0.0D,
                    "Machine guns and armored cars must not inherit cannon scatter");
                gun.m_6836_(0, ammo(gun, 5));
                // The count is read after loading rather than assumed to be 5, because ammo()
                // gives belt-fed guns a single belt item.
                int ammunition = gun.getAmmoRemaining();
                Vec3 aim = gun.getFiringDirection();
                Vec3 muzzle = gun.getMuzzlePosition();
                help.m_246336_(gun.fireOneRound(owner),
                    "Precise weapon must still fire; " + diagnostics(gun));
                List<Projectile> shots = shots(help, gun, owner);
                help.m_246336_(shots.size() == 1, "Precise weapon must spawn one projectile");
                Projectile shot = shots.get(0);
                // Expected speed is 6 for belt-fed weapons and 3 for the others, the same 3 the
                // flak case in cannons() uses.
                double speed = gun.isBeltFed() ? 6.0D : 3.0D;
                near(help, shot.m_20184_().m_82554_(aim.m_82490_(speed)), 0.0D,
                    "Zero spread must preserve exact prior velocity");
                near(help, shot.m_20182_().m_82554_(muzzle), 0.0D,
                    "Zero spread must preserve exact muzzle position");
                help.m_246336_(gun.getAmmoRemaining() == ammunition - 1,
                    "Unchanged ammo consumption must remain one round");
                near(help, gun.getFiringDirection().m_82554_(aim), 0.0D,
                    "Precise aiming direction must remain unchanged");
            } finally {
                cleanup(help, gun, owner);
            }
        }
        owner.m_146870_();
        help.m_177412_();
    }

    /**
     * Builds six new cannon entities on each call, so every test gets fresh guns. Each case holds
     * a display name, its config spread, its shell class and its muzzle speed. Heavy single and
     * twin share one spread setting, and small naval and legacy secondary share another.
     */
    private static List<CannonCase> cannons(GameTestHelper help) {
        return List.of(
            new CannonCase("tank",
                WorldWarContent.HEAVY_TANK_ENTITY.get().m_20615_(help.m_177100_()),
                WorldWarConfig.tankSpreadDegrees(), TankShellEntity.class, 3.0D),
            new CannonCase("flak",
                WorldWarContent.AA_CANNON_ENTITY.get().m_20615_(help.m_177100_()),
                WorldWarConfig.flakSpreadDegrees(), FlakShellEntity.class, 3.0D),
            new CannonCase("heavy single",
                WorldWarContent.HEAVY_CANNON_SINGLE_ENTITY.get().m_20615_(help.m_177100_()),
                WorldWarConfig.heavyCannonSpreadDegrees(), LargeShellEntity.class, 5.0D),
            new CannonCase("heavy twin",
                WorldWarContent.HEAVY_CANNON_TWIN_ENTITY.get().m_20615_(help.m_177100_()),
                WorldWarConfig.heavyCannonSpreadDegrees(), LargeShellEntity.class, 5.0D),
            new CannonCase("small naval",
                WorldWarContent.SMALL_TURRET_ENTITY.get().m_20615_(help.m_177100_()),
                WorldWarConfig.smallTurretSpreadDegrees(), FlakShellEntity.class, 3.0D),
            new CannonCase("legacy secondary",
                WorldWarContent.NAVAL_SECONDARY_TURRET_ENTITY.get().m_20615_(help.m_177100_()),
                WorldWarConfig.smallTurretSpreadDegrees(), FlakShellEntity.class, 3.0D)
        );
    }

    /**
     * Places the gun high in the level at a fixed body yaw, turret yaw and elevation. It loads the
     * 3x3 chunks around it and asserts that the path from pivot to three blocks past the muzzle is
     * clear, so failures later come from the gun and not the fixture.
     */
    private static void position(GameTestHelper help, AAMachineGunEntity gun) {
        help.m_246336_(gun != null, "Registered cannon must be constructible");
        Vec3 horizontalAnchor = help.m_177227_(new Vec3(30.0D, 0.0D, 30.0D));
        gun.m_6034_(horizontalAnchor.f_82479_, 250.0D, horizontalAnchor.f_82481_);
        gun.m_146922_(143.0F);
        gun.setTurretYaw(-17.0F);
        gun.setElevation(20.0F);
        // Shifting a block coordinate right by 4 gives its chunk index, for example x = 37 gives
        // chunk 2, which loads chunks 1 to 3.
        int chunkX = BlockPos.m_274446_(gun.m_20182_()).m_123341_() >> 4;
        int chunkZ = BlockPos.m_274446_(gun.m_20182_()).m_123343_() >> 4;
        for (int x = chunkX - 1; x <= chunkX + 1; x++) {
            for (int z = chunkZ - 1; z <= chunkZ + 1; z++) {
                help.m_177100_().m_6325_(x, z);
            }
        }
        BlockHitResult barrel = gun.m_9236_().m_45547_(new ClipContext(
            gun.getGunPivotPosition(),
            gun.getMuzzlePosition().m_82549_(gun.getFiringDirection().m_82490_(3.0D)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, gun));
        help.m_246336_(barrel.m_6662_() == HitResult.Type.MISS,
            "The cannon fixture needs an unobstructed barrel and launch path; "
                + diagnostics(gun));
    }

    /**
     * Creates a cow that is never added to the level. It serves only as the shell owner, and its
     * identity filters shots().
     */
    private static Cow owner(GameTestHelper help) {
        Cow owner = EntityType.f_20557_.m_20615_(help.m_177100_());
        help.m_246336_(owner != null, "Test projectile owner must be constructible");
        return owner;
    }

    /**
     * Belt-fed guns get one machine-gun belt item and ignore the round count. Heavy cannons get
     * large artillery shells and all other guns get artillery shells, with one item per requested
     * round.
     */
    private static ItemStack ammo(AAMachineGunEntity gun, int rounds) {
        return new ItemStack(gun.isBeltFed() ? (ItemLike) WorldWarContent.MACHINE_GUN_BELT.get()
                : gun instanceof HeavyCannonBaseEntity
                    ? (ItemLike) WorldWarContent.LARGE_ARTILLERY_SHELL.get()
                    : (ItemLike) WorldWarContent.ARTILLERY_SHELL.get(),
            gun.isBeltFed() ? 1 : rounds);
    }

    /**
     * Finds projectiles within 12 blocks of the gun's position whose owner is this exact cow, so
     * shells from other owners are ignored.
     */
    private static List<Projectile> shots(GameTestHelper help, AAMachineGunEntity gun, Cow owner) {
        return help.m_177100_().m_6443_(Projectile.class,
            new AABB(gun.m_20182_(), gun.m_20182_()).m_82400_(12.0D),
            shot -> shot.m_19749_() == owner);
    }

    /**
     * Removes the gun's shells, empties the gun's inventory, then removes the gun.
     */
    private static void cleanup(GameTestHelper help, AAMachineGunEntity gun, Cow owner) {
        shots(help, gun, owner).forEach(Entity::m_146870_);
        gun.m_6211_();
        gun.m_146870_();
    }

    /**
     * Builds the failure text for firing assertions. It clips the ray from pivot to muzzle and
     * reports the hit type, hit position and block, along with position, ammunition, slot 0, the
     * hull-blocking flag and client side.
     */
    private static String diagnostics(AAMachineGunEntity gun) {
        BlockHitResult hit = gun.m_9236_().m_45547_(new ClipContext(
                gun.getGunPivotPosition(), gun.getMuzzlePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, gun));
        return "position=" + gun.m_20182_()
                + ", pivot=" + gun.getGunPivotPosition()
                + ", muzzle=" + gun.getMuzzlePosition()
                + ", clip=" + hit.m_6662_()
                + ", hitPos=" + hit.m_82425_()
                + ", hitState=" + gun.m_9236_().m_8055_(hit.m_82425_())
                + ", ammo=" + gun.getAmmoRemaining()
                + ", slot0=" + gun.m_8020_(0)
                + ", selfHull=" + gun.isSelfBlockedByHull()
                + ", client=" + gun.m_9236_().f_46443_;
    }

    /**
     * The yaw is computed as atan2(x, z) and the pitch as atan2(y, horizontal length). For
     * example, velocity (0, 0, 3) gives yaw 0 and pitch 0, and (3, 0, 0) gives yaw 90. The
     * previous-tick angles must equal the current ones.
     */
    private static void assertInitialProjectileRotation(GameTestHelper help, Projectile shot) {
        Vec3 velocity = shot.m_20184_();
        double yaw = Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_));
        double pitch = Math.toDegrees(Math.atan2(velocity.f_82480_, velocity.m_165924_()));
        // The yaw difference is wrapped first, so 359.99 against -0.01 counts as a 0.02 difference
        // and not 360.
        help.m_246336_(Math.abs(Mth.m_14175_(shot.m_146908_() - yaw)) < 1.0e-4D,
            "Initial shell yaw must match actual velocity to float precision");
        help.m_246336_(Math.abs(shot.m_146909_() - pitch) < 1.0e-4D,
            "Initial shell pitch must match actual velocity to float precision");
        near(help, shot.f_19859_, shot.m_146908_(),
            "Initial old yaw must prevent spawn interpolation from a stale bearing");
        near(help, shot.f_19860_, shot.m_146909_(),
            "Initial old pitch must prevent spawn interpolation from a stale elevation");
    }

    /**
     * Angle between two vectors from the normalized dot product. The cosine is clamped to [-1, 1]
     * because rounding on parallel vectors can push it just past 1, where acos would give NaN.
     */
    private static double angleDegrees(Vec3 first, Vec3 second) {
        double cosine = first.m_82526_(second) / (first.m_82553_() * second.m_82553_());
        return Math.toDegrees(Math.acos(Mth.m_14008_(cosine, -1.0D, 1.0D)));
    }

    /**
     * Passes when the difference is below EPSILON. The message is extended with both values so a
     * failure shows by how much they differ.
     */
    private static void near(GameTestHelper help, double actual, double expected, String message) {
        help.m_246336_(Math.abs(actual - expected) < EPSILON,
            message + ": expected " + expected + ", got " + actual);
    }

    /**
     * One cannon under test: a label for messages, a fresh entity, the spread it must report, the
     * class every shell must have and the muzzle speed each shell must keep.
     */
    private record CannonCase(String name, AAMachineGunEntity gun, double spreadDegrees,
                              Class<? extends Projectile> projectileClass, double speed) {
    }
}
