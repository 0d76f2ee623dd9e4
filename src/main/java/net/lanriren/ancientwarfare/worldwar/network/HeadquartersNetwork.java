/*
 * Carries all headquarters screen traffic between client and server over one Forge SimpleChannel,
 * using eight client-to-server and eight server-to-client message records. Public static helpers
 * on the client side build a record and send it to the server, cutting each UUID list they forward
 * to HeadquartersData.MAX_SELECTION. Server-bound handlers pass the decoded fields, together with
 * the sending player, to HeadquartersServer. Client-bound messages go to a single ServerPlayer and
 * are handed to HeadquartersClientState on the client side only. Each record's encode and decode
 * must write and read the same fields in the same order, and the records must be registered
 * through register before any of them can be sent.
 */
package net.lanriren.ancientwarfare.worldwar.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.client.HeadquartersClientState;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersData;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersData.Unit;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersDeployment;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation.Settings;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersFormation.Spacing;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersGroupsData;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersGroupsData.Group;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersReserveData;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersReserveData.Member;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersReserveData.ReserveGroup;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersServer;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersShipMap;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersTerrain;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersShipMap.Ship;

public final class HeadquartersNetwork {
    /**
     * Both sides accept only this exact string, so any change to a message layout or discriminator
     * needs a new value; otherwise a mismatched peer would misread the bytes.
     */
    private static final String VERSION = "10";
    /**
     * The version predicates are VERSION::equals for both directions, so a peer that reports any
     * other version string for this channel fails the check.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(WorldWarMod.id("headquarters"), () -> VERSION,
            VERSION::equals, VERSION::equals);

    /**
     * Discriminators 0 to 15 are fixed per record and must be the same on both ends. Each
     * NetworkDirection restricts which side may receive that message. consumerMainThread runs
     * every handler on the main thread, which lets the handlers call into world and client state
     * directly.
     */
    public static void register() {
        CHANNEL.messageBuilder(CommandPacket.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder(CommandPacket::encode)
                .decoder(CommandPacket::decode).consumerMainThread(CommandPacket::handle).add();
        CHANNEL.messageBuilder(ViewPacket.class, 1, NetworkDirection.PLAY_TO_SERVER).encoder(ViewPacket::encode)
                .decoder(ViewPacket::decode).consumerMainThread(ViewPacket::handle).add();
        CHANNEL.messageBuilder(UnitsPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT).encoder(UnitsPacket::encode)
                .decoder(UnitsPacket::decode).consumerMainThread(UnitsPacket::handle).add();
        CHANNEL.messageBuilder(TerrainPacket.class, 3, NetworkDirection.PLAY_TO_CLIENT).encoder(TerrainPacket::encode)
                .decoder(TerrainPacket::decode).consumerMainThread(TerrainPacket::handle).add();
        CHANNEL.messageBuilder(FeedbackPacket.class, 4, NetworkDirection.PLAY_TO_CLIENT).encoder(FeedbackPacket::encode)
                .decoder(FeedbackPacket::decode).consumerMainThread(FeedbackPacket::handle).add();
        CHANNEL.messageBuilder(GroupPacket.class, 5, NetworkDirection.PLAY_TO_CLIENT).encoder(GroupPacket::encode)
                .decoder(GroupPacket::decode).consumerMainThread(GroupPacket::handle).add();
        CHANNEL.messageBuilder(GroupActionPacket.class, 6, NetworkDirection.PLAY_TO_SERVER).encoder(GroupActionPacket::encode)
                .decoder(GroupActionPacket::decode).consumerMainThread(GroupActionPacket::handle).add();
        CHANNEL.messageBuilder(GroupResultPacket.class, 7, NetworkDirection.PLAY_TO_CLIENT).encoder(GroupResultPacket::encode)
                .decoder(GroupResultPacket::decode).consumerMainThread(GroupResultPacket::handle).add();
        CHANNEL.messageBuilder(FormationPacket.class, 8, NetworkDirection.PLAY_TO_SERVER).encoder(FormationPacket::encode)
                .decoder(FormationPacket::decode).consumerMainThread(FormationPacket::handle).add();
        CHANNEL.messageBuilder(FormationSavePacket.class, 9, NetworkDirection.PLAY_TO_SERVER).encoder(FormationSavePacket::encode)
                .decoder(FormationSavePacket::decode).consumerMainThread(FormationSavePacket::handle).add();
        CHANNEL.messageBuilder(ReservePacket.class, 10, NetworkDirection.PLAY_TO_CLIENT).encoder(ReservePacket::encode)
                .decoder(ReservePacket::decode).consumerMainThread(ReservePacket::handle).add();
        CHANNEL.messageBuilder(ReserveActionPacket.class, 11, NetworkDirection.PLAY_TO_SERVER).encoder(ReserveActionPacket::encode)
                .decoder(ReserveActionPacket::decode).consumerMainThread(ReserveActionPacket::handle).add();
        CHANNEL.messageBuilder(ReserveResultPacket.class, 12, NetworkDirection.PLAY_TO_CLIENT).encoder(ReserveResultPacket::encode)
                .decoder(ReserveResultPacket::decode).consumerMainThread(ReserveResultPacket::handle).add();
        CHANNEL.messageBuilder(ReturnPacket.class, 13, NetworkDirection.PLAY_TO_SERVER).encoder(ReturnPacket::encode)
                .decoder(ReturnPacket::decode).consumerMainThread(ReturnPacket::handle).add();
        CHANNEL.messageBuilder(ShipMapPacket.class, 14, NetworkDirection.PLAY_TO_CLIENT).encoder(ShipMapPacket::encode)
                .decoder(ShipMapPacket::decode).consumerMainThread(ShipMapPacket::handle).add();
        CHANNEL.messageBuilder(BombingStripPacket.class, 15, NetworkDirection.PLAY_TO_SERVER).encoder(BombingStripPacket::encode)
                .decoder(BombingStripPacket::decode).consumerMainThread(BombingStripPacket::handle).add();
    }

    /**
     * The request number and span travel unchanged to HeadquartersServer.view; nothing is
     * validated on this side.
     */
    public static void requestView(int id, int request, double x, double z, int span) {
        CHANNEL.sendToServer(new ViewPacket(id, request, x, z, span));
    }

    /**
     * A null settings value is still sendable, because writeSettings encodes
     * HeadquartersFormation.DEFAULT in its place. The server therefore always decodes real
     * settings for a bombing strip.
     */
    public static void bombingStrip(int id, Vec3 start, Vec3 end, Settings settings, List<UUID> ids) {
        CHANNEL.sendToServer(new BombingStripPacket(id, start, end, settings,
                ids.stream().limit(HeadquartersData.MAX_SELECTION).toList()));
    }

    /**
     * mode is 0 or 1 from command, depending on attack, and 2 from stop. heading is only
     * meaningful to the server's command handler, which receives it unchanged.
     */
    private record CommandPacket(int id, int mode, BlockPos target, List<UUID> ids, UUID targetEntity, float heading) {
        /**
         * Field order on the wire is id, mode byte, target, id count, ids, optional target entity
         * behind a presence flag, and heading. decode must read exactly this sequence.
         */
        static void encode(CommandPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.writeByte(packet.mode);
            buffer.m_130064_(packet.target);
            buffer.m_130130_(packet.ids.size());
            packet.ids.forEach(buffer::m_130077_);
            writeUuid(buffer, packet.targetEntity);
            buffer.writeFloat(packet.heading);
        }

        static CommandPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            // The mode was written as a single byte and is read back unsigned, so only values 0 to
            // 255 round-trip unchanged.
            int mode = buffer.readUnsignedByte();
            BlockPos target = buffer.m_130135_();
            // The limit matches the one applied in command and stop, so a longer list rejects the
            // packet.
            int count = count(buffer, HeadquartersData.MAX_SELECTION);
            // The list is preallocated only after count has passed its bound, so its capacity
            // never exceeds MAX_SELECTION.
            List<UUID> ids = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ids.add(buffer.m_130259_());
            }
            // Java evaluates constructor arguments left to right, so readUuid runs before
            // readFloat, matching the order encode wrote them.
            return new CommandPacket(id, mode, target, ids, readUuid(buffer), buffer.readFloat());
        }

