/*
 * Draws the container screen for a helper entity. It shows a 3D preview of her that turns toward
 * the cursor and spins when dragged, beveled wells under every menu slot, a header with her name,
 * level and XP bar, and a stat block. Each frame renderBg looks up the live entity by the menu's
 * id and copies her variant, gear and curio cosmetics onto a separate preview entity, and that
 * copy is what gets drawn. Curio slots sit in a strip left of the main panel, each with an eye
 * toggle that flips its render flag and sends the curio's index as a menu button click. The
 * spinning flag links mouseClicked, mouseDragged and mouseReleased.
 */
package com.ellato.helper.client;

import com.ellato.helper.HelperEntities;
import com.ellato.helper.HelperEntity;
import com.ellato.helper.WeaponKind;
import com.ellato.helper.menu.HelperMenu;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The helper's character sheet: her preview (drag to turn), her gear, bag and
 * curio slots, and a live stat block. Client-only.
 */
public class HelperScreen extends AbstractContainerScreen<HelperMenu> {
    /**
     * Colours are ARGB. The panel gradient ends use alpha 0xFA, so they are nearly opaque.
     */
    private static final int BG_TOP = 0xFA261F2E;
    private static final int BG_BOTTOM = 0xFA18141E;
    private static final int OUTLINE = 0xFF08060B;
    private static final int RULE = 0xFF3A3046;
    private static final int SLOT = 0xFF120E16;
    private static final int SLOT_SHADE = 0xFF0A070D;
    private static final int SLOT_LIGHT = 0xFF4A3D5A;
    private static final int LABEL = 0xFF9C8DB0;
    private static final int TEXT = 0xFFE9DDF5;
    private static final int XP = 0xFFE3B23C;
    private static final int HEALTH = 0xFFD9506A;
    private static final int TRACK = 0xFF0E0B12;

    /**
     * Inset from the panel edges, used by the header text, the XP bar and the header rule.
     */
    private static final int PAD = 12;
    // Her preview box
    private static final int PREVIEW_X0 = 32, PREVIEW_Y0 = 41, PREVIEW_X1 = 107, PREVIEW_Y1 = 122;
    /**
     * The stat block starts STATS_Y below the panel top, with rows STATS_STEP apart. Values are
     * right-aligned to STATS_W, which is also the health bar's width.
     */
    private static final int STATS_Y = 130, STATS_STEP = 14, STATS_W = 114;

    /**
     * Created on first use by preview(HelperEntity) and reused on later frames, so the change
     * checks there have something to compare against.
     */
    @Nullable
    private HelperEntity preview;
    /**
     * Start of the preview's animation clock, taken when the screen is constructed.
     */
    private final long openedAt = Util.getMillis();
    /**
     * Turn-table angle in degrees around Y. It accumulates across drags and is never reset while
     * the screen is open.
     */
    private float spin;
    private boolean spinning;

    public HelperScreen(HelperMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set in the constructor because the base screen centres leftPos/topPos from
        // imageWidth/imageHeight when it initialises.
        this.imageWidth = 306;
        this.imageHeight = 210;
    }

    @Nullable
    private HelperEntity helper() {
        // Returns null when there is no level, or when the menu's id resolves to nothing or to a
        // non-helper entity. Callers then skip the header and stats but still draw the empty
        // preview box.
        return minecraft != null && minecraft.level != null
                && minecraft.level.getEntity(menu.helperId) instanceof HelperEntity helper ? helper : null;
    }

