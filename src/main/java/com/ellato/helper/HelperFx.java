/*
 * Spawns the helper's client-side particle effects once per tick: dust while sprinting, a spark
 * arc at one set moment of a melee swing, and the charge and release effects of a spell cast. It
 * first hands off to HelperVariantFx.tick. It then turns the body yaw into a forward and a side
 * vector, and every effect below uses them to place particles ahead of or around the helper. All
 * timing comes from comparing tickCount with the start ticks stored on the helper, so each effect
 * fires at an exact tick offset. Those start ticks must be set when an animation begins.
 */
package com.ellato.helper;

import com.ellato.helper.client.HelperSwings;
import com.ellato.helper.client.SpellSchool;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

public final class HelperFx {
    private HelperFx() {
    }

    static void clientTick(HelperEntity helper) {
        HelperVariantFx.tick(helper);

        Level level = helper.level();
        // Body yaw in radians; the four unit vectors below are all derived from it.
        float yaw = helper.yBodyRot * Mth.DEG_TO_RAD;
        // Forward vector (-sin, cos), where yaw 0 faces +Z, and side vector (-cos, -sin), which is
        // forward turned a quarter circle. At yaw 0, forward is (0, 1) and side is (-1, 0).
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        double sx = -Mth.cos(yaw);
        double sz = -Mth.sin(yaw);

        // Every third tick while sprinting on the ground, a puff appears 0.3 behind the feet
        // (forward is subtracted) and drifts backward.
        if (helper.isSprinting() && helper.onGround() && helper.tickCount % 3 == 0) {
            level.addParticle(ParticleTypes.POOF,
                    helper.getX() - fx * 0.3, helper.getY() + 0.05, helper.getZ() - fz * 0.3,
                    -fx * 0.02, 0.02, -fz * 0.02);
        }

        // True on exactly one tick of a swing, 35% of the way through, rounded and at least tick
        // 1; a swingTicks of 0 or less falls back to 10. For example, swingTicks 10 gives
        // round(3.5) = 4, so the arc appears 4 ticks after animSwingStartTick. The arc is skipped
        // when aim() is not 0.
        if (helper.tickCount - helper.animSwingStartTick == Math.max(1,
                Math.round((helper.animSwingKind.swingTicks > 0 ? helper.animSwingKind.swingTicks : 10) * 0.35f))
                && helper.aim() == 0) {
            WeaponKind kind = helper.animSwingKind;
            SimpleParticleType particle;
            switch (kind) {
                case DUAL, DAGGER, FIST -> particle = ParticleTypes.CRIT;
                case AXE -> particle = ParticleTypes.SMALL_FLAME;
                case STAFF -> particle = ParticleTypes.WITCH;
                case SPEAR -> particle = ParticleTypes.END_ROD;
                case HEAVY -> particle = ParticleTypes.ENCHANTED_HIT;
                default -> particle = ParticleTypes.ENCHANTED_HIT;
            }
            double arcY = helper.getY() + 1.15;
            // DUAL gets a denser arc of 14 sparks. The other kinds get 9, so sparks - 1 below is
            // never zero.
            int sparks = kind == WeaponKind.DUAL ? 14 : 9;
            for (int i = 0; i < sparks; i++) {
                // Spreads the sparks evenly from -0.475π to +0.475π around forward, about 171° in
                // total. With 9 sparks, i = 4 gives t = 0, straight ahead.
                double t = (i / (double) (sparks - 1) - 0.5) * Math.PI * 0.95;
                // Each spark sits at a random distance of 1.3 to 1.65 blocks.
                double ahead = 1.3 + helper.getRandom().nextDouble() * 0.35;
                // Rotates the forward vector by t using the side vector, then scales it by that
                // distance to get the spark's horizontal offset.
                double sxa = (fx * Math.cos(t) + sx * Math.sin(t)) * ahead;
                double sza = (fz * Math.cos(t) + sz * Math.sin(t)) * ahead;
                // For DUAL, odd-numbered sparks use ENCHANTED_HIT, so the arc alternates two
                // particle types.
                SimpleParticleType p = kind == WeaponKind.DUAL && (i % 2 == 1)
                        ? ParticleTypes.ENCHANTED_HIT : particle;
                // Height is jittered by ±0.225 around arcY, and every spark drifts forward.
                level.addParticle(p, helper.getX() + sxa, arcY + (helper.getRandom().nextDouble() - 0.5) * 0.45,
                        helper.getZ() + sza, fx * 0.05, 0.02, fz * 0.05);
            }

            // A swing with a ground shock (except with a staff) kicks up a ring of dust in front.
            if (HelperSwings.get(kind, helper.animSwingVariant).groundShock() && kind != WeaponKind.STAFF) {
                // Eighteen puffs, 20° apart, on a 0.7 radius circle centred 1.1 blocks ahead; each
                // moves outward along its own angle.
                for (int i = 0; i < 18; i++) {
                    double ang = (i / 18.0) * Math.PI * 2.0;
                    level.addParticle(ParticleTypes.CLOUD,
                            helper.getX() + fx * 1.1 + Math.cos(ang) * 0.7,
                            helper.getY() + 0.1,
                            helper.getZ() + fz * 1.1 + Math.sin(ang) * 0.7,
                            Math.cos(ang) * 0.14, 0.01, Math.sin(ang) * 0.14);
                }
            }
        }

        // ===== CAST CHARGE + RELEASE =====
        // Channel particles while the charge builds, then a release burst the instant it fires.
        // The particle set follows the school.
        if (helper.animCastStyle != 0) {
            // A negative value means the cast start tick is still in the future, and the range
            // check below skips it.
            int castElapsed = helper.tickCount - helper.animCastStartTick;
            // Effects last at least 6 ticks, even for very short or zero cast times.
            int castDur = Math.max(6, helper.animCastTicks);
            // Release comes 65% of the way in. For example, 20 cast ticks give release at tick 13,
            // and 4 cast ticks are raised to 6, giving round(3.9) = 4.
            int releaseTick = Math.round(castDur * 0.65f);
            if (castElapsed >= 0 && castElapsed <= castDur) {
                SpellSchool school = SpellSchool.byId(helper.animCastSchool);
                // A cast with no school takes the default school of its style, so every style
                // still gets a particle set.
                if (school == SpellSchool.NONE) {
                    school = SpellSchool.byId(helper.defaultSchoolFor(helper.animCastStyle));
                }
                // Main particle of each school. HOLY and COSMIC share END_ROD, and schools not
                // listed fall back to WITCH.
                SimpleParticleType pool;
                switch (school) {
                    case FIRE -> pool = ParticleTypes.FLAME;
                    case ICE -> pool = ParticleTypes.SNOWFLAKE;
                    case HYDRO -> pool = ParticleTypes.SPLASH;
                    case LIGHTNING -> pool = ParticleTypes.ELECTRIC_SPARK;
                    case EVOCATION -> pool = ParticleTypes.ENCHANTED_HIT;
                    case ELDRITCH -> pool = ParticleTypes.SOUL_FIRE_FLAME;
                    case HOLY -> pool = ParticleTypes.END_ROD;
                    case ENDER -> pool = ParticleTypes.PORTAL;
                    case COSMIC -> pool = ParticleTypes.END_ROD;
                    case NATURE -> pool = ParticleTypes.SPORE_BLOSSOM_AIR;
                    case BLOOD -> pool = ParticleTypes.CRIMSON_SPORE;
                    default -> pool = ParticleTypes.WITCH;
                }
                // Secondary particle, mixed sparingly among the main ones. Schools not listed fall
                // back to ENCHANT.
                SimpleParticleType accent;
                switch (school) {
                    case FIRE -> accent = ParticleTypes.LAVA;
                    case ICE -> accent = ParticleTypes.ITEM_SNOWBALL;
                    case HYDRO -> accent = ParticleTypes.BUBBLE_POP;
                    case LIGHTNING -> accent = ParticleTypes.FIREWORK;
                    case EVOCATION -> accent = ParticleTypes.HAPPY_VILLAGER;
                    case ELDRITCH -> accent = ParticleTypes.SOUL;
                    case HOLY -> accent = ParticleTypes.GLOW;
                    case ENDER -> accent = ParticleTypes.REVERSE_PORTAL;
                    case COSMIC -> accent = ParticleTypes.FIREWORK;
                    case NATURE -> accent = ParticleTypes.COMPOSTER;
                    case BLOOD -> accent = ParticleTypes.DAMAGE_INDICATOR;
                    default -> accent = ParticleTypes.ENCHANT;
                }
                // Channel (before release).
                if (castElapsed < releaseTick) {
                    // Style 3 makes a ground aura. Each tick, three particles rise from random
                    // points 0.3 to 1.25 blocks out, at 0.08 to 0.15 per tick. About half of them
                    // also get an accent 0.4 higher that rises at 70% of that speed.
                    if (helper.animCastStyle == 3) {
                        for (int i = 0; i < 3; i++) {
                            double ang = helper.getRandom().nextDouble() * Math.PI * 2.0;
                            double rad = 0.3 + helper.getRandom().nextDouble() * 0.95;
                            double px = helper.getX() + Math.cos(ang) * rad;
                            double py = helper.getY() + 0.1 + helper.getRandom().nextDouble() * 0.3;
                            double pz = helper.getZ() + Math.sin(ang) * rad;
                            double rise = 0.08 + helper.getRandom().nextDouble() * 0.07;
                            level.addParticle(pool, px, py, pz, 0.0, rise, 0.0);
                            if (helper.getRandom().nextBoolean()) {
                                level.addParticle(accent, px, py + 0.4, pz, 0.0, rise * 0.7, 0.0);
                            }
                        }
                    } else if (helper.animCastStyle == 2) {
                        // Style 2 gathers energy at a point 0.45 ahead at hand height (1.25).
                        double hx = helper.getX() + fx * 0.45;
                        double hy = helper.getY() + 1.25;
                        double hz = helper.getZ() + fz * 0.45;
                        for (int i = 0; i < 3; i++) {
                            // Three particles 120° apart, turning 0.5 rad per tick and slightly
                            // jittered. Each one's velocity is 16% of its offset toward the hand
                            // point, so they converge on it. One in three also gets an accent at
                            // half that speed.
                            double ang = helper.tickCount * 0.5 + i * Math.PI * 2.0 / 3.0
                                    + helper.getRandom().nextDouble() * 0.4;
                            double rad = 0.5 + helper.getRandom().nextDouble() * 0.6;
                            double px = hx + Math.cos(ang) * rad;
                            double py = hy + (helper.getRandom().nextDouble() - 0.5) * 0.4;
                            double pz = hz + Math.sin(ang) * rad;
                            double tx = (hx - px) * 0.16;
                            double ty = (hy - py) * 0.16;
                            double tz = (hz - pz) * 0.16;
                            level.addParticle(pool, px, py, pz, tx, ty, tz);
                            if (helper.getRandom().nextInt(3) == 0) {
                                level.addParticle(accent, px, py, pz, tx * 0.5, ty * 0.5, tz * 0.5);
                            }
                        }
                    } else if (castElapsed % 2 == 0) {
                        // Other styles emit one orbiting particle on every second elapsed tick. It
                        // starts 0.85 to 1.35 blocks out and is pulled toward chest height at 8%
                        // of its offset.
                        double ang = helper.tickCount * 0.45 + helper.getRandom().nextDouble() * Math.PI * 2.0;
                        double rad = 0.85 + helper.getRandom().nextDouble() * 0.5;
                        double px = helper.getX() + Math.cos(ang) * rad;
                        double pz = helper.getZ() + Math.sin(ang) * rad;
                        double py = helper.getY() + 1.1 + (helper.getRandom().nextDouble() - 0.5) * 0.4;
                        level.addParticle(pool, px, py, pz,
                                (helper.getX() - px) * 0.08,
                                ((helper.getY() + 1.25) - py) * 0.08,
                                (helper.getZ() - pz) * 0.08);
                    }
                }
                // Release burst.
                if (castElapsed == releaseTick) {
                    // Style 2 fires a forward jet of 28 particles from the hand point at speed
                    // 0.45 to 0.8, each axis jittered by up to ±0.125. Indices 0, 3, …, 27 add 10
                    // slower accents.
                    if (helper.animCastStyle == 2) {
                        double hx = helper.getX() + fx * 0.5;
                        double hy = helper.getY() + 1.25;
                        double hz = helper.getZ() + fz * 0.5;
                        for (int i = 0; i < 28; i++) {
                            double jx = (helper.getRandom().nextDouble() - 0.5) * 0.25;
                            double jy = (helper.getRandom().nextDouble() - 0.5) * 0.25;
                            double jz = (helper.getRandom().nextDouble() - 0.5) * 0.25;
                            double speed = 0.45 + helper.getRandom().nextDouble() * 0.35;
                            level.addParticle(pool, hx, hy, hz, fx * speed + jx, jy, fz * speed + jz);
                            if (i % 3 == 0) {
                                level.addParticle(accent, hx, hy, hz,
                                        fx * (speed * 0.7) + jx, jy * 1.5, fz * (speed * 0.7) + jz);
                            }
                        }
                    } else if (helper.animCastStyle == 3) {
                        // Style 3 bursts 28 particles outward from 2.1 above the helper, 360/28 ≈
                        // 12.9° apart. A matching accent ring starts at radius 0.8 at height 1.5.
                        for (int i = 0; i < 28; i++) {
                            double ang = (i / 28.0) * Math.PI * 2.0;
                            double spread = 0.18 + helper.getRandom().nextDouble() * 0.12;
                            level.addParticle(pool, helper.getX(), helper.getY() + 2.1, helper.getZ(),
                                    Math.cos(ang) * spread, 0.02, Math.sin(ang) * spread);
                            level.addParticle(accent,
                                    helper.getX() + Math.cos(ang) * 0.8, helper.getY() + 1.5,
                                    helper.getZ() + Math.sin(ang) * 0.8,
                                    Math.cos(ang) * 0.08, 0.06, Math.sin(ang) * 0.08);
                        }
                    } else if (helper.animCastStyle == 4) {
                        // Style 4 is a ground impact 0.8 ahead. A 24-way ring of CLOUD with a
                        // slightly slower, higher ring of the school's particle.
                        for (int i = 0; i < 24; i++) {
                            double ang = (i / 24.0) * Math.PI * 2.0;
                            level.addParticle(ParticleTypes.CLOUD,
                                    helper.getX() + fx * 0.8, helper.getY() + 0.1, helper.getZ() + fz * 0.8,
                                    Math.cos(ang) * 0.2, 0.01, Math.sin(ang) * 0.2);
                            level.addParticle(pool,
                                    helper.getX() + fx * 0.8, helper.getY() + 0.2, helper.getZ() + fz * 0.8,
                                    Math.cos(ang) * 0.16, 0.04, Math.sin(ang) * 0.16);
                        }
                    } else {
                        // Other styles release an 18-way ring at chest height 0.4 ahead. Each
                        // particle moves outward at 0.15 to 0.23 with a small forward push and a
                        // small random vertical drift.
                        double hy = helper.getY() + 1.25;
                        for (int i = 0; i < 18; i++) {
                            double ang = (i / 18.0) * Math.PI * 2.0;
                            double speed = 0.15 + helper.getRandom().nextDouble() * 0.08;
                            level.addParticle(pool, helper.getX() + fx * 0.4, hy, helper.getZ() + fz * 0.4,
                                    Math.cos(ang) * speed + fx * 0.1, (helper.getRandom().nextDouble() - 0.5) * 0.06,
                                    Math.sin(ang) * speed + fz * 0.1);
                        }
                    }
                }
            }
        }
    }
}
