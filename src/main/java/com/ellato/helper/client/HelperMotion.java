package com.ellato.helper.client;

/**
 * Pure-function motion evaluator.
 *
 * A pose is a float[25 bones * 8 channels]; channels at or above {@code chBase} are technique channels
 * and go to a separate buffer. Tracks add onto the pose by default, so all weights at zero leave the
 * pose unchanged.
 */
public final class HelperMotion {

    private HelperMotion() {
    }

    static final float PI = (float) Math.PI;
    static final float TAU = (float) (2 * Math.PI);

    // order/buffer layout
    static final int STRIDE = 8;
    /**
     * Channel offsets inside one bone's STRIDE block: channel c of bone b sits at b * STRIDE + c.
     */
    static final int AX = 0, AY = 1, AZ = 2, ARX = 3, ARY = 4, ARZ = 5, AVIS = 6, ASC = 7;
    static final int ROOT = 0, BODYBOTTOM = 1, BODYMIDDLE = 2, BODYTOP = 3, BODYTOPF = 4, NECK = 5, HEAD = 6,
            HAIR1 = 7, HAIR2 = 8, RARM = 9, RARML = 10, LARM = 11, LARML = 12, RWING = 13, LWING = 14,
            SKIRT1 = 15, SKIRT2 = 16, SKIRT3 = 17, TAIL1 = 18, TAIL2 = 19, TAIL3 = 20, RLEG = 21, RLEGL = 22,
            LLEG = 23, LLEGL = 24, NSTD = 25;

    // ---------------------------------------------------------------- timeline model
    /** ch + key triples (time, value, easeCode). mode: 0=add, 1=set. */
    static final class Track {
        public int ch;          // <chBase pose channel, >=chBase technique channel
        public int mode;       // 0 add, 1 set
        /**
         * Holds at least nkeys * 3 floats with key times ascending. The ease code of a segment is
         * read from its end key.
         */
        public float[] keys;    // (t, v, easeCode) triples
        public int nkeys;
        /**
         * For tb 0 the period slot is in ticks. For tb 1 the same slot multiplies the limb-swing
         * phase instead.
         */
        public float[] osc;     // (amp, period, phase, gated) quads
        public int nosc;
        public float wIn, wOut;   // edge windows
        /**
         * With loop > 0, key times are fractions of the loop: loop 40 at age 50 samples key time
         * 0.25.
         */
        public float loop;        // >0 = keys sampled at (age % loop) / loop
        public int tb;            // osc time base: 0 = age ticks, 1 = limb-swing phase
    }

    static final class Clip {
        public float dur;
        public Track[] tracks;
        public int ntracks;
    }

    static final class VariantMotion {
        public Clip idle, walk, run;
        public Clip[] flourish;
        public int nflourish;
    }

    // ---------------------------------------------------------------- per-frame input snapshot
    static final class In {
        public float age;          // ticks (+partial), monotonic
        public float dt;           // ticks since the last evaluation (fast-forwards the springs)
        public float limbSwing;    // vanilla limb swing
        public float amt;          // vanilla walk-cycle amount 0..1
        public float run;          // run clip weight 0..1
        public float air;          // vertical motion
        public float idle;         // 0..1 — drives idle clip weight
        public boolean calm;       // eases the idle and flourish weight in
        public int fl;             // active flourish index (-1 none)
        public float flT;          // time into the flourish
        public float vf, vl;       // forward/left velocity
        public int busy;           // bit 0 right arm, bit 1 left arm — tracks on these channels are skipped
    }

    /** Per-model bindings used during evaluation. */
    static final class Bind {
        public int nparts;
        public int chBase, nxch;
        public float[] xdef;                       // resting technique channel values
        /**
         * Every sim array is indexed by spring i < nsim. The solver state needs at least 8 + nsim
         * * 4 floats.
         */
        public int nsim;
        public int[] simPart;
        public float[] simPhi;
        public boolean[] simRing;
        public float[] simPar;                     // (L, zeta, k), flattened [nsim * 3]
        public float[] simSway;                    // (ampX, ampY, ampZ, freq, phase) [nsim * 5]
        public float[] simV;                       // vertical acceleration gain per axis [nsim * 2]
        public float[] simG;
        public int[] simDepth;                     // structure depth = effective length scaling
        public int ngrp;
        public int[] grpPart, grpXch;
        public float[] grpAng;
    }

