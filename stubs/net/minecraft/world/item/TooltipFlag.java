// Stand-in for Minecraft (host): TooltipFlag, only the members the mod calls.
package net.minecraft.world.item;

/** Whether a tooltip is built in normal or advanced (F3+H) mode. */
public interface TooltipFlag {
    TooltipFlag f_256752_ = new TooltipFlag() {};
}
