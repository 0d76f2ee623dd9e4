// Stand-in for Valkyrien Skies: RegisteredListener, the handle of a listener added to an event.
package org.valkyrienskies.core.api.event;

public interface RegisteredListener {
    void unregister();
}
