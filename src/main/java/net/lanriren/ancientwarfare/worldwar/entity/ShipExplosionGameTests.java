/*
 * Game tests that check explosion block damage against ordinary terrain and, when Valkyrien Skies
 * is present, against physical ships. The first two tests call FlakDamage.destroyBlocks and
 * ProjectileHullSweep.entry directly. The other five build real ships through VsFixture.run. It
 * assembles a nine-block plank hull with bedrock on top, waits until assembly and loading finish,
 * finds where the blocks were stored, teleports the ship to a rotated world pose and only then
 * runs the test body. Each of those tests also gets a second, oppositely rotated control ship that
 * must stay intact. Physical-ship tests pass without acting when Valkyrien Skies is absent, unless
 * the requireVs system property is true.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.ProjectileHullSweep;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.event.RegisteredListener;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.impl.game.ShipTeleportDataImpl;
import org.valkyrienskies.core.internal.ships.VsiQueryableShipData;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;
import org.valkyrienskies.mod.common.assembly.VSAssemblyEvents;

/**
 * Registered under the aw_addon_ship_blast namespace. With the template prefix turned off, each
 * test's "empty" template is looked up by that name alone, not prefixed with the class name.
 */
@GameTestHolder("aw_addon_ship_blast")
@PrefixGameTestTemplate(false)
public final class ShipExplosionGameTests {

