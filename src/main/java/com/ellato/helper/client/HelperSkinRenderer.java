package com.ellato.helper.client;

import com.ellato.helper.AvatarConfig;
import com.ellato.helper.HelperEntity;
import com.ellato.helper.client.voice.HelperSpeechBubble;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The helper's world renderer. Every variant renders on {@link HelperGaiaModel}
 * (or its XL build for XL-body variants) with the variant's texture, unless a
 * custom skin PNG in the config folder overrides it. Client-only.
 */
public class HelperSkinRenderer extends MobRenderer<HelperEntity, HelperGaiaModel> {
    private static final Logger LOGGER = LoggerFactory.getLogger("blighted_enhancements/skin");
    // A PNG with this name in the config folder replaces the texture of every variant.
    private static final String SKIN_OVERRIDE_FILE = "blighted_enhancements-emily-gaia.png";

    private HelperGaiaModel baseModel;
    private HelperGaiaModel xlModel; // big-body variant, created lazily
    /**
     * -1 never equals a generation, so the first XL request always builds the model.
     */
    private int xlBuilt = -1;
    @org.jetbrains.annotations.Nullable private static ResourceLocation customSkinLoc;
    private static boolean checkedCustomSkin;
    /** Bump so the (separately-cached) XL model is rebuilt after a reload. */
    private static volatile int xlGeneration = 0;

