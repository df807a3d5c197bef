// Stand-in for Minecraft's ItemInHandRenderer (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

// Draws a held or worn item. Item models can't be had, so an item is drawn as the flat
// 16x16x1 pixel slab its sprite would be extruded to, with the item's sprite as texture.
public class ItemInHandRenderer {
    private static final ModelPart.Cube SLAB = new ModelPart.Cube(-8.0F, -8.0F, -0.5F, 16.0F, 16.0F, 1.0F, 0.0F);

    /**
     * Takes no display context, so every use draws the same slab; in Minecraft the context picks
     * the model's transform.
     */
    public void renderItem(ItemStack stack, PoseStack pose, MultiBufferSource buffers, int light) {
        if (stack.isEmpty()) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ResourceLocation sprite = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
        SLAB.compile(pose.last(), buffers.getBuffer(RenderType.entityCutout(sprite)), light, OverlayTexture.NO_OVERLAY, -1);
    }
}
