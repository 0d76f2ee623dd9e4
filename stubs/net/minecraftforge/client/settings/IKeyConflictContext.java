// Stand-in for Forge (host): IKeyConflictContext, when a key mapping is active and which contexts share keys.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
