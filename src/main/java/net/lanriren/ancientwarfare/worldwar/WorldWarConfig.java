/*
 * Defines the mod's server-side settings for flak, explosions, gunnery, army crews, torpedoes and
 * ships as one Forge config spec, built in a single static block that groups values into named
 * sections. Every value is a public static handle with a key, default and allowed range, and each
 * has a matching static getter. All getters go through one private helper that returns the default
 * until the spec reports it is loaded, so a getter can be called before the config file is read.
 * Getters for damage and turret traverse convert to float; the rest return the stored type.
 */
package net.lanriren.ancientwarfare.worldwar;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server config for World War weapons, explosions, crews and ships.
 */
public final class WorldWarConfig {

    /**
     * Assigned last in the static block, after every value below has been defined on the builder,
     * so it is the spec that holds all of them; configured() asks it whether the file has been
     * loaded.
     */
    public static final ForgeConfigSpec SERVER_SPEC;

    /**
     * Each handle carries its key, default and range; the getter methods read it through
     * configured(), which also covers the time before loading.
     */
    public static final ForgeConfigSpec.DoubleValue FLAK_PROXIMITY_RADIUS;
    public static final ForgeConfigSpec.DoubleValue FLAK_BLAST_RADIUS;
    public static final ForgeConfigSpec.DoubleValue FLAK_CLOUD_RADIUS;
    public static final ForgeConfigSpec.IntValue FLAK_CLOUD_DURATION_TICKS;
    public static final ForgeConfigSpec.DoubleValue FLAK_BLAST_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue FLAK_CLOUD_DAMAGE_PER_TICK;
    public static final ForgeConfigSpec.BooleanValue EXPLOSION_BLOCK_DROPS;
    public static final ForgeConfigSpec.IntValue EXPLOSION_MAX_BLOCKS;
    public static final ForgeConfigSpec.DoubleValue FLAK_BREAK_RADIUS;
    public static final ForgeConfigSpec.DoubleValue TANK_BREAK_RADIUS;
    public static final ForgeConfigSpec.DoubleValue BOMB_BREAK_RADIUS;
    public static final ForgeConfigSpec.DoubleValue BOMB_SPREAD_RADIUS;
    public static final ForgeConfigSpec.DoubleValue BOMB_FIRE_RADIUS;
    public static final ForgeConfigSpec.IntValue BOMB_FIRE_DURATION_TICKS;
    public static final ForgeConfigSpec.DoubleValue TORPEDO_BREAK_RADIUS;
    public static final ForgeConfigSpec.DoubleValue HEAVY_CANNON_BREAK_RADIUS;
    public static final ForgeConfigSpec.IntValue HEAVY_CANNON_TRAVERSE;
    public static final ForgeConfigSpec.DoubleValue HEAVY_CANNON_TRAVERSE_SPEED;

    /**
     * Spread limits in degrees, each ranging 0.0 to 10.0; at the tank default of 0.4 degrees a
     * shell can land up to about 0.7 blocks off the bore line at 100 blocks, since 100 × tan(0.4°)
     * ≈ 0.70.
     */
    public static final ForgeConfigSpec.DoubleValue TANK_SPREAD_DEGREES;
    public static final ForgeConfigSpec.DoubleValue FLAK_SPREAD_DEGREES;
    public static final ForgeConfigSpec.DoubleValue HEAVY_CANNON_SPREAD_DEGREES;
    public static final ForgeConfigSpec.DoubleValue SMALL_TURRET_SPREAD_DEGREES;

    public static final ForgeConfigSpec.IntValue NPC_TANK_RELOAD_TICKS;

    public static final ForgeConfigSpec.DoubleValue TORPEDO_SPEED;
    public static final ForgeConfigSpec.DoubleValue TORPEDO_RANGE;
    public static final ForgeConfigSpec.DoubleValue TORPEDO_ARMING_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue TORPEDO_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue TORPEDO_BLAST_RADIUS;
    public static final ForgeConfigSpec.DoubleValue TORPEDO_RELEASE_HEIGHT;

