// Stand-in for Valkyrien Skies: ShipObjectServer, a ship: blocks in a shipyard claim, pose, mass, motion, attachments.
package org.valkyrienskies.core.impl.game.ships;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.ships.ShipPhysicsListener;
import org.valkyrienskies.core.api.ships.properties.ShipInertiaData;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.api.world.PhysLevel;
import org.valkyrienskies.mod.api_impl.events.VsApiImpl;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;

public final class ShipObjectServer implements LoadedServerShip {
    /** Mass of one non-air, non-fluid block in kilograms (a cubic metre at the density of water). */
    public static final double BLOCK_MASS = 1000.0;

    private final long id;
    private final String slug;
    private final String dimension;
    private final WeakReference<ServerLevel> level;
    private final ShipClaim claim;
    private ShipTransformImpl transform;
    private ShipTransformImpl prevTransform;
    private final Vector3d velocity = new Vector3d();
    private final Vector3d omega = new Vector3d();
    private boolean isStatic;
    private AABBi shipAABB;
    private final AABBd worldAABB = new AABBd();
    private final Inertia inertia = new Inertia();
    private final Map<Class<?>, Object> attachments = new LinkedHashMap<>();
    private final PhysView phys = new PhysView();

    public ShipObjectServer(long id, String slug, String dimension, ServerLevel level, ShipClaim claim,
            ShipTransformImpl transform, AABBic blockBounds) {
        this.id = id;
        this.slug = slug;
        this.dimension = dimension;
        this.level = new WeakReference<>(level);
        this.claim = claim;
        this.transform = transform;
        this.prevTransform = transform;
        this.shipAABB = blockBounds == null ? null : new AABBi(blockBounds);
        rescanBlocks(false);
        this.prevTransform = this.transform;
        updateWorldAABB();
    }

    // ---- Ship ----
    @Override public long getId() { return id; }
    @Override public String getSlug() { return slug; }
    @Override public ShipTransform getTransform() { return transform; }
    @Override public AABBic getShipAABB() { return shipAABB; }
    @Override public AABBdc getWorldAABB() { return worldAABB; }
    @Override public String getChunkClaimDimension() { return dimension; }
    @Override public Vector3dc getVelocity() { return velocity; }
    @Override public Vector3dc getAngularVelocity() { return omega; }

