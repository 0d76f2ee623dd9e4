// Stand-in for Minecraft (host): GameTestRegistry, the game tests found on @GameTestHolder classes (never run here).
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GameTestRegistry {
    private static final List<TestFunction> TESTS = new ArrayList<>();

    /**
     * Registers each static @GameTest method taking a GameTestHelper. Its name is
     * "class.method" (lower case); its structure is "namespace:template" without the class
     * prefix, or "namespace:class.template" with it.
     */
    public static synchronized List<TestFunction> register(Class<?> holder, String namespace, boolean prefixTemplate) {
        List<TestFunction> added = new ArrayList<>();
        String className = holder.getSimpleName().toLowerCase(Locale.ROOT);
        List<Method> methods = new ArrayList<>(List.of(holder.getDeclaredMethods()));
        methods.sort(Comparator.comparing(Method::getName));
        for (Method method : methods) {
            GameTest test = method.getAnnotation(GameTest.class);
            if (test == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || method.getParameterTypes()[0] != GameTestHelper.class) {
                throw new IllegalArgumentException("Game test " + method + " must be static and take one GameTestHelper");
            }
            String testName = className + "." + method.getName().toLowerCase(Locale.ROOT);
            String template = test.m_177046_().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : test.m_177046_();
            String structure = namespace + ":" + (prefixTemplate ? className + "." + template : template);
            TestFunction function = new TestFunction(testName, structure, test.m_177042_(), method);
            if (TESTS.stream().anyMatch(t -> t.testName().equals(testName))) throw new IllegalStateException("Duplicate game test " + testName);
            TESTS.add(function);
            added.add(function);
        }
        return added;
    }
}
