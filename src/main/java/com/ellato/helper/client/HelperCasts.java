/*
 * Holds fixed tables of cast poses grouped by technique and hands one out through get, which maps
 * a STYLE_* code to its table and wraps the loop index into that table's length. Each CastPose
 * bundles three float arrays used as gather, release and recover targets, plus a wing-flare amount
 * and a ground-ring flag. keys only packs its varargs into an array so the tables read as rows.
 * The lookup never copies, so callers receive the shared table entries themselves.
 */
package com.ellato.helper.client;

/**
 * Cast / ability motions. Each array is one technique with its loops; a loop
 * is picked by index and wraps within the technique.
 */
public final class HelperCasts {

    /**
     * Private constructor: the class only offers static data and the lookup.
     */
    private HelperCasts() {}

    /**
     * Technique codes accepted by get; STYLE_NONE and any value outside 1 to 6 have no table of
     * their own and fall to the default branch, which serves POINT.
     */
    public static final int STYLE_NONE      = 0;
    public static final int STYLE_POINT     = 1;
    public static final int STYLE_CHARGE    = 2;
    public static final int STYLE_OVERHEAD  = 3;
    public static final int STYLE_SLAM      = 4;
    public static final int STYLE_CHANNEL   = 5;
    public static final int STYLE_SHIELD    = 6;

    /** Pose targets (gather / release / recover), wing flare,
     *  ground-ring toggle. One cast. */
    public record CastPose(float[] gather, float[] release, float[] recover,
                           float wingFlare, boolean groundRing) {}

    /**
     * Returns the varargs array itself, so each call yields a fresh array that the CastPose then
     * holds by reference; because record accessors return that same reference, a caller that
     * writes into gather(), release() or recover() changes the shared table entry for every later
     * get.
     */
    private static float[] keys(float... v) { return v; }

    /**
     * Three loops; with a POINT style, loop 4 picks index floorMod(4, 3) = 1, the second row.
     * Values within an array are positional, so a new row must follow the same slot order as its
     * neighbours.
     */
    private static final CastPose[] POINT = {
        new CastPose(keys(.25f,-.05f,-.60f,   .20f, .10f,-1.20f,  .30f,-.15f,-.20f,-.30f,  .00f,.40f),
                     keys(-.20f,.05f,-1.55f, -.05f, .00f,-.05f,  .50f,-.20f,-.30f,-.20f,  2.50f,.60f),
                     keys(-.15f,.05f,-1.45f,  .00f, .00f,-.10f,  .40f,-.20f,-.25f,-.20f,  1.80f,.40f), 0.25f, false),
        new CastPose(keys(-.20f,-.05f,-.40f,  .20f, .15f,-.50f, -.70f,-.15f,-.10f,-1.30f,  .00f,.40f),
                     keys( .25f, .05f,-.30f,  .20f, .15f,-.50f, -1.55f,.05f, .00f,-.05f,  2.20f,.60f),
                     keys( .20f, .05f,-.35f,  .20f, .15f,-.50f, -1.45f,.00f, .00f,-.10f,  1.60f,.40f), 0.25f, false),
        new CastPose(keys( .00f,-.08f,-.80f, -.15f, .10f,-1.10f, -.80f, .15f,-.10f,-1.10f,  .00f,.50f),
                     keys( .00f, .08f,-1.50f, -.05f, .00f,-.10f, -1.50f,.05f, .00f,-.10f,  2.00f,.80f),
                     keys( .00f, .06f,-1.40f, -.05f, .00f,-.15f, -1.40f,.05f, .00f,-.15f,  1.40f,.50f), 0.35f, false),
    };

