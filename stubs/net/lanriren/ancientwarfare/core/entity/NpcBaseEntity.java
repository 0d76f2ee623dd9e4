// Replacement for the required mod ancientwarfare (core): NpcBaseEntity, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.entity;

import java.util.EnumSet;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.lanriren.ancientwarfare.core.common.npc.NpcTargeting;

/** Base of every core NPC: picks targets through findTarget and fights its current target in melee. */
public abstract class NpcBaseEntity extends PathfinderMob {
    protected NpcBaseEntity(EntityType<? extends NpcBaseEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(1, new MeleeGoal());
        this.f_21346_.m_25352_(1, new TargetGoal());
    }

    /** The target this NPC takes on its own when it has none; by default whoever hurt it, if it may be harmed. */
    protected LivingEntity findTarget() {
        LivingEntity attacker = this.m_21188_();
        return attacker != null && NpcTargeting.canHarm(this, attacker) ? attacker : null;
    }

    /** Whether the current target is still one to fight. */
    protected boolean keepsTarget(LivingEntity target) {
        return target != null && target.m_6084_() && NpcTargeting.canHarm(this, target) && this.m_20280_(target) < 48 * 48;
    }

    private final class TargetGoal extends Goal {
        private int delay;

        TargetGoal() {
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            if (keepsTarget(m_5448_()) || --delay > 0) return false;
            delay = 10;
            LivingEntity found = findTarget();
            if (found == null) return false;
            m_6710_(found);
            return true;
        }

        @Override
        public boolean m_8045_() {
            return false;
        }
    }

    private final class MeleeGoal extends Goal {
        private int cooldown;
        private int repath;

        MeleeGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return !m_20159_() && keepsTarget(m_5448_());
        }

        @Override
        public void m_8041_() {
            m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target == null) return;
            m_21563_().m_148051_(target);
            if (cooldown > 0) cooldown--;
            double reach = 2.0 + target.m_20205_() / 2.0;
            if (m_20280_(target) <= reach * reach) {
                m_21573_().m_26573_();
                if (cooldown <= 0) {
                    cooldown = 20;
                    m_7327_(target);
                }
            } else if (--repath <= 0) {
                repath = 10;
                m_21573_().m_5624_(target, 1.0D);
            }
        }
    }
}
