/*
 * Builds one frame of a procedural character pose by adding rotation and translation offsets into
 * a flat per-bone channel array p, measured against a reference array r with the same layout.
 * locomotion resets and updates the persistent state array s (smoothed yaw rate, acceleration,
 * landing, pelvis and root trackers) and writes gait, sway, airborne and landing layers plus foot
 * targets into s. stance then overrides feet and arms for aiming, combat or carrying, and swing
 * layers a keyframed attack driven by a phase P in [0,1). finish has to run last: it turns the
 * root offset and the foot targets into leg angles by 2-bone IK, counter-rotates the head against
 * the spine, and advances the tail, hair, skirt and wing springs whose state also lives in s.
 * locomotion rewrites all six foot targets every frame, and the later stages only blend or nudge
 * them, so it has to come before stance and swing.
 */
package com.ellato.helper.client;

/**
 * Procedural helper animation over a skeleton with per-bone joint channels.
 *
 * <p>Every frame: locomotion with walk/run blend, accel lean and plant bounce, airborne reach and tuck,
 * landing dip, per-style gait, combat stance and carry poses, leg IK to flat-ground feet, head
 * stabilization and damped springs on hair, tail, skirt and wings.
 *
 * <p>Authored swings are keyframed (windup, strike, follow) and layered on top of the procedural body.
 */
public final class HelperBody
{
    /**
     * Everything is static and works on caller-owned arrays, so the class is never instantiated.
     */
    private HelperBody() {}

    // ---- float math --------------------------------------------------------
    static final float PI = (float) Math.PI, TAU = PI * 2f;
    /**
     * Float wrappers around java.lang.Math so the animation code can stay in float arithmetic.
     */
    private static float sin(float x) {return (float) Math.sin(x);}
    private static float cos(float x) {return (float) Math.cos(x);}
    private static float sqrt(float x) {return (float) Math.sqrt(x);}
    private static float atan2(float y, float x) {return (float) Math.atan2(y, x);}
    private static float acos(float x) {return (float) Math.acos(x);}
    private static float fexp(float x) {return (float) Math.exp(x);}
    /**
     * A plain int cast truncates toward zero, so negative non-integers are stepped down one: -1.5
     * casts to -1, and -1.5 < -1 gives -2. Exact values such as -2.0 stay -2.
     */
    private static int ifloor(float x) {int i = (int) x; return x < i ? i - 1 : i;}
    static float clamp01(float x) {return x < 0 ? 0 : x > 1 ? 1 : x;}
    static float clamp(float x, float a, float b) {return x < a ? a : x > b ? b : x;}
    static float lerp(float a, float b, float t) {return a + (b - a) * t;}
    /**
     * Smoothstep of x between edges a and b. Below a it returns 0 and above b it returns 1.
     */
    static float sstep(float a, float b, float x)
    {
        // Normalizes x into [0,1] across the edge span. For example, sstep(0, 0.18, 0.09) gives t
        // = 0.5.
        float t = clamp01((x - a) / (b - a));
        // Cubic Hermite 3t^2 - 2t^3 has zero slope at both ends, so envelopes built from it start
        // and stop without a kink. With t = 0.5 the result is 0.5.
        return t * t * (3 - 2 * t);
    }
    /**
     * The result always lies in [0,1), even for negative input: frac(-0.25) = -0.25 - (-1) = 0.75.
     * The step-cycle and flourish phases rely on this.
     */
    static float frac(float x) {return x - ifloor(x);}
    /**
     * Folds an angle into [-PI, PI] by whole turns. Yaw differences pass through here so that
     * crossing the ±PI seam does not look like a near-full turn: 3.1 to -3.1 is a raw -6.2, which
     * wraps to about 0.083.
     */
    static float wrap(float a)
    {
        while (a > PI) a -= TAU;
        while (a < -PI) a += TAU;
        return a;
    }
    /** Smooth 0->1->0 pulse over x in [0,1]. */
    static float bump(float x) {return x <= 0 || x >= 1 ? 0 : sin(PI * x);}

    // ---- skeleton ----------------------------------------------------------
    // per-bone channel block: translation x/y/z then rotation x/y/z
    static final int STRIDE = 8, AX = 0, AY = 1, AZ = 2, ARX = 3, ARY = 4, ARZ = 5;
    /**
     * Bone ids serve as block indices, so channel c of bone b sits at p[b * STRIDE + c]. Each limb
     * lists its upper bone immediately before its lower bone (RARM then RARML, LARM then LARML),
     * and blendArm depends on that order because it treats b + 1 as the forearm.
     */
    static final int
        ROOT = 0, BODYBOTTOM = 1, BODYMIDDLE = 2, BODYTOP = 3, BODYTOPF = 4, NECK = 5, HEAD = 6,
        HAIR1 = 7, HAIR2 = 8, RARM = 9, RARML = 10, LARM = 11, LARML = 12, RWING = 13, LWING = 14,
        SKIRT1 = 15, SKIRT2 = 16, SKIRT3 = 17, TAIL1 = 18, TAIL2 = 19, TAIL3 = 20,
        RLEG = 21, RLEGL = 22, LLEG = 23, LLEGL = 24, NSTD = 25;
    /**
     * Weapon kinds index the rows of STANCE and CARRY (9 floats per row) and GUARD (8 floats per
     * row). combat, carry and swing all fall back to the K_SWORD row when the kind is out of
     * range.
     */
    static final int K_FIST = 0, K_SWORD = 1, K_DAGGER = 2, K_AXE = 3, K_HEAVY = 4,
        K_SPEAR = 5, K_STAFF = 6, K_BOW = 7, K_CROSSBOW = 8, K_DUAL = 9;
    // style
    static final int V_GAIA = 0, V_DEMON = 1, V_ANGEL = 2, V_ASTRAL = 3, V_JESTER = 4;
    // leg IK: hip height and offset, segment lengths; reach is capped just under THIGH + SHIN
    static final float HIP_Y = 13f, HIP_X = 2f, THIGH = 6f, SHIN = 7f;

    // ---- inputs ------------------------------------------------------------
    static final class In
    {
        /**
         * dt is the frame step. limbSwing times 0.6662 gives the stride angle, one stride per TAU.
         * amt scales stride and sway, run blends the walk shapes into the run shapes, and air
         * above 0.5 counts as airborne. vy, vf and yaw are the vertical speed, forward speed and
         * heading that locomotion differentiates, and age is the time base for every periodic
         * motion.
         */
        public float dt, limbSwing, amt, run, air, vy, vf, vl, yaw, age;
        /**
         * combat takes precedence over carry in stance. riding skips the leg IK in finish. Idle
         * flourishes in carry only play while calm is true and flourish is false.
         */
        public boolean combat, calm, carry, riding, flourish;
        /**
         * Any non-zero aim selects the aiming stance and turns off head stabilization. kind
         * selects the STANCE, GUARD and CARRY rows, and style selects the V_* gait multipliers.
         */
        public int kind, aim, style;
    }

