// Stand-in for Forge (host): ModContainer, one loaded mod: id, entry class, mod bus.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModContainer {
    private final String modId;
    private final String displayName;
    private final String version;
    private final Class<?> modClass;
    private final EventBus eventBus;
    private final FMLJavaModLoadingContext javaContext;
    private final List<Class<?>> subscribers = new ArrayList<>();

    public ModContainer(String modId, String displayName, String version, Class<?> modClass) {
        this.modId = modId;
        this.displayName = displayName;
        this.version = version;
        this.modClass = modClass;
        // Forge's ModContainer is abstract and leaves the mod event bus to FMLModContainer, while
        // this stub is a concrete class that builds a bus named after the mod id for every
        // container itself.
        this.eventBus = new EventBus("mod:" + modId);
        this.javaContext = new FMLJavaModLoadingContext(this);
    }

    public String getModId() {
        return modId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVersion() {
        return version;
    }

    public Class<?> getModClass() {
        return modClass;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public FMLJavaModLoadingContext javaContext() {
        return javaContext;
    }

    public List<Class<?>> getSubscribers() {
        return subscribers;
    }

    /** Posts an event on this mod's bus with this mod as the active one, as Forge does. */
    public boolean post(Event event) {
        ModLoadingContext context = ModLoadingContext.get();
        ModContainer previous = context.getActiveContainer();
        context.setActiveContainer(this);
        try {
            return eventBus.post(event);
        } finally {
            context.setActiveContainer(previous);
        }
    }

    @Override
    public String toString() {
        return "Mod[" + modId + "]";
    }
}
