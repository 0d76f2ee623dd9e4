/*
 * Shows the ship helm panel: two buttons that each pass a ShipHelmMenu button id through press,
 * the helm block entity's status text and a hint line. The status is read from the client world at
 * the menu's helm position on every draw. When the world, the block entity or its status is
 * missing, it falls back to an empty string and no status line is drawn.
 */
package net.lanriren.ancientwarfare.worldwar.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.lanriren.ancientwarfare.worldwar.block.ShipHelmBlockEntity;
import net.lanriren.ancientwarfare.worldwar.menu.ShipHelmMenu;

public final class ShipHelmScreen extends AbstractContainerScreen<ShipHelmMenu>
{
	/**
	 * Both buttons are 192 wide with 14-pixel margins: 14 + 192 + 14 = 220.
	 */
	private static final int PANEL_WIDTH = 220;
	private static final int PANEL_HEIGHT = 138;

	public ShipHelmScreen(ShipHelmMenu menu, Inventory playerInventory, Component title)
	{
		super(menu, playerInventory, title);
		this.f_97726_ = PANEL_WIDTH;
		this.f_97727_ = PANEL_HEIGHT;
	}

	@Override
	protected void m_7856_()
	{
		super.m_7856_();
		// Buttons are placed relative to the panel corner. Their menu's button ids are sent with
		// the container id.
		this.m_142416_(Button.m_253074_(Component.m_237115_(
			"screen.aw_addon.ship_helm.assemble"), button -> press(ShipHelmMenu.BUTTON_ASSEMBLE))
			.m_252987_(this.f_97735_ + 14, this.f_97736_ + 32, 192, 20).m_253136_());
		this.m_142416_(Button.m_253074_(Component.m_237115_(
			"screen.aw_addon.ship_helm.disassemble"), button -> press(ShipHelmMenu.BUTTON_DISASSEMBLE))
			.m_252987_(this.f_97735_ + 14, this.f_97736_ + 58, 192, 20).m_253136_());
	}

	private void press(int buttonId)
	{
		// Without the client or its f_91072_, the press is dropped without effect.
		if (this.f_96541_ != null && this.f_96541_.f_91072_ != null)
		{
			this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, buttonId);
		}
	}

	private String statusLine()
	{
		if (this.f_96541_ == null || this.f_96541_.f_91073_ == null)
		{
			return "";
		}
		// The lookup runs on each call, so the text follows the helm's current status; any other
		// block entity at that position yields no status.
		if (this.f_96541_.f_91073_.m_7702_(this.f_97732_.getHelmPos()) instanceof ShipHelmBlockEntity helm)
		{
			final String status = helm.getStatus();
			return status == null ? "" : status;
		}
		return "";
	}

	@Override
	protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
	{
		// Three fills drawn in order: the outer frame, a panel inset by 1 pixel on each side, and
		// a 21-pixel header strip over its top.
		graphics.m_280509_(this.f_97735_, this.f_97736_, this.f_97735_
				+ this.f_97726_, this.f_97736_ + this.f_97727_, 0xC0101418);
		graphics.m_280509_(this.f_97735_ + 1, this.f_97736_ + 1, this.f_97735_
				+ this.f_97726_ - 1, this.f_97736_ + this.f_97727_ - 1, 0xFF2A3138);
		graphics.m_280509_(this.f_97735_ + 1, this.f_97736_ + 1, this.f_97735_
				+ this.f_97726_ - 1, this.f_97736_ + 22, 0xFF39434C);
	}

	@Override
	protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY)
	{
		graphics.m_280614_(this.f_96547_, this.f_96539_, 14, 8, 0xFFFFFF, false);
		final String status = statusLine();
		if (!status.isEmpty())
		{
			// Only the first wrapped line of the status is shown.
			for (FormattedCharSequence line : this.f_96547_.m_92923_(
				Component.m_237113_(status), this.f_97726_ - 28))
			{
				graphics.m_280649_(this.f_96547_, line, 14, 92, 0xC8D2DA, false);
				break;
			}
		}
		// Status at y 92 and hint at y 112 sit below the second button, which ends at 58 + 20 =
		// 78.
		final String hint = Component.m_237115_("screen.aw_addon.ship_helm.hint").getString();
		graphics.m_280056_(this.f_96547_, hint, 14, 112, 0x8B97A0, false);
	}
}
