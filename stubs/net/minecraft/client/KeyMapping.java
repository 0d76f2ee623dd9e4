// Stand-in for Minecraft (host): KeyMapping, a named key with held state and a click counter; Forge conflict contexts decide when it counts.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private IKeyConflictContext keyConflictContext;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    /** Forge: with a conflict context */
    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.m_84895_(keyCode);
        this.key = defaultKey;
        this.keyConflictContext = context;
        KeyMapping previous = ALL.put(name, this);
        if (previous != null) {
            BY_KEY.getOrDefault(previous.key, new ArrayList<>()).remove(previous);
        }
        BY_KEY.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** click: one click for the first mapping of the key whose context is active */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
            if (mapping.keyConflictContext.isActive()) {
                mapping.clickCount++;
                return;
            }
        }
    }

    /** set: every mapping of the key takes the held state */
    public static void m_90837_(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : BY_KEY.getOrDefault(key, List.of())) {
            mapping.m_7249_(down);
        }
    }

    /** releaseAll */
    public static void m_90847_() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    /** isDown: held and its context is active */
    public boolean m_90857_() {
        // Forge's KeyMapping also needs its key modifier (Shift, Control or Alt) to match before
        // the key counts as held; this stub has no modifiers, so only the held flag and the
        // conflict context decide.
        return isDown && keyConflictContext.isActive();
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** setDown */
    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    private void release() {
        clickCount = 0;
        m_7249_(false);
    }

    /** getName */
    public String m_90860_() {
        return name;
    }

    /** matches(keysym, scancode) */
    public boolean m_90832_(int keysym, int scancode) {
        if (keysym == -1) {
            return key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scancode;
        }
        return key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keysym;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return keyConflictContext;
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Minecraft orders categories by its own fixed category order and compares the translated
        // names; this stub compares the raw category and name strings alphabetically.
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }

    @Override
    public String toString() {
        return "KeyMapping[" + name + " -> " + key + "]";
    }
}
