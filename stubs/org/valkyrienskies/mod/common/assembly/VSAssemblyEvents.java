// Stand-in for Valkyrien Skies: VSAssemblyEvents, only the event the addon listens to.
package org.valkyrienskies.mod.common.assembly;

import net.minecraft.server.level.ServerLevel;

import org.valkyrienskies.core.api.event.ListenableEvent;
import org.valkyrienskies.core.api.ships.ServerShip;

public final class VSAssemblyEvents {
    public static final VSAssemblyEvents INSTANCE = new VSAssemblyEvents();

    private final ListenableEvent<OnPasteAfterBlocksAreLoaded> onPasteAfterBlocksAreLoaded = new ListenableEvent<>();

    private VSAssemblyEvents() {
    }

    /** Fired once the blocks of a newly assembled ship are in its shipyard and loaded (the physics tick after assembly). */
    public ListenableEvent<OnPasteAfterBlocksAreLoaded> getOnPasteAfterBlocksAreLoaded() {
        return onPasteAfterBlocksAreLoaded;
    }

    public static final class OnPasteAfterBlocksAreLoaded {
        private final ServerLevel level;
        private final ServerShip newShip;

        public OnPasteAfterBlocksAreLoaded(ServerLevel level, ServerShip newShip) {
            this.level = level;
            this.newShip = newShip;
        }

        public ServerLevel getLevel() { return level; }
        public ServerShip getNewShip() { return newShip; }
    }
}
