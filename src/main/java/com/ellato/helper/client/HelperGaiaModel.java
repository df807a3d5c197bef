/*
 * The client model every helper variant renders with. Each frame, setupAnim fetches or rebuilds
 * the variant's rig and copies its rest pose into a flat pose array of eight floats per part:
 * position, rotation, a visibility flag and a scale. It layers HelperBody locomotion, stance,
 * swings, casts, aim and finish, then the HelperMotion clips, then a blend across mode changes,
 * and apply writes the result into the ModelParts. renderToBuffer draws the baked bone tree, then
 * each extra part under its parent's chain. setupAnim must come first because the model keeps only
 * the last rig posed.
 */
package com.ellato.helper.client;

import com.ellato.helper.AvatarConfig;
import com.ellato.helper.HelperEntity;
import com.ellato.helper.WeaponKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The body every variant renders on: the standard bones of {@link HelperMotionRig}, posed each
 * frame by {@link HelperBody} (gait, stance, swings, casts) and the variant's motion clips, plus
 * the variant's extra parts from {@link HelperVariantParts}.
 */
public class HelperGaiaModel extends EntityModel<HelperEntity> implements ArmedModel, HeadedModel {
    /** Parent of each standard bone, by STD_NAMES index; legs hang from the root so the leg IK stays flat-footed. */
    private static final int[] PARENT = {-1, 0, 1, 2, 3, 3, 5, 6, 7, 3, 9, 3, 11, 3, 3, 1, 15, 16, 1, 18, 19, 0, 21, 0, 23};
    /**
     * Per standard bone, in pixels: pivot x, y, z, rest pitch, then its box x, y, z, w, h, d. The
     * hips sit HelperBody.HIP_Y above the ground with thigh and shin of its THIGH and SHIN lengths;
     * wings and tail reach backwards (+z) so their yaw spreads and sways them.
     */
    private static final float[][] GEO = {
        {0, 24, 0, 0, 0, 0, 0, 0, 0, 0},
        {0, -13, 0, 0, -4, -3, -2, 8, 4, 4},
        {0, -3, 0, 0, -3.5F, -4, -2, 7, 4, 4},
        {0, -4, 0, 0, -4, -4, -2, 8, 4, 4},
        {0, -2, -2, 0, -3.5F, -1.5F, -1.5F, 7, 3, 2},
        {0, -4, 0, 0, -1.5F, -1, -1.5F, 3, 1, 3},
        {0, -1, 0, 0, -4, -8, -4, 8, 8, 8},
        {0, -6, 4, 0.15F, -4, 0, -1, 8, 6, 2},
        {0, 6, 0, 0.1F, -3.5F, 0, -1, 7, 5, 2},
        {-5, -2, 0, 0, -2, -1, -1.5F, 3, 6, 3},
        {-0.5F, 5, 0, 0, -1.5F, 0, -1.5F, 3, 6, 3},
        {5, -2, 0, 0, -1, -1, -1.5F, 3, 6, 3},
        {0.5F, 5, 0, 0, -1.5F, 0, -1.5F, 3, 6, 3},
        {-1.5F, -2, 2, 0, -0.5F, -8, 0, 1, 12, 12},
        {1.5F, -2, 2, 0, -0.5F, -8, 0, 1, 12, 12},
        {0, 0, 0, 0, -4.5F, 0, -2.5F, 9, 3, 5},
        {0, 3, 0, 0, -5, 0, -3, 10, 2, 6},
        {0, 2, 0, 0, -5.5F, 0, -3.5F, 11, 2, 7},
        {0, 0, 2, -0.6F, -1.5F, -1.5F, 0, 3, 3, 6},
        {0, 0, 6, 0, -1, -1, 0, 2, 2, 6},
        {0, 0, 6, 0, -0.5F, -0.5F, 0, 1, 1, 6},
        {-2, -13, 0, 0, -1.5F, 0, -1.5F, 3, 6, 3},
        {0, 6, 0, 0, -1.5F, 0, -1.5F, 3, 7, 3},
        {2, -13, 0, 0, -1.5F, 0, -1.5F, 3, 6, 3},
        {0, 6, 0, 0, -1.5F, 0, -1.5F, 3, 7, 3},
    };
    /** Standard bones that belong to the dragon look and go with the extra parts when it is off. */
    private static final int[] DRAGON_BONES = {HelperBody.RWING, HelperBody.LWING, HelperBody.TAIL1, HelperBody.TAIL2, HelperBody.TAIL3};

