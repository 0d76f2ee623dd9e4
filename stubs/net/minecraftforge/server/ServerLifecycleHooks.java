// Stand-in for Forge (host): ServerLifecycleHooks, the running server.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.StandInServer;

public class ServerLifecycleHooks {
    public static MinecraftServer getCurrentServer() {
        StandInServer server = StandInServer.current();
        return server == null ? null : server.server();
    }
}
