// Stand-in for Minecraft's EntityAnchorArgument (the game cannot be had here).
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    // Which point of an entity looks at something: its eyes or its feet.
    public enum Anchor {
        FEET,
        EYES
    }
}
