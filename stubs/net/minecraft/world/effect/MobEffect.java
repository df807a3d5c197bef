// Stand-in for Minecraft's MobEffect (the game cannot be had here).
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    // What an effect does on its ticks: heal, hurt...; interval is the tick period at amplifier 0.
    public interface TickAction {
        void apply(LivingEntity entity, int amplifier);
    }

    private record AttributeTemplate(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
    }

    private final MobEffectCategory category;
    private final int color;
    private final int interval;
    private final TickAction action;
    private final List<AttributeTemplate> attributeModifiers = new ArrayList<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this(category, color, 0, null);
    }

    /**
     * Takes the tick period and action as arguments; the game instead gives each ticking effect
     * its own subclass.
     */
    public MobEffect(MobEffectCategory category, int color, int interval, TickAction action) {
        this.category = category;
        this.color = color;
        this.interval = interval;
        this.action = action;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean isInstantenous() {
        return interval < 0;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        attributeModifiers.add(new AttributeTemplate(attribute, id, amount, operation));
        return this;
    }

    // Instant effects act once; the others every (interval >> amplifier) ticks.
    public void tick(LivingEntity entity, int duration, int amplifier) {
        if (action == null) return;
        int period = interval < 0 ? 1 : Math.max(1, interval >> amplifier);
        if (interval < 0 || duration % period == 0) action.apply(entity, amplifier);
    }

    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        for (AttributeTemplate t : attributeModifiers) {
            AttributeInstance instance = entity.getAttribute(t.attribute());
            if (instance != null) {
                instance.addOrUpdateTransientModifier(new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.operation()));
            }
        }
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        for (AttributeTemplate t : attributeModifiers) {
            AttributeInstance instance = entity.getAttribute(t.attribute());
            if (instance != null) instance.removeModifier(t.id());
        }
    }
}