    /**
     * Three loops, like POINT; its wing flare runs from 0.50 to 0.60, higher than POINT's 0.25 to
     * 0.35.
     */
    private static final CastPose[] CHARGE = {
        new CastPose(keys(.00f,-.12f,-.90f,   .45f, .25f,-1.40f, -.90f,-.45f,-.25f,-1.40f,  -.50f,1.00f),
                     keys(.00f, .15f,-1.45f,  .08f, .00f,-.05f, -1.45f,-.08f, .00f,-.05f,  3.20f,1.20f),
                     keys(.00f, .10f,-1.35f,  .12f, .05f,-.15f, -1.35f,-.12f,-.05f,-.15f,  2.40f,.80f), 0.60f, false),
        new CastPose(keys( .40f,-.18f,-2.40f,  .30f, .20f,-.80f, -.50f,-.20f,-.10f,-.60f,   .00f,.80f),
                     keys(-.35f, .18f,-1.30f, -.20f, .00f,-.10f,  .30f, .10f,-.20f,-.30f,  3.00f,1.10f),
                     keys(-.40f, .15f,-1.20f, -.25f, .00f,-.15f,  .30f, .10f,-.20f,-.30f,  2.20f,.70f), 0.55f, false),
        new CastPose(keys( .00f, .20f,-.30f,   .15f, .10f,-1.30f, -.30f,-.15f,-.10f,-1.30f,  .00f,1.80f),
                     keys( .00f,-.15f,-1.55f,  .10f, .00f,-.10f, -1.55f,-.10f, .00f,-.10f,  2.60f,.40f),
                     keys( .00f,-.10f,-1.40f,  .15f, .05f,-.20f, -1.40f,-.15f,-.05f,-.20f,  1.80f,.20f), 0.50f, false),
    };

    /**
     * Three loops with the highest wing flare in these tables, 0.80 to 0.90.
     */
    private static final CastPose[] OVERHEAD = {
        new CastPose(keys( .00f,-.10f,-1.20f,  .10f, .05f,-.60f, -1.20f,-.10f,-.05f,-.60f,   .00f,.60f),
                     keys( .00f,-.28f,-2.65f,  .45f, .35f,-.20f, -2.65f,-.45f,-.35f,-.20f,  .00f,-.50f),
                     keys( .00f,-.20f,-2.40f,  .55f, .40f,-.25f, -2.40f,-.55f,-.40f,-.25f,  .00f,-.20f), 0.90f, false),
        new CastPose(keys(-.15f,-.05f,-1.60f,  .10f, .10f,-.70f, -.80f, .10f,-.10f,-.80f,   .00f,.50f),
                     keys(-.25f,-.22f,-2.70f,  .25f, .20f,-.15f, -1.40f,-.10f,-.10f,-.20f,  1.50f,.20f),
                     keys(-.20f,-.18f,-2.50f,  .30f, .25f,-.20f, -1.30f,-.10f,-.10f,-.25f,  1.00f,.20f), 0.85f, false),
        new CastPose(keys( .00f, .08f,-.90f,   .50f, .20f,-1.70f, -.90f,-.50f,-.20f,-1.70f,  .00f,.90f),
                     keys( .00f,-.20f,-2.10f,  .60f, .45f,-.30f, -2.10f,-.60f,-.45f,-.30f,  .00f,.10f),
                     keys( .00f,-.15f,-1.80f,  .65f, .40f,-.40f, -1.80f,-.65f,-.40f,-.40f,  .00f,.30f), 0.80f, false),
    };

    /**
     * Only two loops, so a loop number chosen for a three-loop technique lands differently here:
     * loop 2 gives floorMod(2, 2) = 0, the first row. Both rows set groundRing to true.
     */
    private static final CastPose[] SLAM = {
        new CastPose(keys( .30f,-.25f,-2.50f,  .20f, .15f,-.40f, -.60f,-.20f,-.10f,-.80f,   .00f,-.40f),
                     keys(-.10f, .40f,-.85f,   .05f, .00f,-.25f, -.50f,-.20f,-.10f,-.50f,  2.60f,3.20f),
                     keys(-.10f, .40f,-.80f,   .05f, .00f,-.20f, -.50f,-.20f,-.10f,-.50f,  2.60f,3.30f), 0.45f, true),
        new CastPose(keys( .00f,-.35f,-2.80f, 0.10f, .00f,-1.10f, -2.80f,-.10f,.0f, -1.10f,0.00f,-.50f),
                     keys( .00f, .38f,-.80f,  0.04f, .00f,-.20f,  -.80f,-.04f,.0f, -.20f,  2.80f,3.00f),
                     keys( .00f, .38f,-.75f,  0.04f, .00f,-.18f,  -.75f,-.04f,.0f, -.18f,  2.80f,3.10f), 0.55f, true),
    };

