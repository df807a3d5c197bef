/*
 * Holds each weapon family's swing combo as a static table of Swing records, plus the easing and
 * timing math used to play them. A caller picks a family by WeaponKind, asks variants for the
 * combo length, and fetches one swing with get, whose index wraps around the table. ticks supplies
 * the swing length in ticks, and strike and trailAlpha turn normalized swing progress (0 to 1)
 * into a strike blend and a trail opacity. STRIKE_START and HOLD_END are shared by strike and
 * trailAlpha, so moving either one shifts the pose timing and the trail timing together.
 */
package com.ellato.helper.client;

import com.ellato.helper.WeaponKind;

/**
 * Choreography data for the swing system: per-swing pose keyframes (windup, strike, follow-through) plus a
 * weapon-specific trail effect, grouped by {@link WeaponKind}. Pure data + pure timing math, no rendering.
 */
public final class HelperSwings {
    /** Strike window start: the trail lights up here. */
    public static final float STRIKE_START = 0.20F;

    /** Strike window end: the trail starts fading here. */
    public static final float HOLD_END = 0.42F;

    /** Start of the settle phase. */
    public static final float SETTLE = 0.70F;

    /**
     * One full turn in radians. Full-turn swings pass it as spin, while the other swings in the
     * tables pass 0.
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    private HelperSwings() {}

    /**
     * ARC_RING has no factory method, so its trails are built with the canonical Trail
     * constructor.
     */
    public enum TrailType { NONE, ARC, THRUST, RING, ARC_RING }

    /**
     * One swing's trail effect: its type, roll, swept start/end angles, inner/outer radii, its height on the body,
     * and {@code side} (lateral offset).
     */
    public record Trail(TrailType type, float roll, float from, float to, float inner, float outer, float height, float side) {
        /**
         * Keeps from and to in the order given, and the tables use both orders. SWORD's first arc
         * goes from 110 to -120, and its third from -110 to 105. Lateral offset is always 0 for
         * arcs.
         */
        static Trail arc(float roll, float from, float to, float inner, float outer, float height) {
            return new Trail(TrailType.ARC, roll, from, to, inner, outer, height, 0.0F);
        }

        /**
         * Roll and both angles are fixed at 0, and the inner radius is fixed at 0.25, so length
         * becomes the outer radius. For example, thrust(1.2F, 0.2F, 2.0F) yields inner 0.25, outer
         * 2.0, height 1.2 and side 0.2. A length below 0.25 would put outer inside inner.
         */
        static Trail thrust(float height, float side, float length) {
            return new Trail(TrailType.THRUST, 0.0F, 0.0F, 0.0F, 0.25F, length, height, side);
        }

        /**
         * Derives the inner radius as outer minus 0.35, so every ring made here is a 0.35-wide
         * band. For example, ring(1.1F, 2.0F) gives inner 1.65 and outer 2.0. The RING trails in
         * the tables are built with the canonical constructor and pick their own inner radius.
         */
        static Trail ring(float height, float outer) {
            return new Trail(TrailType.RING, 0.0F, 0.0F, 0.0F, outer - 0.35F, outer, height, 0.0F);
        }
    }

    /**
     * One swing of a family: pose keyframes (windup, strike, follow) plus its trail.
     * {@code spin} is an extra rotation in radians (a full turn for spin attacks); {@code groundShock} flags a
     * ground impact. {@code offhandTrail} (nullable) and {@code leftDelay} (fraction of the duration) describe the
     * left arm's own trail and timing offset.
     */
    public record Swing(
        float[] windup,
        float[] strike,
        float[] follow,
        float spin,
        Trail trail,
        Trail offhandTrail,
        boolean groundShock,
        float leftDelay
    ) {
        /** Single trail, no left-arm delay. */
        public Swing(float[] windup, float[] strike, float[] follow, float spin, Trail trail, boolean groundShock) {
            // Leaves offhandTrail null and leftDelay 0, so consumers must accept a null offhand
            // trail for swings built this way.
            this(windup, strike, follow, spin, trail, null, groundShock, 0.0F);
        }
    }

    /** frames(...) reads as a pose table. */
    private static float[] frames(float... values) {
        // Returns the varargs array itself. A call with a list of literals gets a fresh array, but
        // passing an existing float[] returns that same array. Swing stores these references as
        // given, and its accessors hand them back, so writing into a returned keyframe array
        // changes the shared static tables for every later caller.
        return values;
    }

    /**
     * Plain swing with no spin, no offhand trail and no ground shock. Most single-trail table
     * entries use this helper or shock.
     */
    private static Swing swing(float[] windup, float[] strike, float[] follow, Trail trail) {
        return new Swing(windup, strike, follow, 0.0F, trail, null, false, 0.0F);
    }

    /**
     * Same as the plain swing helper except that groundShock is true.
     */
    private static Swing shock(float[] windup, float[] strike, float[] follow, Trail trail) {
        return new Swing(windup, strike, follow, 0.0F, trail, null, true, 0.0F);
    }

