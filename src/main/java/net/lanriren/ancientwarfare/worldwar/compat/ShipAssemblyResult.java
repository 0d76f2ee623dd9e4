package net.lanriren.ancientwarfare.worldwar.compat;

/** Result of assembling a ship. */
public record ShipAssemblyResult(boolean success, int blocks, String message) {
    public static ShipAssemblyResult ok(int blocks, String message) {
        return new ShipAssemblyResult(true, blocks, message);
    }

    /**
     * A failed result always reports zero blocks.
     */
    public static ShipAssemblyResult failed(String message) {
        return new ShipAssemblyResult(false, 0, message);
    }
}
