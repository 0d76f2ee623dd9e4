// Stand-in for Valkyrien Skies: ShipMountedToDataProvider, a vehicle that tells where on a ship its passenger sits.
package org.valkyrienskies.mod.common.entity;

import net.minecraft.world.entity.Entity;

public interface ShipMountedToDataProvider {
    ShipMountedToData provideShipMountedToData(Entity passenger, Float partialTicks);
}