    /** Distinct left-arm trail, with ground shock. */
    private static Swing shock(float[] windup, float[] strike, float[] follow, Trail trail, Trail offhandTrail) {
        // Ground-shock swing whose left arm draws its own trail, started at the same time as the
        // main one because leftDelay is 0.
        return new Swing(windup, strike, follow, 0.0F, trail, offhandTrail, true, 0.0F);
    }

    /** Distinct left-arm trail delayed by leftDelay (fraction of the duration), with ground shock. */
    private static Swing shock(float[] windup, float[] strike, float[] follow, Trail trail, Trail offhandTrail, float leftDelay) {
        // Ground-shock swing with an offhand trail whose start is shifted by leftDelay. The DUAL
        // table does not call this overload; its delayed swings use the non-shock swing overload.
        return new Swing(windup, strike, follow, 0.0F, trail, offhandTrail, true, leftDelay);
    }

    /**
     * No shock, with an offhand trail that starts together with the main trail. DUAL's first and
     * fifth swings mirror the main arc with a negated roll.
     */
    private static Swing swing(float[] windup, float[] strike, float[] follow, Trail trail, Trail offhandTrail) {
        return new Swing(windup, strike, follow, 0.0F, trail, offhandTrail, false, 0.0F);
    }

    /**
     * No shock, with a delayed offhand trail. In DUAL, leftDelay is 0.08 for the arc-plus-thrust
     * swing and 0.06 for the crossing arcs.
     */
    private static Swing swing(float[] windup, float[] strike, float[] follow, Trail trail, Trail offhandTrail, float leftDelay) {
        return new Swing(windup, strike, follow, 0.0F, trail, offhandTrail, false, leftDelay);
    }

    /** Sword combo: arcs and a thrust, several with ground shock. */
    private static final Swing[] SWORD = {
        shock(frames(0.70F, -0.05F, -1.35F, 1.2F, 0.2F,  -0.3F, 0.2F, 0.1F,  -0.2F,-0.3F,   0F,   0.5F),
              frames(-0.70F, 0.1F, -1.45F,  -0.9F,  0.0F, -0.05F, -0.1F, 0.3F, -0.3F,-0.4F, 2.5F, 1.0F),
              frames(-0.85F, 0.12F, -1.10F, -1.3F, -0.2F, -0.2F, -0.2F, 0.4F, -0.3f, -0.3F,  2.0F, 1.0F),
              Trail.arc(-8.0F, 110.0F, -120.0F, 0.75F, 1.60F, 1.20F)),
        // Thrust.
        swing(frames(0.40F, 0.0F, -0.70F,  0.1F, 0.1F, -1.4F, 0.2F, -0.1F, -0.2F,-0.3F, -0.5F, 0.8F),
              frames(-0.10F, 0.1F, -1.55F, -0.05F, 0.0F, -0.05F, 0.3F, 0.1F, -0.3F, -0.2F, 3.5F, 1.2F),
              frames(-0.10F, 0.1F, -1.50F, 0.0F, 0.0F, -0.1F, 0.3F, 0.1F, -0.3f, -0.2F, 3.0F, 1.2F),
              Trail.thrust(1.2F, 0.2F, 2.0F)),
        swing(frames(-0.60F, 0.15F, -0.35F, -0.9F, -0.3F, -0.4F, 0.2F, 0.1F,  -0.2F,-0.3F, 0.5F, 1.5F),
              frames(0.55F,  -0.15F, -2.50F, 0.70F, 0.35F, -0.1F, -0.2F, -0.3F, -0.4F,-0.3F, 2.0F, 0.0F),
              frames(0.70F,  -0.20F, -2.80F, 0.90F, 0.45F, -0.2F, -0.2F, -0.4F, -0.4f,-0.3F, 1.5F, 0.0F),
              Trail.arc(40.0F, -110.0F, 105.0F, 0.75F, 1.60F, 1.15F)),
        shock(frames(0.10F, -0.28F, -2.85F, 0.15F, 0.05F, -0.6F, -2.6F, -0.15F,-0.05F,-0.6F, 0F, -0.2F),
              frames(-0.05F, 0.35F, -0.85F,  0.05F, 0.0F, -0.05F, -0.85F, -0.05F, 0.0F, -0.05F, 2.8F, 1.4F),
              frames(-0.05F, 0.35F, -0.75F,  0.05F, 0.0F, -0.1F, -0.75F, -0.05F, 0.0F, -0.1F, 2.5F, 1.5F),
              Trail.arc(90.0F, 110.0F, -75.0F, 0.75F, 1.75F, 1.25F)),
        shock(frames(-0.65F, 0.15F, -0.45F, -0.7F, -0.2F, -1.4F, -0.5F, 0.4F,  0.0F,-0.6F,  -0.5F, 2.8F),
              frames(0.70F,  -0.10F, -1.35F, 0.95F,  0.25F, -0.05F, 0.2F, -0.3F, -0.2F,-0.4F,  4.2F, 1.2F),
              frames(0.85F,  -0.12F, -1.15F, 1.15F,  0.35F, -0.15F, 0.2F, -0.3F, -0.2F,-0.4f,  3.8F, 1.2F),
              Trail.arc(-12.0F, -115.0F, 125.0F, 0.80F, 1.90F, 1.10F)),
        shock(frames(0.40F, 0.20F, 0.20F, 0.20F, 0.1F, -1.4F, -0.3F, -0.2F, 0.0F,-0.6F, 0.0F, 1.8F),
              frames(-0.35F, -0.20F, -2.55F, 0.10F, 0.15F, -0.1F, 0.4F, 0.2F, -0.2f,-0.3F,  2.4F, -0.4F),
              frames(-0.40F, -0.20F, -2.75F, 0.15F, 0.2F, -0.15F, 0.4F, 0.2F, -0.2F,-0.3F,  2.0F, -0.2F),
              Trail.arc(55.0F, -95.0F, 95.0F, 0.75F, 1.85F, 1.20F))
    };

