// Stand-in for Minecraft (host): EditBox, a one-line text field: value, cursor, max length, typing and deleting while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setValue: cut to the max length, cursor to the end */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, length);
        }
    }

    /** setVisible */
    public void m_94194_(boolean visible) {
        f_93624_ = visible;
    }

    /** moveCursorToEnd */
    public void m_94201_() {
        cursor = value.length();
    }

    /** insertText: at the cursor, within the max length */
    public void m_94164_(String text) {
        String filtered = text.replaceAll("[\\p{Cntrl}\u00a7]", "");
        int room = maxLength - value.length();
        if (room <= 0 || filtered.isEmpty()) {
            return;
        }
        if (filtered.length() > room) {
            filtered = filtered.substring(0, room);
        }
        value = value.substring(0, cursor) + filtered + value.substring(cursor);
        cursor += filtered.length();
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && editable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(codePoint) || codePoint == '\u00a7') {
            return false;
        }
        m_94164_(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Modifiers are ignored: there is no Shift selection, no Ctrl word moves or deletes and no
        // Ctrl+A/C/V/X, all of which the real EditBox handles.
        switch (keyCode) {
            case 259 -> { // backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
                return true;
            }
            case 261 -> { // delete
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
                return true;
            }
            case 262 -> { // right
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            }
            case 263 -> { // left
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case 268 -> { // home
                cursor = 0;
                return true;
            }
            case 269 -> { // end
                cursor = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) {
            return false;
        }
        boolean inside = mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_ && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        m_93692_(inside);
        if (inside && button == 0) {
            // The click offset always subtracts a 4-pixel border and ignores how far the text has
            // scrolled, unlike the real EditBox, which measures from the first shown character.
            int offset = (int) mouseX - m_252754_() - 4;
            cursor = font.m_92834_(value, Math.max(0, offset)).length();
            return true;
        }
        return false;
    }
}
