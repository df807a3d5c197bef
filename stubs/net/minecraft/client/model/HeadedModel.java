// Stand-in for Minecraft's HeadedModel (Minecraft's renderer cannot be had here).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

// A model with a head part, for worn head items.
public interface HeadedModel {
    ModelPart getHead();
}
