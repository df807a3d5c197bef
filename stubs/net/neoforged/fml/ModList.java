// Stand-in for FML's ModList (NeoForge cannot be had here).
package net.neoforged.fml;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The loaded mod ids: the game, NeoForge, every mod with a stand-in here, and each mod the loader constructs.
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> ids = new HashSet<>(List.of("minecraft", "neoforge", "curios", "irons_spellbooks",
            "champions", "hazentouvelib", "relics", "bettercombat", "morerelics", "artifacts", "catburger",
            "marbledsfirstaid"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }

    void add(String modId) {
        ids.add(modId);
    }
}
