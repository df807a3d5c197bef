// Stand-in for Minecraft's entity tracking and client packet handling (the game cannot be had here).
package net.minecraft.client.main;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

// The client's level mirrors Dev's server level: each server entity has a client copy made by the
// same EntityType, with the same id and UUID, updated every client tick and then ticked.
final class ClientSync {
    private static final Map<Integer, Entity> COPIES = new HashMap<>();

    private ClientSync() {
    }

    // A ClientLevel for Dev's dimension (its blocks are the server level's) with the LocalPlayer in it.
    static void joinLevel(Minecraft mc) {
        ServerPlayer dev = Main.dev;
        mc.level = new ClientLevel(dev.level().dimension(), dev.level().blocks);
        if (mc.player == null) {
            mc.player = new LocalPlayer(mc.level, dev.getScoreboardName());
            mc.player.setId(dev.getId());
        } else {
            mc.player.setLevel(mc.level);
        }
        mc.level.addEntity(mc.player);
        COPIES.clear();
        copyPlayer(dev, mc.player);
    }

    static void tick(Minecraft mc) {
        ServerPlayer dev = Main.dev;
        if (!mc.level.dimension().equals(dev.level().dimension())) joinLevel(mc);
        Set<Integer> present = new HashSet<>();
        // Every entity is copied with exact values on every tick, where Minecraft's tracker sends
        // updates at each entity type's interval and the client interpolates toward them.
        for (Entity entity : dev.level().getAllEntities()) {
            if (entity == dev || entity.isRemoved()) continue;
            Entity copy = COPIES.get(entity.getId());
            if (copy == null || copy.isRemoved()) {
                copy = entity.getType().create(mc.level);
                if (copy == null) continue;
                copy.setId(entity.getId());
                copy.setUUID(entity.getUUID());
                copyState(entity, copy);
                COPIES.put(entity.getId(), copy);
                mc.level.addEntity(copy);
            } else {
                copyState(entity, copy);
            }
            present.add(entity.getId());
        }
        COPIES.keySet().removeIf(id -> {
            if (present.contains(id)) return false;
            mc.level.removeEntity(id, Entity.RemovalReason.DISCARDED);
            return true;
        });
        mc.level.tickEntities();
        copyPlayer(dev, mc.player);
    }

    // Position, rotation, motion, synched data, name and equipment, as the tracking packets carry them.
    private static void copyState(Entity from, Entity to) {
        to.setPos(from.getX(), from.getY(), from.getZ());
        to.xo = from.xo;
        to.yo = from.yo;
        to.zo = from.zo;
        to.setYRot(from.getYRot());
        to.setXRot(from.getXRot());
        to.yRotO = from.yRotO;
        to.xRotO = from.xRotO;
        to.setDeltaMovement(from.getDeltaMovement());
        to.setShiftKeyDown(from.isShiftKeyDown());
        to.setSprinting(from.isSprinting());
        to.getEntityData().copyFrom(from.getEntityData());
        if (to.getCustomName() != from.getCustomName()) to.setCustomName(from.getCustomName());
        if (from instanceof LivingEntity living && to instanceof LivingEntity copy) {
            copy.yHeadRot = living.yHeadRot;
            copy.yHeadRotO = living.yHeadRotO;
            copy.yBodyRot = living.yBodyRot;
            copy.yBodyRotO = living.yBodyRotO;
            copy.hurtTime = living.hurtTime;
            copy.deathTime = living.deathTime;
            copy.swinging = living.swinging;
            copy.swingingArm = living.swingingArm;
            copy.swingTime = living.swingTime;
            // Attribute values and modifiers (max health, armor...), as the attributes packet carries them.
            copy.getAttributes().assignAllValues(living.getAttributes());
            if (!(to instanceof LocalPlayer)) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (!ItemStack.matches(copy.getItemBySlot(slot), living.getItemBySlot(slot))) {
                        copy.setItemSlot(slot, living.getItemBySlot(slot).copy());
                    }
                }
            }
        }
    }

    // The LocalPlayer is Dev as the client knows it: state, inventory and selected slot.
    private static void copyPlayer(ServerPlayer dev, LocalPlayer player) {
        copyState(dev, player);
        Inventory from = dev.getInventory();
        Inventory to = player.getInventory();
        to.selected = from.selected;
        for (int i = 0; i < from.getContainerSize(); i++) {
            if (!ItemStack.matches(to.getItem(i), from.getItem(i))) to.setItem(i, from.getItem(i).copy());
        }
    }

    // The server opened a menu for Dev: the client builds its copy from the extra data and shows
    // the screen bound to the menu's type.
    static void openMenu(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData) {
        Minecraft mc = Minecraft.getInstance();
        // The server's RegistryFriendlyByteBuf is handed over in memory instead of being sent, but
        // the client copy is still built only from the menu type, the container id and that data.
        AbstractContainerMenu copy = menu.getType().create(menu.containerId, mc.player.getInventory(), extraData);
        if (!MenuScreens.open(menu.getType(), copy, title)) {
            Main.LOGGER.warn("No screen is bound to the menu {}", menu.getClass().getSimpleName());
        }
    }
}
