// Stand-in for Valkyrien Skies: DimensionParametersResolver, per-dimension physics parameters (gravity).
package org.valkyrienskies.mod.common.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class DimensionParametersResolver {
    public static final DimensionParametersResolver INSTANCE = new DimensionParametersResolver();
    /** VS's default gravity, in blocks per second squared. */
    public static final Vector3dc DEFAULT_GRAVITY = new Vector3d(0.0, -10.0, 0.0);

    private final Map<String, DimensionParameters> dimensionMap = new ConcurrentHashMap<>();

    private DimensionParametersResolver() {
    }

    public Map<String, DimensionParameters> getDimensionMap() {
        return dimensionMap;
    }

    public void registerDimension(String dimensionId) {
        dimensionMap.putIfAbsent(dimensionId, new DimensionParameters(DEFAULT_GRAVITY));
    }

    public static final class DimensionParameters {
        private final Vector3dc gravity;

        public DimensionParameters(Vector3dc gravity) {
            this.gravity = new Vector3d(gravity);
        }

        public Vector3dc getGravity() {
            return gravity;
        }
    }
}
