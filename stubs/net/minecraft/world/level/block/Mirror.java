// Stand-in for Minecraft (host): Mirror, only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** Mirroring across the X axis (LEFT_RIGHT flips north/south) or Z axis (FRONT_BACK flips east/west). */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** getRotation: the turn that mirrors a direction. */
    public Rotation m_54846_(Direction direction) {
        Direction.Axis axis = direction.m_122434_();
        boolean flips = (this == LEFT_RIGHT && axis == Direction.Axis.Z) || (this == FRONT_BACK && axis == Direction.Axis.X);
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