    /** Dagger combo: a stab, a horizontal slash, then a spin finisher with ground shock. */
    private static final Swing[] DAGGER = {
        swing(frames(0.35F, 0.0F, -1.0F, 0.1F, 0.1F,  -1.5F, -0.8F, 0.3F, 0.0F,-1.2F, 0.0F, 1.0F),
              frames(-0.25F, 0.1F,  -1.65F,-0.15F, 0.0F, 0F, -0.5F, 0.5F, 0.0F,-1.4F, 3.0F, 1.0F),
              frames(-0.20F, 0.1F, -1.55F,-0.10F, 0.0F, -0.1F, -0.5F, 0.5F, 0.0F,-1.3F, 2.5F, 1.0F),
              Trail.thrust(1.2F, 0.3F, 1.7F)),
        swing(frames(-0.50F, 0.0F, -1.3F,  -1.0F,  -0.3F,-0.4F, -1.0F, 0.6F, 0.0F,-1.0F, 0.5F, 1.2F),
              frames(0.60F, 0.05F, -1.3F, 1.0F, 0.3F, -0.1F, -0.6F, -0.2F, 0.0F,-0.8F, 2.0F, 1.2F),
              frames(0.70F, 0.05F, -1.1F,  1.2F, 0.4F, -0.2F, -0.5F, -0.3F, 0.0F,-0.7F, 1.5F, 1.2F),
              Trail.arc(15.0F, -100.0F, 100.0F, 0.50F, 1.15F, 1.15F)),
        // Full-turn spin.
        new Swing(frames(0.40F, 0.0F, -1.2F, 1.0F, 0.3F, -0.3F, -0.4F, -0.6F, -0.4F,-0.4F, 0.0F, 1.5F),
              frames(-0.40F, 0.0F, -1.4F, -0.6F, -0.2F, -0.1F, -0.3F, 0.7F, -0.6F,-0.2F, 1.5F, 1.5F),
              frames(-0.50F, 0.0F, -1.2F, -0.8F, -0.2F, -0.2F, -0.3F, 0.6F, -0.5F,-0.3F, 1.0F, 1.2F),
              TAU, new Trail(TrailType.ARC_RING, 0.0F, 0.0F, 0.0F, 0.60F, 1.35F, 1.05F, 0.0F), true)
    };

    /** Axe combo: three heavy arcs, each with ground shock. */
    private static final Swing[] AXE = {
        shock(frames(0.60F, -0.25F, -2.7F, 0.6F, 0.3F, -0.9F, -2.2F, 0.9F, 0.2F,-0.9F, 0.0F, -0.3F),
              frames(-0.50F,  0.30F, -0.7F, -0.5F, 0.0F, -0.1F, -0.8F, 0.1F, 0.0F,-0.2F, 2.5F, 1.8F),
              frames(-0.60F,  0.30F, -0.45F,-0.7F, 0.0F, -0.1F,-0.55F, 0.0F, 0.0F,-0.1F, 2.5F, 2.0F),
              Trail.arc(45.0F, 115.0F, -85.0F, 0.80F, 1.70F, 1.20F)),
        shock(frames(0.8F, 0.0F, -1.2F, 1.3F, 0.3F, -0.5F, -1.2F, 1.6F, 0.0F,-0.5F, 0.0F, 1.2F),
              frames( -0.8F, 0.1F, -1.3F, -0.8F, 0.0F, -0.1F, -1.3F,-0.4F, 0.0F,-0.2F, 2.0F, 1.4F),
              frames(-1.0F, 0.1F, -1.1F, -1.2F,-0.1F, -0.2F, -1.1F,-0.7F, 0.0F,-0.2F, 1.5F, 1.4F),
              Trail.arc(-5.0F, 120.0F, -130.0F, 0.85F, 1.80F, 1.10F)),
        shock(frames(0F, -0.35F, -3.0F, 0.05F, 0F, -0.9F, -3.0F, -0.05F, 0F,-0.90F, 0.0F, -0.6F),
              frames(0F, 0.45F, -0.50F, 0.1F, 0F, -0.1F, -0.50F, -0.1F, 0F,-0.1F,3.0F, 2.4F),
              frames(0F, 0.45F, -0.30F, 0.1F, 0F, -0.1F, -0.30F, -0.1F, 0F,-0.1F,3.0F, 2.6F),
              Trail.arc(90.0F, 100.0F, -75.0F, 0.80F, 1.70F, 1.25F))
    };

