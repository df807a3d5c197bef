// Stand-in for Iron's Spells' SpellSummonEvent (the mod cannot be had here).
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

// Posted on NeoForge.EVENT_BUS when a spell is about to add a summoned creature to the world.
public class SpellSummonEvent<T extends LivingEntity> extends Event {
    private final LivingEntity caster;
    private final T creature;

    public SpellSummonEvent(LivingEntity caster, T creature) {
        this.caster = caster;
        this.creature = creature;
    }

    public LivingEntity getCaster() { return caster; }

    public T getCreature() { return creature; }
}
