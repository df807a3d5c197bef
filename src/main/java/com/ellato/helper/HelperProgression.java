/*
 * Builds a plain-text status report for a server player, covering where their respawn point is and
 * how far along the vanilla story advancements they are. getNavigation picks the bed respawn
 * point, or the world spawn if none is set, and measures horizontal distance and compass direction
 * to it. analyze combines advancement checks, main-inventory counts and the chestplate name, then
 * picks one of seven fixed stages. build calls both and formats the results into two labelled
 * blocks. The class holds no state, so the methods can be called in any order.
 */
package com.ellato.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public final class HelperProgression {

    private HelperProgression() { }

    /**
     * Target coordinates are either the bed respawn or the world spawn, as flagged by hasBed.
     * Distance is horizontal only, and direction points from the player towards the target.
     */
    public record NavigationInfo(
            boolean hasBed,
            int targetX,
            int targetY,
            int targetZ,
            String targetDimension,
            int distance,
            String direction,
            boolean sameDimension
    ) { }

    public static NavigationInfo getNavigation(ServerPlayer player) {
        BlockPos playerPos = player.blockPosition();
        String currentDim = player.level().dimension().location().toString();

        BlockPos bedPos = player.getRespawnPosition();
        ResourceKey<Level> bedDimInfo = player.getRespawnDimension();
        // A null respawn dimension is treated as the overworld, so sameDim below compares against
        // that id.
        String bedDim = bedDimInfo != null ? bedDimInfo.location().toString() : "minecraft:overworld";

        if (bedPos != null) {
            boolean sameDim = bedDim.equals(currentDim);
            int dx = bedPos.getX() - playerPos.getX();
            int dz = bedPos.getZ() - playerPos.getZ();
            // The casts to double keep dx*dx from overflowing int at extreme coordinates, and Y is
            // ignored. For example, dx=30 and dz=40 give sqrt(900+1600)=50 blocks.
            int dist = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
            String dir = getDirectionName(dx, dz);
            return new NavigationInfo(true, bedPos.getX(), bedPos.getY(), bedPos.getZ(), bedDim, dist, dir, sameDim);
        } else {
            // With no bed set, the world spawn is used as the target and always reported in the
            // overworld. The player therefore counts as being in the same dimension only while in
            // the overworld.
            BlockPos worldSpawn = player.serverLevel().getSharedSpawnPos();
            boolean sameDim = "minecraft:overworld".equals(currentDim);
            int dx = worldSpawn.getX() - playerPos.getX();
            int dz = worldSpawn.getZ() - playerPos.getZ();
            int dist = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
            String dir = getDirectionName(dx, dz);
            return new NavigationInfo(false, worldSpawn.getX(), worldSpawn.getY(), worldSpawn.getZ(), "minecraft:overworld", dist, dir, sameDim);
        }
    }

    /**
     * Each compass name covers a 45 degree band centred on its axis, and the remainder, -67.5 up
     * to -22.5, falls through to North-East. For example, dx=0 and dz=-10 give -90, which is
     * North, and dx=10 and dz=10 give 45, which is South-East. When the player stands on the
     * target, atan2(0,0) is 0, so the result is East.
     */
    public static String getDirectionName(double dx, double dz) {
        double angle = Math.toDegrees(Math.atan2(dz, dx)); // east is 0, south is 90, west is ±180, north is -90
        if (angle >= -22.5 && angle < 22.5) return "East";
        if (angle >= 22.5 && angle < 67.5) return "South-East";
        if (angle >= 67.5 && angle < 112.5) return "South";
        if (angle >= 112.5 && angle < 157.5) return "South-West";
        if (angle >= 157.5 || angle < -157.5) return "West";
        if (angle >= -157.5 && angle < -112.5) return "North-West";
        if (angle >= -112.5 && angle < -67.5) return "North";
        return "North-East";
    }

    public record ProgressionSummary(
            String stageName,
            String gearSummary,
            String inventoryKeyItems,
            String nextObjective,
            String tacticalAdvice
    ) { }

    /**
     * Gathers advancement flags and inventory totals first, then walks the stage chain from the
     * latest milestone down to the earliest. Only the first matching stage is used.
     */
    public static ProgressionSummary analyze(ServerPlayer player) {
        // Advancements checks
        boolean hasSmeltedIron = hasAdvancement(player, "story/smelt_iron");
        boolean hasDiamonds = hasAdvancement(player, "story/mine_diamond");
        boolean hasSmith = hasAdvancement(player, "story/shiny_gear");
        boolean hasNether = hasAdvancement(player, "story/enter_the_nether");
        hasAdvancement(player, "nether/find_fortress");
        boolean hasBlazeRod = hasAdvancement(player, "nether/obtain_blaze_rod");
        hasAdvancement(player, "nether/brew_potion");
        boolean hasStronghold = hasAdvancement(player, "story/follow_ender_eye");
        boolean hasEnd = hasAdvancement(player, "story/enter_the_end");
        boolean hasDragon = hasAdvancement(player, "end/kill_dragon");
        boolean hasElytra = hasAdvancement(player, "end/elytra");

        // Scan inventory
        int countIron = 0;
        int countDiamond = 0;
        int countObsidian = 0;
        int countBlazeRod = 0;
        int countPearl = 0;
        int countNetherite = 0;
        int countFood = 0;

        // Only the main inventory list is scanned, so worn armour and the offhand add nothing to
        // these counts.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty()) continue;
            // The else-if chain counts each stack in at most one resource category. Raw iron is
            // merged with ingots, eyes with pearls, and ancient debris with netherite ingots. The
            // food check below runs separately, so food is counted regardless of that chain.
            if (stack.is(Items.IRON_INGOT) || stack.is(Items.RAW_IRON)) countIron += stack.getCount();
            else if (stack.is(Items.DIAMOND)) countDiamond += stack.getCount();
            else if (stack.is(Items.OBSIDIAN)) countObsidian += stack.getCount();
            else if (stack.is(Items.BLAZE_ROD)) countBlazeRod += stack.getCount();
            else if (stack.is(Items.ENDER_PEARL) || stack.is(Items.ENDER_EYE)) countPearl += stack.getCount();
            else if (stack.is(Items.NETHERITE_INGOT) || stack.is(Items.ANCIENT_DEBRIS)) countNetherite += stack.getCount();
            // Count food
            if (stack.has(DataComponents.FOOD)) countFood += stack.getCount();
        }

        // Check equipment
        String chestplateName = "No armor";
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!chest.isEmpty()) {
            // Classification works from the displayed name in lowercase, so a custom name on the
            // item decides the result. Tiers are checked in the order shown, and the first
            // substring that matches wins.
            String registryName = chest.getHoverName().getString().toLowerCase(Locale.ROOT);
            if (registryName.contains("netherite")) chestplateName = "Netherite armor";
            else if (registryName.contains("diamond")) chestplateName = "Diamond armor";
            else if (registryName.contains("iron")) chestplateName = "Iron armor";
            else if (registryName.contains("chainmail")) chestplateName = "Chainmail armor";
            else if (registryName.contains("golden") || registryName.contains("gold")) chestplateName = "Gold armor";
            else if (registryName.contains("leather")) chestplateName = "Leather armor";
            else chestplateName = chest.getHoverName().getString();
        }

        // Assemble inventory summary
        List<String> inventoryItems = new ArrayList<>();
        // Entries keep this fixed order no matter where the items sit in the inventory. Categories
        // with a zero count are left out, and when all are zero the summary reads "Bare
        // inventory".
        if (countDiamond > 0) inventoryItems.add(countDiamond + " diamonds");
        if (countIron > 0) inventoryItems.add(countIron + " iron");
        if (countObsidian > 0) inventoryItems.add(countObsidian + " obsidian");
        if (countBlazeRod > 0) inventoryItems.add(countBlazeRod + " blaze rods");
        if (countPearl > 0) inventoryItems.add(countPearl + " ender pearls");
        if (countNetherite > 0) inventoryItems.add(countNetherite + " netherite");
        if (countFood > 0) inventoryItems.add(countFood + " food");

        String invSummary = inventoryItems.isEmpty() ? "Bare inventory" : String.join(", ", inventoryItems);

        // Determine Stage
        String stage;
        String nextObjective;
        String tactical;

        // Order matters because later stages are tested first. For example, a player with no
        // advancements, 3 diamonds and 20 iron lands in Stage 3, because the diamond test comes
        // before the iron test.
        if (hasDragon) {
            stage = "Stage 7: Post-Game & End City Exploration";
            nextObjective = hasElytra
                    ? "Mine Ancient Debris in the Nether for full Netherite upgrades and master enchanted gear!"
                    : "Toss an ender pearl into the End Gateway to explore the outer End islands for End Cities and an Elytra!";
            tactical = "The dragon is slain! Now we rule the skies. Let's find an End Ship for that Elytra.";
        } else if (hasEnd || hasStronghold) {
            stage = "Stage 6: The Ender Dragon Showdown";
            nextObjective = "Gear up with bows, arrows, and water buckets, enter the End Portal, shoot down the healing crystals, and take down the Ender Dragon!";
            tactical = "Endgame time. Keep your distance on the pillars and watch out for dragon breath!";
        } else if (hasBlazeRod || countBlazeRod > 0) {
            stage = "Stage 5: Stronghold Hunting & Eye of Ender Preparation";
            // The threshold of 12 is compared with the merged pearl-and-eye count, so eyes that
            // are already crafted also count towards it.
            nextObjective = countPearl >= 12
                    ? "Craft Eyes of Ender (blaze powder + ender pearls), throw them across the Overworld to locate the Stronghold, and activate the End Portal!"
                    : "Barter with Piglins or hunt in Warped Forests to collect at least 12 Ender Pearls, then craft Eyes of Ender to find the Stronghold!";
            tactical = "We have blaze rods! Time to brew potions and track down the portal room.";
        } else if (hasNether || player.level().dimension().equals(Level.NETHER)) {
            stage = "Stage 4: Nether Fortress & Blaze Rod Expedition";
            nextObjective = "Explore the Nether to locate a Nether Fortress, defeat Blazes to harvest Blaze Rods, and trade gold ingots with Piglins for Ender Pearls.";
            tactical = "Stay alert in the Nether. Keep gold armor equipped so Piglins stay neutral, and watch out for Wither Skeletons!";
        } else if (hasDiamonds || countDiamond >= 3 || hasSmith) {
            stage = "Stage 3: Nether Portal Construction & Prep";
            nextObjective = countObsidian >= 10
                    ? "Build a 4x5 Nether portal frame with our obsidian, light it with flint and steel, craft a piece of gold armor, and enter the Nether!"
                    : "Mine 10 blocks of obsidian using a diamond pickaxe (or cast obsidian with lava and water) to build a Nether portal!";
            tactical = "We've got diamonds! Let's get our portal up and prepare for the Nether.";
        } else if (hasSmeltedIron || countIron >= 10) {
            stage = "Stage 2: Deepslate Diamond Mining";
            nextObjective = "Head down to deepslate layer (between Y= -54 and -58) to mine diamonds, craft a diamond pickaxe, and secure obsidian.";
            tactical = "We have iron gear, but we need diamonds to progress. Let's dig deep!";
        } else {
            stage = "Stage 1: Basic Survival & Iron Gathering";
            nextObjective = "Gather surface wood and coal, hunt or harvest food, and mine for iron to craft a full set of iron armor, shield, and tools.";
            tactical = "We're just getting started. Let's make sure we don't starve and get some iron armor on before nightfall!";
        }

        return new ProgressionSummary(stage, chestplateName, invSummary, nextObjective, tactical);
    }

    /**
     * Looks up the advancement in the minecraft namespace. It returns false when the server has no
     * advancement with that id, and also when any exception is thrown, so analyze never fails
     * because of a single lookup.
     */
    private static boolean hasAdvancement(ServerPlayer player, String path) {
        try {
            AdvancementHolder advancement = player.server.getAdvancements()
                    .get(ResourceLocation.withDefaultNamespace(path));
            if (advancement == null) return false;
            // getOrStartProgress creates a progress entry if the player has none yet. That new
            // entry reports not done.
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
            return progress.isDone();
        } catch (Exception e) {
            return false;
        }
    }

    /// Full home + progression report: the [Home & Navigation] block with a
    /// machine-parseable NAV_DATA line, then the [Progression Status & Next Goal] block.
    public static String build(ServerPlayer player) {
        // Both helpers read the same player independently, so the navigation and progression parts
        // of the report come from separate reads.
        NavigationInfo nav = HelperProgression.getNavigation(player);
        HelperProgression.ProgressionSummary prog = HelperProgression.analyze(player);

        StringBuilder sb = new StringBuilder();
        sb.append("[Home & Navigation]\n");
        BlockPos pos = player.blockPosition();
        sb.append("Current Location: X: ").append(pos.getX())
                .append(", Y: ").append(pos.getY())
                .append(", Z: ").append(pos.getZ())
                .append(" (").append(player.level().dimension().location().getPath()).append(")\n");

        if (nav.hasBed()) {
            sb.append("Bed Respawn: X: ").append(nav.targetX())
                    .append(", Y: ").append(nav.targetY())
                    .append(", Z: ").append(nav.targetZ())
                    .append(" (").append(nav.targetDimension()).append(")");
            // Distance and direction are printed only when the bed is in the current dimension.
            // The computed distance still appears in NAV_DATA either way.
            if (nav.sameDimension()) {
                sb.append(" - Distance: ").append(nav.distance())
                        .append(" blocks ").append(nav.direction());
            } else {
                sb.append(" - In another dimension! Need a portal first.");
            }
            sb.append("\n");
        } else {
            sb.append("Bed Respawn: No bed spawn set. World Spawn: X: ").append(nav.targetX())
                    .append(", Y: ").append(nav.targetY())
                    .append(", Z: ").append(nav.targetZ())
                    .append(" - Distance: ").append(nav.distance())
                    .append(" blocks ").append(nav.direction()).append("\n");
        }

        // One machine-parseable line of single-spaced key=value pairs.
        sb.append("NAV_DATA: bed=").append(nav.hasBed() ? 1 : 0)
                .append(" x=").append(nav.targetX())
                .append(" y=").append(nav.targetY())
                .append(" z=").append(nav.targetZ())
                .append(" dist=").append(nav.distance())
                .append(" dir=").append(nav.direction())
                .append(" sameDim=").append(nav.sameDimension() ? 1 : 0).append("\n\n");
        // The double newline after NAV_DATA leaves a blank line before this block, which keeps the
        // key=value line separate.
        sb.append("[Progression Status & Next Goal]\n");
        sb.append("Current Stage: ").append(prog.stageName()).append("\n");
        sb.append("Player Armor & Gear: ").append(prog.gearSummary()).append("\n");
        sb.append("Inventory Supplies: ").append(prog.inventoryKeyItems()).append("\n");
        sb.append("Recommended Next Objective: ").append(prog.nextObjective()).append("\n");
        // The last line has no trailing newline, so callers can append to the report or wrap it as
        // they need.
        sb.append("Tactical Advice: ").append(prog.tacticalAdvice());

        return sb.toString();
    }
}
