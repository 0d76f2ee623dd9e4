// Stand-in for Forge (host): ForgeSpawnEggItem, a spawn egg whose entity type is supplied lazily (a RegistryObject).
package net.minecraftforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.SpawnEggItem;

public class ForgeSpawnEggItem extends SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public ForgeSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor, Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
    }

    @Override
    protected EntityType<?> getDefaultType() {
        return typeSupplier.get();
    }
}