    /**
     * Returns the combo length for a kind, so a caller can step an index through the combo before
     * it wraps. The shown tables hold 6 swings for SWORD, HEAVY, SPEAR and STAFF, 3 for DAGGER,
     * AXE and FIST, and 7 for DUAL.
     */
    public static int variants(WeaponKind kind) {
        // Any kind not listed falls back to the SWORD table. This switch must stay in step with
        // the one in get, or the reported length and the table indexed would disagree. A null kind
        // throws NullPointerException, because switching on a null enum does.
        Swing[] swings = switch (kind) {
            case DAGGER -> DAGGER;
            case AXE -> AXE;
            case HEAVY -> HEAVY;
            case SPEAR -> SPEAR;
            case STAFF -> STAFF;
            case DUAL -> DUAL;
            case FIST -> FIST;
            default -> SWORD;
        };
        return swings.length;
    }

    /**
     * Chooses the family table with the same mapping as variants, then picks one swing by a
     * wrapped index. The index may therefore be a running counter with no reset.
     */
    public static Swing get(WeaponKind kind, int index) {
        Swing[] swings = switch (kind) {
            case DAGGER -> DAGGER;
            case AXE -> AXE;
            case HEAVY -> HEAVY;
            case SPEAR -> SPEAR;
            case STAFF -> STAFF;
            case DUAL -> DUAL;
            case FIST -> FIST;
            default -> SWORD;
        };
        // floorMod keeps the result in 0..length-1 even for negative input. For DAGGER, with 3
        // swings, index 4 gives 1 and index -1 gives 2, whereas % would give -1 and throw.
        return swings[Math.floorMod(index, swings.length)];
    }

    /**
     * Swing length in ticks, read from the kind's swingTicks field.
     */
    public static int ticks(WeaponKind kind) {
        // A swingTicks of zero or below falls back to 10 ticks, so the result is always positive
        // and can safely divide elapsed ticks into a 0..1 progress value.
        return kind.swingTicks > 0 ? kind.swingTicks : 10;
    }

    /** HEAVY family: overhead slams with ground shock, arcs and full-turn spins. */
    private static final Swing[] HEAVY = {
        new Swing(frames(0.00F, -0.45F, -3.15F, 0.1F, 0.0F,  -1.0F,  -3.1F, -0.1F, 0.0F,-1.0F, 0.0F, -1.0F),
              frames(0.00F,  0.50F,  -0.45F,   0.05F, 0.0F,  0.0F,  -0.45F,-0.05F, 0.0F,0.0F, 3.5F, 3.2F),
              frames(0.00F,  0.50F,  -0.30F,   0.05F, 0.0F,  0.0F,  -0.30F,-0.05F, 0.0F,0.0F, 3.2F, 3.5F),
              0F, Trail.arc(90.0F, 110.0F, -75.0F, 1.00F, 2.30F, 1.35F), true),
        new Swing(frames(-0.90F, 0.10F, -0.70F, -0.80F, -0.20F, -0.20F, -0.70F, -0.40F, 0F, -0.20F, 0.50F, 1.50F),
              frames(0F, 0F, -1.35F, 0F, 0.10F, -0.10F, -1.35F, 0.50F, 0F, -0.20F, 1.50F, 1.50F),
              frames(0.20F, 0F, -1.20F, 0.30F, 0.10F, -0.20F, -1.20F, 0.60F, 0F, -0.20F, 1.00F, 1.20F),
              TAU, new Trail(TrailType.ARC_RING, 0.0F, 0.0F, 0.0F, 0.90F, 2.10F, 1.10F, 0F), false),
        swing(frames(0.80F, -0.20F, -2.6F, 0.5F, 0.2F, -0.8F, -2.2F, 0.8F, 0.1F,-0.9F, -0.5F, 0.5F),
              frames(-0.80F, 0.30F, -0.6F, -0.5F, -0.1F, -0.1F, -0.8F, -0.2F, 0.0F,-0.2F, 3.2F, 2.2F),
              frames(-1.00F, 0.30F, -0.4F, -0.7F, -0.2F, -0.1F, -0.6F, -0.3F, 0.0F,-0.2F, 3.0F, 2.4F),
              Trail.arc(45.0F, 120.0F, -90.0F, 0.90F, 2.05F, 1.15F)),
        swing(frames(0.70F, 0.35F, 0.4F, 0.3F, 0.15F, -1.2F, 0.2F, -0.3F, 0.0F,-0.8F, -0.5F, 2.5F),
              frames(-0.60F, -0.35F, -2.85F,0.10F, 0.15F, -0.1F, -2.5F,-0.2F, 0.0F,-0.2f, 3.2F, -0.8F),
              frames(-0.70F, -0.30F, -3.0F, 0.15F, 0.2F, -0.15F, -2.6F,-0.2F, 0.0F,-0.2F, 2.8F, -0.6F),
              Trail.arc(-85.0F, -100.0F, 80.0F, 1.00F, 2.35F, 1.35F)),
        new Swing(frames(0.0F, -0.25F, -3.1F, 0.05F, 0.0F, -0.9F, -3.1F, -0.05F, 0.0F,-0.9F, 0.0F, -1.2F),
              frames(0.0F, 0.48F, -0.5F,  0.05F, 0.0F, 0.0F,  -0.5F,-0.05F, 0.0F, 0.0F, 3.6F, 4.2F),
              frames(0.0F, 0.48F, -0.4F,  0.05F, 0.0F, 0.0F,  -0.4F,-0.05F, 0.0F, 0.0F, 3.4F, 4.4F),
              0.0F, Trail.arc(90.0F, 115.0F, -70.0F, 1.00F, 2.40F, 1.30F), true),
        new Swing(frames(0.85F, 0.0F, -1.1F, 1.25F, 0.2F,  -0.4F, -1.1F, 1.25F, 0.0F, -0.4F, 0.0F, 1.5F),
              frames(-0.80F, 0.10F, -1.35F,-0.70F, -0.1F, -0.1F, -1.35F,-0.3F, 0.0F, -0.1F, 2.5F, 1.8F),
              frames(-1.00F, 0.10F, -1.20F,-1.00F, -0.2F, -0.15F,-1.20F,-0.5F, 0.0F, -0.15F, 2.0F, 1.8F),
              TAU, new Trail(TrailType.RING, 0.0F, 0.0F, 0.0F, 1.10F, 2.35F, 1.05F, 0.0F), false)
    };

