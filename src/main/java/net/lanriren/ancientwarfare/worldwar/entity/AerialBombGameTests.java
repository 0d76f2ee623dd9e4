/*
 * Three server game tests check the aerial bomb, each in an empty template with a 20-tick limit.
 * The first checks release scatter through the BombReleaseSpread and LevelBombingMath functions
 * and through real bombers' prepareBombRelease. The second runs afterDetonation directly in a
 * walled arena with cows and a crewed bomber. The third drops a spawned bomb onto stone and ticks
 * it once to check the crater and the fire.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.lanriren.ancientwarfare.worldwar.WorldWarConfig;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;

@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class AerialBombGameTests {
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void releaseScatterPreservesGravityAndHasBoundedImpact(GameTestHelper helper) {
        // Altitudes from 2 to 120 cover both very short and long falls, each with the same forward
        // and downward velocity.
        for(double altitude : new double[] {2.0D, 20.0D, 72.0D, 120.0D}) {
            Vec3 position = new Vec3(0.0D, altitude, 0.0D);
            Vec3 velocity = new Vec3(0.4D, -0.15D, 0.68D);
            double fallTicks = LevelBombingMath.fallTicks(altitude, velocity.f_82480_);
            // Thirty-two samples at steps of pi/16 go round the full circle with a requested
            // offset of 2 blocks.
            for(int sample = 0; sample < 32; sample++) {
                double angle = sample * Math.PI / 16.0D;
                Vec3 offset = new Vec3(Math.cos(angle) * 2.0D, 0.0D, Math.sin(angle) * 2.0D);
                BombReleaseSpread.Release release = BombReleaseSpread.apply(
                        position, velocity, fallTicks, offset);
                Vec3 nominal = LevelBombingMath.impactAtHeight(position, velocity, 0.0D);
                Vec3 actual = LevelBombingMath.impactAtHeight(release.position(), release.velocity(), 0.0D);
                // Scatter must move the ground impact by exactly the requested offset, within
                // 1e-6, and keep the release within 0.15 of the bay position. It must also leave
                // the vertical speed unchanged, so any adjustment can only be horizontal.
                helper.m_246336_(actual.m_82546_(nominal).m_82546_(offset).m_82553_() < 1.0e-6D,
                        "Scatter must equal bounded requested impact offset");
                helper.m_246336_(release.position().m_82554_(position) <= 0.150001D,
                        "Release must remain inside the bomb bay");
                helper.m_246336_(release.velocity().f_82480_ == velocity.f_82480_,
                        "Scatter must not change gravity or initial vertical speed");
            }
        }
        Vec3 actualReleaseCenter = helper.m_177227_(new Vec3(30.0D, 80.0D, 30.0D));
        BomberEntity[] bombers = {
                WorldWarContent.BOMBER_ENTITY.get().m_20615_(helper.m_177100_()),
                WorldWarContent.HEAVY_BOMBER_ENTITY.get().m_20615_(helper.m_177100_())
        };
        // Both bomber types are placed at the same converted absolute position, with a 37-degree
        // yaw that is not aligned to an axis.
        for(BomberEntity bomber : bombers) {
            bomber.m_146884_(actualReleaseCenter);
            bomber.m_146922_(37.0F);
            AerialBombEntity bomb = WorldWarContent.AERIAL_BOMB_PROJECTILE.get()
                    .m_20615_(helper.m_177100_());
            Vec3 release = bomber.getBombReleasePosition();
            Vec3 velocity = new Vec3(0.2D, -0.15D, 0.68D);
            // The nominal impact uses the bomber's own surface height at the release point as
            // ground level.
            Vec3 nominal = LevelBombingMath.impactAtHeight(release, velocity,
                    bomber.surfaceY(release.f_82479_, release.f_82481_));
            // Sixteen releases of the same bomb must each land a non-zero distance from the
            // nominal point and no further than the configured spread radius plus a small
            // tolerance.
            for(int attempt = 0; attempt < 16; attempt++) {
                bomber.prepareBombRelease(bomb, velocity);
                Vec3 actual = LevelBombingMath.impactAtHeight(bomb.m_20182_(), bomb.m_20184_(),
                        bomber.surfaceY(release.f_82479_, release.f_82481_));
                double spread = actual.m_82554_(nominal);
                helper.m_246336_(spread > 0.0D && spread <= WorldWarConfig.bombSpreadRadius() + 1.0e-5D,
                        "Both bombers must actually apply bounded, non-zero release scatter");
            }
            bomb.m_146870_();
            bomber.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void incendiaryUsesVisibilityWaterAndCrewProtection(GameTestHelper helper) {
        // The arena sits at Y 250 over the converted base position. It has a floor layer under a
        // 13 by 13 box of seven cleared layers, which bounds the fire search.
        BlockPos base = helper.m_177449_(new BlockPos(50, 20, 50));
        BlockPos center = new BlockPos(base.m_123341_(), 250, base.m_123343_());
        for(int dx = -6; dx <= 6; dx++) {
            for(int dz = -6; dz <= 6; dz++) {
                helper.m_177100_().m_7731_(center.m_7918_(dx, -1, dz),
                        Blocks.f_50752_.m_49966_(), 2);
                for(int dy = 0; dy <= 6; dy++) {
                    helper.m_177100_().m_7731_(center.m_7918_(dx, dy, dz),
                            Blocks.f_50016_.m_49966_(), 2);
                }
            }
        }
        AerialBombEntity bomb = WorldWarContent.AERIAL_BOMB_PROJECTILE.get()
                .m_20615_(helper.m_177100_());
        bomb.m_146884_(Vec3.m_82539_(center).m_82520_(0.0D, 0.05D, 0.0D));
        Cow immediate = EntityType.f_20557_.m_20615_(helper.m_177100_());
        Cow sheltered = EntityType.f_20557_.m_20615_(helper.m_177100_());
        Cow owner = EntityType.f_20557_.m_20615_(helper.m_177100_());
        // The first cow stands 2 blocks east in the open and the second 3 blocks west behind the
        // wall built below. The third stands 2 blocks south and is given to the bomb through
        // m_5602_, the same call that links a fired shell to its shooter.
        immediate.m_146884_(Vec3.m_82539_(center.m_7918_(2, 0, 0)));
        sheltered.m_146884_(Vec3.m_82539_(center.m_7918_(-3, 0, 0)));
        owner.m_146884_(Vec3.m_82539_(center.m_7918_(0, 0, 2)));
        helper.m_177100_().m_7967_(immediate);
        helper.m_177100_().m_7967_(sheltered);
        helper.m_177100_().m_7967_(owner);
        bomb.m_5602_(owner);
        // The wall fills x offset -2 for dz -5 to 5 and dy 0 to 5, between the blast and the
        // sheltered cow.
        for(int dz = -5; dz <= 5; dz++) {
            for(int dy = 0; dy <= 5; dy++) {
                helper.m_177100_().m_7731_(center.m_7918_(-2, dy, dz),
                        Blocks.f_50752_.m_49966_(), 2);
            }
        }
        // A soldier with a random owner is joined to a heavy bomber at the blast center through
        // m_7998_ and placed one block east. This leaves only its crew status to keep it from
        // burning.
        HeavyBomberEntity crewedBomber = WorldWarContent.HEAVY_BOMBER_ENTITY.get()
                .m_20615_(helper.m_177100_());
        ArmySoldierEntity crew = WorldWarContent.ARMY_SOLDIER_ENTITY.get()
                .m_20615_(helper.m_177100_());
        crew.setOwner(UUID.randomUUID());
        crewedBomber.m_146884_(Vec3.m_82539_(center));
        crew.m_7998_(crewedBomber, true);
        crew.m_146884_(Vec3.m_82539_(center.m_7918_(1, 0, 0)));
        helper.m_177100_().m_7967_(crew);
        // Calling afterDetonation directly runs only the incendiary stage, with no flight or blast
        // damage.
        bomb.afterDetonation(helper.m_177100_(), bomb.m_20182_());
        // The exposed cow must burn for at least the configured tick count, which holds because
        // the seconds are rounded up.
        helper.m_246336_(immediate.m_20094_() >= WorldWarConfig.bombFireDurationTicks(),
                "Exposed living target must burn");
        helper.m_246336_(sheltered.m_20094_() <= 0, "Wall must shield target from ignition");
        helper.m_246336_(owner.m_20094_() <= 0, "Bomb owner exclusion must still apply");
        helper.m_246336_(crew.m_20094_() <= 0, "Enclosed crew must never ignite");
        int fires = 0;
        for(BlockPos position : BlockPos.m_121940_(center.m_7918_(-6, -5, -6), center.m_7918_(6, 6, 6))) {
            if(helper.m_177100_().m_8055_(position).m_60713_(Blocks.f_50083_)) {
                fires++;
                // Every fire must be within 5 blocks of the bomb and at x offset -1 or further
                // east, so no fire got past the wall.
                helper.m_246336_(position.m_252807_().m_82557_(bomb.m_20182_()) <= 25.00001D,
                        "Fire must remain local to the impact");
                helper.m_246336_(position.m_123341_() >= center.m_123341_() - 1,
                        "Fire must not jump through a wall");
            }
        }
        // The count must be from 1 to 48, matching the lower limit and the cap on placed fires.
        helper.m_246336_(fires > 0 && fires <= 48,
                "Impact must place a bounded irregular set of fires");
        // The bomb's own cell is replaced so that the fluid check in afterDetonation stops the
        // second run.
        helper.m_177100_().m_7731_(center, Blocks.f_49990_.m_49966_(), 2);
        immediate.m_20095_();
        bomb.afterDetonation(helper.m_177100_(), bomb.m_20182_());
        helper.m_246336_(immediate.m_20094_() <= 0,
                "Underwater explosions must not ignite targets");
        // Every spawned entity is removed before success so that nothing carries over into other
        // tests.
        immediate.m_146870_();
        sheltered.m_146870_();
        owner.m_146870_();
        crew.m_8127_();
        crew.m_146870_();
        crewedBomber.m_146870_();
        bomb.m_146870_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void realBombImpactMakesLargerCraterAndFireAtActualCollision(GameTestHelper helper) {
        // A 15 by 15 slab three layers deep sits on a floor layer at Y 250, giving the crater
        // blocks to break.
        BlockPos base = helper.m_177449_(new BlockPos(90, 20, 90));
        BlockPos center = new BlockPos(base.m_123341_(), 250, base.m_123343_());
        for(int dx = -7; dx <= 7; dx++) {
            for(int dz = -7; dz <= 7; dz++) {
                helper.m_177100_().m_7731_(center.m_7918_(dx, -3, dz),
                        Blocks.f_50752_.m_49966_(), 2);
                for(int dy = -2; dy <= 0; dy++) {
                    helper.m_177100_().m_7731_(center.m_7918_(dx, dy, dz),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }
        AerialBombEntity bomb = WorldWarContent.AERIAL_BOMB_PROJECTILE.get()
                .m_20615_(helper.m_177100_());
        // The bomb starts above the slab and falls one block per tick, so a single tick must sweep
        // it into the top surface.
        Vec3 impact = Vec3.m_82539_(center.m_7494_()).m_82520_(0.0D, 0.5D, 0.0D);
        bomb.m_146884_(impact);
        bomb.m_20256_(new Vec3(0.0D, -1.0D, 0.0D));
        helper.m_177100_().m_7967_(bomb);
        bomb.m_8119_();
        // Detonation must remove the bomb and leave its horizontal position at the spawn point.
        helper.m_246336_(bomb.m_213877_(),
                "One real swept collision must detonate and remove the bomb");
        helper.m_246336_(Math.abs(bomb.m_20185_() - impact.f_82479_) < 1.0e-6D
                        && Math.abs(bomb.m_20189_() - impact.f_82481_) < 1.0e-6D,
                "Detonation must stay at actual impact, with no explosion offset");
        // The block 5 to the east must be gone and the one 6 to the east must remain, so the test
        // expects a break radius that reaches 5 blocks but not 6.
        helper.m_246336_(!helper.m_177100_().m_8055_(center.m_7918_(5, 0, 0)).m_60713_(Blocks.f_50069_),
                "Five-block crater must break blocks beyond the old four-block radius");
        helper.m_246336_(helper.m_177100_().m_8055_(center.m_7918_(6, 0, 0)).m_60713_(Blocks.f_50069_),
                "Blocks outside the crater must remain");
        int fires = 0;
        // Fire is counted across the crater volume after the break, which shows that the
        // incendiary stage lands on the exposed floor.
        for(BlockPos position : BlockPos.m_121940_(center.m_7918_(-6, -3, -6), center.m_7918_(6, 2, 6))) {
            if(helper.m_177100_().m_8055_(position).m_60713_(Blocks.f_50083_)) {
                fires++;
            }
        }
        helper.m_246336_(fires > 0,
                "Fire must be applied after blocks are removed, onto the crater floor");
        helper.m_177412_();
    }
}
