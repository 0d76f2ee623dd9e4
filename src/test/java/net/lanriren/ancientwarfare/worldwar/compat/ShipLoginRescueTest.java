package net.lanriren.ancientwarfare.worldwar.compat;

import static net.lanriren.ancientwarfare.worldwar.compat.ShipTestKit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.StandInServer;
import org.joml.primitives.AABBdc;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.LoadedServerShip;

class ShipLoginRescueTest {
    private static final BlockPos MIN = new BlockPos(-50, 18, -50);
    private static final BlockPos MAX = new BlockPos(-30, 40, -30);

    @BeforeAll
    static void boot() { TestStart.boot(); }

    @AfterEach
    void cleanUp() { restore(MIN, MAX); }

    /** A boat in the air with the player standing on its deck, so VS notes the ship they stand on. */
    private static LoadedServerShip standingOnABoat() {
        LoadedServerShip ship = ShipDriveTest.assembledBoat();
        ship.setStatic(true);
        AABBdc hull = ship.getWorldAABB();
        player().m_6021_(hull.minX() + 0.5, hull.minY() + 1.2, hull.minZ() + 3.5);
        TestStart.tick(5);
        assertEquals(ship.getId(), player().getDraggingInformation().getLastShipStoodOn());
        assertEquals(hull.minY() + 1, player().m_20186_(), 1e-6);
        return ship;
    }

    private static void login(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    @Test
    void aPlayerLoggingInBelowTheirShipIsPutBackOnDeck() {
        LoadedServerShip ship = standingOnABoat();
        AABBdc hull = ship.getWorldAABB();
        player().m_6021_(hull.minX() + 1, hull.minY() - 8, hull.minZ() + 1);
        player().f_19789_ = 6.0F;
        login(player());
        assertEquals((hull.minX() + hull.maxX()) / 2, player().m_20185_(), 1e-9);
        assertEquals(hull.maxY() + 1, player().m_20186_(), 1e-9);
        assertEquals((hull.minZ() + hull.maxZ()) / 2, player().m_20189_(), 1e-9);
        assertEquals(0.0F, player().f_19789_);
    }

    @Test
    void aPlayerBackFromTheirSaveBelowTheirShipIsPutBackOnDeck() {
        LoadedServerShip ship = ShipDriveTest.assembledBoat();
        ship.setStatic(true);
        AABBdc hull = ship.getWorldAABB();
        StandInServer host = TestStart.server();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()), "Alex");
        ServerPlayer alex = new ServerPlayer(host.server(), level(), profile);
        alex.m_6021_(hull.minX() + 0.5, hull.minY() + 1.2, hull.minZ() + 3.5);
        host.login(alex);
        TestStart.tick(5);
        host.logout(alex);
        // He comes back as a new entity made from his saved data, below the hull.
        ServerPlayer again = new ServerPlayer(host.server(), level(), profile);
        again.m_20258_(alex.m_20240_(new CompoundTag()));
        again.m_6021_(hull.minX() + 1, hull.minY() - 8, hull.minZ() + 1);
        host.login(again);
        double y = again.m_20186_();
        host.logout(again);
        assertEquals(hull.maxY() + 1, y, 1e-9);
    }

    @Test
    void onlyStrandedPlayersAreMovedAndLoginKeepsRetrying() {
        LoadedServerShip ship = standingOnABoat();
        AABBdc hull = ship.getWorldAABB();
        Vec3 onDeck = player().m_20182_();
        login(player());
        assertEquals(onDeck, player().m_20182_(), "aboard: left alone");

        // Two below the keel still counts as aboard; so does a spot beyond the hull's reach
        // (half its length plus 16 from its centre).
        player().m_6021_(hull.minX() + 1, hull.minY() - 2, hull.minZ() + 1);
        login(player());
        assertEquals(hull.minY() - 2, player().m_20186_(), 1e-9);
        double far = (hull.minX() + hull.maxX()) / 2 + (hull.maxZ() - hull.minZ()) / 2 + 16.5;
        player().m_6021_(far, hull.minY() - 10, (hull.minZ() + hull.maxZ()) / 2);
        login(player());
        assertEquals(far, player().m_20185_(), 1e-9);

        // Logged in while not yet stranded: the player is checked again every second after login.
        player().m_6021_(hull.minX() + 1, hull.minY() + 1, hull.minZ() + 1);
        login(player());
        player().m_6021_(hull.minX() + 1, hull.minY() - 6, hull.minZ() + 1);
        TestStart.tick(20);
        // Put one block over the hull's top, the player has since dropped onto the deck.
        assertEquals((hull.minX() + hull.maxX()) / 2, player().m_20185_(), 1e-9, "rescued by a retry");
        assertEquals(hull.minY() + 1, player().m_20186_(), 1e-6);

        // A player left inside the shipyard is stranded wherever the hull is.
        BlockPos shipyard = findInShip(ship, net.lanriren.ancientwarfare.worldwar.WorldWarContent.SHIP_HELM.get());
        player().m_6021_(shipyard.m_123341_() + 0.5, shipyard.m_123342_() + 3, shipyard.m_123343_() + 0.5);
        login(player());
        assertEquals((hull.minX() + hull.maxX()) / 2, player().m_20185_(), 1e-9);
        assertEquals(hull.maxY() + 1, player().m_20186_(), 1e-9);

        // Logging out stranded below the hull: one last rescue on the way out.
        player().m_6021_(hull.minX() + 1, hull.minY() - 5, hull.minZ() + 1);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player()));
        assertEquals(hull.maxY() + 1, player().m_20186_(), 1e-9);
    }
}
