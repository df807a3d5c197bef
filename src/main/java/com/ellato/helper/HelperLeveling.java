/*
 * Defines the helper's growth, with XP cost, max health, scale and attack damage each as a
 * function of level, and XP rewards for kills, where bosses pay more. awardKillXp tags the victim
 * so it pays out once, then calls addExperience. addExperience rolls XP through as many levels as
 * it covers. onLevelUp then reapplies attributes, heals the health gained, raises variant spell
 * levels, mirrors progress onto the owner, and plays effects and chat messages.
 */
package com.ellato.helper;

import java.util.Locale;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.neoforged.neoforge.common.Tags;

public final class HelperLeveling {
    public static final int MAX_LEVEL = 50;

    private HelperLeveling() {
    }

    /**
     * For example, level 1 needs 75, level 5 needs 75 + 140 + 60 = 275, and level 10 needs 75 +
     * 315 + 120 = 510. Each multiple of 5 adds another 60. Returns 0 at the cap.
     */
    public static int getXpForNextLevel(int level) {
        if (level >= MAX_LEVEL) {
            return 0;
        }
        return 75 + ((level - 1) * 35) + ((level / 5) * 60);
    }

    public static float getMaxHealth(int level) {
        if (level <= 1) return 10.0F;
        // One HP per level plus one per five levels, capped at 40. Level 5 gives 10 + 4 + 1 = 15,
        // level 25 gives 39, and levels 26 to 30 all give 40. From level 31, each level adds 1,
        // reaching 60 at level 50.
        if (level <= 30) return Math.min(40.0F, 10.0F + (level - 1) + (level / 5));
        return Math.min(60.0F, 40.0F + (level - 30));
    }

    public static float getScale(int level) {
        if (level <= 1) return 0.75F;

        // Full size from level 25
        if (level >= 25) return 1.0F;

        // 5-level steps from 0.75 to 0.95
        if (level < 5) return 0.75F;
        // Levels 2 to 4 stay at 0.75, then steps of 0.05 every five levels up to 0.95 for levels
        // 20 to 24.
        if (level < 10) return 0.80F;
        if (level < 15) return 0.85F;
        if (level < 20) return 0.90F;
        return 0.95F;
    }

    public static float getAttackDamage(int level) {
        if (level <= 1) return 1.5F;
        // Grows 0.155 per level to about 6.0 at level 30, then 0.2 per level from 6.0, reaching
        // the 10 cap at level 50.
        if (level <= 30) return 1.5F + ((level - 1) * 0.155F);
        return Math.min(10.0F, 6.0F + ((level - 30) * 0.20F));
    }

    public static boolean isBoss(LivingEntity target) {
        if (target == null) return false;
        // A target counts as a boss if its type has the bosses tag, if it has at least 100 max
        // health, or if it carries either persistent-data key.
        if (target.getType().is(Tags.EntityTypes.BOSSES)) return true;
        if (target.getMaxHealth() >= 100.0f) return true;
        
        CompoundTag tag = target.getPersistentData();
        if (tag.contains("apoth.boss") || tag.contains("boss")) return true;
        
        return target instanceof WitherBoss || target instanceof EnderDragon;
    }

    public static int getKillXpReward(LivingEntity killed) {
        if (killed == null) return 0;
        if (isBoss(killed)) {
            // Bosses pay 1.5× max health with a floor of 300, so a 400 HP boss gives 600. Other
            // mobs pay 0.75× with a floor of 15, so a 20 HP mob gives 15 and a 60 HP mob gives 45.
            // The cast truncates fractions.
            return Math.max(300, (int) (killed.getMaxHealth() * 1.5F));
        }
        // Other mobs scale with their health
        return Math.max(15, (int) (killed.getMaxHealth() * 0.75F));
    }

    public static void awardKillXp(HelperEntity helper, LivingEntity killed) {
        if (helper == null || killed == null || helper.level().isClientSide) return;
        
        // Award XP only once per killed entity
        if (killed.getPersistentData().getBoolean("HelperXpAwarded")) return;
        // The flag is set before the reward is computed, so any later call for the same victim
        // returns at once.
        killed.getPersistentData().putBoolean("HelperXpAwarded", true);

        int xp = getKillXpReward(killed);
        if (xp <= 0) return;

        addExperience(helper, xp, isBoss(killed));
    }

    public static void addExperience(HelperEntity helper, int amount, boolean isBossKill) {
        if (helper == null || helper.level().isClientSide) return;
        if (helper.getLevel() >= MAX_LEVEL) return;

        // Rolls XP over through levels. Starting at level 1 with 0 XP, gaining 200 spends 75 to
        // reach level 2, then 110 to reach level 3. The 15 left is short of the 145 needed next,
        // so the helper ends at level 3 with 15 XP.
        int currentXp = helper.getXp() + amount;
        int currentLevel = helper.getLevel();
        boolean leveledUp = false;
        boolean milestoneReached = false;

        while (currentLevel < MAX_LEVEL) {
            int req = getXpForNextLevel(currentLevel);
            if (currentXp >= req) {
                currentXp -= req;
                currentLevel++;
                leveledUp = true;
                // Set if any level crossed is a multiple of 5, even when several levels are gained
                // at once.
                if (currentLevel % 5 == 0) milestoneReached = true;
            } else {
                break;
            }
        }

        if (currentLevel >= MAX_LEVEL) {
            // XP is cleared at the cap. addExperience returns early at MAX_LEVEL, so no more is
            // gathered.
            currentXp = 0;
        }

        // Stored even without a level-up, so partial progress is kept.
        helper.setXp(currentXp);
        if (leveledUp) {
            // Read before setLevel so onLevelUp receives the level from before the gain.
            int oldLevel = helper.getLevel();
            helper.setLevel(currentLevel);
            onLevelUp(helper, oldLevel, currentLevel, milestoneReached);
        }
    }

