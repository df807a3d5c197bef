/*
 * Keeps each player's companion entity tied to them through the player's persistent data. A UUID
 * string under KEY points at the live helper, and a compound under HELPERS_TAG holds one profile
 * per variant (saved entity tag, level, XP, name). Event handlers copy that data on player clone,
 * credit kill XP to the helper, open starter selection on first login and save the helper on
 * logout. Summon, recall and unsummon check shared game-time cooldowns, save an outgoing helper
 * before discarding it, and write the new helper's UUID back so find can locate it. maintain,
 * relocate and teleportNear keep the helper near its owner, recreating it when it must change
 * dimension.
 */
package com.ellato.helper;

import com.ellato.helper.magic.HelperIronsCompat;
import com.ellato.helper.network.HelperPayloads;
import com.ellato.helper.util.ServerScheduler;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handles helper recall/summon and owner relationship rules.
 */
public final class HelperManager {
    private HelperManager() {
    }

    /**
     * Stores the active helper's UUID as a string; storedId parses it and maintain rewrites it
     * when empty.
     */
    public static final String KEY = "BlightedHelperId";
    /**
     * Compound keyed "variant_<id>", one saved profile per variant; written by saveHelperState and
     * read by summonVariant and buildStarterSelectData.
     */
    public static final String HELPERS_TAG = "BlightedHelpers";
    public static final String ACTIVE_VARIANT_TAG = "BlightedActiveVariant";
    public static final String SUMMONED_TAG = "BlightedHelperSummoned";
    public static final String LAST_SUMMON_TICK_TAG = "BlightedLastSummonTick";
    public static final String LAST_CHOOSE_TICK_TAG = "BlightedLastChooseTick";
    /**
     * At 20 ticks per second this is 100 ticks, five seconds; shared by summon, recall and
     * unsummon.
     */
    public static final int SUMMON_COOLDOWN_TICKS = 20 * 5;
    /**
     * Only checked once a starter has been chosen, so the first pick is never delayed.
     */
    public static final int CHOOSE_COOLDOWN_TICKS = 20 * 5;

