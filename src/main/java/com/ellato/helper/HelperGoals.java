/*
 * Combat, following, targeting and idle behaviour for a player-owned helper mob, written as goals
 * that the mob's goal selectors poll. The target goals (the owner's attacker, the owner's victim,
 * nearby threats, and the owner while rebellious) set the mob's target. The melee, ranged and mage
 * goals then read that target, together with the helper's stance, combat tactic and weapon kind,
 * to decide whether to run. The melee and mage guards are complementary conditions on tactic and
 * weapon kind, so for one loadout normally only one of them passes, and the ranged goal takes over
 * whenever the main hand holds a ranged weapon. Most goals stand down while the helper is downed,
 * rebellious or busy with an agent errand.
 */
package com.ellato.helper;

import com.ellato.helper.agent.EmilyAgent;
import com.ellato.helper.agent.EmilySpells;
import com.ellato.helper.magic.HelperIronsCompat;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbilities;

/**
 * The behavior AI for HelperEntity, split into small goal classes. They all read the
 * entity's stance, tactic and gear to decide what to do.
 */
final class HelperGoals {

    /**
     * Never instantiated; the class only groups the static goal types and their shared helpers.
     */
    private HelperGoals() {}

    /**
     * Creepers and endermen fail this check, so the Threats predicate never picks them as
     * automatic targets.
     */
    private static boolean avoid(LivingEntity entity) {
        return entity instanceof Creeper || entity instanceof EnderMan;
    }

    /**
     * True for "dummy" targets: armor stands, and anything whose entity type or class name
     * contains "dummy" or "target".
     */
    public static boolean isDummy(LivingEntity entity) {
        // A null entity returns false, so callers can pass the owner's last-hurt mob straight in.
        if (entity == null) return false;
        if (entity instanceof ArmorStand) return true;
        // The registry key is lower-cased with Locale.ROOT so the match does not depend on the
        // server's locale. For example, a key whose path is training_dummy matches on "dummy".
        String type = BuiltInRegistries.ENTITY_TYPE
                .getKey(entity.getType()).toString().toLowerCase(Locale.ROOT);
        String cls = entity.getClass().getName().toLowerCase(Locale.ROOT);
        // The check is a plain substring match on either name, so any type or class whose name
        // merely contains one of these words also counts as a dummy.
        return type.contains("dummy") || cls.contains("dummy")
                || type.contains("target") || cls.contains("target");
    }

    /**
     * Melee combat. Only runs for melee weapons (or the MELEE tactic) while there is a target.
     * Sprints to catch up if the target is far, and holds up a shield from its off hand
     * whenever it can't attack yet.
     */
    static class Melee extends MeleeAttackGoal {
        private final HelperEntity helper;
        /**
         * Game time of the last call that reached super.canUse. It starts at 0 and only moves
         * forward when every earlier guard in canUse passes.
         */
        private long lastCheck;

        Melee(HelperEntity helper) {
            // Speed modifier 1.25. The true flag makes the base goal keep chasing even when the
            // target is out of sight.
            super(helper, 1.25D, true);
            this.helper = helper;
        }

        /**
         * Decides whether this goal handles the fight. It never does while downed or under MAGIC,
         * and ranged weapons go to Ranged. Under AUTO, a staff or any non-melee kind is left to
         * MageCombat. Everything else falls through to true, so MELEE fights with any non-ranged
         * item.
         */
        private boolean shouldMelee() {
            if (helper.isDowned()) return false;
            if (helper.getCombatTactic() == HelperEntity.CombatTactic.MAGIC) return false;
            WeaponKind kind = WeaponKind.of(helper.getMainHandItem(), helper.getOffhandItem());
            if (kind.ranged()) return false;
            if (helper.getCombatTactic() == HelperEntity.CombatTactic.AUTO
                    && (kind == WeaponKind.STAFF || !kind.isMelee())) return false;
            return true;
        }

        @Override
        public boolean canUse() {
            if (!shouldMelee()) return false;
            LivingEntity target = helper.getTarget();
            if (target == null || !target.isAlive() || helper.isTargetIgnored(target)) return false;
            // STAY: solo pelea con lo que tiene al lado (5 bloques).
            if (helper.getStance() == HelperEntity.Stance.STAY && helper.distanceToSqr(target) > 25.0D) return false;
            // Solo consulta super.canUse una vez cada 5 ticks.
            long t = helper.level().getGameTime();
            // Throttles the path search in super.canUse. For example, if the last check was at
            // game time 100, ticks 101 to 104 return false and tick 105 calls super again.
            if (t - lastCheck < 5L) return false;
            lastCheck = t;
            return super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            // Misma guarda que en canUse.
            if (!shouldMelee()) return false;
            LivingEntity target = helper.getTarget();
            if (target == null || !target.isAlive() || helper.isTargetIgnored(target)) return false;
            if (helper.getStance() == HelperEntity.Stance.STAY && helper.distanceToSqr(target) > 25.0D) return false;
            // This path has no throttle, so an ongoing fight ends on the first tick that any guard
            // fails.
            return super.canContinueToUse();
        }