    // ---- combat kind data --------------------------------------------------
    // side, foot forward split, foot width, crouch, pelvis yaw, chest yaw, crouch bob, bob period, guard sway
    static final float[] STANCE = {
         1f, 1.7f,2.5f, 1.25f, .30f,-.10f, .55f,14f, .06f,
        -1f, 1.6f,2.4f, 1.10f,-.28f, .12f, .25f,34f, .07f,
        -1f, 1.3f,2.6f, 1.60f,-.22f, .08f, .45f,16f, .08f,
         1f, 1.5f,2.7f, 1.20f, .22f,-.08f, .25f,30f, .05f,
         1f, 1.9f,3.0f, 1.50f, .26f,-.06f, .30f,40f, .035f,
         1f, 2.2f,2.3f, 1.30f, .34f,-.14f, .20f,36f, .03f,
         1f, 1.5f,2.5f, 0.90f, .20f,-.06f, .20f,38f, .05f,
         1f, 1.3f,2.6f, 0.60f, .25f,-.10f, .15f,40f, .02f,
         1f, 1.3f,2.4f, 0.70f, .20f,-.08f, .15f,40f, .02f,
        -1f, 1.1f,2.9f, 1.50f,-.15f, .05f, .45f,18f, .07f,
    };

    // guard pose per kind: {rUpRx,rUpRy,rUpRz,rForeRx, lUpRx,lUpRy,lUpRz,lForeRx}
    static final float[] GUARD = {
        -.55f,-.30f, .05f,-1.90f, -.55f, .30f,-.05f,-1.90f,
        -.70f, .22f, .15f,-0.75f, -.60f,-.30f,-.20f,-0.80f,
        -.50f,-.20f, .05f,-1.30f, -.90f, .30f, .00f,-1.20f,
        -.60f, .30f, .10f,-1.20f, -.70f, .50f, .00f,-0.80f,
        -.40f,-.20f, .00f,-0.90f, -.55f, .60f, .00f,-0.70f,
        -.28f,-.16f, .08f,-0.36f, -.78f, .42f,-.10f,-0.52f,
        -.85f,-.32f, .16f,-0.75f, -.32f, .46f,-.14f,-1.25f,
        -.50f, .00f, .10f,-0.20f,  .40f, .00f,-.30f,-0.80f,
        -.60f,-.45f, .00f,-0.35f, -.90f, .55f, .00f,-0.60f,
        -.92f,-.18f, .14f,-1.15f, -.26f, .36f,-.24f,-1.45f,
    };

    // carry pose per kind: {rUpRx,rUpRy,rUpRz,rForeRx, lUpRx,lUpRy,lUpRz,lForeRx, flags (1 right arm, 2 left arm)}
    static final float[] CARRY = {
         .00f,  .00f, .00f,  .00f,  .00f,  .00f, .00f,  .00f,  .00f,
        -.25f,  .00f, .20f, -.35f,  .00f,  .00f, .00f,  .00f,  1f,
        -.10f,  .00f, .22f, -.75f,  .00f,  .00f, .00f,  .00f,  1f,
         .10f,  .00f, .20f, -.25f,  .00f,  .00f, .00f,  .00f,  1f,
        -1.15f, .25f, .10f,-1.95f,  .00f,  .00f, .00f,  .00f,  1f,
        -.24f,  .08f, .14f, -.32f,  .12f, -.08f,-.10f,  -.22f, 3f,
        -.72f, -.22f, .14f, -.85f, -.32f,  .38f,-.12f,  -.65f, 3f,
         .25f,  .00f, .28f, -.05f,  .00f,  .00f, .00f,  .00f,  1f,
        -.60f, -.45f, .00f, -.35f, -.90f,  .55f, .00f,  -.60f, 3f,
        -.38f,  .16f, .22f, -.65f,  .18f, -.28f,-.22f,  -.92f, 3f,
    };

    // ---- spring/IK helpers -------------------------------------------------
    static void add(float[] p, int b, int c, float v) {p[b * STRIDE + c] += v;}
    /**
     * put overwrites a channel while add accumulates into it. The procedural layers mostly add so
     * that earlier layers survive, and put is used where a layer must own the value outright, such
     * as guard and carry arms, wings, the tail base wave and swing keys.
     */
    static void put(float[] p, int b, int c, float v) {p[b * STRIDE + c] = v;}
    static float val(float[] p, int b, int c) {return p[b * STRIDE + c];}

    /** Damped spring integrated in substeps; freq is the period, damping the damping ratio. s={pos,vel}. */
    static float spring(float[] s, int i, float target, float freq, float damping, float dt)
    {
        // Converts the period into an angular frequency: a period of 11 gives w ≈ 0.571 rad per
        // time unit.
        float w = TAU / freq;
        // Splits dt into substeps of at most 0.5. For example, dt = 1.2 gives ifloor(2.4) + 1 = 3
        // steps of 0.4. With dt = 0 there is one step of length 0, so the state is left unchanged.
        int steps = ifloor(dt / 0.5f) + 1;
        float h = dt / steps, x = s[i], v = s[i + 1];
        for (int k = 0; k < steps; k++)
        {
            // Semi-implicit Euler: the velocity takes the spring pull minus the damping term, and
            // the position then moves with the new velocity.
            v += (w * w * (target - x) - 2f * damping * w * v) * h;
            x += v * h;
        }
        // Each spring uses two consecutive slots of s, position at i and velocity at i + 1, so the
        // spring slots are spaced by 2.
        s[i] = x; s[i + 1] = v;
        return x;
    }

    /**
     * Analytic 2-bone IK relative to the root offset (rootX/rootY/rootZ), limb extending straight down
     * when the target is directly under the hip.
     */
    static void legIK(float[] p, int b0, int b1, float hps, float rootX, float rootY, float rootZ,
                      float tx, float yAbs, float tz)
    {
        // dx is the target's sideways offset from this hip, whose x is hps plus the root shift. dy
        // is the hip-to-foot drop HIP_Y + yAbs - rootY, so a negative yAbs (a lifted foot) and a
        // positive root Y offset both shorten the leg and bend the knee.
        float dx = tx - (hps + rootX), dy = HIP_Y + yAbs - rootY, dz = tz - rootZ;
        // Length of the leg's projection in the x/y plane. The z offset is handled separately by
        // pitch.
        float horiz = sqrt(dx * dx + dy * dy);
        // Sideways splay about z. It is zero when the target lies straight under the hip (dx = 0,
        // dy > 0).
        float yaw = atan2(-dx, dy);
        float l = sqrt(horiz * horiz + dz * dz);
        // Reach is capped just below 13 so the law-of-cosines arguments never land exactly on ±1
        // and the knee never locks straight. The floor of 3 keeps l away from zero, since it is a
        // divisor in the hip angle.
        float L = THIGH + SHIN - 0.026f;
        if (l > L) l = L;
        if (l < 3f) l = 3f;
        // The law of cosines gives the interior knee angle, and the bend is PI minus that angle.
        // For l = 10: (36 + 49 - 100) / 84 = -0.179, whose acos is ≈ 1.750, so the bend is ≈ 1.392
        // rad.
        float totalBend = PI - acos(clamp((THIGH * THIGH + SHIN * SHIN - l * l) / (2f * THIGH * SHIN), -1f, 1f));
        // Hip pitch is the direction to the target minus the thigh's angle off that line. For l =
        // 10 and dz = 0: (36 + 100 - 49) / 120 = 0.725, whose acos is ≈ 0.759, so pitch = -0.759.
        // The shin then points at -0.759 + 1.392 = 0.633, and 6·sin(-0.759) + 7·sin(0.633) ≈ 0
        // puts the foot back under the hip.
        float pitch = atan2(dz, horiz) - acos(clamp((THIGH * THIGH + l * l - SHIN * SHIN) / (2f * THIGH * l), -1f, 1f));
        // Only rotation channels are written; the leg lengths come from THIGH and SHIN rather than
        // from the bones.
        p[b0 * STRIDE + ARX] = pitch;
        p[b0 * STRIDE + ARZ] = yaw;
        p[b1 * STRIDE + ARX] = totalBend;
    }

