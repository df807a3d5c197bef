/*
 * Entry point that NeoForge builds with the mod event bus and container at load time. It registers
 * one common and two client config files, hands the mod bus to the item and entity registrars,
 * adds the network payload listener, and puts three classes on the game event bus. It finishes by
 * starting the optional Champions and Iron's Spells hooks.
 */
package com.ellato.helper;

import com.ellato.helper.magic.HelperIronsCompat;
import com.ellato.helper.network.HelperNetworking;
import com.ellato.helper.util.ServerScheduler;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(BlightedHelper.MOD_ID)
public class BlightedHelper {
    public static final String MOD_ID = "blighted_helper";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public BlightedHelper(IEventBus modBus, ModContainer container) {
        LOGGER.info("Initializing Blighted Helper (Emily companion)");
        // Each spec gets its own file name; COMMON values apply on both sides, while CLIENT ones
        // are read only on a client.
        container.registerConfig(ModConfig.Type.COMMON, HelperConfig.SPEC, "blighted_helper-common.toml");
        // client-only settings
        container.registerConfig(ModConfig.Type.CLIENT, VoiceConfig.SPEC, "blighted_helper-voice.toml");
        container.registerConfig(ModConfig.Type.CLIENT, AvatarConfig.SPEC, "blighted_helper-avatar.toml");
        HelperItems.register(modBus);
        HelperEntities.register(modBus);
        modBus.addListener(HelperNetworking::registerPayloads);
        // Registering a Class, not an instance, subscribes its static event-handler methods.
        NeoForge.EVENT_BUS.register(HelperManager.class);
        NeoForge.EVENT_BUS.register(HelperCommands.class);
        NeoForge.EVENT_BUS.register(ServerScheduler.class);
        // Does nothing unless the Champions mod is loaded.
        HelperChampionsCompat.init();
        // Iron's Spells 'n Spellbooks compat
        HelperIronsCompat.init();
    }
}