        @Override
        public void tick() {
            LivingEntity target = helper.getTarget();
            if (target != null) {
                double distSqr = helper.distanceToSqr(target);
                // The sprint flag is rewritten every tick, so it switches off as soon as the
                // target comes within 5 blocks.
                helper.setSprinting(distSqr > 25.0D); // sprint when > 5 blocks out
                // Shield handling runs only when the off-hand item can shield-block. This runs
                // before super.tick so the shield is already lowered when the base goal checks for
                // a swing. While no attack is possible, the shield stays raised.
                if (!helper.getOffhandItem().isEmpty()
                        && helper.getOffhandItem().canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
                    if (isTimeToAttack() && canPerformAttack(target)) {
                        if (helper.isUsingItem()) helper.stopUsingItem();
                    } else if (!helper.isUsingItem()) {
                        helper.startUsingItem(InteractionHand.OFF_HAND);
                    }
                }
            }
            super.tick();
        }

        @Override
        public void stop() {
            helper.setSprinting(false);
            // Only a shield-capable item in use is released, so other item uses are not cut short
            // by this goal ending.
            if (helper.isUsingItem() && helper.getUseItem().canPerformAction(ItemAbilities.SHIELD_BLOCK)) {
                helper.stopUsingItem();
            }
            super.stop();
        }

        @Override
        protected boolean canPerformAttack(LivingEntity enemy) {
            if (!isTimeToAttack()) return false;
            WeaponKind kind = WeaponKind.of(helper.getMainHandItem(), helper.getOffhandItem());
            // Reach is twice the helper's width plus the enemy's width, and spears and heavy
            // weapons get extra reach. For a helper and an enemy both 0.6 wide: plain reach is 1.8
            // (3.24 squared), heavy is 2.8 (7.84), and spear is 3.6 (12.96).
            double reach = helper.getBbWidth() * 2.0F + enemy.getBbWidth();
            if (kind == WeaponKind.SPEAR) reach += 1.8D;
            else if (kind == WeaponKind.HEAVY) reach += 1.0D;
            // Line of sight is also required, so the helper does not swing through walls even when
            // the target is in range.
            return helper.distanceToSqr(enemy) <= reach * reach && helper.getSensing().hasLineOfSight(enemy);
        }

        // Swing interval derived from the attack speed attribute (swings per second).
        @Override
        protected int getAttackInterval() {
            // Interval in ticks is 20 divided by attack speed, rounded, never below 4. For
            // example, speed 1.6 gives 20/1.6 = 12.5, which rounds to 13. Speed 4 gives 5 ticks.
            // Speeds above 5 hit the 4-tick floor.
            double speed = helper.getAttributeValue(Attributes.ATTACK_SPEED);
            if (speed <= 0.1D) speed = 4.0D; // fallback when the attribute is unset or too low
            // The 0.5 lower bound caps the interval at 40 ticks for speeds between 0.1 and 0.5.
            // The result then goes through adjustedTickDelay so it matches the goal's update rate.
            int ticks = Math.max(4, (int) Math.round(20.0D / Math.max(0.5D, speed)));
            return this.adjustedTickDelay(ticks);
        }
    }

    /**
     * Follows the owner unless told to STAY. Starts walking once the owner is more than
     * 6 blocks away, sprints if more than 10, and stops again within 3 blocks.
     */
    static class FollowOwner extends Goal {
        private final HelperEntity helper;
        /**
         * Cached in canUse and cleared in stop; start, tick and speed rely on it being non-null
         * while the goal runs.
         */
        private ServerPlayer owner;

        FollowOwner(HelperEntity helper) {
            this.helper = helper;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (helper.isDowned() || helper.isRebellious() || helper.getStance() == HelperEntity.Stance.STAY) return false;
            // Don't tail the owner while the agent has the helper doing an errand.
            if (helper.agent().isBusy()) return false;
            ServerPlayer o = helper.getOwner();
            // The owner must be in the same level and not spectating; distances across dimensions
            // would be meaningless.
            if (o == null || o.level() != helper.level() || o.isSpectator()) return false;
            // 36 is 6 squared. Together with the 3-block stop in canContinueToUse, this gives
            // hysteresis: the helper starts walking beyond 6 blocks and keeps walking until it is
            // within 3.
            if (helper.distanceToSqr(o) < 6.0D * 6.0D) return false; // close enough
            owner = o;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // A finished path also ends the goal. If the owner is still over 6 blocks away, canUse
            // starts it again with a fresh path.
            if (owner == null || helper.agent().isBusy() || !owner.isAlive() || helper.isDowned()
                    || helper.isRebellious() || helper.getNavigation().isDone()
                    || helper.getStance() == HelperEntity.Stance.STAY) return false;
            return helper.distanceToSqr(owner) > 9.0D; // 3 blocks
        }

