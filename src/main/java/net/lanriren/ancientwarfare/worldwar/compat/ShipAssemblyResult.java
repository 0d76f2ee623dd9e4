package net.lanriren.ancientwarfare.worldwar.compat;

import net.minecraft.core.BlockPos;

/** Result of assembling a ship; corePos is where the move put the core block. */
public record ShipAssemblyResult(boolean success, int blocks, String message, BlockPos corePos) {
    public static ShipAssemblyResult ok(int blocks, String message, BlockPos corePos) {
        return new ShipAssemblyResult(true, blocks, message, corePos);
    }

    /**
     * A failed result always reports zero blocks.
     */
    public static ShipAssemblyResult failed(String message) {
        return new ShipAssemblyResult(false, 0, message, null);
    }
}