    private static float sin(float x) {
        return (float) Math.sin(x);
    }

    private static float cos(float x) {
        return (float) Math.cos(x);
    }

    private static float fexp(float x) {
        return (float) Math.exp(x);
    }

    /**
     * The cast truncates toward zero, so negatives step down one: -1.5 casts to -1 and returns -2,
     * while -2.0 stays -2.
     */
    private static int ifloor(float x) {
        int r = (int) x;
        return x < r ? r - 1 : r;
    }

    private static void fill(float[] a, int n, float v) {
        for (int i = 0; i < n; i++) a[i] = v;
    }

    static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /**
     * Clamped smoothstep of x over [a, b]: sstep(0, 0.15, 0.075) = 0.5, and any x beyond b gives
     * 1.
     */
    static float sstep(float a, float b, float x) {
        float t = clamp01((x - a) / (b - a));
        return t * t * (3 - 2 * t);
    }

    /**
     * Only one correction is applied, so the result lands in [-PI, PI] only for inputs within 3 *
     * PI; 4 becomes about -2.28.
     */
    static float wrap(float r) {
        if (r > PI) r -= TAU;
        if (r < -PI) r += TAU;
        return r;
    }

    /**
     * t is expected in 0..1, and codes outside 0..7 fall back to linear. Back out overshoots past
     * 1, so keyed values briefly pass the end key.
     */
    static float ease(int code, float t) {
        return switch (code) {
            case 0 -> t;                                       // linear
            case 1 -> 0.5f - 0.5f * cos(PI * t);               // sine inOut
            case 2 -> {
                float a = 1 - t;
                yield 1 - a * a * a;                            // cubic out
            }
            case 3 -> t * t * t;                        // cubic in
            case 4 -> {                                        // cubic inOut
                if (t < 0.5f) yield 4 * t * t * t;
                float a = -2 * t + 2;
                yield 1 - a * a * a / 2;
            }
            case 5 -> {                                        // back out
                final float c1 = 1.70158f, c3 = c1 + 1;
                float a = t - 1;
                yield 1 + c3 * a * a * a + c1 * a * a;
            }
            case 6 -> {                                        // elastic out
                if (t <= 0) yield 0;
                if (t >= 1) yield 1;
                yield fexp(-6.931f * t) * sin((10 * t - 0.75f) * 2.0944f) + 1;
            }
            // Holds the start value for the whole segment and jumps only once the end key's time
            // is reached.
            case 7 -> t < 1 ? 0 : 1;                           // step
            default -> t;
        };
    }

    /**
     * Before the first key the first value holds, and after the last key the last value holds. An
     * empty track yields 0, which adds nothing.
     */
    static float keyValue(float[] keys, int nk, float tt) {
        if (nk <= 0) return 0;
        if (tt <= keys[0]) return keys[1];
        for (int k = 1; k < nk; k++) {
            float t1 = keys[k * 3];
            if (tt <= t1) {
                float t0 = keys[k * 3 - 3], v0 = keys[k * 3 - 2], v1 = keys[k * 3 + 1];
                // Coincident key times give f = 1 instead of dividing by zero.
                float f = t1 > t0 ? (tt - t0) / (t1 - t0) : 1f;
                // The ease code is stored as a float, so it is rounded to the nearest integer.
                // Keys (0, 0, 0) and (10, 2, 0) give 1 at tt 5.
                return v0 + (v1 - v0) * ease(ifloor(keys[k * 3 + 2] + 0.5f), f);
            }
        }
        return keys[nk * 3 - 2];
    }

