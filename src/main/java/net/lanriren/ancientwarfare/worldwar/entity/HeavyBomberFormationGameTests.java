/*
 * Runs two GameTests of heavy bomber formations that read and write the bomber's private fields by
 * reflection through the helpers at the end of the class. The first test places three piloted
 * bombers in separate lanes over a layer of blocks and puts the leader into RUN with a command
 * serial. It then sets every plane's position on each tick and checks each bomb found near a plane
 * for its source, landing point and count, while the leader stops at tick 25. The second test
 * checks, without flying, that changing the strip or the batch, or returning, resets a member's
 * followed and pending serials.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

/** GameTests for heavy bomber formation releases and leader command serial handling. */
@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class HeavyBomberFormationGameTests {
    /**
     * Three bombers share one batch. The leader starts in RUN with serial 7 and the two members
     * must take it up on their own. After the leader stops at tick 25, the members must keep
     * releasing in their own lanes.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 120)
    public static void threeAircraftReleaseIncludingLateTerrainScanAndLeaderLoss(GameTestHelper h) {
        Vec3 base = h.m_177227_(new Vec3(1400, 0, 1400));
        // Shifting right by 4 turns a block coordinate into a chunk coordinate (block x 1423 gives
        // chunk 88). The loops force a 9 by 30 chunk area that reaches further in +z, the
        // direction the planes travel.
        int cx = (int) base.f_82479_ >> 4, cz = (int) base.f_82481_ >> 4;
        for (int x = cx - 4; x <= cx + 4; x++)
            for (int z = cz - 13; z <= cz + 16; z++) {
                h.m_177100_().m_8602_(x, z, true);
                h.m_177100_().m_6325_(x, z);
            }
        // Lays one layer of blocks at y 200, 107 blocks wide and 411 long; start sits just above
        // it at y 201, the height at which impacts are projected.
        for (int x = -53; x <= 53; x++)
            for (int z = -185; z <= 225; z++)
                h.m_177100_().m_7731_(BlockPos.m_274561_(base.f_82479_ + x, 200, base.f_82481_ + z),
                        Blocks.f_50752_.m_49966_(), 2);
        Vec3 start = new Vec3(base.f_82479_, 201, base.f_82481_), end = start.m_82520_(0, 0, 96);
        double altitude = 273.0;
        double speed = 0.68;
        // Each plane is placed lead blocks behind start.z + 16. Every tick moves it 0.68 in +z, so
        // by tick 90 it has advanced 89 × 0.68 = 60.52 blocks.
        double lead = speed * LevelBombingMath.fallTicks(73.6, -0.15) - 0.78;

        HeavyBomberEntity[] planes = new HeavyBomberEntity[3];
        ArmySoldierEntity[] pilots = new ArmySoldierEntity[3];
        // The x offsets of the lanes are 36 blocks apart, so the 4-block search boxes around the
        // planes never overlap and a bomb is checked only against the plane that dropped it.
        double[] lanes = {0.0, 36.0, -36.0};
        // Bombs counted per plane in the tick callbacks; the final tick compares these counts with
        // each plane's ammo.
        int[] releases = {0, 0, 0};
        UUID batch = UUID.randomUUID();
        for (int i = 0; i < planes.length; i++) {
            planes[i] = WorldWarContent.HEAVY_BOMBER_ENTITY.get().m_20615_(h.m_177100_());
            pilots[i] = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(h.m_177100_());
            h.m_246336_(planes[i] != null && pilots[i] != null,
                    "Heavy bombers and pilots must be registered");
            HeavyBomberEntity p = planes[i];
            // Formation offsets: member 1 at (36, 0, -12) and member 2 at (-36, 0, -24), so each
            // index sits 12 blocks further back in its own lane.
            p.setFlightGroup(batch, i, 3, new Vec3(lanes[i], 0, -12.0 * i));
            p.setBombingStrip(start, end);
            p.m_6034_(start.f_82479_ + lanes[i], altitude, start.f_82481_ - lead + 16.0);
            p.setNpcFlightOrder(p.m_20182_(), true);
            p.mode(BomberEntity.FlightMode.FLIGHT);
            p.m_6836_(0, new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(), 64));
            pilots[i].setOwner(UUID.randomUUID());
            h.m_246336_(pilots[i].m_7998_(p, true), "Every aircraft must have its own mounted pilot");
            p.speed = speed; setBay(p, 1f); setPrivate(p, "lane", lanes[i]);
            // Member 2 gets no preset altitude; this is the case the tick-14 check describes as
            // finishing a terrain scan during RUN.
            if (i != 2) setPrivate(p, "altitude", altitude);
            // Members sync their cycle with the leader here, before the leader's phase, serial and
            // next drop are set below.
            if (i > 0) p.syncFormationCycle(planes[0]);
        }
        // The leader is forced into RUN with serial 7 and next drop 16. At tick 14 both members
        // must hold 7 as well.
        setPrivate(planes[0], "phase", phase("RUN"));
        setPrivate(planes[0], "runSerial", 7);
        setPrivate(planes[0], "nextDrop", 16.0);

        for (int tick = 1; tick <= 90; tick++) {
            final int currentTick = tick;
            // Each callback sets heading, pitch, speed and position itself, so the planes' paths
            // are fixed by the test and only the release behaviour is under test.
            h.m_177127_(tick, () -> {
                try {
                for (int i = 0; i < planes.length; i++) {
                    HeavyBomberEntity p = planes[i];
                    p.m_146922_(0); p.m_146926_(0); p.speed = speed;
                    p.m_6034_(start.f_82479_ + lanes[i], altitude, start.f_82481_ - lead + 16.0 + (currentTick - 1) * speed);
                    // Members are given the leader only before tick 25; from then on they get
                    // null, which models losing the leader.
                    if (i > 0) p.syncFormationCycle(currentTick < 25 ? planes[0] : null);
                    if (currentTick == 25 && i == 0) p.stopNpcFlight();
                    // From tick 25 the leader is stopped; only the members keep flying.
                    if (i != 0 || currentTick < 25) p.tickNpcPilot();
                    // Bombs within 4 blocks of a plane count as that plane's new releases. Each
                    // one is discarded after it is counted so it is not counted again on the next
                    // tick.
                    AABB bombs = new AABB(p.m_20182_(), p.m_20182_()).m_82400_(4);
                    for (AerialBombEntity bomb : h.m_177100_().m_45976_(AerialBombEntity.class, bombs)) {
                        h.m_246336_(p.m_20148_().equals(bomb.attribution.gunUuid),
                                "Each bomb must be released by its own aircraft");
                        // The landing point is projected to y 201 and measured along +z from
                        // start. It must fall between 14 and 96.5, so nothing lands before 14
                        // blocks into the 96-block strip or more than half a block past its end.
                        Vec3 impact = LevelBombingMath.impactAtHeight(bomb.m_20182_(), bomb.m_20184_(), start.f_82480_);
                        double along = LevelBombingMath.along(impact, start, new Vec3(0, 0, 1));
                        h.m_246336_(along >= 14 && along <= 96.5,
                                "Late members must not backfill missed releases or exceed the strip");
                        h.m_246336_(Math.abs(impact.f_82479_ - start.f_82479_ - lanes[i]) <= 2.01,
                                "Members must retain their own release lane after losing the leader");
                        releases[i]++; bomb.m_146870_();
                    }
                }
                // By tick 14 each member must have released at least once and still hold the
                // leader's serial 7.
                if (currentTick == 14) {
                    h.m_246336_(releases[1] > 0, "Wingman joining RUN must actually release a bomb");
                    h.m_246336_(releases[2] > 0, "Wingman finishing terrain scan during RUN must actually release a bomb");
                    h.m_246336_(intField(planes[1], "runSerial") == 7 && intField(planes[2], "runSerial") == 7,
                            "Members must consume the same leader command serial independently");
                }
                } catch (RuntimeException e) {
                    // Cleanup runs before the rethrow so that a failing tick leaves no forced
                    // chunks or live entities behind.
                    discard(h, planes, pilots, cx, cz);
                    throw e;
                }
            });
        }
        // After the last driving tick, the leader must have released at least 2 bombs and each
        // member at least 7. Each plane's ammo must equal 64 minus its counted bombs, which holds
        // only if every bomb it spawned appeared inside its search box.
        h.m_177127_(91, () -> {
            h.m_246336_(releases[0] >= 2, "Leader must release its own payload");
            h.m_246336_(releases[1] >= 7 && releases[2] >= 7,
                    "Both late members must continue releasing independently after leader loss");
            for (int i = 0; i < planes.length; i++) {
                h.m_246336_(planes[i].getAmmoRemaining() == 64 - releases[i],
                        "Each physical bomb must consume exactly one item from its source aircraft");
                // Stop is called on all three planes, including the leader that already stopped at
                // tick 25, and must leave no strip and a pending serial of 0.
                planes[i].stopNpcFlight();
                h.m_246336_(planes[i].getBombingStart() == null && intField(planes[i], "pendingSerial") == 0,
                        "Stop must clear strip and pending command");
                pilots[i].m_8127_(); pilots[i].m_146870_(); planes[i].m_146870_();
            }
            // Unforces the same chunk rectangle as the setup loops and discard; all three sets of
            // bounds must stay in step.
            for (int x = cx - 4; x <= cx + 4; x++)
                for (int z = cz - 13; z <= cz + 16; z++)
                    h.m_177100_().m_8602_(x, z, false);
            h.m_177412_();
        });
    }

    /**
     * Uses two bombers that are created but never positioned or ticked. Serial 3 is set again by
     * reflection before each step so that each reset is observed on its own.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void commandIdentityResetsOnNewMissionBatchAndStops(GameTestHelper h) {
        HeavyBomberEntity leader = WorldWarContent.HEAVY_BOMBER_ENTITY.get().m_20615_(h.m_177100_());
        HeavyBomberEntity wing = WorldWarContent.HEAVY_BOMBER_ENTITY.get().m_20615_(h.m_177100_());
        Vec3 a = h.m_177227_(new Vec3(2, 70, 2)), b = a.m_82520_(0, 0, 96);
        UUID batch = UUID.randomUUID();
        leader.setFlightGroup(batch, 0, 2, Vec3.f_82478_); wing.setFlightGroup(batch, 1, 2, new Vec3(36, 0, 0));
        leader.setBombingStrip(a, b); wing.setBombingStrip(a, b);
        UUID oldLeader = leader.m_20148_();
        // The wing follows the leader's real UUID with serial 3, so only the 4-block z shift of
        // the strip changes before the check.
        setPrivate(wing, "followedLeaderId", oldLeader); setPrivate(wing, "followedSerial", 3); setPrivate(wing, "pendingSerial", 3);
        wing.setBombingStrip(a.m_82520_(0, 0, 4), b.m_82520_(0, 0, 4));
        h.m_246336_(intField(wing, "followedSerial") == 0 && intField(wing, "pendingSerial") == 0,
                "Changing strip must invalidate the previously consumed leader command");
        setPrivate(wing, "followedSerial", 3); setPrivate(wing, "pendingSerial", 3);
        // Only the batch UUID differs; the index, count, offset and followed leader stay as
        // before.
        wing.setFlightGroup(UUID.randomUUID(), 1, 2, new Vec3(36, 0, 0));
        h.m_246336_(intField(wing, "followedSerial") == 0 && intField(wing, "pendingSerial") == 0,
                "Changing flight batch must invalidate old serials even if leader/route are reused");
        // A pending serial of 3 is in place when return is requested, so the check shows that
        // return clears it along with the strip start.
        setPrivate(wing, "pendingSerial", 3); wing.requestReturnToBase();
        h.m_246336_(wing.getBombingStart() == null && intField(wing, "pendingSerial") == 0,
                "Return must cancel pending bombing command");
        leader.m_146870_(); wing.m_146870_(); h.m_177412_();
    }

    /**
     * Dismounts and discards the pilots and planes and unforces the chunk range of the formation
     * test.
     */
    private static void discard(GameTestHelper h, HeavyBomberEntity[] planes, ArmySoldierEntity[] pilots, int cx, int cz) {
        for (int i = 0; i < planes.length; i++) {
            pilots[i].m_8127_(); pilots[i].m_146870_(); planes[i].m_146870_();
        }
        for (int x = cx - 4; x <= cx + 4; x++)
            for (int z = cz - 13; z <= cz + 16; z++)
                h.m_177100_().m_8602_(x, z, false);
    }

    /**
     * Finds the nested Phase enum constant whose toString equals name. An unknown name makes
     * orElseThrow throw, and like every reflection error here it is wrapped in a RuntimeException.
     */
    private static Object phase(String name) {
        try { Class<?> c = Class.forName(HeavyBomberEntity.class.getName() + "$Phase");
            return Arrays.stream(c.getEnumConstants()).filter(v -> v.toString().equals(name)).findFirst().orElseThrow();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * getDeclaredField finds only fields declared on HeavyBomberEntity itself, not inherited ones.
     * Primitive fields accept the boxed values passed in, such as the double altitude and the int
     * runSerial.
     */
    private static void setPrivate(HeavyBomberEntity p, String name, Object value) {
        try { Field f = HeavyBomberEntity.class.getDeclaredField(name); f.setAccessible(true); f.set(p, value); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    private static int intField(HeavyBomberEntity p, String name) {
        try { Field f = HeavyBomberEntity.class.getDeclaredField(name); f.setAccessible(true); return f.getInt(p); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * BAY is read as a static field (get(null)) and cast to a float data accessor, and value is
     * stored on the plane under that accessor; the formation test sets 1 before any tick.
     */
    private static void setBay(HeavyBomberEntity p, float value) {
        try { Field f = HeavyBomberEntity.class.getDeclaredField("BAY");
            f.setAccessible(true); p.m_20088_().m_135381_((EntityDataAccessor<Float>) f.get(null), value); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
}
