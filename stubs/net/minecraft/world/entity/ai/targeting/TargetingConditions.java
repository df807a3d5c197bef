// Stand-in for Minecraft's TargetingConditions (the game cannot be had here).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

// Whether one entity may pick another as a combat target: alive, selector, attackable,
// within range and in sight.
public class TargetingConditions {
    public static final TargetingConditions DEFAULT = forCombat();

    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private Predicate<LivingEntity> selector;

    public static TargetingConditions forCombat() {
        return new TargetingConditions();
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions ignoreLineOfSight() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions selector(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !target.canBeSeenByAnyone()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (attacker == null) return target.canBeSeenAsEnemy();
        // The game also refuses allies and scales the range by the target's visibility, with a
        // 2-block minimum; this stub does neither.
        if (!attacker.canAttack(target)) return false;
        if (range > 0.0 && attacker.distanceToSqr(target) > range * range) return false;
        return !checkLineOfSight || !(attacker instanceof Mob mob) || mob.getSensing().hasLineOfSight(target);
    }
}