    /**
     * Brings the preview up to date with the live helper and returns it. Each property is written
     * only when it differs, so a frame with no changes copies nothing.
     */
    private HelperEntity preview(HelperEntity helper) {
        if (preview == null) {
            preview = new HelperEntity(HelperEntities.HELPER.get(), helper.level());
        }
        if (preview.getVariant() != helper.getVariant()) {
            preview.setVariant(helper.getVariant());
        }
        for (EquipmentSlot slot : HelperMenu.GEAR) {
            ItemStack stack = helper.getItemBySlot(slot);
            // Compared with ItemStack.matches so a stack is copied only when the gear actually
            // changed. The copy keeps the preview from holding the live entity's own stack.
            if (!ItemStack.matches(preview.getItemBySlot(slot), stack)) {
                preview.setItemSlot(slot, stack.copy());
            }
        }
        menu.mirrorCurios(preview); // curio cosmetics show on the turn-table
        return preview;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, slots and labels first. The eye and empty-curio
        // tooltips are then drawn before the standard item tooltip.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderEyeTooltip(graphics, mouseX, mouseY);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        HelperEntity helper = helper();
        // The variant's titleColor is OR'ed with a full alpha byte, so an RGB of 0x7A3FC0 becomes
        // 0xFF7A3FC0. With no helper, a fixed lavender is used.
        int accent = helper == null ? 0xFFB9A6D0 : 0xFF000000 | helper.getVariant().titleColor;

        panel(graphics, x, y, imageWidth, imageHeight, accent);

        // Curio strip sits to the left, outside the main panel
        int cols = menu.curioColumns();
        if (cols > 0) {
            // At most 8 rows. The strip's height is rows * 18 + 26, so 3 curios give 80 px.
            int rows = Math.min(8, menu.curios.size());
            // The strip's left edge is 18 px left of the last column's x. Its width x - 4 - cx
            // ends it 4 px short of the main panel.
            int cx = x + HelperMenu.curioX(cols - 1) - 18;
            panel(graphics, cx, y, x - 4 - cx, rows * 18 + 26, accent);
            graphics.drawString(font, "Curios", cx + 8, y + rows * 18 + 12, LABEL, false);
        }

        // Slots with tiny beveled rims so they read as wells, not flat boxes.
        for (Slot slot : menu.slots) {
            // Slot positions are relative to the panel, hence the leftPos/topPos offset.
            slot(graphics, x + slot.x, y + slot.y);
        }

        // Called even when helper is null, so the empty preview box is still drawn.
        renderPreview(graphics, helper, mouseX, mouseY);
        if (helper != null) {
            renderHeader(graphics, helper, accent);
            renderStats(graphics, helper);
        }

        // One rule under the header, one between the left page and the bag.
        graphics.fill(x + PAD, y + 33, x + imageWidth - PAD, y + 34, RULE);
        // Vertical divider between the left page (preview and stats) and the bag area.
        graphics.fill(x + 129, y + 40, x + 130, y + imageHeight - PAD, RULE);

        // Eyes: open when her cosmetic shows, closed when hidden
        for (int i = 0; i < menu.curios.size(); i++) {
            // Each eye is a 10x10 box 12 px left of its curio slot, leaving a 2 px gap, and 3 px
            // down.
            int[] rect = eyeRect(i);
            boolean on = menu.curios.get(i).render;
            // Half-open bounds, matching the tests in renderEyeTooltip and mouseClicked, so hover,
            // tooltip and click agree on the same pixels.
            boolean hovered = mouseX >= rect[0] && mouseX < rect[0] + 10
                    && mouseY >= rect[1] && mouseY < rect[1] + 10;
            graphics.fill(rect[0], rect[1], rect[0] + 10, rect[1] + 10, hovered ? 0xFF5E4A78 : 0xFF2C2338);
            if (on) {
                // an open eye
                graphics.fill(rect[0] + 2, rect[1] + 4, rect[0] + 8, rect[1] + 6, 0xFFEFE6FF);
                // The layered fills build the eye: a wide white band, a taller white square over
                // it, then a 2x2 purple pupil at the centre.
                graphics.fill(rect[0] + 3, rect[1] + 3, rect[0] + 7, rect[1] + 7, 0xFFEFE6FF);
                graphics.fill(rect[0] + 4, rect[1] + 4, rect[0] + 6, rect[1] + 6, 0xFF6B3FA0);
            } else {
                // a closed eye - a small arc
                graphics.fill(rect[0] + 2, rect[1] + 5, rect[0] + 8, rect[1] + 6, 0xFF7A6E88);
                graphics.fill(rect[0] + 2, rect[1] + 6, rect[0] + 3, rect[1] + 7, 0xFF7A6E88);
                graphics.fill(rect[0] + 7, rect[1] + 6, rect[0] + 8, rect[1] + 7, 0xFF7A6E88);
            }
        }
    }

    private void renderHeader(GuiGraphics graphics, HelperEntity helper, int accent) {
        int left = leftPos + PAD;
        int top = topPos + 10;
        int right = leftPos + imageWidth - PAD;
        // Level 50 is treated as the cap: the text reads "Max" and the XP bar is drawn full.
        boolean capped = helper.getLevel() >= 50;
        String level = "Level " + helper.getLevel() + (capped ? "  Max"
                : "  " + helper.getXp() + " / " + helper.getXpForNextLevel() + " XP");
        int levelWidth = font.width(level);
        // The name gets whatever width remains after the level text and a 10 px gap, and is
        // ellipsised to fit.
        String name = fit(helper.getName().getString(), right - left - levelWidth - 10);
        graphics.drawString(font, name, left, top, accent, false);
        graphics.drawString(font, level, right - levelWidth, top, LABEL, false);
        // Math.max(1, ...) avoids dividing by zero. With 30 XP of 120 the fraction is 0.25, and
        // over the 282 px bar round(70.5) gives 71 px filled.
        bar(graphics, left, top + 13, right - left, 3, capped ? 1f
                : (float) helper.getXp() / Math.max(1, helper.getXpForNextLevel()), XP);
    }