    /** Spear combo: thrusts, an overhead strike, a sweep and a spin. */
    private static final Swing[] SPEAR = {
        shock(frames(0.55F, 0.0F, -0.65F, -0.22F, 0.12F, -1.45F, -1.25F, 0.45F, -0.15F, -0.45F, -0.5F, 1.2F),
              frames(-0.25F, 0.12F, -1.55F, 0.05F, 0.0F, -0.05F, -1.45F, 0.25F, -0.05F, -0.15F, 4.8F, 1.4F),
              frames(-0.20F, 0.12F, -1.50F, 0.05F, 0.0F, -0.1F, -1.40F, 0.25F, -0.05F, -0.15F, 4.2F, 1.4F),
              Trail.thrust(1.35F, 0.15F, 3.2F)),
        swing(frames(0.25F, 0.0F, -0.85F, 0.05F, 0.0F, -1.55F, -1.15F, 0.35F, 0.0F, -0.5F, -0.3F, 0.8F),
              frames(-0.15F, 0.08F, -1.60F, -0.02F, 0.0F, -0.05F, -1.50F, 0.2F, 0.0F, -0.05F, 4.4F, 1.0F),
              frames(-0.12F, 0.08F, -1.55F, 0.0F, 0.0F, -0.08F, -1.45F, 0.2F, 0.0F, -0.08F, 3.8F, 1.0F),
              Trail.thrust(1.3F, 0.12F, 2.9F)),
        shock(frames(-0.35F, -0.12F, -1.75F, 0.35F, 0.15F, -0.85F, -0.75F, -0.35F, -0.15F, -0.95F, 0.0F, 0.6F),
              frames(0.20F, 0.15F, -1.45F, -0.05F, 0.0F, -0.15F, -1.35F, 0.15F, 0.0F, -0.25F, 3.8F, 0.4F),
              frames(0.25F, 0.15F, -1.40F, -0.05F, 0.0F, -0.2F, -1.30F, 0.15F, 0.0F, -0.25F, 3.2F, 0.4F),
              Trail.thrust(1.3F, -0.1F, 2.8F)),
        new Swing(frames(0.0F, -0.25F, -2.65F, 0.12F, 0.0F, -0.95F, -2.45F, -0.12F, 0.0F, -0.95F, 0.0F, -0.5F),
              frames(0.0F, 0.42F, -0.75F, 0.05F, 0.0F, -0.15F, -0.80F, 0.2F, 0.0F, -0.2F, 3.2F, 3.5F),
              frames(0.0F, 0.42F, -0.70F, 0.05F, 0.0F, -0.1F, -0.75F, 0.2F, 0.0F, -0.15F, 3.2F, 3.8F),
              0.0F, Trail.thrust(1.25F, 0.1F, 3.0F), null, true, 0.0F),
        shock(frames(0.75F, 0.05F, -1.15F, 1.15F, 0.25F, -0.55F, -1.15F, 1.45F, 0.0F, -0.45F, 0.0F, 1.8F),
              frames(-0.75F, 0.12F, -1.25F, -0.75F, 0.0F, -0.15F, -1.25F, -0.35F, 0.0F, -0.25F, 2.8F, 1.6F),
              frames(-0.90F, 0.12F, -1.10F, -1.05F, 0.0F, -0.2F, -1.15F, -0.5F, 0.0F, -0.25F, 2.2F, 1.6F),
              Trail.arc(15.0F, 125.0F, -115.0F, 1.10F, 2.45F, 1.05F)),
        new Swing(frames(0.55F, 0.15F, -0.75F, 0.75F, 0.15F, -1.15F, -0.85F, 0.85F, 0.0F, -0.65F, 0.0F, 2.2F),
              frames(-0.35F, 0.1F, -1.35F, -0.15F, 0.0F, -0.15F, -1.35F, 0.15F, 0.0F, -0.15F, 3.6F, 1.8F),
              frames(-0.45F, 0.1F, -1.30F, -0.2F, 0.0F, -0.2F, -1.30F, 0.15F, 0.0F, -0.15F, 3.0F, 1.8F),
              TAU, new Trail(TrailType.ARC_RING, 0.0F, 0.0F, 0.0F, 1.10F, 2.50F, 0.75F, 0.0F), null, true, 0.0F)
    };