        /**
         * Besides returning the speed, this sets the sprint flag as a side effect. For example, at
         * 12 blocks the squared distance is 144, which is over 100, so the helper sprints at 1.5.
         * At 8 blocks it is 64, so it walks at 1.15.
         */
        private double speed() {
            double d = helper.distanceToSqr(owner);
            boolean far = d > 100.0D; // > 10 blocks
            helper.setSprinting(far);
            return far ? 1.5D : 1.15D;
        }

        @Override
        public void start() {
            helper.getNavigation().moveTo(owner, speed());
        }

        @Override
        public void tick() {
            helper.getLookControl().setLookAt(owner, 10.0F, helper.getMaxHeadXRot());
            // Re-paths every 10 ticks so the route keeps up with a moving owner without
            // recalculating on every tick.
            if (helper.tickCount % 10 == 0) helper.getNavigation().moveTo(owner, speed());
        }

        @Override
        public void stop() {
            // Dropping the cached owner keeps a later start from reusing a stale player reference.
            owner = null;
            helper.setSprinting(false);
            helper.getNavigation().stop();
        }
    }

    /**
     * Ranged combat. Only runs with bow or crossbow in hand. Closes in when the target is
     * more than 14 blocks away or out of sight, backs off sideways if it gets within 5,
     * draws or loads the weapon and shoots when ready.
     */
    static class Ranged extends Goal {
        private final HelperEntity helper;
        /**
         * Ticks left before the next draw or load may begin; it only counts down inside tick.
         */
        private int cooldown;
        /**
         * Ticks a loaded crossbow has been held with the target in sight; the shot fires once this
         * reaches 10.
         */
        private int aimTicks;
        /**
         * Counts ticks toward the next random choice of sidestep direction.
         */
        private int strafeTicks;
        private boolean strafeLeft;
        private boolean charged;

