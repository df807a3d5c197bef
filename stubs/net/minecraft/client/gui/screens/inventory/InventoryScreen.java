// Stand-in for Minecraft's InventoryScreen (Minecraft's client cannot be had here).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Only its entity preview is used: the player's inventory screen itself isn't opened here.
public class InventoryScreen {
    // Draws the entity through its renderer into the GUI's buffers, x/y the preview's center on screen.
    public static void renderEntityInInventory(GuiGraphics graphics, float x, float y, float scale, Vector3f translate,
                                               Quaternionf pose, Quaternionf cameraOrientation, LivingEntity entity) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 50.0F);
        graphics.pose().scale(scale, scale, -scale);
        graphics.pose().translate(translate.x, translate.y, translate.z);
        graphics.pose().mulPose(pose);
        // The cameraOrientation argument is ignored and no lighting or shadow setup or buffer
        // flush is done, unlike Minecraft's version, which orients the dispatcher's camera by it.
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0.0, 0.0, 0.0, 0.0F, 1.0F,
                graphics.pose(), graphics.bufferSource(), LightTexture.FULL_BRIGHT);
        graphics.pose().popPose();
    }
}
