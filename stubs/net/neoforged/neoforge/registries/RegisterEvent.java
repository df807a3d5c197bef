// Stand-in for NeoForge's RegisterEvent (NeoForge cannot be had here).
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Posted once on each mod bus after the mod is constructed; DeferredRegisters fill the
// registries when they receive it.
public class RegisterEvent extends Event implements IModBusEvent {
}
