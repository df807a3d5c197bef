// Stand-in for Minecraft's ServerAdvancementManager (the game cannot be had here).
package net.minecraft.server;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

// Every vanilla advancement id is known; whether a player has it is PlayerAdvancements' business.
public class ServerAdvancementManager {
    public AdvancementHolder get(ResourceLocation id) {
        // Any minecraft: id gives a fresh holder here, where the game gives null for an id it has
        // not loaded.
        return id.getNamespace().equals("minecraft") ? new AdvancementHolder(id) : null;
    }
}
