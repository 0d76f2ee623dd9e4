/*
 * Opens the AA gun screen and the ship helm screen the way a player would and checks their text
 * and buttons. render draws a screen once into fresh GuiGraphics and returns the collected texts;
 * click presses and releases inside a labelled button and then renders a frame.
 * HeadquartersScreenTest reuses both helpers. The gun test opens its screen with the R key and
 * packs the gun; the helm test uses the block and presses Assemble and Disassemble. cleanUp
 * removes the helm, resets the player flag the helm test sets, clears the inventory and resets the
 * client.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.entity.AAMachineGunEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class GunAndHelmScreenTest {
    private static final BlockPos HELM = new BlockPos(-3, 0, 4);

    @AfterEach
    void cleanUp() {
        TestStart.level().m_46597_(HELM, Blocks.f_50016_.m_49966_());
        TestStart.player().m_20260_(false);
        TestStart.player().m_150109_().m_6211_();
        TestClient.reset();
    }

    static List<String> render(Screen screen) {
        GuiGraphics graphics = new GuiGraphics(TestClient.mc());
        // The screen is drawn with the mouse at 0,0 and a partial tick of 1.
        screen.m_88315_(graphics, 0, 0, 1.0F);
        return graphics.texts();
    }

    /** Clicks the button with this label, then a frame passes. */
    static void click(Screen screen, String label) {
        // The first Button whose label matches exactly is used; a missing label fails with an
        // AssertionError that names it.
        Button button = screen.m_6702_().stream().filter(b -> b instanceof Button w && w.m_6035_().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label));
        // Press and release land 2 pixels right of and below the button's corner, so both fall
        // inside it.
        screen.m_6375_(button.m_252754_() + 2, button.m_252907_() + 2, 0);
        screen.m_6348_(button.m_252754_() + 2, button.m_252907_() + 2, 0);
        TestClient.frame();
    }

    @Test
    void inventoryKeyOpensTheGunScreenWithReadoutsAndPackGivesTheItem() {
        Minecraft mc = TestClient.mc();
        AAMachineGunEntity gun = TestClient.spawn(WorldWarContent.AA_MACHINE_GUN_ENTITY.get(), 2.5, 0, 0.5, 0.0F);
        gun.m_6836_(0, new ItemStack(WorldWarContent.MACHINE_GUN_BELT.get()));
        gun.m_6096_(TestStart.player(), InteractionHand.MAIN_HAND);
        TestClient.tick(1);
        // Action 1 and then 0 are a GLFW press and release of R; two ticks follow because the
        // screen opens only once the server has opened the menu.
        mc.f_91068_.m_90893_(0L, GLFW.GLFW_KEY_R, 0, 1, 0);
        mc.f_91068_.m_90893_(0L, GLFW.GLFW_KEY_R, 0, 0, 0);
        TestClient.tick(2);
        AAMachineGunScreen screen = assertInstanceOf(AAMachineGunScreen.class, mc.f_91080_);
        List<String> texts = render(screen);
        // Health is shown truncated to int; the failure message gives the raw health and every
        // rendered line.
        assertTrue(texts.contains("Health: " + (int) gun.getHealth()), gun.getHealth() + " " + texts);
        // One belt item in slot 0 reads as 1 belt of 4096 rounds.
        assertTrue(texts.contains("Belts: 1 (4096 rounds)"), texts.toString());
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Yaw ") && t.contains("Pitch ")), texts.toString());

        click(screen, "Pack");
        TestClient.tick(1);
        // One tick after the Pack click the gun entity is removed and the menu closes, taking the
        // screen with it. The player then holds the gun item, whose GunData tag keeps TurretYaw.
        assertTrue(gun.m_213877_());
        assertNull(mc.f_91080_, "the server closed the menu, so the screen closed");
        assertTrue(TestStart.player().m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(WorldWarContent.AA_MACHINE_GUN.get())
                && stack.m_41783_().m_128469_("GunData").m_128441_("TurretYaw")), "packed with its GunData");
    }

    @Test
    void helmConsoleButtonsAssembleAndDisassembleAndShowTheStatus() {
        Minecraft mc = TestClient.mc();
        TestStart.level().m_46597_(HELM, WorldWarContent.SHIP_HELM.get().m_49966_());
        BlockState helm = TestStart.level().m_8055_(HELM);
        // The flag is set true before the helm block is used, and cleanUp turns it back to false.
        TestStart.player().m_20260_(true);
        helm.m_60734_().m_6227_(helm, TestStart.level(), HELM, TestStart.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(HELM), Direction.UP, HELM, false));
        TestClient.tick(1);
        ShipHelmScreen screen = assertInstanceOf(ShipHelmScreen.class, mc.f_91080_);
        click(screen, "Assemble");
        List<String> texts = render(screen);
        // With nothing built around the helm, assembling reports that nothing is connected to the
        // core as the first wrapped line of the status.
        assertTrue(texts.contains("Nothing connected to the core"), "first wrapped line of the status: " + texts);
        click(screen, "Disassemble");
        List<String> after = render(screen);
        // Disassembling gives the same number of text lines with different content, so its status
        // replaced the assemble status.
        assertEquals(texts.size(), after.size());
        assertTrue(!after.equals(texts), "the disassemble status replaces the assemble one: " + after);
    }
}
