// Stand-in for GeckoLib: GeoEntity, only the members the addon calls.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An entity animated by GeckoLib; the members come from {@link GeoAnimatable}. */
public interface GeoEntity extends GeoAnimatable {
}
