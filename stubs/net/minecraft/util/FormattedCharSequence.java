// Stand-in for Minecraft (host): FormattedCharSequence, a line of text handed out code point by code point.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** accept */
    boolean m_13731_(FormattedCharSink sink);

    /** forward: the code points of a plain string */
    static FormattedCharSequence m_13714_(String text) {
        return sink -> {
            int position = 0;
            while (position < text.length()) {
                int codePoint = text.codePointAt(position);
                if (!sink.m_6411_(position, codePoint)) {
                    return false;
                }
                position += Character.charCount(codePoint);
            }
            return true;
        };
    }

    /** The plain text of a sequence. */
    static String plainText(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.m_13731_((position, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