    /** Fist combo: two jabs and an uppercut with ground shock. */
    private static final Swing[] FIST = {
        swing(frames(0.25F, 0.0F, -0.6F, 0.1F, 0.0F, -1.9F, -0.6F, -0.3F, 0.0F, -1.9F, 0.0F, 1.0F),
              frames(-0.35F, 0.05F, -1.6F, -0.15F, 0.0F, -0.05F, -0.6F, -0.3F, 0.0F, -1.9F, 2.0F, 1.0F),
              frames(-0.30F, 0.05F, -1.5F, -0.1F, 0.0F, -0.1F, -0.6F, -0.3F, 0.0F, -1.9F, 1.8F, 1.0F),
              Trail.thrust(1.3F, 0.25F, 1.3F)),
        swing(frames(-0.25F, 0.0F, -0.6F, 0.3F, 0.0F, -1.9F, -0.6F, -0.1F, 0.0F, -1.9F, 0.0F, 1.0F),
              frames(0.40F, 0.05F, -0.6F, 0.3F, 0.0F, -1.9F, -1.6F, 0.15F, 0.0F, -0.05F, 2.2F, 1.0F),
              frames(0.35F, 0.05F, -0.6F, 0.3F, 0.0F, -1.9F, -1.5F, 0.1F, 0.0F, -0.1F, 2.0F, 1.0F),
              Trail.thrust(1.3F, -0.25F, 1.3F)),
        shock(frames(0.30F, 0.2F, 0.1F, 0.1F, 0.1F, -1.6F, -0.6F, -0.3F, 0.0F, -1.9F, 0.0F, 2.2F),
              frames(-0.20F, -0.25F, -2.2F, -0.1F, 0.0F, -1.0F, -0.6F, -0.3F, 0.0F, -1.9F, 1.5F, -0.3F),
              frames(-0.20F, -0.25F, -2.4F, -0.1F, 0.0F, -1.1F, -0.6F, -0.3F, 0.0F, -1.9F, 1.2F, -0.3F),
              Trail.arc(90.0F, -60.0F, 80.0F, 0.40F, 1.00F, 1.10F))
    };

    /** Staff combo: overhead slams with rings, thrusts, a spin and a sweep. */
    private static final Swing[] STAFF = {
        new Swing(frames(0F, -0.38F, -2.85F, 0.08F, 0F, -1.15F, -2.85F, -0.08F, 0F, -1.15F, 0F, -0.40F),
              frames(0F, 0.35F, -0.80F, 0.04F, 0F, -0.22F, -0.80F, -0.04F, 0F, -0.22F, 2.60F, 2.80F),
              frames(0F, 0.35F, -0.75F, 0.04F, 0F, -0.18F, -0.75F, -0.04F, 0F, -0.18F, 2.60F, 2.90F),
              0F, new Trail(TrailType.RING, 0.0F, 0.0F, 0.0F, 1.00F, 2.20F, 0.15F, 0F), true),
        swing(frames(0.35F, 0F, -0.70F, 0.20F, 0F, -1.20F, -1.10F, 0.50F, 0F, -0.30F, -0.60F, 0.80F),
              frames(-0.10F, 0.10F, -1.50F, -0.04F, 0F, -0.10F, -1.45F, 0.25F, 0F, -0.10F, 3.80F, 1.10F),
              frames(-0.08F, 0.10F, -1.45F, 0F, 0F, -0.15F, -1.40F, 0.25F, 0F, -0.10F, 3.20F, 1.10F),
              Trail.thrust(1.25F, 0.1F, 2.4F)),
        new Swing(frames(-0.40F, 0F, -1.20F, -0.60F, 0F, -0.40F, -0.40F, 0.40F, 0F, -0.80F, 0.50F, 1.20F),
              frames(0F, 0F, -1.40F, 0.20F, 0.10F, -0.15F, -1.40F, 0.60F, 0F, -0.15F, 2.00F, 1.00F),
              frames(0.20F, 0F, -1.30F, 0.30F, 0.10F, -0.20F, -1.30F, 0.60F, 0F, -0.20F, 1.50F, 1.00F),
              TAU, new Trail(TrailType.ARC_RING, 0.0F, 0.0F, 0.0F, 0.90F, 2.10F, 1.20F, 0F), false),
        swing(frames(0.60F, -0.15F, -1.35F, 0.95F, 0.25F, -0.45F, -0.90F, 0.65F, 0.15F, -0.60F, 0.30F, 1.40F),
              frames(-0.55F, 0.10F, -1.25F, -0.85F, -0.10F, -0.15F, -1.20F, -0.40F, 0F, -0.20F, 2.80F, 1.40F),
              frames(-0.65F, 0.10F, -1.10F, -1.05F, -0.15F, -0.20F, -1.10F, -0.50F, 0F, -0.25F, 2.20F, 1.40F),
              Trail.arc(35.0F, -110.0F, 110.0F, 0.95F, 2.25F, 1.25F)),
        swing(frames(0.40F, 0.15F, -0.85F, 0.25F, 0F, -1.40F, -1.20F, 0.55F, 0F, -0.35F, -0.40F, 0.90F),
              frames(-0.12F, 0.08F, -1.60F, -0.02F, 0F, -0.05F, -1.55F, 0.20F, 0F, -0.05F, 4.20F, 1.20F),
              frames(-0.10F, 0.08F, -1.55F, 0F, 0F, -0.10F, -1.50F, 0.20F, 0F, -0.10F, 3.60F, 1.20F),
              Trail.thrust(1.3F, 0.12F, 2.8F)),
        new Swing(frames(0F, -0.42F, -2.70F, 0.12F, 0F, -0.95F, -2.55F, -0.12F, 0F, -0.95F, 0F, 0.20F),
              frames(0F, 0.42F, -0.70F, 0.04F, 0F, -0.15F, -0.80F, 0.18F, 0F, -0.20F, 3.20F, 2.60F),
              frames(0F, 0.42F, -0.65F, 0.04F, 0F, -0.10F, -0.75F, 0.18F, 0F, -0.15F, 3.00F, 2.80F),
              TAU, new Trail(TrailType.RING, 0.0F, 0.0F, 0.0F, 1.05F, 2.35F, 0.25F, 0F), true)
    };

