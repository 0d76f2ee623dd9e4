/*
 * Checks heavy bomber level bombing with three GameTests. The first compares the bomb-fall math
 * with a step-by-step reference. The second flies a long strip, first with the position set every
 * tick and then only by the plane's own update. The third checks that an empty bomber turns a
 * stored attack order into a return. Private state is set by reflection through the one-line
 * helpers at the end. In the strip test, every scheduled callback is wrapped by releasing, so the
 * forced chunks are released when a check throws.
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
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

@GameTestHolder("aw_addon")
@PrefixGameTestTemplate(false)
public final class HeavyBomberGameTests {
    /**
     * Covers nine altitude and speed pairs against a reference loop. The loop moves first and then
     * adds gravity of 0.08. It stops when the next move would reach y 0 and then adds y / -dy of
     * one more tick.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void levelBombingBallisticsAndStripValidation(GameTestHelper h) {
        for (double altitude : new double[] {20, 72, 120})
            for (double speed : new double[] {0.4, 0.68, 1.0}) {
                double ticks = LevelBombingMath.fallTicks(altitude, -0.15);
                Vec3 predicted = LevelBombingMath.impactAtHeight(new Vec3(0,altitude,0), new Vec3(0,-0.15,speed), 0);
                // Example at altitude 20: 21 whole steps leave y at 0.05 with dy at -1.83. The
                // fall therefore takes about 21.027 ticks, and at speed 0.68 the bomb lands about
                // 14.30 blocks ahead.
                double y=altitude, dy=-0.15, z=0; int n=0;
                while (y + dy > 0) { y += dy; dy -= 0.08; z += speed; n++; }
                double expectedZ = z + speed * y / -dy;
                h.m_246336_(Math.abs(predicted.f_82481_ - expectedZ) < 1.0e-6,
                        "Predictor must match move-before-gravity integration");
                h.m_246336_(Math.abs(ticks - n - y / -dy) < 1.0e-6, "Fall time must match bomb integration");
            }
        // A 200-block strip must pass, while a 2-block strip and one with a NaN coordinate must be
        // rejected; the exact length limit is not pinned down here.
        h.m_246336_(LevelBombingMath.validSegment(Vec3.f_82478_, new Vec3(0,0,200)), "Long strip must be allowed");
        h.m_246336_(!LevelBombingMath.validSegment(Vec3.f_82478_, new Vec3(0,0,2)), "Accidental clicks must not create strips");
        h.m_246336_(!LevelBombingMath.validSegment(Vec3.f_82478_, new Vec3(Double.NaN,0,20)), "Non-finite commands must be rejected");
        h.m_177412_();
    }

    /**
     * Over 260 ticks the plane moves 259 × 0.68 = 176.12 blocks from lead behind start, past the
     * 160-block end, so both continuous release and stopping at the end are checked.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 900)
    public static void longStripDropsMoreThanSixAndNeverBeyondEndpoint(GameTestHelper h) {
        HeavyBomberEntity p = WorldWarContent.HEAVY_BOMBER_ENTITY.get().m_20615_(h.m_177100_());
        ArmySoldierEntity pilot = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(h.m_177100_());
        h.m_246336_(p != null && pilot != null, "Registered heavy bomber and pilot must be constructible");
        Vec3 base = h.m_177227_(new Vec3(300, 0, 300));
        int cx = (int) base.f_82479_ >> 4, cz = (int) base.f_82481_ >> 4;
        // Forces 7 by 39 chunks and lays a block layer 41 by 586 at y 200. The area extends far in
        // +z so that the second, free run also stays over loaded ground.
        for (int x=cx-3; x<=cx+3; x++) for (int z=cz-16; z<=cz+22; z++) { h.m_177100_().m_8602_(x,z,true); h.m_177100_().m_6325_(x,z); }
        for (int x=-20; x<=20; x++) for (int z=-245; z<=340; z++)
            h.m_177100_().m_7731_(BlockPos.m_274561_(base.f_82479_+x,200,base.f_82481_+z), Blocks.f_50752_.m_49966_(), 2);
        p.m_146884_(base.m_82520_(0,74,0));
        double ground = 201, altitude = ground + 72.0;
        Vec3 start = new Vec3(base.f_82479_,ground,base.f_82481_), end = start.m_82520_(0,0,160);
        p.setBombingStrip(start, end); p.setNpcFlightOrder(start, true); p.mode(BomberEntity.FlightMode.FLIGHT);
        p.m_6836_(0,new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(),64));
        pilot.setOwner(UUID.randomUUID());
        boolean mounted = pilot.m_7998_(p, true);
        // The chunks are released before the check throws, because this code runs outside any
        // releasing wrapper.
        if (!mounted) release(h, cx, cz);
        h.m_246336_(mounted, "Pilot must mount heavy bomber");
        // The plane starts in APPROACH with the bay fully open (1) and at 72 blocks above the
        // strip height of 201.
        setPrivate(p,"altitude",altitude); setPrivate(p,"phase",phase("APPROACH")); p.speed = 0.68;
        setBay(p,1);
        int[] released={0};
        // Uses the same lead formula as the formation test; on tick n the plane sits at start.z -
        // lead + (n - 1) × 0.68.
        double lead = 0.68 * LevelBombingMath.fallTicks(73.6, -0.15) - 0.78;
        for (int i=1;i<=260;i++) {
            int tick=i; h.m_177127_(i,releasing(h,cx,cz,()->{
                p.m_146922_(0); p.m_146926_(0); p.m_6034_(start.f_82479_, altitude, start.f_82481_ - lead + (tick - 1) * 0.68);
                p.tickNpcPilot();
                // Each bomb within 3 blocks must land between -1 and 160.5 along the strip, keep a
                // z velocity within 0.05 of 0.68 and stay within 2.01 blocks sideways; it is then
                // discarded so it is not counted twice.
                for (AerialBombEntity bomb: h.m_177100_().m_45976_(AerialBombEntity.class,new AABB(p.m_20182_(),p.m_20182_()).m_82400_(3))) {
                    Vec3 impact = LevelBombingMath.impactAtHeight(bomb.m_20182_(), bomb.m_20184_(), ground);
                    double along=LevelBombingMath.along(impact,start,new Vec3(0,0,1));
                    h.m_246336_(along>=-1 && along<=160.5, "Every bomb must land inside authored A/B strip");
                    h.m_246336_(Math.abs(bomb.m_20184_().f_82481_-0.68)<0.05,"Bomb must inherit real flight speed with only bounded scatter");
                    h.m_246336_(Math.abs(LevelBombingMath.cross(impact,start,new Vec3(0,0,1)))<=2.01,"Bomb scatter must stay within the configured lateral width");
                    released[0]++; bomb.m_146870_();
                }
            }));
        }
        // After the forced run it requires at least 20 bombs, ammo matching the count, a fixed
        // status text and a cleared strip after stop. It then reloads 64 bombs, re-issues the
        // strip and order, and places the plane 165 blocks further back with the bay closed (0)
        // for the free run.
        h.m_177127_(261,releasing(h,cx,cz,()->{ h.m_246336_(released[0]>=20,"A long strip must continuously release more than six bombs; got "+released[0]); h.m_246336_(p.getAmmoRemaining()==64-released[0],"Each successfully spawned bomb consumes exactly one item"); h.m_246336_(p.getAircraftStatus().contains("\u8131\u79bb"),"After endpoint plane must egress rather than keep bombing"); p.stopNpcFlight(); h.m_246336_(p.getBombingStart()==null,"Stop must cancel strip"); p.m_6836_(0,new ItemStack(WorldWarContent.AERIAL_BOMB_ITEM.get(),64)); p.setBombingStrip(start,end); p.setNpcFlightOrder(start,true); p.mode(BomberEntity.FlightMode.FLIGHT); p.m_146922_(0); p.m_146926_(0); p.speed = 0.68; p.m_6034_(start.f_82479_, altitude, start.f_82481_ - lead - 165); setPrivate(p,"altitude",altitude); setBay(p,0); }));
        // On ticks 262 to 880 only p.m_8119_ runs and the plane is not repositioned. Nearby bombs
        // are discarded unchecked, so the remaining ammo is the only measure of this run.
        for (int i=262;i<=880;i++) h.m_177127_(i,releasing(h,cx,cz,()->{ p.m_8119_(); for (AerialBombEntity b:h.m_177100_().m_45976_(AerialBombEntity.class,new AABB(p.m_20182_(),p.m_20182_()).m_82400_(3))) b.m_146870_(); }));
        // Ammo below 58 means at least 7 bombs were dropped, more than six; then cleanup and chunk
        // release.
        h.m_177127_(881,releasing(h,cx,cz,()->{ h.m_246336_(p.getAmmoRemaining()<58,"Unforced autopilot must enter, open bay and bomb without a six-bomb cap"); h.m_246336_(!p.isDiving()&&!p.isRecovering(),"Heavy bomber must never enter dive/recovery mode"); p.stopNpcFlight(); pilot.m_8127_(); pilot.m_146870_(); p.m_146870_(); release(h,cx,cz); h.m_177412_(); }));
    }

    /**
     * No bombs are loaded, so the bomber is empty. With an order of 2 on the pilot, a single pilot
     * tick must switch to returning, replace that order and clear the strip.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void emptyPayloadChangesAttackToReturnAndMissionPersists(GameTestHelper h) {
        HeavyBomberEntity p = WorldWarContent.HEAVY_BOMBER_ENTITY.get().m_20615_(h.m_177100_());
        ArmySoldierEntity pilot = WorldWarContent.ARMY_SOLDIER_ENTITY.get().m_20615_(h.m_177100_());
        pilot.setOwner(UUID.randomUUID()); pilot.m_7998_(p,true);
        Vec3 a=h.m_177227_(new Vec3(2,72,2)), b=a.m_82520_(0,0,200); p.m_146884_(a); p.setNpcFlightOrder(a,true); p.mode(BomberEntity.FlightMode.FLIGHT);
        pilot.getPersistentData().m_128405_("aw_addon_hq_order", 2);
        HeadquartersOrders.configureBombingStrip(pilot,a,b);
        // The strip end must already be stored in the pilot's mission data before any tick runs.
        h.m_246336_(pilot.getPersistentData().m_128469_("aw_addon_hq_mission").m_128459_("stripEndZ")==b.f_82481_, "End point must persist on pilot mission");
        p.tickNpcPilot(); h.m_246336_(p.isReturning(),"Empty heavy bomber must return automatically");
        h.m_246336_(pilot.getPersistentData().m_128451_("aw_addon_hq_order")!=2,"Auto return must replace stale attack order");
        h.m_246336_(p.getBombingStart()==null,"Return must cancel release controller");
        pilot.m_8127_(); pilot.m_146870_(); p.m_146870_(); h.m_177412_();
    }

    private static Object phase(String name){try{Class<?> c=Class.forName(HeavyBomberEntity.class.getName()+"$Phase");return Arrays.stream(c.getEnumConstants()).filter(v->v.toString().equals(name)).findFirst().orElseThrow();}catch(Exception e){throw new RuntimeException(e);} }
    private static void setPrivate(HeavyBomberEntity p,String name,Object value){try{Field f=HeavyBomberEntity.class.getDeclaredField(name);f.setAccessible(true);f.set(p,value);}catch(Exception e){throw new RuntimeException(e);} }
    /**
     * Its bounds must match the forcing loops of the strip test, or some chunks stay forced.
     */
    private static void release(GameTestHelper h,int cx,int cz){for(int x=cx-3;x<=cx+3;x++)for(int z=cz-16;z<=cz+22;z++)h.m_177100_().m_8602_(x,z,false);}
    /**
     * Catches Error as well as RuntimeException, so any throwable from a check releases the chunks
     * before it is rethrown unchanged.
     */
    private static Runnable releasing(GameTestHelper h,int cx,int cz,Runnable r){return ()->{try{r.run();}catch(RuntimeException|Error e){release(h,cx,cz);throw e;}};}
    private static void setBay(HeavyBomberEntity p,float v){try{Field f=HeavyBomberEntity.class.getDeclaredField("BAY");f.setAccessible(true);p.m_20088_().m_135381_((EntityDataAccessor<Float>)f.get(null),v);}catch(Exception e){throw new RuntimeException(e);} }
}
