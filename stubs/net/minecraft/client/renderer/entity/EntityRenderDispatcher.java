// Stand-in for Minecraft's EntityRenderDispatcher (Minecraft's renderer cannot be had here).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

// Finds the renderer of an entity (built on first use from the registered provider) and draws it.
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final EntityRendererProvider.Context context;
    public final Camera camera;

    public EntityRenderDispatcher(Camera camera, Font font) {
        this.camera = camera;
        this.context = new EntityRendererProvider.Context(this, new ItemInHandRenderer(), new EntityModelSet(), font);
    }

    // Null for types nobody registered a renderer for.
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        EntityType<?> type = entity.getType();
        EntityRenderer<?> renderer = renderers.get(type);
        if (renderer == null && EntityRenderers.PROVIDERS.containsKey(type)) {
            renderer = EntityRenderers.PROVIDERS.get(type).create(context);
            renderers.put(type, renderer);
        }
        return (EntityRenderer<? super T>) renderer;
    }

    // x, y, z: the entity's position relative to the camera.
    public <E extends Entity> void render(E entity, double x, double y, double z, float yaw, float partialTick,
                                          PoseStack pose, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        pose.pushPose();
        pose.translate(x, y, z);
        // Only the renderer runs here; Minecraft's dispatcher also applies the render offset and
        // draws the shadow, fire and hitbox around this call.
        renderer.render(entity, yaw, partialTick, pose, buffers, packedLight);
        pose.popPose();
    }

    public double distanceToSqr(Entity entity) {
        return camera.getPosition().distanceToSqr(entity.position());
    }

    public Quaternionf cameraOrientation() {
        return camera.rotation();
    }
}