        Ranged(HelperEntity helper) {
            this.helper = helper;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        private WeaponKind kind() {
            // Only the main hand is considered here, unlike Melee and MageCombat, which also pass
            // the off-hand item.
            return WeaponKind.of(helper.getMainHandItem());
        }

        @Override
        public boolean canUse() {
            LivingEntity target = helper.getTarget();
            if (helper.isDowned() || !kind().ranged() || target == null || !target.isAlive()) return false;
            ItemStack held = helper.getMainHandItem();
            if (!(held.getItem() instanceof ProjectileWeaponItem weapon)) return false;
            // A loaded crossbow already holds its projectile, so it may fire even with no ammo
            // left in the inventory.
            if (kind() == WeaponKind.CROSSBOW && CrossbowItem.isCharged(held)) return true; // ammo consumed already
            return helper.hasAmmo(weapon);
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity target = helper.getTarget();
            if (target == null || !target.isAlive() || helper.isTargetIgnored(target)) return false;
            // On top of canUse, a target the helper has been told to ignore ends the goal.
            return canUse();
        }

        @Override
        public void stop() {
            if (helper.isUsingItem()) helper.stopUsingItem();
            // Aim pose values set by this goal are 0 idle, 1 bow drawn, 2 crossbow loading and 3
            // crossbow ready. Resetting aimTicks makes the next loaded crossbow wait the full 10
            // sighted ticks again.
            helper.setAim(0);
            helper.getNavigation().stop();
            aimTicks = 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Runs every tick so draw times, cooldowns and aim counts advance by exactly one per
            // tick.
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = helper.getTarget();
            if (target == null) return;
            double distSqr = helper.distanceToSqr(target);
            boolean clear = helper.getSensing().hasLineOfSight(target);
            // close in when further than 14 blocks (196 sq blocks) or out of sight
            helper.getLookControl().setLookAt(target, 30.0F, 30.0F);
            // 196 is 14 squared. Under STAY the helper never walks toward the target and shoots
            // from where it stands.
            if (helper.getStance() != HelperEntity.Stance.STAY && (distSqr > 196.0D || !clear)) {
                if (helper.tickCount % 10 == 0) helper.getNavigation().moveTo(target, 1.1D);
            } else {
                // in position: strafe to make a moving target (never backs off when told to STAY)
                if (distSqr < 25.0D && helper.getStance() != HelperEntity.Stance.STAY) {
                    // too CLOSE: back off while sidestepping
                    helper.getNavigation().stop();
                    // A negative forward value makes the strafe move backward while sliding
                    // sideways.
                    helper.getMoveControl().strafe(-0.6F, strafeLeft ? 0.4F : -0.4F);
                } else {
                    helper.getNavigation().stop();
                    // sidestep slowly, picking a new direction every 40 ticks
                    if (++strafeTicks > 40) {
                        strafeTicks = 0;
                        // The counter passes 40 on its 41st tick, and the new direction is random,
                        // so it may stay the same.
                        strafeLeft = helper.getRandom().nextBoolean();
                    }
                    helper.getMoveControl().strafe(0.0F, strafeLeft ? 0.35F : -0.35F);
                }
            }
            // Turning the body to the head's yaw keeps the whole model facing where the look
            // control aimed.
            helper.setYRot(helper.yHeadRot);
            helper.yBodyRot = helper.yHeadRot;
            if (cooldown > 0) cooldown--;

            ItemStack weaponStack = helper.getMainHandItem();
            if (!(weaponStack.getItem() instanceof ProjectileWeaponItem weapon)) return;

            if (kind() == WeaponKind.BOW) {
                if (!helper.hasAmmo(weapon)) { if (helper.isUsingItem()) helper.stopUsingItem(); helper.setAim(0); return; }
                if (!helper.isUsingItem()) {
                    // Drawing starts only with line of sight and an elapsed cooldown; otherwise
                    // the helper waits with the bow lowered.
                    if (clear && cooldown <= 0) { helper.startUsingItem(InteractionHand.MAIN_HAND); helper.setAim(1); }
                } else if (helper.getTicksUsingItem() >= 20 && clear) {
                    // This point is reached after at least 20 ticks of draw with sight; losing
                    // sight keeps the bow drawn until sight returns. The 12-tick cooldown then
                    // delays the next draw, giving about one arrow every 32 ticks.
                    helper.stopUsingItem();
                    helper.shootAt(target, false);
                    helper.setAim(0);
                    cooldown = 12;
                }
            } else { // CROSSBOW: load (~1.2s) -> brief aim-hold w/ LOS -> fire
                // Read from the stack every tick, so the branch below follows the crossbow's
                // stored projectiles rather than any goal state.
                charged = CrossbowItem.isCharged(weaponStack);
                if (!charged) {
                    if (!helper.hasAmmo(weapon)) { if (helper.isUsingItem()) helper.stopUsingItem(); helper.setAim(0); return; }
                    // Loading begins only when not already using an item and the cooldown has
                    // elapsed.
                    if (!helper.isUsingItem() && cooldown <= 0) {
                        helper.startUsingItem(InteractionHand.MAIN_HAND);
                        helper.setAim(2);
                    } else if (helper.isUsingItem() && helper.getTicksUsingItem() >= 24) {
                        // After 24 ticks of use, the helper loads the crossbow itself. It takes
                        // one ammo stack from its own stock and writes it into the weapon's
                        // charged-projectile component.
                        helper.stopUsingItem();
                        ItemStack ammo = helper.consumeAmmo(weapon);
                        // No ammo could be taken: drop the aim pose instead of arming.
                        if (!ammo.isEmpty()) {
                            weaponStack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(ammo));
                            helper.playSound(SoundEvents.CROSSBOW_LOADING_END.value(), 1.0F, 1.0F);
                            helper.setAim(3);
                            aimTicks = 0;
                        } else {
                            helper.setAim(0);
                        }
                    }
                } else {
                    // The ready pose is reasserted each tick while the crossbow stays loaded.
                    helper.setAim(3);
                    // Aim ticks only count while the target is visible. A full cycle is 24 load
                    // ticks, 10 sighted ticks and an 8-tick cooldown, about 42 ticks per bolt.
                    if (clear && ++aimTicks >= 10) {
                        helper.shootAt(target, true);
                        // Clearing the component right after the shot means the next tick reads
                        // the crossbow as unloaded and starts reloading.
                        weaponStack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
                        helper.setAim(0);
                        cooldown = 8;
                        aimTicks = 0;
                    }
                }
            }
        }
    }

    /**
     * Positioning for the MAGIC tactic, and for AUTO with a staff or a non-melee weapon.
     * Closes in when the target is more than 16 blocks away or out of sight, backs off
     * sideways if it gets within 6 blocks, and otherwise sidesteps slowly.
     */
    static class MageCombat extends Goal {
        private final HelperEntity helper;
        private int strafeTicks;
        private boolean strafeLeft;

