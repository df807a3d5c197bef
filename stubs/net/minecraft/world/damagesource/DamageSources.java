// Stand-in for Minecraft's DamageSources (the game cannot be had here).
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// Makes damage sources with the damage-type tags the game and the mod test.
public class DamageSources {
    private static DamageSource source(ResourceKey<DamageType> type, Entity direct, Entity causing, Set<TagKey<DamageType>> tags) {
        return new DamageSource(type, tags, direct, causing);
    }

    private static DamageSource source(ResourceKey<DamageType> type, Set<TagKey<DamageType>> tags) {
        return new DamageSource(type, tags, null, null);
    }

    public DamageSource inFire() {
        return source(DamageTypes.IN_FIRE, Set.of(DamageTypeTags.IS_FIRE));
    }

    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE, Set.of(DamageTypeTags.IS_FIRE, DamageTypeTags.BYPASSES_ARMOR));
    }

    /**
     * Carries no tags here; the game tags lightning damage is_lightning.
     */
    public DamageSource lightningBolt() {
        return source(DamageTypes.LIGHTNING_BOLT, Set.of());
    }

    public DamageSource fall() {
        return source(DamageTypes.FALL, Set.of(DamageTypeTags.IS_FALL, DamageTypeTags.BYPASSES_ARMOR));
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD, Set.of(DamageTypeTags.BYPASSES_ARMOR));
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC, Set.of());
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC, Set.of(DamageTypeTags.BYPASSES_ARMOR));
    }

    public DamageSource indirectMagic(Entity direct, Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing, Set.of(DamageTypeTags.BYPASSES_ARMOR));
    }

    public DamageSource wither() {
        return source(DamageTypes.WITHER, Set.of(DamageTypeTags.BYPASSES_ARMOR));
    }

    public DamageSource freeze() {
        return source(DamageTypes.FREEZE, Set.of());
    }

    public DamageSource thorns(Entity causing) {
        return source(DamageTypes.THORNS, causing, causing, Set.of());
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob, Set.of());
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player, Set.of());
    }

    /**
     * No tags here, though the game tags arrow damage is_projectile.
     */
    public DamageSource arrow(Entity arrow, Entity owner) {
        return source(DamageTypes.ARROW, arrow, owner, Set.of());
    }

    /**
     * Only is_fire here; in the game the fireball type is also tagged is_projectile.
     */
    public DamageSource fireball(Entity fireball, Entity owner) {
        return source(DamageTypes.FIREBALL, fireball, owner, Set.of(DamageTypeTags.IS_FIRE));
    }
}