    /**
     * Helm values are per server tick; at 20 ticks per second the reverse default of 0.24 blocks
     * per tick is 4.8 blocks per second.
     */
    public static final ForgeConfigSpec.DoubleValue HELM_FORWARD_SPEED;
    public static final ForgeConfigSpec.DoubleValue HELM_REVERSE_SPEED;
    public static final ForgeConfigSpec.DoubleValue HELM_TURN_RATE;

    /**
     * With the defaults, 0.8 / 0.08 gives 10 ticks of one engine's listed acceleration to reach
     * the thruster speed cap from rest.
     */
    public static final ForgeConfigSpec.DoubleValue THRUSTER_ACCEL;
    public static final ForgeConfigSpec.DoubleValue THRUSTER_MAX_SPEED;
    public static final ForgeConfigSpec.DoubleValue THRUSTER_REVERSE;
    public static final ForgeConfigSpec.DoubleValue GYRO_DAMPING;
    public static final ForgeConfigSpec.DoubleValue GYRO_RIGHTING;
    public static final ForgeConfigSpec.DoubleValue GYRO_RATE_LIMIT;
    /**
     * With the default 250,000 kg per block, four fully submerged buoyancy blocks add 1,000,000 kg
     * of supported mass on top of natural buoyancy.
     */
    public static final ForgeConfigSpec.DoubleValue BUOYANCY_SUPPORTED_MASS;
    public static final ForgeConfigSpec.DoubleValue BUOYANCY_DAMPING;
    public static final ForgeConfigSpec.DoubleValue GUN_SELF_CLEARANCE;

