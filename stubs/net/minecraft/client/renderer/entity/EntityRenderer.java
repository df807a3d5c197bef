// Stand-in for Minecraft's EntityRenderer (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

// Draws one entity type; the base draws the name tag.
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    protected float getShadowRadius(T entity) {
        return shadowRadius;
    }

    public Font getFont() {
        return font;
    }

    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight) {
        if (shouldShowName(entity)) {
            renderNameTag(entity, entity.getDisplayName(), pose, buffers, packedLight);
        }
    }

    protected boolean shouldShowName(T entity) {
        return entity.shouldShowName() || entity.hasCustomName() && entity == Minecraft.getInstance().crosshairPickEntity;
    }

    // The name floats half a block over the head, facing the camera.
    protected void renderNameTag(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        // This stub has no distance limit and draws one NORMAL pass with a fixed background,
        // unlike Minecraft, which skips tags beyond 64 blocks and first draws a see-through pass
        // unless the entity is sneaking.
        pose.pushPose();
        pose.translate(0.0F, entity.getBbHeight() + 0.5F, 0.0F);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        pose.scale(0.025F, -0.025F, 0.025F);
        float x = -font.width(name.getVisualOrderText()) / 2.0F;
        font.drawInBatch(name.getVisualOrderText(), x, 0.0F, -1, false, pose.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0x40000000, packedLight);
        pose.popPose();
    }
}
