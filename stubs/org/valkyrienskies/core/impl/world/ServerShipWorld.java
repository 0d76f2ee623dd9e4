// Stand-in for Valkyrien Skies: the ship world of one level (its ships, claims and the physics tick the server loop calls).
package org.valkyrienskies.core.impl.world;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.ShipTeleportData;
import org.valkyrienskies.core.api.world.PhysLevel;
import org.valkyrienskies.core.impl.game.ships.QueryableShipDataImpl;
import org.valkyrienskies.core.impl.game.ships.ShipClaim;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServer;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;
import org.valkyrienskies.core.internal.ships.VsiQueryableShipData;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;
import org.valkyrienskies.mod.common.config.DimensionParametersResolver;
import org.valkyrienskies.mod.common.util.EntityDragger;
import org.valkyrienskies.mod.common.util.GameToPhysicsAdapter;

public final class ServerShipWorld implements PhysLevel {
    /** One physics tick per server tick: 1/20 s. */
    public static final double TIME_STEP = 0.05;
    private static final Map<Level, ServerShipWorld> WORLDS = new WeakHashMap<>();
    private static final AtomicLong NEXT_SHIP_ID = new AtomicLong(1);

    /** Weak, so the map of worlds keyed by level can let a finished level go. */
    private final WeakReference<Level> level;
    private final String dimension;
    private final QueryableShipDataImpl<LoadedServerShip> ships = new QueryableShipDataImpl<>();
    private final List<Runnable> afterNextTick = new ArrayList<>();
    private int nextClaim;
    private long physTicks;

    private ServerShipWorld(Level level) {
        this.level = new WeakReference<>(level);
        this.dimension = dimensionId(level);
        DimensionParametersResolver.INSTANCE.registerDimension(dimension);
    }

    /**
     * One ship world per level here; Valkyrien Skies keeps a single ship world for the whole
     * server, holding the ships of every dimension.
     */
    public static synchronized ServerShipWorld of(Level level) {
        return WORLDS.computeIfAbsent(level, ServerShipWorld::new);
    }

    /** The hook the host's server loop calls once per level tick, before entities tick: one physics tick. */
    public static void tick(ServerLevel level) {
        of(level).physicsTick();
    }

    /** VS names a dimension "minecraft:dimension:" followed by the level's dimension key. */
    public static String dimensionId(Level level) {
        return "minecraft:dimension:" + level.m_46472_().m_135782_();
    }

    public Level getLevel() { return level.get(); }
    public long getPhysTicks() { return physTicks; }

    public VsiQueryableShipData<LoadedServerShip> getLoadedShips() {
        return ships;
    }

    /**
     * Valkyrien Skies also lists unloaded ships in this view.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public VsiQueryableShipData<ServerShip> getAllShips() {
        // Every ship here is loaded, so both views hold the same ships.
        return (VsiQueryableShipData) ships;
    }

    /** The ship whose shipyard claim holds this block column, or null. */
    public ShipObjectServer getShipManagingBlock(int x, int z) {
        if (!ShipClaim.isShipyardChunk(x >> 4, z >> 4)) {
            return null;
        }
        for (LoadedServerShip ship : ships) {
            ShipObjectServer object = (ShipObjectServer) ship;
            if (object.getClaim().containsBlock(x, z)) {
                return object;
            }
        }
        return null;
    }

    public ShipClaim allocateClaim() {
        return ShipClaim.ofIndex(nextClaim++);
    }

    public ShipObjectServer createShip(ServerLevel serverLevel, ShipClaim claim, ShipTransformImpl transform,
            org.joml.primitives.AABBic blockBounds) {
        long id = NEXT_SHIP_ID.getAndIncrement();
        ShipObjectServer ship = new ShipObjectServer(id, "ship-" + id, dimension, serverLevel, claim, transform, blockBounds);
        ships.add(ship);
        return ship;
    }

    public void removeShip(long id) {
        ships.remove(id);
    }

    /** Work (such as VS's "blocks pasted" events) to run at the start of the next physics tick. */
    public void runAfterNextTick(Runnable task) {
        afterNextTick.add(task);
    }

    public void teleportShip(ServerShip ship, ShipTeleportData data) {
        ShipObjectServer object = (ShipObjectServer) ship;
        ShipTransformImpl current = (ShipTransformImpl) object.getTransform();
        Vector3dc posInShip = data.getNewPosInShip() != null ? data.getNewPosInShip() : current.getPositionInShip();
        double scale = data.getNewScale() != null ? data.getNewScale() : current.getShipToWorldScaling().x();
        object.setTransform(new ShipTransformImpl(data.getNewPos(), posInShip, new Quaterniond(data.getNewRot()),
            new Vector3d(scale)));
        object.setMotion(data.getNewVel(), data.getNewOmega());
    }

    /**
     * Physics runs here on the calling server thread, one TIME_STEP per level tick; Valkyrien
     * Skies steps its physics on a separate thread.
     */
    private void physicsTick() {
        physTicks++;
        List<Runnable> pending = new ArrayList<>(afterNextTick);
        afterNextTick.clear();
        pending.forEach(Runnable::run);

        GameToPhysicsAdapter adapter = ValkyrienSkiesMod.getGTPA(dimension);
        Vector3dc gravity = DimensionParametersResolver.INSTANCE.getDimensionMap().get(dimension).getGravity();
        List<ShipObjectServer> all = new ArrayList<>();
        for (LoadedServerShip ship : ships) {
            all.add((ShipObjectServer) ship);
        }
        for (ShipObjectServer ship : all) {
            ship.rescanBlocks(true);
            if (adapter != null) {
                adapter.applyQueued(ship.getId(), ship.getPhysShip());
            }
        }
        if (adapter != null) {
            adapter.clear();
        }
        for (ShipObjectServer ship : all) {
            ship.runListeners(this);
        }
        for (ShipObjectServer ship : all) {
            ship.integrate(TIME_STEP, gravity);
        }
        EntityDragger.dragTracked(this);
    }

    @Override
    public String toString() {
        return "ServerShipWorld[" + dimension + ", ships=" + ships.size() + "]";
    }
}