    static {
        // Each push opens a named section and its pop closes it, so keys are nested: blastRadius
        // exists both as flak.blastRadius and torpedo.blastRadius without clashing. Every push
        // here is matched by a pop before build().
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("flak");
        FLAK_PROXIMITY_RADIUS = builder.comment("Distance from the shell's swept flight path to an airborne target's bounding box, in blocks.")
                .defineInRange("proximityRadius", 5.0, 0.1, 32.0);
        FLAK_BLAST_RADIUS = builder.comment("Spherical explosion radius in blocks. Blocks inside the blast are destroyed.")
                .defineInRange("blastRadius", 5.0, 0.1, 32.0);
        FLAK_CLOUD_RADIUS = builder.comment("Spherical damaging smoke radius in blocks.")
                .defineInRange("cloudRadius", 5.0, 0.1, 32.0);
        // The default of 200 ticks is 10 seconds; the range of 1 to 2400 ticks allows up to two
        // minutes.
        FLAK_CLOUD_DURATION_TICKS = builder.comment("Smoke duration in game ticks (20 ticks = 1 second). Damage starts on the following tick.")
                .defineInRange("cloudDurationTicks", 200, 1, 2400);
        FLAK_BLAST_DAMAGE = builder.comment("Base damage applied once on detonation; armor and Forge damage events still apply.")
                .defineInRange("blastDamage", 50.0, 0.0, 10000.0);
        FLAK_CLOUD_DAMAGE_PER_TICK = builder.comment("Base damage per tick while inside visible smoke. Overlapping clouds from the same gun share one hit per target per tick.")
                .defineInRange("cloudDamagePerTick", 30.0, 0.0, 10000.0);
        builder.pop();

        // Drops are off by default because a wide blast otherwise spawns one item entity per
        // broken block in a single tick.
        builder.push("explosion");
        EXPLOSION_BLOCK_DROPS = builder.comment("Whether blocks destroyed by shells, bombs and torpedoes drop their items. " +
                        "A wide blast can create thousands of item entities in one tick and stall the server, so this is off by default.")
                .define("blockDrops", false);
        // Allowed from 8 to 8192 blocks, default 512; a sphere of radius 5 holds about 4/3 × π ×
        // 5³ ≈ 524 block positions, just over this default.
        EXPLOSION_MAX_BLOCKS = builder.comment("Upper bound on how many blocks one explosion removes. Blasts that would exceed it are truncated to the closest blocks.")
                .defineInRange("maxBrokenBlocks", 512, 8, 8192);
        // The break radii here accept 0.0 as their lower bound, while the flak and torpedo blast
        // radii start at 0.1 and 0.5. Crater size is set apart from damage reach, so with defaults
        // a flak shell damages entities out to 5.0 blocks but breaks blocks only to 2.5.
        FLAK_BREAK_RADIUS = builder.comment("Block crater radius of a flak shell. Entity damage still uses flak.blastRadius.")
                .defineInRange("flakBreakRadius", 2.5, 0.0, 32.0);
        TANK_BREAK_RADIUS = builder.comment("Block crater radius of a tank shell, in blocks. Entity damage still uses the shell's own blast radius.")
                .defineInRange("tankBreakRadius", 1.5, 0.0, 32.0);
        BOMB_BREAK_RADIUS = builder.comment("Block crater radius of an aerial bomb, in blocks.")
                .defineInRange("bombBreakRadius", 5.0, 0.0, 32.0);
        // Scatter is limited to 0.0 through 8.0 blocks.
        BOMB_SPREAD_RADIUS = builder.comment("Maximum approximate horizontal impact scatter added at release by both bombers, in blocks.")
                .defineInRange("bombSpreadRadius", 2.0, 0.0, 8.0);
        BOMB_FIRE_RADIUS = builder.comment("Irregular incendiary fire spread radius around an aerial bomb impact, in blocks.")
                .defineInRange("bombFireRadius", 5.0, 0.0, 16.0);
        // The default of 240 ticks is 12 seconds of burning; the range starts at 0.
        BOMB_FIRE_DURATION_TICKS = builder.comment("How long living entities caught in an aerial bomb's fire remain burning.")
                .defineInRange("bombFireDurationTicks", 240, 0, 2400);
        TORPEDO_BREAK_RADIUS = builder.comment("Block crater radius of a torpedo warhead, in blocks. This is what breaches a hull; entity damage still uses torpedo.blastRadius.")
                .defineInRange("torpedoBreakRadius", 4.0, 0.0, 32.0);
        HEAVY_CANNON_BREAK_RADIUS = builder.comment("Block crater radius of a heavy turret shell, in blocks.")
                .defineInRange("heavyCannonBreakRadius", 5.0, 0.0, 32.0);
        // An integer range of 10 to 360; with the default of 120 the turret covers 240 degrees in
        // total, 120 on each side of its bearing. The getter returns it as a float.
        HEAVY_CANNON_TRAVERSE = builder.comment(
                        "Degrees a heavy turret may traverse either side of its built bearing. Values below 180 define a bounded arc; "
                                + "180 or higher allows free traverse. Hull clearance is checked separately before firing.")
                .defineInRange("heavyCannonTraverseDegrees", 120, 10, 360);
        // At the default 12 degrees per second, swinging across the whole 240-degree default arc
        // takes 20 seconds.
        HEAVY_CANNON_TRAVERSE_SPEED = builder.comment(
                        "Maximum heavy turret traverse speed in degrees per second, shared by player controls, "
                                + "NPC aiming and headquarters bombardment.")
                .defineInRange("heavyCannonTraverseDegreesPerSecond", 12.0, 0.1, 180.0);
        builder.pop();

        // The gunnery section holds the four spread limits, each kept within 0.0 to 10.0 degrees.
        builder.push("gunnery");
        TANK_SPREAD_DEGREES = builder.comment("Maximum launch-direction deviation from the tank gun's bore, in degrees. "
                        + "Each shell samples independently inside a circular cone. 0 disables scatter; muzzle speed and damage are unchanged.")
                .defineInRange("tankSpreadDegrees", 0.4, 0.0, 10.0);
        FLAK_SPREAD_DEGREES = builder.comment("Maximum launch-direction deviation of an anti-aircraft cannon shell, in degrees. "
                        + "0 disables scatter. Does not affect machine guns or proximity-fuse radius.")
                .defineInRange("flakSpreadDegrees", 0.55, 0.0, 10.0);
        HEAVY_CANNON_SPREAD_DEGREES = builder.comment("Maximum launch-direction deviation of single/twin heavy turret shells, in degrees. "
                        + "The two barrels sample independently. 0 disables scatter.")
                .defineInRange("heavyCannonSpreadDegrees", 0.65, 0.0, 10.0);
        SMALL_TURRET_SPREAD_DEGREES = builder.comment("Maximum launch-direction deviation of small naval turrets and legacy secondary turrets, in degrees. "
                        + "0 disables scatter.")
                .defineInRange("smallTurretSpreadDegrees", 0.85, 0.0, 10.0);
        builder.pop();

        builder.push("armyCrew");
        // The default of 40 ticks is 2 seconds; the allowed 10 to 1200 ticks span half a second to
        // one minute.
        NPC_TANK_RELOAD_TICKS = builder.comment("Reload time for an Army Soldier operating a heavy tank. Does not change the player's single-press trigger.")
                .defineInRange("tankReloadTicks", 40, 10, 1200);
        builder.pop();

        builder.push("torpedo");
        // At the default 0.60 blocks per tick, the default 128-block range takes about 213 ticks
        // (roughly 10.7 seconds) and the 8-block arming distance about 14 ticks.
        TORPEDO_SPEED = builder.comment("Underwater speed in blocks per server tick; used by both torpedo and attack planner.")
                .defineInRange("waterSpeed", 0.60, 0.1, 2.0);
        TORPEDO_RANGE = builder.comment("Maximum underwater travel distance in blocks.")
                .defineInRange("range", 128.0, 32.0, 256.0);
        TORPEDO_ARMING_DISTANCE = builder.comment("Underwater travel required before impacts can detonate.")
                .defineInRange("armingDistance", 8.0, 2.0, 24.0);
        TORPEDO_DAMAGE = builder.comment("Base explosion damage; normal armor and Forge damage hooks still apply.")
                .defineInRange("damage", 120.0, 0.0, 10000.0);
        TORPEDO_BLAST_RADIUS = builder.comment("Explosion radius in blocks. Solid blocks inside the underwater blast are destroyed.")
                .defineInRange("blastRadius", 6.0, 0.5, 16.0);
        // Release height is kept between 3.0 and 10.0 blocks, default 5.0.
        TORPEDO_RELEASE_HEIGHT = builder.comment("Aircraft body height above water during an automatic level torpedo run.")
                .defineInRange("releaseHeight", 5.0, 3.0, 10.0);
        builder.pop();

        builder.push("ship");

        HELM_FORWARD_SPEED = builder.comment("Ship core top speed ahead, in blocks per server tick "
                        + "(0.55 ≈ 11 blocks/s).")
                .defineInRange("helmForwardSpeed", 0.55, 0.02, 5.0);

        HELM_REVERSE_SPEED = builder.comment("Ship core top speed astern, in blocks per server tick.")
                .defineInRange("helmReverseSpeed", 0.24, 0.02, 5.0);

        HELM_TURN_RATE = builder.comment("Rudder yaw rate at full lock, in radians per server tick "
                        + "(0.055 ≈ 63 degrees/s).")
                .defineInRange("helmTurnRate", 0.055, 0.005, 1.0);

        THRUSTER_ACCEL = builder.comment("Acceleration one ship thruster adds, in blocks per tick "
                        + "squared (0.08 ≈ 1.6 blocks/s² for a single engine). More engines push "
                        + "harder, so a heavy hull needs a full engine room.")
                .defineInRange("thrusterAccel", 0.08, 0.005, 1.0);

        THRUSTER_MAX_SPEED = builder.comment("Speed the thrusters hold, in blocks per server tick "
                        + "(0.8 ≈ 16 blocks/s). A hull fitted with thrusters is limited by this "
                        + "instead of the helm's own top speed.")
                .defineInRange("thrusterMaxSpeed", 0.8, 0.05, 5.0);

        THRUSTER_REVERSE = builder.comment("Fraction of an engine's thrust available against the way "
                        + "it is aimed, used for braking and going astern.")
                .defineInRange("thrusterReverseFactor", 0.4, 0.0, 1.0);

        GYRO_DAMPING = builder.comment("Roll/pitch damping, expressed as an equivalent fraction per game tick and applied continuously at the physics rate. Active self-righting also enforces critical damping to avoid oscillation.")
                .defineInRange("gyroDamping", 0.12, 0.0, 1.0);

        GYRO_RIGHTING = builder.comment("Self-righting strength (0.02 is the standard setting). All gyros on a hull share an inertia-aware controller with diminishing returns. 0 disables restoring torque and leaves only roll/pitch damping; heading remains under helm control.")
                .defineInRange("gyroRighting", 0.02, 0.0, 0.5);

        GYRO_RATE_LIMIT = builder.comment("Equivalent angular-velocity correction budget per game tick. The continuous controller also caps righting speed and angular acceleration for stability.")
                .defineInRange("gyroRateLimit", 0.40, 0.01, 4.0);

        GUN_SELF_CLEARANCE = builder.comment("How far ahead of a ship-mounted gun the shot is checked against the gun's own hull, in blocks. This is the backstop behind the traverse limit, so a turret can never put a shell through its own deck. Set to 0 to switch the check off for an enclosed barbette that shields its own barrel.")
                .defineInRange("gunSelfClearance", 10.0, 0.0, 48.0);

        // Lift on top of what Valkyrien Skies' natural buoyancy already provides.
        BUOYANCY_SUPPORTED_MASS = builder.comment("Extra supported mass in kilograms per fully submerged buoyancy block, in addition to VS natural buoyancy. Partial immersion scales this down; dry blocks provide no lift.")
                .defineInRange("buoyancySupportedMass", 250_000.0, 100.0, 10_000_000.0);

        BUOYANCY_DAMPING = builder.comment("Vertical water damping in inverse seconds. Applied once per hull with an immersion and acceleration limit to prevent stacks of floats launching a light boat.")
                .defineInRange("buoyancyDamping", 2.5, 0.0, 10.0);
        builder.pop();

        // Built only after all defines and the final pop; a value defined on the builder after
        // this call would not belong to SERVER_SPEC.
        SERVER_SPEC = builder.build();
    }