    /** Emissive strength for the glow layer, from the rig's fx.glow channel. */
    public float glowK = 1.0F;

    private final ModelPart root;
    /**
     * Indexed like PARENT, GEO and STD_NAMES; the array is filled by the constructor from the
     * baked tree.
     */
    private final ModelPart[] std = new ModelPart[PARENT.length];
    /** What getHead hands out: one part posed as her whole chain down to the head. */
    private final ModelPart head = new ModelPart(List.of(), Map.of());
    /**
     * Cached rigs, keyed by the lower-cased variant name.
     */
    private final Map<String, Built> rigs = new HashMap<>();
    /** The rig posed by the last setupAnim, drawn by renderToBuffer. */
    private Built current;
    /**
     * These input objects are reused for every entity and filled anew each frame; the state that
     * lasts between frames lives in the entity's fields.
     */
    private final HelperBody.In body = new HelperBody.In();
    private final HelperBody.Swing act = new HelperBody.Swing();
    private final HelperMotion.In motion = new HelperMotion.In();

    /** A variant's rig with the parent of every part, built with or without the dragon parts. */
    private record Built(HelperMotionRig rig, int[] parent, boolean dragon) {
    }

    public HelperGaiaModel(ModelPart root) {
        this.root = root;
        // Every PARENT entry is smaller than its own index, so each parent is looked up before its
        // children.
        for (int i = 0; i < PARENT.length; i++) {
            ModelPart parent = PARENT[i] < 0 ? root : std[PARENT[i]];
            std[i] = parent.getChild(HelperMotionRig.STD_NAMES[i]);
        }
    }

    public static LayerDefinition createBodyLayer() {
        return layer(0.0F);
    }

    /** The XL body: the same skeleton, every box grown outwards. */
    public static LayerDefinition createBodyLayerXl() {
        // Every box is inflated by 0.35 pixels on each side around the same pivots.
        return layer(0.35F);
    }