    public HelperSkinRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HelperGaiaModel(HelperGaiaModel.createBodyLayer().bakeRoot()), 0.42f);
        this.shadowStrength = 0.65f;
        // Kept because this.model is swapped per frame between base and XL.
        this.baseModel = (HelperGaiaModel) this.model;
        // Held items first; curio layers are added after and render on top of them.
        this.addLayer(new ItemInHandLayer<>(this, ctx.getItemInHandRenderer()));
        // Renders a block or skull worn in her head slot on her head.
        this.addLayer(new CustomHeadLayer<>(this, ctx.getModelSet(), ctx.getItemInHandRenderer()));
        // Emissive glow pass over the glow texture
        this.addLayer(new EmissiveGlowLayer(this));
        // The curio layers are added only when Curios is loaded.
        if (ModList.get().isLoaded("curios")) {
            CuriosLayerAdder.add(this);
        }
    }

    /** Reloads the variant parts and motion data and marks the cached XL model for a rebuild. */
    public static void reloadVariantParts() {
        HelperVariantParts.reload();
        HelperMotionData.reload();
        // Changing the generation makes modelFor rebuild the XL model on its next use.
        xlGeneration++;
    }

    /** The body this variant renders on: the XL model for an XL-body variant (unless a
     *  custom skin is loaded), else the base model the renderer was built with. */
    private HelperGaiaModel modelFor(HelperEntity helper) {
        // With a custom skin loaded, every variant uses the base model.
        if (helper.getVariant().usesXlModel() && customSkinLoc == null) {
            if (xlModel == null || xlBuilt != xlGeneration) {
                xlModel = new HelperGaiaModel(HelperGaiaModel.createBodyLayerXl().bakeRoot());
                xlBuilt = xlGeneration;
            }
            return xlModel;
        }
        return baseModel;
    }

    /** Force the custom-skin override to be re-read. */
    public static void invalidateSkinCache() {
        checkedCustomSkin = false;
        customSkinLoc = null;
    }

    @Override
    public float getShadowRadius(HelperEntity entity) {
        // At scale 1.5 the shadow radius is 0.63.
        return 0.42f * entity.getScale(); // scales with her size
    }

    @Override
    public ResourceLocation getTextureLocation(HelperEntity helper) {
        // Custom-skin override first: if present, ALL variants render with it,
        // else the variant's own texture. Checked once until invalidated.
        if (!checkedCustomSkin) {
            // Set before the read, so a missing or unreadable file isn't retried every frame. It
            // is read again only after invalidateSkinCache. This state is static and shared by all
            // instances.
            checkedCustomSkin = true;
            Path skinFile = FMLPaths.CONFIGDIR.get().resolve(SKIN_OVERRIDE_FILE);
            if (Files.isRegularFile(skinFile)) {
                try (InputStream in = Files.newInputStream(skinFile)) {
                    NativeImage img = NativeImage.read(in);
                    DynamicTexture dyn = new DynamicTexture(img);
                    customSkinLoc = Minecraft.getInstance().getTextureManager()
                            .register("blighted_emily_custom_gaia_skin", dyn);
                    LOGGER.info("Loaded custom Emily Gaia skin from {}", skinFile);
                } catch (Exception e) {
                    LOGGER.warn("Could not load custom Gaia skin {}: {}", skinFile, e.toString());
                }
            }
        }
        // When no custom skin is loaded, the variant's own texture is used.
        return customSkinLoc != null ? customSkinLoc : helper.getVariant().texture;
    }

    @Override
    protected float getBob(HelperEntity helper, float partialTick) {
        // A non-negative previewAge means screen time drives her idle motion. A negative one keeps
        // the normal tick-based bob.
        return helper.previewAge >= 0 ? helper.previewAge : super.getBob(helper, partialTick);
    }

    @Override
    public void render(HelperEntity helper, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int packedLight) {
        // Pick this frame's model before the base renderer draws with it.
        this.model = modelFor(helper);
        // The push/pop keeps the downed offset from shifting the trails, bubble and ring drawn
        // after.
        pose.pushPose();
        if (helper.isDowned()) {
            // Downed: render her lower to the ground.
            pose.translate(0.0, -0.28, 0.0);
        }
        super.render(helper, entityYaw, partialTick, pose, buffer, packedLight);
        pose.popPose();

        // Her slash trails
        SlashTrails.render(helper, partialTick, pose, buffer);
        // Her speech bubble over her head
        HelperSpeechBubble.render(helper, partialTick, pose, buffer,
                this.entityRenderDispatcher, this.getFont());
        // Ground-level casting ring, only for casts whose profile flags a ring
        if (helper.animCastStyle != 0 && !helper.isDowned()) {
            // t is cast progress. Cast length is floored at 6 ticks so very short casts don't
            // flash past; the ring lasts until t = 1.35.
            float t = ((helper.tickCount + partialTick) - helper.animCastStartTick) / Math.max(6, (float) helper.animCastTicks);
            if (t >= 0 && t < 1.35f && HelperCasts.get(helper.animCastStyle, helper.animCastVariant).groundRing()) {
                // Opacity rises 0→1 over t 0–0.65, then falls back to 0 at t = 1.35.
                float p = t < 0.65f ? t / 0.65f : 1f - (t - 0.65f) / 0.7f;
                // Radius grows from 1.0 to 1.39 by t = 0.65, then faster, reaching 1.39 + 0.7 ×
                // 1.8 = 2.65 at t = 1.35. Both pieces meet at 1.39.
                float r = 1.0f + (t < 0.65f ? t * 0.6f : 0.39f + (t - 0.65f) * 1.8f);
                SpellSchool school = SpellSchool.byId(helper.animCastSchool);
                // When the cast carries no school, the ring takes the style's default school
                // colour.
                if (school == SpellSchool.NONE) school = SpellSchool.byId(helper.defaultSchoolFor(helper.animCastStyle));
                SlashTrails.renderCastRing(pose, buffer, r, 0.9f * p, school.r, school.g, school.b);
            }
        }
    }

    /**
     * Redraws the model with the variant's glow texture at full brightness, tinted
     * by the model's glowK; the part of glowK above 1 adds a second pass. Skipped
     * when a custom skin is loaded or env shading is off.
     */
    private static class EmissiveGlowLayer extends RenderLayer<HelperEntity, HelperGaiaModel> {
        public EmissiveGlowLayer(RenderLayerParent<HelperEntity, HelperGaiaModel> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int packedLight, HelperEntity helper,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            if (HelperSkinRenderer.customSkinLoc != null) return;
            if (!AvatarConfig.envShading()) return;
            ResourceLocation glowTex = helper.getVariant().glowTexture;
            VertexConsumer eyes = buffer.getBuffer(RenderType.eyes(glowTex));
            float k = Math.max(0.0f, getParentModel().glowK);
            // glowK is clamped to [0, 1] and packed as an opaque grey tint; k = 0.5 gives 128.
            int bright = Math.min(255, Math.round(255.0f * Math.min(1.0f, k)));
            ((HelperGaiaModel) getParentModel()).renderToBuffer(
                    pose, eyes, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    0xFF000000 | (bright << 16) | (bright << 8) | bright);
            // The eyes render type blends additively, so the second pass brightens beyond one
            // pass. k = 1.3 gives extra = 77.
            if (k > 1.0f) {
                int extra = Math.min(255, Math.round(255.0f * Math.min(1.0f, k - 1.0f)));
                ((HelperGaiaModel) getParentModel()).renderToBuffer(pose,
                        buffer.getBuffer(RenderType.eyes(glowTex)),
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                        0xFF000000 | (extra << 16) | (extra << 8) | extra);
            }
        }
    }
}