    static float trackValue(Track tr, float tt, float age, float pt, float amount) {
        float v = 0;
        if (tr.nkeys > 0) {
            float kt = tt;
            // The looped time replaces tt entirely, so looped tracks ignore the clip time.
            if (tr.loop > 0) kt = age % tr.loop / tr.loop;
            v += keyValue(tr.keys, tr.nkeys, kt);
        }
        for (int s = 0; s < tr.nosc; s++) {
            float phase = tr.tb == 1 ? pt * tr.osc[s * 4 + 1] + tr.osc[s * 4 + 2]
                    : TAU * age / tr.osc[s * 4 + 1] + tr.osc[s * 4 + 2];
            // Gated oscillators scale by amount. applyTrack passes the one-shot window here, so
            // they fade with it.
            v += tr.osc[s * 4] * sin(phase) * (tr.osc[s * 4 + 3] > 0.5f ? amount : 1f);
        }
        return v;
    }

    /**
     * Applies one track onto the pose, or onto the technique buffer when ch >= chBase, with the same
     * add/set + weight + window semantics for both.
     */
    static void applyTrack(Track tr, float[] p, float[] xch, int chBase, float tt, float age, float pt,
                           boolean oneShot, float weight) {
        float win = 1;
        // The window treats tt as a 0..1 fraction. With 0.15 edges it rises over 0..0.15, holds 1,
        // then falls over 0.85..1. Clips that aren't one-shot use 1.
        if (oneShot) win = sstep(0, tr.wIn, tt) * (1 - sstep(1 - tr.wOut, 1, tt));
        float v = trackValue(tr, tt, age, pt, win);
        // Set mode moves the current value toward v by win * weight, so 1 replaces it. It blends
        // with whatever earlier tracks wrote, which makes application order matter. Add mode
        // scales by weight only.
        if (tr.ch >= chBase) {
            int x = tr.ch - chBase;
            if (tr.mode == 1) xch[x] += (v - xch[x]) * win * weight;
            else xch[x] += v * weight;
            return;
        }
        if (tr.mode == 1) p[tr.ch] += (v - p[tr.ch]) * win * weight;
        else p[tr.ch] += v * weight;
    }

    /** Arm channels flagged busy this frame — tracks targeting them are skipped. */
    static boolean busyCh(int ch, int busy) {
        // Each arm spans two bones, hence 2 * STRIDE channels: the right arm covers 72..87.
        return ((busy & 1) != 0 && ch >= RARM * STRIDE && ch < RARM * STRIDE + 2 * STRIDE)
                || ((busy & 2) != 0 && ch >= LARM * STRIDE && ch < LARM * STRIDE + 2 * STRIDE);
    }

    static void applyClip(Clip c, float[] p, float[] xch, int chBase, float tt, float age, float pt,
                          boolean oneShot, float weight, int busy) {
        // A null clip or a weight of 0.001 or less contributes nothing and is skipped.
        if (c == null || weight <= 0.001f) return;
        for (int k = 0; k < c.ntracks; k++) {
            if (busy != 0 && busyCh(c.tracks[k].ch, busy)) continue;
            applyTrack(c.tracks[k], p, xch, chBase, tt, age, pt, oneShot, weight);
        }
    }