    /**
     * Builds a row of eleven planks at x −5..5 with bedrock above the centre. Radius 0 must break
     * nothing. Radius 3 with budget 2 must then break exactly two blocks: the centre at distance 0
     * and one of its two neighbours at distance 1. Plank x=5, outside the radius, must stay, and
     * so must the bedrock, which is as close as those neighbours.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void ordinaryBlastStillHonorsRadiusHardnessAndNearestBlockBudget(GameTestHelper h) {
        requireVsIfRequested(h);
        ServerLevel level = h.m_177100_();
        BlockPos center = isolated(h, 0);
        for (int x = -5; x <= 5; x++) level.m_7731_(center.m_7918_(x, 0, 0), Blocks.f_50705_.m_49966_(), 2);
        BlockPos protectedBlock = center.m_7494_();
        level.m_7731_(protectedBlock, Blocks.f_50752_.m_49966_(), 2);
        AerialBombEntity source = WorldWarContent.AERIAL_BOMB_PROJECTILE.get().m_20615_(level);
        // Centred in the middle block, so that block is at distance zero from the blast.
        source.m_146884_(center.m_252807_());

        // Runs while every block is still in place, so any removal here can only come from the
        // zero radius.
        FlakDamage.destroyBlocks(source, source.m_20182_(), 0.0, false, 2);
        h.m_246336_(level.m_8055_(center).m_60713_(Blocks.f_50705_), "A zero block-break radius must disable destruction");
        FlakDamage.destroyBlocks(source, source.m_20182_(), 3.0, false, 2);
        int broken = 0;
        // Counts air across the whole row, so breakage beyond the budget anywhere in it is caught.
        for (int x = -5; x <= 5; x++) if (level.m_8055_(center.m_7918_(x, 0, 0)).m_60795_()) broken++;
        h.m_246336_(broken == 2, "A single blast must remove exactly its configured block budget");
        h.m_246336_(level.m_8055_(center).m_60795_(), "The closest ordinary block must win the budget");
        h.m_246336_(level.m_8055_(center.m_7918_(5, 0, 0)).m_60713_(Blocks.f_50705_), "Distant terrain must remain");
        h.m_246336_(level.m_8055_(protectedBlock).m_60713_(Blocks.f_50752_), "Negative-hardness protection must remain");
        source.m_146870_();
        h.m_177412_();
    }

    /**
     * Models one block rotated 45 degrees about Y at (5,0,0), whose axes are half-extent vectors
     * of length 0.5. Its nearest corner lies sqrt(0.5)≈0.707 before the centre. A box of half-size
     * 0.25 swept along x from 0 to 10 therefore first touches when its centre reaches
     * 5−0.707−0.25≈4.043, an entry fraction of 0.4043.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void sweptHullHitsRotatedEdgesWithoutRequiringACenterRayHit(GameTestHelper h) {
        requireVsIfRequested(h);
        // sqrt(0.125)≈0.354 on two components gives each diagonal axis a length of
        // sqrt(2·0.125)=0.5.
        double diag = Math.sqrt(0.125);
        Vec3[] axes = new Vec3[] { new Vec3(diag,0,-diag), new Vec3(0,.5,0), new Vec3(diag,0,diag) };
        Vec3 center = new Vec3(5,0,0);
        OptionalDouble direct = ProjectileHullSweep.entry(Vec3.f_82478_, new Vec3(10,0,0), new Vec3(.25,.25,.25), center, axes);
        h.m_246336_(direct.isPresent() && Math.abs(direct.getAsDouble()-(5-Math.sqrt(.5)-.25)/10.0)<1e-8,
            "Continuous collision must return the earliest world-space contact against rotated hull blocks");

        // At z=0.8 the centre line passes the corner, which reaches only z≈0.707. A half-depth of
        // 0.2 makes the swept box cover z 0.6..1.0, so it overlaps the block.
        OptionalDouble edge = ProjectileHullSweep.entry(new Vec3(0,0,.8), new Vec3(10,0,.8), new Vec3(.25,.25,.20), center, axes);
        h.m_246336_(edge.isPresent(), "A torpedo side may strike a rotated hull even when its center ray misses");
        // At z=2 the box covers 1.8..2.2, well clear of the block's ±0.707 reach.
        h.m_246336_(ProjectileHullSweep.entry(new Vec3(0,0,2), new Vec3(10,0,2), new Vec3(.25,.25,.20), center, axes).isEmpty(),
            "Empty space outside the actual hull must not count as a collision");
        h.m_177412_();
    }

    /**
     * Ship 1 at yaw 37. The blast sits 0.9 below the world centre of the first hull block, with
     * radius 2 and a budget of 512 so the budget never limits it. The first hull block must go
     * while the ninth, eight blocks along the hull, survives, so distance must be measured after
     * translation and rotation. The same blast must reach stone one block below it, but not stone
     * ten blocks along x or the control ship.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 160)
    public static void actualVsTranslatedRotatedAndNearMissBlastsDestroyOnlyNearbyHull(GameTestHelper h) {
        if (!actualVs(h)) return;
        VsFixture.run(h, 1, 37.0, f -> {
            Vec3 center = f.world(0).m_82520_(0,-0.9,0);
            AerialBombEntity source = WorldWarContent.AERIAL_BOMB_PROJECTILE.get().m_20615_(h.m_177100_());
            source.m_146884_(center);
            BlockPos ordinary = BlockPos.m_274446_(center.m_82520_(0,-1,0));
            BlockPos distant = ordinary.m_7918_(10,0,0);
            h.m_177100_().m_7731_(ordinary, Blocks.f_50069_.m_49966_(), 2);
            h.m_177100_().m_7731_(distant, Blocks.f_50069_.m_49966_(), 2);
            FlakDamage.destroyBlocks(source, center, 2.0, false, 512);
            h.m_246336_(h.m_177100_().m_8055_(f.local(0)).m_60795_(), "A translated and rotated ship block must be removed by a nearby world-space blast");
            h.m_246336_(h.m_177100_().m_8055_(f.local(8)).m_60713_(Blocks.f_50705_), "The far end of the same hull must survive");
            h.m_246336_(h.m_177100_().m_8055_(f.protectedLocal).m_60713_(Blocks.f_50752_), "A ship's bedrock must remain protected");
            h.m_246336_(h.m_177100_().m_8055_(f.far.local(0)).m_60713_(Blocks.f_50705_), "An unrelated distant physical ship must survive");
            h.m_246336_(h.m_177100_().m_8055_(ordinary).m_60795_(), "Ordinary nearby terrain still participates in the same explosion");
            h.m_246336_(h.m_177100_().m_8055_(distant).m_60713_(Blocks.f_50069_), "Unrelated ordinary terrain must survive");
            source.m_146870_();
        });
    }

    /**
     * Ship 2 at yaw 0, so the hull runs along world +x with consecutive blocks one apart. With
     * budget 2 at hull block 0's centre, the nearest breakable candidates are hull blocks 0 and 1,
     * at distances 0 and 1. They come ahead of planks at z+2..z+4, so exactly these two must
     * break, every plank must stay, and the bedrock at distance 1 stays protected.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 160)
    public static void actualVsShipAndTerrainShareOneClosestBlockBudget(GameTestHelper h) {
        if (!actualVs(h)) return;
        VsFixture.run(h, 2, 0.0, f -> {
            Vec3 center = f.world(0);
            AerialBombEntity source = WorldWarContent.AERIAL_BOMB_PROJECTILE.get().m_20615_(h.m_177100_());
            source.m_146884_(center);
            List<BlockPos> terrain = new ArrayList<>();
            // Three planks at distances 2, 3 and 4 from the blast, all inside the later radius of
            // 4.
            for (int z=2; z<=4; z++) {
                BlockPos p = BlockPos.m_274446_(center.m_82520_(0,0,z));
                terrain.add(p);
                h.m_177100_().m_7731_(p, Blocks.f_50705_.m_49966_(), 2);
            }
            FlakDamage.destroyBlocks(source, center, 0.0, false, 2);
            h.m_246336_(h.m_177100_().m_8055_(f.local(0)).m_60713_(Blocks.f_50705_),
                "Zero radius must also disable physical ship damage");
            FlakDamage.destroyBlocks(source, center, 4.0, false, 2);
            int broken = 0;
            // Counts over all nine hull blocks and all three planks together, so a separate
            // allowance for ships and for terrain would show up as more than two.
            for (int i=0; i<9; i++) if (h.m_177100_().m_8055_(f.local(i)).m_60795_()) broken++;
            for (BlockPos p : terrain) if (h.m_177100_().m_8055_(p).m_60795_()) broken++;
            h.m_246336_(broken == 2, "Ships and ordinary terrain must share one budget, not each receive a separate allowance");
            h.m_246336_(h.m_177100_().m_8055_(f.local(0)).m_60795_() && h.m_177100_().m_8055_(f.local(1)).m_60795_(),
                "Shipyard coordinates must be ranked by actual world distance, ahead of farther ordinary terrain");
            h.m_246336_(terrain.stream().allMatch(p -> h.m_177100_().m_8055_(p).m_60713_(Blocks.f_50705_)), "Farther terrain must lose the closest-block budget");
            source.m_146870_();
        });
    }

    /**
     * Ship 3 at yaw 43. A bomb, then a tank shell, each start 2 above a hull block's world centre,
     * falling 3 blocks per tick, and one manual tick must carry each into the hull and detonate
     * it. The 3.1 bound allows one tick of travel plus slack, so the removed entity must end near
     * its world-space path.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 160)
    public static void actualVsBombAndCannonShellTickDestroyTheirStruckShipBlocks(GameTestHelper h) {
        if (!actualVs(h)) return;
        VsFixture.run(h, 3, 43.0, f -> {
            AerialBombEntity bomb = WorldWarContent.AERIAL_BOMB_PROJECTILE.get().m_20615_(h.m_177100_());
            Vec3 bombStart = f.world(0).m_82520_(0,2,0);
            bomb.m_146884_(bombStart);
            bomb.m_20256_(new Vec3(0,-3,0));
            // Spawned before ticking so the tick runs on a live entity in the level.
            h.m_177100_().m_7967_(bomb);
            bomb.m_8119_();
            h.m_246336_(bomb.m_213877_(), "A real bomb sweep must detonate on the physical ship");
            h.m_246336_(h.m_177100_().m_8055_(f.local(0)).m_60795_(), "Actual aerial bomb detonation must remove its shipyard block");
            h.m_246336_(bomb.m_20182_().m_82554_(bombStart) < 3.1, "Bomb detonation must remain at world coordinates, never jump into the shipyard");

            TankShellEntity shell = WorldWarContent.TANK_SHELL.get().m_20615_(h.m_177100_());
            // Aims the shell at the ninth hull block, the other end of the hull from the bomb's
            // target.
            Vec3 target = f.world(8), start = target.m_82520_(0,2,0);
            shell.m_146884_(start);
            shell.m_20256_(new Vec3(0,-3,0));
            h.m_177100_().m_7967_(shell);
            shell.m_8119_();
            h.m_246336_(shell.m_213877_(), "A real cannon shell must detonate on a rotated physical hull");
            h.m_246336_(h.m_177100_().m_8055_(f.local(8)).m_60795_(), "Actual cannon shell detonation must remove its struck shipyard block");
            h.m_246336_(shell.m_20182_().m_82554_(start) < 3.1, "Shell detonation must remain in world space");
        });
    }

    /**
     * Ship 4 at yaw 31. A Forge listener answers this bomb's impact event with
     * STOP_AT_CURRENT_NO_DAMAGE. The bomb must still raise the event and be removed, but the hull
     * block beneath it must keep its planks.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 160)
    public static void actualVsProjectileImpactCancellationDoesNotDestroyHull(GameTestHelper h) {
        if (!actualVs(h)) return;
        VsFixture.run(h, 4, 31.0, f -> {
            AerialBombEntity bomb = WorldWarContent.AERIAL_BOMB_PROJECTILE.get().m_20615_(h.m_177100_());
            bomb.m_146884_(f.world(0).m_82520_(0,2,0));
            bomb.m_20256_(new Vec3(0,-3,0));
            // A one-element array serves as a flag the lambda can set, because captured locals
            // must be effectively final.
            boolean[] seen = {false};
            Consumer<ProjectileImpactEvent> cancellation = event -> {
                // Matches by identity, so impact events from any other projectile pass through
                // untouched.
                if (event.getProjectile() == bomb) {
                    seen[0] = true;
                    event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
                }
            };
            // Registered before spawning so the impact from the first tick is seen.
            MinecraftForge.EVENT_BUS.addListener(cancellation);
            try {
                h.m_177100_().m_7967_(bomb);
                bomb.m_8119_();
                h.m_246336_(seen[0] && bomb.m_213877_(), "Actual VS hits must continue to honor Forge impact vetoes");
                h.m_246336_(h.m_177100_().m_8055_(f.local(0)).m_60713_(Blocks.f_50705_), "A vetoed projectile must not damage the physical hull");
            } finally {
                // Runs even when an assertion throws, so the veto cannot stay on the shared event
                // bus and affect later tests.
                MinecraftForge.EVENT_BUS.unregister(cancellation);
                bomb.m_146870_();
            }
        });
    }

    /**
     * Ship 5 at yaw 45. The torpedo travels along +x offset 0.8 in z from the first hull block's
     * centre, so, as in the sweep test, only its side can meet the rotated corner at z≈0.707. Up
     * to eight ticks at 0.6 per tick cover 4.8 blocks, more than the 2 blocks to the target.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 160)
    public static void actualVsArmedTorpedoSideSweepBreachesRotatedHull(GameTestHelper h) {
        if (!actualVs(h)) return;
        VsFixture.run(h, 5, 45.0, f -> {
            // Surround the launch path with water so the torpedo travels submerged.
            Vec3 target = f.world(0);
            Vec3 start = target.m_82520_(-2,0,.8);
            // The water box runs from 2 blocks behind to 4 ahead of the start along x and ±2 in y
            // and z, so it covers the target 2 blocks ahead.
            for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274446_(start.m_82520_(-2,-2,-2)),
                    BlockPos.m_274446_(start.m_82520_(4,2,2)))) h.m_177100_().m_7731_(p, Blocks.f_49990_.m_49966_(), 2);
            TorpedoEntity torpedo = WorldWarContent.TORPEDO_PROJECTILE.get().m_20615_(h.m_177100_());
            // Starts at the launch point with a velocity of 0.6 blocks per tick along +x.
            torpedo.configureRelease(null, null, start, new Vec3(.6,0,0));
            CompoundTag tag = new CompoundTag();
            // Round-trips the torpedo through its save data to mark it as in water and as having
            // travelled one block past its arming distance, so it is armed from its first tick.
            torpedo.m_7380_(tag);
            tag.m_128379_("TorpedoWater", true);
            tag.m_128347_("TorpedoDistance", TorpedoEntity.armingDistance()+1.0);
            torpedo.m_7378_(tag);
            h.m_246336_(torpedo.isArmed(), "Regression fixture must use a real armed underwater torpedo");
            h.m_177100_().m_7967_(torpedo);
            // Stops ticking as soon as the torpedo is removed.
            for (int i=0; i<8 && !torpedo.m_213877_(); i++) torpedo.m_8119_();
            h.m_246336_(torpedo.m_213877_(), "The torpedo side sweep must detonate against rotated ship blocks");
            h.m_246336_(h.m_177100_().m_8055_(f.local(0)).m_60795_(),
                "An actual torpedo tick must breach the shipyard hull, not merely discard at the water edge");
            h.m_246336_(h.m_177100_().m_8055_(f.far.local(0)).m_60713_(Blocks.f_50705_), "Torpedo destruction must not affect a distant ship");
        });
    }

    /**
     * Owns one assembled test ship, the chunks it forced and its assembly listener. run drives the
     * order: construct, wait for assembly and loading, resolveActualMovedBlocks, teleport, run the
     * test body, close.
     */
    private static final class VsFixture {
        final ServerLevel level;
        final ServerShip ship;
        /**
         * Shipyard positions of the nine hull blocks in hull order. The constructor fills them
         * from a guess, and resolveActualMovedBlocks replaces them with the scanned positions.
         */
        final List<BlockPos> localBlocks;
        BlockPos protectedLocal;
        /**
         * Insertion-ordered set of every chunk this fixture forced; close releases exactly these.
         */
        final Set<ChunkPos> forced = new LinkedHashSet<>();
        RegisteredListener assemblyListener;
        /**
         * Set by the paste listener and polled by run before any transform is applied.
         */
        boolean assemblyCompleted;
        /**
         * Control ship, closed together with this one.
         */
        VsFixture far;