    // ---- ServerShip ----
    @Override
    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
        if (isStatic) {
            velocity.zero();
            omega.zero();
        }
    }

    @Override public ShipInertiaData getInertiaData() { return inertia; }

    @Override
    public <T> T getAttachment(Class<T> type) {
        return type.cast(attachments.get(type));
    }

    @Override
    public <T> T getOrPutAttachment(Class<T> type, Supplier<T> factory) {
        requireRegistered(type);
        return type.cast(attachments.computeIfAbsent(type, k -> factory.get()));
    }

    private static void requireRegistered(Class<?> type) {
        VsApiImpl api = ValkyrienSkiesMod.getApi();
        if (!api.isRegistered(type)) {
            throw new IllegalArgumentException("Ship attachment " + type.getName() + " was not registered");
        }
    }

    // ---- used by the ship world ----
    public ShipClaim getClaim() { return claim; }
    public ShipTransformImpl getPrevTransform() { return prevTransform; }
    public PhysShip getPhysShip() { return phys; }

    public void setTransform(ShipTransformImpl newTransform) {
        this.transform = newTransform;
        this.prevTransform = newTransform;
        updateWorldAABB();
    }

    public void setMotion(Vector3dc newVelocity, Vector3dc newOmega) {
        velocity.set(newVelocity);
        omega.set(newOmega);
    }

    /** Calls every attachment that is a ShipPhysicsListener; they add forces through the PhysShip view. */
    public void runListeners(PhysLevel physLevel) {
        for (Object attachment : new ArrayList<>(attachments.values())) {
            if (attachment instanceof ShipPhysicsListener listener) {
                listener.physTick(phys, physLevel);
            }
        }
    }

    /**
     * Integrates this tick's forces and torques (plus the dimension's gravity on a non-static ship) into velocity,
     * angular velocity and the pose, by semi-implicit Euler; the sums are then cleared.
     */
    public void integrate(double dt, Vector3dc gravity) {
        // Motion here is free flight under gravity and applied forces only, with no collision
        // against terrain or other ships, which Valkyrien Skies' physics does handle.
        prevTransform = transform;
        if (isStatic || inertia.mass <= 0.0) {
            velocity.zero();
            omega.zero();
            phys.clearForces();
            return;
        }
        Quaterniond rotation = new Quaterniond(transform.getShipToWorldRotation());
        velocity.fma(dt / inertia.mass, phys.force);
        if (gravity != null) {
            velocity.fma(dt, gravity);
        }
        // World-frame inverse inertia: R * I^-1 * R^T.
        Matrix3d rot = new Matrix3d().set(rotation);
        Matrix3d invWorld = new Matrix3d(rot).mul(new Matrix3d(inertia.tensor).invert()).mul(new Matrix3d(rot).transpose());
        omega.add(invWorld.transform(new Vector3d(phys.torque)).mul(dt));
        phys.clearForces();
        if (!velocity.isFinite()) velocity.zero();
        if (!omega.isFinite()) omega.zero();

        Vector3d position = new Vector3d(transform.getPositionInWorld()).fma(dt, velocity);
        double angle = omega.length() * dt;
        if (angle > 0.0) {
            Quaterniond step = new Quaterniond().rotationAxis(angle, omega.x / omega.length(),
                omega.y / omega.length(), omega.z / omega.length());
            rotation.premul(step).normalize();
        }
        transform = new ShipTransformImpl(position, transform.getPositionInShip(), rotation, transform.getShipToWorldScaling());
        updateWorldAABB();
    }

    /**
     * Re-reads the ship's blocks from the shipyard (its block bounds grown by one, kept inside the claim): bounds,
     * mass, centre of mass and inertia follow blocks placed or broken there. The pose keeps the blocks where they are.
     */
    public void rescanBlocks(boolean grow) {
        ServerLevel level = this.level.get();
        if (shipAABB == null || level == null) {
            inertia.clear();
            return;
        }
        // Bounds grow by at most one block per rescan, so a block set farther out in the claim
        // joins the ship only once a chain of blocks reaches it; Valkyrien Skies counts a block
        // set anywhere in the ship's claim.
        int g = grow ? 1 : 0;
        int minX = Math.max(shipAABB.minX - g, claim.minBlockX());
        int maxX = Math.min(shipAABB.maxX + g, claim.maxBlockX());
        int minZ = Math.max(shipAABB.minZ - g, claim.minBlockZ());
        int maxZ = Math.min(shipAABB.maxZ + g, claim.maxBlockZ());
        int minY = Math.max(shipAABB.minY - g, level.m_141937_());
        int maxY = Math.min(shipAABB.maxY + g, level.m_151558_() - 1);
        AABBi found = null;
        double mass = 0;
        Vector3d first = new Vector3d();
        Matrix3d second = new Matrix3d().zero();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Sums are taken relative to the claim centre: shipyard coordinates are large and would lose precision.
        int refX = claim.centerBlockX(), refZ = claim.centerBlockZ();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_() || state.m_60734_() instanceof LiquidBlock) {
                        continue;
                    }
                    found = found == null ? new AABBi(x, y, z, x, y, z) : found.union(x, y, z);
                    double cx = x - refX + 0.5, cy = y + 0.5, cz = z - refZ + 0.5;
                    // Every counted block adds the same mass here; Valkyrien Skies takes per-block
                    // masses from its mass data packs.
                    mass += BLOCK_MASS;
                    first.add(cx * BLOCK_MASS, cy * BLOCK_MASS, cz * BLOCK_MASS);
                    second.m00 += BLOCK_MASS * cx * cx;
                    second.m11 += BLOCK_MASS * cy * cy;
                    second.m22 += BLOCK_MASS * cz * cz;
                    second.m01 += BLOCK_MASS * cx * cy;
                    second.m02 += BLOCK_MASS * cx * cz;
                    second.m12 += BLOCK_MASS * cy * cz;
                }
            }
        }
        shipAABB = found;
        if (found == null) {
            inertia.clear();
            return;
        }
        Vector3d com = first.div(mass);
        // Covariance about the centre of mass: sum m p p^T - M c c^T.
        double c00 = second.m00 - mass * com.x * com.x;
        double c11 = second.m11 - mass * com.y * com.y;
        double c22 = second.m22 - mass * com.z * com.z;
        double c01 = second.m01 - mass * com.x * com.y;
        double c02 = second.m02 - mass * com.x * com.z;
        double c12 = second.m12 - mass * com.y * com.z;
        double trace = c00 + c11 + c22;
        double cube = mass / 6.0; // each unit block's own inertia about its centre
        inertia.mass = mass;
        com.add(refX, 0, refZ);
        inertia.tensor.set(
            trace - c00 + cube, -c01, -c02,
            -c01, trace - c11 + cube, -c12,
            -c02, -c12, trace - c22 + cube);
        if (transform != null && !com.equals(transform.getPositionInShip(), 1.0e-9)) {
            transform = transform.withPositionInShip(com);
        }
    }

    public void updateWorldAABB() {
        if (shipAABB == null) {
            Vector3dc p = transform.getPositionInWorld();
            worldAABB.setMin(p.x(), p.y(), p.z()).setMax(p.x(), p.y(), p.z());
            return;
        }
        new AABBd(shipAABB.minX, shipAABB.minY, shipAABB.minZ, shipAABB.maxX + 1.0, shipAABB.maxY + 1.0, shipAABB.maxZ + 1.0)
            .transform(transform.getShipToWorld(), worldAABB);
    }

    @Override
    public String toString() {
        return "Ship[id=" + id + ", slug=" + slug + ", dimension=" + dimension + ", shipAABB=" + shipAABB
            + ", worldAABB=" + worldAABB + ", mass=" + inertia.mass + ", static=" + isStatic + ", " + transform + "]";
    }

    private static final class Inertia implements ShipInertiaData {
        double mass;
        final Matrix3d tensor = new Matrix3d().zero();

        void clear() {
            mass = 0;
            tensor.zero();
        }

        @Override public double getShipMass() { return mass; }
        @Override public Matrix3dc getMomentOfInertiaTensor() { return tensor; }
    }

    /** The physics-side view; forces and torques applied through it are summed in world frame until integrate(). */
    private final class PhysView implements PhysShip {
        final Vector3d force = new Vector3d();
        final Vector3d torque = new Vector3d();

        void clearForces() {
            force.zero();
            torque.zero();
        }

        @Override public boolean isStatic() { return isStatic; }
        @Override public ShipTransform getTransform() { return transform; }
        @Override public double getMass() { return inertia.mass; }
        @Override public Vector3dc getVelocity() { return velocity; }
        @Override public Vector3dc getAngularVelocity() { return omega; }
        @Override public Matrix3dc getMomentOfInertia() { return inertia.tensor; }

        @Override
        public void applyWorldForceToModelPos(Vector3dc worldForce, Vector3dc modelPos) {
            force.add(worldForce);
            Vector3d arm = transform.getShipToWorld().transformDirection(new Vector3d(modelPos).sub(transform.getPositionInShip()));
            torque.add(arm.cross(worldForce));
        }

        @Override
        public void applyWorldForce(Vector3dc worldForce) {
            force.add(worldForce);
        }

        @Override
        public void applyWorldTorque(Vector3dc worldTorque) {
            torque.add(worldTorque);
        }
    }
}
