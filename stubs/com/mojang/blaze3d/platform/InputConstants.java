// Stand-in for Minecraft (host): InputConstants, key identities and the physical key state (set by KeyboardHandler instead of GLFW).
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    private static final Set<Integer> PHYSICAL_KEYS_DOWN = ConcurrentHashMap.newKeySet();

    /** getKey(keysym, scancode) */
    public static Key m_84827_(int keysym, int scancode) {
        return keysym == -1 ? Type.SCANCODE.m_84895_(scancode) : Type.KEYSYM.m_84895_(keysym);
    }

    /** The stand-in's keyboard: whether a key (GLFW code) is held. */
    public static boolean isPhysicalKeyDown(int key) {
        return PHYSICAL_KEYS_DOWN.contains(key);
    }

    /** Sets the held state of a key (GLFW code); KeyboardHandler calls this for each key event. */
    public static void setPhysicalKeyDown(int key, boolean down) {
        if (down) {
            PHYSICAL_KEYS_DOWN.add(key);
        } else {
            PHYSICAL_KEYS_DOWN.remove(key);
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new ConcurrentHashMap<>();

        Type(String defaultPrefix) {
            this.defaultPrefix = defaultPrefix;
        }

        /** getOrCreate */
        public Key m_84895_(int value) {
            return map.computeIfAbsent(value, v -> new Key(defaultPrefix + "." + (v == -1 ? "unknown" : v), this, v));
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        /** getType */
        public Type m_84868_() {
            return type;
        }

        /** getValue */
        public int m_84873_() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
