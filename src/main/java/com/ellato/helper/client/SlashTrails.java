/*
 * Draws the glowing swing trails and spell-cast effects around a HelperEntity by emitting
 * coloured, untextured quads into one lightning-type buffer. render is the entry point: it reads
 * the entity's animation fields, turns elapsed ticks into a progress fraction, rotates the pose to
 * the body yaw, then hands the trail records from HelperSwings or the cast style to shape builders
 * (arc, thrust, ring, glowingDisc, orientedRing). Every builder ends in quad or vertex, which
 * write each face in both windings so the shapes show from either side. renderCastRing is a second
 * public entry that draws under the caller's current pose without its own rotation.
 */
package com.ellato.helper.client;

import com.ellato.helper.HelperEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

/**
 * Procedural trails for the striking animations.
 *
 * <p>Swing trails (including off-hand trails for dual wielding) are described
 * declaratively in {@link HelperSwings} as {@link HelperSwings.Trail} records;
 * this class renders those descriptions: arc sweeps with leading-edge
 * glints, thrust spines, arc-ring swirls, rings, and ground shockwaves.
 * Cast animations get their own stylized visuals keyed off the entity-stored
 * cast style and {@link SpellSchool} id.
 */
public final class SlashTrails {
    /**
     * Number of slices each arc sweep is cut into; more slices give a smoother curve and smoother
     * alpha ramp at the cost of vertices.
     */
    private static final int SEGMENTS = 22;

    /**
     * Only static helpers, so instances are never needed.
     */
    private SlashTrails() {
    }

    /**
     * Renders any active swing trails and cast visuals, rotated to the
     * interpolated body yaw.
     */
    public static void render(HelperEntity entity, float partialTick, PoseStack pose, MultiBufferSource source) {
        // A downed entity shows neither trails nor cast effects, even mid-animation.
        if (entity.isDowned()) {
            return;
        }

        // A cast style of 0 means no cast is running; any other value selects a branch in
        // renderCastVisuals.
        boolean cast = entity.animCastStyle != 0;
        // Elapsed time includes partialTick, so trails move smoothly between ticks instead of
        // jumping once per tick.
        float swingElapsed = (entity.tickCount + partialTick) - entity.animSwingStartTick;
        // Normalises elapsed time by the swing length from HelperSwings; for example, a 10-tick
        // swing 5 ticks in gives 0.5.
        float swingProgress = swingElapsed / HelperSwings.ticks(entity.animSwingKind);
        // The trail shows only while aim() is 0 and only between 20% and 100% of the swing, so the
        // wind-up and anything after the swing ends draw nothing.
        boolean swing = entity.aim() == 0 && swingProgress >= 0.20F && swingProgress < 1.0F;

        // Returning here, before pushPose, keeps the push/pop pair balanced on every path.
        if (!cast && !swing) {
            return;
        }

        // Interpolates between last and current body yaw so the effects turn in step with the
        // rendered model.
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        pose.pushPose();
        // After this rotation, local -Z is the direction the body faces, which is why every trail
        // and cast shape is laid out toward negative Z.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));

        // All shapes in this call share one buffer and one pose matrix, fetched once here.
        VertexConsumer consumer = source.getBuffer(RenderType.lightning());
        PoseStack.Pose last = pose.last();

        if (cast) {
            renderCastVisuals(last, consumer, entity, partialTick);
        }

        if (swing) {
            HelperSwings.Swing swingType = HelperSwings.get(entity.animSwingKind, entity.animSwingVariant);
            HelperSwings.Trail trail = swingType.trail();
            // The swing kind's colour is packed as 0xRRGGBB; for example, 0xFF8000 unpacks to cr
            // 1.0, cg about 0.502, cb 0.0.
            int color = entity.animSwingKind.color;
            float cr = ((color >> 16) & 0xFF) / 255.0F;
            float cg = ((color >> 8) & 0xFF) / 255.0F;
            float cb = (color & 0xFF) / 255.0F;
            float trailAlpha = HelperSwings.trailAlpha(swingProgress);
            renderTrail(last, consumer, trail, swingProgress, HelperSwings.strike(swingProgress), trailAlpha, cr, cg, cb);

            // Off-hand trail for dual wielding, delayed and tinted.
            if (swingType.offhandTrail() != null) {
                // The off-hand trail runs on the same clock shifted back by leftDelay, so it lags
                // the main hand and, if delayed enough, has not yet reached its own 0.2 start when
                // the main trail is already drawing.
                float leftProg = HelperSwings.clamp01(swingProgress - swingType.leftDelay());
                if (leftProg >= 0.2F && leftProg < 1.0F) {
                    float leftStrike = HelperSwings.strike(leftProg);
                    float leftTrailAlpha = HelperSwings.trailAlpha(leftProg);
                    // The tint mixes channels across: red comes mostly from blue, and blue from
                    // red. With cr 1.0, cg 0.5, cb 0.0 the off-hand colour is 0.2, 0.425, 0.85, so
                    // an orange main trail gets a blue partner.
                    renderTrail(last, consumer, swingType.offhandTrail(), leftProg, leftStrike,
                            leftTrailAlpha, cb * 0.8F + cr * 0.2F, cg * 0.85F + cb * 0.15F, cr * 0.85F + cb * 0.15F);
                }
            }

            // Ground shockwave expanding after the impact point.
            if (swingType.groundShock() && swingProgress >= 0.42F) {
                // Rescales the 0.42 to 1.0 stretch of the swing onto 0 to 1; at progress 0.71 the
                // argument is 0.29 / 0.58, about 0.5.
                float impact = HelperSwings.clamp01((swingProgress - 0.42F) / 0.58000004F);
                // The shockwave grows from radius 0.5 toward 3.1 (0.5 + 2.6) as impact runs from 0
                // to 1, if the easing maps 1 to 1.
                float radius = 0.5F + 2.6F * HelperSwings.easeOutQuad(impact);
                // Two flat rings: a coloured outer band and a thinner white one at 60% of the
                // radius set slightly higher, both fading linearly to nothing as impact reaches 1.
                ring(last, consumer, 0.06F, radius, 0.35F, (1.0F - impact) * 0.9F, cr, cg, cb);
                ring(last, consumer, 0.08F, radius * 0.6F, 0.15F, (1.0F - impact) * 0.6F, 1.0F, 1.0F, 1.0F);
            }
        }

        // Restores the pose pushed above so the yaw rotation does not leak into later rendering.
        pose.popPose();
    }

