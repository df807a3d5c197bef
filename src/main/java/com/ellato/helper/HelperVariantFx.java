/*
 * Spawns the particle effects of the XL companion variants each tick. tick reads the entity's
 * idle-flourish state (animIdleVariant, animIdleStartTick, flourishTicks) and its tickCount. It
 * looks up the timed events for the lowercased variant name and flourish index in
 * HelperMotionData, and passes every event crossed in this tick to emit, which switches on the
 * event name. Ambient effects run on every tick, in or out of combat, gated by tick-count modulo
 * and a random roll. Positions go through at, which turns body-relative forward, side and up
 * offsets into world coordinates from yBodyRot.
 */
package com.ellato.helper;

import com.ellato.helper.client.HelperMotionData;

import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/**
 * Particle effects for the XL character models. {@link #tick} emits the events
 * of the current idle flourish outside of combat, plus a small per-variant ambient.
 */
public final class HelperVariantFx {
    /**
     * Static utility with no instances.
     */
    private HelperVariantFx() {
    }

    /**
     * Wraps a color and a particle size into vanilla dust options; the channels are floats from 0
     * to 1.
     */
    private static DustParticleOptions dust(float r, float g, float b, float scale) {
        return new DustParticleOptions(new Vector3f(r, g, b), scale);
    }

    /** Confetti palette: lavender, gold, white, rose, violet. */
    private static final float[][] CONFETTI = {
            {0.62f, 0.35f, 1.0f}, {1.0f, 0.85f, 0.3f}, {1.0f, 1.0f, 1.0f}, {1.0f, 0.25f, 0.35f}, {0.4f, 0.2f, 0.7f}
    };

    static void tick(HelperEntity self) {
        HelperVariant v = self.getVariant();
        if (!v.usesXlModel()) return;
        // The lowercased enum name, such as "jester", is the key used to query HelperMotionData.
        String key = v.name().toLowerCase(Locale.ROOT);

        // An animIdleVariant below zero means no flourish is playing. Combat suppresses flourish
        // events but not the ambient call below.
        if (self.animIdleVariant >= 0 && !self.inCombat()) {
            // Clamping to 1 avoids dividing by zero when the flourish length is 0 or negative.
            float len = Math.max(1.0f, self.flourishTicks());
            // prev and cur are the flourish progress at the previous tick and at this one, so each
            // tick covers the interval (prev, cur]. For example, length 40, start tick 100 and
            // tickCount 110 give prev 0.225 and cur 0.25, so an event at t 0.25 fires now and not
            // on the next tick.
            float prev = (self.tickCount - 1 - self.animIdleStartTick) / len;
            float cur = (self.tickCount - self.animIdleStartTick) / len;
            // Fire each event whose normalized time was crossed during this tick
            for (HelperMotionData.Event e : HelperMotionData.events(key, self.animIdleVariant)) {
                // With an open lower bound and a closed upper bound, an event fires at most once
                // as tickCount advances by one. An event at t 0 still fires on the start tick,
                // where prev is negative.
                if (e.t() > prev && e.t() <= cur) emit(self, v, e.name());
            }
        }
        ambient(self, v);
    }

    /** Body forward vector (follows the body rotation, not the head). */
    private static double fx(HelperEntity self) {
        // Yaw 0 gives forward (0, 1) in x/z, which is +Z; 90 degrees gives (-1, 0).
        return -Mth.sin(self.yBodyRot * Mth.DEG_TO_RAD);
    }

    private static double fz(HelperEntity self) {
        return Mth.cos(self.yBodyRot * Mth.DEG_TO_RAD);
    }

    /** World position offset by {fwd, side, up} relative to the body's facing. */
    private static double[] at(HelperEntity self, double fwd, double side, double up) {
        // Forward is (-sin, cos) and side is (cos, sin), perpendicular to forward. With yaw 0,
        // at(self, 1, 0.5, 2) returns x + 0.5, y + 2, z + 1.
        double yaw = self.yBodyRot * Mth.DEG_TO_RAD;
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        // Returns a fresh {x, y, z} array, which callers read as p[0], p[1] and p[2].
        return new double[]{self.getX() + fx * fwd + sx * side,
                self.getY() + up,
                self.getZ() + fz * fwd + sz * side};
    }

