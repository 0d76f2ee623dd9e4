// Stand-in for Valkyrien Skies: ValkyrienSkiesMod, only the members the addon calls.
package org.valkyrienskies.mod.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.valkyrienskies.mod.api_impl.events.VsApiImpl;
import org.valkyrienskies.mod.common.util.GameToPhysicsAdapter;

public final class ValkyrienSkiesMod {
    public static final String MOD_ID = "valkyrienskies";
    private static final VsApiImpl API = new VsApiImpl();
    private static final Map<String, GameToPhysicsAdapter> ADAPTERS = new ConcurrentHashMap<>();

    private ValkyrienSkiesMod() {
    }

    public static VsApiImpl getApi() {
        return API;
    }

    /** The game-to-physics adapter of a dimension (by VS dimension id), created on first use. */
    public static GameToPhysicsAdapter getOrCreateGTPA(String dimensionId) {
        return ADAPTERS.computeIfAbsent(dimensionId, id -> new GameToPhysicsAdapter());
    }

    /** The adapter of a dimension, or null when nothing has asked for one. */
    public static GameToPhysicsAdapter getGTPA(String dimensionId) {
        return ADAPTERS.get(dimensionId);
    }
}
