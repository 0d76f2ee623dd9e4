// Stand-in for Minecraft (host): FireBlock, only the members the mod calls.
package net.minecraft.world.level.block;

public class FireBlock extends BaseFireBlock {
    public FireBlock(Properties properties) {
        super(properties);
    }
}
