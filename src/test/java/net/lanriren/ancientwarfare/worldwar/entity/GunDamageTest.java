package net.lanriren.ancientwarfare.worldwar.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GunDamageTest {
    private static final double X = 40.5;
    private static final double Z = 40.5;

    @AfterEach
    void reset() {
        Guns.reset();
        Guns.clearBlocks(new BlockPos(30, -4, 30), new BlockPos(52, 6, 52));
    }

    /** Launches a projectile of the given type at the gun's middle from 3 blocks west, fired by the player. */
    private static <P extends Projectile> void shoot(EntityType<P> type, AAMachineGunEntity gun, double speed) {
        P projectile = type.m_20615_(TestStart.level());
        projectile.m_5602_(TestStart.player());
        Vec3 target = gun.m_20191_().m_82399_();
        projectile.m_146884_(target.m_82520_(-3 - gun.m_20205_() / 2, 0, 0));
        projectile.m_20256_(new Vec3(speed, 0, 0));
        TestStart.level().m_7967_(projectile);
        // One tick: the round covers the 3 blocks and strikes.
        TestStart.tick(1);
    }

    @Test
    void armourSoaksWhatEachProjectileFailsToPenetrate() {
        TestStart.boot();
        // Tracer (no penetration): the open gun takes it all, plate 0.6 soaks 60%, heavy armour ignores it.
        AAMachineGunEntity gun = Guns.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), X, 0, Z, 0F);
        shoot(WorldWarContent.TRACER_BULLET.get(), gun, 6);
        assertEquals(120F - 18F, gun.getHealth(), 1e-4);
        Guns.reset();
        SmallTurretEntity turret = Guns.spawn(WorldWarContent.SMALL_TURRET_ENTITY.get(), X, 0, Z, 0F);
        shoot(WorldWarContent.TRACER_BULLET.get(), turret, 6);
        assertEquals(240F - 18F * 0.4F, turret.getHealth(), 1e-3);
        Guns.reset();
        HeavyTankEntity tank = Guns.spawn(WorldWarContent.HEAVY_TANK_ENTITY.get(), X, 0, Z, 0F);
        shoot(WorldWarContent.TRACER_BULLET.get(), tank, 6);
        assertEquals(HeavyTankEntity.VEHICLE_HEALTH, tank.getHealth());
        assertTrue(Guns.near(TracerBulletEntity.class, tank, 20).isEmpty(), "the round still stops on the hull");
        // A tank shell (0.8) against plate 0.5: 50 * (1 - 0.5 * 0.2).
        Guns.reset();
        AACannonEntity cannon = Guns.spawn(WorldWarContent.AA_CANNON_ENTITY.get(), X, 0, Z, 0F);
        shoot(WorldWarContent.TANK_SHELL.get(), cannon, 3);
        assertEquals(280F - 45F, cannon.getHealth(), 1e-3);
        // A large shell (0.95) against the tank's full plate: 110 * 0.95.
        Guns.reset();
        tank = Guns.spawn(WorldWarContent.HEAVY_TANK_ENTITY.get(), X, 0, Z, 0F);
        shoot(WorldWarContent.LARGE_SHELL.get(), tank, 5);
        assertEquals(900F - 104.5F, tank.getHealth(), 1e-3);
        // An aerial bomb (0.85) against the same plate: 100 * 0.85.
        Guns.reset();
        tank = Guns.spawn(WorldWarContent.HEAVY_TANK_ENTITY.get(), X, 0, Z, 0F);
        shoot(WorldWarContent.AERIAL_BOMB_PROJECTILE.get(), tank, 3);
        assertEquals(900F - 85F, tank.getHealth(), 1e-3);
        // Even full plate lets a tenth through: flak (0.6) against the heavy cannon gives 50 * 0.6 = 30.
        Guns.reset();
        HeavyCannonSingleEntity heavy = Guns.spawn(WorldWarContent.HEAVY_CANNON_SINGLE_ENTITY.get(), X, 0, Z, 0F);
        shoot(WorldWarContent.FLAK_SHELL.get(), heavy, 3);
        assertEquals(600F - 30F, heavy.getHealth(), 1e-3);
    }

    @Test
    void atZeroHealthTheGunIsRemovedAndDropsItsAmmunition() {
        TestStart.boot();
        AAMachineGunEntity gun = Guns.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), X, 0, Z, 0F);
        gun.m_6836_(0, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get()));
        gun.m_6836_(4, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get()));
        gun.setHealth(10F);
        ServerPlayer player = Guns.crew(gun);
        TestStart.tick(1);
        // The crewman is out of the tracer's path (the seat is behind the gun, the round comes from the side).
        shoot(WorldWarContent.TRACER_BULLET.get(), gun, 6);
        assertTrue(gun.m_213877_());
        assertEquals(Entity.RemovalReason.KILLED, gun.m_146911_());
        assertNull(player.m_20202_());
        List<ItemEntity> drops = Guns.near(ItemEntity.class, gun, 4);
        assertEquals(2, drops.size());
        for (ItemEntity drop : drops) {
            assertEquals(WorldWarContent.MACHINE_GUN_BELT.get(), drop.m_32055_().m_41720_());
        }
    }
}
