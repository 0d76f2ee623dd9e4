// Stand-in for Valkyrien Skies: LoadedServerShip, a loaded ship on the server.
package org.valkyrienskies.core.api.ships;

public interface LoadedServerShip extends LoadedShip, ServerShip {
}
