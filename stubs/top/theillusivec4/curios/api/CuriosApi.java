// Stand-in for Curios' CuriosApi (the mod cannot be had here).
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.inventory.CurioInventory;
import top.theillusivec4.curios.common.network.server.sync.SPacketSyncRender;

public final class CuriosApi {
    // The entity's curio inventory, saved with the entity as "curios:inventory".
    private static final AttachmentType<CurioInventory> INVENTORY =
            AttachmentType.serializable(CurioInventory::new).build();
    private static final Supplier<AttachmentType<CurioInventory>> INVENTORY_HOLDER = () -> INVENTORY;
    // Slot ids per entity type, read once from its curios data file; empty when it has none.
    private static final Map<EntityType<?>, List<String>> SLOTS = new HashMap<>();

    private CuriosApi() {}

    // Called once by the game at startup, before entities load: the attachment and the payload.
    public static void bootstrap() {
        BuiltInRegistries.byKey(NeoForgeRegistries.ATTACHMENT_TYPES)
                .register(ResourceLocation.fromNamespaceAndPath("curios", "inventory"), INVENTORY);
        new PayloadRegistrar("1").playToClient(SPacketSyncRender.TYPE, SPacketSyncRender.STREAM_CODEC, SPacketSyncRender::handle);
    }

    // Entities whose type has no curios data file have no curio inventory.
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // The slot list is cached per entity type for as long as the JVM runs, so a data reload
        // does not change it, unlike Curios.
        List<String> slots = SLOTS.computeIfAbsent(entity.getType(), CuriosApi::readSlots);
        if (slots.isEmpty()) return Optional.empty();
        return Optional.of(entity.getData(INVENTORY_HOLDER).bind(entity, slots));
    }

    // data/<namespace>/curios/entities/<path>.json: {"entities": ["ns:path", ...], "slots": ["ring", ...]}.
    // The slots apply when the file lists this entity type.
    private static List<String> readSlots(EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Only a file named after the entity's own path, in its own namespace, is read, and from
        // the classpath; Curios reads every file in that folder of the loaded data packs, whatever
        // its name.
        String path = "data/" + id.getNamespace() + "/curios/entities/" + id.getPath() + ".json";
        List<String> slots = new ArrayList<>();
        try (InputStream in = CuriosApi.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return slots;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            boolean listed = false;
            for (JsonElement e : json.getAsJsonArray("entities")) listed |= e.getAsString().equals(id.toString());
            if (listed) for (JsonElement e : json.getAsJsonArray("slots")) slots.add(e.getAsString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return slots;
    }

    // The modifiers a worn curio gives; only curio items have any.
    public static Modifiers getAttributeModifiers(SlotContext slotContext, ResourceLocation id, ItemStack stack) {
        // Only ICurioItem items give modifiers here; Curios also reads modifiers stored on the
        // stack itself.
        return stack.getItem() instanceof ICurioItem curio
                ? curio.getAttributeModifiers(slotContext, id, stack) : new Modifiers(List.of());
    }

    // A stack fits a slot when its item is in the item tag curios:<slot id>, or curios:curio for any slot.
    public static boolean isStackValid(SlotContext slotContext, ItemStack stack) {
        Item item = stack.getItem();
        return slotTag(slotContext.identifier()).contains(item) || slotTag("curio").contains(item);
    }

    public static TagKey<Item> slotTag(String identifier) {
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", identifier));
    }

    public static Optional<ICurio> getCurio(ItemStack stack) {
        if (!(stack.getItem() instanceof ICurioItem curio)) return Optional.empty();
        return Optional.of(slotContext -> curio.canEquip(slotContext, stack));
    }

    // Attribute -> modifier pairs, as Guava's Multimap would hold them (Guava isn't on the classpath).
    public record Modifiers(List<Map.Entry<Holder<Attribute>, AttributeModifier>> entries) {
        public boolean isEmpty() { return entries.isEmpty(); }
    }
}