    /**
     * Each getter reads through configured() on every call and keeps no copy, so it returns
     * whatever the spec holds at that moment.
     */
    public static double proximityRadius() {
        return configured(FLAK_PROXIMITY_RADIUS);
    }

    public static double blastRadius() {
        return configured(FLAK_BLAST_RADIUS);
    }

    public static double cloudRadius() {
        return configured(FLAK_CLOUD_RADIUS);
    }

    public static int cloudDurationTicks() {
        return configured(FLAK_CLOUD_DURATION_TICKS);
    }

    /**
     * The stored double is narrowed to float; the 50.0 default converts exactly.
     */
    public static float blastDamage() {
        return configured(FLAK_BLAST_DAMAGE).floatValue();
    }

    public static float cloudDamagePerTick() {
        return configured(FLAK_CLOUD_DAMAGE_PER_TICK).floatValue();
    }

    public static boolean explosionBlockDrops() {
        return configured(EXPLOSION_BLOCK_DROPS);
    }

    public static int maxBrokenBlocks() {
        return configured(EXPLOSION_MAX_BLOCKS);
    }

    public static double flakBreakRadius() {
        return configured(FLAK_BREAK_RADIUS);
    }

    public static double tankBreakRadius() {
        return configured(TANK_BREAK_RADIUS);
    }