        /**
         * Places nine planks along +x from original with bedrock on the first, then assembles all
         * ten blocks into a static ship. It guesses their shipyard positions by adding the
         * toCenter−fromCenter shift, forces the 3×3 chunks around the world target and registers a
         * one-shot listener for this ship's paste event.
         */
        private VsFixture(ServerLevel level, BlockPos original, Vec3 worldTarget, double yawDegrees) {
            this.level = level;
            Set<BlockPos> blocks = new LinkedHashSet<>();
            for (int i=0; i<9; i++) {
                // The chunk is forced before the block is placed in it.
                BlockPos p = original.m_7918_(i,0,0); force(p);
                level.m_7731_(p, Blocks.f_50705_.m_49966_(), 2);
                blocks.add(p);
            }
            level.m_7731_(original.m_7494_(), Blocks.f_50752_.m_49966_(), 2);
            blocks.add(original.m_7494_());
            ShipAssembler.AssembleContext assembled = ShipAssembler.assembleToShipFull(level, blocks, 1.0);
            ship = assembled.getShip();
            ship.setStatic(true);
            Vector3d shift = new Vector3d(assembled.getToCenter()).sub(assembled.getFromCenter());
            localBlocks = new ArrayList<>();
            for (int i=0; i<9; i++) {
                BlockPos local = BlockPos.m_274561_(original.m_123341_()+i+shift.x, original.m_123342_()+shift.y, original.m_123343_()+shift.z);
                localBlocks.add(local); force(local);
            }
            protectedLocal = local(0).m_7494_();
            // Offsets of 16 reach the target's chunk and its eight neighbours.
            for (int x=-1; x<=1; x++) for (int z=-1; z<=1; z++) force(BlockPos.m_274446_(worldTarget).m_7918_(x*16,0,z*16));
            assemblyListener = VSAssemblyEvents.INSTANCE.getOnPasteAfterBlocksAreLoaded().on((rawEvent, listener) -> {
                VSAssemblyEvents.OnPasteAfterBlocksAreLoaded event = (VSAssemblyEvents.OnPasteAfterBlocksAreLoaded) rawEvent;
                // The event fires for every paste, so it is matched by level and ship id, with the
                // null check first. The listener then unregisters itself after the first match.
                if (event.getLevel() == level && event.getNewShip() != null && event.getNewShip().getId() == ship.getId()) {
                    assemblyCompleted = true;
                    listener.unregister();
                }
            });
        }

