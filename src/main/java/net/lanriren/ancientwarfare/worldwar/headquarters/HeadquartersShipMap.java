/*
 * Holds limits and immutable records for a headquarters ship map: Shape carries a revision, grid
 * size and per-cell color and height arrays; Ship carries position, orientation floats, revision
 * and an optional Shape.
 */
package net.lanriren.ancientwarfare.worldwar.headquarters;

public final class HeadquartersShipMap {
    public static final int MAX_SHIPS = 64, MAX_SIZE = 128, PIXELS_PER_PACKET = 24576;
    public record Shape(long revision, int width,int depth,int step,int[] colors,int[] heights) {}
    public record Ship(long id,double x,double z,float xx,float xz,float yx,float yz,float zx,float zz,long revision,Shape shape) { public Ship withoutShape() { return new Ship(id,x,z,xx,xz,yx,yz,zx,zz,revision,null); } }
    private HeadquartersShipMap() {}
}
