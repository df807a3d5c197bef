/*
 * Item that, on the server, toggles the player's companion or opens the companion picker. Each use
 * reads a persistent player flag and looks up the live helper through HelperManager to pick the
 * branch.
 */
package com.ellato.helper;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Dream Charm summons or unsummons the player's companion. Crouching + using the charm
 * reopens the starter menu so companions can be switched.
 */
public class DreamCharmItem extends Item {
    public DreamCharmItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // All work is server-side and only while the master config switch is on; clients and
        // disabled configs fall through to the plain success return.
        if (!level.isClientSide && player instanceof ServerPlayer sp && HelperConfig.enabled()) {
            // An absent key reads as false, so a new player counts as never having chosen.
            boolean previouslyChosen = sp.getPersistentData().getBoolean("HasChosenStarterHelper");
            HelperEntity existing = HelperManager.find(sp);

            // Example: a first-time player with no helper, not sneaking, gets the picker. After
            // choosing, the flag is true, so plain use toggles instead.
            if (player.isSecondaryUseActive() || (!previouslyChosen && existing == null)) {
                // sneak-use, or first time with no helper present: (re)open the companion picker
                HelperManager.openStarterScreenForPlayer(sp);
                // 15 ticks is three quarters of a second, applied only on this picker path.
                player.getCooldowns().addCooldown(this, 15);
                return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
            }

            // normal use: summon if absent, unsummon if present
            if (existing != null) {
                HelperManager.unsummon(sp);
            } else {
                HelperManager.summon(sp);
            }
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // The section-sign codes set text colours for each part of the line.
        tooltipComponents.add(Component.literal("\u00a77Right-click to \u00a7aSummon\u00a77 or \u00a7cUnsummon\u00a77 your companion. \u00a78(5s cooldown)"));
        tooltipComponents.add(Component.literal("\u00a7eShift + Right-click\u00a77 to choose companion & view sanctuary. \u00a78(5s switch cooldown)"));
        tooltipComponents.add(Component.literal("\u00a78Each companion keeps her own separate level, inventory & gear."));
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
    }
}