        /**
         * getSender is checked because only a packet arriving at the server has a sending player;
         * without one, the command is dropped.
         */
        static void handle(CommandPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context current = context.get();
            if (current.getSender() != null) {
                HeadquartersServer.command(current.getSender(), packet.id, packet.mode, packet.target, packet.ids, packet.targetEntity,
                        packet.heading);
            }
            // The packet is marked handled even when no sender was present, so Forge does not
            // treat it as unprocessed.
            current.setPacketHandled(true);
        }
    }

    private record ViewPacket(int id, int request, double x, double z, int span) {
        static void encode(ViewPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.m_130130_(packet.request);
            buffer.writeDouble(packet.x);
            buffer.writeDouble(packet.z);
            buffer.m_130130_(packet.span);
        }

        static ViewPacket decode(FriendlyByteBuf buffer) {
            // The arguments are read left to right in the order encode wrote them: id, request, x,
            // z, span.
            return new ViewPacket(buffer.m_130242_(), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.m_130242_());
        }

        static void handle(ViewPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context current = context.get();
            if (current.getSender() != null) {
                HeadquartersServer.view(current.getSender(), packet.id, packet.request, packet.x, packet.z, packet.span);
            }
            current.setPacketHandled(true);
        }
    }

    /**
     * Convenience overload that has no entity target; it sends null for the entity and a heading
     * of 0.
     */
    public static void command(int id, boolean attack, BlockPos target, List<UUID> ids) {
        command(id, attack, target, ids, null, 0F);
    }

    /**
     * The boolean becomes mode 1 for attack and 0 otherwise. HeadquartersServer.command tells
     * these apart from the stop command, which uses mode 2.
     */
    public static void command(int id, boolean attack, BlockPos target, List<UUID> ids, UUID targetEntity, float heading) {
        CHANNEL.sendToServer(new CommandPacket(id, attack ? 1 : 0, target,
                ids.stream().limit(HeadquartersData.MAX_SELECTION).toList(), targetEntity, heading));
    }

    /**
     * decode always reads a position, so stop still writes one: the BlockPos.f_121853_ constant.
     * The server distinguishes the stop command by its mode of 2, not by the target.
     */
    public static void stop(int id, List<UUID> ids) {
        CHANNEL.sendToServer(new CommandPacket(id, 2, BlockPos.f_121853_,
                ids.stream().limit(HeadquartersData.MAX_SELECTION).toList(), null, 0F));
    }

    /**
     * Server-to-client snapshot of the units shown on the headquarters screen, delivered to
     * HeadquartersClientState.acceptUnits.
     */
    private record UnitsPacket(int id, List<Unit> units) {
        /**
         * The string length limits written here (8192 for name, role and vehicle, 256 for group
         * type and order) are the same limits decode passes when reading each field back.
         */
        static void encode(UnitsPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.m_130130_(packet.units.size());
            for (Unit unit : packet.units) {
                buffer.m_130077_(unit.id());
                buffer.m_130072_(unit.name(), 8192);
                buffer.m_130072_(unit.role(), 8192);
                buffer.m_130072_(unit.groupType(), 256);
                buffer.m_130077_(unit.moverId());
                // mobility and relation are written as one byte each and read back unsigned, so
                // only values 0 to 255 arrive unchanged.
                buffer.writeByte(unit.mobility());
                buffer.writeFloat(unit.footprint());
                buffer.writeDouble(unit.x());
                buffer.writeDouble(unit.y());
                buffer.writeDouble(unit.z());
                buffer.writeFloat(unit.health());
                buffer.writeFloat(unit.maxHealth());
                buffer.writeByte(unit.relation());
                buffer.writeBoolean(unit.soldier());
                buffer.m_130072_(unit.vehicle(), 8192);
                buffer.m_130072_(unit.order(), 256);
                // destination is optional: a presence flag comes first, and the position follows
                // only when the flag is true.
                buffer.writeBoolean(unit.destination() != null);
                if (unit.destination() != null) {
                    buffer.m_130064_(unit.destination());
                }
                // The three optional vectors use writeVec's flag-then-components layout. On the
                // client, readVec turns any non-finite vector into null.
                writeVec(buffer, unit.attackTarget());
                writeVec(buffer, unit.waterEntry());
                writeVec(buffer, unit.releasePoint());
            }
        }

        static UnitsPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            // A unit count above HeadquartersData.MAX_UNITS or below zero throws, which aborts
            // decoding of the whole packet.
            int count = count(buffer, HeadquartersData.MAX_UNITS);
            List<Unit> units = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                UUID unitId = buffer.m_130259_();
                // Constructor arguments are evaluated left to right, so this long expression reads
                // the fields in exactly the order encode wrote them. The destination read is
                // conditional on its flag.
                units.add(new Unit(unitId, buffer.m_130136_(8192), buffer.m_130136_(8192), buffer.m_130136_(256),
                        buffer.m_130259_(), buffer.readUnsignedByte(), buffer.readFloat(), buffer.readDouble(),
                        buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(),
                        buffer.readUnsignedByte(), buffer.readBoolean(), buffer.m_130136_(8192), buffer.m_130136_(256),
                        buffer.readBoolean() ? buffer.m_130135_() : null, readVec(buffer), readVec(buffer), readVec(buffer)));
            }
            return new UnitsPacket(id, units);
        }

        /**
         * The nested supplier keeps the reference to HeadquartersClientState inside a lambda that
         * only runs on the client, so a dedicated server never has to load that class.
         */
        static void handle(UnitsPacket packet, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HeadquartersClientState.acceptUnits(packet.id, packet.units));
            context.get().setPacketHandled(true);
        }
    }

    /**
     * PacketDistributor.PLAYER delivers the packet to this one player only.
     */
    public static void sendUnits(ServerPlayer player, int id, List<Unit> units) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new UnitsPacket(id, units));
    }

    /**
     * Carries a square terrain colour image for the map viewport. done and total are passed
     * through to the client unchanged.
     */
    private record TerrainPacket(int id, int request, int size, double centerX, double centerZ, int span, int[] colors,
            int done, int total) {
        static void encode(TerrainPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.m_130130_(packet.request);
            buffer.m_130130_(packet.size);
            buffer.writeDouble(packet.centerX);
            buffer.writeDouble(packet.centerZ);
            buffer.m_130130_(packet.span);
            buffer.m_130089_(packet.colors);
            buffer.m_130130_(packet.done);
            buffer.m_130130_(packet.total);
        }

        /**
         * Every field is checked before the colour array is accepted, so the client never receives
         * a viewport or image it cannot use.
         */
        static TerrainPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            int request = buffer.m_130242_();
            int size = buffer.m_130242_();
            // The size must equal HeadquartersTerrain.SIZE exactly; any other value rejects the
            // packet.
            if (size != HeadquartersTerrain.SIZE) {
                throw new IllegalArgumentException("Invalid HQ map size");
            }
            double centerX = buffer.readDouble();
            double centerZ = buffer.readDouble();
            int span = buffer.m_130242_();
            // The centre must be finite, and the span must lie in the range 64 to 4096 inclusive.
            // For example, a span of 32 or 8192 throws.
            if (!Double.isFinite(centerX) || !Double.isFinite(centerZ) || span < 64
                    || span > 4096) {
                throw new IllegalArgumentException("Invalid HQ map viewport");
            }
            int[] colors = buffer.m_130116_(16384);
            // The colour array must hold exactly size × size entries. For example, a size of 128
            // needs 16384 colours, and 16383 would be rejected.
            if (colors.length != size * size) {
                throw new IllegalArgumentException("Invalid HQ map data");
            }
            // done and total are read last and are not range-checked here.
            return new TerrainPacket(id, request, size, centerX, centerZ, span, colors,
                    buffer.m_130242_(), buffer.m_130242_());
        }

        static void handle(TerrainPacket packet, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HeadquartersClientState.acceptTerrain(packet.id, packet.request, packet.size,
                            packet.centerX, packet.centerZ, packet.span, packet.colors, packet.done, packet.total));
            context.get().setPacketHandled(true);
        }
    }

    public static void sendTerrain(ServerPlayer player, int id, int request, int size, double centerX, double centerZ,
            int span, int[] colors, int done, int total) {
        // The clone gives the packet its own copy of the array, so later writes by the caller to
        // its colour buffer do not change what is sent.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TerrainPacket(id, request, size, centerX, centerZ, span, colors.clone(), done, total));
    }

    /**
     * Lists the ships near the headquarters. Each ship has a position, six transform floats, a
     * revision and an optional rasterised shape.
     */
    private record ShipMapPacket(int id, Vec3 headquarters, List<Ship> ships) {
        static void encode(ShipMapPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            // The headquarters components are written in the same order decode passes them to the
            // Vec3 constructor.
            buffer.writeDouble(packet.headquarters.f_82479_);
            buffer.writeDouble(packet.headquarters.f_82480_);
            buffer.writeDouble(packet.headquarters.f_82481_);
            buffer.m_130130_(packet.ships.size());
            for (Ship ship : packet.ships) {
                buffer.writeLong(ship.id());
                buffer.writeDouble(ship.x());
                buffer.writeDouble(ship.z());
                buffer.writeFloat(ship.xx());
                buffer.writeFloat(ship.xz());
                buffer.writeFloat(ship.yx());
                buffer.writeFloat(ship.yz());
                buffer.writeFloat(ship.zx());
                buffer.writeFloat(ship.zz());
                buffer.writeLong(ship.revision());
                HeadquartersShipMap.Shape shape = ship.shape();
                buffer.writeBoolean(shape != null);
                if (shape != null) {
                    buffer.m_130130_(shape.width());
                    buffer.m_130130_(shape.depth());
                    buffer.m_130130_(shape.step());
                    // Colours are written as raw ints. Heights, however, are read back through
                    // count with a limit of 65536, so any height outside 0 to 65536 makes the
                    // client reject the entire packet.
                    for (int color : shape.colors()) {
                        buffer.writeInt(color);
                    }
                    for (int height : shape.heights()) {
                        buffer.m_130130_(height);
                    }
                }
            }
        }

        /**
         * Validation throws IllegalArgumentException on the first bad value, so the client
         * receives either the whole ship list or nothing.
         */
        static ShipMapPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            Vec3 headquarters = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            // The headquarters position must be finite in all three components.
            if (!Double.isFinite(headquarters.f_82479_) || !Double.isFinite(headquarters.f_82480_)
                    || !Double.isFinite(headquarters.f_82481_)) {
                throw new IllegalArgumentException("Invalid HQ world position");
            }
            // The ship count is bounded by HeadquartersShipMap.MAX_SHIPS before anything is
            // allocated.
            int count = count(buffer, HeadquartersShipMap.MAX_SHIPS);
            int pixels = 0;
            List<Ship> ships = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                long shipId = buffer.readLong();
                double x = buffer.readDouble();
                double z = buffer.readDouble();
                float xx = buffer.readFloat();
                float xz = buffer.readFloat();
                float yx = buffer.readFloat();
                float yz = buffer.readFloat();
                float zx = buffer.readFloat();
                float zz = buffer.readFloat();
                long revision = buffer.readLong();
                HeadquartersShipMap.Shape shape = null;
                // Every transform value must be finite. This check runs before the shape flag is
                // read, so a bad transform is rejected even for ships that have no shape.
                if (!Double.isFinite(x) || !Double.isFinite(z)
                        || !Float.isFinite(xx) || !Float.isFinite(xz)
                        || !Float.isFinite(yx) || !Float.isFinite(yz)
                        || !Float.isFinite(zx) || !Float.isFinite(zz)) {
                    throw new IllegalArgumentException("Invalid ship map transform");
                }
                if (buffer.readBoolean()) {
                    // Width and depth are each bounded by HeadquartersShipMap.MAX_SIZE. Step is
                    // bounded by one million, and zero is rejected just below.
                    int width = count(buffer, HeadquartersShipMap.MAX_SIZE);
                    int depth = count(buffer, HeadquartersShipMap.MAX_SIZE);
                    int step = count(buffer, 1_000_000);
                    // pixel budget is shared by all ship shapes in one packet
                    pixels += width * depth;
                    // The budget check runs before the arrays are allocated. For example, shapes
                    // of 40×30 and 50×20 add 1200 and then 1000, giving 2200 pixels, and the
                    // packet fails as soon as the running sum passes PIXELS_PER_PACKET.
                    if (width == 0 || depth == 0 || step == 0 || pixels > HeadquartersShipMap.PIXELS_PER_PACKET) {
                        throw new IllegalArgumentException("Invalid ship map shape");
                    }
                    int[] colors = new int[width * depth];
                    int[] heights = new int[colors.length];
                    for (int j = 0; j < colors.length; j++) {
                        colors[j] = buffer.readInt();
                    }
                    for (int j = 0; j < heights.length; j++) {
                        heights[j] = count(buffer, 65536);
                    }
                    // The shape is built with the ship's revision as its first argument, so shape
                    // and ship carry the same revision.
                    shape = new HeadquartersShipMap.Shape(revision, width, depth, step, colors, heights);
                }
                ships.add(new Ship(shipId, x, z, xx, xz, yx, yz, zx, zz, revision, shape));
            }
            // List.copyOf hands the client an unmodifiable list.
            return new ShipMapPacket(id, headquarters, List.copyOf(ships));
        }

        static void handle(ShipMapPacket packet, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HeadquartersClientState.acceptShips(packet.id, packet.headquarters, packet.ships));
            context.get().setPacketHandled(true);
        }
    }

    /**
     * List.copyOf snapshots the list itself, not the ships in it. It throws if the list contains a
     * null element.
     */
    public static void sendShipMap(ServerPlayer player, int id, Vec3 headquarters, List<Ship> ships) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ShipMapPacket(id, headquarters, List.copyOf(ships)));
    }

    /**
     * A short status text for the screen, limited to 512 characters in both directions.
     */
    private record FeedbackPacket(int id, String message) {
        static void encode(FeedbackPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.m_130072_(packet.message, 512);
        }

        static FeedbackPacket decode(FriendlyByteBuf buffer) {
            return new FeedbackPacket(buffer.m_130242_(), buffer.m_130136_(512));
        }

        static void handle(FeedbackPacket packet, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HeadquartersClientState.acceptFeedback(packet.id, packet.message));
            context.get().setPacketHandled(true);
        }
    }

    public static void feedback(ServerPlayer player, int id, String message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new FeedbackPacket(id, message));
    }

    /**
     * Sends the player's reserve groups. ReservePacket flattens each member's tags into a few
     * fields rather than sending them whole.
     */
    public static void sendReserves(ServerPlayer player, int id, List<ReserveGroup> reserves) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ReservePacket(id, reserves));
    }

    public static void reserveResult(ServerPlayer player, int id, int action, UUID reserve, boolean success,
            String message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ReserveResultPacket(id, action, reserve, success, message));
    }

    /**
     * Instead of sending full CompoundTags, encode extracts a few values from each member, and
     * decode rebuilds minimal tags under the same keys so client code can read them in the same
     * way.
     */
    private record ReservePacket(int id, List<ReserveGroup> reserves) {
        static void encode(ReservePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.m_130130_(packet.reserves.size());
            for (ReserveGroup group : packet.reserves) {
                buffer.m_130077_(group.id());
                buffer.m_130072_(group.name(), 64);
                buffer.m_130072_(group.type(), 256);
                buffer.m_130130_(group.members().size());
                for (Member member : group.members()) {
                    CompoundTag data = member.soldier();
                    buffer.m_130077_(member.id());
                    buffer.m_130072_(member.name(), 8192);
                    // The role comes from the AwReserveRole entry; a blank role falls back to the
                    // member's name.
                    String role = data.m_128461_("AwReserveRole");
                    buffer.m_130072_(role.isBlank() ? member.name() : role, 256);
                    buffer.m_130072_(member.vehicleName(), 8192);
                    // If the Health check fails, health defaults to 20. If no AwReserveMaxHealth
                    // is stored, the maximum becomes the larger of health and 20. For example,
                    // health 35 gives a maximum of 35, and health 12 gives 20.
                    float health = data.m_128425_("Health", 99)
                            ? data.m_128457_("Health") : 20F;
                    float maxHealth = data.m_128425_("AwReserveMaxHealth", 99)
                            ? data.m_128457_("AwReserveMaxHealth") : Math.max(health, 20F);
                    buffer.writeFloat(health);
                    buffer.writeFloat(maxHealth);
                    CompoundTag vehicle = member.vehicle();
                    // The vehicle block is sent only for a non-null vehicle tag for which
                    // m_128456_ is false. decode reads that block only when this flag is true.
                    buffer.writeBoolean(vehicle != null && !vehicle.m_128456_());
                    if (vehicle != null && !vehicle.m_128456_()) {
                        String vehicleType = vehicle.m_128461_("AwReserveEntityType");
                        buffer.m_130072_(vehicleType, 256);
                        // A stored AwReserveFootprint is used when present. Any value that is
                        // non-finite or below 0.6 is replaced by HeadquartersDeployment.footprint
                        // for the vehicle type. For example, a stored 0.3 becomes the type's
                        // default.
                        double footprint = vehicle.m_128425_("AwReserveFootprint", 99)
                                ? vehicle.m_128459_("AwReserveFootprint")
                                : HeadquartersDeployment.footprint(vehicleType);
                        buffer.writeDouble(Double.isFinite(footprint) && footprint >= 0.6 ? footprint
                                : HeadquartersDeployment.footprint(vehicleType));
                        // Vehicle health defaults to 0 when the tag has no Health entry.
                        buffer.writeFloat(vehicle.m_128425_("Health", 99)
                                ? vehicle.m_128457_("Health") : 0F);
                        int bombCount = 0;
                        int torpedoCount = 0;
                        // Aerial bombs and machine gun belts are both added to bombCount, while
                        // torpedoes are counted separately. A negative stack count adds nothing.
                        for (Tag raw : vehicle.m_128437_("Items", 10)) {
                            if (raw instanceof CompoundTag item && ("aw_addon:aerial_bomb".equals(item.m_128461_("id"))
                                    || "aw_addon:machine_gun_belt".equals(item.m_128461_("id")))) {
                                bombCount += Math.max(0, item.m_128445_("Count"));
                            }
                            if (raw instanceof CompoundTag item && "aw_addon:torpedo".equals(item.m_128461_("id"))) {
                                torpedoCount += Math.max(0, item.m_128445_("Count"));
                            }
                        }
                        // Both totals are clamped to 4096 because decode reads them through count
                        // with a limit of 4096, so a larger value would reject the whole packet.
                        buffer.m_130130_(Math.min(4096, bombCount));
                        buffer.m_130130_(Math.min(4096, torpedoCount));
                    }
                }
                // The formation goes through writeSettings, which substitutes DEFAULT for null,
                // and createdAt follows it as a long.
                writeSettings(buffer, group.formation());
                buffer.writeLong(group.createdAt());
            }
        }

        static ReservePacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            // Group and member counts are bounded by HeadquartersReserveData.MAX_GROUPS and
            // MAX_MEMBERS respectively.
            int count = count(buffer, HeadquartersReserveData.MAX_GROUPS);
            List<ReserveGroup> reserves = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                UUID groupId = buffer.m_130259_();
                String name = buffer.m_130136_(64);
                String type = buffer.m_130136_(256);
                int members = count(buffer, HeadquartersReserveData.MAX_MEMBERS);
                List<Member> list = new ArrayList<>(members);
                for (int i = 0; i < members; i++) {
                    UUID entityId = buffer.m_130259_();
                    String memberName = buffer.m_130136_(8192);
                    String role = buffer.m_130136_(256);
                    String vehicleName = buffer.m_130136_(8192);
                    float health = buffer.readFloat();
                    float maxHealth = buffer.readFloat();
                    // The rebuilt soldier tag holds only Health and AwReserveMaxHealth. The
                    // rebuilt vehicle tag holds the type, footprint, health and the two ammunition
                    // counts instead of an Items list.
                    CompoundTag data = new CompoundTag();
                    data.m_128350_("Health", health);
                    data.m_128350_("AwReserveMaxHealth", maxHealth);
                    CompoundTag vehicle = null;
                    if (buffer.readBoolean()) {
                        vehicle = new CompoundTag();
                        vehicle.m_128359_("AwReserveEntityType", buffer.m_130136_(256));
                        vehicle.m_128347_("AwReserveFootprint", buffer.readDouble());
                        vehicle.m_128350_("Health", buffer.readFloat());
                        vehicle.m_128405_("AwReserveBombCount", count(buffer, 4096));
                        vehicle.m_128405_("AwReserveTorpedoCount", count(buffer, 4096));
                    }
                    list.add(new Member(entityId, data, vehicle, null, memberName, role, vehicleName));
                }
                // readSettings runs before readLong, matching encode, which writes the formation
                // before createdAt.
                reserves.add(new ReserveGroup(groupId, name, type, list, readSettings(buffer), buffer.readLong()));
            }
            return new ReservePacket(id, reserves);
        }

        static void handle(ReservePacket packet, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HeadquartersClientState.acceptReserves(packet.id, packet.reserves));
            context.get().setPacketHandled(true);
        }
    }

    /**
     * The client helpers use these action numbers: 0 requestReserves, 1 recallSelected, 2
     * recallGroup and 3 deployReserve. Each unused field travels as null or an empty list.
     */
    private record ReserveActionPacket(int id, int action, UUID reserve, BlockPos target, float yaw, Settings settings,
            List<UUID> units) {
        static void encode(ReserveActionPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.writeByte(packet.action);
            buffer.writeBoolean(packet.reserve != null);
            if (packet.reserve != null) {
                buffer.m_130077_(packet.reserve);
            }
            buffer.writeBoolean(packet.target != null);
            if (packet.target != null) {
                buffer.m_130064_(packet.target);
            }
            buffer.writeFloat(packet.yaw);
            // Unlike the other packets, settings here has its own presence flag, so a null value
            // reaches HeadquartersServer.reserveAction as null rather than as DEFAULT.
            buffer.writeBoolean(packet.settings != null);
            if (packet.settings != null) {
                writeSettings(buffer, packet.settings);
            }
            buffer.m_130130_(packet.units.size());
            packet.units.forEach(buffer::m_130077_);
        }

        static ReserveActionPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            int action = buffer.readUnsignedByte();
            UUID reserve = buffer.readBoolean() ? buffer.m_130259_() : null;
            BlockPos target = buffer.readBoolean() ? buffer.m_130135_() : null;
            float yaw = buffer.readFloat();
            Settings settings = buffer.readBoolean() ? readSettings(buffer) : null;
            // The unit list is bounded by HeadquartersData.MAX_SELECTION, the same limit
            // recallSelected applies before sending.
            int count = count(buffer, HeadquartersData.MAX_SELECTION);
            List<UUID> units = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                units.add(buffer.m_130259_());
            }
            return new ReserveActionPacket(id, action, reserve, target, yaw, settings, units);
        }

        static void handle(ReserveActionPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context current = context.get();
            if (current.getSender() != null) {
                HeadquartersServer.reserveAction(current.getSender(), packet.id, packet.action, packet.reserve,
                        packet.target, packet.yaw, packet.settings, packet.units);
            }
            current.setPacketHandled(true);
        }
    }

    /**
     * Server reply to a reserve action, echoing the action and reserve id together with a success
     * flag and a message of up to 512 characters.
     */
    private record ReserveResultPacket(int id, int action, UUID reserve, boolean success, String message) {
        static void encode(ReserveResultPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.writeByte(packet.action);
            buffer.writeBoolean(packet.reserve != null);
            if (packet.reserve != null) {
                buffer.m_130077_(packet.reserve);
            }
            buffer.writeBoolean(packet.success);
            buffer.m_130072_(packet.message, 512);
        }

        static ReserveResultPacket decode(FriendlyByteBuf buffer) {
            // The arguments are read left to right: id, action byte, optional reserve, success,
            // message.
            return new ReserveResultPacket(buffer.m_130242_(), buffer.readUnsignedByte(),
                    buffer.readBoolean() ? buffer.m_130259_() : null, buffer.readBoolean(), buffer.m_130136_(512));
        }

        static void handle(ReserveResultPacket packet, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HeadquartersClientState.acceptReserveResult(packet.id, packet.action, packet.reserve,
                            packet.success, packet.message));
            context.get().setPacketHandled(true);
        }
    }

    public static void requestReserves(int id) {
        // Action 0 with no reserve, target or units. DEFAULT settings are sent with their presence
        // flag set.
        CHANNEL.sendToServer(new ReserveActionPacket(id, 0, null, null, 0F, HeadquartersFormation.DEFAULT, List.of()));
    }

    public static void recallSelected(int id, List<UUID> units) {
        // Action 1 carries only the unit list, cut to MAX_SELECTION.
        CHANNEL.sendToServer(new ReserveActionPacket(id, 1, null, null, 0F, HeadquartersFormation.DEFAULT,
                units.stream().limit(HeadquartersData.MAX_SELECTION).toList()));
    }

    public static void recallGroup(int id, UUID reserveId) {
        // A null reserve id sends nothing.
        if (reserveId != null) {
            CHANNEL.sendToServer(new ReserveActionPacket(id, 2, reserveId, null, 0F, HeadquartersFormation.DEFAULT, List.of()));
        }
    }

    public static void deployReserve(int id, UUID reserveId, BlockPos target) {
        // Deploys with yaw 0 and null settings. The null travels as a cleared flag, so the server
        // receives null settings.
        deployReserve(id, reserveId, target, 0F, null);
    }

    public static void deployReserve(int id, UUID reserveId, BlockPos target, float yaw, Settings settings) {
        // Nothing is sent unless both the reserve id and the target are non-null.
        if (reserveId != null && target != null) {
            CHANNEL.sendToServer(new ReserveActionPacket(id, 3, reserveId, target, yaw, settings, List.of()));
        }
    }

    /**
     * The return point is always on the wire. The two-argument constructor fills it with the
     * BlockPos.f_121853_ constant when the caller gives no airfield.
     */
    private record ReturnPacket(int id, List<UUID> bombers, BlockPos point) {
        ReturnPacket(int id, List<UUID> bombers) {
            this(id, bombers, BlockPos.f_121853_);
        }

        /**
         * The point is written after the bomber list, and decode reads it last.
         */
        static void encode(ReturnPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.m_130130_(packet.bombers.size());
            packet.bombers.forEach(buffer::m_130077_);
            buffer.m_130064_(packet.point);
        }

        static ReturnPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            int count = count(buffer, HeadquartersData.MAX_SELECTION);
            List<UUID> bombers = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                bombers.add(buffer.m_130259_());
            }
            return new ReturnPacket(id, bombers, buffer.m_130135_());
        }

        /**
         * HeadquartersServer.returnBombers receives the point unchanged, including the constant
         * used when no airfield was chosen.
         */
        static void handle(ReturnPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context current = context.get();
            if (current.getSender() != null) {
                HeadquartersServer.returnBombers(current.getSender(), packet.id, packet.bombers, packet.point);
            }
            current.setPacketHandled(true);
        }
    }

    /**
     * Carries a strip from start to end, the formation settings and the bombers, which the server
     * handles in HeadquartersServer.bombingStrip.
     */
    private record BombingStripPacket(int id, Vec3 start, Vec3 end, Settings settings, List<UUID> bombers) {
        static void encode(BombingStripPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.writeDouble(packet.start.f_82479_);
            buffer.writeDouble(packet.start.f_82480_);
            buffer.writeDouble(packet.start.f_82481_);
            buffer.writeDouble(packet.end.f_82479_);
            buffer.writeDouble(packet.end.f_82480_);
            buffer.writeDouble(packet.end.f_82481_);
            // writeSettings turns null settings into DEFAULT, so decode can always call
            // readSettings without a flag.
            writeSettings(buffer, packet.settings);
            buffer.m_130130_(packet.bombers.size());
            packet.bombers.forEach(buffer::m_130077_);
        }

        static BombingStripPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            Vec3 start = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            Vec3 end = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            Settings settings = readSettings(buffer);
            // The bomber count is bounded by MAX_SELECTION, matching the cut made in bombingStrip.
            int count = count(buffer, HeadquartersData.MAX_SELECTION);
            List<UUID> bombers = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                bombers.add(buffer.m_130259_());
            }
            return new BombingStripPacket(id, start, end, settings, bombers);
        }

        static void handle(BombingStripPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context current = context.get();
            if (current.getSender() != null) {
                HeadquartersServer.bombingStrip(current.getSender(), packet.id, packet.start, packet.end, packet.settings,
                        packet.bombers);
            }
            current.setPacketHandled(true);
        }
    }

    public static void returnBombers(int id, List<UUID> bombers) {
        // A null or empty list sends nothing. Otherwise the two-argument ReturnPacket constructor
        // supplies the default point.
        if (bombers != null && !bombers.isEmpty()) {
            CHANNEL.sendToServer(new ReturnPacket(id,
                    bombers.stream().limit(HeadquartersData.MAX_SELECTION).toList()));
        }
    }

    public static void returnBombersTo(int id, List<UUID> bombers, BlockPos airfield) {
        // The airfield variant also requires a non-null airfield before it sends anything.
        if (bombers != null && !bombers.isEmpty() && airfield != null) {
            CHANNEL.sendToServer(new ReturnPacket(id,
                    bombers.stream().limit(HeadquartersData.MAX_SELECTION).toList(), airfield));
        }
    }

    /**
     * Sends the player's saved groups. Each group carries its members as plain UUIDs and a
     * formation written through writeSettings.
     */
    private record GroupPacket(int id, List<Group> groups) {
        static void encode(GroupPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.m_130130_(packet.groups.size());
            for (Group group : packet.groups) {
                buffer.m_130077_(group.id());
                buffer.m_130072_(group.name(), 64);
                buffer.m_130072_(group.type(), 256);
                buffer.m_130130_(group.members().size());
                group.members().forEach(buffer::m_130077_);
                writeSettings(buffer, group.formation());
            }
        }

        static GroupPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            // Group and member counts are bounded by HeadquartersGroupsData.MAX_GROUPS and
            // MAX_MEMBERS.
            int count = count(buffer, HeadquartersGroupsData.MAX_GROUPS);
            List<Group> groups = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                UUID groupId = buffer.m_130259_();
                String name = buffer.m_130136_(64);
                String type = buffer.m_130136_(256);
                int members = count(buffer, HeadquartersGroupsData.MAX_MEMBERS);
                List<UUID> ids = new ArrayList<>();
                for (int j = 0; j < members; j++) {
                    ids.add(buffer.m_130259_());
                }
                groups.add(new Group(groupId, name, type, ids, readSettings(buffer)));
            }
            return new GroupPacket(id, groups);
        }

        static void handle(GroupPacket packet, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HeadquartersClientState.acceptGroups(packet.id, packet.groups));
            context.get().setPacketHandled(true);
        }
    }

    /**
     * The client helpers use these action numbers: 0 request, 1 create, 2 rename, 3 delete, 4 add
     * units and 5 remove units.
     */
    private record GroupActionPacket(int id, int action, UUID group, String name, List<UUID> units) {
        static void encode(GroupActionPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.writeByte(packet.action);
            buffer.writeBoolean(packet.group != null);
            if (packet.group != null) {
                buffer.m_130077_(packet.group);
            }
            // A null name is written as an empty string, so decode always returns a non-null name
            // of at most 64 characters.
            buffer.m_130072_(packet.name == null ? "" : packet.name, 64);
            buffer.m_130130_(packet.units.size());
            packet.units.forEach(buffer::m_130077_);
        }

        static GroupActionPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            int action = buffer.readUnsignedByte();
            UUID group = buffer.readBoolean() ? buffer.m_130259_() : null;
            String name = buffer.m_130136_(64);
            int count = count(buffer, HeadquartersData.MAX_SELECTION);
            List<UUID> units = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                units.add(buffer.m_130259_());
            }
            return new GroupActionPacket(id, action, group, name, units);
        }

        static void handle(GroupActionPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context current = context.get();
            if (current.getSender() != null) {
                HeadquartersServer.groupAction(current.getSender(), packet.id, packet.action, packet.group,
                        packet.name, packet.units);
            }
            current.setPacketHandled(true);
        }
    }

    /**
     * Same layout as ReserveResultPacket, delivered to acceptGroupResult instead.
     */
    private record GroupResultPacket(int id, int action, UUID group, boolean success, String message) {
        static void encode(GroupResultPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.writeByte(packet.action);
            buffer.writeBoolean(packet.group != null);
            if (packet.group != null) {
                buffer.m_130077_(packet.group);
            }
            buffer.writeBoolean(packet.success);
            buffer.m_130072_(packet.message, 512);
        }

        static GroupResultPacket decode(FriendlyByteBuf buffer) {
            return new GroupResultPacket(buffer.m_130242_(), buffer.readUnsignedByte(),
                    buffer.readBoolean() ? buffer.m_130259_() : null, buffer.readBoolean(), buffer.m_130136_(512));
        }

        static void handle(GroupResultPacket packet, Supplier<NetworkEvent.Context> context) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> HeadquartersClientState.acceptGroupResult(packet.id, packet.action, packet.group,
                            packet.success, packet.message));
            context.get().setPacketHandled(true);
        }
    }

    /**
     * Uses a boolean attack flag instead of a mode byte. The target entity is written last, behind
     * a presence flag.
     */
    private record FormationPacket(int id, boolean attack, Vec3 center, float yaw, Settings settings, List<UUID> units,
            UUID targetEntity) {
        static void encode(FormationPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.writeBoolean(packet.attack);
            buffer.writeDouble(packet.center.f_82479_);
            buffer.writeDouble(packet.center.f_82480_);
            buffer.writeDouble(packet.center.f_82481_);
            buffer.writeFloat(packet.yaw);
            writeSettings(buffer, packet.settings);
            buffer.m_130130_(packet.units.size());
            packet.units.forEach(buffer::m_130077_);
            writeUuid(buffer, packet.targetEntity);
        }

        static FormationPacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            boolean attack = buffer.readBoolean();
            // The centre components are read in the order encode wrote them and are passed to
            // HeadquartersServer.formationCommand without a finiteness check here.
            Vec3 center = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            float yaw = buffer.readFloat();
            Settings settings = readSettings(buffer);
            int count = count(buffer, HeadquartersData.MAX_SELECTION);
            List<UUID> units = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                units.add(buffer.m_130259_());
            }
            return new FormationPacket(id, attack, center, yaw, settings, units, readUuid(buffer));
        }

        static void handle(FormationPacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context current = context.get();
            if (current.getSender() != null) {
                HeadquartersServer.formationCommand(current.getSender(), packet.id, packet.attack, packet.center,
                        packet.yaw, packet.settings, packet.units, packet.targetEntity);
            }
            current.setPacketHandled(true);
        }
    }

    /**
     * group is written without a presence flag, so this wire format has no null case for it,
     * unlike the optional UUIDs in the other packets.
     */
    private record FormationSavePacket(int id, UUID group, Settings settings, List<UUID> units) {
        static void encode(FormationSavePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130130_(packet.id);
            buffer.m_130077_(packet.group);
            writeSettings(buffer, packet.settings);
            buffer.m_130130_(packet.units.size());
            packet.units.forEach(buffer::m_130077_);
        }

        static FormationSavePacket decode(FriendlyByteBuf buffer) {
            int id = buffer.m_130242_();
            UUID group = buffer.m_130259_();
            Settings settings = readSettings(buffer);
            int count = count(buffer, HeadquartersData.MAX_SELECTION);
            List<UUID> units = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                units.add(buffer.m_130259_());
            }
            return new FormationSavePacket(id, group, settings, units);
        }

        static void handle(FormationSavePacket packet, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context current = context.get();
            if (current.getSender() != null) {
                HeadquartersServer.saveFormation(current.getSender(), packet.id, packet.group, packet.settings,
                        packet.units);
            }
            current.setPacketHandled(true);
        }
    }

    /**
     * Sends the group list to one player, who receives it through
     * HeadquartersClientState.acceptGroups.
     */
    public static void sendGroups(ServerPlayer player, int id, List<Group> groups) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new GroupPacket(id, groups));
    }

    /**
     * Reports the outcome of a group action to one player, echoing the action number and group id.
     */
    public static void groupResult(ServerPlayer player, int id, int action, UUID group, boolean success,
            String message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GroupResultPacket(id, action, group, success, message));
    }

    public static void requestGroups(int id) {
        // Action 0 with no group, an empty name and no units.
        CHANNEL.sendToServer(new GroupActionPacket(id, 0, null, "", List.of()));
    }

    public static void createGroup(int id, List<UUID> units) {
        // Action 1 has no group id and only the selected units.
        CHANNEL.sendToServer(new GroupActionPacket(id, 1, null, "",
                units.stream().limit(HeadquartersData.MAX_SELECTION).toList()));
    }

    public static void renameGroup(int id, UUID group, String name) {
        // Action 2 sends the new name. A name longer than 64 characters exceeds the limit decode
        // reads with.
        CHANNEL.sendToServer(new GroupActionPacket(id, 2, group, name, List.of()));
    }

    public static void deleteGroup(int id, UUID group) {
        // Action 3 needs only the group id.
        CHANNEL.sendToServer(new GroupActionPacket(id, 3, group, "", List.of()));
    }

    public static void addToGroup(int id, UUID group, List<UUID> units) {
        // Action 4 sends the group and the units to add, cut to MAX_SELECTION.
        CHANNEL.sendToServer(new GroupActionPacket(id, 4, group, "",
                units.stream().limit(HeadquartersData.MAX_SELECTION).toList()));
    }

    public static void removeFromGroup(int id, UUID group, List<UUID> units) {
        // Action 5 mirrors addToGroup with the units to remove.
        CHANNEL.sendToServer(new GroupActionPacket(id, 5, group, "",
                units.stream().limit(HeadquartersData.MAX_SELECTION).toList()));
    }

    public static void formationCommand(int id, boolean attack, Vec3 center, float yaw, Settings settings,
            List<UUID> units) {
        // Overload without an entity target; it sends null, which writeUuid encodes as a cleared
        // flag.
        formationCommand(id, attack, center, yaw, settings, units, null);
    }

    public static void formationCommand(int id, boolean attack, Vec3 center, float yaw, Settings settings,
            List<UUID> units, UUID targetEntity) {
        // The unit list is cut to MAX_SELECTION so the server-side count check does not reject it.
        CHANNEL.sendToServer(new FormationPacket(id, attack, center, yaw, settings,
                units.stream().limit(HeadquartersData.MAX_SELECTION).toList(), targetEntity));
    }

    public static void saveFormation(int id, UUID group, Settings settings, List<UUID> units) {
        // The same cut applies to the units whose formation is saved for the group.
        CHANNEL.sendToServer(new FormationSavePacket(id, group, settings,
                units.stream().limit(HeadquartersData.MAX_SELECTION).toList()));
    }

    /**
     * Reads one value with m_130242_ and rejects anything below zero or above maximum by throwing,
     * which aborts decoding of the whole packet. For example, with a maximum of 4096, 5000 throws
     * and 0 yields an empty list. It also serves as a bounded read for non-count values such as
     * widths, steps and heights.
     */
    private static int count(FriendlyByteBuf buffer, int maximum) {
        int count = buffer.m_130242_();
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Invalid headquarters packet count");
        }
        return count;
    }

    private static void writeSettings(FriendlyByteBuf buffer, Settings settings) {
        // Null settings fall back to HeadquartersFormation.DEFAULT, so every message that uses
        // this method always carries a complete formation.
        Settings current = settings == null ? HeadquartersFormation.DEFAULT : settings;
        buffer.m_130068_(current.shape());
        // Columns take one byte and readSettings reads it unsigned, so only column counts of 0 to
        // 255 round-trip unchanged.
        buffer.writeByte(current.columns());
        buffer.m_130068_(current.spacing());
    }

    /**
     * A boolean flag precedes the UUID, and readUuid reads the UUID only when that flag is true.
     */
    private static void writeUuid(FriendlyByteBuf buffer, UUID value) {
        buffer.writeBoolean(value != null);
        if (value != null) {
            buffer.m_130077_(value);
        }
    }

    private static UUID readUuid(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }

    /**
     * Writes a presence flag and, when the vector is non-null, its three components in the order
     * the Vec3 constructor in readVec takes them.
     */
    private static void writeVec(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeBoolean(value != null);
        if (value != null) {
            buffer.writeDouble(value.f_82479_);
            buffer.writeDouble(value.f_82480_);
            buffer.writeDouble(value.f_82481_);
        }
    }

    private static Vec3 readVec(FriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        Vec3 value = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // A vector with any non-finite component becomes null instead of failing the packet,
        // unlike the terrain and ship checks, which throw.
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_) ? value : null;
    }

    private static Settings readSettings(FriendlyByteBuf buffer) {
        // The arguments are read left to right, matching writeSettings: shape, then the columns
        // byte, then spacing.
        return new Settings(buffer.m_130066_(HeadquartersFormation.Shape.class), buffer.readUnsignedByte(),
                buffer.m_130066_(Spacing.class));
    }

    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private HeadquartersNetwork() {
    }
}