        /**
         * Picks the new position so that the centre of local(0) lands exactly on worldTarget. A
         * ship point p maps to R(p−positionInShip)+positionInWorld, so setting positionInWorld =
         * worldTarget + R(positionInShip−pivot) sends the pivot to worldTarget. run asserts this
         * within 1e-4.
         */
        private void teleport(Vec3 worldTarget, double yawDegrees) {
            LoadedServerShip current = loaded();
            Vector3d pivot = new Vector3d(local(0).m_123341_()+.5, local(0).m_123342_()+.5, local(0).m_123343_()+.5);
            Quaterniond rotation = new Quaterniond().rotateY(Math.toRadians(yawDegrees));
            Vector3d comPosition = new Vector3d(current.getTransform().getPositionInShip()).sub(pivot)
                .rotate(rotation).add(worldTarget.f_82479_, worldTarget.f_82480_, worldTarget.f_82481_);
            ShipTeleportDataImpl data = new ShipTeleportDataImpl(comPosition, rotation, new Vector3d(), new Vector3d(),
                VSGameUtilsKt.getDimensionId(level), 1.0, null);
            current.setStatic(true);
            VSGameUtilsKt.getShipObjectWorld(level).teleportShip(current, data);
        }

        private void resolveActualMovedBlocks(GameTestHelper h) {
            // Reads the loaded ship's block bounds, since only the loaded object is queried here.
            AABBic bounds = loaded().getShipAABB();
            // The long cast makes the whole product long. A null bound fails the assertion before
            // the scan can read it.
            h.m_246336_(bounds != null && (long) (bounds.maxX()-bounds.minX()+1) * (bounds.maxY()-bounds.minY()+1) * (bounds.maxZ()-bounds.minZ()+1) < 512L,
                "The assembly fixture must have a small actual VS block-storage bound");
            List<BlockPos> actual = new ArrayList<>();
            for (BlockPos p : BlockPos.m_121976_(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ())) {
                // Stores an immutable copy because the iterated positions are reused between
                // steps.
                if (level.m_8055_(p).m_60713_(Blocks.f_50705_)) actual.add(p.m_7949_());
            }
            // Sorting by x restores hull order. The check below then requires nine blocks at
            // consecutive x starting from the first.
            actual.sort(Comparator.comparingInt(Vec3i::m_123341_));
            h.m_246336_(actual.size() == 9, "Actual ShipAssembler storage must contain all nine original hull blocks");
            for (int i=0; i<9; i++) h.m_246336_(actual.get(i).equals(actual.get(0).m_7918_(i,0,0)),
                "Actual assembly must preserve the ordered nine-block hull geometry");
            localBlocks.clear();
            localBlocks.addAll(actual);
            protectedLocal = local(0).m_7494_();
            // Puts bedrock directly above the resolved first block, so protectedLocal points at
            // bedrock.
            level.m_7731_(protectedLocal, Blocks.f_50752_.m_49966_(), 2);
        }

