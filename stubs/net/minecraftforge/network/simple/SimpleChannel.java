// Stand-in for Forge (host): SimpleChannel, messages encoded to bytes and decoded and handled on the other side, in-process.
package net.minecraftforge.network.simple;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.StandInServer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private static final Logger LOG = LoggerFactory.getLogger("SimpleChannel");

    private final ResourceLocation name;
    private final String version;
    private final boolean connected;
    private final Map<Integer, Message<?>> byIndex = new LinkedHashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new LinkedHashMap<>();

    public SimpleChannel(ResourceLocation name, String version, boolean connected) {
        this.name = name;
        this.version = version;
        this.connected = connected;
    }

    private record Message<M>(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** Index to message class, in registration order. */
    public Map<Integer, Class<?>> getMessages() {
        Map<Integer, Class<?>> out = new LinkedHashMap<>();
        byIndex.forEach((index, message) -> out.put(index, message.type));
        return Collections.unmodifiableMap(out);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    private synchronized void add(Message<?> message) {
        if (byIndex.containsKey(message.index)) throw new IllegalArgumentException("Duplicate discriminator " + message.index + " on " + name);
        if (byClass.containsKey(message.type)) throw new IllegalArgumentException("Message " + message.type.getName() + " registered twice on " + name);
        if (message.encoder == null || message.decoder == null || message.handler == null) {
            throw new IllegalArgumentException("Message " + message.type.getName() + " needs an encoder, a decoder and a consumer");
        }
        byIndex.put(message.index, message);
        byClass.put(message.type, message);
    }

    /** Client to server: the receiving context's sender is the server's player. */
    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, StandInServer.localPlayer());
    }

    /** Server to the target players (each connected one: the local player). */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer local = StandInServer.localPlayer();
        for (ServerPlayer player : target.players()) {
            // Only the local player has a client in this stub, so every other target player
            // receives nothing, unlike Forge, which sends to each target's connection.
            if (player != null && player == local) deliver(message, target.getDirection(), null);
        }
    }

    /** Encodes the message (discriminator first), decodes it from the bytes and runs its handler. */
    @SuppressWarnings("unchecked")
    private synchronized <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> type = (Message<M>) byClass.get(message.getClass());
        if (type == null) throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        // A channel whose predicates refused its own version drops each message with a warning
        // here, whereas in Forge such a mismatch keeps the two sides from connecting at all.
        if (!connected) {
            LOG.warn("Channel {} refused its own version {}; message dropped", name, version);
            return;
        }
        // Encoding, decoding and the handler all run in this one call on the caller's thread, so
        // the handler has finished before send or sendToServer returns, where Forge delivers later
        // through the network.
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeByte(type.index);
        type.encoder.accept(message, buffer);

        int index = buffer.readUnsignedByte();
        Message<M> received = (Message<M>) byIndex.get(index);
        if (received.direction != null && received.direction != direction) {
            LOG.warn("Message {} on {} arrived going {} but is registered for {}; dropped", received.type.getSimpleName(), name, direction, received.direction);
            return;
        }
        M decoded = received.decoder.apply(buffer);
        if (buffer.unwrap().isReadable()) {
            LOG.warn("Message {} on {} left {} bytes unread", received.type.getSimpleName(), name, buffer.unwrap().readableBytes());
        }
        buffer.unwrap().release();
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        received.handler.accept(decoded, () -> context);
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs through the context's enqueueWork, i.e. on the main thread. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.add(new Message<>(index, type, direction, encoder, decoder, consumer));
        }
    }
}
