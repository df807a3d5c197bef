// Stand-in for Minecraft's Structure (the game cannot be had here).
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

// A kind of structure; none is generated, only its registry id is read. The structure registry
// loads this class on its first lookup: the vanilla structures, and the boss arenas of
// L_Ender's Cataclysm that the helper's radar names.
public abstract class Structure {
    static {
        // The game fills this registry from data packs when a world loads, not from a static block
        // in this class, and the cataclysm ids are registered here with the vanilla ones.
        Registry<Structure> registry = BuiltInRegistries.byKey(Registries.STRUCTURE);
        for (String id : List.of("ancient_city", "bastion_remnant", "buried_treasure", "desert_pyramid", "end_city",
                "fortress", "igloo", "jungle_pyramid", "mansion", "mineshaft", "mineshaft_mesa", "monument",
                "nether_fossil", "ocean_ruin_cold", "ocean_ruin_warm", "pillager_outpost", "ruined_portal",
                "ruined_portal_desert", "ruined_portal_jungle", "ruined_portal_mountain", "ruined_portal_nether",
                "ruined_portal_ocean", "ruined_portal_swamp", "shipwreck", "shipwreck_beached", "stronghold",
                "swamp_hut", "trail_ruins", "trial_chambers", "village_desert", "village_plains", "village_savanna",
                "village_snowy", "village_taiga", "cataclysm:acropolis", "cataclysm:ancient_factory",
                "cataclysm:burning_arena", "cataclysm:cursed_pyramid", "cataclysm:frosted_prison",
                "cataclysm:ruined_citadel", "cataclysm:soul_black_smith", "cataclysm:sunken_city")) {
            registry.register(ResourceLocation.parse(id), new Structure() {
            });
        }
    }
}