        BlockPos local(int index) { return localBlocks.get(index); }
        /**
         * Maps the centre of a shipyard block through ship-to-world. It relies on loaded(), so it
         * only works once the ship is loaded.
         */
        Vec3 world(int index) {
            BlockPos p = local(index);
            Vector3d result = loaded().getTransform().getShipToWorld().transformPosition(new Vector3d(p.m_123341_()+.5, p.m_123342_()+.5, p.m_123343_()+.5));
            return new Vec3(result.x, result.y, result.z);
        }

        /**
         * Closes the control ship first, then deletes this ship and releases every chunk it
         * forced.
         */
        private void close() {
            if (far != null) far.close();
            if (assemblyListener != null) assemblyListener.unregister();
            ShipAssembler.INSTANCE.deleteShip(level, ship, true, false);
            for (ChunkPos chunk : forced) level.m_8602_(chunk.f_45578_, chunk.f_45579_, false);
        }
        /**
         * Throws instead of returning null, so an unloaded ship fails the test with this message.
         */
        private LoadedServerShip loaded() {
            LoadedServerShip result = VSGameUtilsKt.getShipObjectWorld(level).getLoadedShips().getById(ship.getId());
            if (result == null) throw new AssertionError("The actual fixture ship is not loaded");
            return result;
        }
        /**
         * Set.add returns false for a chunk already present, so each chunk is forced only once.
         */
        private void force(BlockPos p) { ChunkPos chunk = new ChunkPos(p); if (forced.add(chunk)) level.m_8602_(chunk.f_45578_, chunk.f_45579_, true); }