    /** Renders a single trail description evaluated at the given sweep progress. */
    private static void renderTrail(PoseStack.Pose last, VertexConsumer consumer, HelperSwings.Trail trail,
                                    float progress, float strike, float trailAlpha, float cr, float cg, float cb) {
        // A swing without a trail record draws nothing; the off-hand path only calls this when its
        // record is non-null.
        if (trail == null) {
            return;
        }
        // ARC, THRUST and RING are driven by strike and trailAlpha from the caller, while ARC_RING
        // builds its own sweep and alpha from raw progress.
        switch (trail.type()) {
            case ARC -> {
                // Arc sweep with leading-edge glint.
                arc(last, consumer, trail, trail.from(), trail.to(), strike, trailAlpha, cr, cg, cb);
            }
            case THRUST -> {
                // Spine snapping out along the blade.
                thrust(last, consumer, trail, strike, trailAlpha, cr, cg, cb);
            }
            case ARC_RING -> {
                // Full-circle sweep when no range is set; fades out after 70%.
                float sweep = HelperSwings.easeInOutSine(HelperSwings.clamp01((progress - 0.20F) / 0.50F));
                // Holds alpha at 1 until progress 0.7, then fades over the last 0.3; at progress
                // 0.85 the argument is 0.5, giving alpha 0.5.
                float ringAlpha = 1.0F - HelperSwings.clamp01((progress - 0.70F) / 0.30F);
                // A from and to of both 0 is read as unset and replaced by -90 to 270, a full
                // 360-degree turn starting at the side.
                arc(last, consumer, trail, trail.from() == 0 && trail.to() == 0 ? -90 : trail.from(),
                        trail.from() == 0 && trail.to() == 0 ? 270 : trail.to(),
                        sweep, ringAlpha, cr, cg, cb);
            }
            case RING -> {
                // Radius moves from inner to outer as strike goes 0 to 1; with inner 0.5, outer
                // 2.0 and strike 0.5 it is 1.25.
                float radius = trail.inner() + (trail.outer() - trail.inner()) * strike;
                ring(last, consumer, trail.height(), radius, 0.25F, trailAlpha, cr, cg, cb);
            }
        }
    }

    /** A point at the given angle and radius on a trail's sweep plane. */
    private static float[] at(HelperSwings.Trail trail, float angleDeg, float radius) {
        // Angle 0 points straight ahead along -Z; positive angles swing toward +X. With roll 0,
        // angle 90 and radius 1 give (side + 1, height, -0.15).
        float a = angleDeg * Mth.DEG_TO_RAD;
        // Roll tilts only the sideways component into height: at roll 90 the sweep becomes
        // vertical, with dx added entirely to y.
        float tilt = trail.roll() * Mth.DEG_TO_RAD;
        float dx = Mth.sin(a) * radius;
        float dy = Mth.cos(a) * radius;
        // The -0.15 offset starts every sweep slightly in front of the body origin.
        return new float[] {trail.side() + dx * Mth.cos(tilt),
                trail.height() + dx * Mth.sin(tilt),
                -0.15F - dy};
    }

