// Stand-in for Curios' ICurio (the mod cannot be had here).
package top.theillusivec4.curios.api.type.capability;

import top.theillusivec4.curios.api.SlotContext;

// The curio behaviour of one stack.
public interface ICurio {
    /**
     * Abstract here, while Curios gives this method a default body that returns true.
     */
    boolean canEquip(SlotContext slotContext);
}