        MageCombat(HelperEntity helper) {
            this.helper = helper;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * The mirror of Melee.shouldMelee. For the same tactic and weapon kind, exactly one of the
         * two returns true when the weapon is not ranged.
         */
        private boolean shouldMage() {
            if (helper.isDowned()) return false;
            if (helper.getCombatTactic() == HelperEntity.CombatTactic.MELEE) return false;
            WeaponKind kind = WeaponKind.of(helper.getMainHandItem(), helper.getOffhandItem());
            if (kind.ranged()) return false;
            if (helper.getCombatTactic() == HelperEntity.CombatTactic.MAGIC) return true;
            // auto + staff or non-melee weapon
            if (helper.getCombatTactic() == HelperEntity.CombatTactic.AUTO
                    && (kind == WeaponKind.STAFF || !kind.isMelee())) return true;
            return false;
        }

        @Override
        public boolean canUse() {
            LivingEntity target = helper.getTarget();
            return shouldMage() && target != null && target.isAlive() && !helper.isTargetIgnored(target);
        }

        @Override
        public boolean canContinueToUse() {
            // Re-running the start condition drops the goal as soon as the tactic, the weapon or
            // the target changes.
            return canUse();
        }

        @Override
        public void stop() {
            helper.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = helper.getTarget();
            if (target == null) return;
            double distSqr = helper.distanceToSqr(target);
            boolean clear = helper.getSensing().hasLineOfSight(target);
            helper.getLookControl().setLookAt(target, 30.0F, 30.0F);

            // Slightly wider band than ranged, but never crowd point-blank.
            if (helper.getStance() != HelperEntity.Stance.STAY && (distSqr > 256.0D || !clear)) {
                // 256 is 16 squared. The path is refreshed every 10 ticks at speed 1.15 while the
                // target is too far or hidden.
                if (helper.tickCount % 10 == 0) helper.getNavigation().moveTo(target, 1.15D);
            } else if (distSqr < 36.0D && helper.getStance() != HelperEntity.Stance.STAY) {
                // Target walked right up: back off while sidestepping.
                helper.getNavigation().stop();
                // 36 is 6 squared, so the helper backs away from targets closer than 6 blocks
                // unless told to STAY.
                helper.getMoveControl().strafe(-0.55F, strafeLeft ? 0.35F : -0.35F);
            } else {
                helper.getNavigation().stop();
                if (++strafeTicks >= 30) {
                    strafeTicks = 0;
                    // Every 30 ticks there is a 40% chance to flip direction, so sidesteps last 30
                    // ticks or multiples of it.
                    if (helper.getRandom().nextFloat() < 0.4F) strafeLeft = !strafeLeft;
                }
                helper.getMoveControl().strafe(0.0F, strafeLeft ? 0.30F : -0.30F);
            }
        }
    }

    /**
     * Casts spells on its own while wearing a spell book and the spell integration is
     * available, picking the spell through EmilySpells.
     */
    static class SpellCasting extends Goal {
        private final HelperEntity helper;
        /**
         * Ticks until the next cast attempt. It is not reset by start or stop, so the first cast
         * waits 30 ticks after the goal is created.
         */
        private int cooldown = 30;

        SpellCasting(HelperEntity helper) {
            this.helper = helper;
            // With no flags, this goal never competes for movement or look control, so it runs
            // alongside MageCombat or Melee.
            this.setFlags(EnumSet.noneOf(Flag.class));
        }

        @Override
        public boolean canUse() {
            if (helper.isDowned()) return false;
            // only when there is a spell integration to cast with
            if (!HelperIronsCompat.isAvailable()) return false;
            // gate on the equipped spell book directly
            if (!HelperCurioCompat.hasEquippedSpellBook(helper)) return false;
            HelperEntity.CombatTactic tactic = helper.getCombatTactic();
            WeaponKind held = WeaponKind.of(helper.getMainHandItem(), helper.getOffhandItem());
            // The owner may be null; the first check below then just falls through to the helper's
            // own health.
            ServerPlayer owner = helper.getOwner();

            // Always allowed, any tactic: owner hurt and nearby, or the helper itself badly hurt.
            if (owner != null && owner.isAlive() && owner.getHealth() < owner.getMaxHealth() * 0.75F
                    && helper.distanceToSqr(owner) <= 256.0D) return true;
            // For example, an owner with 20 max health below 15 and within 16 blocks allows a
            // cast. So does a helper with 20 max health below 11, regardless of tactic or target.
            if (helper.getHealth() < helper.getMaxHealth() * 0.55F) return true;

            // MELEE tactic: no casting otherwise.
            if (tactic == HelperEntity.CombatTactic.MELEE) return false;

            LivingEntity target = helper.getTarget();
            if (target == null || !target.isAlive() || helper.isTargetIgnored(target)) return false;
            double d = helper.distanceToSqr(target);
            // Targets beyond 24 blocks (576 squared) are out of casting range.
            if (d > 24.0D * 24.0D) return false;
            // AUTO with a melee weapon: the weapon carries the fight at close range.
            if (tactic == HelperEntity.CombatTactic.AUTO && held.isMelee() && d <= 6.0D * 6.0D) return false;
            // This is reached under MAGIC, or under AUTO when the weapon is not melee or the
            // target is more than 6 blocks away.
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (cooldown > 0) {
                cooldown--;
                return;
            }
            // The book is checked again because it can be removed while the goal keeps running.
            if (!HelperCurioCompat.hasEquippedSpellBook(helper)) return;
            // A positive return is used directly as the new countdown, decremented once per tick.
            // A zero or negative return retries after 20 ticks.
            int castedMs = EmilySpells.castBestGetCooldown(helper);
            if (castedMs > 0) cooldown = castedMs;
            else cooldown = 20;
        }
    }

    /**
     * Targets whoever last hurt the owner.
     */
    static class OwnerHurtBy extends TargetGoal {
        private final HelperEntity helper;
        private LivingEntity attacker;
        /**
         * The owner's last-hurt timestamp already acted on. Comparing against it stops the same
         * hit from retargeting the helper again and again.
         */
        private int timestamp;

