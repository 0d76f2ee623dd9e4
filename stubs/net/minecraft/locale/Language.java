// Stand-in for Minecraft (host): Language, the en_us translations read from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Loads the en_us tables lazily on first use, from the listed namespaces and from every assets
 * folder found as a directory on the class path, with later files winning on duplicate keys;
 * vanilla Minecraft's default language reads only the minecraft lang file.
 */
public abstract class Language {
    /** Namespaces always looked up, besides any assets/<namespace> folder found on the class path. */
    private static final String[] KNOWN_NAMESPACES = {"minecraft", "aw_addon", "ancientwarfare"};
    private static volatile Language instance;

    /** getInstance: loaded from the class path on first use. */
    public static Language m_128107_() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                language = instance;
            }
        }
        return language;
    }

    /** getOrDefault(key, fallback) */
    public abstract String m_118919_(String key, String fallback);

    /** has */
    public abstract boolean m_6722_(String key);

    /** getOrDefault(key): the key itself when missing */
    public String m_6834_(String key) {
        return m_118919_(key, key);
    }

    /** getOrDefault(key), the one-argument form Component uses */
    public String m_118919_(String key) {
        return m_118919_(key, key);
    }

    /** A language over a fixed table. */
    public static Language of(Map<String, String> table) {
        Map<String, String> copy = Map.copyOf(table);
        return new Language() {
            @Override
            public String m_118919_(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean m_6722_(String key) {
                return copy.containsKey(key);
            }
        };
    }

    private static Language loadDefault() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        Set<String> namespaces = new LinkedHashSet<>(java.util.List.of(KNOWN_NAMESPACES));
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
                    if (dirs != null) {
                        for (File dir : dirs) {
                            namespaces.add(dir.getName());
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
            // only the known namespaces are read
        }
        Map<String, String> table = new HashMap<>();
        for (String namespace : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream();
                         Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            table.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable or malformed lang file throws here, where vanilla Minecraft logs
                // the error and goes on.
                throw new IllegalStateException("Could not read lang file of namespace " + namespace, e);
            }
        }
        return of(table);
    }
}
