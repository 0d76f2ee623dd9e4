// Stand-in for Forge (host): reads the [[mods]] and [[dependencies.X]] tables of META-INF/mods.toml files.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ModsToml {
    public record Entry(String modId, String displayName, String version, Set<String> dependencies) {
    }

    private ModsToml() {
    }

    /** Every mod declared by a META-INF/mods.toml visible to the loader, by id. */
    public static Map<String, Entry> read(ClassLoader loader) {
        Map<String, Entry> mods = new LinkedHashMap<>();
        try {
            Enumeration<URL> files = loader.getResources("META-INF/mods.toml");
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                try (InputStream in = url.openStream()) {
                    parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).forEach(e -> mods.putIfAbsent(e.modId(), e));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read META-INF/mods.toml", e);
        }
        return mods;
    }

    /** Only the keys the loader needs: modId, displayName, version under [[mods]]; modId under [[dependencies.X]]. */
    static List<Entry> parse(String text) {
        List<Map<String, String>> mods = new ArrayList<>();
        Map<String, Set<String>> deps = new LinkedHashMap<>();
        Map<String, String> table = null;
        String depOwner = null;
        for (String raw : text.split("\\R")) {
            String line = stripComment(raw).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                String name = line.replaceAll("[\\[\\]\\s]", "");
                table = null;
                depOwner = null;
                if (name.equals("mods")) {
                    table = new LinkedHashMap<>();
                    mods.add(table);
                } else if (name.startsWith("dependencies.")) {
                    depOwner = name.substring("dependencies.".length());
                    table = new LinkedHashMap<>();
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || table == null) continue;
            String key = line.substring(0, eq).trim();
            String value = unquote(line.substring(eq + 1).trim());
            table.put(key, value);
            if (depOwner != null && key.equals("modId")) deps.computeIfAbsent(depOwner, k -> new LinkedHashSet<>()).add(value);
        }
        List<Entry> out = new ArrayList<>();
        for (Map<String, String> mod : mods) {
            String id = mod.get("modId");
            if (id == null) continue;
            out.add(new Entry(id, mod.getOrDefault("displayName", id), mod.getOrDefault("version", "0"), deps.getOrDefault(id, Set.of())));
        }
        return out;
    }

    private static String stripComment(String line) {
        boolean inString = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') inString = !inString;
            if (c == '#' && !inString) return line.substring(0, i);
        }
        return line;
    }

    private static String unquote(String value) {
        // Only what follows the opening delimiter on the same line is kept, with escapes left as
        // written. A full TOML parser reads multi-line strings across lines and decodes their
        // escapes.
        if (value.startsWith("\"\"\"") || value.startsWith("'''")) return value.substring(3).replace("\"\"\"", "").replace("'''", "");
        if ((value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'")) && value.length() >= 2) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