        /**
         * Builds the test ship at its isolated slot and a control ship 60 blocks further along x.
         * Their destinations are (25,10,25) from the original centre and 40 further along x, with
         * opposite yaw. The sequence first waits for both ships, then resolves, teleports, checks
         * the pose and runs the action, and always closes.
         */
        static void run(GameTestHelper h, int fixture, double yaw, Consumer<VsFixture> action) {
            BlockPos original = isolated(h, fixture);
            Vec3 destination = original.m_252807_().m_82520_(25,10,25);
            VsFixture f = new VsFixture(h.m_177100_(), original, destination, yaw);
            f.far = new VsFixture(h.m_177100_(), original.m_7918_(60,0,0), destination.m_82520_(40,0,0), -yaw);
            Logger log = LoggerFactory.getLogger("aw_addon.ship-regression");
            // Diagnostic log only, five ticks in; it asserts nothing.
            h.m_177127_(5L, () -> log.info("VS assembly {} guessedLocal={} guessedState={} savedBounds={} loadedBounds={} assemblyCompleted={}",
                fixture, f.local(0), h.m_177100_().m_8055_(f.local(0)), f.ship.getShipAABB(),
                VSGameUtilsKt.getShipObjectWorld(h.m_177100_()).getLoadedShips().getById(f.ship.getId()),
                f.assemblyCompleted));
            // Retried each tick until both assertions pass or the 160-tick timeout fails the test.
            h.m_177425_().m_177552_(() -> {
                VsiQueryableShipData<LoadedServerShip> ships = VSGameUtilsKt.getShipObjectWorld(h.m_177100_()).getLoadedShips();
                h.m_246336_(ships.getById(f.ship.getId()) != null && ships.getById(f.far.ship.getId()) != null,
                    "Actual regression ships must be loaded before testing the production bridge");
                h.m_246336_(f.assemblyCompleted && f.far.assemblyCompleted,
                    "Actual assembly must complete before applying the test transform");
            }).m_177562_(() -> { try {
                f.resolveActualMovedBlocks(h);
                f.far.resolveActualMovedBlocks(h);
                log.info("VS actual assembly {} localBlocks={} bounds={}", fixture, f.localBlocks, f.loaded().getShipAABB());
                f.teleport(destination, yaw);
                f.far.teleport(destination.m_82520_(40,0,0), -yaw);
                log.info("VS fixture {} expected={} actual={} firstLocal={} savedPivot={} loadedPivot={} savedPosition={} loadedPosition={} rotation={}",
                    fixture, destination, f.world(0), f.local(0), f.ship.getTransform().getPositionInShip(),
                    f.loaded().getTransform().getPositionInShip(), f.ship.getTransform().getPositionInWorld(),
                    f.loaded().getTransform().getPositionInWorld(), f.loaded().getTransform().getShipToWorldRotation());
                h.m_246336_(f.world(0).m_82554_(destination) < 1.0E-4,
                    "The actual VS teleport must apply its world-space translation");
                // Rotating +x by the yaw about Y gives (cos, 0, −sin). Yaw 37 gives about (0.799,
                // 0, −0.602), and yaw 0 gives (1,0,0), which the shared-budget test relies on.
                Vec3 expectedAxis = new Vec3(Math.cos(Math.toRadians(yaw)), 0, -Math.sin(Math.toRadians(yaw)));
                h.m_246336_(f.world(1).m_82546_(f.world(0)).m_82554_(expectedAxis) < 1.0E-4,
                    "The actual VS teleport must apply the requested hull rotation");
                // close() runs even if the resolution, teleport or action assertions throw, so
                // ships and forced chunks never leak into later tests.
                action.accept(f);
            } finally { f.close(); } }).m_177543_();
        }
    }