    /**
     * The new player entity from a respawn or clone receives the helper data copied from the old
     * one, so the stored id, profiles, cooldown stamps and mirrored stats survive.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        CompoundTag now = event.getEntity().getPersistentData();
        String id = old.getString(KEY);
        // An empty id means none was stored, so KEY is left absent rather than written as an empty
        // string.
        if (!id.isEmpty()) now.putString(KEY, id);
        if (old.getBoolean("HasChosenStarterHelper")) {
            now.putBoolean("HasChosenStarterHelper", true);
        }
        // Every later key is copied only when present, so a missing key stays missing instead of
        // becoming a zero or false value on the new player.
        if (old.contains(HELPERS_TAG))
            now.put(HELPERS_TAG, old.getCompound(HELPERS_TAG).copy());
        if (old.contains(ACTIVE_VARIANT_TAG))
            now.putInt(ACTIVE_VARIANT_TAG, old.getInt(ACTIVE_VARIANT_TAG));
        if (old.contains(SUMMONED_TAG))
            now.putBoolean(SUMMONED_TAG, old.getBoolean(SUMMONED_TAG));
        if (old.contains(LAST_SUMMON_TICK_TAG))
            now.putLong(LAST_SUMMON_TICK_TAG, old.getLong(LAST_SUMMON_TICK_TAG));
        if (old.contains(LAST_CHOOSE_TICK_TAG))
            now.putLong(LAST_CHOOSE_TICK_TAG, old.getLong(LAST_CHOOSE_TICK_TAG));
        if (old.contains("BlightedHelperVariant"))
            now.putInt("BlightedHelperVariant", old.getInt("BlightedHelperVariant"));
        if (old.contains("BlightedHelperName"))
            now.putString("BlightedHelperName", old.getString("BlightedHelperName"));
        if (old.contains("BlightedHelperLevel"))
            now.putInt("BlightedHelperLevel", old.getInt("BlightedHelperLevel"));
        if (old.contains("BlightedHelperXp"))
            now.putInt("BlightedHelperXp", old.getInt("BlightedHelperXp"));
    }

    /**
     * Credits kill XP to at most one helper, only on the server and only for Enemy mobs or bosses.
     * Four sources are tried in order, stopping at the first that matches: the killer itself is a
     * helper; the killer is a player whose helper is alive, not downed and within 32 blocks; the
     * victim's last attacker is such a helper; the last attacker is a player with such a helper.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead == null || dead.level().isClientSide()) return;
        boolean rewardable = dead instanceof Enemy || HelperLeveling.isBoss(dead);
        if (!rewardable) return;

        DamageSource src = event.getSource();
        Entity sourceEntity = src != null ? src.getEntity() : null;
        // A helper that dealt the killing blow is credited without the alive, downed and distance
        // checks the later cases use.
        if (sourceEntity instanceof HelperEntity helper) {
            HelperLeveling.awardKillXp(helper, dead);
            return;
        }
        if (sourceEntity instanceof ServerPlayer player) {
            HelperEntity helper = find(player);
            if (helper != null && helper.isAlive() && !helper.isDowned()
                    && helper.distanceToSqr(dead) <= 1024.0D) {
                HelperLeveling.awardKillXp(helper, dead);
                return;
            }
        }
        // Reached when the damage source has no entity, or when its player's helper fails the
        // checks, so the victim's last attacker still decides the credit.
        if (dead.getLastHurtByMob() instanceof HelperEntity helper
                && helper.isAlive() && !helper.isDowned()
                && helper.distanceToSqr(dead) <= 1024.0D) {
            HelperLeveling.awardKillXp(helper, dead);
            return;
        }
        if (dead.getLastHurtByMob() instanceof ServerPlayer player) {
            HelperEntity helper = find(player);
            if (helper != null && helper.isAlive() && !helper.isDowned()
                    && helper.distanceToSqr(dead) <= 1024.0D) {
                HelperLeveling.awardKillXp(helper, dead);
            }
        }
    }

    /**
     * Only players with neither the starter flag nor a stored helper id get the selection screen.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        String id = player.getPersistentData().getString(KEY);
        boolean hasChosen = player.getPersistentData().getBoolean("HasChosenStarterHelper");

        if (!hasChosen && id.isEmpty()) {
            // The screen opens 25 ticks later, and the callback rechecks that the player is alive
            // and still connected because they may have left meanwhile.
            ServerScheduler.later(player.server, 25, () -> {
                if (player.isAlive() && player.connection != null) {
                    openStarterScreenForPlayer(player);
                }
            });
        }
    }

    /**
     * Saving on logout puts the helper's current entity tag, level and XP into its profile before
     * the player's data is stored.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            saveActiveHelper(player);
        }
    }

    /**
     * Missing and malformed ids both come back as null, so callers treat either as having no
     * helper.
     */
    private static UUID storedId(ServerPlayer player) {
        String raw = player.getPersistentData().getString(KEY);
        if (raw.isEmpty()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Every server level is searched because the helper may be in a different dimension from its
     * owner. Only a living HelperEntity counts; a UUID that resolves to another entity type or to
     * a dead helper yields null.
     */
    public static HelperEntity find(ServerPlayer player) {
        UUID id = storedId(player);
        if (id == null) return null;
        for (ServerLevel level : player.server.getAllLevels()) {
            if (level.getEntity(id) instanceof HelperEntity helper
                    && helper.isAlive()) {
                return helper;
            }
        }
        return null;
    }

    /**
     * Writes the helper into its variant's profile, reusing any existing compound so keys other
     * than those written here are kept.
     */
    public static void saveHelperState(ServerPlayer player, HelperEntity helper) {
        if (player == null || helper == null) return;
        int variantId = helper.getVariant().id;

        CompoundTag allHelpers = player.getPersistentData().getCompound(HELPERS_TAG);
        String variantKey = "variant_" + variantId;
        CompoundTag vData = allHelpers.contains(variantKey) ? allHelpers.getCompound(variantKey) : new CompoundTag();

        CompoundTag entityTag = helper.saveWithoutId(new CompoundTag());
        // Without the UUID, a later load keeps the UUID of the newly created entity instead of the
        // saved one's.
        entityTag.remove("UUID");

        vData.put("entityTag", entityTag);
        vData.putInt("variant", variantId);
        vData.putInt("level", helper.getLevel());
        vData.putInt("xp", helper.getXp());

        // With no custom name a random variant name is chosen and stored, so the profile always
        // has a name.
        String currentName = helper.hasCustomName() ? helper.getCustomName().getString() : helper.getVariant().getRandomName();
        vData.putString("customName", currentName);
        vData.putBoolean("initialized", true);

        allHelpers.put(variantKey, vData);
        // The compound is put back so that a profile map created fresh by getCompound is attached
        // to the player's data.
        player.getPersistentData().put(HELPERS_TAG, allHelpers);
        
        // Sync active stats to global keys
        player.getPersistentData().putInt("BlightedHelperVariant", variantId);
        player.getPersistentData().putString("BlightedHelperName", currentName);
        player.getPersistentData().putInt("BlightedHelperLevel", helper.getLevel());
        player.getPersistentData().putInt("BlightedHelperXp", helper.getXp());
    }

    public static void saveActiveHelper(ServerPlayer player) {
        HelperEntity helper = find(player);
        if (helper != null && helper.isAlive()) {
            saveHelperState(player, helper);
        }
    }

    /**
     * Saves the live helper first so its profile shows current level and XP. The active variant
     * comes from the live helper, then from ACTIVE_VARIANT_TAG, then falls back to 0. A profile is
     * built for every HelperVariant, with unsaved variants shown as uninitialised at level 1 and 0
     * XP.
     */
    public static CompoundTag buildStarterSelectData(ServerPlayer player) {
        saveActiveHelper(player);
        CompoundTag out = new CompoundTag();
        HelperEntity active = find(player);
        out.putBoolean("isSummoned", active != null);
        int activeVar = 0;
        if (active != null) {
            activeVar = active.getVariant().id;
        } else if (player.getPersistentData().contains(ACTIVE_VARIANT_TAG)) {
            activeVar = player.getPersistentData().getInt(ACTIVE_VARIANT_TAG);
        }
        out.putInt("activeVariant", activeVar);

        CompoundTag allHelpers = player.getPersistentData().getCompound(HELPERS_TAG);
        CompoundTag profiles = new CompoundTag();

        for (HelperVariant v : HelperVariant.values()) {
            CompoundTag profile = new CompoundTag();
            String key = "variant_" + v.id;
            if (allHelpers.contains(key)) {
                CompoundTag saved = allHelpers.getCompound(key);
                profile.putBoolean("initialized", saved.getBoolean("initialized"));
                // A stored level of 0 or a missing level is shown as 1.
                profile.putInt("level", Math.max(1, saved.getInt("level")));
                profile.putInt("xp", saved.getInt("xp"));
                String name = saved.getString("customName");
                // A blank stored name is replaced by a random variant name in what the client
                // receives; the stored profile is not changed.
                profile.putString("name", name == null || name.isBlank() ? v.getRandomName() : name);
            } else {
                profile.putBoolean("initialized", false);
                profile.putInt("level", 1);
                profile.putInt("xp", 0);
                profile.putString("name", v.getRandomName());
            }
            profiles.put(key, profile);
        }
        out.put("profiles", profiles);
        
        out.putLong("summonCooldownRemaining", getSummonCooldownRemainingTicks(player));
        out.putLong("chooseCooldownRemaining", getChooseCooldownRemainingTicks(player));
        out.putBoolean("hasChosenStarter", player.getPersistentData().getBoolean("HasChosenStarterHelper"));
        return out;
    }

    /**
     * Remaining ticks are the cooldown minus the time since the stamp: stamped at game time 1000,
     * now 1030, elapsed 30, so 70 ticks remain.
     */
    public static long getSummonCooldownRemainingTicks(ServerPlayer player) {
        if (player == null || player.serverLevel() == null) return 0L;
        if (!player.getPersistentData().contains(LAST_SUMMON_TICK_TAG)) return 0L;
        long last = player.getPersistentData().getLong(LAST_SUMMON_TICK_TAG);
        long elapsed = player.serverLevel().getGameTime() - last;
        // A stamp later than the current game time gives negative elapsed and counts as expired,
        // so the result never exceeds the cooldown.
        if (elapsed < 0L || elapsed >= SUMMON_COOLDOWN_TICKS) return 0L;
        return SUMMON_COOLDOWN_TICKS - elapsed;
    }

    public static boolean isSummonOnCooldown(ServerPlayer player) {
        return getSummonCooldownRemainingTicks(player) > 0L;
    }

    public static void applySummonCooldown(ServerPlayer player) {
        if (player == null || player.serverLevel() == null) return;
        long now = player.serverLevel().getGameTime();
        player.getPersistentData().putLong(LAST_SUMMON_TICK_TAG, now);
        // Besides the stamp, an item cooldown is set on the Dream Charm, which the client can
        // show.
        player.getCooldowns().addCooldown(HelperItems.DREAM_CHARM.get(), SUMMON_COOLDOWN_TICKS);
    }

    public static long getChooseCooldownRemainingTicks(ServerPlayer player) {
        if (player == null || player.serverLevel() == null) return 0L;
        // Before the first starter is chosen this always returns 0, even if a stamp exists.
        if (!player.getPersistentData().getBoolean("HasChosenStarterHelper")) return 0L;
        if (!player.getPersistentData().contains(LAST_CHOOSE_TICK_TAG)) return 0L;
        long last = player.getPersistentData().getLong(LAST_CHOOSE_TICK_TAG);
        long elapsed = player.serverLevel().getGameTime() - last;
        if (elapsed < 0L || elapsed >= CHOOSE_COOLDOWN_TICKS) return 0L;
        return CHOOSE_COOLDOWN_TICKS - elapsed;
    }

    public static boolean isChooseOnCooldown(ServerPlayer player) {
        return getChooseCooldownRemainingTicks(player) > 0L;
    }

    public static void applyChooseCooldown(ServerPlayer player) {
        if (player == null || player.serverLevel() == null) return;
        long now = player.serverLevel().getGameTime();
        player.getPersistentData().putLong(LAST_CHOOSE_TICK_TAG, now);
    }

    /**
     * Clears both stamps and the charm's item cooldown, so the next summon and choice are allowed
     * at once.
     */
    public static void resetAllCooldowns(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().remove(LAST_SUMMON_TICK_TAG);
        player.getPersistentData().remove(LAST_CHOOSE_TICK_TAG);
        player.getCooldowns().removeCooldown(HelperItems.DREAM_CHARM.get());
    }

    public static void openStarterScreenForPlayer(ServerPlayer player) {
        // The payload carries a freshly built snapshot, so each opening shows current profiles and
        // cooldowns.
        PacketDistributor.sendToPlayer(player, new HelperPayloads.OpenStarterSelect(buildStarterSelectData(player)));
    }

    /**
     * Checks the choose cooldown only after a starter has been chosen, then the summon cooldown,
     * and only then summons and stamps both cooldowns.
     */
    public static boolean chooseStarter(ServerPlayer player, int variantId, String customName) {
        if (player.getPersistentData().getBoolean("HasChosenStarterHelper")) {
            long chooseRemaining = getChooseCooldownRemainingTicks(player);
            if (chooseRemaining > 0L) {
                // (ticks + 19) / 20 rounds up to whole seconds: 21 ticks shows 2s, 20 ticks shows
                // 1s.
                player.displayClientMessage(Component.literal("§c✦ Companion selection is on cooldown (" + ((chooseRemaining + 19L) / 20L) + "s remaining).").withStyle(ChatFormatting.RED), true);
                player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8F, 1.0F);
                return false;
            }
        }
        long remaining = getSummonCooldownRemainingTicks(player);
        if (remaining > 0L) {
            player.displayClientMessage(Component.literal("§c✦ Companion summon is on cooldown (" + ((remaining + 19L) / 20L) + "s remaining).").withStyle(ChatFormatting.RED), true);
            player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8F, 1.0F);
            return false;
        }
        summonVariant(player, variantId, customName);
        applyChooseCooldown(player);
        applySummonCooldown(player);
        return true;
    }