    /** Foot forward/back position (1 to -1) for step cycle in [0,1); d is the stance fraction. */
    static float footZ(float p, float d) {
        // s is the swing (airborne-foot) share of the cycle, and the stance occupies the final d
        // of it.
        float s = 1f - d;
        // During swing the foot eases from +1 to -1 along a smoothstep, then slides linearly back
        // to +1 over the stance. With d = 0.62 (s = 0.38): p = 0.19 gives 0, and p = 0.81 gives -1
        // + 2·(0.43 / 0.62) ≈ 0.387.
        if (p < s) {float f = p / s; return 1f - 2f * (f * f * (3f - 2f * f));}
        return -1f + 2f * ((p - s) / d);
    }
    /**
     * Lift is nonzero only during swing. It follows a sine arch whose scale falls from 1.15 to
     * 0.85 across the swing, which tilts the peak toward the start.
     */
    static float footLift(float p, float d) {
        float s = 1f - d; if (p >= s) return 0f;
        float f = p / s; return sin(PI * f) * (1.15f - 0.3f * f);
    }
    /**
     * Load is a sine arch over the stance part only, and 0 while the foot swings. Its
     * left-minus-right difference drives the side-to-side weight shift.
     */
    static float footLoad(float p, float d) {float s = 1f - d; return p < s ? 0f : sin(PI * (p - s) / d);}

    // ---- spring state (float[40]) ------------------------------------------
    // 0 init,1 yaw,2 yawRate,3 vf,4 acc,5 air,6 landT,7 landK,8 vyAir,9 pelvY,10 rootY,
    // 12..14 right foot x/y/z, 15..17 left foot x/y/z,
    // 20 tail1, 22 tail2, 24 hair, 26 skirt, 28 wing (pos, vel pairs)
    static final int S_INIT = 0, S_YAW = 1, S_YAWRATE = 2, S_VF = 3, S_ACC = 4, S_AIR = 5,
        S_LANDT = 6, S_LANDK = 7, S_VYAIR = 8, S_PELVY = 9, S_ROOTY = 10, S_FEET = 12,
        S_SPR = 20, S_LEN = 40;

