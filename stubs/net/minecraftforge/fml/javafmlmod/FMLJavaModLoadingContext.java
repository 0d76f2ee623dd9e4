// Stand-in for Forge (host): FMLJavaModLoadingContext, the mod being constructed and its mod bus.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private final ModContainer container;

    public FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
    }

    /** The context of the mod whose construction (or event) is running now. */
    public static FMLJavaModLoadingContext get() {
        ModContainer active = ModLoadingContext.get().getActiveContainer();
        if (active == null) {
            throw new IllegalStateException("No mod is being loaded right now");
        }
        return active.javaContext();
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }
}
