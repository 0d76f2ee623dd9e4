// Stand-in for Minecraft (host): FormattedCharSink, receives the code points of a FormattedCharSequence (styles are not modelled).
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSink {
    /** accept: false stops the iteration */
    boolean m_6411_(int position, int codePoint);
}