    /** Fading arc: a soft outer band plus a crisp leading-edge glint. */
    private static void arc(PoseStack.Pose last, VertexConsumer consumer, HelperSwings.Trail trail,
                            float fromDeg, float toDeg, float progress, float alpha, float cr, float cg, float cb) {
        // Nearly invisible or barely started arcs are skipped to avoid emitting empty geometry.
        if (alpha <= 0.01F || progress <= 0.01F) {
            return;
        }
        // The visible window spans at most 0.62 of the from-to range behind the leading edge; at
        // progress 1.0 it covers 0.38 to 1.0, and below 0.62 it starts at from.
        float tail = Math.max(0.0F, progress - 0.62F);
        for (int i = 0; i < SEGMENTS; i++) {
            // t0 and t1 are the segment's bounds within that window, later mapped to angles
            // between fromDeg and toDeg.
            float t0 = tail + (progress - tail) * i / SEGMENTS;
            float t1 = tail + (progress - tail) * (i + 1) / SEGMENTS;
            // s0 and s1 run 0 to 1 from tail to leading edge and drive both fade and width.
            float s0 = (float) i / SEGMENTS;
            float s1 = (float) (i + 1) / SEGMENTS;
            // Cubic ramp: alpha is 0 at the tail, alpha * 0.125 at the midpoint segment boundary
            // (s = 0.5), and full at the leading edge, so brightness gathers at the front.
            float a0 = alpha * s0 * s0 * s0;
            float a1 = alpha * s1 * s1 * s1;
            float deg0 = Mth.lerp(t0, fromDeg, toDeg);
            float deg1 = Mth.lerp(t1, fromDeg, toDeg);
            // The band narrows toward the tail.
            float outer = trail.outer() - 0.15F;
            float mid0 = Mth.lerp(s0, outer, trail.inner());
            float mid1 = Mth.lerp(s1, outer, trail.inner());
            // Soft band.
            quad(last, consumer, at(trail, deg0, mid0), at(trail, deg1, mid1),
                    at(trail, deg1, trail.outer()), at(trail, deg0, trail.outer()),
                    cr, cg, cb, a0 * 0.55F, a1 * 0.55F);
            // Hot leading-edge glint.
            float glint = trail.outer() - 0.07F;
            // The glint is a thin strip from 0.07 inside to 0.02 outside the outer radius, drawn
            // in white over the coloured band.
            quad(last, consumer, at(trail, deg0, glint), at(trail, deg1, glint),
                    at(trail, deg1, trail.outer() + 0.02F), at(trail, deg0, trail.outer() + 0.02F),
                    1.0F, 1.0F, 1.0F, a0 * 0.90F, a1 * 0.90F);
        }
    }

    /** Spine snapping out along local -Z. */
    private static void thrust(PoseStack.Pose last, VertexConsumer consumer, HelperSwings.Trail trail,
                               float progress, float alpha, float cr, float cg, float cb) {
        // Here alpha is trailAlpha and progress is the strike value passed by renderTrail.
        if (alpha <= 0.01F) {
            return;
        }
        float nearZ = -0.35F;
        // The spine's tip extends up to trail.outer() past the near end; with outer 2.0 and
        // progress 0.5, farZ is -1.35.
        float farZ = -0.35F - trail.outer() * progress;
        // With that example, midZ = -0.35 + 0.55 * -1.0 = -0.9.
        float midZ = Mth.lerp(0.55F, nearZ, farZ); // kink point along the spine
        float x = trail.side();
        float y = trail.height();
        // Half-width of the soft body at its base; the white line uses a fifth of it.
        float spine = 0.09F;

        // White-hot line with a slight bend.
        quad(last, consumer, new float[] {x - spine * 0.2F, y, midZ}, new float[] {x, y, farZ},
                new float[] {x, y, farZ}, new float[] {x + spine * 0.2F, y, midZ},
                1.0F, 1.0F, 1.0F, alpha, alpha);
        // Soft body in both orientations.
        quad(last, consumer, new float[] {x - spine, y, nearZ}, new float[] {x, y, farZ},
                new float[] {x, y, farZ}, new float[] {x + spine, y, nearZ},
                cr, cg, cb, 0.0F, alpha * 0.8F);
        // A copy turned 90 degrees into the vertical plane, so the spine still has width when seen
        // edge-on from the side. In both, b and c coincide, making each quad a triangle that is
        // transparent at the base and brightest at the tip.
        quad(last, consumer, new float[] {x, y - spine, nearZ}, new float[] {x, y, farZ},
                new float[] {x, y, farZ}, new float[] {x, y + spine, nearZ},
                cr, cg, cb, 0.0F, alpha * 0.8F);
    }

    /**
     * Flat horizontal band at height y, centred on the local origin: transparent on its inner
     * edge, given alpha on its outer edge, with both windings written per segment.
     */
    private static void ring(PoseStack.Pose last, VertexConsumer consumer, float y, float radius,
                             float width, float alpha, float cr, float cg, float cb) {
        // Skips rings too faint to see.
        if (alpha <= 0.01F) {
            return;
        }
        int segments = 32;
        // Width larger than radius clamps the inner edge to the centre, turning the band into a
        // disc that fades inward.
        float inner = Math.max(0.0F, radius - width);
        // 32 segments, each an inner-to-outer trapezoid; for example segment 0 spans angles 0 to
        // about 0.196 radians.
        for (int i = 0; i < segments; i++) {
            float angle0 = Mth.TWO_PI * i / segments;
            float angle1 = Mth.TWO_PI * (i + 1) / segments;

            float[] i0 = {Mth.sin(angle0) * inner, y, Mth.cos(angle0) * inner};
            float[] i1 = {Mth.sin(angle1) * inner, y, Mth.cos(angle1) * inner};
            float[] o1 = {Mth.sin(angle1) * radius, y, Mth.cos(angle1) * radius};
            float[] o0 = {Mth.sin(angle0) * radius, y, Mth.cos(angle0) * radius};

            // The first four vertices form one face and the next four repeat them in reverse order
            // for the other side.
            vertex(last, consumer, i0, cr, cg, cb, 0.0F);
            vertex(last, consumer, i1, cr, cg, cb, 0.0F);
            vertex(last, consumer, o1, cr, cg, cb, alpha);
            vertex(last, consumer, o0, cr, cg, cb, alpha);
            vertex(last, consumer, o0, cr, cg, cb, alpha);
            vertex(last, consumer, o1, cr, cg, cb, alpha);
            vertex(last, consumer, i1, cr, cg, cb, 0.0F);
            vertex(last, consumer, i0, cr, cg, cb, 0.0F);
        }
    }

