// Stand-in for Minecraft's AdvancementHolder (the game cannot be had here).
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

// An advancement by id.
public record AdvancementHolder(ResourceLocation id) {
}
