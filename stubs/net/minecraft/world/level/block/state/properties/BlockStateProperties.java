// Stand-in for Minecraft (host): BlockStateProperties, only the members the mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class BlockStateProperties {
    /** HORIZONTAL_FACING: north, south, west, east. */
    public static final DirectionProperty f_61374_ = DirectionProperty.m_61546_("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
}