    /** Dual-wield combo: each swing carries a separate left-arm trail, some with a delayed left strike. */
    private static final Swing[] DUAL = {
        shock(frames(0.0F, -0.08F, -1.15F, 1.15F, 0.35F, -0.6F, -1.15F, -1.15F, -0.35F, -0.6F, 0.0F, 0.6F),
              frames(0.0F, 0.12F, -1.45F, -0.75F, 0.12F, -0.18F, -1.45F, 0.75F, -0.12F, -0.18F, 2.8F, 1.2F),
              frames(0.0F, 0.12F, -1.30F, -0.9F, 0.0F, -0.22F, -1.30F, 0.9F, 0.0F, -0.22F, 2.2F, 1.2F),
              Trail.arc(28.0F, 125.0F, -60.0F, 0.75F, 1.80F, 1.15F), Trail.arc(-28.0F, -125.0F, 60.0F, 0.75F, 1.80F, 1.15F)),
        swing(frames(0.55F, -0.12F, -1.60F, 0.85F, 0.2F, -0.3F, -0.5F, 0.25F, 0.0F, -1.4F, 0.5F, 1.0F),
              frames(-0.45F, 0.12F, -1.35F, -0.75F, 0.0F, -0.1F, -1.60F, 0.12F, 0.0F, -0.05F, 3.2F, 1.0F),
              frames(-0.50F, 0.12F, -1.15F, -0.95F, 0.0F, -0.1F, -1.55F, 0.12F, 0.0F, -0.1F, 2.6F, 1.0F),
              Trail.arc(-32.0F, 110.0F, -70.0F, 0.70F, 1.70F, 1.25F), Trail.thrust(1.15F, -0.22F, 2.1F), 0.08F),
        new Swing(frames(0.70F, 0.0F, -1.00F, 1.15F, 0.25F, -0.3F, -0.5F, -0.55F, -0.25F, -0.5F, 0.0F, 1.2F),
              frames(-0.50F, 0.0F, -1.40F, 0.0F, 0.1F, -0.1F, -1.40F, 0.0F, -0.1F, -0.1F, 2.2F, 1.2F),
              frames(-0.70F, 0.0F, -1.25F, -0.3F, 0.0F, -0.2F, -1.25F, 0.3F, 0.0F, -0.2F, 1.6F, 1.2F),
              TAU, new Trail(TrailType.ARC_RING, 0.0F, -90.0F, 270.0F, 0.85F, 2.05F, 1.15F, 0.0F),
              new Trail(TrailType.ARC_RING, 0.0F, 90.0F, 450.0F, 0.80F, 1.95F, 1.10F, 0.0F), true, 0.0F),
        swing(frames(-0.50F, 0.0F, -1.25F, -0.9F, -0.2F, -0.35F, -0.9F, 0.7F, 0.2F, -0.8F, 0.8F, 1.1F),
              frames(0.60F, 0.08F, -1.35F, 0.95F, 0.2F, -0.15F, -1.45F, -0.85F, -0.15F, -0.15F, 3.0F, 1.1F),
              frames(0.70F, 0.08F, -1.15F, 1.1F, 0.25F, -0.2F, -1.30F, -1.0F, -0.15F, -0.2F, 2.4F, 1.0F),
              Trail.arc(12.0F, -100.0F, 100.0F, 0.65F, 1.65F, 1.20F),
              Trail.arc(-12.0F, 100.0F, -100.0F, 0.65F, 1.65F, 1.10F), 0.06F),
        swing(frames(0.0F, 0.35F, 0.15F, 0.25F, 0.1F, -1.35F, 0.15F, -0.25F, -0.1F, -1.35F, -0.5F, 3.2F),
              frames(0.0F, -0.25F, -2.45F, 0.45F, 0.35F, -0.15F, -2.45F, -0.45F, -0.35F, -0.15F, 2.8F, 0.0F),
              frames(0.0F, -0.20F, -2.65F, 0.55F, 0.4F, -0.2F, -2.65F, -0.55F, -0.4F, -0.2F, 2.0F, 0.0F),
              Trail.arc(65.0F, -80.0F, 80.0F, 0.70F, 1.75F, 1.30F), Trail.arc(-65.0F, -80.0F, 80.0F, 0.70F, 1.75F, 1.30F)),
        new Swing(frames(0.0F, -0.22F, -2.75F, 0.1F, 0.0F, -0.85F, -2.75F, -0.1F, 0.0F, -0.85F, 0.0F, -0.6F),
              frames(0.0F, 0.38F, -0.75F, 0.05F, 0.0F, -0.15F, -0.75F, -0.05F, 0.0F, -0.15F, 2.6F, 3.6F),
              frames(0.0F, 0.38F, -0.70F, 0.05F, 0.0F, -0.1F, -0.70F, -0.05F, 0.0F, -0.1F, 2.6F, 3.8F),
              0.0F, Trail.thrust(1.15F, 0.18F, 2.2F), Trail.thrust(1.15F, -0.18F, 2.2F), true, 0.0F),
        new Swing(frames(0.65F, -0.05F, -1.10F, 0.95F, 0.2F, -0.4F, -0.6F, -0.5F, -0.2F, -0.6F, 0.0F, 1.4F),
              frames(-0.60F, 0.05F, -1.45F, -0.1F, 0.08F, -0.1F, -1.35F, 0.1F, -0.08F, -0.1F, 2.4F, 1.2F),
              frames(-0.75F, 0.05F, -1.30F, -0.2F, 0.0F, -0.15F, -1.25F, 0.2F, 0.0F, -0.15F, 1.8F, 1.2F),
              TAU, new Trail(TrailType.RING, 0.0F, 0.0F, 0.0F, 0.90F, 2.25F, 1.15F, 0.0F),
              new Trail(TrailType.RING, 0.0F, 0.0F, 0.0F, 0.75F, 1.85F, 0.95F, 0.0F), true, 0.0F)
    };

