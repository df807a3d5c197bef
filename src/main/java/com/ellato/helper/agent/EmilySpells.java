/*
 * Chooses and casts a helper's spells along two paths. The automatic path, castBestGetCooldown,
 * works in a fixed order: a holy heal for a hurt owner or self, then an innate attack on her
 * target, then a spell from her equipped book, and it returns the cooldown ticks. The command path
 * is SpellTask: it casts once when it starts, and it blocks repeat orders through the static
 * READY_AT map, which holds a ready game time for each helper UUID. Both paths reach Iron's spells
 * through castSpellGetCooldown, which scales each cooldown by the variant's stat in
 * getCooldownMultiplier.
 */
package com.ellato.helper.agent;

import com.ellato.helper.HelperCurioCompat;
import com.ellato.helper.HelperEntity;
import com.ellato.helper.HelperStats;
import com.ellato.helper.client.SpellSchool;
import com.ellato.helper.magic.HelperIronsCompat;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Picks and casts Emily's spells: her innate fire, holy and jester levels first, then the spells
 * bound in her equipped spell book.
 */
public final class EmilySpells {

    /** Game time at which a commanded spell is ready again, per helper. */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();

    private EmilySpells() {
    }

    /**
     * One cast for the SpellCasting goal: a heal when the owner or she is hurt, else an attack on
     * her target. Returns the ticks until the next cast, or 0 when nothing was cast.
     */
    public static int castBestGetCooldown(HelperEntity helper) {
        // A level of 0 means she has not learned that innate school.
        int fire = helper.getFireSpellLevel();
        int holy = helper.getHolySpellLevel();
        int jester = helper.getJesterSpellLevel();
        LivingEntity hurt = hurtAlly(helper);
        // A heal comes before any attack. When she is hurt but has no holy level, the case falls
        // through to the book heal below.
        if (hurt != null && holy > 0) {
            return heal(helper, hurt, holy);
        }
        LivingEntity target = helper.getTarget();
        // A dead, ignored or owner target is dropped, so no attack is aimed at her owner; a hurt
        // ally can still get a book heal with no target.
        if (target == null || !target.isAlive() || helper.isTargetIgnored(target) || helper.isOwner(target)) {
            target = null;
        }
        if (target != null) {
            // The stronger innate school leads; fire wins a tie.
            if (fire > 0 && fire >= holy) return fire(helper, target, fire);
            if (holy > 0) return smite(helper, target, holy);
            if (jester > 0) {
                // The trickster slows what she fights.
                int cast = castSpellGetCooldown(helper, "irons_spellbooks:slow", target, jester);
                // A slow that fails returns 0, and the order falls through to the book.
                if (cast > 0) return cast;
            }
        }
        // No innate spell fits, so cast from the book: a heal for the hurt, else anything at the target.
        SpellSlot slot = bookSpell(helper, hurt != null ? "heal" : null, hurt == null);
        if (slot == null) return 0;
        LivingEntity at = hurt != null ? hurt : target;
        // The heal goes to the hurt one and the attack goes to the target; with neither, nothing
        // is cast and 0 is returned.
        return at == null ? 0 : castSpellGetCooldown(helper, slot.getSpell().getSpellId(), at, slot.getLevel());
    }

    /**
     * The variant's cooldown stat scales every spell the same way: +0.2 gives 0.8 of the
     * cooldown, the Seraph's -0.5 gives her prayers 1.5 times as long.
     */
    public static float getCooldownMultiplier(HelperEntity helper, AbstractSpell spell, String kind) {
        // The 0.2 floor means a stat of 0.8 or more still leaves a fifth of the cooldown. Example:
        // a stat of 1.0 would give 0, and it is raised to 0.2.
        return Math.max(0.2F, 1.0F - HelperStats.of(helper.getVariant()).cooldown());
    }