    // =========================================================================
    //  LOCOMOTION -- writes root + every procedural channel for all bones
    // =========================================================================
    static void locomotion(float[] p, float[] r, In in, float[] s)
    {
        // locomotion must run first each frame: it writes all six foot targets and the rate
        // trackers that the later stages read.
        float dt = in.dt;
        // Resets the state on the first call (S_INIT still 0) and whenever dt is negative or above
        // 6. It seeds yaw, speed, air, pelvis yaw and root height from the current values so the
        // rates derived below start at zero instead of jumping.
        if (s[S_INIT] < 0.5f || dt > 6f || dt < 0f)
        {
            for (int i = 0; i < S_LEN; i++) s[i] = 0f;
            s[S_INIT] = 1f; s[S_YAW] = in.yaw; s[S_VF] = in.vf; s[S_AIR] = in.air;
            // Zeroing dt makes the rate code below keep the stored rates this frame instead of
            // dividing fresh differences.
            s[S_PELVY] = val(p, BODYBOTTOM, ARY); s[S_ROOTY] = val(p, ROOT, AY); dt = 0f;
        }
        // h is dt floored at 0.001 because it is used as a divisor.
        float h = dt < 0.001f ? 0.001f : dt, t = in.age;

        // The yaw rate comes from the wrapped heading change per unit time. On a near-zero dt the
        // previous smoothed rate is reused.
        float yr = dt < 0.001f ? s[S_YAWRATE] : wrap(in.yaw - s[S_YAW]) / h;
        s[S_YAW] = in.yaw;
        // Low-pass filter: the raw rate is clamped to ±0.4, then the smoothed value closes dt·0.3
        // of the gap (30% per frame at dt = 1). It jumps straight to the target once dt ≥ 3.33.
        s[S_YAWRATE] += (clamp(yr, -.4f, .4f) - s[S_YAWRATE]) * clamp01(dt * 0.3f);

        // Forward acceleration is tracked the same way: clamped to ±0.08 and smoothed at dt·0.25.
        // It later drives the lean and the hair and skirt springs.
        float vr = dt < 0.001f ? s[S_ACC] : (in.vf - s[S_VF]) / h;
        s[S_VF] = in.vf;
        s[S_ACC] += (clamp(vr, -.08f, .08f) - s[S_ACC]) * clamp01(dt * 0.25f);

        // The vertical speed is latched only while airborne, so the landing frame still sees the
        // last airborne fall speed.
        if (in.air > .5f) s[S_VYAIR] = in.vy;
        // Runs on the frame air drops below 0.5. It records the landing time and a strength from
        // the fall speed: vy = -0.3 gives 0.66, vy ≤ -0.455 gives 1, and an upward vy gives 0,
        // which means no dip.
        if (s[S_AIR] > .5f && in.air < .5f) {s[S_LANDT] = t; s[S_LANDK] = clamp01(-s[S_VYAIR] * 2.2f);}
        s[S_AIR] = in.air;

        float amt = in.amt, run = in.run, air = in.air;
        // gnd is 1 at a standstill and reaches 0 once amt ≥ 1/6. It gates the idle sway.
        float gnd = 1f - clamp01(amt * 6f);
        // ph is the stride angle. p0 and p1 below are the two feet's cycle phases, half a cycle
        // apart.
        float ph = in.limbSwing * 0.6662f;
        float vs = 1f, arW = 1f, arC = 1f, kw = 0f;
        // Style multipliers: vs scales the sideways sway, arW the vertical bounce, arC the arm
        // swing, and kw narrows the foot spacing.
        if (in.style == V_DEMON) {vs = 1.7f; kw = 0.8f; arC = 0.8f;}
        else if (in.style == V_ANGEL) {vs = 0.7f; arW = 0.45f; arC = 0.55f; kw = 0.3f;}
        else if (in.style == V_JESTER) {arW = 1.6f; arC = 1.2f;}
        else if (in.style == V_GAIA) {vs = 1.1f;}
        // duty is the stance fraction: 0.62 when walking, so both feet are down at once for part
        // of the cycle, and 0.40 when running, which leaves a flight phase.
        float duty = lerp(0.62f, 0.40f, run);
        // The step amplitude grows with amt. The lift height saturates once amt reaches 0.625.
        float step = lerp(6.2f, 8.6f, run) * amt, lift = lerp(2.1f, 3.6f, run) * clamp01(amt * 1.6f);
        float p0 = frac(ph / TAU), p1 = frac(ph / TAU + 0.5f);
        float z0 = footZ(p0, duty), z1 = footZ(p1, duty);
        float lf0 = footLift(p0, duty), lf1 = footLift(p1, duty);
        float ld0 = footLoad(p0, duty), ld1 = footLoad(p1, duty);
        // Extra running tuck at the start of each swing: a bump over the first 60% of the swing
        // part. With duty 0.4 that covers phases 0 to 0.36.
        float us0 = run * bump(clamp01(p0 / ((1f - duty) * 0.6f))), us1 = run * bump(clamp01(p1 / ((1f - duty) * 0.6f)));
        // baseH is half the foot spacing. For V_DEMON with amt = 1 it is 2 - 0.96 = 1.04.
        float baseH = 2f - kw * 1.2f * amt;
        // Right foot slots 0..2 sit at x = -baseH and left slots 3..5 at +baseH. A negative y
        // lifts the foot through the shorter dy in legIK.
        s[S_FEET + 0] = -baseH; s[S_FEET + 1] = -(lift * lf0 + 2.6f * us0 * amt); s[S_FEET + 2] = step * z0 + 1.6f * us0 * amt;
        s[S_FEET + 3] = baseH;  s[S_FEET + 4] = -(lift * lf1 + 2.6f * us1 * amt); s[S_FEET + 5] = step * z1 + 1.6f * us1 * amt;

        // r3 is the stride angle where the swing part ends and the stance begins.
        float r3 = TAU * (1f - duty);
        // Vertical bounce at twice the stride frequency, blending from the walk shape to the run
        // shape, plus constant offsets that grow with amt and run and bend the knees through the
        // IK.
        add(p, ROOT, AY, lerp(0.55f * (0.5f + 0.5f * cos(2f * (ph - r3 - 0.35f))), 1.25f * (0.5f + 0.5f * cos(2f * (ph - r3 - PI * duty))), run) * amt * arW + 0.35f * amt + 0.55f * run);
        // ldDiff is positive while the left foot bears more load, and it drives the root x shift
        // and the pelvis/chest roll.
        float ldDiff = ld1 - ld0;
        add(p, ROOT, AX, 0.42f * amt * vs * (1f - .6f * run) * ldDiff);
        add(p, BODYBOTTOM, ARZ, -0.07f * amt * vs * (1f - .5f * run) * ldDiff);
        add(p, BODYTOP, ARZ, 0.05f * amt * vs * (1f - .5f * run) * ldDiff);
        // pelvis and chest twist against each other with the stride
        float zDiff = .5f * (z0 - z1);
        add(p, BODYBOTTOM, ARY, 0.13f * amt * vs * zDiff);
        add(p, BODYTOP, ARY, -0.22f * amt * zDiff);
        // Forward pitch from amt and run, plus an acceleration lean clamped to -0.12..0.2.
        add(p, BODYBOTTOM, ARX, 0.05f * amt + 0.24f * run + clamp(s[S_ACC] * 2.6f, -.12f, .2f));
        add(p, BODYTOP, ARX, 0.04f * run);
        // Banks into turns from the smoothed yaw rate, capped at ±0.22, with the chest taking 40%
        // of the pelvis roll.
        float roll = clamp(-s[S_YAWRATE] * 2.2f * (0.35f + amt), -.22f, .22f);
        add(p, BODYBOTTOM, ARZ, roll); add(p, BODYTOP, ARZ, roll * 0.4f);
        // arms counter-swing against the legs
        float armScale = lerp(0.55f, 0.90f, run) * amt * arC;
        // The arm swing is locked to the stride angle shifted by r3 - PI, so it follows the
        // duty-dependent stance timing.
        float sw = -cos(ph - (r3 - PI)), swP = 0.45f;
        add(p, RARM, ARX, armScale * sw); add(p, LARM, ARX, -armScale * sw);
        // Half-wave rectified copies of the swing phase, one per arm, add extra forearm bend on
        // alternate halves of the cycle.
        float felt = Math.max(0f, cos((ph - (r3 - PI)) - swP)), feltL = Math.max(0f, -cos((ph - (r3 - PI)) - swP));
        // forearms bend more when running and on the back swing
        add(p, RARML, ARX, -(0.12f * amt + 1.2f * run) - 0.3f * amt * (1 - run) * felt);
        add(p, LARML, ARX, -(0.12f * amt + 1.2f * run) - 0.3f * amt * (1 - run) * feltL);
        add(p, RARM, ARZ, 0.04f * amt + 0.12f * run); add(p, LARM, ARZ, -0.04f * amt - 0.12f * run);

        // idle weight-shift sway, faded out while moving and off in combat or aim
        float br = clamp((sin(TAU * t / 300f + 0.7f) * 0.8f + sin(TAU * t / 131f) * 0.2f) * 1.8f, -1f, 1f) * gnd
            * (!in.combat && in.aim == 0 ? 1f : 0f);
        // br (above) mixes sines with periods of 300 and 131 ticks, scales them by 1.8 and clamps
        // to ±1, so it holds at each side for stretches. slow is a separate 86-tick cycle for
        // chest pitch and arm drift.
        float slow = sin(TAU * t / 86f);
        add(p, ROOT, AX, 0.40f * br);
        add(p, ROOT, AY, (0.20f * Math.abs(br) + 0.12f) * gnd);
        add(p, BODYBOTTOM, ARZ, -0.05f * br); add(p, BODYTOP, ARZ, 0.038f * br);
        add(p, BODYBOTTOM, ARY, 0.025f * br);
        add(p, BODYTOP, ARX, 0.014f * slow);
        add(p, RARM, ARZ, 0.018f * slow + 0.04f * cos(t * 0.09f) * gnd);
        add(p, LARM, ARZ, -0.018f * slow - 0.04f * cos(t * 0.09f) * gnd);
        // the unloaded leg relaxes with the sway
        float openR = Math.max(0f, br), openL = Math.max(0f, -br);
        // When br > 0 the right foot steps out by 0.25, lifts by 0.35 and moves 0.70 along -z; the
        // left foot mirrors this when br < 0.
        s[S_FEET + 0] += 0.25f * openR; s[S_FEET + 1] -= 0.35f * openR; s[S_FEET + 2] -= 0.70f * openR;
        s[S_FEET + 3] -= 0.25f * openL; s[S_FEET + 4] -= 0.35f * openL; s[S_FEET + 5] -= 0.70f * openL;

        // While airborne, the foot targets are overwritten with fixed reach and tuck poses,
        // discarding the gait and sway. rise comes from upward vy and glide from downward vy: vy =
        // -0.2 gives glide 0.6.
        if (air > .5f)
        {
            float rise = clamp01(in.vy * 5f), glide = clamp01(-in.vy * 3f);
            s[S_FEET + 0] = -2.1f; s[S_FEET + 1] = -lerp(4.8f, 2.0f, glide); s[S_FEET + 2] = lerp(-2.2f, -0.8f, glide);
            s[S_FEET + 3] = 2.1f;  s[S_FEET + 4] = -lerp(2.4f, 0.6f, glide); s[S_FEET + 5] = lerp(1.6f, 0.6f, glide);
            add(p, RARM, ARZ, 0.40f + 0.35f * glide); add(p, LARM, ARZ, -0.40f - 0.35f * glide);
            add(p, RARM, ARX, -0.30f - 0.30f * glide); add(p, LARM, ARX, -0.25f - 0.30f * glide);
            add(p, BODYBOTTOM, ARX, 0.12f * rise - 0.06f * glide);
            add(p, SKIRT1, ARX, -0.10f - 0.15f * glide); add(p, HAIR1, ARX, -0.15f + 0.20f * rise);
        }
        // The landing dip K·x·e^(1-x), with x = lt/2.2, peaks at K when lt = 2.2. At lt = 16 it is
        // about 0.014·K, so the window cuts off only a small tail.
        float lt = t - s[S_LANDT];
        if (s[S_LANDK] > 0.01f && lt >= 0f && lt < 16f && air < .5f)
        {
            float b = s[S_LANDK] * (lt / 2.2f) * fexp(1f - lt / 2.2f);
            // A positive root Y offset shortens every leg in legIK, so the dip reads as a crouch.
            add(p, ROOT, AY, 2.8f * b);
            add(p, BODYBOTTOM, ARX, 0.24f * b); add(p, BODYTOP, ARX, 0.12f * b);
            add(p, RARM, ARZ, 0.3f * b); add(p, LARM, ARZ, -0.3f * b);
            add(p, RARM, ARX, -0.2f * b); add(p, LARM, ARX, -0.2f * b);
        }

        // Wing spread is overwritten here. The idle flap amplitude grows with amt, running folds
        // the wings in, and being airborne opens them.
        float babyR = .65f + cos(t * 0.25f) * (0.06f + amt * 0.20f) - 0.20f * run + 0.55f * air;
        put(p, RWING, ARY, -babyR); put(p, LWING, ARY, babyR);
        put(p, RWING, ARZ, 0.30f * air); put(p, LWING, ARZ, -0.30f * air);
        add(p, RWING, ARX, 0.35f * run); add(p, LWING, ARX, 0.35f * run);
        // Tail wave: each segment lags the previous one by 0.6 rad and swings wider.
        float tail = t * 0.1f + in.limbSwing * 0.5f;
        put(p, TAIL1, ARY, cos(tail) * (0.1f + amt * 0.2f));
        put(p, TAIL2, ARY, cos(tail - 0.6f) * (0.14f + amt * 0.25f));
        put(p, TAIL3, ARY, cos(tail - 1.2f) * (0.18f + amt * 0.3f));
        add(p, TAIL1, ARX, 0.45f * run); add(p, TAIL2, ARX, -0.25f * run); add(p, TAIL3, ARX, -0.2f * run);
        // Hair and skirt pitch forward with speed, plus slow 0.06-rate drifts.
        add(p, HAIR1, ARX, 0.06f * amt + 0.32f * run + sin(t * 0.06f) * 0.03f);
        add(p, HAIR2, ARX, 0.28f * run + cos(t * 0.06f) * 0.04f);
        add(p, SKIRT1, ARX, 0.16f * amt + 0.25f * run + sin(t * 0.06f) * 0.02f);
        add(p, SKIRT2, ARX, 0.10f * amt); add(p, SKIRT3, ARX, 0.07f * amt);
        // The skirt rolls with the weight shift.
        add(p, SKIRT1, ARZ, -0.05f * amt * ldDiff);
    }