        OwnerHurtBy(HelperEntity helper) {
            super(helper, false);
            this.helper = helper;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (helper.isDowned() || helper.isRebellious()) return false;
            ServerPlayer o = helper.getOwner();
            if (o == null) return false;
            attacker = o.getLastHurtByMob();
            // Only a new hit counts. The attacker must not be the helper or its owner, must not be
            // ignored, and must pass the default targeting conditions.
            return o.getLastHurtByMobTimestamp() != timestamp && attacker != null
                    && attacker != helper && !helper.isOwner(attacker)
                    && !helper.isTargetIgnored(attacker)
                    && this.canAttack(attacker, TargetingConditions.DEFAULT);
        }

        @Override
        public void start() {
            // The target is set before super.start, and the current timestamp is stored so canUse
            // stays false until the owner is hurt again.
            this.mob.setTarget(attacker);
            ServerPlayer o = helper.getOwner();
            if (o != null) timestamp = o.getLastHurtByMobTimestamp();
            super.start();
        }
    }

    /**
     * Attacks whatever the owner hit most recently, including training dummies.
     */
    static class OwnerHurtTarget extends TargetGoal {
        private final HelperEntity helper;
        private LivingEntity victim;
        private int timestamp;

        OwnerHurtTarget(HelperEntity helper) {
            super(helper, false);
            this.helper = helper;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (helper.isDowned() || helper.isRebellious()) return false;
            ServerPlayer o = helper.getOwner();
            if (o == null) return false;
            // Cached here so start can set it as the target without reading the owner again.
            victim = o.getLastHurtMob();
            // a dummy the owner hit is adopted as long as it is alive
            if (o.getLastHurtMobTimestamp() == timestamp || victim == null || victim == helper
                    || helper.isOwner(victim) || helper.isTargetIgnored(victim)) return false;
            // Dummies skip the canAttack check and only need to be alive.
            if (isDummy(victim)) return victim.isAlive();
            return this.canAttack(victim, TargetingConditions.DEFAULT);
        }

        @Override
        public boolean canContinueToUse() {
            // Dummies get their own continuation rules. Every other victim uses the standard
            // TargetGoal checks in the else branch.
            if (victim != null && isDummy(victim)) {
                // dummies repeat canUse's exclusions here
                if (helper.isDowned() || helper.isRebellious()) return false;
                if (!victim.isAlive() || helper.isTargetIgnored(victim)) return false;
                // Losing the owner (too far, different dimension) cancels the fight.
                ServerPlayer o = helper.getOwner();
                if (o == null || o.level() != helper.level()) return false;
                // More than 20 blocks (400 squared) from the owner ends dummy practice.
                if (helper.distanceToSqr(o) > 20.0D * 20.0D) return false;
                // STAY: only keep hitting a dummy within 5 blocks
                if (helper.getStance() == HelperEntity.Stance.STAY && helper.distanceToSqr(victim) > 25.0D) return false;
                // owner already hitting something else: peel off
                if (o.getLastHurtMob() != null && o.getLastHurtMob() != victim
                        && o.getLastHurtMobTimestamp() != timestamp) return false;
                // Every exit condition was passed, so the helper keeps hitting the dummy.
                return true;
            } else {
                return super.canContinueToUse();
            }
        }

        @Override
        public void start() {
            this.mob.setTarget(victim);
            ServerPlayer o = helper.getOwner();
            // Recording the timestamp lets canContinueToUse tell when the owner has moved on to a
            // different mob.
            if (o != null) timestamp = o.getLastHurtMobTimestamp();
            super.start();
        }
    }

    /**
     * Targets nearby hostile mobs, skipping creepers, endermen, dummies and ignored targets.
     */
    static class Threats extends NearestAttackableTargetGoal<Mob> {
        Threats(HelperEntity helper) {
            // Scans Mob entities with a random interval of 10 and requires sight but not
            // reachability. The predicate filters out non-hostiles, avoided types, ignored targets
            // and dummies before applying the stance rule.
            super(helper, Mob.class, 10, true, false, le ->
                    le instanceof Enemy && !HelperGoals.avoid(le) && !helper.isTargetIgnored(le)
                            && !HelperGoals.isDummy(le) && Threats.wanted(helper, le));
        }

        // AGGRESSIVE engages anything hostile; otherwise only mobs whose target is this
        // helper or its owner count.
        private static boolean wanted(HelperEntity helper, LivingEntity le) {
            if (helper.getStance() == HelperEntity.Stance.AGGRESSIVE) return true;
            // Non-Mob entities yield a null target and so are never wanted outside AGGRESSIVE.
            Mob m = (le instanceof Mob mob) ? mob : null;
            LivingEntity t = (m != null) ? m.getTarget() : null;
            return t != null && (t == helper || helper.isOwner(t));
        }

        @Override
        public boolean canUse() {
            // this.mob is the HelperEntity passed to the constructor, which is why the cast holds.
            HelperEntity h = (HelperEntity) this.mob;
            return !h.isDowned() && !h.isRebellious() && super.canUse();
        }

