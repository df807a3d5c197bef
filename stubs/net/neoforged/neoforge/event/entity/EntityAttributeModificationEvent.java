// Stand-in for NeoForge's EntityAttributeModificationEvent (NeoForge cannot be had here).
package net.neoforged.neoforge.event.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

// Mod-bus event, posted after the creation event: adds attributes to types that already have a supplier.
public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    // Adds the attribute at its default value.
    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        AttributeSupplier current = DefaultAttributes.getSupplier(entityType);
        DefaultAttributes.put(entityType, new AttributeSupplier.Builder(current).add(attribute).build());
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        return DefaultAttributes.getSupplier(entityType).hasAttribute(attribute);
    }
}
