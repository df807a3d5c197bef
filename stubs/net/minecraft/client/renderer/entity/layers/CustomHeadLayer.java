// Stand-in for Minecraft's CustomHeadLayer (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

// Draws a non-armor item worn in the head slot (a block, a pumpkin, a skull) on the head.
public class CustomHeadLayer<T extends LivingEntity, M extends EntityModel<T> & HeadedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public CustomHeadLayer(RenderLayerParent<T, M> renderer, EntityModelSet modelSet, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.HEAD);
        // Helmets are the armor layer's business.
        if (stack.isEmpty() || stack.getItem() instanceof ArmorItem) {
            return;
        }
        pose.pushPose();
        // Skulls are drawn as items and babies' heads are not shrunk, unlike Minecraft, which uses
        // skull models and shrinks baby heads.
        getParentModel().getHead().translateAndRotate(pose);
        pose.translate(0.0F, -0.25F, 0.0F);
        pose.mulPose(new Quaternionf().rotationY(180.0F * Mth.DEG_TO_RAD));
        pose.scale(0.625F, -0.625F, -0.625F);
        itemInHandRenderer.renderItem(stack, pose, buffers, packedLight);
        pose.popPose();
    }
}
