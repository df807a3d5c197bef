// Stand-in for Minecraft's Camera (Minecraft's renderer cannot be had here).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

// First-person camera: always at the camera entity's eyes, looking where it looks.
public class Camera {
    public Vec3 getPosition() {
        Entity e = Minecraft.getInstance().getCameraEntity();
        // Computed per call; Minecraft's Camera returns the position its setup stored.
        return e == null ? Vec3.ZERO : new Vec3(e.getX(), e.getEyeY(), e.getZ());
    }

    public Quaternionf rotation() {
        Entity e = Minecraft.getInstance().getCameraEntity();
        if (e == null) {
            return new Quaternionf();
        }
        return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(e.getYRot()),
                -(float) Math.toRadians(e.getXRot()), 0.0F);
    }
}
