/*
 * Draws the container screen for the machine gun menu. It builds a 195 by 212 panel from four
 * corners of a shared background texture, draws slot frames for the ammo and player inventory, and
 * prints readouts taken from the menu: angles or aircraft ammo name, health, current belt or shell
 * count, and reserve ammunition. Its single button sends the menu's PACK_BUTTON id back through
 * the client's f_91072_ handler.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.lanriren.ancientwarfare.worldwar.menu.AAMachineGunMenu;

public class AAMachineGunScreen extends AbstractContainerScreen<AAMachineGunMenu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ancientwarfare", "textures/gui/guibackgroundlarge.png");
    private static final ResourceLocation WIDGETS = new ResourceLocation("ancientwarfare", "textures/gui/guibuttons1.png");
    private static final int TEXT_COLOR = 0xFFFFFF;

    public AAMachineGunScreen(AAMachineGunMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Layout fields used by the drawing code below: f_97726_ and f_97727_ size the background,
        // f_97728_/f_97729_ position the title, and f_97730_/f_97731_ position the label drawn
        // last.
        f_97726_ = 195;
        f_97727_ = 212;
        f_97728_ = 8;
        f_97729_ = 8;
        f_97730_ = 8;
        f_97731_ = 116;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The click handler checks f_96541_ and its f_91072_ for null, then passes the menu's
        // f_38840_ and PACK_BUTTON to m_105208_. The button sits 142, 5 from the panel origin and
        // is 45 by 18.
        m_142416_(Button.m_253074_(Component.m_237115_("screen.aw_addon.aa_machine_gun.pack"), button -> {
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, AAMachineGunMenu.PACK_BUTTON);
            }
        }).m_252987_(f_97735_ + 142, f_97736_ + 5, 45, 18).m_253136_());
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The panel is stitched from four corners of the texture, so its edges stay intact at this
        // size. A width of 195 splits into 97 and 98, so the right half samples from u = 158. A
        // height of 212 splits into 106 and 106, so the bottom half samples upward from row 240,
        // starting at v = 134.
        int halfWidth = f_97726_ / 2;
        int halfHeight = f_97727_ / 2;
        int rightWidth = f_97726_ - halfWidth;
        int bottomHeight = f_97727_ - halfHeight;
        graphics.m_280163_(BACKGROUND, f_97735_, f_97736_, 0, 0, halfWidth, halfHeight, 256, 256);
        graphics.m_280163_(BACKGROUND, f_97735_ + halfWidth, f_97736_, 256 - rightWidth, 0, rightWidth, halfHeight, 256, 256);
        graphics.m_280163_(BACKGROUND, f_97735_, f_97736_ + halfHeight, 0, 240 - bottomHeight, halfWidth, bottomHeight,
                256, 256);
        graphics.m_280163_(BACKGROUND, f_97735_ + halfWidth, f_97736_ + halfHeight, 256 - rightWidth, 240 - bottomHeight,
                rightWidth, bottomHeight, 256, 256);
        drawSlots(graphics, AAMachineGunMenu.AMMO_X, AAMachineGunMenu.AMMO_Y, AAMachineGunMenu.AMMO_SLOTS, 1);
        drawSlots(graphics, AAMachineGunMenu.PLAYER_X, AAMachineGunMenu.PLAYER_Y, 9, 3);
        // The last single row at y 186 sits below the three rows of nine slots.
        drawSlots(graphics, AAMachineGunMenu.PLAYER_X, 186, 9, 1);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title string is passed through m_92834_ with a width of 130 before it is drawn.
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(this.f_96539_.getString(), 130), this.f_97728_, this.f_97729_, TEXT_COLOR, false);
        // In aircraft mode the ammo name replaces the yaw and elevation readout.
        graphics.m_280614_(this.f_96547_, f_97732_.isAircraft()
                ? f_97732_.getAircraftAmmoName()
                : Component.m_237110_("screen.aw_addon.aa_machine_gun.angles", angle(f_97732_.getTurretYaw()), angle(f_97732_.getElevation())),
                8, 25, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("screen.aw_addon.aa_machine_gun.health", f_97732_.getHealth()), 8, 38, TEXT_COLOR, false);
        // Aircraft show the ammo name times the remaining count. Other guns show the current belt
        // out of 4096 when belt-fed, or the current shells out of 64, under the matching
        // translation key.
        graphics.m_280614_(this.f_96547_, f_97732_.isAircraft()
                ? Component.m_237113_(f_97732_.getAircraftAmmoName().getString() + " \u00d7 " + f_97732_.getAmmoRemaining())
                : Component.m_237110_(f_97732_.isBeltFed()
                ? "screen.aw_addon.aa_machine_gun.current_belt"
                : "screen.aw_addon.aa_cannon.current_shells",
                f_97732_.getCurrentBeltRemaining(), f_97732_.isBeltFed() ? 4096 : 64),
                8, 80, TEXT_COLOR, false);
        // The reserve line is left out for aircraft because their total is already shown above.
        if (!f_97732_.isAircraft()) {
            graphics.m_280614_(this.f_96547_, Component.m_237110_(f_97732_.isBeltFed()
                    ? "screen.aw_addon.aa_machine_gun.ammunition"
                    : "screen.aw_addon.aa_cannon.ammunition",
                    f_97732_.getBeltCount(), f_97732_.getAmmoRemaining()), 8, 94, TEXT_COLOR, false);
        }
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, TEXT_COLOR, false);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The order matters: m_280273_ draws first, then the screen contents, and m_280072_ last,
        // so it lies on top of everything.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * Each slot frame is an 18 by 18 tile from (152, 120) of the widgets texture. It is drawn one
     * pixel up and left of the slot position, with 18-pixel spacing.
     */
    private void drawSlots(GuiGraphics graphics, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                graphics.m_280163_(WIDGETS, f_97735_ + x + col * 18 - 1, f_97736_ + y + row * 18 - 1, 152, 120, 18, 18, 256, 256);
            }
        }
    }

    private static String angle(float degrees) {
        // Uses Locale.ROOT so that one decimal always prints with a dot, whatever the player's
        // locale.
        return String.format(Locale.ROOT, "%.1f", degrees);
    }
}