    /**
     * Two loops, both with groundRing false.
     */
    private static final CastPose[] CHANNEL = {
        new CastPose(keys( .00f,-.05f,-1.35f,  .10f, .00f,-.40f, -1.35f,-.10f,.00f, -.40f,  1.00f,.70f),
                     keys( .00f, .05f,-1.50f,  .05f, .00f,-.10f, -1.50f,-.05f,.00f, -.10f,  2.20f,.80f),
                     keys( .00f, .04f,-1.45f,  .05f, .00f,-.12f, -1.45f,-.05f,.00f, -.12f,  1.80f,.70f), 0.50f, false),
        new CastPose(keys( .20f,-.05f,-1.20f,  .05f, .00f,-.50f, -1.10f, .50f,.20f,-1.30f,  1.20f,.60f),
                     keys( .10f, .05f,-1.55f,  .00f, .00f,-.05f, -1.35f, .40f,.15f,-1.10f,  2.40f,.70f),
                     keys( .10f, .04f,-1.50f,  .00f, .00f,-.08f, -1.30f, .40f,.15f,-1.15f,  2.00f,.60f), 0.40f, false),
    };

    /**
     * Two loops; together with SLAM, these are the only rows whose groundRing is true.
     */
    private static final CastPose[] SHIELD = {
        new CastPose(keys( .00f, .05f,-1.35f, -.45f, .15f,-1.60f, -1.35f, .45f,-.15f,-1.60f,  .00f,1.20f),
                     keys( .00f,-.10f,-1.45f,  .65f, .30f,-.30f, -1.45f,-.65f,-.30f,-.30f,  1.50f,.60f),
                     keys( .00f,-.08f,-1.35f,  .70f, .35f,-.40f, -1.35f,-.70f,-.35f,-.40f,  1.00f,.50f), 0.70f, true),
        new CastPose(keys( .00f,-.05f,-.90f,   .20f, .10f,-1.30f, -.90f,-.20f,-.10f,-1.30f, -.30f,.80f),
                     keys( .00f, .12f,-1.50f,  .10f, .00f,-.05f, -1.50f,-.10f, .00f,-.05f,  2.20f,1.10f),
                     keys( .00f, .08f,-1.40f,  .12f, .00f,-.10f, -1.40f,-.12f, .00f,-.10f,  1.60f,.80f), 0.60f, true),
    };

    /** @return the pose for STYLE_*; out-of-range techniques fall back to POINT,
     *  and loop indices wrap per technique so one loop # is valid everywhere. */
    public static CastPose get(int style, int loop) {
        // src is assigned on every branch, including default, so the lookup below always has a
        // non-empty table.
        CastPose[] src;
        switch (style) {
            case STYLE_CHARGE:   src = CHARGE;   break;
            case STYLE_OVERHEAD: src = OVERHEAD; break;
            case STYLE_SLAM:     src = SLAM;     break;
            case STYLE_CHANNEL:  src = CHANNEL;  break;
            case STYLE_SHIELD:   src = SHIELD;   break;
            default:             src = POINT;
        }
        // floorMod rather than % keeps negative loops in range: loop -1 on POINT gives
        // floorMod(-1, 3) = 2, the last row, where -1 % 3 would be -1 and throw
        // ArrayIndexOutOfBoundsException.
        return src[Math.floorMod(loop, src.length)];
    }
}