    public static double bombBreakRadius() {
        return configured(BOMB_BREAK_RADIUS);
    }

    public static double bombSpreadRadius() {
        return configured(BOMB_SPREAD_RADIUS);
    }

    public static double bombFireRadius() {
        return configured(BOMB_FIRE_RADIUS);
    }

    public static int bombFireDurationTicks() {
        return configured(BOMB_FIRE_DURATION_TICKS);
    }

    public static double torpedoBreakRadius() {
        return configured(TORPEDO_BREAK_RADIUS);
    }

    public static double heavyCannonBreakRadius() {
        return configured(HEAVY_CANNON_BREAK_RADIUS);
    }

    /**
     * Stored as a whole number of degrees and returned as float, so 120 becomes 120.0f.
     */
    public static float heavyCannonTraverse() {
        return configured(HEAVY_CANNON_TRAVERSE).floatValue();
    }

    public static float heavyCannonTraverseSpeed() {
        return configured(HEAVY_CANNON_TRAVERSE_SPEED).floatValue();
    }

    public static double tankSpreadDegrees() {
        return configured(TANK_SPREAD_DEGREES);
    }

    public static double flakSpreadDegrees() {
        return configured(FLAK_SPREAD_DEGREES);
    }

    public static double heavyCannonSpreadDegrees() {
        return configured(HEAVY_CANNON_SPREAD_DEGREES);
    }