    /**
     * Casts the Iron's spell with that id at the target; a heal is cast as the one being healed,
     * as castHeal does. Returns its cooldown, or 0 when unknown or not cast.
     */
    public static int castSpellGetCooldown(HelperEntity helper, String spellId, LivingEntity target, int level) {
        if (!HelperIronsCompat.isAvailable() || target == null || !target.isAlive()) return 0;
        try {
            AbstractSpell spell = SpellRegistry.getSpell(spellId);
            if (spell == null || spell == SpellRegistry.none()) return 0;
            // Whether a spell is a heal is judged only by "heal" in its id, which decides who
            // counts as the caster and which animation plays.
            boolean heal = spell.getSpellId().contains("heal");
            // She turns to the target first so that spells cast along her look go at it.
            helper.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            helper.getLookControl().setLookAt(target, 45.0F, 45.0F);
            // For a heal the healed entity is passed as the caster, so a heal on the caster lands
            // on that entity.
            spell.onCast(helper.level(), level, heal ? target : helper, CastSource.MOB, magicData(helper));
            SpellSchool school = heal ? SpellSchool.HOLY : SpellSchool.fromString(spellId);
            helper.triggerCastAnim(heal ? 3 : 2, 24, 0, school.id);
            int cd = spell.getSpellCooldown();
            // A spell that reports no cooldown gets 100 ticks, so a cast that succeeds never
            // returns 0, which callers read as "not cast".
            if (cd <= 0) cd = 100;
            // Example: 100 ticks with a cooldown stat of 0.2 gives round(100 * 0.8) = 80.
            return Math.round(cd * getCooldownMultiplier(helper, spell, heal ? "heal" : school.name));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * fire, heal and smite play their cast animation, then return the cooldown that
     * HelperIronsCompat gives for the innate cast.
     */
    private static int fire(HelperEntity helper, LivingEntity target, int level) {
        helper.triggerCastAnim(1, 16, 0, SpellSchool.FIRE.id);
        return HelperIronsCompat.castFire(helper, target, level);
    }

    private static int heal(HelperEntity helper, LivingEntity ally, int level) {
        helper.triggerCastAnim(3, 30, 0, SpellSchool.HOLY.id);
        return HelperIronsCompat.castHeal(helper, ally, level);
    }

    private static int smite(HelperEntity helper, LivingEntity target, int level) {
        helper.triggerCastAnim(2, 20, 0, SpellSchool.HOLY.id);
        return HelperIronsCompat.castSmite(helper, target, level);
    }

    /** The same thresholds as the SpellCasting goal: owner below 75% within 16 blocks, or she below 55%. */
    @Nullable
    private static LivingEntity hurtAlly(HelperEntity helper) {
        ServerPlayer owner = helper.getOwner();
        // 256 is 16 blocks squared. Example: an owner with 20 max health counts as hurt below 15.
        if (owner != null && owner.isAlive() && owner.getHealth() < owner.getMaxHealth() * 0.75F
                && helper.distanceToSqr(owner) <= 256.0D) return owner;
        // She counts as hurt below 55% of her own health, with no distance test.
        if (helper.getHealth() < helper.getMaxHealth() * 0.55F) return helper;
        return null;
    }

    /**
     * The first active spell of her book whose id or school contains the text (any when null);
     * with noHeals, heal spells are passed over.
     */
    @Nullable
    private static SpellSlot bookSpell(HelperEntity helper, @Nullable String text, boolean noHeals) {
        try {
            ItemStack book = HelperCurioCompat.getEquippedSpellBook(helper);
            if (book.isEmpty()) return null;
            ISpellContainer container = ISpellContainer.get(book);
            if (container == null) return null;
            for (SpellSlot slot : container.getActiveSpells()) {
                if (slot == null || slot.getSpell() == null || slot.getSpell() == SpellRegistry.none()) continue;
                String id = slot.getSpell().getSpellId();
                if (noHeals && id.contains("heal")) continue;
                // The text is matched against the spell id or the school's full id string, and the
                // first active slot that passes wins, in the container's order.
                if (text == null || id.contains(text) || slot.getSpell().getSchoolType().getId().toString().contains(text)) return slot;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static MagicData magicData(HelperEntity helper) {
        MagicData data = MagicData.getPlayerMagicData(helper);
        // A helper with no magic data gets a fresh MagicData for the cast, so onCast never
        // receives null.
        return data != null ? data : new MagicData();
    }

    /** {@code /hp spell <name>}: one cast of the named spell, then done. */
    public static class SpellTask implements EmilyTask {
        private final String subject;

        public SpellTask(String subject) {
            // The subject is trimmed and lower-cased once, and null becomes empty, so kindOf and
            // the book search compare plain lower-case text.
            this.subject = subject == null ? "" : subject.trim().toLowerCase(Locale.ROOT);
        }

        @Override public String name() { return "spell"; }
        @Override public String label() { return "casting " + subject; }
        @Override public boolean roaming() { return false; }
        @Override public boolean quietOnDone() { return true; }

        // The cast happens at once on the order: combat pauses a task's ticks, and an attack
        // spell needs her target.
        private Status result = Status.FAILED;

        @Override
        public void start(HelperEntity entity, EmilyAgent agent) {
            // The whole order is settled here, once; the agent is told through say.
            result = cast(entity, agent);
        }

        @Override
        public Status tick(HelperEntity entity, EmilyAgent agent) {
            // The same stored status is returned every tick, so the task ends on its first tick.
            return result;
        }

        private Status cast(HelperEntity entity, EmilyAgent agent) {
            if (!HelperCurioCompat.hasEquippedSpellBook(entity)) {
                agent.say("I need a spell book equipped before I can cast.", "worried");
                return Status.FAILED;
            }
            long now = entity.level().getGameTime();
            // A helper with no entry waits 0 ticks and is ready.
            long wait = READY_AT.getOrDefault(entity.getUUID(), 0L) - now;
            if (wait > 0) {
                // Adding 19 before dividing by 20 rounds ticks up to whole seconds: 21 ticks left
                // gives 2 seconds, 20 ticks gives 1.
                agent.say("I'm still gathering mana. Give me " + (wait + 19) / 20 + " more seconds.", "worried");
                return Status.FAILED;
            }
            String kind = kindOf(subject);
            boolean heal = kind.equals("heal");
            // A heal picks its own target; an attack uses her current target, and the test below
            // refuses herself or her owner.
            LivingEntity target = heal ? healTarget(entity) : entity.getTarget();
            if (target == null || !target.isAlive() || (!heal && isFriend(entity, target))) {
                agent.say("I have nothing to aim that at.", "worried");
                return Status.FAILED;
            }
            // Only fire, heal and holy have innate levels; every other kind goes to the book.
            int level = switch (kind) {
                case "fire" -> entity.getFireSpellLevel();
                case "heal", "holy" -> entity.getHolySpellLevel();
                default -> 0;
            };
            int cooldown;
            if (level > 0) {
                cooldown = switch (kind) {
                    case "fire" -> fire(entity, target, level);
                    case "heal" -> heal(entity, target, level);
                    // Only "holy" reaches this default, because only fire, heal and holy can have
                    // a level above 0.
                    default -> smite(entity, target, level);
                };
            } else {
                // Not an innate school she has learned: look for it in her book by name, else a word
                // of a known kind ("holy", "mend") takes the book's spell of that kind. An attack
                // order never takes a heal spell.
                SpellSlot slot = bookSpell(entity, subject.replace(' ', '_'), !heal);
                // The second search runs only when kindOf mapped the word: "mend" tries "mend",
                // then "heal".
                if (slot == null && !kind.equals(subject)) slot = bookSpell(entity, kind, !heal);
                if (slot == null) {
                    agent.say("I haven't learned " + subject + " magic yet.", "worried");
                    return Status.FAILED;
                }
                cooldown = castSpellGetCooldown(entity, slot.getSpell().getSpellId(), target, slot.getLevel());
                if (cooldown <= 0) {
                    agent.say("The " + subject + " spell fizzled.", "worried");
                    return Status.FAILED;
                }
            }
            // Example: at game time 1000 with an 80-tick cooldown, she is ready again at 1080.
            READY_AT.put(entity.getUUID(), now + cooldown);
            agent.say(heal ? (target == entity ? "Healing myself." : "Healing you!")
                    : "Casting " + subject + " at the " + target.getName().getString() + "!", "mystic");
            return Status.DONE;
        }

        /** She never aims an attack at herself or her owner. */
        private static boolean isFriend(HelperEntity entity, LivingEntity target) {
            return target == entity || entity.isOwner(target);
        }

        /** The owner when nearby and more hurt than she is, else herself. */
        private static LivingEntity healTarget(HelperEntity entity) {
            ServerPlayer owner = entity.getOwner();
            // The owner wins when within 16 blocks and not healthier by fraction, and a tie goes
            // to the owner. Example: owner 10/20 = 0.5 and she 15/20 = 0.75 gives the owner.
            if (owner != null && owner.isAlive() && entity.distanceToSqr(owner) <= 256.0D
                    && owner.getHealth() / owner.getMaxHealth() <= entity.getHealth() / entity.getMaxHealth()) {
                return owner;
            }
            return entity;
        }

        private static String kindOf(String subject) {
            // Order matters: "holy fire" is a fire order, "healing light" is a heal order.
            if (subject.contains("heal") || subject.contains("cure") || subject.contains("mend")) return "heal";
            if (subject.contains("fire") || subject.contains("flame") || subject.contains("burn")) return "fire";
            if (subject.contains("holy") || subject.contains("smite") || subject.contains("light")) return "holy";
            // An unmapped subject is its own kind and is later looked up only in the book.
            return subject;
        }
    }
}