    /**
     * A layered cast ring at the caster's feet. Uses the lightning RenderType so it
     * blends additively like the energy effects.
     */
    public static void renderCastRing(PoseStack pose, MultiBufferSource source,
                                      float radius, float alpha, float cr, float cg, float cb) {
        // Skips all three layers when too faint.
        if (alpha <= 0.01F) {
            return;
        }
        // Draws under whatever pose the caller supplies, without pushing or rotating it; being
        // flat rings around the origin, yaw would not change them.
        VertexConsumer consumer = source.getBuffer(RenderType.lightning());
        PoseStack.Pose last = pose.last();
        // Inner band, wide outer band, then a bright white core.
        ring(last, consumer, 0.04F, radius * 0.55F, 0.08F, alpha * 0.7F, cr, cg, cb);
        ring(last, consumer, 0.05F, radius, 0.14F, alpha * 0.85F, cr, cg, cb);
        ring(last, consumer, 0.06F, radius * 0.25F, 0.05F, alpha * 0.9F, 1.0F, 1.0F, 1.0F);
    }

    /** A soft-edged disc in an arbitrary plane (center + two in-plane axis vectors). */
    private static void glowingDisc(PoseStack.Pose last, VertexConsumer consumer,
                                    float cx, float cy, float cz,
                                    float ux, float uy, float uz,
                                    float vx, float vy, float vz,
                                    float radius, float centerAlpha, float cr, float cg, float cb) {
        // Also skips degenerate discs whose radius is effectively zero.
        if (centerAlpha <= 0.01F || radius <= 0.001F) {
            return;
        }
        // A 20-slice fan: each slice runs from the centre at centerAlpha to two rim points at
        // alpha 0, so the disc fades toward its edge.
        int segments = 20;
        float[] center = {cx, cy, cz};
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            float c0 = Mth.cos(a0) * radius;
            float s0 = Mth.sin(a0) * radius;
            float c1 = Mth.cos(a1) * radius;
            float s1 = Mth.sin(a1) * radius;
            // Rim points are centre + u * cos * radius + v * sin * radius; a round disc needs u
            // and v of unit length and at right angles, otherwise the result is an ellipse.
            float[] r0 = {cx + ux * c0 + vx * s0, cy + uy * c0 + vy * s0, cz + uz * c0 + vz * s0};
            float[] r1 = {cx + ux * c1 + vx * s1, cy + uy * c1 + vy * s1, cz + uz * c1 + vz * s1};
            vertex(last, consumer, center, cr, cg, cb, centerAlpha);
            vertex(last, consumer, r0, cr, cg, cb, 0.0F);
            vertex(last, consumer, r1, cr, cg, cb, 0.0F);
            // Repeating r1 makes the four-vertex slice a triangle, fitting the quad-based buffer.
            vertex(last, consumer, r1, cr, cg, cb, 0.0F);
            // Second facing (two-sided).
            vertex(last, consumer, center, cr, cg, cb, centerAlpha);
            vertex(last, consumer, r1, cr, cg, cb, 0.0F);
            vertex(last, consumer, r0, cr, cg, cb, 0.0F);
            vertex(last, consumer, r0, cr, cg, cb, 0.0F);
        }
    }

    /** A soft ring (glowing band) in an arbitrary plane (center + two in-plane axis vectors). */
    private static void orientedRing(PoseStack.Pose last, VertexConsumer consumer,
                                     float cx, float cy, float cz,
                                     float ux, float uy, float uz,
                                     float vx, float vy, float vz,
                                     float outerR, float innerW, float alpha,
                                     float cr, float cg, float cb) {
        // Skips faint or zero-size rings before computing any points.
        if (alpha <= 0.01F || outerR <= 0.001F) {
            return;
        }
        int segments = 24;
        // As in ring, a width at or beyond the radius collapses the inner edge to the centre.
        float inner = Math.max(0.0F, outerR - innerW);
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Points are centre + (u * cos + v * sin) * r, so u and v define the ring's plane and
            // need to be unit length and perpendicular for a circle.
            float[] i0 = {cx + ux * (c0 * inner) + vx * (s0 * inner), cy + uy * (c0 * inner) + vy * (s0 * inner), cz + uz * (c0 * inner) + vz * (s0 * inner)};
            float[] i1 = {cx + ux * (c1 * inner) + vx * (s1 * inner), cy + uy * (c1 * inner) + vy * (s1 * inner), cz + uz * (c1 * inner) + vz * (s1 * inner)};
            float[] o1 = {cx + ux * (c1 * outerR) + vx * (s1 * outerR), cy + uy * (c1 * outerR) + vy * (s1 * outerR), cz + uz * (c1 * outerR) + vz * (s1 * outerR)};
            float[] o0 = {cx + ux * (c0 * outerR) + vx * (s0 * outerR), cy + uy * (c0 * outerR) + vy * (s0 * outerR), cz + uz * (c0 * outerR) + vz * (s0 * outerR)};
            // Each segment is passed to quad() in the order i0, o0, o1, i1, so i0 and i1 take
            // alpha 0 while o0 and o1 take the given alpha.
            quad(last, consumer, i0, o0, o1, i1, cr, cg, cb, 0.0F, alpha);
        }
    }

    /**
     * Stylized cast visuals for the entity's current cast style, tinted by its
     * spell school. {@code progress} runs past 1 so effects can fade out.
     */
    private static void renderCastVisuals(PoseStack.Pose last, VertexConsumer consumer,
                                          HelperEntity entity, float partialTick) {
        // Casts shorter than 6 ticks, including 0, are stretched to 6 so progress never divides by
        // zero or races through; animCastTicks 0 gives denominator 6.
        float denominator = Math.max(6, entity.animCastTicks);
        float progress = (entity.tickCount + partialTick - entity.animCastStartTick) / denominator;
        // Drawing continues until 1.35, so each style's fade-out happens after the cast's nominal
        // end at 1.0.
        if (progress < 0.0F || progress > 1.35F) {
            return;
        }

        // Absolute time, not cast progress, drives spin and pulsing so those motions keep running
        // smoothly.
        float time = entity.tickCount + partialTick;
        SpellSchool school = SpellSchool.byId(entity.animCastSchool);
        // With no school stored, the school is taken from the entity's default for the current
        // cast style.
        if (school == SpellSchool.NONE) {
            SpellSchool derived = SpellSchool.byId(entity.defaultSchoolFor(entity.animCastStyle));
            school = derived;
        }
        float cr = school.r, cg = school.g, cb = school.b;
        // Bright inner-core colour per school.
        float icr, icg, icb;
        // Schools not listed, NONE included, fall to white.
        switch (school) {
            case FIRE -> {
                icr = 1.0F; icg = 0.95F; icb = 0.75F;
            }
            case HOLY -> {
                icr = 1.0F; icg = 0.98F; icb = 0.7F;
            }
            case ICE -> {
                icr = 0.9F; icg = 0.98F; icb = 1.0F;
            }
            case LIGHTNING -> {
                icr = 0.85F; icg = 0.55F; icb = 1.0F;
            }
            case ENDER -> {
                icr = 0.95F; icg = 0.2F; icb = 0.85F;
            }
            case BLOOD -> {
                icr = 1.0F; icg = 0.22F; icb = 0.35F;
            }
            case EVOCATION -> {
                icr = 0.5F; icg = 1.0F; icb = 0.78F;
            }
            case NATURE -> {
                icr = 0.85F; icg = 0.95F; icb = 0.3F;
            }
            case ELDRITCH -> {
                icr = 0.4F; icg = 0.95F; icb = 0.95F;
            }
            case COSMIC -> {
                icr = 0.95F; icg = 0.45F; icb = 0.98F;
            }
            case HYDRO -> {
                icr = 0.5F; icg = 0.95F; icb = 1.0F;
            }
            default -> {
                icr = 1.0F; icg = 1.0F; icb = 1.0F;
            }
        }

        // Any return inside this switch ends the method, which is fine since nothing follows the
        // switch; style 0 never arrives because render only calls this when the style is non-zero.
        switch (entity.animCastStyle) {
            case 1, 5 -> {
                // Thin beam snapping forward along local -Z.
                float reach = HelperSwings.clamp01(progress / 0.75F);
                // Flash holds at 1 until 0.6, then fades over 0.6; at progress 0.9 the argument is
                // 0.5, giving flash 0.5, and it reaches 0 at 1.2.
                float flash = 1.0F - HelperSwings.clamp01((progress - 0.60F) / 0.60F);
                if (flash <= 0.01F) {
                    return;
                }
                float rx = 0.20F, ry = 1.25F, rz = -0.3F;
                float length = 2.6F * HelperSwings.easeOutExpo(reach);
                // Two crossed triangles, one flat and one upright, from a base at rz out to rz -
                // length; the upright one uses the inner colour and full flash.
                quad(last, consumer, new float[] {rx - 0.05F, ry, rz}, new float[] {rx, ry, rz - length},
                        new float[] {rx, ry, rz - length}, new float[] {rx + 0.05F, ry, rz},
                        cr, cg, cb, 0.0F, flash * 0.9F);
                quad(last, consumer, new float[] {rx, ry - 0.05F, rz}, new float[] {rx, ry, rz - length},
                        new float[] {rx, ry, rz - length}, new float[] {rx, ry + 0.05F, rz},
                        icr, icg, icb, 0.0F, flash);
            }

            case 2 -> {
                // Charging orb with orbiting rings and inward-flying cores,
                // then launched forward along -Z.
                float cy, cz, cx, size, alpha;
                // Before progress 0.65 the orb charges in place; after that it is launched.
                if (progress < 0.65F) {
                    // rise runs 0 to 1 across the charge; at progress 0.325 it is 0.5.
                    float rise = progress / 0.65F;
                    // Lightning jitters fast, Ender only shrinks in beats (the absolute value is
                    // negated), and others breathe slowly; all scale with rise so the pulse starts
                    // at zero.
                    float pul = school == SpellSchool.LIGHTNING ? Mth.sin(time * 3.5F) * 0.05F * rise
                            : school == SpellSchool.ENDER ? -Math.abs(Mth.sin(time * 1.5F)) * 0.04F * rise
                                    : Mth.sin(time * 0.85F) * 0.03F * rise;

                    cx = 0.0F;
                    cy = 1.22F;
                    cz = -0.42F;
                    // Before the pulse, size grows from 0.06 to 0.32 if easeOutQuad maps 1 to 1.
                    size = 0.06F + 0.26F * HelperSwings.easeOutQuad(rise) + pul;
                    alpha = rise * 0.95F;
                    // Three discs in the XY, XZ and YZ planes make the orb look solid from any
                    // angle; the smaller inner-colour core uses only XY and XZ.
                    glowingDisc(last, consumer, cx, cy, cz, 1, 0, 0, 0, 1, 0, size, alpha * 0.85F, cr, cg, cb);
                    glowingDisc(last, consumer, cx, cy, cz, 1, 0, 0, 0, 0, 1, size, alpha * 0.85F, cr, cg, cb);
                    glowingDisc(last, consumer, cx, cy, cz, 0, 1, 0, 0, 0, 1, size, alpha * 0.85F, cr, cg, cb);
                    glowingDisc(last, consumer, cx, cy, cz, 1, 0, 0, 0, 1, 0, size * 0.55F, alpha, icr, icg, icb);
                    glowingDisc(last, consumer, cx, cy, cz, 1, 0, 0, 0, 0, 1, size * 0.55F, alpha, icr, icg, icb);

                    float eld = time * 0.22F;
                    // Both axis vectors here have unit length and are perpendicular, so the ring
                    // stays circular while spinning in a plane tilted 45 degrees.
                    orientedRing(last, consumer, cx, cy, cz,
                            Mth.cos(eld), Mth.sin(eld) * 0.7071F, Mth.sin(eld) * 0.7071F,
                            -Mth.sin(eld), Mth.cos(eld) * 0.7071F, Mth.cos(eld) * 0.7071F,
                            size * 1.35F, 0.05F, alpha * 0.9F, icr, icg, icb);
                    float epl = -time * 0.28F;
                    // A second unit, perpendicular axis pair turning the other way at a different
                    // rate, so the two rings cross.
                    orientedRing(last, consumer, cx, cy, cz,
                            Mth.cos(epl) * 0.7071F, -Mth.cos(epl) * 0.7071F, Mth.sin(epl),
                            -Mth.sin(epl) * 0.7071F, Mth.sin(epl) * 0.7071F, Mth.cos(epl),
                            size * 1.2F, 0.04F, alpha * 0.8F, cr, cg, cb);

                    if (school == SpellSchool.COSMIC) {
                        float ca = time * 0.12F;
                        // These axes are only close to unit length, so the cosmic ring is slightly
                        // uneven.
                        orientedRing(last, consumer, cx, cy, cz,
                                Mth.cos(ca), Mth.sin(ca) * 0.4F, Mth.sin(ca) * 0.9F,
                                -Mth.sin(ca), Mth.cos(ca) * 0.4F, Mth.cos(ca) * 0.9F,
                                size * 1.75F, 0.08F, alpha * 0.95F, 0.95F, 0.8F, 1.0F);
                    } else if (school == SpellSchool.ICE) {
                        // Six spikes in the XY plane at the orb's depth, slowly rotating, each
                        // bright at its base and transparent at its tip.
                        for (int i = 0; i < 6; i++) {
                            float ia = time * 0.15F + i * (Mth.TWO_PI / 6.0F);
                            float ix0 = cx + Mth.cos(ia) * (size * 1.05F);
                            float iy0 = cy + Mth.sin(ia) * (size * 1.05F);
                            float ix1 = cx + Mth.cos(ia) * (size * 1.45F);
                            float iy1 = cy + Mth.sin(ia) * (size * 1.45F);
                            quad(last, consumer, new float[] {ix0 - 0.02F, iy0, cz}, new float[] {ix1, iy1, cz},
                                    new float[] {ix1, iy1, cz}, new float[] {ix0 + 0.02F, iy0, cz},
                                    icr, icg, icb, alpha * 0.9F, 0.0F);
                        }
                    }

                    // Three streaks from orbiting points into the centre, transparent at the outer
                    // end and bright at the centre.
                    for (int i = 0; i < 3; i++) {
                        float angle = time * 0.3F + i * (Mth.TWO_PI / 3.0F);
                        // Orbit radius shrinks from 0.85 at rise 0 to the orb's size at rise 1, so
                        // the streaks close in as charging completes.
                        float radius = Mth.lerp(1.0F - rise, size, 0.85F);
                        float fx = cx + Mth.cos(angle) * radius;
                        float fy = cy + Mth.sin(angle * 0.7F) * (radius * 0.4F);
                        float fz = cz + Mth.sin(angle) * (radius * 0.6F);
                        quad(last, consumer, new float[] {fx - 0.02F, fy - 0.02F, fz},
                                new float[] {cx, cy, cz}, new float[] {cx, cy, cz},
                                new float[] {fx + 0.02F, fy + 0.02F, fz},
                                cr, cg, cb, 0.0F, alpha * 0.55F);
                    }
                } else {
                    // collapse runs 0 to 1 from progress 0.65 to 1.0.
                    float collapse = HelperSwings.clamp01((progress - 0.65F) / 0.35F);
                    cx = 0.0F;
                    cy = 1.22F;
                    cz = -0.42F;
                    // The orb flies forward up to 3.6 units past its starting depth.
                    float shotZ = cz - 3.6F * HelperSwings.easeOutExpo(collapse);
                    // Starts fading at 0.75 and reaches 0 at 1.35; at progress 1.05 the argument
                    // is 0.5, giving 0.5 and a ball radius of 0.15.
                    float collapseFade = 1.0F - HelperSwings.clamp01((progress - 0.75F) / 0.60F);
                    float down = 0.3F * collapseFade;
                    if (down > 0.01F) {
                        glowingDisc(last, consumer, cx, cy, shotZ, 1, 0, 0, 0, 1, 0, down, collapseFade * 0.9F, cr, cg, cb);
                        glowingDisc(last, consumer, cx, cy, shotZ, 1, 0, 0, 0, 0, 1, down, collapseFade * 0.9F, cr, cg, cb);
                        glowingDisc(last, consumer, cx, cy, shotZ, 1, 0, 0, 0, 1, 0, down * 0.5F, collapseFade, icr, icg, icb);
                        // The crossed triangles run from the launch point to the moving orb,
                        // forming its wake.
                        quad(last, consumer, new float[] {cx - down * 0.5F, cy, cz}, new float[] {cx, cy, shotZ},
                                new float[] {cx, cy, shotZ}, new float[] {cx + down * 0.5F, cy, cz},
                                cr, cg, cb, 0.0F, collapseFade * 0.85F);
                        quad(last, consumer, new float[] {cx, cy - down * 0.5F, cz}, new float[] {cx, cy, shotZ},
                                new float[] {cx, cy, shotZ}, new float[] {cx, cy + down * 0.5F, cz},
                                icr, icg, icb, 0.0F, collapseFade * 0.85F);
                    }

                    // Release ring expanding at the launch point.
                    float ringRadius = 0.25F + 1.4F * HelperSwings.easeOutQuad(collapse);
                    // Ring at the launch point, facing forward, growing from 0.25 toward 1.65
                    // while fading to nothing at collapse 1.
                    orientedRing(last, consumer, cx, cy, cz, 1, 0, 0, 0, 1, 0, ringRadius, 0.12F, (1.0F - collapse) * 0.9F, cr, cg, cb);
                }
            }

            case 3 -> {
                // Ground circle with spokes, rising bands, a crown ring and faint column walls.
                float fade = progress < 0.25F ? progress / 0.25F
                        : progress < 0.85F ? 1.0F
                        : 1.0F - (progress - 0.85F) / 0.5F;
                if (fade <= 0.01F) {
                    return;
                }
                float outerR = 1.45F;
                ring(last, consumer, 0.04F, outerR, 0.16F, fade * 0.85F, cr, cg, cb);
                ring(last, consumer, 0.05F, 0.75F, 0.08F, fade * 0.95F, icr, icg, icb);
                float spin = time * 0.04F;
                // Ice uses 6 spokes, Cosmic 12, every other school 8.
                int spokes = school == SpellSchool.ICE ? 6 : school == SpellSchool.COSMIC ? 12 : 8;
                for (int i = 0; i < spokes; i++) {
                    float angle = spin + i * (Mth.TWO_PI / spokes);
                    float cos = Mth.cos(angle);
                    float sin = Mth.sin(angle);
                    float innerR = 0.75F;
                    float spokeR = outerR;
                    float halfWidth = 0.035F;
                    // (px, pz) is perpendicular to the spoke direction in the ground plane, giving
                    // each spoke a width of 0.07.
                    float px = -sin * halfWidth;
                    float pz = cos * halfWidth;
                    quad(last, consumer, new float[] {cos * innerR - px, 0.045F, sin * innerR - pz},
                            new float[] {cos * spokeR - px, 0.045F, sin * spokeR - pz},
                            new float[] {cos * spokeR + px, 0.045F, sin * spokeR + pz},
                            new float[] {cos * innerR + px, 0.045F, sin * innerR + pz},
                            icr, icg, icb, fade * 0.75F, fade * 0.75F);
                }
                for (int i = 0; i < 3; i++) {
                    // Three bands staggered a third of a cycle apart, each repeating about every
                    // 16.7 ticks (1 / 0.06).
                    float rise = (time * 0.06F + i * 0.333F) % 1.0F;
                    // A band climbs from 0.08 to 2.43 and widens from 0.75 to 1.2; its alpha,
                    // sin(rise * PI), is 0 at both ends and peaks halfway, where a band sits at
                    // height 1.255 with radius 0.975.
                    ring(last, consumer, 0.08F + rise * 2.35F, 0.75F + rise * 0.45F, 0.12F,
                            Mth.sin(rise * Mth.PI) * fade * 0.85F, cr, cg, cb);
                }
                // Crown hovers near 2.18, bobbing by 0.03.
                float crownY = 2.18F + Mth.sin(time * 0.15F) * 0.03F;
                ring(last, consumer, crownY, 0.34F, 0.06F, fade * 0.95F, icr, icg, icb);
                ring(last, consumer, crownY, 0.3F, 0.03F, fade * 0.8F, cr, cg, cb);
                // Six faint walls forming a hexagonal column of radius 0.85 from ground to 2.45,
                // slightly brighter at the bottom, turning slowly.
                for (int i = 0; i < 6; i++) {
                    float a0 = i * (Mth.TWO_PI / 6.0F) + time * 0.02F;
                    float x0 = Mth.cos(a0) * 0.85F;
                    float z0 = Mth.sin(a0) * 0.85F;
                    float a1 = (i + 1) * (Mth.TWO_PI / 6.0F) + time * 0.02F;
                    float x1 = Mth.cos(a1) * 0.85F;
                    float z1 = Mth.sin(a1) * 0.85F;
                    quad(last, consumer, new float[] {x0, 0.05F, z0}, new float[] {x0, 2.45F, z0},
                            new float[] {x1, 2.45F, z1}, new float[] {x1, 0.05F, z1},
                            icr, icg, icb, fade * 0.25F, fade * 0.1F);
                }
            }

            case 4 -> {
                // One expanding ground ring.
                float burst = HelperSwings.clamp01((progress - 0.45F) / 0.55F);
                float fade = 1.0F - burst;
                if (fade <= 0.01F) {
                    return;
                }
                // Radius grows from 0.5 toward 3.3; the inner-colour ring follows at 65% of it.
                float nRadius = 0.5F + 2.8F * HelperSwings.easeOutQuad(burst);
                ring(last, consumer, 0.05F, nRadius, 0.32F, fade * 0.9F, cr, cg, cb);
                ring(last, consumer, 0.06F, nRadius * 0.65F, 0.15F, fade * 0.95F, icr, icg, icb);
            }

            case 6 -> {
                // A ward in front of the body: two upright rings and a faint disc.
                float fadeGuard = progress < 0.2F ? progress / 0.2F
                        : progress < 0.8F ? 1.0F
                        : 1.0F - (progress - 0.8F) / 0.55F;
                if (fadeGuard <= 0.01F) {
                    return;
                }
                float shieldY = 1.15F;
                float shieldZ = -0.65F;
                float shieldR = 0.85F;
                // Both rings and the disc lie in the XY plane, so the ward faces forward along Z,
                // 0.65 in front of the origin.
                orientedRing(last, consumer, 0.0F, shieldY, shieldZ, 1, 0, 0, 0, 1, 0, shieldR, 0.14F, fadeGuard * 0.85F, cr, cg, cb);
                orientedRing(last, consumer, 0.0F, shieldY, shieldZ, 1, 0, 0, 0, 1, 0, shieldR * 0.65F, 0.08F, fadeGuard * 0.75F, icr, icg, icb);
                // A faint wash inside the rings.
                glowingDisc(last, consumer, 0.0F, shieldY, shieldZ, 1, 0, 0, 0, 1, 0, shieldR * 0.9F, fadeGuard * 0.3F, cr, cg, cb);
            }

            // Unrecognised styles draw nothing.
            default -> {
            }
        }
    }

    /**
     * Emits a quad a-b-c-d where a and d take alphaA and b and c take alphaB, giving a linear fade
     * across it; passing b equal to c makes it a triangle.
     */
    private static void quad(PoseStack.Pose last, VertexConsumer consumer, float[] a, float[] b,
                             float[] c, float[] d, float cr, float cg, float cb, float alphaA, float alphaB) {
        // Front face.
        vertex(last, consumer, a, cr, cg, cb, alphaA);
        // b and c share alphaB, so the fade runs from the a-d edge to the b-c edge.
        vertex(last, consumer, b, cr, cg, cb, alphaB);
        vertex(last, consumer, c, cr, cg, cb, alphaB);
        vertex(last, consumer, d, cr, cg, cb, alphaA);
        // Back face.
        vertex(last, consumer, d, cr, cg, cb, alphaA);
        vertex(last, consumer, c, cr, cg, cb, alphaB);
        vertex(last, consumer, b, cr, cg, cb, alphaB);
        vertex(last, consumer, a, cr, cg, cb, alphaA);
    }

    /**
     * Transforms pos by the pose and writes RGBA; alpha is clamped to 0..1 because callers pass
     * scaled values such as alpha * 0.9 without bounding them.
     */
    private static void vertex(PoseStack.Pose last, VertexConsumer consumer, float[] pos, float cr, float cg, float cb, float alpha) {
        consumer.addVertex(last, pos[0], pos[1], pos[2])
                .setColor(cr, cg, cb, Math.max(0.0F, Math.min(1.0F, alpha)));
    }
}