        @Override
        protected double getFollowDistance() {
            // A fixed 16-block search radius replaces the mob's follow-range attribute.
            return 16.0D;
        }
    }

    /**
     * While rebellious, targets the owner unless they are in creative or spectator mode.
     */
    static class RebelTarget extends TargetGoal {
        private final HelperEntity helper;

        RebelTarget(HelperEntity helper) {
            super(helper, false);
            this.helper = helper;
            this.setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (helper.isDowned() || !helper.isRebellious()) return false;
            ServerPlayer o = helper.getOwner();
            // Owners in creative or spectator mode are left alone even while the helper is
            // rebellious.
            return o != null && o.isAlive() && !o.isCreative() && !o.isSpectator();
        }

        @Override
        public void start() {
            // canUse has just confirmed the owner exists, so a non-null owner is set as the
            // target.
            this.mob.setTarget(helper.getOwner());
            super.start();
        }

        @Override
        public boolean canContinueToUse() {
            // The goal ends once rebellion ends or the helper is downed, even if the owner is
            // still a valid target.
            return helper.isRebellious() && !helper.isDowned() && super.canContinueToUse();
        }
    }

    /**
     * An idle routine for when there is no fight, errand or autonomy, and the owner is within 16
     * blocks. Each tick, after a cooldown, it first heads to a bed within reach at night or in
     * thunder. Otherwise, with a pickaxe, it walks to an exposed ore, swings at it for 35 ticks,
     * breaks it and puts the drops into the helper's bag.
     */
    static class AutonomousRoutine extends Goal {

        private final HelperEntity helper;
        /**
         * Ticks to skip before the routine acts again. Set to 40 after reaching a bed and 80 after
         * breaking an ore.
         */
        private int coolDown = 0;
        /**
         * The ore currently being worked; null when none has been chosen or the last one was
         * broken.
         */
        private BlockPos miningTarget = null;
        /**
         * Swing ticks spent on the current target; reset whenever the target is replaced.
         */
        private int miningTicks = 0;

        AutonomousRoutine(HelperEntity helper) {
            this.helper = helper;
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (helper.isDowned() || helper.isRebellious() || helper.inCombat()
                    || helper.getTarget() != null) return false;
            // The agent has the helper on an errand: stand down until it finishes.
            if (helper.agent().isBusy()) return false;
            // Only runs while the agent's autonomy is OFF.
            if (helper.agent().autonomy() != EmilyAgent.Autonomy.OFF) return false;
            ServerPlayer owner = helper.getOwner();
            // 16 * 16 is 256, so the routine only runs with the owner in the same level and within
            // 16 blocks.
            return owner != null && owner.level() == helper.level() && helper.distanceToSqr(owner) <= 16 * 16;
        }