    /**
     * Summons the given variant, replacing any live helper after saving its state, so one helper
     * at a time stays recorded for the player. A variant with a saved entity tag is reloaded with
     * the given name winning over the saved one. Otherwise a fresh level-1 helper is built, named
     * from the given name, then the saved name, then a random one.
     */
    public static void summonVariant(ServerPlayer player, int variantId, String customName) {
        if (!HelperConfig.enabled()) return;
        // The starter flag is set before anything can fail below, so the login screen is not
        // offered again.
        player.getPersistentData().putBoolean("HasChosenStarterHelper", true);
        HelperEntity existing = find(player);
        if (existing != null) {
            saveHelperState(player, existing);
            existing.discard();
        }
        resetClientVoice(player);
        ServerLevel level = player.serverLevel();
        HelperEntity helper = HelperEntities.HELPER.get().create(level);
        if (helper == null) return;

        CompoundTag allHelpers = player.getPersistentData().getCompound(HELPERS_TAG);
        String key = "variant_" + variantId;
        HelperVariant v = HelperVariant.byId(variantId);

        if (allHelpers.contains(key) && allHelpers.getCompound(key).contains("entityTag")) {
            CompoundTag vData = allHelpers.getCompound(key);
            // The saved tag has no UUID, so the loaded helper keeps the UUID it got on creation;
            // owner and variant are set after loading so they override the tag.
            helper.load(vData.getCompound("entityTag"));
            helper.setOwnerId(player.getUUID());
            helper.setVariant(v);
            
            if (customName != null && !customName.isBlank()) {
                helper.setCustomName(Component.literal(customName.trim()));
                // A new name is also written into the profile; the saveHelperState call below
                // stores it too.
                vData.putString("customName", customName.trim());
            } else if (vData.contains("customName")) {
                helper.setCustomName(Component.literal(vData.getString("customName")));
            }
            helper.applyLevelAttributes();
        } else {
            helper.setOwnerId(player.getUUID());
            helper.setVariant(v);
            String sVar;
            if (customName != null && !customName.isBlank()) {
                sVar = customName.trim();
            } else if (allHelpers.contains(key) && allHelpers.getCompound(key).contains("customName")) {
                sVar = allHelpers.getCompound(key).getString("customName");
            } else {
                sVar = v.getRandomName();
            }
            helper.setCustomName(Component.literal(sVar));
            helper.setLevel(1);
            helper.setXp(0);
            
            // Fresh helpers start without any spell levels
            helper.setFireSpellLevel(0);
            helper.setHolySpellLevel(0);
            helper.setJesterSpellLevel(0);
            helper.applyLevelAttributes();
            helper.equipStartingGear();
            // Health is set after applyLevelAttributes so it matches the level-1 maximum.
            helper.setHealth(helper.getMaxHealth());
        }

        // The helper is not in the level yet, so teleportNear positions it with moveTo, searching
        // around the player from this starting point.
        helper.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
        teleportNear(helper, player);
        // The new UUID is recorded before the entity is added, so find and maintain treat this
        // helper as the owner's one.
        player.getPersistentData().putString(KEY, helper.getUUID().toString());
        player.getPersistentData().putInt(ACTIVE_VARIANT_TAG, variantId);
        player.getPersistentData().putBoolean(SUMMONED_TAG, true);
        level.addFreshEntity(helper);
        helper.teleportTo(helper.getX(), helper.getY(), helper.getZ());
        // Saving right away gives the profile an entity tag, so the next summon of this variant
        // takes the reload branch.
        saveHelperState(player, helper);
        ensureDreamCharm(player);

        // Summon effects and feedback
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, helper.getX(), helper.getY() + 0.8D, helper.getZ(), 28, 0.4D, 0.6D, 0.4D, 0.1D);
        level.sendParticles(ParticleTypes.PORTAL, helper.getX(), helper.getY() + 0.5D, helper.getZ(), 22, 0.3D, 0.5D, 0.3D, 0.05D);
        level.playSound(null, helper.getX(), helper.getY(), helper.getZ(), SoundEvents.ILLUSIONER_PREPARE_MIRROR, SoundSource.PLAYERS, 1.0F, 1.1F);

