// Stand-in for Minecraft's ArmedModel (Minecraft's renderer cannot be had here).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.world.entity.HumanoidArm;

// A model that can move the pose to a hand, for held items.
public interface ArmedModel {
    void translateToHand(HumanoidArm arm, PoseStack pose);
}