    // =========================================================================
    //  COMBAT STANCE / CARRY (always-on structural poses + idle micro-motion)
    // =========================================================================
    static void stance(float[] p, float[] r, In in, float[] s)
    {
        // Aiming overrides both combat and carry and returns before either one runs.
        if (in.aim != 0)
        {
            // aiming: plant the feet and settle lower as movement stops
            float still = 1f - clamp01(in.amt * 2f);
            // still is 1 at rest and 0 once amt ≥ 0.5. The feet blend toward a fixed planted aim
            // stance by that weight.
            blendFeet(s, -2.7f, -0.20f, 1.4f, 2.6f, 0f, -1.3f, still);
            add(p, ROOT, AY, 0.6f * still);
            return;
        }
        // combat takes precedence over carry; with neither flag set, the locomotion pose stands.
        if (in.combat) combat(p, r, in, s);
        else if (in.carry) carry(p, r, in, s);
    }

    /** Blends both foot targets toward the given positions by w. */
    static void blendFeet(float[] s, float rx, float ry, float rz, float lx, float ly, float lz, float w)
    {
        // w = 0 leaves the targets unchanged and w = 1 replaces them.
        s[S_FEET + 0] = lerp(s[S_FEET + 0], rx, w);
        s[S_FEET + 1] = lerp(s[S_FEET + 1], ry, w);
        s[S_FEET + 2] = lerp(s[S_FEET + 2], rz, w);
        s[S_FEET + 3] = lerp(s[S_FEET + 3], lx, w);
        s[S_FEET + 4] = lerp(s[S_FEET + 4], ly, w);
        s[S_FEET + 5] = lerp(s[S_FEET + 5], lz, w);
    }

