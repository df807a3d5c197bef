// Stand-in for FML's ModContainer (NeoForge cannot be had here).
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

// One loaded mod: its id and its own event bus.
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    // Every type is loaded at once: run/config/<fileName> is created with the defaults or read back.
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        // The type is ignored here; NeoForge loads SERVER configs per world when a server starts.
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
