// Stand-in for Minecraft (host): Font, text measuring with fixed glyph widths (space 4, narrow scripts 6, wide scripts 9); nothing is drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Widths are fixed per code point, unlike the real Font, which takes them from the loaded
     * glyphs and gives § formatting codes no width; here § and its code letter each count.
     */
    public static int glyphWidth(int codePoint) {
        if (codePoint == ' ') {
            return 4;
        }
        return codePoint < 0x1100 ? 6 : 9;
    }

    /** width(String) */
    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            width += glyphWidth(cp);
            i += Character.charCount(cp);
        }
        return width;
    }

    /** width(FormattedText) */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(FormattedCharSequence.plainText(text));
    }

    /** plainSubstrByWidth: the longest prefix that fits in maxWidth */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            width += glyphWidth(cp);
            if (width > maxWidth) {
                break;
            }
            i += Character.charCount(cp);
        }
        return text.substring(0, i);
    }

    /** split: word-wrapped lines no wider than maxWidth (a word longer than a line is cut) */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String fit = m_92834_(rest, Math.max(maxWidth, 0));
                if (fit.length() < rest.length()) {
                    int space = fit.lastIndexOf(' ');
                    if (space > 0) {
                        fit = fit.substring(0, space);
                    } else if (fit.isEmpty()) {
                        fit = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                    }
                }
                lines.add(FormattedCharSequence.m_13714_(fit));
                rest = rest.substring(fit.length()).stripLeading();
            } while (!rest.isEmpty());
        }
        return lines;
    }
}