        @Override
        public void tick() {
            if (coolDown > 0) {
                coolDown--;
                return;
            }
            Level level = helper.level();
            // Particles and block breaking need the server level, so client-side calls do nothing.
            if (!(level instanceof ServerLevel serverLevel)) return;

            // 1. SLEEP: head to a nearby bed at night or during thunderstorms
            if (level.isNight() || level.isThundering()) {
                // Scans 8 blocks horizontally and 2 blocks vertically and takes the first bed
                // found, not the nearest.
                BlockPos bedPos = findNearbyBed(level, helper.blockPosition(), 8);
                if (bedPos != null) {
                    helper.getNavigation().moveTo(bedPos.getX() + 0.5, bedPos.getY(), bedPos.getZ() + 0.5, 1.0);
                    // Within 2.5 blocks of the bed, the helper looks at it and pauses 40 ticks.
                    // The return also skips mining on that tick.
                    if (helper.blockPosition().closerThan(bedPos, 2.5)) {
                        helper.getLookControl().setLookAt(bedPos.getX() + 0.5, bedPos.getY() + 0.5, bedPos.getZ() + 0.5);
                        coolDown = 40;
                        return;
                    }
                }
            }

            // 2. MINING: mine exposed ores nearby when holding a pickaxe
            if (helper.hasPickaxe()) {
                // Keep the current target while it is still an exposed ore, so it doesn't jump around mid-swing.
                if (miningTarget == null || !isExposedOre(serverLevel, miningTarget)) {
                    // A new search also resets the swing count, so progress never carries over to
                    // a different block.
                    miningTarget = findNearbyOre(serverLevel, helper.blockPosition(), 6);
                    miningTicks = 0;
                }
                // Ores the held tool cannot harvest are left alone.
                if (miningTarget != null
                        && !helper.getMainHandItem().isCorrectToolForDrops(serverLevel.getBlockState(miningTarget))) {
                    // Dropping an ore the held tool cannot harvest means a new search runs on the
                    // next tick.
                    miningTarget = null;
                }

                if (miningTarget != null) {
                    // A squared distance of 6.0 is about 2.45 blocks from the block's centre;
                    // farther than that, the helper walks instead of swinging.
                    if (helper.distanceToSqr(miningTarget.getX() + 0.5, miningTarget.getY() + 0.5, miningTarget.getZ() + 0.5) > 6.0) {
                        helper.getNavigation().moveTo(miningTarget.getX() + 0.5, miningTarget.getY(), miningTarget.getZ() + 0.5, 1.0);
                    } else {
                        helper.getNavigation().stop();
                        helper.getLookControl().setLookAt(miningTarget.getX() + 0.5, miningTarget.getY() + 0.5, miningTarget.getZ() + 0.5);
                        helper.triggerSwingAnim();

                        miningTicks++;
                        // Particles and a hit sound play on every sixth swing tick: ticks 6, 12,
                        // 18, 24 and 30.
                        if (miningTicks % 6 == 0) {
                            serverLevel.sendParticles(new BlockParticleOption(
                                    ParticleTypes.BLOCK, serverLevel.getBlockState(miningTarget)),
                                    miningTarget.getX() + 0.5, miningTarget.getY() + 0.5, miningTarget.getZ() + 0.5,
                                    5, 0.2, 0.2, 0.2, 0.05);
                            helper.playSound(SoundEvents.STONE_HIT, 0.8f, 1.0f);
                        }

                        // Al terminar (35 ticks, aprox 1.75 seg), rompe el bloque y guarda los drops en la bolsa
                        if (miningTicks >= 35) {
                            // Drops are computed before the block is destroyed, while its state is
                            // still the ore. No block entity is passed.
                            List<ItemStack> drops = Block.getDrops(serverLevel.getBlockState(miningTarget), serverLevel, miningTarget, null, helper, helper.getMainHandItem());
                            
                            // Rompe el bloque sin soltar drops en el mundo; ya van a la bolsa
                            serverLevel.destroyBlock(miningTarget, false, helper);
                            
                            for (ItemStack drop : drops) {
                                // Each drop stack is handed to the helper's bag, falling back to
                                // dropping it in the world.
                                helper.addToBagOrDrop(drop);
                            }
                            helper.playSound(SoundEvents.STONE_BREAK, 1.0f, 1.0f);
                            
                            miningTarget = null;
                            miningTicks = 0;
                            coolDown = 80; // 4 seg de enfriamiento
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Only these fourteen blocks count as ore, the stone and deepslate variants of seven ores.
         * Any other block is never mined by this routine.
         */
        private static boolean isOre(BlockState state) {
            Block block = state.getBlock();
            return block == Blocks.COAL_ORE || block == Blocks.DEEPSLATE_COAL_ORE ||
                   block == Blocks.IRON_ORE || block == Blocks.DEEPSLATE_IRON_ORE ||
                   block == Blocks.COPPER_ORE || block == Blocks.DEEPSLATE_COPPER_ORE ||
                   block == Blocks.GOLD_ORE || block == Blocks.DEEPSLATE_GOLD_ORE ||
                   block == Blocks.REDSTONE_ORE || block == Blocks.DEEPSLATE_REDSTONE_ORE ||
                   block == Blocks.LAPIS_ORE || block == Blocks.DEEPSLATE_LAPIS_ORE ||
                   block == Blocks.DIAMOND_ORE || block == Blocks.DEEPSLATE_DIAMOND_ORE;
        }

        private static boolean isExposedOre(Level level, BlockPos pos) {
             if (!isOre(level.getBlockState(pos))) return false;
             // An ore is exposed if any of its six neighbours is air.
             for (Direction d : Direction.values()) {
                 if (level.getBlockState(pos.relative(d)).isAir()) return true;
             }
             return false;
        }

        private static BlockPos findNearbyOre(Level level, BlockPos center, int radius) {
            // Scans a 13 by 5 by 13 box and returns the first match in iteration order.
            // immutable() is needed because betweenClosed reuses one mutable position.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -2, -radius), center.offset(radius, 2, radius))) {
                if (isExposedOre(level, pos)) return pos.immutable();
            }
            return null;
        }

        private static BlockPos findNearbyBed(Level level, BlockPos center, int radius) {
            // Same scan shape; with radius 8 the box is 17 by 5 by 17. A bed's position is
            // returned as soon as any bed block is met.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -2, -radius), center.offset(radius, 2, radius))) {
                if (level.getBlockState(pos).getBlock() instanceof BedBlock) return pos.immutable();
            }
            return null;
        }

        private static BlockPos findTorchPlacement(Level level, BlockPos center) {
            // Returns the centre when it is air and the block below renders solid.
            if (level.getBlockState(center).isAir() && level.getBlockState(center.below()).isSolidRender(level, center.below())) {
                return center;
            }
            // Otherwise the centre is still returned when it is air and a horizontal neighbour
            // renders solid. Null means no placement was found.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = center.relative(d);
                if (level.getBlockState(center).isAir() && level.getBlockState(p).isSolidRender(level, p)) {
                    return center;
                }
            }
            return null;
        }
    }
}
