// Stand-in for Curios' IDynamicStackHandler (the mod cannot be had here).
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

// The stacks of one curio slot id.
public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
