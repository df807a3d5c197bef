// Stand-in for FML's IModBusEvent (NeoForge cannot be had here).
package net.neoforged.fml.event;

// Marks the events that are posted on a mod's own bus.
public interface IModBusEvent {
}