    static void combat(float[] p, float[] r, In in, float[] s)
    {
        // Kinds outside 0..K_DUAL fall back to the sword row.
        int k = in.kind >= 0 && in.kind <= K_DUAL ? in.kind : K_SWORD;
        // Row offsets into the 9-wide STANCE table and the 8-wide GUARD table.
        int co = k * 9, go = k * 8;
        // gu is the guard weight: 1 when standing and 0 once amt ≥ 0.5.
        float t = in.age, gu = 1f - clamp01(in.amt * 2f);
        // These read the STANCE columns in the order listed above the table: side, forward split
        // into hr, foot width into hF, crouch into reachF, crouch bob into rootZ, bob period into
        // per, and guard sway into articTrace.
        float side = STANCE[co], hr = STANCE[co + 1], hF = STANCE[co + 2], reachF = STANCE[co + 3], rootZ = STANCE[co + 6], per = STANCE[co + 7], articTrace = STANCE[co + 8];
        // bob goes 0→1→0 once per period, for example every 14 ticks for K_SWORD.
        float bob = 0.5f - 0.5f * cos(TAU * t / per);
        // light kinds lift the lead foot with the bob
        float asym = (k == K_FIST || k == K_DAGGER || k == K_DUAL) ? 1f : 0f;
        // The foot at +z is the right foot when side > 0 and the left foot otherwise.
        float fwd = side > 0 ? hr : -hr;
        // dip is negative and is applied only to the +z foot, lifting it by 0.35 to 0.7 for the
        // light kinds.
        float dip = -(0.35f + 0.35f * bob) * asym;
        // feet: split stance, mirrored by side
        blendFeet(s, -hF, side > 0 ? dip : 0, fwd, hF, side > 0 ? 0 : dip, -fwd, gu);
        // Full crouch plus bob at rest and 45% of the crouch while moving. For a sword that is
        // 1.25 + 0.55·bob, falling to 0.5625.
        add(p, ROOT, AY, (reachF + rootZ * bob) * gu + reachF * 0.45f * (1f - gu));

        // Slow 97-tick weight shift, faded out while moving.
        float shift = sin(TAU * t / 97f + 0.4f);
        add(p, ROOT, AX, 0.3f * shift * gu);
        add(p, BODYBOTTOM, ARZ, -0.04f * shift * gu); add(p, BODYTOP, ARZ, 0.03f * shift * gu);
        // Pelvis and chest yaw from the stance row, at 40% while moving and 100% at rest.
        add(p, BODYBOTTOM, ARY, STANCE[co + 4] * (0.4f + 0.6f * gu));
        add(p, BODYTOP, ARY, STANCE[co + 5] * (0.4f + 0.6f * gu));
        add(p, BODYBOTTOM, ARX, 0.07f); add(p, BODYTOP, ARX, 0.1f + 0.025f * sin(TAU * t / per)); add(p, HEAD, ARX, 0.06f);
        // Keeps 25% of whatever earlier layers added to the upper-arm pitch over the reference. It
        // has to be read before the put calls below overwrite those channels.
        float bdR = (val(p, RARM, ARX) - r[RARM * STRIDE + ARX]) * 0.25f;
        float bdL = (val(p, LARM, ARX) - r[LARM * STRIDE + ARX]) * 0.25f;

        // guard pose for the kind, keeping part of the arms' own swing, plus a slow sway
        float ya = TAU * t / 46f, gA = sin(ya) * articTrace, gF = sin(2f * ya) * articTrace * 0.7f;
        // frac(t/128)·6 sweeps 0..6 every 128 ticks, so the bump is nonzero only in the first
        // sixth: a twitch of about 21 ticks once per cycle.
        float perC = bump(frac(t / 128f) * 6f);  // periodic guard twitch
        put(p, RARM, ARX, GUARD[go] + bdR + gA - 0.10f * perC);
        put(p, RARM, ARY, GUARD[go + 1] + gF);
        put(p, RARM, ARZ, GUARD[go + 2]);
        put(p, RARML, ARX, GUARD[go + 3] + sin(ya - 0.7f) * articTrace * 0.8f - 0.14f * perC);
        put(p, LARM, ARX, GUARD[go + 4] + bdL - gA * 0.5f);
        put(p, LARM, ARY, GUARD[go + 5] - gF * 0.4f);
        put(p, LARM, ARZ, GUARD[go + 6]);
        put(p, LARML, ARX, GUARD[go + 7] + sin(ya + 1.2f) * articTrace * 0.5f);
        add(p, BODYTOP, ARX, 0.035f * perC); add(p, ROOT, AY, 0.30f * perC * gu);

        // wings spread with a slight flutter, tail raised and swaying
        float rfe = sin(t * 0.16f);
        // Wing spread is forced to ±0.85 with a 0.16-rate flutter, replacing the locomotion value.
        put(p, RWING, ARY, -0.85f - 0.06f * rfe); put(p, LWING, ARY, 0.85f + 0.06f * rfe);
        add(p, RWING, ARZ, 0.20f + 0.04f * rfe); add(p, LWING, ARZ, -0.20f - 0.04f * rfe);
        float trf = t * 0.26f;
        // The tail is raised 0.4 and swings in a wave of growing amplitude down the chain.
        add(p, TAIL1, ARX, 0.40f + sin(trf) * 0.05f);
        add(p, TAIL1, ARY, cos(trf) * 0.18f); add(p, TAIL2, ARY, cos(trf - 0.5f) * 0.26f); add(p, TAIL3, ARY, cos(trf - 1f) * 0.34f);
    }

    static void carry(float[] p, float[] r, In in, float[] s)
    {
        int k = in.kind >= 0 && in.kind <= K_DUAL ? in.kind : K_SWORD;
        // has holds flag bits from the row's last column. The K_FIST row has flags 0, so neither
        // arm is posed.
        int co = k * 9, has = (int) CARRY[co + 8];
        // Keeps 30% of the arm pitch added by earlier layers on top of the carry pose.
        float bdR = (val(p, RARM, ARX) - r[RARM * STRIDE + ARX]) * 0.3f;
        float bdL = (val(p, LARM, ARX) - r[LARM * STRIDE + ARX]) * 0.3f;
        // idle flourishes fade out as soon as the body moves
        float ease = 1f - clamp01(in.amt * 6f);
        if ((has & 1) != 0)
        {
            put(p, RARM, ARX, CARRY[co] + bdR); put(p, RARM, ARY, CARRY[co + 1]); put(p, RARM, ARZ, CARRY[co + 2]);
            put(p, RARML, ARX, CARRY[co + 3] + bdR * 0.4f);
        }
        if ((has & 2) != 0)
        {
            put(p, LARM, ARX, CARRY[co + 4] + bdL); put(p, LARM, ARY, CARRY[co + 5]); put(p, LARM, ARZ, CARRY[co + 6]);
            put(p, LARML, ARX, CARRY[co + 7] + bdL * 0.4f);
        }
        // The heavy weapon's arm follows the root's vertical offset from the reference; ROOT is
        // bone 0, so r[AY] is its Y.
        if (k == K_HEAVY) add(p, RARM, ARX, 0.06f * (val(p, ROOT, AY) - r[AY]));

        // idle flourish: a short event once every 230 ticks, only while calm and not flagged as flourishing
        float u = frac((in.age + 37f) / 230f) * 230f / 44f;
        if (u >= 1f || in.flourish || !in.calm) {
            return;
        }
        // Envelope ramps in over the first 18% of the flourish and out over the last 18%, then
        // fades with movement through ease. At u = 0 it is 0, so nothing is applied.
        float w = sstep(0f, 0.18f, u) * (1f - sstep(0.82f, 1f, u)) * ease;
        if (w <= 0f) {
            return;
        }
        // fam runs two full turns across one flourish.
        float fam = u * TAU * 2f;
        if (k == K_SWORD || k == K_DAGGER) {
            // blade twirl with a glance at it.
            blendArm(p, RARM, -1.05f + sin(fam) * 0.15f, sin(fam) * 0.5f, cos(fam) * 0.30f + 0.10f, -0.60f, w);
            add(p, HEAD, ARX, 0.20f * w);
            add(p, HEAD, ARY, -0.20f * w);
        } else if (k == K_DUAL) {
            // mirrored dual twirl.
            blendArm(p, RARM, -1.05f + sin(fam) * 0.18f, sin(fam) * 0.45f, cos(fam) * 0.25f, -0.60f, w);
            blendArm(p, LARM, -1.05f - sin(fam) * 0.18f, -sin(fam) * 0.45f, -cos(fam) * 0.25f, -0.60f, w);
            add(p, HEAD, ARX, 0.15f * w);
        } else if (k == K_HEAVY) {
            // shoulder heave with a dip.
            float su = bump(clamp01(u * 2f - 0.3f));
            add(p, RARM, ARX, -0.25f * su * w);
            add(p, BODYTOP, ARZ, 0.06f * su * w);
            add(p, ROOT, AY, 0.5f * su * w);
            add(p, HEAD, ARZ, -0.08f * w);
        } else if (k == K_AXE) {
            // slow overhead arc.
            float hu = bump(clamp01((u * 1.6f) - 0.2f));
            blendArm(p, RARM, -0.70f - hu * 0.5f, 0.10f, 0.20f, -1.00f + hu * 0.4f, w);
            add(p, HEAD, ARX, -0.12f * hu * w);
        } else if (k == K_SPEAR || k == K_STAFF) {
            // haft bounce with a dip.
            float tw = Math.abs(sin(u * PI * 2f));
            add(p, RARM, ARX, -0.18f * tw * w);
            add(p, LARM, ARX, -0.12f * tw * w);
            add(p, ROOT, AY, 0.35f * tw * w);
        } else if (k == K_BOW) {
            // raise and look along the bow.
            blendArm(p, RARM, -1.4f, 0.10f, 0.00f, -1.10f, w);
            blendArm(p, LARM, -1.2f, 0.60f, 0.00f, -0.90f, w);
            add(p, HEAD, ARY, -0.30f * w);
            add(p, HEAD, ARX, 0.15f * w);
        } else if (k == K_CROSSBOW) {
            // look down at the crossbow.
            add(p, HEAD, ARX, 0.35f * w);
            add(p, RARM, ARX, -0.25f * w);
        }
    }

