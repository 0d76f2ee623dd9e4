// Stand-in for Minecraft (host): GameRenderer, the camera and the frame's event sequence (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /**
     * render: one frame. With a level, the camera is set up from the camera entity and the camera
     * angle event is posted; then the GUI overlays (no screen) or the open screen get their calls.
     */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        if (renderLevel && minecraft.f_91073_ != null) {
            m_109089_(partialTick, nanoTime, new PoseStack());
        }
        GuiGraphics graphics = new GuiGraphics(minecraft);
        com.mojang.blaze3d.platform.Window window = minecraft.m_91268_();
        int mouseX = (int) (minecraft.f_91067_.m_91589_() * window.m_85445_() / window.m_85443_());
        int mouseY = (int) (minecraft.f_91067_.m_91594_() * window.m_85446_() / window.m_85444_());
        if (minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            minecraft.f_91065_.m_280421_(graphics, partialTick);
        }
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** renderLevel: camera setup and ViewportEvent.ComputeCameraAngles; the world itself is not drawn. */
    public void m_109089_(float partialTick, long nanoTime, PoseStack poseStack) {
        Entity cameraEntity = minecraft.m_91288_() != null ? minecraft.m_91288_() : minecraft.f_91074_;
        if (cameraEntity == null) {
            return;
        }
        boolean detached = !minecraft.f_91066_.m_92176_().m_90612_();
        mainCamera.m_90575_(minecraft.f_91073_, cameraEntity, detached, minecraft.f_91066_.m_92176_().m_90613_(), partialTick);
        ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick,
                mainCamera.m_90590_(), mainCamera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(event);
        mainCamera.m_90572_(event.getYaw(), event.getPitch());
        mainCamera.setRoll(event.getRoll());
        renderEntities(cameraEntity, detached, partialTick, poseStack);
        if (!detached) {
            minecraft.f_91063_.m_109120_(poseStack, mainCamera, partialTick);
        }
    }

    /**
     * Each entity of the client level goes to its renderer, relative to the camera (the camera
     * entity only when detached). Players get the player render events; no player model is drawn.
     */
    private void renderEntities(Entity cameraEntity, boolean detached, float partialTick, PoseStack poseStack) {
        MultiBufferSource buffers = MultiBufferSource.discarding();
        net.minecraft.world.phys.Vec3 camera = mainCamera.m_90583_();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity == cameraEntity && !detached) {
                continue;
            }
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                if (!MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, partialTick, poseStack, buffers, 0xF000F0))) {
                    MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, partialTick, poseStack, buffers, 0xF000F0));
                }
                continue;
            }
            if (minecraft.m_91290_().rendererFor(entity.m_6095_()) == null) {
                continue;
            }
            double x = net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_()) - camera.f_82479_;
            double y = net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_()) - camera.f_82480_;
            double z = net.minecraft.util.Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_()) - camera.f_82481_;
            float yaw = net.minecraft.util.Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
            minecraft.m_91290_().m_114384_(entity, x, y, z, yaw, partialTick, poseStack, buffers, 0xF000F0);
        }
    }

    /** renderItemInHand: RenderHandEvent for both hands, then the in-block screen effect event when the eye is inside an opaque block (nothing is drawn). */
    public void m_109120_(PoseStack poseStack, Camera camera, float partialTick) {
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderHandEvent(hand, poseStack,
                    type -> NoopVertexConsumer.INSTANCE, 0xF000F0, partialTick, camera.m_90589_(), 0.0F, 0.0F,
                    minecraft.f_91074_.m_21120_(hand)));
        }
        net.minecraft.core.BlockPos eye = net.minecraft.core.BlockPos.m_274446_(camera.m_90583_());
        net.minecraft.world.level.block.state.BlockState state = minecraft.f_91073_.m_8055_(eye);
        if (state.m_60815_()) {
            MinecraftForge.EVENT_BUS.post(new RenderBlockScreenEffectEvent(minecraft.f_91074_, poseStack,
                    RenderBlockScreenEffectEvent.OverlayType.BLOCK, state, eye));
        }
    }
}
