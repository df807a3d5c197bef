// Stand-in for Curios' SlotAttribute (the mod cannot be had here).
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.ai.attributes.Attribute;

// An "attribute" whose modifiers add curio slots of one id rather than change a stat.
public class SlotAttribute extends Attribute {
    protected SlotAttribute(String identifier) {
        super("curios.slot." + identifier, 0.0);
    }
}
