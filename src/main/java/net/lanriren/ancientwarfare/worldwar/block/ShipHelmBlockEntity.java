/*
 * Server-side controller behind the helm block. It asks WorldWarVsCompat to assemble or
 * disassemble the ship around f_58858_, then keeps the assembled flag and a status string plus the
 * latest driver's throttle and rudder. Input arrives through acceptHelmInput. tickHelm, run by the
 * block's ticker, reuses or spawns a ShipHelmSeatVehicle through ensureMount, checks whether the
 * last driver is still close, and clears the driver and controls once no driver has been seen for
 * five ticks. Assembled, Status and Mount are saved; only Assembled and Status go into the client
 * update tag, which is read back through m_142466_.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.ShipAssemblyResult;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;
import net.lanriren.ancientwarfare.worldwar.menu.ShipHelmMenu;

/**
 * Helm controller. Owns a {@link ShipHelmSeatVehicle} mount: right-clicking the block seats the
 * player on it to drive the ship. Holds the live control state.
 */
public class ShipHelmBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * The block cap passed to WorldWarVsCompat.assembleShip.
     */
    public static final int MAX_ASSEMBLY_BLOCKS = 4096;

    /**
     * Set from the result of an assembly. It is cleared only by a successful disassembly or by
     * handleCoreRemoved, and while it is set a second assembly is refused.
     */
    private boolean assembled;
    /** Last assemble/status message, mirrored to clients for the screen. */
    private String status = "";
    /** Live control inputs, clamped to [-1, 1]. */
    private volatile float throttle;
    /**
     * Rudder follows the same clamp and the same reset rules as throttle.
     */
    private volatile float rudder;
    /** Server-side: entity id of the driver steering this helm, -1 when unmanned. */
    private int lastDriverId = -1;
    /**
     * Counts ticks with no driver present. A present driver, acceptHelmInput and stopDriving each
     * reset it to 0.
     */
    private int idleTicks;
    /** UUID of the spawned seat-vehicle mount, persisted so it survives reloads. */
    private UUID mountId;

    public ShipHelmBlockEntity(BlockPos pos, BlockState state) {
        super(WorldWarContent.SHIP_HELM_BLOCK_ENTITY.get(), pos, state);
    }

    // ---- assembly ----

    public void assembleFromConsole() {
        // Only a ServerLevel proceeds; on any other level no status is set either.
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!WorldWarVsCompat.shipPhysicsLoaded()) {
            setStatus(Component.m_237115_("screen.aw_addon.ship_helm.no_vs").getString());
            return;
        }
        if (assembled) {
            setStatus(Component.m_237115_("screen.aw_addon.ship_helm.already").getString());
            return;
        }
        ShipAssemblyResult result = WorldWarVsCompat.assembleShip(serverLevel, f_58858_, MAX_ASSEMBLY_BLOCKS);
        // After a success the helm may now be at result.corePos(), so the flag and status are
        // written to the block entity found there rather than to this one.
        ShipHelmBlockEntity helm = movedHelm(serverLevel, result);
        helm.assembled = result.success();
        helm.setStatus(result.message());
    }

    public void disassembleFromConsole() {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!WorldWarVsCompat.shipPhysicsLoaded()) {
            setStatus(Component.m_237115_("screen.aw_addon.ship_helm.no_vs").getString());
            return;
        }
        ShipAssemblyResult result = WorldWarVsCompat.disassembleShip(serverLevel, f_58858_);
        ShipHelmBlockEntity helm = movedHelm(serverLevel, result);
        // A failed disassembly leaves the flag unchanged and only updates the status.
        if (result.success()) {
            helm.assembled = false;
        }
        helm.setStatus(result.message());
    }

    /** A success moved the helm: the flag and status go to its block entity where the move put it. */
    private ShipHelmBlockEntity movedHelm(ServerLevel serverLevel, ShipAssemblyResult result) {
        // Falls back to this entity when the result failed or when no ShipHelmBlockEntity is found
        // at result.corePos().
        return result.success() && serverLevel.m_7702_(result.corePos()) instanceof ShipHelmBlockEntity moved ? moved : this;
    }

    public void handleCoreRemoved() {
        assembled = false;
    }

    public boolean isAssembled() {
        return assembled;
    }

    // ---- control state ----

    public float getThrottle() {
        return throttle;
    }

    public float getRudder() {
        return rudder;
    }

    /** Driver input; values are clamped to [-1, 1]. */
    public void acceptHelmInput(int driverId, int forward, int sideways) {
        // Integer inputs such as -1, 0 or 1 are widened to float and go through the same clamp.
        acceptHelmInput(driverId, (float) forward, (float) sideways);
    }

    public void acceptHelmInput(int driverId, float throttle, float rudder) {
        this.lastDriverId = driverId;
        this.idleTicks = 0;
        // For example, a throttle of 2.5 is stored as 1.0 and -3 is stored as -1.0.
        this.throttle = Math.max(-1F, Math.min(1F, throttle));
        this.rudder = Math.max(-1F, Math.min(1F, rudder));
    }

    // ---- mount ----

    public ShipHelmSeatVehicle ensureMount() {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return null;
        }
        // The mount is reused only if the stored UUID still resolves to a seat vehicle. While the
        // entities around the seat are not loaded yet, nothing is spawned. Otherwise a new one is
        // spawned and mountId is overwritten, which replaces a stale UUID.
        Entity existing = mountId != null ? serverLevel.m_8791_(mountId) : null;
        if (existing instanceof ShipHelmSeatVehicle mount) {
            mount.alignWithHelm(this);
            return mount;
        }
        if (mountId != null) {
            // The chunk is taken from the floor of the seat's x and z, shifted right by 4. For
            // example, x = -0.5 floors to -1 and gives chunk -1, and z = 33.9 floors to 33 and
            // gives chunk 2.
            Vec3 seat = worldSeatPosition();
            if (!serverLevel.m_143319_(ChunkPos.m_45589_((int) Math.floor(seat.f_82479_) >> 4,
                    (int) Math.floor(seat.f_82481_) >> 4))) {
                return null;
            }
        }
        // The new mount is placed by alignWithHelm before m_7967_ adds it, and its m_20148_ then
        // replaces mountId.
        ShipHelmSeatVehicle newMount = ShipHelmSeatVehicle.create(
                WorldWarContent.SHIP_HELM_SEAT_VEHICLE.get(), serverLevel);
        newMount.alignWithHelm(this);
        serverLevel.m_7967_(newMount);
        mountId = newMount.m_20148_();
        m_6596_();
        return newMount;
    }

    /** World-space seat spot (follows the ship's transform). */
    public Vec3 worldSeatPosition() {
        // The seat offset from ShipHelmSeatVehicle.mountPosition is passed with f_58858_ through
        // shipAwareBlockPosition.
        return WorldWarVsCompat.shipAwareBlockPosition(f_58857_, f_58858_, seatSpot());
    }

    private Vec3 seatSpot() {
        return ShipHelmSeatVehicle.mountPosition(f_58857_, f_58858_);
    }

    public void discardMount() {
        if (f_58857_ instanceof ServerLevel serverLevel && mountId != null) {
            Entity existing = serverLevel.m_8791_(mountId);
            if (existing instanceof ShipHelmSeatVehicle mount) {
                mount.m_146870_();
            }
        }
        // mountId is cleared even when the level is not a ServerLevel or no entity was found, so
        // the next ensureMount spawns a fresh mount.
        mountId = null;
        m_6596_();
    }

    // ---- logic tick ----

    public void tickHelm() {
        boolean driverPresent = false;
        // Because this runs every tick, a missing mount is respawned without any player action,
        // unless ensureMount returns null.
        ShipHelmSeatVehicle mount = ensureMount();
        if (lastDriverId >= 0 && f_58857_ != null && !f_58857_.f_46443_) {
            Entity driver = f_58857_.m_6815_(lastDriverId);
            // A driver counts as present if driver.m_20202_() is any ShipHelmSeatVehicle, not only
            // this helm's mount. A driver also counts if m_20280_ to the mount or m_20238_ to
            // Vec3.m_82512_(f_58858_) is at most 16.
            driverPresent = driver != null && (driver.m_20202_() instanceof ShipHelmSeatVehicle
                    || (mount != null && driver.m_20280_(mount) <= 16)
                    || driver.m_20238_(Vec3.m_82512_(f_58858_)) <= 16);
            if (driverPresent) {
                WorldWarVsCompat.keepOnShip(driver);
            }
        }
        // controls reset after a few ticks without a driver nearby
        if (driverPresent) {
            idleTicks = 0;
        } else if (++idleTicks > 4) {
            lastDriverId = -1;
            throttle = 0F;
            rudder = 0F;
        }
    }

    /** Clears the driver and zeroes the controls. */
    public void stopDriving() {
        this.lastDriverId = -1;
        this.idleTicks = 0;
        this.throttle = 0F;
        this.rudder = 0F;
    }

    public String getStatus() {
        return status;
    }

    private void setStatus(String message) {
        // A null message is stored as an empty string, so status is never null when it is saved or
        // synced.
        this.status = message == null ? "" : message;
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // m_7260_ is called with the unchanged state, and only on the side where f_46443_ is
            // false.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    // ---- menu ----

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.aw_addon.ship_helm");
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // The menu receives only f_58858_, the same position that ShipHelmBlock sends with
        // NetworkHooks.openScreen.
        return new ShipHelmMenu(containerId, inventory, f_58858_);
    }

    // ---- persistence / sync ----

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128379_("Assembled", assembled);
        tag.m_128359_("Status", status);
        // Mount is written only when it is set; m_142466_ turns a missing key back into null.
        if (mountId != null) {
            tag.m_128362_("Mount", mountId);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // handleUpdateTag also comes through here, and m_5995_ never includes Mount, so on clients
        // mountId ends up null.
        assembled = tag.m_128471_("Assembled");
        status = tag.m_128461_("Status");
        mountId = tag.m_128403_("Mount") ? tag.m_128342_("Mount") : null;
    }

    @Override
    public CompoundTag m_5995_() {
        // The client update tag carries Assembled and Status but never the mount UUID.
        CompoundTag tag = super.m_5995_();
        tag.m_128379_("Assembled", assembled);
        tag.m_128359_("Status", status);
        return tag;
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
