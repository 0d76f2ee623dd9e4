// Stand-in for Forge (host): finds classes carrying @Mod, @Mod.EventBusSubscriber or @GameTestHolder in the build output directories.
package net.minecraftforge.fml.loading;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public final class ClassScanner {
    private static final byte[] MOD = "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] GAME_TESTS = "Lnet/minecraftforge/gametest/GameTestHolder;".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8);

    public record Found(List<String> modClasses, List<String> subscriberClasses, List<String> gameTestClasses, Set<Path> roots) {
    }

    private ClassScanner() {
    }

    /** Scans every class directory the loader sees (jars are libraries and are skipped). */
    public static Found scan(ClassLoader loader) {
        Set<Path> roots = classDirectories(loader);
        List<String> mods = new ArrayList<>();
        List<String> subscribers = new ArrayList<>();
        List<String> gameTests = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '.');
                    name = name.substring(0, name.length() - ".class".length());
                    if (!seen.add(name)) continue;
                    byte[] bytes = Files.readAllBytes(file);
                    if (contains(bytes, MOD)) mods.add(name);
                    if (contains(bytes, SUBSCRIBER)) subscribers.add(name);
                    if (contains(bytes, GAME_TESTS)) gameTests.add(name);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        mods.sort(null);
        subscribers.sort(null);
        gameTests.sort(null);
        return new Found(mods, subscribers, gameTests, roots);
    }

    static Set<Path> classDirectories(ClassLoader loader) {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources("");
            while (urls.hasMoreElements()) addUrl(roots, urls.nextElement());
        } catch (IOException ignored) {
            // fall through to the other sources
        }
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l instanceof URLClassLoader urlLoader) {
                for (URL url : urlLoader.getURLs()) addUrl(roots, url);
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) addPath(roots, Paths.get(entry), true);
        }
        try {
            addUrl(roots, ClassScanner.class.getProtectionDomain().getCodeSource().getLocation());
        } catch (RuntimeException ignored) {
            // no code source: nothing more to add
        }
        return roots;
    }

    private static void addUrl(Set<Path> roots, URL url) {
        if (url == null || !"file".equals(url.getProtocol())) return;
        try {
            addPath(roots, Paths.get(url.toURI()), true);
        } catch (URISyntaxException | RuntimeException ignored) {
            // not a local path
        }
    }

    /** Directories are roots; a jar's manifest Class-Path (surefire's launcher jar) is followed. */
    private static void addPath(Set<Path> roots, Path path, boolean followManifest) {
        if (Files.isDirectory(path)) {
            roots.add(path.toAbsolutePath().normalize());
        } else if (followManifest && path.toString().endsWith(".jar") && Files.isRegularFile(path)) {
            try (JarFile jar = new JarFile(path.toFile())) {
                Manifest manifest = jar.getManifest();
                String classPath = manifest == null ? null : manifest.getMainAttributes().getValue("Class-Path");
                if (classPath == null) return;
                for (String item : classPath.trim().split("\\s+")) {
                    try {
                        URL url = new URL(path.toUri().toURL(), item);
                        if ("file".equals(url.getProtocol())) addPath(roots, Paths.get(url.toURI()), false);
                    } catch (IOException | URISyntaxException | RuntimeException ignored) {
                        // skip entries that are not local files
                    }
                }
            } catch (IOException ignored) {
                // unreadable jar: nothing to follow
            }
        }
    }

    /**
     * A class is listed when its bytes hold the annotation's descriptor anywhere, unlike Forge,
     * which parses each class file to read the annotations the class itself carries.
     */
    private static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
