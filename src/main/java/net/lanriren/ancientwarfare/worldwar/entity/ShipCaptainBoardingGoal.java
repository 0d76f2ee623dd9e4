/*
 * Steers a ship captain to the nearest free ship helm seat and seats it there. The start check
 * first filters on the captain's own state. It then scans for seats on a throttled schedule and
 * keeps the closest one in mount. The continue check keeps the goal running while that seat is
 * still empty, its helm still resolves and the approach is under 400 ticks. Each tick either
 * boards up close, boards from a little further off with line of sight, or paths toward the seat
 * again.
 */
package net.lanriren.ancientwarfare.worldwar.entity;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.lanriren.ancientwarfare.worldwar.headquarters.HeadquartersOrders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ShipCaptainBoardingGoal extends Goal {

    private static final Logger LOG = LoggerFactory.getLogger("aw_addon");

    /** Counts down the calls skipped between two logged diagnostics. */
    private static int diagCooldown;

    /**
     * Distances in blocks. The tick compares their squares with a squared distance, so 4 becomes
     * 16 and 7 becomes 49.
     */
    private static final double SEARCH_RANGE = 48.0D;
    private static final double BOARD_RANGE = 4.0D;
    private static final double CLIMB_ABOARD_RANGE = 7.0D;

    private final ShipCaptainEntity captain;
    private ShipHelmSeatVehicle mount;
    private int searchDelay;
    private int approachTicks;
    private int repathTicks;

    ShipCaptainBoardingGoal(ShipCaptainEntity captain) {
        this.captain = captain;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Shared by the start and continue checks, so a captain that gains an order, is paused or
     * starts riding ends the goal on the next check.
     */
    private boolean eligible() {
        return captain.m_6084_()
                && captain.getOwner().isPresent()
                && !captain.m_20159_()
                && !captain.isGuiInteractionPaused()
                && !HeadquartersOrders.hasOrder(captain);
    }

    /** Throttled diagnostic log. */
    private static void diag(String reason, Object... args) {
        // Post-decrement: from 20, the next 20 calls return early and the 21st logs and resets,
        // giving one message per 21 calls. The counter is static, so every captain shares it.
        if (diagCooldown-- > 0) {
            return;
        }
        diagCooldown = 20;
        LOG.info("[ship captain] " + reason, args);
    }

    @Override
    public boolean m_8036_() {
        if (!eligible()) {
            // Only log for a living captain that is on foot.
            if (captain.m_6084_() && !captain.m_20159_()) {
                diag("cannot take the wheel: owner={} paused={} order={}",
                        captain.getOwner().isPresent(), captain.isGuiInteractionPaused(),
                        HeadquartersOrders.hasOrder(captain));
            }
            return false;
        }
        // The countdown only advances on eligible calls. After a scan, the next 20 calls return
        // false and the 21st scans again.
        if (searchDelay > 0) {
            searchDelay--;
            return false;
        }
        searchDelay = 20;
        // Searches a box grown 48 blocks each way for seats with no passengers, a resolvable helm
        // and an operator check that accepts this captain, then keeps the nearest.
        mount = captain.m_9236_().m_6443_(
                        ShipHelmSeatVehicle.class,
                        captain.m_20191_().m_82400_(SEARCH_RANGE),
                        candidate -> candidate.m_20197_().isEmpty()
                                && candidate.resolveHelm() != null
                                && candidate.canBeOperatedBy(captain))
                .stream()
                .sorted(Comparator.comparingDouble(captain::m_20280_))
                .findFirst()
                .orElse(null);
        if (mount == null) {
            diag("no free ship core within {} blocks", (int) SEARCH_RANGE);
            return false;
        }
        diag("heading for the wheel at {}", mount.m_20183_());
        // Zeroing repathTicks makes the first tick request a path at once. approachTicks restarts
        // the 400-tick limit.
        repathTicks = 0;
        approachTicks = 0;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return eligible()
                && mount != null
                && mount.m_6084_()
                && mount.m_20197_().isEmpty()
                && mount.resolveHelm() != null
                && approachTicks < 400;
    }

    boolean hasDeploymentTarget() {
        // Stricter than the continue check: the seat must also still accept this captain as
        // operator.
        return m_8045_() && mount.canBeOperatedBy(captain);
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (mount == null) {
            return;
        }
        approachTicks++;
        captain.m_21563_().m_148051_(mount);
        double distanceSq = captain.m_20280_(mount);
        // Inside 16 squared blocks, a refused boarding returns without repathing, so the captain
        // waits by the wheel. The refusal is logged at approach ticks 1, 101, 201 and 301.
        if (distanceSq <= (BOARD_RANGE * BOARD_RANGE)) {
            if (mount.beginOperation(captain)) {
                captain.setSiegeWeapon(mount);
                diag("took the wheel at distance {}", String.format("%.1f", Math.sqrt(distanceSq)));
            } else if (approachTicks % 100 == 1) {
                diag("boarding refused; standing at the wheel to helm the ship");
            }
            return;
        }
        // Close and in line of sight: mount up from here instead of pathing further.
        if (distanceSq <= (CLIMB_ABOARD_RANGE * CLIMB_ABOARD_RANGE) && captain.m_142582_(mount)) {
            if (mount.beginOperation(captain)) {
                captain.setSiegeWeapon(mount);
            }
            if (approachTicks % 100 == 1) {
                diag("climbed aboard at distance {}", String.format("%.1f", Math.sqrt(distanceSq)));
            }
            return;
        }
        // From 0 the pre-decrement gives -1, so pathing starts immediately and then repeats every
        // 12 ticks while out of range.
        if (--repathTicks <= 0) {
            repathTicks = 12;
            Vec3 point = mount.m_20182_();
            captain.m_21573_().m_26519_(point.f_82479_, point.f_82480_, point.f_82481_, 1.0D);
        }
    }

    @Override
    public void m_8041_() {
        captain.m_21573_().m_26573_();
        // With mount cleared, the tick returns early and the continue check fails until a new scan
        // finds a seat.
        mount = null;
    }
}
