// Stand-in for Minecraft's LivingEntityRenderer (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

// Poses the model from the entity (body/head turn, limb swing, age), draws it with its texture,
// then every layer.
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        extends EntityRenderer<T> implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int packedLight) {
        pose.pushPose();
        float bodyRot = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        float netHeadYaw = headRot - bodyRot;
        float headPitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        float bob = getBob(entity, partialTick);
        float scale = entity.getScale();
        pose.scale(scale, scale, scale);
        pose.mulPose(new Quaternionf().rotationY((180.0F - bodyRot) * Mth.DEG_TO_RAD));
        // Only the death fall is applied here; Minecraft's rotation step also handles sleeping,
        // spin attacks and freezing shake, and offers a scale hook.
        if (entity.deathTime > 0) {
            // The dying fall: up to 90 degrees onto the side over 20 ticks.
            float fall = Math.min(1.0F, Mth.sqrt((entity.deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            pose.mulPose(new Quaternionf().rotationZ(fall * 90.0F * Mth.DEG_TO_RAD));
        }
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        float limbSpeed = 0.0F;
        float limbPos = 0.0F;
        // Minecraft also stills the limbs while riding and triples limbPos for babies.
        if (entity.isAlive()) {
            limbSpeed = Math.min(1.0F, entity.walkAnimation.speed(partialTick));
            limbPos = entity.walkAnimation.position(partialTick);
        }
        model.prepareMobModel(entity, limbPos, limbSpeed, partialTick);
        model.setupAnim(entity, limbPos, limbSpeed, bob, netHeadYaw, headPitch);
        // Invisible bodies are simply skipped; Minecraft draws them translucent when the local
        // player may see them.
        if (!entity.isInvisible()) {
            int overlay = OverlayTexture.pack(0, entity.hurtTime > 0 || entity.deathTime > 0 ? 3 : 10);
            model.renderToBuffer(pose, buffers.getBuffer(model.renderType(getTextureLocation(entity))),
                    packedLight, overlay, -1);
        }
        if (!entity.isSpectator()) {
            for (RenderLayer<T, M> layer : layers) {
                layer.render(pose, buffers, packedLight, entity, limbPos, limbSpeed, partialTick, bob,
                        netHeadYaw, headPitch);
            }
        }
        pose.popPose();
        super.render(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }

    // The age in ticks that drives idle motion.
    protected float getBob(T entity, float partialTick) {
        return entity.tickCount + partialTick;
    }
}
