// Stand-in for Minecraft's ItemInHandLayer (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

// Draws the main-hand and off-hand items at the model's hands.
public class ItemInHandLayer<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> extends RenderLayer<T, M> {
    private final ItemInHandRenderer itemInHandRenderer;

    public ItemInHandLayer(RenderLayerParent<T, M> renderer, ItemInHandRenderer itemInHandRenderer) {
        super(renderer);
        this.itemInHandRenderer = itemInHandRenderer;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int packedLight, T entity, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        ItemStack right = rightHanded ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack left = rightHanded ? entity.getOffhandItem() : entity.getMainHandItem();
        // Unlike Minecraft's layer, this one applies no half-size shift and scale for baby models,
        // and the items are drawn with no entity or third-person display context.
        renderArmWithItem(right, HumanoidArm.RIGHT, pose, buffers, packedLight);
        renderArmWithItem(left, HumanoidArm.LEFT, pose, buffers, packedLight);
    }

    protected void renderArmWithItem(ItemStack stack, HumanoidArm arm, PoseStack pose, MultiBufferSource buffers,
                                     int packedLight) {
        if (stack.isEmpty()) {
            return;
        }
        pose.pushPose();
        getParentModel().translateToHand(arm, pose);
        // From the hand pivot down to the grip, item pointing forward.
        pose.mulPose(new Quaternionf().rotationX(-90.0F * Mth.DEG_TO_RAD).rotateY(180.0F * Mth.DEG_TO_RAD));
        pose.translate((arm == HumanoidArm.LEFT ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
        itemInHandRenderer.renderItem(stack, pose, buffers, packedLight);
        pose.popPose();
    }
}
