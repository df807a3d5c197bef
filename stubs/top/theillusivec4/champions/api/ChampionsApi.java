// Stand-in for Champions' ChampionsApi (the mod cannot be had here).
package top.theillusivec4.champions.api;

import net.minecraft.world.entity.LivingEntity;
import top.theillusivec4.champions.api.event.ChampionEvents;
import top.theillusivec4.champions.neoforge.platform.NeoForgeAttachmentProvider;

public final class ChampionsApi {
    private static final ChampionsApi INSTANCE = new ChampionsApi();

    private ChampionsApi() {}

    public static ChampionsApi get() { return INSTANCE; }

    public boolean isChampion(LivingEntity entity) {
        return entity.hasData(NeoForgeAttachmentProvider.CHAMPION_DATA);
    }

    // The game calls this for each mob it spawns on the server. Each of three tiers is reached with
    // a 1 in 5 chance from the one below; ChampionEvents.SPAWN listeners may veto the promotion.
    public void onSpawn(LivingEntity entity, String context) {
        int tier = 0;
        while (tier < 3 && entity.getRandom().nextFloat() < 0.2F) tier++;
        if (tier == 0) return;
        if (ChampionEvents.SPAWN.invoker().spawn(new IChampion(entity), tier, context).isFalse()) return;
        entity.setData(NeoForgeAttachmentProvider.CHAMPION_DATA, tier);
    }
}
