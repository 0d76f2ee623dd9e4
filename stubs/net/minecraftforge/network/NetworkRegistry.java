// Stand-in for Forge (host): NetworkRegistry, makes the mod's channels and remembers them.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    /**
     * Both ends of a channel live in this process, so the version handshake is this side's
     * version tested by both predicates; a channel that refuses it is not connected.
     */
    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        for (SimpleChannel existing : CHANNELS) {
            if (existing.getName().equals(name)) throw new IllegalArgumentException("Network channel " + name + " already registered");
        }
        String version = networkProtocolVersion.get();
        boolean accepted = clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
        SimpleChannel channel = new SimpleChannel(name, version, accepted);
        CHANNELS.add(channel);
        return channel;
    }

    public static synchronized List<SimpleChannel> getChannels() {
        return Collections.unmodifiableList(new ArrayList<>(CHANNELS));
    }
}