    private void renderStats(GuiGraphics graphics, HelperEntity helper) {
        int x = leftPos + PAD, y = topPos + STATS_Y;
        // Health is shown rounded. The bar below uses the unrounded ratio, guarded against a zero
        // maximum.
        stat(graphics, x, y, "Health", Math.round(helper.getHealth()) + " / " + Math.round(helper.getMaxHealth()));
        bar(graphics, x, y + 10, STATS_W, 2, helper.getHealth() / Math.max(1f, helper.getMaxHealth()), HEALTH);
        int toughness = Math.round(helper.getSyncedToughness());
        // Toughness is appended only when it rounds above zero, so armor 12.4 with toughness 2.6
        // reads "12 +3".
        stat(graphics, x, y + STATS_STEP + 2, "Armor",
                Math.round(helper.getSyncedArmor()) + (toughness > 0 ? " +" + toughness : ""));
        stat(graphics, x, y + STATS_STEP * 2 + 2, "Attack",
                String.format(Locale.ROOT, "%.1f", helper.getSyncedAttack()));
        // Being downed overrides the stance name.
        stat(graphics, x, y + STATS_STEP * 3 + 2, "Stance", helper.isDowned() ? "Downed" : cap(helper.getStance().name()));
        stat(graphics, x, y + STATS_STEP * 4 + 2, "Weapon", cap(
                WeaponKind.of(helper.getMainHandItem(), helper.getOffhandItem()).name()));
    }

    /**
     * Draws the label left and the value right-aligned at x + STATS_W. The value is trimmed so at
     * least 6 px separate the two.
     */
    private void stat(GuiGraphics graphics, int x, int y, String label, String value) {
        graphics.drawString(font, label, x, y, LABEL, false);
        String fitted = fit(value, STATS_W - font.width(label) - 6);
        graphics.drawString(font, fitted, x + STATS_W - font.width(fitted), y, TEXT, false);
    }

    private void renderPreview(GuiGraphics graphics, @Nullable HelperEntity helper, int mouseX, int mouseY) {
        int x0 = leftPos + PREVIEW_X0, y0 = topPos + PREVIEW_Y0;
        int x1 = leftPos + PREVIEW_X1, y1 = topPos + PREVIEW_Y1;
        graphics.fill(x0 - 1, y0 - 1, x1 + 1, y1 + 1, SLOT_LIGHT);
        graphics.fillGradient(x0, y0, x1, y1, 0xFF1C1624, 0xFF0B0810);
        if (helper == null) {
            return;
        }
        HelperEntity model = preview(helper);
        // Converts elapsed milliseconds to ticks at 50 ms per tick, so one second open gives an
        // age of 20.0.
        float age = (Util.getMillis() - openedAt) / 50f;
        model.tickCount = (int) age; // driven by wall-clock time since the screen opened
        model.previewAge = age; // her life-like motion (breath, bob, sway) inside the screen
        float originX = (x0 + x1) / 2.0f;
        float scale = 44.0f;
        float originY = y1 - 5.0f;
        // Head follows the cursor - the classic inventory look-at
        float yaw = (float) Math.atan(((originX - mouseX) / 40.0f));
        float pitch = (float) Math.atan(((y0 + 20 - mouseY) / 40.0f));
        // Current and previous rotations are both set so the renderer's interpolation has nothing
        // stale to blend toward.
        model.yBodyRotO = 180.0f;
        model.yBodyRot = 180.0f;
        model.setYRot(180.0f);
        model.yRotO = 180.0f;
        model.yHeadRot = model.yHeadRotO = 180.0f + yaw * 30.0f;
        model.setXRot(-pitch * 15.0f);
        model.xRotO = model.getXRot();
        // The model is placed at originY - height * scale / 2 and translated by height / 2, so the
        // entity stands on a baseline 5 px above the box's bottom edge.
        float height = model.getBbHeight();
        // The Z rotation by π flips the model into GUI orientation, then the accumulated spin
        // turns it around Y.
        Quaternionf pose = new Quaternionf().rotateZ(3.1415927f).rotateY((float) Math.toRadians(spin));
        // The scissor clips the model to the preview box, whatever its spin or pose.
        graphics.enableScissor(x0, y0, x1, y1);
        InventoryScreen.renderEntityInInventory(graphics, originX, originY - height * scale / 2.0f,
                scale, new Vector3f(0f, height / 2.0f, 0f), pose, null, model);
        graphics.disableScissor();
    }