        player.displayClientMessage(Component.literal("✦ You have summoned " + (helper.hasCustomName() ? helper.getCustomName().getString() : v.title) + " (" + v.title + ", Lv " + helper.getLevel() + ")!").withStyle(ChatFormatting.GOLD), true);
    }

    /**
     * Needs a live helper and shares the summon cooldown. State is saved before the helper is
     * discarded, and KEY is removed so find returns null afterwards while ACTIVE_VARIANT_TAG keeps
     * the variant for the next summon.
     */
    public static boolean unsummon(ServerPlayer player) {
        HelperEntity helper = find(player);
        if (helper == null) {
            player.displayClientMessage(Component.literal("§7No companion is currently summoned."), true);
            return false;
        }
        long remaining = getSummonCooldownRemainingTicks(player);
        if (remaining > 0L) {
            player.displayClientMessage(Component.literal("§c✦ Companion unsummon is on cooldown (" + ((remaining + 19L) / 20L) + "s remaining).").withStyle(ChatFormatting.RED), true);
            player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8F, 1.0F);
            return false;
        }
        saveHelperState(player, helper);
        String name = helper.hasCustomName() ? helper.getCustomName().getString() : helper.getVariant().title;
        
        // Unsummon effects and feedback
        if (helper.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL, helper.getX(), helper.getY() + 0.8D, helper.getZ(), 30, 0.4D, 0.6D, 0.4D, 0.08D);
            sl.sendParticles(ParticleTypes.WITCH, helper.getX(), helper.getY() + 0.5D, helper.getZ(), 16, 0.3D, 0.4D, 0.3D, 0.05D);
            sl.playSound(null, helper.getX(), helper.getY(), helper.getZ(), SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 1.0F, 1.2F);
        }

        player.getPersistentData().remove(KEY);
        player.getPersistentData().putBoolean(SUMMONED_TAG, false);
        resetClientVoice(player);
        HelperIronsCompat.dismissAllSummons(helper);
        helper.discard();
        player.displayClientMessage(Component.literal("✦ " + name + " has returned to the Dream Charm.").withStyle(ChatFormatting.AQUA), true);
        applySummonCooldown(player);
        return true;
    }

    /**
     * The cooldown is checked before anything else, so calling an existing helper over is limited
     * just like summoning a new one. A live helper is moved to the player; otherwise the last
     * active variant, or variant 0, is summoned with its saved name.
     */
    public static boolean summon(ServerPlayer player) {
        long remaining = getSummonCooldownRemainingTicks(player);
        if (remaining > 0L) {
            player.displayClientMessage(Component.literal("§c✦ Companion summon is on cooldown (" + ((remaining + 19L) / 20L) + "s remaining).").withStyle(ChatFormatting.RED), true);
            player.playNotifySound(SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8F, 1.0F);
            return false;
        }
        HelperEntity helper = find(player);
        if (helper != null) {
            // relocate may return a new entity when the helper was in another level, so the
            // returned one is used from here on.
            helper = relocate(helper, player);
            helper.standUp();
            player.displayClientMessage(Component.literal("✦ Called " + (helper.hasCustomName() ? helper.getCustomName().getString() : helper.getVariant().title) + " to your side.").withStyle(ChatFormatting.GOLD), true);
            applySummonCooldown(player);
            return true;
        }
        int last = player.getPersistentData().contains(ACTIVE_VARIANT_TAG) ? player.getPersistentData().getInt(ACTIVE_VARIANT_TAG) : 0;
        summonVariant(player, last, null);
        applySummonCooldown(player);
        return true;
    }

    public static String summonOrRecall(ServerPlayer player) {
        // summon returns false only while the cooldown runs, and then null is returned instead of
        // the message key.
        return summon(player) ? "message.blighted_helper.helper_summoned" : null;
    }

    /**
     * Any failure while sending is swallowed, so it cannot abort the summon or teleport that
     * called it.
     */
    private static void resetClientVoice(ServerPlayer player) {
        if (player == null) return;
        try {
            PacketDistributor.sendToPlayer(player, new HelperPayloads.VoiceReset());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only the main inventory list is searched; when no charm is there and the inventory is full,
     * the new charm is dropped at the player.
     */
    public static void ensureDreamCharm(ServerPlayer player) {
        boolean hasCharm = false;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() instanceof DreamCharmItem) {
                hasCharm = true;
                break;
            }
        }
        if (!hasCharm) {
            ItemStack charm = new ItemStack(HelperItems.DREAM_CHARM.get());
            if (!player.getInventory().add(charm)) player.drop(charm, false);
        }
    }

    /**
     * In the same level the helper is moved near the player and returned as-is. Across levels it
     * is saved without UUID, discarded and recreated from that tag in the player's level, and KEY
     * is pointed at the replacement, so callers must use the returned entity.
     */
    public static HelperEntity relocate(HelperEntity helper, ServerPlayer player) {
        if (helper.level() == player.level()) {
            teleportNear(helper, player);
            return helper;
        }
        CompoundTag data = helper.saveWithoutId(new CompoundTag());
        data.remove("UUID");
        helper.discard();
        resetClientVoice(player);
        ServerLevel level = player.serverLevel();
        HelperEntity replacement = HelperEntities.HELPER.get().create(level);
        if (replacement == null) return helper;
        replacement.load(data);
        replacement.setOwnerId(player.getUUID());
        replacement.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
        teleportNear(replacement, player);
        player.getPersistentData().putString(KEY, replacement.getUUID().toString());
        level.addFreshEntity(replacement);
        replacement.teleportTo(replacement.getX(), replacement.getY(), replacement.getZ());
        return replacement;
    }

    /**
     * Places the helper on the centre of the given block, so a target of (10, 64, -3) lands at
     * (10.5, 64, -2.5). Across levels the helper is recreated there as in relocate, and the owner,
     * if online, gets the new UUID stored.
     */
    public static boolean teleportTo(HelperEntity helper, ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        if (helper.level() == level) {
            helper.teleportTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
            helper.getNavigation().stop();
            helper.setDeltaMovement(0, 0, 0);
            helper.fallDistance = 0;
            return true;
        }

        // The owner id is read before discard and set again after load, so the replacement stays
        // bound to the same owner.
        UUID ownerId = helper.getOwnerId();
        CompoundTag data = helper.saveWithoutId(new CompoundTag());
        data.remove("UUID");
        helper.discard();

        HelperEntity replacement = HelperEntities.HELPER.get().create(level);
        if (replacement == null) return false;

        replacement.load(data);
        replacement.setOwnerId(ownerId);
        replacement.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, replacement.getYRot(), 0);
        replacement.setDeltaMovement(0, 0, 0);
        replacement.fallDistance = 0;
        level.addFreshEntity(replacement);
        replacement.teleportTo(replacement.getX(), replacement.getY(), replacement.getZ());

        ServerPlayer owner = replacement.getOwner();
        if (owner != null) {
            owner.getPersistentData().putString(KEY, replacement.getUUID().toString());
        }
        resetClientVoice(owner);
        return true;
    }

    /**
     * The order of checks matters. A helper whose UUID differs from the stored one is discarded,
     * so only the recorded helper survives; with nothing stored, this helper is adopted. A helper
     * stuck in a wall is moved out before any stance check, so even a STAY helper is freed. A
     * roaming helper in the owner's level is left alone, and STAY stops everything else. Then come
     * cross-level relocation, the distance limit and stuck detection.
     */
    static void maintain(HelperEntity helper) {
        ServerPlayer owner = helper.getOwner();
        if (owner == null) return;
        UUID stored = storedId(owner);
        if (stored != null && !stored.equals(helper.getUUID())) {
            helper.discard();
            return;
        }
        if (stored == null)
            owner.getPersistentData().putString(KEY, helper.getUUID().toString());

        if (helper.isInWall() && helper.level() == owner.level()) {
            teleportNear(helper, owner);
            return;
        }
        if (helper.agent().isRoaming() && helper.level() == owner.level()) {
            helper.stuckSeconds = 0;
            return;
        }
        if (helper.getStance() == HelperEntity.Stance.STAY) return;
        if (helper.level() != owner.level()) {
            relocate(helper, owner);
            return;
        }
        double limit = HelperConfig.teleportDistance();
        // The distance is compared squared: with a limit of 20, a helper 21 blocks away (441 >
        // 400) is moved back.
        if (helper.distanceToSqr(owner) > limit * limit) {
            teleportNear(helper, owner);
            return;
        }

        // Idle means no target, more than 7 blocks from the owner (49 is 7 squared) and the owner
        // standing on the ground.
        boolean idle = helper.getTarget() == null && helper.distanceToSqr(owner) > 49D && owner.onGround();
        double moved = Math.sqrt(helper.distanceToSqr(helper.stuckX, helper.stuckY, helper.stuckZ));
        // The position is recorded on every pass, so the next pass measures movement over one
        // interval only.
        helper.stuckX = helper.getX();
        helper.stuckY = helper.getY();
        helper.stuckZ = helper.getZ();
        if (!idle || moved > 1.0D) {
            helper.stuckSeconds = 0;
            return;
        }
        // An unreachable owner counts double towards the stuck timer
        boolean noPath = helper.getNavigation().isDone() && helper.getNavigation().createPath(owner, 1) == null;
        // With a path the counter reaches 3 on the third idle pass without movement; with no path
        // it goes 2 then 4, so the helper is moved on the second pass.
        helper.stuckSeconds += noPath ? 2 : 1;
        if (helper.stuckSeconds >= 3) {
            helper.stuckSeconds = 0;
            teleportNear(helper, owner);
        }
    }

    /**
     * Cancels a hit only when the projectile was fired by a helper and struck its owner or the
     * helper itself; block hits and other entities are untouched.
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile().getOwner() instanceof HelperEntity helper)) return;
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)) return;
        if (helper.isOwner(hit.getEntity() instanceof LivingEntity entity ? entity : null)
                || hit.getEntity() == helper) {
            event.setCanceled(true);
        }
    }

    /**
     * Moves the helper next to its owner when both share a level; otherwise it goes to the level's
     * shared spawn, one block up and centred on the block.
     */
    static void rescue(HelperEntity helper) {
        ServerPlayer owner = helper.getOwner();
        if (owner != null && owner.level() == helper.level()) {
            teleportNear(helper, owner);
        } else if (helper.level() instanceof ServerLevel level) {
            var spawn = level.getSharedSpawnPos();
            helper.moveTo(spawn.getX() + 0.5D, spawn.getY() + 1.0D, spawn.getZ() + 0.5D);
        }
        // Clearing fall distance and velocity keeps fall damage or momentum from before the move
        // from being applied after it.
        helper.fallDistance = 0;
        helper.setDeltaMovement(0, 0, 0);
    }

    /**
     * Tries up to 24 random columns within 3 blocks on x and z, skipping the anchor's own column.
     * Each column is scanned from 2 above the anchor down to 3 below, so the highest spot is taken
     * that has solid ground, open body and head blocks, and room for the moved bounding box. If
     * none is found, the helper goes to the anchor's exact position.
     */
    static void teleportNear(HelperEntity helper, Entity anchor) {
        RandomSource random = helper.getRandom();
        BlockPos base = anchor.blockPosition();
        double outX = anchor.getX(), outY = anchor.getY(), outZ = anchor.getZ();
        boolean found = false;
        for (int i = 0; i < 24; i++) {
            int x = random.nextInt(7) - 3;
            int z = random.nextInt(7) - 3;
            if (x == 0 && z == 0) continue;
            for (int y = 2; y >= -3; y--) {
                BlockPos below = base.offset(x, y - 1, z);
                BlockPos body = base.offset(x, y, z);
                BlockPos head = body.above();
                if (helper.level().getBlockState(below).blocksMotion()
                        && !helper.level().getBlockState(body).blocksMotion()
                        && !helper.level().getBlockState(head).blocksMotion()) {
                    double tx = body.getX() + 0.5D;
                    double ty = body.getY();
                    double tz = body.getZ() + 0.5D;
                    if (helper.level().noCollision(helper,
                            helper.getBoundingBox().move(tx - helper.getX(), ty - helper.getY(), tz - helper.getZ()))) {
                        outX = tx;
                        outY = ty;
                        outZ = tz;
                        found = true;
                        break;
                    }
                }
            }
            if (found) break;
        }
        // An entity not yet added to a level is placed with moveTo, as summonVariant needs; one
        // already in a level is moved with teleportTo.
        if (helper.isAddedToLevel()) {
            helper.teleportTo(outX, outY, outZ);
        } else {
            helper.moveTo(outX, outY, outZ, helper.getYRot(), helper.getXRot());
        }
        // Navigation is stopped so the helper does not keep walking towards a target set before
        // the move.
        helper.getNavigation().stop();
        helper.setDeltaMovement(0, 0, 0);
        helper.fallDistance = 0;
    }
}
