package com.ellato.helper.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.client.render.CuriosLayer;

/**
 * Adds Curios' render layer to the companion's renderer, wrapped so that a
 * failing draw switches the layer off instead of breaking the render.
 */
public final class CuriosLayerAdder {

    private CuriosLayerAdder() {}

    /**
     * The cast is unchecked because generics are erased at runtime. It only lets Curios' generic
     * constructor accept a renderer whose real entity and model types are not known here.
     */
    @SuppressWarnings("unchecked")
    public static void add(LivingEntityRenderer<?, ?> renderer) {
        addTyped((LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>>) renderer);
    }

    private static void addTyped(LivingEntityRenderer<LivingEntity, EntityModel<LivingEntity>> renderer) {
        renderer.addLayer(new SafeLayer<>(renderer, new CuriosLayer<>(renderer)));
    }

    /**
     * Wraps Curios' layer: the first failure turns Curios drawing off for the
     * companion and logs once.
     */
    private static final class SafeLayer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {
        private final CuriosLayer<T, M> inner;
        /**
         * This is set per wrapper, so per renderer, and nothing here clears it. After one failure,
         * Curios stays off for as long as this renderer lives.
         */
        private boolean broken;

        SafeLayer(RenderLayerParent<T, M> parent, CuriosLayer<T, M> inner) {
            super(parent);
            this.inner = inner;
        }

        @Override
        public void render(PoseStack stack, MultiBufferSource source, int packedLight,
                T entity, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            if (broken) {
                return;
            }
            // The push comes before the call and finally pops back down to and including that
            // pose, so the pose stack stays balanced even when Curios throws partway through its
            // own pushes.
            stack.pushPose();
            PoseStack.Pose pose = stack.last();
            try {
                inner.render(stack, source, packedLight, entity, limbSwing, limbSwingAmount,
                        partialTick, ageInTicks, netHeadYaw, headPitch);
            } catch (Throwable e) {
                // The flag is set before logging, and later calls return early, so the warning is
                // written only once. Only e.toString() is logged, not the stack trace.
                broken = true;
                LoggerFactory.getLogger("blighted_enhancements/curios")
                        .warn("Curios drawing on the companion failed, turned off: {}", e.toString());
            } finally {
                while (stack.last() != pose) {
                    stack.popPose();
                }
                stack.popPose();
            }
        }
    }
}
