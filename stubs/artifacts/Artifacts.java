// Stand-in for Artifacts' main class (the mod cannot be had here).
package artifacts;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import top.theillusivec4.curios.api.CuriosApi;

public final class Artifacts {
    private Artifacts() {}

    // Called once by the game at startup: the artifacts the helper's curio code reacts to, each
    // wearable in its curio slot ("curio" fits any). The umbrella is held and the two foods are
    // eaten, so they have none.
    public static void bootstrap() {
        register("head", "snorkel", "night_vision_goggles", "superstitious_hat", "cowboy_hat");
        register("necklace", "lucky_scarf", "scarf_of_invisibility", "cross_necklace", "panic_necklace",
                "shock_pendant", "flame_pendant", "thorn_pendant");
        register("belt", "cloud_in_a_bottle", "obsidian_skull", "antidote_vessel", "universal_attractor",
                "crystal_heart", "helium_flamingo", "chorus_totem");
        register("hands", "digging_claws", "feral_claws", "power_glove", "fire_gauntlet", "pocket_piston",
                "vampiric_glove", "golden_hook", "withered_bracelet");
        register("feet", "aqua_dashers", "bunny_hoppers", "kitty_slippers", "running_shoes", "snowshoes",
                "steadfast_spikes", "flippers", "rooted_boots", "strider_shoes");
        register("curio", "whoopee_cushion");
        register(null, "umbrella", "everlasting_beef", "eternal_steak");
    }

    private static void register(String slot, String... names) {
        for (String name : names) {
            // Each artifact is a plain Item stacking to 1 with no effect when worn, unlike the
            // Artifacts mod, where wearing one grants its ability.
            Item item = BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("artifacts", name),
                    new Item(new Item.Properties().stacksTo(1)));
            if (slot != null) CuriosApi.slotTag(slot).bind(item);
        }
    }
}
