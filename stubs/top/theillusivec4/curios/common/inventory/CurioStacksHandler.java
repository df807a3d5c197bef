// Stand-in for Curios' CurioStacksHandler (the mod cannot be had here).
package top.theillusivec4.curios.common.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.neoforged.neoforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

// The stacks of one slot id, one item each, rendered until toggled off.
public class CurioStacksHandler extends ItemStackHandler implements ICurioStacksHandler, IDynamicStackHandler {
    private final List<Boolean> renders;

    public CurioStacksHandler(int size) {
        super(size);
        renders = new ArrayList<>(Collections.nCopies(size, true));
    }

    /**
     * The handler is its own stacks here, while Curios keeps a separate stacks handler, plus
     * cosmetic stacks, inside each one.
     */
    @Override public IDynamicStackHandler getStacks() { return this; }

    @Override public List<Boolean> getRenders() { return renders; }

    // Slot types here have no hidden flag, so each is shown.
    @Override public boolean isVisible() { return true; }

    @Override public int getSlotLimit(int slot) { return 1; }
}
