/*
 * Handles the client view for the local player while seated in an EnclosedVehicle. While
 * firstPersonVehicle returns a vehicle, cameraAngles combines the hull's view yaw and pitch with a
 * free-look offset built from the player's own rotation changes. The other handlers cancel hand
 * rendering, the BLOCK screen overlay and the crosshair, and draw an armored observation-port
 * frame with a sight reticle. The static fields hold free-look state for one vehicle, player and
 * level at a time. firstPersonVehicle clears that state whenever a condition fails or that triple
 * changes, and the tick handler calls it every tick so stale state is dropped even when nothing
 * renders.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.lanriren.ancientwarfare.worldwar.entity.ArmySoldierEntity;
import net.lanriren.ancientwarfare.worldwar.entity.EnclosedVehicle;

@Mod.EventBusSubscriber(modid = "aw_addon", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EnclosedVehicleView {

	/**
	 * These are ARGB colors. Only SIGHT and SIGHT_SHADOW have alpha below 0xFF, so the reticle
	 * lets the world show through while the cabin and frame are opaque.
	 */
	private static final int CABIN = 0xFF090C0D;
	private static final int STEEL = 0xFF303838;
	private static final int STEEL_LIGHT = 0xFF5E6966;
	private static final int STEEL_DARK = 0xFF161D1E;
	private static final int SEAL = 0xFF030708;
	private static final int SIGHT = 0xCFC3C6A9;
	private static final int SIGHT_SHADOW = 0xA5101714;
	/**
	 * Identity of the vehicle, player and level that the free-look offsets belong to. They are
	 * null after resetFreeLook, which makes the next cameraAngles call take the entering branch.
	 */
	private static Entity viewVehicle;
	private static LocalPlayer viewPlayer;
	private static Level viewLevel;
	/**
	 * Free-look offsets in degrees relative to the hull. lookPitch is kept so that hull pitch plus
	 * the offset stays within the -85..85 bounds.
	 */
	private static float lookYaw;
	private static float lookPitch;
	/**
	 * Angles that cameraAngles wrote at the end of its previous call. The player's current
	 * rotation minus these is the new mouse input since then.
	 */
	private static float lastNativeYaw;
	private static float lastNativePitch;

	private EnclosedVehicleView() {}

	@SubscribeEvent
	public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
		Minecraft minecraft = Minecraft.m_91087_();
		// The earlier firstPersonVehicle check also guarantees that the cast to EnclosedVehicle
		// below succeeds.
		if (firstPersonVehicle() == null || event.getCamera().m_90592_() != minecraft.f_91074_) {
			return;
		}
		LocalPlayer player = minecraft.f_91074_;
		Entity vehicle = player.m_20202_();
		float partialTick = (float) event.getPartialTick();
		float hullYaw = ((EnclosedVehicle) vehicle).getViewYaw(partialTick);
		float hullPitch = ((EnclosedVehicle) vehicle).getViewPitch(partialTick);
		float nativeYaw = player.m_146908_();
		float nativePitch = player.m_146909_();
		// A non-finite angle leaves the event and all stored state untouched for this frame, so a
		// NaN never enters the accumulated offsets.
		if (!Float.isFinite(hullYaw) || !Float.isFinite(hullPitch) || !Float.isFinite(nativeYaw) || !Float.isFinite(nativePitch)) {
			return;
		}
		// A new vehicle, player or level, or state cleared by resetFreeLook, restarts free look at
		// zero offset, so the view snaps to the hull direction.
		boolean entering = viewVehicle != vehicle || viewPlayer != player || viewLevel != minecraft.f_91073_;
		if (entering) {
			viewVehicle = vehicle;
			viewPlayer = player;
			viewLevel = minecraft.f_91073_;
			lookYaw = 0.0F;
			lookPitch = 0.0F;
		}
		else {
			// Adds this frame's mouse input to the offsets. For example, lookPitch 80 plus 10
			// degrees of new pitch input is held at 85.
			lookYaw = Mth.m_14177_(lookYaw + Mth.m_14177_(nativeYaw - lastNativeYaw));
			lookPitch = Mth.m_14036_(lookPitch + nativePitch - lastNativePitch, -85.0F, 85.0F);
		}
		// The wrapped difference is added to nativeYaw rather than using hullYaw + lookYaw
		// directly, so the result stays in the same range as the player's own yaw.
		float yaw = nativeYaw + Mth.m_14177_(hullYaw + lookYaw - nativeYaw);
		float pitch = Mth.m_14036_(hullPitch + lookPitch, -85.0F, 85.0F);
		// Recomputes the offset from the bounded pitch, so any excess is trimmed. Hull pitch 20
		// with offset 80 gives pitch 85 and a stored offset of 65.
		lookPitch = pitch - hullPitch;
		event.setYaw(yaw);
		event.setPitch(pitch);
		event.setRoll(0.0F);
		// On entry, f_19859_ and f_19860_ are set outright. Otherwise they are shifted by the same
		// correction this frame applied, so interpolation between them and the new rotation does
		// not swing toward the uncorrected angles.
		player.f_19859_ = entering ? yaw : player.f_19859_ + yaw - nativeYaw;
		player.f_19860_ = entering ? pitch : Mth.m_14036_(player.f_19860_ + pitch - nativePitch, -85.0F, 85.0F);
		player.m_146922_(yaw);
		player.m_146926_(pitch);
		// Storing the written angles, rather than nativeYaw and nativePitch, means next frame's
		// difference holds only new input and not this frame's correction.
		lastNativeYaw = yaw;
		lastNativePitch = pitch;
	}

	@SubscribeEvent
	public static void resetViewWhenInactive(TickEvent.ClientTickEvent event) {
		// Running the checks at END phase clears free-look state as soon as any firstPersonVehicle
		// condition fails, whether or not a camera event fires.
		if (event.phase == TickEvent.Phase.END) {
			firstPersonVehicle();
		}
	}

	@SubscribeEvent
	public static void hideHands(RenderHandEvent event) {
		if (firstPersonVehicle() != null) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void hideInteriorBlockOverlay(RenderBlockScreenEffectEvent event) {
		// Only the BLOCK overlay for the local player is cancelled, and other overlay types still
		// render.
		if (event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.BLOCK
			&& event.getPlayer() == Minecraft.m_91087_().f_91074_
			&& firstPersonVehicle() != null) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void renderObservationPort(RenderGuiOverlayEvent.Pre event) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (firstPersonVehicle() == null) {
			return;
		}
		// The port is drawn from the hotbar's Pre event, which is not cancelled, so the hotbar
		// renders on top of the port. Nothing is drawn while f_92062_ is set.
		if (event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
			event.setCanceled(true);
		}
		else if (!minecraft.f_91066_.f_92062_ && event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) {
			drawObservationPort(event.getGuiGraphics(), event.getWindow().m_85445_(), event.getWindow().m_85446_());
		}
	}

	@SubscribeEvent
	public static void hideEnclosedOccupant(RenderPlayerEvent.Pre event) {
		// Unlike the view handlers, this applies to any player whose m_20202_ is an
		// EnclosedVehicle, regardless of camera mode.
		if (event.getEntity().m_20202_() instanceof EnclosedVehicle) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void hideEnclosedArmySoldier(RenderLivingEvent.Pre<?, ?> event) {
		if (event.getEntity() instanceof ArmySoldierEntity && event.getEntity().m_20202_() instanceof EnclosedVehicle) {
			event.setCanceled(true);
		}
	}

	public static boolean shouldHideVehicle(Entity vehicle) {
		Minecraft minecraft = Minecraft.m_91087_();
		// Returns true only when all the view conditions hold and vehicle is the same entity as
		// minecraft.f_91074_.m_20202_().
		return firstPersonVehicle() != null && minecraft.f_91074_.m_20202_() == vehicle;
	}

	/**
	 * Returns the EnclosedVehicle when every view condition holds. Otherwise it resets free look
	 * and returns null. Every handler above calls it, so its reset side effect runs often.
	 */
	private static EnclosedVehicle firstPersonVehicle() {
		Minecraft minecraft = Minecraft.m_91087_();
		// The state is reset when there is no local player, when m_6084_ is false, when the camera
		// entity is not the player, or when m_90612_ is false.
		if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_() || minecraft.m_91288_() != minecraft.f_91074_ || !minecraft.f_91066_.m_92176_().m_90612_()) {
			resetFreeLook();
			return null;
		}
		Entity vehicle = minecraft.f_91074_.m_20202_();
		if (vehicle == null || vehicle.m_213877_() || !(vehicle instanceof EnclosedVehicle enclosed)) {
			resetFreeLook();
			return null;
		}
		// The stored triple no longer matches, so the state is cleared but the vehicle is still
		// returned. cameraAngles then treats the frame as entering.
		if (viewVehicle != null && (viewVehicle != vehicle || viewPlayer != minecraft.f_91074_ || viewLevel != minecraft.f_91073_)) {
			resetFreeLook();
		}
		return enclosed;
	}

	private static void resetFreeLook() {
		viewVehicle = null;
		viewPlayer = null;
		viewLevel = null;
		lastNativeYaw = 0.0F;
		lastNativePitch = 0.0F;
		lookPitch = 0.0F;
		lookYaw = 0.0F;
	}

	private static void drawObservationPort(GuiGraphics graphics, int width, int height) {
		// Nothing is drawn when either dimension is under 24.
		if (width < 24 || height < 24) {
			return;
		}

		int centerX = width / 2;
		int centerY = height / 2;
		// Worked case for a 480x270 GUI: the margins are 12 and 7, frame is max(2, min(8, 6)) = 6,
		// halfWidth is 228 and halfHeight is 128. The clear port then spans x 12..468 and y
		// 7..263.
		int marginX = Math.max(2, Math.round(width * 0.025F));
		int marginY = Math.max(2, Math.round(height * 0.025F));
		int frame = Math.max(2, Math.min(8, Math.min(marginX, marginY) - 1));
		int halfWidth = Math.max(6, centerX - marginX);
		int halfHeight = Math.max(5, centerY - marginY);
		int left = centerX - halfWidth;
		int right = centerX + halfWidth;
		int top = centerY - halfHeight;
		int bottom = centerY + halfHeight;

		// Four CABIN fills cover everything outside the port rectangle and leave its interior
		// unpainted.
		graphics.m_280509_(0, 0, width, top, CABIN);
		graphics.m_280509_(0, bottom, width, height, CABIN);
		graphics.m_280509_(0, top, left, bottom, CABIN);
		graphics.m_280509_(right, top, width, bottom, CABIN);

		int outerLeft = left - frame;
		int outerRight = right + frame;
		int outerTop = top - frame;
		int outerBottom = bottom + frame;
		// Order matters because each later fill overwrites earlier ones. The layers are an outer
		// seal, a steel band, a highlight on the top and left, a shadow on the bottom and right, a
		// dark inner line, and then a seal lip around the port.
		ring(graphics, outerLeft - 2, outerTop - 2, outerRight + 2, outerBottom + 2, 2, SEAL);
		ring(graphics, outerLeft, outerTop, outerRight, outerBottom, frame, STEEL);
		horizontal(graphics, outerLeft, outerRight, outerTop, STEEL_LIGHT);
		vertical(graphics, outerLeft, outerTop, outerBottom, 0xFF495451);
		horizontal(graphics, outerLeft, outerRight, outerBottom - 1, SEAL);
		vertical(graphics, outerRight - 1, outerTop, outerBottom, SEAL);
		ring(graphics, outerLeft + 2, outerTop + 2, outerRight - 2, outerBottom - 2, 1, STEEL_DARK);
		ring(graphics, left - 2, top - 2, right + 2, bottom + 2, 2, SEAL);
		horizontal(graphics, left - 2, right + 2, bottom + 2, 0xFF75817A);
		vertical(graphics, right + 2, top - 2, bottom + 2, 0xFF4A5651);

		int boltRadius = frame >= 10 ? 2 : 1;
		// (frame + 1) / 2 and frame / 2 place the rivets near the middle of the frame band above,
		// below, left and right of the port.
		int topBoltY = top - (frame + 1) / 2;
		int bottomBoltY = bottom + frame / 2;
		// Five rivets run along each band, at 0, 1/4, 2/4, 3/4 and 4/4 of the port width.
		for (int i = 0; i <= 4; i++) {
			int boltX = left + (right - left) * i / 4;
			rivet(graphics, boltX, topBoltY, boltRadius);
			rivet(graphics, boltX, bottomBoltY, boltRadius);
		}
		rivet(graphics, left - (frame + 1) / 2, centerY, boltRadius);
		rivet(graphics, right + frame / 2, centerY, boltRadius);

		// Six short marks sit at the odd twelfths of the port width, with lengths cycling 3, 4 and
		// 5 and capped at right.
		int wearY = outerTop + Math.max(2, frame / 3);
		for (int i = 0; i < 6; i++) {
			int markX = left + (right - left) * (2 * i + 1) / 12;
			horizontal(graphics, markX, Math.min(right, markX + 3 + i % 3), wearY, 0xFF69716A);
		}
		drawPanelJoints(graphics, width, height, outerLeft, outerRight, outerTop, outerBottom, frame);

		drawReticle(graphics, centerX, centerY, halfWidth, halfHeight);
	}

	private static void drawPanelJoints(GuiGraphics graphics, int width, int height, int left, int right, int top, int bottom, int frame) {
		// Here left, right, top and bottom are the outer frame edges. With outer top 1, seamY is
		// max(2, 0) = 2.
		int seamY = Math.max(2, top / 2);
		horizontal(graphics, 0, width, seamY, 0xFF131A1B);
		horizontal(graphics, 0, width, seamY + 1, 0xFF040708);
		// The lower seam sits at least 5 below the frame, at a third of the remaining space, but
		// never closer than 2 to the screen bottom.
		int bottomSeam = Math.min(height - 2, bottom + Math.max(5, (height - bottom) / 3));
		horizontal(graphics, 0, width, bottomSeam, 0xFF182021);
		horizontal(graphics, 0, width, bottomSeam + 1, 0xFF050809);
		int hingeHeight = Math.max(4, frame - 1);
		int hingeWidth = Math.max(5, frame);
		// Places the hinges a third of the way down the frame's inner height. max(0, ...) keeps
		// hingeY non-negative.
		int hingeY = Math.max(0, top + frame + (bottom - top - 2 * frame) / 3);
		// The left hinge ends at the outer left edge, with its start clamped to 0, and the right
		// hinge starts at the outer right edge.
		for (int x : new int[] { Math.max(0, left - hingeWidth), right }) {
			graphics.m_280509_(x, hingeY, x + hingeWidth, hingeY + hingeHeight, 0xFF1C2526);
			horizontal(graphics, x, x + hingeWidth, hingeY, 0xFF45504B);
			horizontal(graphics, x, x + hingeWidth, hingeY + hingeHeight - 1, SEAL);
			vertical(graphics, x + hingeWidth / 2, hingeY + 1, hingeY + hingeHeight - 1, SEAL);
		}
	}

	private static void drawReticle(GuiGraphics graphics, int centerX, int centerY, int halfWidth, int halfHeight) {
		// For halfWidth 228 and halfHeight 128, horizontalReach is 82, verticalReach is 81 and gap
		// is 4.
		int horizontalReach = Math.max(4, Math.min(halfWidth - 4, Math.round(halfWidth * 0.36F)));
		int verticalReach = Math.max(4, Math.min(halfHeight - 3, Math.round(halfHeight * 0.63F)));
		int gap = Math.max(2, Math.min(4, halfHeight / 12));

		// The right and lower arms start at gap + 1 so they mirror the left and upper arms around
		// the one-pixel centre. The upper arm reaches only a third of verticalReach, with a
		// minimum of gap + 2.
		sightHorizontal(graphics, centerX - horizontalReach, centerX - gap, centerY);
		sightHorizontal(graphics, centerX + gap + 1, centerX + horizontalReach + 1, centerY);
		sightVertical(graphics, centerX, centerY - Math.max(gap + 2, verticalReach / 3), centerY - gap);
		sightVertical(graphics, centerX, centerY + gap + 1, centerY + verticalReach + 1);
		graphics.m_280509_(centerX, centerY, centerX + 1, centerY + 1, SIGHT);

		// With reach 82 the step is 20, giving ticks at 20, 40, 60 and 80 on each side,
		// alternating half-lengths of 2 and 4.
		int tickStep = Math.max(4, horizontalReach / 4);
		int tick = 1;
		for (int distance = tickStep; distance <= horizontalReach; distance += tickStep, tick++) {
			int tickLength = tick % 2 == 0 ? 4 : 2;
			sightVertical(graphics, centerX - distance, centerY - tickLength, centerY + tickLength + 1);
			sightVertical(graphics, centerX + distance, centerY - tickLength, centerY + tickLength + 1);
		}
		// Range marks appear below the centre only, alternating half-widths of 3 and 5. Reach 81
		// gives marks at 20, 40, 60 and 80.
		int rangeStep = Math.max(4, verticalReach / 4);
		tick = 1;
		for (int distance = rangeStep; distance <= verticalReach; distance += rangeStep, tick++) {
			int tickWidth = tick % 2 == 0 ? 5 : 3;
			sightHorizontal(graphics, centerX - tickWidth, centerX + tickWidth + 1, centerY + distance);
		}
	}

	private static void sightHorizontal(GuiGraphics graphics, int left, int right, int y) {
		// The two-pixel shadow is drawn first, so the one-pixel SIGHT line covers its first row
		// and leaves one row of shadow showing.
		graphics.m_280509_(left, y, right, y + 2, SIGHT_SHADOW);
		horizontal(graphics, left, right, y, SIGHT);
	}

	private static void sightVertical(GuiGraphics graphics, int x, int top, int bottom) {
		graphics.m_280509_(x, top, x + 2, bottom, SIGHT_SHADOW);
		vertical(graphics, x, top, bottom, SIGHT);
	}

	/**
	 * The top and bottom bands span the full width, and the sides fill only between them, so each
	 * pixel of the ring is filled once.
	 */
	private static void ring(GuiGraphics graphics, int left, int top, int right, int bottom, int thickness, int color) {
		graphics.m_280509_(left, top, right, top + thickness, color);
		graphics.m_280509_(left, bottom - thickness, right, bottom, color);
		graphics.m_280509_(left, top + thickness, left + thickness, bottom - thickness, color);
		graphics.m_280509_(right - thickness, top + thickness, right, bottom - thickness, color);
	}

	private static void rivet(GuiGraphics graphics, int x, int y, int radius) {
		// A SEAL backing that is larger than the face, then a face with a light top row and a dark
		// middle row.
		graphics.m_280509_(x - radius - 1, y - radius, x + radius + 2, y + radius + 2, SEAL);
		graphics.m_280509_(x - radius, y - radius, x + radius + 1, y + radius + 1, 0xFF59635B);
		horizontal(graphics, x - radius, x + radius + 1, y - radius, 0xFF7F887D);
		horizontal(graphics, x - radius, x + radius + 1, y, 0xFF202A27);
	}

	private static void horizontal(GuiGraphics graphics, int left, int right, int y, int color) {
		graphics.m_280509_(left, y, right, y + 1, color);
	}

	private static void vertical(GuiGraphics graphics, int x, int top, int bottom, int color) {
		graphics.m_280509_(x, top, x + 1, bottom, color);
	}
}
