// Stand-in for Valkyrien Skies: ShipClaim, the square of shipyard chunks that holds one ship's blocks.
package org.valkyrienskies.core.impl.game.ships;

public record ShipClaim(int minChunkX, int minChunkZ) {
    /** Side of a claim in chunks. */
    public static final int SIZE = 256;
    /** Claims per row along x before the next row along z starts. */
    public static final int PER_ROW = 64;
    /** Corner of the shipyard, far from any player-reachable land but inside the world border. */
    public static final int ORIGIN_CHUNK_X = -1_792_000;
    public static final int ORIGIN_CHUNK_Z = 768_000;

    public static ShipClaim ofIndex(int index) {
        return new ShipClaim(ORIGIN_CHUNK_X + (index % PER_ROW) * SIZE, ORIGIN_CHUNK_Z + (index / PER_ROW) * SIZE);
    }

    public static boolean isShipyardChunk(int chunkX, int chunkZ) {
        return chunkX >= ORIGIN_CHUNK_X && chunkX < ORIGIN_CHUNK_X + PER_ROW * SIZE && chunkZ >= ORIGIN_CHUNK_Z;
    }

    public boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= minChunkX && chunkX < minChunkX + SIZE && chunkZ >= minChunkZ && chunkZ < minChunkZ + SIZE;
    }

    public boolean containsBlock(int x, int z) {
        return containsChunk(x >> 4, z >> 4);
    }

    public int minBlockX() { return minChunkX << 4; }
    public int maxBlockX() { return ((minChunkX + SIZE) << 4) - 1; }
    public int minBlockZ() { return minChunkZ << 4; }
    public int maxBlockZ() { return ((minChunkZ + SIZE) << 4) - 1; }
    public int centerBlockX() { return (minChunkX + SIZE / 2) << 4; }
    public int centerBlockZ() { return (minChunkZ + SIZE / 2) << 4; }
}