    // ---------------------------------------------------------------- spring solver
    static void springs(float[] p, float[] prev, Bind b, In in, float[] st) {
        // st layout: 0 root ARY, 1 root AY, 2 vf, 3 started flag, 4 vNeckY, 5 root ARX, all from
        // the last call; 6 belongs to run; then x, y, vx, vy per spring from index 8. A zeroed
        // array starts in reset. dt is floored so the rate divisions stay finite.
        float dt = in.dt < 0.001f ? 0.001f : in.dt;
        boolean reset = st[3] < 0.5f || dt > 4f;       // first tick or far fast-forward
        float vNeckY, vNeckX, aNeckY, vPitch, vYaw;
        if (reset) {
            // No velocities yet; the springs start at rest.
            vNeckY = 0;
            aNeckY = 0;
            vNeckX = 0;
            vPitch = 0;
            vYaw = 0;
            // Spring positions and velocities are cleared too, so a reset snaps the parts back to
            // rest.
            for (int i = 8; i < 8 + b.nsim * 4; i++) st[i] = 0;
        } else {
            // Rates are finite differences against the last call. Rotations are wrapped so
            // crossing ±PI does not read as a full turn.
            vYaw = wrap(p[ARX] - st[5]) / dt;
            vNeckX = wrap(p[ARY] - st[0]) / dt;
            vNeckY = -(p[AY] - st[1]) / dt;
            vPitch = (in.vf - st[2]) / dt;
            aNeckY = (vNeckY - st[4]) / dt;
        }
        st[0] = p[ARY];
        st[1] = p[AY];
        st[2] = in.vf;
        st[3] = 1;
        st[4] = vNeckY;
        st[5] = p[ARX];
        // Drives are clamped so one jolt stays bounded: acceleration to ±0.6, forward and side to
        // ±0.9, inertia to 0.7.
        float aY = aNeckY > 0.6f ? 0.6f : aNeckY < -0.6f ? -0.6f : aNeckY;
        float Vf = 2.6f * in.vf + 4f * vPitch - 3f * vYaw;
        float Vl = 2.6f * in.vl - 3.2f * vNeckX;
        // Turning and dropping add extra inertia to the springs, capped low.
        float inertLen = 3.4f * (vNeckX < 0 ? -vNeckX : vNeckX) + 0.5f * (vNeckY < 0 ? -vNeckY : 0);
        Vf = Vf > 0.9f ? 0.9f : Vf < -0.9f ? -0.9f : Vf;
        Vl = Vl > 0.9f ? 0.9f : Vl < -0.9f ? -0.9f : Vl;
        inertLen = inertLen > 0.7f ? 0.7f : inertLen;

        float wx = 0;
        float wy = 0;
        // Sums last frame's change of ARX and ARZ over bones 1..6 except BODYTOPF, so body
        // rotation feeds each spring through simG. This relies on prev being the last resolved
        // pose.
        for (int i = 1; i <= 6; i++) {
            if (i == 4) continue;
            wx += (p[i * 8 + 3] - prev[i * 8 + 3]);
            wy += (p[i * 8 + 5] - prev[i * 8 + 5]);
        }
        // Sub-stepping keeps long or delayed evaluations stable.
        int steps = ifloor(dt / 0.6f) + 1;
        // h stays at or below 0.6: dt 1 gives 2 steps of 0.5, and dt 4 gives 7 steps of about
        // 0.57.
        float h = dt / steps;
        for (int i = 0; i < b.nsim; i++) {
            int part = b.simPart[i];
            float L = b.simPar[i * 3], z = b.simPar[i * 3 + 1], k = b.simPar[i * 3 + 2];
            // Frequency falls with length and depth. L 20 at depth 0 gives w of about 0.314, a
            // 20-tick period; depth 2 stretches that by 1.14.
            float w = TAU / (L * (1 + 0.07f * b.simDepth[i]));
            float w2 = w * w;
            float fx, fy;
            // Ring parts rotate the drive into their own frame by simPhi. Inertia pulls rings
            // along -x and pushes other parts along +x at 0.6 strength.
            if (b.simRing[i]) {
                float cp = cos(b.simPhi[i]), sp = sin(b.simPhi[i]);
                float lx = Vf * cp + Vl * sp;
                float ly = -Vf * sp + Vl * cp;
                fx = lx - inertLen;
                fy = ly;
            } else {
                fx = Vf + inertLen * 0.6f;
                fy = Vl;
            }
            float tx = k * fx + b.simV[i * 2] * aY - b.simG[i] * wx;
            float ty = k * fy + b.simV[i * 2 + 1] * aY - b.simG[i] * wy;
            int q = 8 + i * 4;
            float x = st[q], y = st[q + 1], vx = st[q + 2], vy = st[q + 3];
            // Damped spring toward (tx, ty) with damping ratio z. Velocity updates first, and
            // position uses the new velocity.
            for (int s = 0; s < steps; s++) {
                vx += (w2 * (tx - x) - 2f * z * w * vx) * h;
                vy += (w2 * (ty - y) - 2f * z * w * vy) * h;
                x += vx * h;
                y += vy * h;
            }
            // clamp the deflection
            x = x > 1.3f ? 1.3f : x < -1.3f ? -1.3f : x;
            y = y > 1.3f ? 1.3f : y < -1.3f ? -1.3f : y;
            st[q] = x;
            st[q + 1] = y;
            st[q + 2] = vx;
            st[q + 3] = vy;

            // constant sway at a per-part phase, stronger while walking
            float au = b.simSway[i * 5], aV = b.simSway[i * 5 + 1], aS = b.simSway[i * 5 + 2];
            float fr = b.simSway[i * 5 + 3];
            float ph = in.age * fr + b.simSway[i * 5 + 4];
            // Walking scales sway from 1 at rest to 2.6 at full amt; fr is in radians per age
            // tick.
            float vi = 1 + 1.6f * in.amt;
            // Springs and sway add on top of the clip result, so they must run after all clips.
            p[part * 8 + ARX] += x + sin(ph) * au * vi;
            p[part * 8 + ARY] += sin(ph + 1.3f) * aV * vi;
            p[part * 8 + ARZ] += y + sin(ph + 2.1f) * aS * vi;
        }
    }

