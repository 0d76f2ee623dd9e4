// Stand-in for Minecraft (host): EntityDataSerializer, only the members the mod calls.
package net.minecraft.network.syncher;

/** How a synched value is copied (the network side is not built: data stays in process). */
public interface EntityDataSerializer<T> {
    /** copy */
    default T m_7020_(T value) { return value; }

    /** createAccessor */
    default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); }
}