    private static LayerDefinition layer(float grow) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition[] defs = new PartDefinition[PARENT.length];
        for (int i = 0; i < PARENT.length; i++) {
            float[] g = GEO[i];
            CubeListBuilder cubes = CubeListBuilder.create();
            // One 32-pixel cell of the sheet per bone.
            if (g[7] > 0) cubes.texOffs(i % 8 * 32, i / 8 * 32).addBox(g[4], g[5], g[6], g[7], g[8], g[9], new CubeDeformation(grow));
            PartDefinition parent = PARENT[i] < 0 ? mesh.getRoot() : defs[PARENT[i]];
            // Only the pivot and rest pitch from GEO go into the pose; yaw and roll start at 0.
            defs[i] = parent.addOrReplaceChild(HelperMotionRig.STD_NAMES[i], cubes,
                    PartPose.offsetAndRotation(g[0], g[1], g[2], g[3], 0, 0));
        }
        HelperVariantParts.Data data = HelperVariantParts.get();
        // The sheet size comes from the parts data, so the standard bones and the extra parts
        // share one texture size.
        return LayerDefinition.create(mesh, data.texW, data.texH);
    }

    /** The variant's rig, rebuilt after a motion reload or when the dragon-parts option changes. */
    private Built built(HelperEntity entity) {
        String variant = entity.getVariant().name().toLowerCase(Locale.ROOT);
        boolean dragon = AvatarConfig.dragonParts();
        Built b = rigs.get(variant);
        // The cached rig is reused unless it was built for older motion data or with the other
        // dragon setting.
        if (b == null || b.rig().generation != HelperMotionData.generation || b.dragon() != dragon) {
            b = build(variant, dragon);
            rigs.put(variant, b);
        }
        return b;
    }

    private Built build(String variant, boolean dragon) {
        HelperVariantParts.Data data = HelperVariantParts.get();
        List<HelperVariantParts.Spec> specs = new ArrayList<>();
        // With dragon parts off, no extra parts of any kind are added, and apply hides the dragon
        // standard bones.
        if (dragon) {
            for (HelperVariantParts.Spec spec : data.parts) if (spec.appliesTo(variant)) specs.add(spec);
        }
        // The extra parts are baked from a mesh of their own, at the data's texture size.
        MeshDefinition mesh = new MeshDefinition();
        for (HelperVariantParts.Spec spec : specs) {
            CubeListBuilder cubes = CubeListBuilder.create();
            for (HelperVariantParts.Cube c : spec.cubes) {
                cubes.texOffs((int) c.u, (int) c.v).mirror(c.mirror)
                        .addBox(c.x, c.y, c.z, c.w, c.h, c.d, new CubeDeformation(c.inflate));
            }
            mesh.getRoot().addOrReplaceChild(spec.name, cubes,
                    PartPose.offsetAndRotation(spec.px, spec.py, spec.pz, spec.rx, spec.ry, spec.rz));
        }
        // The extras are baked as a separate tree, outside root, which is why renderToBuffer draws
        // them itself.
        ModelPart extras = LayerDefinition.create(mesh, data.texW, data.texH).bakeRoot();
        List<ModelPart> parts = new ArrayList<>();
        for (HelperVariantParts.Spec spec : specs) parts.add(extras.getChild(spec.name));
        HelperMotionRig rig = new HelperMotionRig(variant, std, specs, parts);

        int[] parent = new int[rig.n];
        System.arraycopy(PARENT, 0, parent, 0, PARENT.length);
        // The standard parents are copied, and each extra part's parent is found by name among all
        // parts.
        for (int i = PARENT.length; i < rig.n; i++) parent[i] = indexOf(rig, rig.specs[i].parent);
        return new Built(rig, parent, dragon);
    }

    /** A part's index by name; an unknown parent hangs the part from the root. */
    private static int indexOf(HelperMotionRig rig, String name) {
        for (int i = 0; i < rig.n; i++) {
            String own = i < PARENT.length ? HelperMotionRig.STD_NAMES[i] : rig.specs[i].name;
            if (own.equals(name)) return i;
        }
        // 0 is the root bone.
        return 0;
    }

    @Override
    public void setupAnim(HelperEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        Built b = built(entity);
        current = b;
        HelperMotionRig rig = b.rig();
        int n = rig.n;
        float[] p = rig.pose;
        // Every frame starts from the rest pose, so nothing from the last frame builds up in p.
        System.arraycopy(rig.rest, 0, p, 0, n * 8);
        // Swing, cast and flourish timers run on the entity's clock; the preview screen has no partial tick.
        float clock = entity.previewAge >= 0 ? entity.tickCount : ageInTicks;
        WeaponKind kind = WeaponKind.of(entity.getMainHandItem(), entity.getOffhandItem());
        float yaw = entity.yBodyRot * Mth.DEG_TO_RAD;
        double dx = entity.getX() - entity.xo;
        double dz = entity.getZ() - entity.zo;
        // Movement along and across her facing, in blocks per tick.
        float vf = (float) (-dx * Math.sin(yaw) + dz * Math.cos(yaw));
        float vl = (float) (dx * Math.cos(yaw) + dz * Math.sin(yaw));
        float amt = Math.min(1.0F, limbSwingAmount);
        // Without sprinting, horizontal speed 0.2 maps to 0 and 0.35 to 1: at 0.275 blocks per
        // tick run is 0.5 times amt.
        float run = entity.isSprinting() ? amt : HelperBody.clamp01((float) (Math.sqrt(dx * dx + dz * dz) - 0.2) / 0.15F) * amt;
        boolean downed = entity.isDowned();

        // HelperBody resets its own springs on a negative or long step, as after a pause.
        if (entity.bodySim == null) entity.bodySim = new float[HelperBody.S_LEN];
        HelperBody.In in = body;
        // On the first frame bodyAge is negative and dt is 0.
        in.dt = entity.bodyAge < 0 ? 0 : ageInTicks - entity.bodyAge;
        entity.bodyAge = ageInTicks;
        in.limbSwing = limbSwing;
        in.amt = amt;
        in.run = run;
        in.air = entity.onGround() ? 0 : 1;
        in.vy = (float) (entity.getY() - entity.yo);
        in.vf = vf;
        in.vl = vl;
        in.yaw = yaw;
        in.age = ageInTicks;
        in.combat = entity.inCombat();
        in.aim = entity.aim();
        in.kind = kind.ordinal();
        in.style = entity.getVariant().id;
        // Calm means no combat, no aim, no cast and not downed.
        in.calm = !in.combat && in.aim == 0 && !entity.isCasting() && !downed;
        in.carry = !entity.getMainHandItem().isEmpty();
        in.riding = riding;
        in.flourish = entity.animIdleVariant >= 0;
        float[] s = entity.bodySim;
        HelperBody.locomotion(p, rig.rest, in, s);
        HelperBody.stance(p, rig.rest, in, s);

        int busy = 0;
        float swingP = (clock - entity.animSwingStartTick) / HelperSwings.ticks(entity.animSwingKind);
        // An active aim suppresses the swing, and progress outside [0, 1) means no swing is shown.
        if (in.aim == 0 && swingP >= 0 && swingP < 1) {
            HelperSwings.Swing sw = HelperSwings.get(entity.animSwingKind, entity.animSwingVariant);
            HelperBody.swing(p, rig.rest, in, s, act(entity.animSwingKind.ordinal(), sw.windup(), sw.strike(), sw.follow(),
                    sw.spin(), sw.leftDelay()), swingP);
            // Any swing, cast or aim marks the body busy for the motion clips.
            busy = 3;
        }
        if (entity.isCasting()) {
            // A cast is played as a swing whose windup, strike and follow are gather, release and recover.
            float castP = (clock - entity.animCastStartTick) / Math.max(6.0F, entity.animCastTicks);
            HelperCasts.CastPose cast = HelperCasts.get(entity.animCastStyle, entity.animCastVariant);
            HelperBody.swing(p, rig.rest, in, s, act(in.kind, cast.gather(), cast.release(), cast.recover(), 0, 0), castP);
            // The flare opens the wings to opposite sides.
            float flare = cast.wingFlare() * HelperBody.bump(HelperBody.clamp01(castP));
            HelperBody.add(p, HelperBody.RWING, HelperBody.ARY, -flare);
            HelperBody.add(p, HelperBody.LWING, HelperBody.ARY, flare);
            busy = 3;
        }
        if (in.aim != 0) {
            // Both arms raise the bow along her look, easing in from the tick the aim began.
            float w = HelperBody.sstep(0, 5, clock - entity.animAimStartTick);
            // A quarter turn is taken from the head pitch so a hanging arm points along her look.
            float pitch = headPitch * Mth.DEG_TO_RAD - HelperBody.PI / 2;
            float look = netHeadYaw * Mth.DEG_TO_RAD;
            HelperBody.blendArm(p, HelperBody.RARM, pitch, look - 0.1F, 0, 0, w);
            HelperBody.blendArm(p, HelperBody.LARM, pitch, look + 0.5F, 0, -0.3F, w);
            busy = 3;
        }
        // finish runs after every layered action and before the head look is added on top.
        HelperBody.finish(p, rig.rest, in, s);
        HelperBody.add(p, HelperBody.HEAD, HelperBody.ARY, netHeadYaw * Mth.DEG_TO_RAD);
        HelperBody.add(p, HelperBody.HEAD, HelperBody.ARX, headPitch * Mth.DEG_TO_RAD);
        if (downed) {
            // slumped forward while she waits to stand up
            HelperBody.add(p, HelperBody.BODYBOTTOM, HelperBody.ARX, 0.5F);
            HelperBody.add(p, HelperBody.HEAD, HelperBody.ARX, 0.35F);
        }

        // The previous-pose buffer is reset when it is missing or the rig's part count changed.
        if (entity.animPoseFrom == null || entity.animPoseFrom.length != n * 8) entity.animPoseFrom = p.clone();
        // A new mode (swing, cast, flourish, aim, downed) starts from the pose last shown.
        int mode = entity.animSwingSeen & 0xFF | (entity.animCastSeq & 0xFF) << 8
                | (entity.animIdleVariant + 1 & 0xF) << 16 | (in.aim & 0x7) << 20 | (downed ? 1 << 23 : 0);
        if (mode != entity.animModeKey) {
            // A flourish that just ended lets the idle clip fade back in.
            if (entity.animModeKey != Integer.MIN_VALUE && (entity.animModeKey >> 16 & 0xF) != 0 && entity.animIdleVariant < 0) {
                entity.animFadeStart = ageInTicks;
            }
            entity.animModeKey = mode;
            entity.animPoseLast = entity.animPoseFrom.clone();
            entity.animPoseLastAge = ageInTicks;
        }

        // Motion sim state: 8 floats plus 4 per simulated bind.
        int nsim = 8 + rig.bind.nsim * 4;
        if (entity.animSim == null || entity.animSim.length != nsim) entity.animSim = new float[nsim];
        HelperMotion.In m = motion;
        m.age = ageInTicks;
        m.dt = entity.animSimAge < 0 ? 0 : Math.max(0, ageInTicks - entity.animSimAge);
        entity.animSimAge = ageInTicks;
        m.limbSwing = limbSwing;
        m.amt = amt;
        m.run = run;
        m.air = in.air;
        m.vf = vf;
        m.vl = vl;
        m.calm = in.calm;
        // Example: amt 0.1 gives 1 - 0.4 = 0.6, and the weight then fades in over 10 ticks from
        // animFadeStart.
        m.idle = (1 - HelperBody.clamp01(amt * 4)) * HelperBody.sstep(0, 10, ageInTicks - entity.animFadeStart);
        m.fl = entity.animIdleVariant;
        // The floor of 1 avoids division by zero for a flourish of 0 ticks.
        m.flT = (clock - entity.animIdleStartTick) / Math.max(1, entity.animFlourishTicks);
        m.busy = busy;
        HelperMotion.run(p, entity.animPoseFrom, rig.xch, rig.vm, m, rig.bind, entity.animSim);

        if (entity.animPoseLast != null && entity.animPoseLast.length == n * 8) {
            float w = HelperBody.sstep(0, 4, ageInTicks - entity.animPoseLastAge);
            // For 4 ticks after a mode change, the pose blends from the snapshot taken at the
            // change.
            if (w < 1) for (int i = 0; i < n * 8; i++) p[i] = HelperBody.lerp(entity.animPoseLast[i], p[i], w);
        }
        // Kept as the base for the next frame's motion clips and for the next mode-change
        // snapshot.
        System.arraycopy(p, 0, entity.animPoseFrom, 0, n * 8);
        apply(b, p);
        // The glow strength is read after the clips have run, from the rig's fx.glow channel.
        glowK = rig.xch[rig.fxGlow];
    }

    /**
     * One Swing object is refilled and returned on every call.
     */
    private HelperBody.Swing act(int kind, float[] windup, float[] strike, float[] follow, float spin, float leftDelay) {
        act.kind = kind;
        act.windup = windup;
        act.strike = strike;
        act.follow = follow;
        act.spin = spin;
        act.leftDelay = leftDelay;
        return act;
    }

    private static final float[] NO_TWEAK = new float[3];

    private static void apply(Built b, float[] p) {
        HelperMotionRig rig = b.rig();
        // The parts file's "hide" and "tweak" entries for the variant drawn, by the model's bone names.
        HelperVariantParts.Data data = HelperVariantParts.get();
        List<String> hide = data.hide.getOrDefault(rig.variant, List.of());
        Map<String, float[]> tweak = data.tweak.getOrDefault(rig.variant, Map.of());
        for (int i = 0; i < rig.n; i++) {
            ModelPart part = rig.parts[i];
            int o = i * 8;
            String name = i < PARENT.length ? HelperMotionRig.STD_NAMES[i] : rig.specs[i].name;
            float rx = p[o + 3];
            float ry = p[o + 4];
            float rz = p[o + 5];
            boolean visible = p[o + 6] > 0.5F;
            int f = rig.follow[i];
            // A negative follow index means the part turns only by its own pose.
            if (f >= 0) {
                // A following part also turns as far as the bone it follows has turned from rest.
                rx += p[f * 8 + 3] - rig.rest[f * 8 + 3];
                ry += p[f * 8 + 4] - rig.rest[f * 8 + 4];
                rz += p[f * 8 + 5] - rig.rest[f * 8 + 5];
                if (rig.specs[i].followVisible) visible &= p[f * 8 + 6] > 0.5F;
            }
            // A tweaked bone sits that many pixels off its posed place.
            float[] t = tweak.getOrDefault(name, NO_TWEAK);
            part.setPos(p[o] + t[0], p[o + 1] + t[1], p[o + 2] + t[2]);
            part.setRotation(rx, ry, rz);
            // Standard bones have no spec and keep scale 1 times the pose's scale channel.
            float scale = p[o + 7] * (rig.specs[i] != null ? rig.specs[i].scale : 1.0F);
            part.xScale = scale;
            part.yScale = scale;
            part.zScale = scale;
            // A bone named in the variant's hide list stays hidden whatever its pose says.
            part.visible = visible && !hide.contains(name);
        }
        if (!b.dragon()) {
            // With dragon parts off, wings and tail are hidden even when the pose shows them.
            for (int i : DRAGON_BONES) rig.parts[i].visible = false;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        // The baked tree holds only the standard bones.
        root.render(pose, consumer, light, overlay, color);
        // Before any setupAnim there are no extra parts to draw.
        if (current == null) return;
        // Extra parts are not children of the baked bones, so each is drawn under its parent's chain.
        HelperMotionRig rig = current.rig();
        for (int i = PARENT.length; i < rig.n; i++) {
            if (!rig.parts[i].visible) continue;
            pose.pushPose();
            chain(current.parent()[i], pose);
            rig.parts[i].render(pose, consumer, light, overlay, color);
            pose.popPose();
        }
    }

    /** Applies the transforms from the root down to part i. */
    private void chain(int i, PoseStack pose) {
        if (i < 0) return;
        // Recursion applies ancestors first, from the root down; a parent of -1 stops it. Extra
        // parts take their parents from the current rig.
        chain(i < PARENT.length ? PARENT[i] : current.parent()[i], pose);
        (i < PARENT.length ? std[i] : current.rig().parts[i]).translateAndRotate(pose);
    }

    @Override
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        // Only the lower-arm chain is applied, and the shift below moves the item from the elbow
        // toward the hand.
        chain(arm == HumanoidArm.RIGHT ? HelperBody.RARML : HelperBody.LARML, pose);
        // The item layer reaches 10 pixels down from here, and her hand ends 6 below the elbow.
        pose.translate(0.0F, -0.25F, 0.0F);
    }

    @Override
    public ModelPart getHead() {
        // CustomHeadLayer applies only this part's own pose, so it carries the whole chain to her head.
        PoseStack chain = new PoseStack();
        chain(HelperBody.HEAD, chain);
        Matrix4f m = chain.last().pose();
        // The pose translation is in blocks; times 16 gives pixels, the units ModelPart positions
        // use.
        Vector3f at = m.getTranslation(new Vector3f()).mul(16.0F);
        Vector3f rot = m.getNormalizedRotation(new Quaternionf()).getEulerAnglesZYX(new Vector3f());
        head.setPos(at.x, at.y, at.z);
        head.setRotation(rot.x, rot.y, rot.z);
        // The chain's scale is taken from its x axis alone and applied to all three axes.
        head.xScale = head.yScale = head.zScale = m.getScale(new Vector3f()).x;
        return head;
    }
}
