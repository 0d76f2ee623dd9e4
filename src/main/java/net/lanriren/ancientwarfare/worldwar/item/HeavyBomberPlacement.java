/*
 * Places a heavy bomber from an item use, either on the ground or on a ship deck found through
 * WorldWarVsCompat. place checks rights, builds the entity with the stack's GunData and measures
 * the clicked surface. It then tries spots in square rings outward until height, rights, wheel
 * support and check all pass. surface feeds both the search and undercarriageSupported, and every
 * failure goes through refuse.
 */
package net.lanriren.ancientwarfare.worldwar.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.compat.AircraftDeckPoint;
import net.lanriren.ancientwarfare.worldwar.compat.WorldWarVsCompat;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyBomberEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HeavyBomberPlacement {
    private static final Logger LOG = LoggerFactory.getLogger("aw_addon");
    /**
     * Number of rings searched around the clicked block; 3 covers a 7 by 7 area of 49 spots.
     */
    private static final int SEARCH_RADIUS = 3;
    /**
     * Largest height gap tolerated, in blocks, between the clicked surface and a candidate spot,
     * and between a candidate and each wheel.
     */
    private static final double MAX_SURFACE_STEP = 0.35D;

    private HeavyBomberPlacement() {
    }

    static InteractionResult place(UseOnContext context) {
        // On the client refuse just returns FAIL silently, so all placement work runs on the
        // server.
        if (!(context.m_43725_() instanceof ServerLevel level)) {
            return refuse(context, "placement.aw_addon.heavy_bomber.spawn_failed");
        }
        ItemStack stack = context.m_43722_();
        if (stack.m_41619_()) return refuse(context, "placement.aw_addon.heavy_bomber.empty");
        // Refuses spectators, and players without rights at the clicked block or the block above
        // it, before any entity is built.
        if (context.m_43723_() != null
                && (context.m_43723_().m_5833_()
                || !level.m_7966_(context.m_43723_(), context.m_8083_())
                || !context.m_43723_().m_36204_(context.m_8083_().m_7494_(), Direction.UP, stack))) {
            return refuse(context, "placement.aw_addon.heavy_bomber.permission");
        }
        HeavyBomberEntity plane = WorldWarContent.HEAVY_BOMBER_ENTITY.get().m_20615_(level);
        if (plane == null) return refuse(context, "placement.aw_addon.heavy_bomber.create_failed");
        if (stack.m_41782_() && stack.m_41783_().m_128441_("GunData")) {
            plane.loadGunData(stack.m_41783_().m_128469_("GunData"));
        }
        plane.resetGroundState();

        BlockPos clicked = context.m_8083_();
        // Null when no collision box covers the block center, when the block holds fluid, when its
        // chunk is not loaded, or when it is outside build height.
        Double clickedSurface = surface(
                level, clicked.m_123341_() + 0.5D, clicked.m_123342_(), clicked.m_123343_() + 0.5D);
        if (clickedSurface == null) {
            return refuse(context, "placement.aw_addon.heavy_bomber.support");
        }
        Vec3 local = new Vec3(clicked.m_123341_() + 0.5D, clickedSurface, clicked.m_123343_() + 0.5D);
        Vec3 center = WorldWarVsCompat.shipAwareBlockPosition(level, clicked, local);
        // The block counts as on a ship when the ship-aware transform moves the point by more than
        // 0.0001 blocks.
        boolean onShip = center.m_82557_(local) > 1.0E-8D;
        // The deck found here, with a loose 0.75 tolerance, sets the ship id that every candidate
        // must share.
        AircraftDeckPoint clickedDeck = onShip
                ? WorldWarVsCompat.findAircraftDeck(level, center.f_82479_, center.f_82480_,
                center.f_82481_, 0.75D, 0.75D).orElse(null)
                : null;
        if (onShip && clickedDeck == null) {
            return refuse(context, "placement.aw_addon.heavy_bomber.support");
        }
        // This key is kept when the clicked spot is skipped by the deck or height filters. Only
        // failures at radius 0 overwrite it, so a refusal always explains the clicked spot.
        String reason = "placement.aw_addon.heavy_bomber.space";
        for (int radius = 0; radius <= SEARCH_RADIUS; radius++) for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                // Past radius 0 only the ring's edge is visited, for example 8 cells at radius 1
                // and 24 at radius 3, so nearer spots are tried first.
                if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                double x = center.f_82479_ + dx;
                double z = center.f_82481_ + dz;
                AircraftDeckPoint deck = clickedDeck == null ? null
                        : WorldWarVsCompat.findAircraftDeck(level, x, center.f_82480_, z,
                        MAX_SURFACE_STEP, MAX_SURFACE_STEP)
                        .orElse(null);
                if (clickedDeck != null
                        && (deck == null || deck.shipId() != clickedDeck.shipId())) continue;
                Double y = deck == null
                        ? surface(level, x, clicked.m_123342_(), z) : Double.valueOf(deck.worldPos().f_82480_);
                // For example, with the center at 65.0 and a bottom slab beside it at 64.5, the
                // 0.5 step exceeds 0.35, so that spot is skipped.
                if (y == null || Math.abs(y - center.f_82480_) > MAX_SURFACE_STEP) continue;
                if (deck != null) {
                    x = deck.worldPos().f_82479_;
                    z = deck.worldPos().f_82481_;
                }
                BlockPos at = BlockPos.m_274561_(x, y, z);
                // The 0.0001 nudge makes a deck top at exactly y 70.0 resolve to support block 69
                // instead of the air block above it.
                BlockPos support = deck == null
                        ? BlockPos.m_274561_(x, clicked.m_123342_(), z)
                        : BlockPos.m_274561_(deck.localPos().f_82479_,
                        deck.localPos().f_82480_ - 0.0001D, deck.localPos().f_82481_);
                // Each ring spot is a different block, so rights are checked again there and at
                // its support.
                if (context.m_43723_() != null
                        && (!level.m_7966_(context.m_43723_(), at)
                        || !level.m_7966_(context.m_43723_(), support)
                        || !context.m_43723_().m_36204_(support.m_7494_(), Direction.UP, stack))) {
                    if (radius == 0) reason = "placement.aw_addon.heavy_bomber.permission";
                    continue;
                }
                // The position and the player's yaw must be set before the bounding box and the
                // wheel offsets are read.
                plane.m_7678_(x, y, z, context.m_7074_(), 0.0F);
                plane.m_6034_(x, y, z);
                // Only ground spots check wheels; deck spots rely on the deck clearance test in
                // check.
                if (deck == null && !undercarriageSupported(
                        level, x, y, z, clicked.m_123342_(), plane.m_146908_())) {
                    if (radius == 0) reason = "placement.aw_addon.heavy_bomber.support";
                    continue;
                }
                AABB bounds = plane.m_20191_();
                String failure = check(level, plane, bounds, context, deck);
                if (failure == null) {
                    if (!level.m_7967_(plane)) {
                        return refuse(context, "placement.aw_addon.heavy_bomber.spawn_failed");
                    }
                    plane.m_6853_(true);
                    // Creative players keep the item; when there is no player, the item is
                    // consumed.
                    if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) {
                        stack.m_41774_(1);
                    }
                    LOG.info("[heavy bomber] placed {} at {} yaw {}",
                            plane.m_20148_(), plane.m_20182_(), plane.m_146908_());
                    return InteractionResult.CONSUME;
                }
                if (radius == 0) reason = failure;
            }
        return refuse(context, reason);
    }

    /**
     * Returns the first failing translation key, or null if all pass. The tests run in this order:
     * world border and build height, loaded chunks, liquid, block collisions, other entities, then
     * deck clearance.
     */
    private static String check(
            ServerLevel level, HeavyBomberEntity plane, AABB bounds,
            UseOnContext context, AircraftDeckPoint deck) {
        if (!level.m_6857_().m_61935_(bounds)
                || bounds.f_82289_ < level.m_141937_()
                || bounds.f_82292_ > level.m_151558_()) {
            return "placement.aw_addon.heavy_bomber.border";
        }
        // Every chunk the box overlaps must be loaded. The shift floors negative values, for
        // example minX -3.2 floors to -4, and -4 >> 4 is chunk -1.
        for (int x = Mth.m_14107_(bounds.f_82288_) >> 4;
             x <= Mth.m_14107_(bounds.f_82291_) >> 4; x++) {
            for (int z = Mth.m_14107_(bounds.f_82290_) >> 4;
                 z <= Mth.m_14107_(bounds.f_82293_) >> 4; z++) {
                if (level.m_7726_().m_7131_(x, z) == null) {
                    return "placement.aw_addon.heavy_bomber.unloaded";
                }
            }
        }
        if (level.m_46855_(bounds)) {
            return "placement.aw_addon.heavy_bomber.water";
        }
        if (!level.m_45756_(plane, bounds)) {
            return "placement.aw_addon.heavy_bomber.space";
        }
        // Pickable entities that are not spectators block the spot, except the placing player.
        if (!level.m_6249_(plane, bounds, entity -> entity != context.m_43723_()
                && !entity.m_5833_() && entity.m_6087_()).isEmpty()) {
            return "placement.aw_addon.heavy_bomber.occupied";
        }
        // The half sizes are doubled so the full airframe footprint is tested at the plane's yaw.
        if (deck != null && !WorldWarVsCompat.isAircraftDeckClear(
                level, deck, plane.airframeHalfWidth() * 2.0D,
                plane.airframeHeight(), plane.airframeHalfLength() * 2.0D,
                plane.m_146908_())) {
            return "placement.aw_addon.heavy_bomber.space";
        }
        return null;
    }

    /**
     * Each wheel offset for the yaw is added to x and z. If any wheel has no surface within
     * MAX_SURFACE_STEP of y, read at the floor row, the spot is rejected.
     */
    private static boolean undercarriageSupported(
            ServerLevel level, double x, double y, double z,
            int floor, float yaw) {
        for (double[] wheel : HeavyBomberParkingGeometry.wheelOffsets(yaw)) {
            Double top = surface(level, x + wheel[0], floor, z + wheel[1]);
            if (top == null || Math.abs(top - y) > MAX_SURFACE_STEP) return false;
        }
        return true;
    }

    /**
     * Returns the absolute top of the highest collision box in the floor-row block that
     * supportsPoint accepts for the point; for example, a bottom slab at y 64 gives 64.5. If top
     * is still negative infinity at the end, there is no support and null is returned.
     */
    private static Double surface(
            ServerLevel level, double x, int floor, double z) {
        BlockPos support = BlockPos.m_274561_(x, floor, z);
        if (support.m_123342_() < level.m_141937_()
                || support.m_123342_() >= level.m_151558_()) return null;
        LevelChunk chunk = level.m_7726_()
                .m_7131_(support.m_123341_() >> 4, support.m_123343_() >> 4);
        if (chunk == null) return null;
        BlockState state = chunk.m_8055_(support);
        if (!state.m_60819_().m_76178_()) return null;
        VoxelShape shape = state.m_60812_(level, support);
        double top = Double.NEGATIVE_INFINITY;
        for (AABB box : shape.m_83299_()) {
            if (HeavyBomberParkingGeometry.supportsPoint(
                    x - support.m_123341_(), z - support.m_123343_(),
                    box.f_82288_, box.f_82290_, box.f_82291_, box.f_82293_)) {
                top = Math.max(top, box.f_82292_);
            }
        }
        return Double.isFinite(top) ? support.m_123342_() + top : null;
    }

    /**
     * Always returns FAIL; on the server it also logs the key and shows its translation on the
     * player's action bar.
     */
    static InteractionResult refuse(UseOnContext context, String reason) {
        if (!context.m_43725_().f_46443_) {
            LOG.info("[heavy bomber] placement refused at {}: {}", context.m_8083_(), reason);
            if (context.m_43723_() != null) {
                context.m_43723_().m_5661_(Component.m_237115_(reason), true);
            }
        }
        return InteractionResult.FAIL;
    }
}
