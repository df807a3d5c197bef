// Stand-in for NeoForge's NeoForge class (NeoForge cannot be had here).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    // The game bus: ticks, players, entities, commands.
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