    /**
     * Slot x is 600+200·fixture, so fixture 3 gets 1200. Slots 200 apart exceed the roughly 75
     * blocks along x that a fixture's two ships and destinations span. The height is fixed at 250
     * whatever the structure's origin height.
     */
    private static BlockPos isolated(GameTestHelper h, int fixture) {
        BlockPos reference = h.m_177449_(new BlockPos(600 + fixture * 200, 0, 600));
        return new BlockPos(reference.m_123341_(), 250, reference.m_123343_());
    }

    private static void requireVsIfRequested(GameTestHelper h) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. When it
        // is unset, this check always passes.
        h.m_246336_(!Boolean.getBoolean("aw_addon.test.requireVs") || WorldWarVsCompat.shipPhysicsLoaded(),
            "The opt-in physical-ship regression must actually load Valkyrien Skies");
    }

    /**
     * Returns false after marking the test successful, so callers return at once. When requireVs
     * is set, the assertion before it has already failed instead.
     */
    private static boolean actualVs(GameTestHelper h) {
        requireVsIfRequested(h);
        if (WorldWarVsCompat.shipPhysicsLoaded()) return true;
        // Keep ordinary no-VS test runs green. Set -Daw_addon.test.requireVs=true
        // to turn this graceful branch into a mandatory physical-ship assertion.
        h.m_177412_();
        return false;
    }

    /**
     * Holds only static tests and is never instantiated.
     */
    private ShipExplosionGameTests() {
    }
}
