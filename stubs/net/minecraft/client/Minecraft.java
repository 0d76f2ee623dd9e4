// Stand-in for Minecraft (host): Minecraft, the client: options, player, level, screen, input handlers, renderers and the client tick.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    private static Minecraft instance;

    private final Window window = new Window(854, 480);
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer(this);
    /** gui */
    public final Gui f_91065_ = new Gui(this);
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler(this);
    /** keyboardHandler */
    public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
    /** gameMode */
    public MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode(this);
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    private final TextureManager textureManager = new TextureManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher =
            new EntityRenderDispatcher(new ItemInHandRenderer(), new ModelManager(), entityModels, f_91062_);
    private Entity cameraEntity;
    private boolean windowActive = true;
    private MinecraftServer singleplayerServer;
    private final java.util.List<Runnable> pending = new java.util.ArrayList<>();

    protected Minecraft() {
    }

    /** getInstance: the one client, made on first use */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getTextureManager */
    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getSingleplayerServer: the server running in this process, if any */
    public MinecraftServer m_91092_() {
        return singleplayerServer;
    }

    /**
     * Starts the client side of a same-process game: links the server, makes a fresh client level
     * and a local player with the profile (so it shares the UUID of the server's player), and makes
     * the entity renderers from the registered providers.
     */
    public LocalPlayer joinSingleplayer(MinecraftServer server, GameProfile profile) {
        this.singleplayerServer = server;
        this.f_91073_ = new ClientLevel();
        this.f_91074_ = new LocalPlayer(this, f_91073_, profile);
        this.f_91073_.m_7967_(f_91074_);
        this.cameraEntity = null;
        ServerPlayer serverPlayer = f_91072_.serverPlayer();
        if (serverPlayer != null) {
            f_91074_.m_7678_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), serverPlayer.m_146908_(), serverPlayer.m_146909_());
            f_91073_.syncFrom(serverPlayer.m_284548_(), serverPlayer, f_91074_);
        }
        entityRenderDispatcher.reload();
        return f_91074_;
    }

    /** execute: work handed over from the server side (a packet), run at the start of the next client tick */
    public synchronized void execute(Runnable task) {
        pending.add(task);
    }

    /** isWindowActive */
    public boolean m_91302_() {
        return windowActive;
    }

    /** setWindowActive */
    public void m_7440_(boolean active) {
        this.windowActive = active;
    }

    /** isPaused: a pausing screen is open */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    /** getCameraEntity: the player unless another entity was set */
    public Entity m_91288_() {
        return cameraEntity != null ? cameraEntity : f_91074_;
    }

    /** setCameraEntity */
    public void m_91118_(Entity entity) {
        this.cameraEntity = entity;
    }

    /** setScreen: the old screen is removed; the new one is initialised at the GUI size, with all keys released */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) {
            old.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            KeyMapping.m_90847_();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /**
     * tick: START event, what the server sent (the client level takes the server level's entities,
     * the server player takes the local player's view angles, queued packets run, a menu the server closed closes), screen tick, movement input of the
     * player, the client level's entities, END event
     */
    public void m_91398_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        ServerPlayer serverPlayer = f_91072_ != null ? f_91072_.serverPlayer() : null;
        if (serverPlayer != null && f_91073_ != null) {
            serverPlayer.m_146922_(f_91074_.m_146908_());
            serverPlayer.m_146926_(f_91074_.m_146909_());
            f_91073_.syncFrom(serverPlayer.m_284548_(), serverPlayer, f_91074_);
            java.util.List<Runnable> tasks;
            synchronized (this) {
                tasks = new java.util.ArrayList<>(pending);
                pending.clear();
            }
            tasks.forEach(Runnable::run);
            if (f_91074_.f_36096_ != f_91074_.f_36095_ && serverPlayer.f_36096_.f_38840_ != f_91074_.f_36096_.f_38840_) {
                f_91074_.m_108763_();
            }
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (f_91074_ != null && f_91073_ != null && !m_91104_()) {
            f_91074_.updateMovementInput();
        }
        if (f_91073_ != null) {
            f_91073_.tickClient();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
