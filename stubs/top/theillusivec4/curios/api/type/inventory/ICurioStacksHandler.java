// Stand-in for Curios' ICurioStacksHandler (the mod cannot be had here).
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

// One slot id of a curio inventory: its stacks and a render flag per stack.
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    int getSlots();

    List<Boolean> getRenders();

    boolean isVisible();
}