    /** Blends an upper arm's rotation and its forearm's bend toward a pose by w. */
    static void blendArm(float[] p, int b, float rx, float ry, float rz, float rF, float w)
    {
        // Each channel moves toward the pose by w; w = 1 replaces it.
        put(p, b, ARX, lerp(val(p, b, ARX), rx, w)); put(p, b, ARY, lerp(val(p, b, ARY), ry, w));
        put(p, b, ARZ, lerp(val(p, b, ARZ), rz, w));
        // b + 1 is the forearm, which follows from the bone id order.
        put(p, b + 1, ARX, lerp(val(p, b + 1, ARX), rF, w));
    }

    // =========================================================================
    //  AUTHORED SWING -- layered ON TOP OF the procedural body
    // =========================================================================
    // swing phase boundaries: end of windup, end of strike, end of follow-through
    static final float SA = 0.2f, SB = 0.42f, SC = 0.7f;

    /**
     * Keypose channels as swing uses them: 0 body yaw, 1 spine pitch, 2..4 right upper-arm x/y/z,
     * 5 right forearm, 6..8 left upper arm, 9 left forearm, 10 root z push (also read as reach for
     * the footwork), 11 root height.
     */
    static final class Swing
    {
        public int kind;
        public float[] windup, strike, follow;   // keyposes, 12 channels each
        public float spin;         // total yaw rotation across the swing (rad)
        public float leftDelay;     // left-arm phase lag
    }

    /**
     * Four segments keyed by phase: rest r→windup over [0, SA) with outCubic, windup→strike to SB
     * with outQuart, strike→follow to SC with outBack overshoot, then follow→rest with inOutSine.
     * The divisors 0.28 and 0.30 equal SC - SB and 1 - SC, so they have to change with those
     * bounds. At p = 0.31: (0.11/0.22) = 0.5, and outQuart(0.5) = 0.9375 of the way to the strike.
     */
    static float key(Swing sw, int o, float r, float p)
    {
        float c = clamp01(p);
        // Phases clamped below 0 or above 1 return exactly r, so offset or lagged phases hold the
        // rest pose at the ends.
        return c < SA ? lerp(r, sw.windup[o], outCubic(c / SA))
            :  c < SB ? lerp(sw.windup[o], sw.strike[o], outQuart((c - SA) / (SB - SA)))
            :  c < SC ? lerp(sw.strike[o], sw.follow[o], outBack((c - SB) / 0.28f))
            :           lerp(sw.follow[o], r, inOutSine((c - SC) / 0.30f));
    }
    static float outCubic(float x) {x = 1f - x; return 1f - x * x * x;}
    static float outQuart(float x) {x = 1f - x; return 1f - x * x * x * x;}
    /**
     * With c = 2.4 this gives 0 at x = 0 and 1 at x = 1, and overshoots in between: x = 0.7 gives
     * ≈ 1.061.
     */
    static float outBack(float x) {float c = 1.4f + 1, u = x - 1f; return 1f + c * u * u * u + 1.4f * u * u;}
    static float inOutSine(float x) {return 0.5f - 0.5f * cos(PI * x);}

    static void swing(float[] p, float[] r, In in, float[] s, Swing sw, float P)
    {
        // The swing layer applies only for P in [0,1); outside that range the procedural pose is
        // left as is.
        if (P < 0f || P >= 1f) return;
        // the body runs slightly ahead of the arms
        float clP = P + 0.05f, clTw = P + 0.025f, clHEY = P - 0.035f;
        // Channel 0 is sampled at two leads: P + 0.05 drives the pelvis and P + 0.025 drives the
        // middle and chest, while channel 1 drives spine pitch.
        float pitch = key(sw, 0, 0, clP), yaw = key(sw, 0, 0, clTw), leadView = key(sw, 1, 0, clTw);
        add(p, BODYBOTTOM, ARY, 0.45f * pitch);
        add(p, BODYMIDDLE, ARY, 0.15f * yaw); add(p, BODYTOP, ARY, 0.50f * yaw);
        add(p, BODYMIDDLE, ARX, 0.40f * leadView); add(p, BODYTOP, ARX, 0.60f * leadView);
        // The current arm channels are captured before they are overwritten and passed to key as
        // rest values, so the swing starts from and returns to the procedural pose.
        float wrO = val(p, RARM, ARX), wrY = val(p, RARM, ARY), wrZ = val(p, RARM, ARZ);
        float hrX = val(p, RARML, ARX), hY = val(p, LARM, ARX), hlY = val(p, LARM, ARY), hlZ = val(p, LARM, ARZ), hA = val(p, LARML, ARX);
        // the left arm trails the right by leftDelay
        float twhA = key(sw, 2, wrO, P), yR = key(sw, 3, wrY, P), zR = key(sw, 4, wrZ, P);
        put(p, RARM, ARX, twhA);  put(p, RARM, ARY, yR); put(p, RARM, ARZ, zR);
        // The right forearm lags the upper arm by 0.035 of phase.
        float hT = key(sw, 5, hrX, clHEY);
        put(p, RARML, ARX, hT);
        // lagP can go negative early in the swing, and key then holds the left arm at its own
        // pose.
        float lagP = P - sw.leftDelay;
        put(p, LARM, ARX, key(sw, 6, hY, lagP)); put(p, LARM, ARY, key(sw, 7, hlY, lagP)); put(p, LARM, ARZ, key(sw, 8, hlZ, lagP));
        put(p, LARML, ARX, key(sw, 9, hA, lagP - 0.035f));

        float pT = key(sw, 10, 0, clP), hrB = key(sw, 11, 0, clP);
        // archK arches over the first 26% of the swing, adding an early root push and dip.
        float archK = bump(clamp01(P / 0.26f));
        add(p, ROOT, AZ, -pT + 0.6f * archK);
        add(p, ROOT, AY, hrB * 0.85f + 0.35f * archK);
        int k = sw.kind >= 0 && sw.kind <= K_DUAL ? sw.kind : K_SWORD;
        // The stance side picks the foot slots: side > 0 makes the left slots the lead lane,
        // otherwise the right slots.
        int sRight = STANCE[k * 9] > 0 ? 1 : 0;
        int lane = sRight != 0 ? S_FEET + 3 : S_FEET, laneOpp = sRight != 0 ? S_FEET : S_FEET + 3;
        // footwork scales with the swing's reach (channel 10 of strike/follow)
        float hrR = Math.max(sw.strike[10], sw.follow[10]);
        // fo is 0 for a reach ≤ 0.8 and 1 for a reach ≥ 2.4. A reach of 1.6 gives 0.5.
        float fo = clamp01((hrR - 0.8f) / 1.6f);
        // the lead foot steps into the strike and lifts on windup and follow-through
        float windDip = Math.max(0f, pT);
        // wlP arches over P 0.04..0.44 (windup into strike) and flP over P 0.7..1.0 (recovery).
        // Both lift the lead foot scaled by fo.
        float wlP = bump(clamp01((P - 0.04f) / (SB - 0.02f))), flP = bump(clamp01((P - 0.70f) / 0.30f));
        // A positive channel-10 value moves the lead foot 1.2 times as far along -z; the other
        // foot lifts up to 0.55.
        s[lane + 2] -= windDip * 1.2f;
        s[lane + 1] -= (1.9f * wlP + 1.1f * flP) * fo;
        s[laneOpp + 1] -= 0.55f * clamp01(windDip / 3.0f);
        // sF runs 0→1 over P 0.42..0.58, just after the strike.
        float sF = (P - 0.42f) / 0.16f;
        if (sF > 0f && sF < 1f)
        {
            // short decaying shudder after the strike
            float flick = sin(sF * 3f * PI) * (1f - sF) * 0.045f;
            add(p, BODYTOP, ARX, flick); add(p, RARM, ARX, flick * 1.5f); add(p, RARML, ARX, flick);
        }
        // The spin eases in over P 0.2..0.7 and is added to root yaw.
        if (sw.spin != 0f) add(p, ROOT, ARY, sw.spin * inOutSine(clamp01((P - 0.20f) / 0.50f)));
        // carry is a half-sine over the same window, peaking at P = 0.45. It pulls the wings
        // toward ±1.15 by up to 60%.
        float carry = sin(clamp01((P - 0.20f) / 0.50f) * PI);
        put(p, RWING, ARY, lerp(val(p, RWING, ARY), -1.15f, carry * 0.6f));
        put(p, LWING, ARY, lerp(val(p, LWING, ARY), 1.15f, carry * 0.6f));
        add(p, RWING, ARZ, 0.3f * carry); add(p, LWING, ARZ, -0.3f * carry);
        // Tail, hair and skirt counter-yaw against the swing yaw.
        add(p, TAIL1, ARY, -yaw * 0.6f); add(p, TAIL2, ARY, -yaw * 0.4f); add(p, HAIR1, ARY, -yaw * 0.3f);
        add(p, HAIR2, ARX, 0.20f * carry); add(p, SKIRT1, ARY, yaw * 0.2f); add(p, SKIRT1, ARX, 0.12f * carry);
    }

