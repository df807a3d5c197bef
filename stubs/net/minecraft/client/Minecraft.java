// Stand-in for Minecraft's Minecraft client class (Minecraft's client cannot be had here).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

// The client: its player and level (set by the game at login), the open screen, and the managers.
// The static methods at the end are the console's way in (the game's ! lines).
public class Minecraft {
    // The GUI-scaled window size screens are laid out in.
    public static final int GUI_WIDTH = 427;
    /**
     * Fixed here, while Minecraft takes the GUI-scaled size from its window, which changes with
     * resizing and GUI scale.
     */
    public static final int GUI_HEIGHT = 240;
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", 256), Map.entry("enter", 257),
            Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
            Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("home", 268),
            Map.entry("end", 269), Map.entry("space", 32), Map.entry("kp_enter", 335));
    private static Minecraft instance;
    // Shift held during a console click.
    public static boolean shiftDown;
    private static double mouseX = -1;
    private static double mouseY = -1;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public Entity crosshairPickEntity;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(gameRenderer.getMainCamera(), font);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread gameThread = Thread.currentThread();

    public static Minecraft getInstance() {
        if (instance == null) {
            // Made on first use here; Minecraft's instance is set once by its constructor.
            instance = new Minecraft();
        }
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public Entity getCameraEntity() {
        // Always the player here; Minecraft returns its own camera entity field, which can be
        // another entity, as when spectating.
        return player;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    // Runs now on the game thread; from another thread it waits for the next client tick.
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    // Every registered reload listener reloads (also once by the game after loading).
    public void reloadResourcePacks() {
        for (PreparableReloadListener listener : reloadListeners) {
            listener.reload(resourceManager);
        }
    }

    // Prints "[screen] <class>" when a screen opens; null closes the open one.
    public void setScreen(Screen newScreen) {
        // Minecraft's setScreen turns null into the title screen when no level is loaded, and
        // prints nothing; here null only closes.
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            System.out.println("[screen] " + newScreen.getClass().getSimpleName());
            newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    // The client tick's own work; the game posts ClientTickEvent.Pre, updates and ticks the level's
    // entity copies, calls this, then posts ClientTickEvent.Post.
    public void tick() {
        // Minecraft sets its game thread once as its loop starts; here each tick adopts the
        // calling thread, so isSameThread and execute follow whichever thread last ticked.
        gameThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        pick();
        gameMode.syncMenu();
        if (screen != null) {
            screen.tick();
        }
        soundManager.tick();
    }

    // The entity under the crosshair: the nearest whose box the look ray hits within 3 blocks
    // (blocks in between are not considered).
    private void pick() {
        crosshairPickEntity = null;
        if (player == null || level == null) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(3.0));
        double best = Double.MAX_VALUE;
        for (Entity e : level.entitiesForRendering()) {
            Optional<Vec3> hit = e == player ? Optional.empty() : e.getBoundingBox().clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                crosshairPickEntity = e;
            }
        }
    }

    // ---- console input and output (the game's !key, !type, !click, !scroll, !screen, !frame)

    // Key names: escape enter tab backspace delete left right up down home end space kp_enter, a-z, 0-9.
    // A letter, digit or space also types its character, as a real key press does. False when no
    // screen is open or the screen ignored the key.
    public static boolean pressKey(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        Integer code = KEYS.get(n);
        char typed = n.equals("space") ? ' ' : 0;
        if (code == null && n.length() == 1 && (n.charAt(0) >= 'a' && n.charAt(0) <= 'z' || Character.isDigit(n.charAt(0)))) {
            typed = n.charAt(0);
            code = (int) Character.toUpperCase(typed);
        }
        if (code == null) {
            throw new IllegalArgumentException("unknown key: " + name);
        }
        Minecraft mc = getInstance();
        if (mc.screen == null) {
            return false;
        }
        boolean used = mc.screen.keyPressed(code, 0, 0);
        if (typed != 0 && mc.screen != null) {
            used |= mc.screen.charTyped(typed, 0);
        }
        return used;
    }

    // Types the text into the open screen, one character event each.
    public static void typeText(String text) {
        Minecraft mc = getInstance();
        for (char c : text.toCharArray()) {
            if (mc.screen != null) {
                mc.screen.charTyped(c, 0);
            }
        }
    }

    // Press and release at (x, y) in GUI coordinates (427x240); button 0 left, 1 right; shift
    // held for a shift-click. The mouse stays there for later renders and scrolls.
    public static boolean click(double x, double y, int button, boolean shift) {
        Minecraft mc = getInstance();
        mouseX = x;
        mouseY = y;
        Screen s = mc.screen;
        if (s == null) {
            return false;
        }
        shiftDown = shift;
        boolean used = s.mouseClicked(x, y, button);
        if (mc.screen == s) {
            s.mouseReleased(x, y, button);
        }
        shiftDown = false;
        return used;
    }

    // Wheel at the mouse position; positive is up.
    public static boolean scroll(double delta) {
        Screen s = getInstance().screen;
        return s != null && s.mouseScrolled(mouseX, mouseY, 0.0, delta);
    }

    // What the open screen draws in one render ("text @x,y" lines, items as [name], vertex counts
    // of entity previews); empty when no screen is open.
    public static List<String> renderScreenText() {
        Screen s = getInstance().screen;
        if (s == null) {
            return List.of();
        }
        GuiGraphics graphics = new GuiGraphics();
        getInstance().font.worldText.clear();
        s.render(graphics, (int) mouseX, (int) mouseY, 1.0F);
        return graphics.lines();
    }

    // One world frame: for each entity with a renderer within 64 blocks of the camera, a line
    // "<Renderer> <name> #<id>: <render type>=<vertices> ..." followed by "  text: ..." for the
    // text it drew in the world (name tag, speech bubble); then "hud: ..." for the HUD's text.
    public static List<String> renderFrame() {
        Minecraft mc = getInstance();
        List<String> out = new ArrayList<>();
        if (mc.level == null) {
            return out;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        for (Entity e : mc.level.entitiesForRendering()) {
            EntityRenderer<?> renderer = mc.entityRenderDispatcher.getRenderer(e);
            if (e == mc.getCameraEntity() || renderer == null || e.position().distanceToSqr(cam) > 64 * 64) {
                continue;
            }
            mc.font.worldText.clear();
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            mc.entityRenderDispatcher.render(e, e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z, e.getYRot(),
                    1.0F, new PoseStack(), buffers, LightTexture.pack(0, mc.level.canSeeSky(e.blockPosition()) ? 15 : 0));
            StringBuilder line = new StringBuilder(renderer.getClass().getSimpleName() + " " + e.getName().getString()
                    + " #" + e.getId() + ":");
            buffers.counts().forEach((type, n) -> line.append(' ').append(type).append('=').append(n));
            out.add(line.toString());
            for (String text : mc.font.worldText) {
                out.add("  text: " + text);
            }
        }
        GuiGraphics hud = new GuiGraphics();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
        for (String text : hud.lines()) {
            out.add("hud: " + text);
        }
        return out;
    }
}
