// Stand-in for Minecraft's ChatFormatting (the game cannot be had here).
package net.minecraft;

// Chat colours (with their RGB) and formats.
public enum ChatFormatting {
    /**
     * Minecraft's enum has further colours and formats, RESET among them.
     */
    AQUA(0x55FFFF), GOLD(0xFFAA00), GRAY(0xAAAAAA), GREEN(0x55FF55), LIGHT_PURPLE(0xFF55FF),
    RED(0xFF5555), WHITE(0xFFFFFF), YELLOW(0xFFFF55), BOLD(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    // The RGB of a colour, null for a format.
    public Integer getColor() {
        return color;
    }
}