    // =========================================================================
    //  FINISHING -- feet IK + head stabilization + spring chains
    // =========================================================================
    static void finish(float[] p, float[] r, In in, float[] s)
    {
        // dt is clamped to [0,4] here; the reset threshold above 6 lives only in locomotion.
        float dt = in.dt < 0f ? 0f : (in.dt > 4f ? 4f : in.dt), h = dt < 0.001f ? 0.001f : dt;
        // Root offset relative to the reference pose, where ROOT's block starts at index 0.
        // Feeding it to legIK moves the hips while the feet stay on their targets.
        float adjX = val(p, ROOT, AX) - r[0], adjY = val(p, ROOT, AY) - r[1], adjZ = val(p, ROOT, AZ) - r[2];
        // When riding, the leg channels keep whatever the earlier layers wrote.
        if (!in.riding)
        {
            // The right hip sits at -HIP_X, on the same side as the right foot targets at negative
            // x.
            legIK(p, RLEG, RLEGL, -HIP_X, adjX, adjY, adjZ, s[S_FEET + 0], s[S_FEET + 1], s[S_FEET + 2]);
            legIK(p, LLEG, LLEGL,  HIP_X, adjX, adjY, adjZ, s[S_FEET + 3], s[S_FEET + 4], s[S_FEET + 5]);
        }
        if (in.aim == 0)
        {
            // counter-rotate the head against the spine so it stays steady
            float gRy = 0, gRx = 0, gRz = 0;
            // Sums the spine's rotation deltas from the reference over bones 1, 2, 3 and 5
            // (BODYTOPF is skipped). The head then cancels 85% of the yaw, 55% of the pitch and
            // 60% of the roll.
            for (int g = BODYBOTTOM; g <= NECK; g++) if (g != BODYTOPF)
            {gRy += val(p, g, ARY) - r[g * STRIDE + ARY]; gRx += val(p, g, ARX) - r[g * STRIDE + ARX]; gRz += val(p, g, ARZ) - r[g * STRIDE + ARZ];}
            add(p, HEAD, ARY, -0.85f * gRy); add(p, HEAD, ARX, -0.55f * gRx); add(p, HEAD, ARZ, -0.6f * gRz);
        }
        float pelvY = val(p, BODYBOTTOM, ARY), rootY = val(p, ROOT, AY);
        // Rates of pelvis yaw and root height since the last frame, zero when dt is tiny.
        // locomotion's reset seeds both trackers so the first frame gives no spike.
        float uY = dt < 0.001f ? 0f : wrap(pelvY - s[S_PELVY]) / h, uX = dt < 0.001f ? 0f : (rootY - s[S_ROOTY]) / h;
        s[S_PELVY] = pelvY; s[S_ROOTY] = rootY;
        // The tail drive mixes the pelvis yaw rate with the turn rate, clamped to ±0.7. The spring
        // targets its negation so the tail swings opposite the motion.
        float tail = clamp(uY * 2.2f + s[S_YAWRATE] * 2.5f, -.7f, .7f);
        float airTail = clamp(uX * 0.18f, -.5f, .5f);
        // Two chained springs with periods 11 and 15: the second chases the first, so the tip lags
        // the base.
        tail = spring(s, S_SPR, -tail, 11f, 0.35f, dt);
        float t2 = spring(s, S_SPR + 2, tail, 15f, 0.3f, dt);
        add(p, TAIL1, ARY, tail * 0.45f);
        add(p, TAIL2, ARY, tail * 0.4f + t2 * 0.4f);
        add(p, TAIL3, ARY, t2 * 0.9f);
        float hairRaw = airTail - s[S_ACC] * 3f;  // hair trails vertical motion and acceleration
        // The hair spring has period 13 and damping ratio 0.3; the same response also tips the
        // tail base in pitch.
        float hr = spring(s, S_SPR + 4, hairRaw, 13f, 0.3f, dt);
        add(p, HAIR1, ARX, hr * 0.5f);
        add(p, HAIR2, ARX, hr * 0.7f);
        add(p, TAIL1, ARX, -hr * 0.4f);
        // The skirt responds more weakly to the same drivers, with period 10.
        float sk = spring(s, S_SPR + 6, airTail * 0.8f - s[S_ACC] * 2f, 10f, 0.32f, dt);
        add(p, SKIRT1, ARX, sk * 0.35f);
        add(p, SKIRT2, ARX, sk * 0.3f);
        add(p, SKIRT3, ARX, sk * 0.3f);
        // The wings spread and close in opposite roll from vertical motion alone.
        float wg = spring(s, S_SPR + 8, airTail, 12f, 0.28f, dt);
        add(p, RWING, ARZ, wg * 0.5f);
        add(p, LWING, ARZ, -wg * 0.5f);
    }
}
