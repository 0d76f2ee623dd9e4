/*
 * Checks that the game tests the booted mod registers match, one for one, the @GameTest methods
 * found by scanning its compiled class directory. For each method it rebuilds the expected
 * structure name from the annotations and compares it, and the tick limit, with the registered
 * TestFunction. It also requires the structure's .nbt resource to exist.
 */
package net.lanriren.ancientwarfare.worldwar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import org.junit.jupiter.api.Test;

class GameTestRegistrationTest {
    /** Every @GameTest method in the mod's compiled classes, found by reflection. */
    private static List<Method> annotatedMethods() throws Exception {
        // The code source must be a directory of class files, since the scan walks it with
        // Files.walk; the next assertion fails with the path otherwise.
        Path root = Path.of(WorldWarMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertTrue(Files.isDirectory(root), root.toString());
        List<Method> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root.resolve("net/lanriren/ancientwarfare/worldwar"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // Turns the relative path into a binary class name, so a nested class file
                // Foo$Bar.class becomes Foo$Bar, which Class.forName accepts. Loading with
                // initialize false avoids running static initializers.
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                for (Method m : Class.forName(name, false, WorldWarMod.class.getClassLoader()).getDeclaredMethods()) {
                    if (m.isAnnotationPresent(GameTest.class)) found.add(m);
                }
            }
        }
        return found;
    }

    @Test
    void everyGameTestMethodIsRegisteredWithItsTemplate() throws Exception {
        List<TestFunction> registered = TestStart.boot().gameTests();
        // Collectors.toMap throws on a duplicate key, so two registered functions for the same
        // method fail here.
        Map<Method, TestFunction> byMethod = registered.stream().collect(Collectors.toMap(TestFunction::method, Function.identity()));
        List<Method> methods = annotatedMethods();
        // The floor of 60 stops an empty or broken scan from passing the loop without checking
        // anything.
        assertTrue(methods.size() >= 60, "game tests found: " + methods.size());
        for (Method m : methods) {
            TestFunction function = byMethod.get(m);
            assertNotNull(function, "not registered: " + m);
            Class<?> holder = m.getDeclaringClass();
            GameTest test = m.getAnnotation(GameTest.class);
            PrefixGameTestTemplate prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
            // Example: method cannonFires in class CannonTests, with an empty template and no
            // prefix annotation, is expected as namespace:cannontests.cannonfires. A prefix
            // annotation with value false drops the class part.
            String template = test.m_177046_().isEmpty() ? m.getName().toLowerCase(Locale.ROOT) : test.m_177046_();
            if (prefix == null || prefix.value()) template = holder.getSimpleName().toLowerCase(Locale.ROOT) + "." + template;
            String namespace = holder.getAnnotation(GameTestHolder.class).value();
            assertEquals(namespace + ":" + template, function.structureName(), m.toString());
            assertEquals(test.m_177042_(), function.maxTicks(), m.toString());
            String[] id = function.structureName().split(":");
            assertNotNull(WorldWarMod.class.getClassLoader().getResource("data/" + id[0] + "/structures/" + id[1] + ".nbt"), function.structureName());
        }
        // Each scanned method matched a distinct function, so equal sizes mean no extra
        // registrations.
        assertEquals(methods.size(), registered.size(), "registered game tests that are no @GameTest method of the mod");
    }
}
