// Stand-in for Forge (host): FMLCommonSetupEvent, posted on each mod bus after the registries are filled.
package net.minecraftforge.fml.event.lifecycle;

import java.util.List;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(List<Runnable> queue) {
        super(queue);
    }
}
