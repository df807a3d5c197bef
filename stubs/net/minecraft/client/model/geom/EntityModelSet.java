// Stand-in for Minecraft's EntityModelSet (Minecraft's renderer cannot be had here).
package net.minecraft.client.model.geom;

// The baked vanilla layer set; the mod only passes it on to CustomHeadLayer.
public class EntityModelSet {
}
