/*
 * Optional bridge to the Champions mod so the helper never becomes a champion. init adds a spawn
 * filter once; stripChampion removes champion data already attached to an entity. Both return at
 * once if Champions is not loaded, so its classes are never touched then.
 */
package com.ellato.helper;

import dev.architectury.event.EventResult;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

import top.theillusivec4.champions.api.ChampionsApi;
import top.theillusivec4.champions.api.event.ChampionEvents;
import top.theillusivec4.champions.neoforge.platform.NeoForgeAttachmentProvider;

/**
 * Ensures Champions does not assign champion status to Emily.
 */
public final class HelperChampionsCompat {
    /**
     * Guards against adding the spawn listener twice if init runs again.
     */
    private static boolean registered = false;

    public static void init() {
        if (!ModList.get().isLoaded("champions")) return;
        if (registered) return;

        try {
            // Returning interruptFalse stops the champion spawn for a HelperEntity; every other
            // entity passes through unchanged.
            ChampionEvents.SPAWN.register((champion, tier, context) -> {
                if (champion != null && champion.entity() instanceof HelperEntity) {
                    return EventResult.interruptFalse();
                }
                return EventResult.pass();
            });
            registered = true;
            BlightedHelper.LOGGER.info("Registered Champions spawn filter to prevent Helper champions.");
        } catch (Throwable t) {
            BlightedHelper.LOGGER.warn("Failed to register Champions spawn listener: {}", t.getMessage());
        }
    }

    /**
     * Remove Champions data attachments if the entity is a champion.
     */
    public static void stripChampion(LivingEntity entity) {
        if (!ModList.get().isLoaded("champions") || entity == null) return;
        try {
            // Only champions are touched; both the server and client data attachments are removed
            // when present.
            if (ChampionsApi.get().isChampion(entity)) {
                if (entity.hasData(NeoForgeAttachmentProvider.CHAMPION_DATA)) {
                    entity.removeData(NeoForgeAttachmentProvider.CHAMPION_DATA);
                }
                if (entity.hasData(NeoForgeAttachmentProvider.CHAMPION_DATA_CLIENT)) {
                    entity.removeData(NeoForgeAttachmentProvider.CHAMPION_DATA_CLIENT);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
