// Stand-in for the spells of Iron's Spells that the mod casts (the mod cannot be had here).
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.events.SpellSummonEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public final class Spells {
    private Spells() {}

    public static final class None extends AbstractSpell {
        public None() { super("none", null, 0, 0, 0); }

        @Override public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData data) {}
    }

    // A small fireball flies from the caster's eyes toward its target, or where it looks.
    public static final class Firebolt extends AbstractSpell {
        public Firebolt() { super("firebolt", SchoolType.FIRE, 20, 5, 1); }

        @Override public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData data) {
            if (level.isClientSide) return;
            LivingEntity target = target(entity);
            Vec3 dir = target == null ? entity.getLookAngle()
                    : target.getEyePosition().subtract(entity.getEyePosition()).normalize();
            // Spawns a vanilla small fireball, while Iron's Spells fires its own firebolt
            // projectile.
            SmallFireball fireball = new SmallFireball(level, entity, dir);
            fireball.setPos(entity.getX() + dir.x * 0.8, entity.getEyeY() + dir.y * 0.8, entity.getZ() + dir.z * 0.8);
            level.addFreshEntity(fireball);
        }
    }

    // Strikes the target for the spell power and sets it burning for 5 seconds.
    public static final class Fireball extends AbstractSpell {
        public Fireball() { super("fireball", SchoolType.FIRE, 500, 8, 1); }

        @Override public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData data) {
            LivingEntity target = target(entity);
            if (level.isClientSide || target == null) return;
            // Hurts the target at once, with no projectile or explosion, while Iron's Spells
            // launches a fireball that explodes.
            target.hurt(entity.damageSources().indirectMagic(entity, entity), getSpellPower(spellLevel, entity));
            target.setRemainingFireTicks(100);
        }
    }

    // Heals the caster by the spell power.
    public static final class Heal extends AbstractSpell {
        public Heal() { super("heal", SchoolType.HOLY, 600, 4, 2); }

        @Override public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData data) {
            if (!level.isClientSide) entity.heal(getSpellPower(spellLevel, entity));
        }
    }

    // Heals the caster to full health.
    public static final class GreaterHeal extends AbstractSpell {
        public GreaterHeal() { super("greater_heal", SchoolType.HOLY, 900, 0, 0); }

        @Override public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData data) {
            if (!level.isClientSide) entity.heal(entity.getMaxHealth() - entity.getHealth());
        }
    }

    // Magic damage by the spell power; the target glows for 5 seconds.
    public static final class GuidingBolt extends AbstractSpell {
        public GuidingBolt() { super("guiding_bolt", SchoolType.HOLY, 160, 6, 2); }

        @Override public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData data) {
            LivingEntity target = target(entity);
            if (level.isClientSide || target == null) return;
            target.hurt(entity.damageSources().indirectMagic(entity, entity), getSpellPower(spellLevel, entity));
            // Damages the target directly and makes it glow, while Iron's Spells fires a bolt
            // projectile at it.
            target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100, 0));
        }
    }

    // One zombie per spell level rises beside the caster and fights its target. Each summon is
    // announced with SpellSummonEvent first; a listener may discard it, and then it stays out.
    public static final class RaiseDead extends AbstractSpell {
        public RaiseDead() { super("raise_dead", SchoolType.BLOOD, 3000, 0, 0); }

        @Override public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource source, MagicData data) {
            if (level.isClientSide) return;
            for (int i = 0; i < spellLevel; i++) {
                // Plain vanilla zombies that stay until killed, while Iron's Spells raises its own
                // summoned zombies and skeletons, which expire.
                Zombie zombie = EntityType.ZOMBIE.create(level);
                double angle = i * 2 * Math.PI / spellLevel;
                zombie.moveTo(entity.getX() + 2 * Math.cos(angle), entity.getY(), entity.getZ() + 2 * Math.sin(angle), entity.getYRot(), 0);
                zombie.setTarget(target(entity));
                LivingEntity creature = NeoForge.EVENT_BUS.post(new SpellSummonEvent<>(entity, zombie)).getCreature();
                if (creature.isRemoved()) continue;
                level.addFreshEntity(creature);
                SummonManager.addSummon(entity, creature);
            }
        }
    }
}