    private String fit(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Cuts the text to the width left after the ellipsis, strips trailing spaces and appends
        // "...". Math.max(0, ...) means a tiny width yields just "...".
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))).stripTrailing() + "...";
    }

    /**
     * Turns a constant name into display text: "SOME_NAME" becomes "Some name". charAt(0) needs a
     * non-empty input.
     */
    private static String cap(String s) {
        String lower = s.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Draws the dark track first, then the coloured fill with the fraction clamped to [0, 1], so
     * overfull or negative values stay inside the track.
     */
    private static void bar(GuiGraphics graphics, int x, int y, int width, int height, float fraction, int color) {
        graphics.fill(x, y, x + width, y + height, TRACK);
        graphics.fill(x, y, x + Math.round(width * Math.max(0f, Math.min(1f, fraction))), y + height, color);
    }

    /**
     * An 18x18 light square, then a 17x17 shade over its top-left, leaves light only on the right
     * and bottom edges before the 16x16 body.
     */
    private static void slot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_LIGHT);
        graphics.fill(x - 1, y - 1, x + 16, y + 16, SLOT_SHADE);
        graphics.fill(x, y, x + 16, y + 16, SLOT);
    }

    /**
     * Two outline rectangles offset by one pixel each way leave cut corners. The accent rim keeps
     * the accent's RGB at alpha 0x8C.
     */
    private static void panel(GuiGraphics graphics, int x, int y, int width, int height, int accent) {
        // Rounded-corner outline, a translucent accent rim, then the gradient body.
        int glass = accent & 0x00FFFFFF | 0x8C000000;
        graphics.fill(x - 1, y - 2, x + width + 1, y + height + 2, OUTLINE);
        graphics.fill(x - 2, y - 1, x + width + 2, y + height + 1, OUTLINE);
        graphics.fill(x, y - 1, x + width, y + height + 1, glass);
        graphics.fill(x - 1, y, x + width + 1, y + height, glass);
        graphics.fillGradient(x, y, x + width, y + height, BG_TOP, BG_BOTTOM);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are panel-relative because the base screen translates before calling
        // renderLabels. Overriding it also drops the default title.
        graphics.drawString(font, "Bag", 8 + 128, 39, LABEL, false);
        graphics.drawString(font, playerInventoryTitle, 8 + 128, 113, LABEL, false);
    }

    /**
     * Relies on curio i sitting at menu.slots index CURIO_START + i. Returns the eye's top-left
     * corner in screen coordinates.
     */
    private int[] eyeRect(int curio) {
        Slot slot = menu.slots.get(HelperMenu.CURIO_START + curio);
        return new int[]{leftPos + slot.x - 12, topPos + slot.y + 3};
    }

    /**
     * Checks the eye box before the slot for each curio and stops at the first hit, so only one
     * tooltip is drawn per frame.
     */
    private void renderEyeTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int i = 0; i < menu.curios.size(); i++) {
            int[] rect = eyeRect(i);
            if (mouseX >= rect[0] && mouseX < rect[0] + 10 && mouseY >= rect[1] && mouseY < rect[1] + 10) {
                HelperMenu.CurioEntry entry = menu.curios.get(i);
                graphics.renderTooltip(font, Component.literal((entry.render ? "Shown on her" : "Hidden")
                        + " (" + entry.id + ")"), mouseX, mouseY);
                return;
            }
            Slot slot = menu.slots.get(HelperMenu.CURIO_START + i);
            // Only empty slots get the curio-type tooltip. A filled slot is left to the normal
            // item tooltip in render.
            if (!slot.hasItem() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                graphics.renderTooltip(font, Component.translatable("curios.identifier."
                        + menu.curios.get(i).id), mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click inside the preview box starts a spin and consumes the click, so it never
        // reaches slot handling.
        if (button == 0 && mouseX >= leftPos + PREVIEW_X0 && mouseX < leftPos + PREVIEW_X1
                && mouseY >= topPos + PREVIEW_Y0 && mouseY < topPos + PREVIEW_Y1) {
            spinning = true;
            return true;
        }
        for (int i = 0; i < menu.curios.size(); i++) {
            int[] rect = eyeRect(i);
            if (mouseX >= rect[0] && mouseX < rect[0] + 10 && mouseY >= rect[1] && mouseY < rect[1] + 10) {
                // The flag is flipped locally so the eye updates at once. The index i is sent as
                // the menu button id.
                menu.curios.get(i).render = !menu.curios.get(i).render;
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, i);
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (spinning) {
            // Each dragged pixel turns the model 1.6 degrees. Horizontal drag only; vertical drag
            // is ignored.
            spin += (float) dragX * 1.6f;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends a spin and is consumed.
        if (spinning) {
            spinning = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        // The curio strip sits outside the panel; clicks there must reach the slots
        int cols = menu.curioColumns();
        if (cols > 0) {
            int cx = guiLeft + HelperMenu.curioX(cols - 1) - 18;
            int rows = Math.min(8, menu.curios.size());
            // The same rectangle the strip is drawn in, spanning from its left edge up to guiLeft,
            // including the 4 px gap.
            if (mouseX >= cx && mouseX < guiLeft && mouseY >= guiTop && mouseY < guiTop + rows * 18 + 26) {
                return false;
            }
        }
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button);
    }
}
