/*
 * Rotates a heavy bomber's three fixed wheel offsets by its yaw and tests whether a point lies
 * inside a rectangle.
 */
package net.lanriren.ancientwarfare.worldwar.item;

/** 大型轰炸机停放时的轮位偏移计算。 */
public final class HeavyBomberParkingGeometry {
   private HeavyBomberParkingGeometry() {
   }

   /**
    * Returns a fresh array of three {x, z} pairs each call, so callers may change it. Each local
    * (right, forward) offset is rotated by yaw; at 0 degrees the offsets come back unchanged,
    * while at 90 degrees {3.5, 3.3125} becomes about {-3.3125, 3.5}.
    */
   public static double[][] wheelOffsets(float yawDegrees) {
      final double yaw = Math.toRadians(yawDegrees);
      final double rx = Math.cos(yaw);
      final double rz = Math.sin(yaw);
      final double fx = -Math.sin(yaw);
      final double fz = Math.cos(yaw);
      final double[][] offsets = {
         {3.5D, 3.3125D},
         {-3.5D, 3.3125D},
         {0.0D, -7.375D}
      };
      for (double[] offset : offsets) {
         final double right = offset[0];
         final double forward = offset[1];
         offset[0] = rx * right + fx * forward;
         offset[1] = rz * right + fz * forward;
      }
      return offsets;
   }

   public static boolean supportsPoint(double x, double z, double minX,
         double minZ, double maxX, double maxZ) {
      // The bounds are inclusive on all four sides, and NaN or infinite coordinates are rejected.
      return Double.isFinite(x)
         && Double.isFinite(z)
         && x >= minX
         && x <= maxX
         && z >= minZ
         && z <= maxZ;
   }
}