    private static void emit(HelperEntity self, HelperVariant v, String name) {
        Level level = self.level();
        RandomSource r = self.getRandom();
        double h = self.getBbHeight();
        // Event names come from HelperMotionData; unrecognized names fall to the empty default and
        // emit nothing.
        switch (name) {
            case "ev.confetti" -> {
                // Confetti shower: colored dust flakes plus end rod sparkles
                for (int i = 0; i < 36; i++) {
                    // Each of the 36 flakes picks a palette color and a size from 1.0 to 1.6. It
                    // gets a random horizontal direction at speed 0.08 to 0.30 while rising at
                    // 0.12 to 0.32, so the burst spreads like a fountain.
                    float[] c = CONFETTI[r.nextInt(CONFETTI.length)];
                    double[] p = at(self, 0.1, 0, h * 0.75);
                    double ang = r.nextDouble() * Math.PI * 2;
                    double spd = 0.08 + r.nextDouble() * 0.22;
                    level.addParticle(dust(c[0], c[1], c[2], 1.0f + r.nextFloat() * 0.6f),
                            p[0], p[1], p[2], Math.cos(ang) * spd, 0.12 + r.nextDouble() * 0.2, Math.sin(ang) * spd);
                }
                for (int i = 0; i < 8; i++) {
                    level.addParticle(ParticleTypes.END_ROD, self.getX(), self.getY() + h * 0.7, self.getZ(),
                            (r.nextDouble() - 0.5) * 0.25, 0.14, (r.nextDouble() - 0.5) * 0.25);
                }
            }
            case "ev.bells" -> {
                // Golden bell sparkles around her, with occasional notes
                for (int i = 0; i < 8; i++) {
                    double[] p = at(self, (r.nextDouble() - 0.5) * 0.6, (r.nextDouble() - 0.5) * 1.6,
                            h * (0.55 + r.nextDouble() * 0.5));
                    level.addParticle(dust(1.0f, 0.85f, 0.3f, 0.8f), p[0], p[1], p[2], 0, 0.03, 0);
                    // Indices 0, 3 and 6 add a note, three per burst. For the vanilla note
                    // particle, the first velocity argument sets its color rather than moving it.
                    if (i % 3 == 0) level.addParticle(ParticleTypes.NOTE, p[0], p[1] + 0.2, p[2], r.nextDouble(), 0, 0);
                }
            }
            case "ev.note" -> {
                // Music note
                double[] p = at(self, 0, (r.nextDouble() - 0.5) * 0.6, h + 0.1);
                level.addParticle(ParticleTypes.NOTE, p[0], p[1], p[2], r.nextDouble(), 0, 0);
            }
            case "ev.heart" -> {
                // Hearts in front of her
                for (int i = 0; i < 3; i++) {
                    double[] p = at(self, 0.3, (r.nextDouble() - 0.5) * 0.5, h * 0.95);
                    level.addParticle(ParticleTypes.HEART, p[0], p[1], p[2], 0, 0.05, 0);
                }
            }
            case "ev.embers" -> {
                // Variant-flavored embers: lava and flames (gaia), dragon breath and reverse portal (demon)
                for (int i = 0; i < 14; i++) {
                    // Fourteen embers start 0.15 to 0.45 behind the body, up to 0.9 to either
                    // side, and between 0.4 and 1.0 of the body height.
                    double[] p = at(self, -0.15 - r.nextDouble() * 0.3, (r.nextDouble() - 0.5) * 1.8,
                            h * (0.4 + r.nextDouble() * 0.6));
                    SimpleParticleType t = switch (v) {
                        // Every third ember (indices 0, 3, 6, 9 and 12, five in all) uses the
                        // heavier particle for GAIA and DEMON. ANGEL and JESTER fall to the
                        // default and get END_ROD for all fourteen.
                        case GAIA -> (i % 3 == 0 ? ParticleTypes.LAVA : ParticleTypes.SMALL_FLAME);
                        case DEMON -> (i % 3 == 0 ? ParticleTypes.DRAGON_BREATH : ParticleTypes.REVERSE_PORTAL);
                        default -> ParticleTypes.END_ROD;
                    };
                    level.addParticle(t, p[0], p[1], p[2], (r.nextDouble() - 0.5) * 0.06, 0.05 + r.nextDouble() * 0.06, (r.nextDouble() - 0.5) * 0.06);
                }
            }
            case "ev.ring" -> {
                // Variant-colored dust ring spreading outward at her feet, with
                // accent particles riding the ring.
                float[] c = switch (v) {
                    case GAIA -> new float[]{1.0f, 0.62f, 0.16f};
                    case DEMON -> new float[]{0.88f, 0.25f, 1.0f};
                    case ANGEL -> new float[]{1.0f, 0.92f, 0.55f};
                    default -> new float[]{0.7f, 0.4f, 1.0f};
                };
                // All ring particles spawn at the feet and differ only in velocity, so radius acts
                // as a horizontal speed and the ring grows outward as they move.
                double radius = 0.22;
                int n = 36;
                for (int i = 0; i < n; i++) {
                    // Gives 36 evenly spaced angles, 10 degrees apart.
                    double th = (i / (double) n) * Math.PI * 2;
                    level.addParticle(dust(c[0], c[1], c[2], 1.3f), self.getX(), self.getY() + 0.1, self.getZ(),
                            Math.cos(th) * radius, 0.02, Math.sin(th) * radius);
                    // Every fourth point (9 of the 36) adds an accent moving slightly faster, at
                    // 0.26, so the accents ride just outside the dust ring.
                    if (i % 4 == 0) {
                        SimpleParticleType sp = switch (v) {
                            case GAIA -> ParticleTypes.FLAME;
                            case DEMON -> ParticleTypes.REVERSE_PORTAL;
                            case ANGEL -> ParticleTypes.END_ROD;
                            default -> ParticleTypes.NOTE;
                        };
                        level.addParticle(sp, self.getX(), self.getY() + 0.1, self.getZ(),
                                Math.cos(th) * (radius + 0.04), 0.04, Math.sin(th) * (radius + 0.04));
                    }
                }
            }
            case "ev.rays" -> {
                // Rays rising upward plus golden dust
                for (int i = 0; i < 14; i++) {
                    // A random angle and a radius up to 0.45 scatter the rays over a disc. Each
                    // ray starts at a random height within the body and rises at 0.12 to 0.28.
                    double a = r.nextDouble() * Math.PI * 2;
                    double rad = r.nextDouble() * 0.45;
                    level.addParticle(ParticleTypes.END_ROD, self.getX() + Math.cos(a) * rad,
                            self.getY() + 0.1 + r.nextDouble() * h, self.getZ() + Math.sin(a) * rad,
                            0, 0.12 + r.nextDouble() * 0.16, 0);
                }
                for (int i = 0; i < 6; i++) {
                    level.addParticle(dust(1.0f, 0.92f, 0.5f, 0.9f), self.getX() + (r.nextDouble() - 0.5) * 0.9,
                            self.getY() + h * 0.5, self.getZ() + (r.nextDouble() - 0.5) * 0.9, 0, 0.2, 0);
                }
            }
            case "ev.sparkle" -> {
                for (int i = 0; i < 6; i++) {
                    double[] p = at(self, (r.nextDouble() - 0.5) * 1.0, (r.nextDouble() - 0.5) * 1.4,
                            h * (0.3 + r.nextDouble() * 0.8));
                    // Even indices give END_ROD and odd ones give GLOW, three of each.
                    level.addParticle(i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.GLOW,
                            p[0], p[1], p[2], 0, 0.02, 0);
                }
            }
            case "ev.feather" -> {
                // Feathers drifting down behind her
                for (int i = 0; i < 4; i++) {
                    double[] p = at(self, -0.3 - r.nextDouble() * 0.3, (r.nextDouble() - 0.5) * 2.2,
                            h * (0.7 + r.nextDouble() * 0.5));
                    // Even and odd feathers get two different tints. The negative y velocity makes
                    // them sink with a small horizontal drift.
                    level.addParticle(dust(i % 2 == 0 ? 1.0f : 1.0f, i % 2 == 0 ? 1.0f : 0.9f, i % 2 == 0 ? 0.95f : 0.55f, 1.0f),
                            p[0], p[1], p[2], (r.nextDouble() - 0.5) * 0.04, -0.02, (r.nextDouble() - 0.5) * 0.04);
                }
            }
            case "ev.flame" -> {
                // Fire breath: flames sprayed forward from the mouth
                double[] mouth = at(self, 0.35, 0, h * 0.86);
                // The forward direction is sampled once so all four flames spray the same way.
                double f_x = fx(self), f_z = fz(self);
                for (int i = 0; i < 4; i++) {
                    // Forward speed is 0.28 to 0.50, with up to 0.04 of jitter per horizontal
                    // axis; only the first particle is the full-size flame.
                    double spd = 0.28 + r.nextDouble() * 0.22;
                    SimpleParticleType spark = (i == 0) ? ParticleTypes.FLAME : ParticleTypes.SMALL_FLAME;
                    level.addParticle(spark, mouth[0], mouth[1], mouth[2],
                            f_x * spd + (r.nextDouble() - 0.5) * 0.08,
                            0.02 + r.nextDouble() * 0.04,
                            f_z * spd + (r.nextDouble() - 0.5) * 0.08);
                }
                // a puff of smoke along with the flame
                level.addParticle(ParticleTypes.SMOKE, mouth[0], mouth[1], mouth[2],
                        f_x * 0.15, 0.05, f_z * 0.15);
            }
            default -> {
            }
        }
    }

