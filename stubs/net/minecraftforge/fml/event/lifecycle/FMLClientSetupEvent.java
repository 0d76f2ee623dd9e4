// Stand-in for Forge (host): FMLClientSetupEvent, posted on each mod bus on the client side after common setup.
package net.minecraftforge.fml.event.lifecycle;

import java.util.List;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(List<Runnable> queue) {
        super(queue);
    }
}