    /** Clamps to [0, 1]. */
    public static float clamp01(float value) {
        // Values below 0 become 0 and values above 1 become 1. NaN is not caught by the first
        // test, and Math.min returns NaN for it, so NaN passes through unchanged.
        return value < 0 ? 0 : Math.min(1, value);
    }

    /** Fast at the start, then decelerates onto the end value. */
    public static float easeOutQuad(float t) {
        // Input is not clamped. t = 0.5 gives 1 - 0.25 = 0.75, t = 0 gives 0 and t = 1 gives 1.
        // Outside 0..1 the result turns back down, for example t = 2 gives 0.
        return 1.0F - (1.0F - t) * (1.0F - t);
    }

    /** Exponential ease-out: near-instant commit, long tail, exactly 1 from t = 1 on. */
    public static float easeOutExpo(float t) {
        // The raw curve only approaches 1: t = 0.5 gives 1 - 2^-4.5, about 0.956, and t just under
        // 1 gives about 0.998. The guard snaps to exactly 1 from t = 1 on, so a settled pose hits
        // its target exactly.
        return t >= 1.0F ? 1.0F : 1.0F - (float) Math.pow(2.0, -9.0F * t);
    }

    /** Symmetric sine ease-in-out. */
    public static float easeInOutSine(float t) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends. The input is not
        // clamped, and outside 0..1 the cosine keeps oscillating instead of holding at an end.
        return (float) (-(Math.cos(Math.PI * t) - 1.0) / 2.0);
    }

    /** Strike progress: exponential ease-out across the strike window. */
    public static float strike(float t) {
        // Rescales t so the window 0.20..0.42 (width 0.22) maps to 0..1, then clamps and eases. At
        // t = 0.31 the rescaled value is 0.11 / 0.22 = 0.5, giving about 0.956. Any t up to 0.20
        // gives 0, and any t from 0.42 on gives 1.
        return easeOutExpo(clamp01((t - STRIKE_START) / (HOLD_END - STRIKE_START)));
    }

    /** Trail opacity: hidden before the strike window, full through it, then fading out by 0.8. */
    public static float trailAlpha(float t) {
        // Before the strike window opens, the trail stays hidden.
        if (t < STRIKE_START) return 0.0F;
        // Full opacity for the whole window that strike eases through, so the trail is solid while
        // the pose commits.
        if (t < HOLD_END) return 1.0F;
        // Fades linearly over 0.38 of the swing, so alpha reaches 0 at 0.42 + 0.38 = 0.80, and the
        // clamp keeps it at 0 after that. At t = 0.61, (0.61 - 0.42) / 0.38 = 0.5, giving alpha
        // 0.5.
        return 1.0F - clamp01((t - HOLD_END) / 0.38F);
    }
}
