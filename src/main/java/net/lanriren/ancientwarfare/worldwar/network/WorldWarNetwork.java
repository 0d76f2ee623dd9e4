/*
 * Defines one Forge SimpleChannel for control messages that flow from client to server, carried by
 * five record message types. Clients call the static send methods, which build a record and hand
 * it to the channel. The channel writes the record with its encoder, and the server reads the
 * fields back in the same order and runs the handler on the main thread. Each handler acts only
 * when the sender rides an entity of the expected kind whose m_19879_ equals the id in the packet.
 * The packet is marked handled in every case, and register must run before any send method is
 * used.
 */
package net.lanriren.ancientwarfare.worldwar.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ArmoredCarEntity;
import net.lanriren.ancientwarfare.worldwar.entity.BomberEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmMountEntity;
import net.lanriren.ancientwarfare.worldwar.entity.ShipHelmSeatVehicle;

public final class WorldWarNetwork {
    /**
     * Both the client and server accept predicates compare against this exact string, so a peer
     * with a different value is refused the channel.
     */
    private static final String VERSION = "7";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            WorldWarMod.id("controls"),
            () -> VERSION,
            version -> VERSION.equals(version),
            version -> VERSION.equals(version));

    private WorldWarNetwork() {}

    /**
     * Ids 0 to 4 are the discriminators that pick the message type, so each must be unique in the
     * channel and the same on both sides. All five are play-to-server only, and consumerMainThread
     * queues each handler onto the server thread so it can act on entities.
     */
    public static void register() {
        CHANNEL.messageBuilder(Input.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Input::encode)
                .decoder(Input::decode)
                .consumerMainThread(Input::handle)
                .add();
        CHANNEL.messageBuilder(OpenInventory.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder((packet, buffer) -> buffer.m_130130_(packet.entityId))
                .decoder(buffer -> new OpenInventory(buffer.m_130242_()))
                .consumerMainThread(OpenInventory::handle)
                .add();
        CHANNEL.messageBuilder(DriveInput.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DriveInput::encode)
                .decoder(DriveInput::decode)
                .consumerMainThread(DriveInput::handle)
                .add();
        CHANNEL.messageBuilder(FlightInput.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FlightInput::encode)
                .decoder(FlightInput::decode)
                .consumerMainThread(FlightInput::handle)
                .add();
        CHANNEL.messageBuilder(HelmInput.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder(HelmInput::encode)
                .decoder(HelmInput::decode)
                .consumerMainThread(HelmInput::handle)
                .add();
    }

    public static void sendInput(int entityId, int yaw, int pitch, boolean firing) {
        CHANNEL.sendToServer(new Input(entityId, yaw, pitch, firing));
    }

    public static void openInventory(int entityId) {
        CHANNEL.sendToServer(new OpenInventory(entityId));
    }

    public static void sendFlightInput(int entityId, int forward, int turn, int vertical, boolean actionHeld) {
        CHANNEL.sendToServer(new FlightInput(entityId, forward, turn, vertical, actionHeld));
    }

    public static void sendDriveInput(int entityId, int forward, int turn, int turretTurn, int pitch, boolean fire) {
        CHANNEL.sendToServer(new DriveInput(entityId, forward, turn, turretTurn, pitch, fire));
    }

    public static void sendHelmInput(int seatId, int forward, int turn) {
        CHANNEL.sendToServer(new HelmInput(seatId, forward, turn));
    }

    /**
     * Carries aim and trigger state for a plain gun mount, with yaw and pitch sent as single
     * bytes.
     */
    public record Input(int entityId, int yaw, int pitch, boolean firing) {
        private static void encode(Input packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entityId);
            // writeByte keeps only the low eight bits and readByte returns a signed value, so yaw
            // and pitch must lie in -128 to 127; a yaw of 200 would arrive as -56.
            buffer.writeByte(packet.yaw);
            buffer.writeByte(packet.pitch);
            buffer.writeBoolean(packet.firing);
        }

        /**
         * Fields are read in exactly the order encode writes them, so changing one side alone
         * shifts every later field.
         */
        private static Input decode(FriendlyByteBuf buffer) {
            return new Input(buffer.m_130242_(), buffer.readByte(), buffer.readByte(), buffer.readBoolean());
        }

        private static void handle(Input packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The sender is checked for null before the entity it rides is read; every handler
            // does the same.
            ServerPlayer sender = context.getSender();
            // Vehicle subclasses are driven through their own input packets.
            if (sender != null && sender.m_20202_() instanceof AAMachineGunEntity gun
                    && !(gun instanceof ArmoredCarEntity)
                    && !(gun instanceof BomberEntity)
                    && !(gun instanceof ShipHelmSeatVehicle)
                    && gun.m_19879_() == packet.entityId) {
                // Matching the id against the ridden entity drops packets meant for a gun the
                // player has since left or never mounted.
                gun.acceptInput(sender, packet.yaw, packet.pitch, packet.firing);
            }
            // Marked handled even when the checks fail, so mismatched packets are dropped without
            // any reply.
            context.setPacketHandled(true);
        }
    }

    private record OpenInventory(int entityId) {
        private static void handle(OpenInventory packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            // Uses the same filter as Input, so the inventory opens only for the gun kinds that
            // Input steers and never for the three excluded vehicle types.
            if (sender != null && sender.m_20202_() instanceof AAMachineGunEntity gun
                    && !(gun instanceof ArmoredCarEntity)
                    && !(gun instanceof BomberEntity)
                    && !(gun instanceof ShipHelmSeatVehicle)
                    && gun.m_19879_() == packet.entityId) {
                gun.openInventory(sender);
            }
            context.setPacketHandled(true);
        }
    }

    private record FlightInput(int entityId, int forward, int turn, int vertical, boolean actionHeld) {
        private static void encode(FlightInput packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entityId);
            // Forward, turn and vertical each travel as one signed byte and share Input's -128 to
            // 127 limit.
            buffer.writeByte(packet.forward);
            buffer.writeByte(packet.turn);
            buffer.writeByte(packet.vertical);
            buffer.writeBoolean(packet.actionHeld);
        }

        private static FlightInput decode(FriendlyByteBuf buffer) {
            return new FlightInput(buffer.m_130242_(), buffer.readByte(), buffer.readByte(), buffer.readByte(), buffer.readBoolean());
        }

        private static void handle(FlightInput packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            // Only a BomberEntity that the sender rides, with a matching id, receives flight
            // input.
            if (sender != null && sender.m_20202_() instanceof BomberEntity bomber && bomber.m_19879_() == packet.entityId) {
                bomber.acceptFlightInput(sender, packet.forward, packet.turn, packet.vertical, packet.actionHeld);
            }
            context.setPacketHandled(true);
        }
    }

    private record DriveInput(int entityId, int forward, int turn, int turretTurn, int pitch, boolean fire) {
        private static void encode(DriveInput packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.entityId);
            // All four axes are single signed bytes, so each must stay within -128 to 127 to
            // survive the round trip.
            buffer.writeByte(packet.forward);
            buffer.writeByte(packet.turn);
            buffer.writeByte(packet.turretTurn);
            buffer.writeByte(packet.pitch);
            buffer.writeBoolean(packet.fire);
        }

        private static DriveInput decode(FriendlyByteBuf buffer) {
            return new DriveInput(
                    buffer.m_130242_(),
                    buffer.readByte(),
                    buffer.readByte(),
                    buffer.readByte(),
                    buffer.readByte(),
                    buffer.readBoolean());
        }

        private static void handle(DriveInput packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            // Only an ArmoredCarEntity that the sender rides, with a matching id, receives drive
            // input.
            if (sender != null && sender.m_20202_() instanceof ArmoredCarEntity car && car.m_19879_() == packet.entityId) {
                car.acceptDriveInput(sender, packet.forward, packet.turn, packet.turretTurn, packet.pitch, packet.fire);
            }
            context.setPacketHandled(true);
        }
    }

    private record HelmInput(int seatId, int forward, int turn) {
        private static void encode(HelmInput packet, FriendlyByteBuf buffer) {
            // seatId names the seat or mount entity, not the helm block entity; the server finds
            // the helm through that seat.
            buffer.m_130130_(packet.seatId);
            buffer.writeByte(packet.forward);
            buffer.writeByte(packet.turn);
        }

        private static HelmInput decode(FriendlyByteBuf buffer) {
            return new HelmInput(buffer.m_130242_(), buffer.readByte(), buffer.readByte());
        }

        private static void handle(HelmInput packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            ServerPlayer sender = context.getSender();
            // helm stays null when the sender rides neither seat type with a matching id, or when
            // resolveHelm yields null, and the input is then dropped.
            ShipHelmBlockEntity helm = null;
            if (sender != null && sender.m_20202_() instanceof ShipHelmMountEntity mount && mount.m_19879_() == packet.seatId) {
                helm = mount.resolveHelm();
            } else if (sender != null && sender.m_20202_() instanceof ShipHelmSeatVehicle vehicle && vehicle.m_19879_() == packet.seatId) {
                helm = vehicle.resolveHelm();
            }
            if (helm != null) {
                // sender cannot be null here, because both branches that set helm require it; the
                // helm receives the rider's own m_19879_ rather than the seat id.
                helm.acceptHelmInput(sender.m_19879_(), packet.forward, packet.turn);
            }
            context.setPacketHandled(true);
        }
    }
}