    public static double smallTurretSpreadDegrees() {
        return configured(SMALL_TURRET_SPREAD_DEGREES);
    }

    public static int npcTankReloadTicks() {
        return configured(NPC_TANK_RELOAD_TICKS);
    }

    public static double torpedoSpeed() {
        return configured(TORPEDO_SPEED);
    }

    public static double torpedoRange() {
        return configured(TORPEDO_RANGE);
    }

    public static double torpedoArmingDistance() {
        return configured(TORPEDO_ARMING_DISTANCE);
    }

    public static float torpedoDamage() {
        return configured(TORPEDO_DAMAGE).floatValue();
    }

    public static double torpedoBlastRadius() {
        return configured(TORPEDO_BLAST_RADIUS);
    }

    public static double torpedoReleaseHeight() {
        return configured(TORPEDO_RELEASE_HEIGHT);
    }

    public static double helmForwardSpeed() {
        return configured(HELM_FORWARD_SPEED);
    }

    public static double helmReverseSpeed() {
        return configured(HELM_REVERSE_SPEED);
    }

    public static double helmTurnRate() {
        return configured(HELM_TURN_RATE);
    }

    public static double thrusterAccel() {
        return configured(THRUSTER_ACCEL);
    }

    public static double thrusterMaxSpeed() {
        return configured(THRUSTER_MAX_SPEED);
    }

    public static double thrusterReverseFactor() {
        return configured(THRUSTER_REVERSE);
    }

    public static double gyroDamping() {
        return configured(GYRO_DAMPING);
    }

    public static double gyroRighting() {
        return configured(GYRO_RIGHTING);
    }

    public static double gyroRateLimit() {
        return configured(GYRO_RATE_LIMIT);
    }

    public static double buoyancySupportedMass() {
        return configured(BUOYANCY_SUPPORTED_MASS);
    }

    public static double buoyancyDamping() {
        return configured(BUOYANCY_DAMPING);
    }

    public static double gunSelfClearance() {
        return configured(GUN_SELF_CLEARANCE);
    }

    // Falls back to the default while the server config has not been loaded yet.
    private static <T> T configured(ForgeConfigSpec.ConfigValue<T> value) {
        // Worked case: before load, proximityRadius() returns the 5.0 default; once the server
        // config is read it returns the file's value. One isLoaded() check on SERVER_SPEC serves
        // every value, since all of them were defined on the same builder.
        return SERVER_SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * Private so the class is used only through its static members.
     */
    private WorldWarConfig() {}
}
