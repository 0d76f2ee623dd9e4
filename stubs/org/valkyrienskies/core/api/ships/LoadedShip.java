// Stand-in for Valkyrien Skies: LoadedShip, a ship whose blocks are loaded.
package org.valkyrienskies.core.api.ships;

public interface LoadedShip extends Ship {
}
