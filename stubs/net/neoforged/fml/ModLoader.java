// Stand-in for FML's mod loading (NeoForge cannot be had here): finds the mods, constructs them and wires their events.
package net.neoforged.fml;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

// The game calls load(), then register(), then posts the client's mod-bus events with postModBus(), then registerCommands().
public final class ModLoader {
    private static final List<ModContainer> MODS = new ArrayList<>();
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TAB_CONTENTS = new LinkedHashMap<>();

    private ModLoader() {
    }

    // Constructs each @Mod class found in a classpath root holding META-INF/neoforge.mods.toml with (mod bus, container),
    // then puts every static @SubscribeEvent method of the roots' @EventBusSubscriber classes on its bus.
    public static void load() throws IOException, URISyntaxException, ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Path root = Path.of(url.toURI()).getParent().getParent();
            List<String> names = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(file -> root.relativize(file).toString())
                        .filter(name -> name.endsWith(".class") && !name.contains("-"))
                        .forEach(name -> names.add(name.substring(0, name.length() - 6).replace(root.getFileSystem().getSeparator(), ".")));
            }
            Collections.sort(names);
            for (String name : names) classes.add(Class.forName(name, false, loader));
        }
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null) continue;
            ModContainer container = new ModContainer(mod.value(), BusBuilder.builder().markerType(IModBusEvent.class).build());
            MODS.add(container);
            ModList.get().add(mod.value());
            try {
                // Only a public constructor taking exactly (IEventBus, ModContainer) is found,
                // otherwise NoSuchMethodException is thrown; FML also accepts other parameter
                // lists, such as none or one with Dist.
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.getEventBus(), container);
            } catch (InvocationTargetException e) {
                throw rethrow(e);
            }
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                subscribe(type, modBus(subscriber.modid()));
            }
        }
    }

    // The registration events on the mod buses, in the order NeoForge posts them.
    public static void register() {
        postModBus(new RegisterEvent());
        postModBus(new EntityAttributeCreationEvent());
        postModBus(new EntityAttributeModificationEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        // Only this one tab is built here; NeoForge posts the event once for every creative tab.
        for (ResourceKey<CreativeModeTab> tab : List.of(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
            List<ItemStack> entries = TAB_CONTENTS.computeIfAbsent(tab, key -> new ArrayList<>());
            postModBus(new BuildCreativeModeTabContentsEvent(tab, entries));
        }
    }

    // The game-bus command events: the server's dispatcher, then the client's.
    public static void registerCommands(CommandDispatcher<CommandSourceStack> server, CommandDispatcher<CommandSourceStack> client) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(client));
    }

    public static void postModBus(Event event) {
        for (ModContainer mod : MODS) mod.getEventBus().post(event);
    }

    // The items mods put into a creative tab.
    public static List<ItemStack> tabContents(ResourceKey<CreativeModeTab> tab) {
        return TAB_CONTENTS.getOrDefault(tab, List.of());
    }

    // The bus of the mod with that id; an empty id means the first mod loaded.
    private static IEventBus modBus(String modId) {
        for (ModContainer mod : MODS) {
            if (mod.getModId().equals(modId)) return mod.getEventBus();
        }
        return MODS.get(0).getEventBus();
    }

    // Mod-bus events (IModBusEvent) go on the mod bus, the rest on NeoForge.EVENT_BUS.
    private static void subscribe(Class<?> type, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || !Modifier.isStatic(method.getModifiers())) continue;
            Class<? extends Event> eventType = method.getParameterTypes()[0].asSubclass(Event.class);
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw rethrow(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    // The handler's own exception, unwrapped from reflection.
    private static RuntimeException rethrow(InvocationTargetException e) {
        if (e.getCause() instanceof RuntimeException runtime) return runtime;
        if (e.getCause() instanceof Error error) throw error;
        return new IllegalStateException(e.getCause());
    }
}