    public static void onLevelUp(HelperEntity helper, int oldLevel, int newLevel, boolean isMilestone) {
        // Max health is read before and after applying the level attributes, and the helper is
        // healed by the gain. Missing health stays the same instead of the new max being left
        // unfilled.
        float oldMaxHealth = (float) helper.getAttributeValue(Attributes.MAX_HEALTH);
        helper.applyLevelAttributes();
        float newMaxHealth = (float) helper.getAttributeValue(Attributes.MAX_HEALTH);

        float diff = newMaxHealth - oldMaxHealth;
        if (diff > 0) {
            helper.heal(diff);
        }
        
        // Raise the variant's spell level along with the helper level
        if (helper.getVariant() == HelperVariant.DEMON) {
            // Spell level is 1 plus one per ten levels, for example 2 at level 10 and 6 at level
            // 50. It is only ever raised, never lowered.
            int targetLvl = 1 + (newLevel / 10);
            if (helper.getFireSpellLevel() < targetLvl) helper.setFireSpellLevel(targetLvl);
        } else if (helper.getVariant() == HelperVariant.ANGEL) {
            int targetLvl = 1 + (newLevel / 10);
            if (helper.getHolySpellLevel() < targetLvl) helper.setHolySpellLevel(targetLvl);
        }

        ServerPlayer owner = helper.getOwner();
        if (owner != null) {
            // Level and XP are mirrored into the owner's persistent data under fixed keys.
            owner.getPersistentData().putInt("BlightedHelperLevel", newLevel);
            owner.getPersistentData().putInt("BlightedHelperXp", helper.getXp());
        }
        
        // Particles and sounds are sent from the server to nearby clients. Milestones get the
        // larger totem, flash and end-rod display.
        if (helper.level() instanceof ServerLevel slevel) {
            double ex = helper.getX();
            double ey = helper.getY(0.5D);
            double ez = helper.getZ();
            if (isMilestone) {
                slevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, ex, ey, ez, 35, 0.4D, 0.6D, 0.4D, 0.15D);
                slevel.sendParticles(ParticleTypes.FLASH, ex, ey + 0.3D, ez, 2, 0.1D, 0.1D, 0.1D, 0.0D);
                slevel.sendParticles(ParticleTypes.END_ROD, ex, ey, ez, 20, 0.3D, 0.5D, 0.3D, 0.08D);
                slevel.playSound(null, ex, ey, ez, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1.0F, 1.0F);
                slevel.playSound(null, ex, ey, ez, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 0.9F);
            } else {
                slevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, ex, ey, ez, 16, 0.3D, 0.4D, 0.3D, 0.05D);
                slevel.sendParticles(ParticleTypes.ENCHANT, ex, ey, ez, 25, 0.3D, 0.5D, 0.3D, 0.1D);
                slevel.playSound(null, ex, ey, ez, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.85F, 1.2F);
            }
        }

        if (owner != null) {
            HelperManager.saveHelperState(owner, helper);
            
            String hName = helper.getName().getString();
            float currentHp = helper.getMaxHealth();
            float currentDmg = (float) helper.getAttributeValue(Attributes.ATTACK_DAMAGE);

            if (isMilestone) {
                // The stats line goes to the action bar (overlay true) and the quote goes to chat.
                // Milestones always get a quote; ordinary level-ups get a random one 40% of the
                // time.
                owner.displayClientMessage(Component.literal("§6§l★ GROWTH SPURT! ★ §e" + hName + " reached Level " + newLevel + "! §7(❤ " + Math.round(currentHp) + " HP, ⚔ " + String.format(Locale.ROOT, "%.1f", currentDmg) + " ATK)"), true);
                String quote = getMilestoneQuote(newLevel);
                owner.displayClientMessage(Component.literal("§e<" + hName + "> §f" + quote), false);
            } else {
                owner.displayClientMessage(Component.literal("§a§l✦ Level Up! ✦ §e" + hName + " reached Level " + newLevel + " §7(❤ " + Math.round(currentHp) + " HP, ⚔ " + String.format(Locale.ROOT, "%.1f", currentDmg) + " ATK)"), true);
                if (helper.getRandom().nextFloat() < 0.4F) {
                    String[] quotes = {
                        "Level up! That felt good!",
                        "Getting stronger every battle!",
                        "We're growing unstoppable together!",
                        "Those monsters never stood a chance!"
                    };
                    owner.displayClientMessage(Component.literal("§e<" + hName + "> §f" + quotes[helper.getRandom().nextInt(quotes.length)]), false);
                }
            }
        }
    }

    private static String getMilestoneQuote(int level) {
        // Each multiple of 5 up to 50 has its own line. Any other level gets the default line.
        return switch (level) {
            case 5 -> "I feel so much stronger! Look, I'm getting bigger too!";
            case 10 -> "Halfway to full size! Keep those monsters coming, partner!";
            case 15 -> "We make an awesome team! I'll always have your back!";
            case 20 -> "Feel that power? I'm almost as tall as you now!";
            case 25 -> "Nothing in this realm can stand in our path!";
            case 30 -> "I've reached my full size, but my power keeps growing. Keep pushing me, partner!";
            case 35 -> "Every battle is sharpening me. I can feel the dragonfire getting hotter!";
            case 40 -> "Forty levels. Most mortals would have broken by now. You made me unstoppable.";
            case 45 -> "There is almost nothing left that can threaten us. Almost. I'm still watching your back.";
            case 50 -> "Level fifty. I've become everything I was meant to be, and it's all because of you, partner.";
            default -> "Growing bigger and stronger! Watch out, monsters!";
        };
    }
}