    // ---------------------------------------------------------------- the pure pipeline
    /** Evaluates one frame. {@code prev} is last frame's resolved pose (kept untouched). */
    static void run(float[] p, float[] prev, float[] xch, VariantMotion vm, In in, Bind b, float[] st) {
        // xch is rebuilt from xdef every frame, so technique channels never accumulate. p is not
        // reset and must hold the base pose on entry.
        int chBase = b.chBase;
        for (int i = 0; i < b.nxch; i++) xch[i] = b.xdef[i];

        // Passed as pt to every clip; it drives the tb 1 oscillators.
        float ick = in.limbSwing * 0.6662f;
        float hold = st[6];
        // hold eases toward 1 while calm and toward 0 otherwise, at 0.3 per tick. Capping step at
        // 1 lets a long dt snap without overshoot. From 0 at dt 1 it goes 0.3, 0.51, 0.657.
        float step = in.dt * 0.3f;
        if (step > 1) step = 1;
        hold += ((in.calm ? 1f : 0f) - hold) * step;
        st[6] = hold;
        if (vm != null) {
            // idle clip, eased in by hold and the idle level
            float wIdle = hold * sstep(0.5f, 0.9f, in.idle);
            applyClip(vm.idle, p, xch, chBase, 0, in.age, ick, false, wIdle, in.busy);
            // walk/run crossfade
            float wWalk = in.amt * (1 - in.run * 0.6f);
            applyClip(vm.walk, p, xch, chBase, 0, in.age, ick, false, wWalk, in.busy);
            applyClip(vm.run, p, xch, chBase, 0, in.age, ick, false, in.run, in.busy);
            // Flourishes pass busy 0, so they still drive busy arms. Weighted by hold, they show
            // only while calm. An out-of-range index plays nothing.
            if (in.fl >= 0 && in.fl < vm.nflourish)
                applyClip(vm.flourish[in.fl], p, xch, chBase, in.flT, in.age, ick, true, hold, 0);
        }

        // Must follow the clips so xch is final. A technique value of 1 leaves the roll unchanged,
        // and the sign follows last frame's roll, with 0 counted as positive.
        for (int i = 0; i < b.ngrp; i++) {
            int ki = b.grpPart[i] * 8 + ARZ;
            float ks = prev[ki] < 0 ? -1 : 1;
            p[ki] += ks * b.grpAng[i] * (xch[b.grpXch[i]] - 1);
        }
        springs(p, prev, b, in, st);
    }

    public static Track newTrack() {
        Track t = new Track();
        // Same edge windows as the loader's defaults.
        t.wIn = 0.15f;
        t.wOut = 0.15f;
        return t;
    }

    /** Default channel value: 1 for spread.* and fx.glow, 0 otherwise. */
    public static float defaultFor(String channel) {
        // channel must be non-null.
        if (channel.startsWith("spread.") || channel.equals("fx.glow")) return 1;
        return 0;
    }

    static void zero(float[] a) {
        fill(a, a.length, 0f);
    }
}
