// Stand-in for Curios' ICuriosItemHandler (the mod cannot be had here).
package top.theillusivec4.curios.api.type.capability;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

// An entity's curio inventory: its slot ids in order, each with its stacks.
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    // Every curio stack in one handler, slot id after slot id; writes go to the real stacks.
    IItemHandlerModifiable getEquippedCurios();

    boolean isEquipped(Predicate<ItemStack> filter);

    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);
}
