// Stand-in for Minecraft's ArmorItem (the game cannot be had here).
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item {
    private final Type type;

    // Armor and toughness are given as attribute modifiers for the piece's slot.
    public ArmorItem(Type type, int defense, float toughness, Properties properties) {
        // Defense and toughness are passed in directly rather than read from an armor material as
        // in the game, and no knockback-resistance modifier is added.
        super(properties.attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(ResourceLocation.withDefaultNamespace("armor." + type.getName()),
                        defense, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.bySlot(type.getSlot()))
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(ResourceLocation.withDefaultNamespace("armor." + type.getName()),
                        toughness, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.bySlot(type.getSlot()))
                .build()));
        this.type = type;
    }

    public Type getType() { return type; }

    @Override
    public EquipmentSlot getEquipmentSlot(ItemStack stack) { return type.getSlot(); }

    /**
     * There is no BODY type, unlike the game.
     */
    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet", 11),
        CHESTPLATE(EquipmentSlot.CHEST, "chestplate", 16),
        LEGGINGS(EquipmentSlot.LEGS, "leggings", 15),
        BOOTS(EquipmentSlot.FEET, "boots", 13);

        private final EquipmentSlot slot;
        private final String name;
        private final int durability;

        Type(EquipmentSlot slot, String name, int durability) {
            this.slot = slot;
            this.name = name;
            this.durability = durability;
        }

        public EquipmentSlot getSlot() { return slot; }
        public String getName() { return name; }
        public int getDurability(int factor) { return durability * factor; }
    }
}