    /** Per-variant ambient particles. */
    private static void ambient(HelperEntity self, HelperVariant v) {
        Level level = self.level();
        RandomSource r = self.getRandom();
        double h = self.getBbHeight();
        // t drives the modulo gates below, so each variant's ambient fires on fixed tick
        // multiples, thinned by a random roll.
        int t = self.tickCount;
        switch (v) {
            case ANGEL -> {
                // Fires on every 5th tick with a 1-in-2 roll, which averages one sinking mote per
                // 10 ticks behind the body.
                if (t % 5 == 0 && r.nextInt(2) == 0) {
                    double[] p = at(self, -0.3, (r.nextDouble() - 0.5) * 1.8, h * (0.5 + r.nextDouble() * 0.5));
                    level.addParticle(dust(1.0f, 0.93f, 0.6f, 0.7f), p[0], p[1], p[2], 0, -0.015, 0);
                }
                if (t % 40 == 0) { // faint halo periodically
                    double[] p = at(self, 0, (r.nextDouble() - 0.5) * 0.9, h + 0.2);
                    level.addParticle(ParticleTypes.END_ROD, p[0], p[1], p[2], 0, 0.01, 0);
                }
            }
            case DEMON -> {
                // Fires on every 8th tick with a 1-in-3 roll, about one particle per 24 ticks.
                if (t % 8 == 0 && r.nextInt(3) == 0) {
                    // The sign is chosen separately from the 0.3 to 0.9 magnitude, so the particle
                    // always appears to one side and never directly behind the center.
                    double[] p = at(self, -0.25, (r.nextBoolean() ? 1 : -1) * (0.3 + r.nextDouble() * 0.6),
                            h * (0.55 + r.nextDouble() * 0.4));
                    level.addParticle(ParticleTypes.REVERSE_PORTAL, p[0], p[1], p[2], 0, 0.03, 0);
                }
            }
            case GAIA -> {
                // Fires on every 10th tick with a 1-in-3 roll, roughly one ember per 30 ticks,
                // placed 0.3 to 1.0 to either side.
                if (t % 10 == 0 && r.nextInt(3) == 0) {
                    double[] p = at(self, -0.3, (r.nextBoolean() ? 1 : -1) * (0.3 + r.nextDouble() * 0.7),
                            h * (0.5 + r.nextDouble() * 0.5));
                    level.addParticle(dust(1.0f, 0.5f, 0.12f, 0.7f), p[0], p[1], p[2], 0, 0.04, 0);
                }
            }
            case JESTER -> {
                // Fires on every 30th tick with a 1-in-2 roll, about one sparkle per 60 ticks.
                if (t % 30 == 0 && r.nextInt(2) == 0) {
                    // gold sparkle at head height to one side
                    double[] p = at(self, 0, (r.nextBoolean() ? 1 : -1) * (0.5 + r.nextDouble() * 0.5), h + 0.05);
                    level.addParticle(dust(1.0f, 0.85f, 0.3f, 0.6f), p[0], p[1], p[2], 0, 0.02, 0);
                }
            }
            // ASTRAL would land here, but tick has already returned for it.
            default -> {
            }
        }
    }

}
