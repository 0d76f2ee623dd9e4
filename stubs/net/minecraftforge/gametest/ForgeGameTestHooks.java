// Stand-in for Forge (host): ForgeGameTestHooks, registers @GameTestHolder classes' game tests by annotation.
package net.minecraftforge.gametest;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestFunction;

public class ForgeGameTestHooks {
    /**
     * The holder's namespace comes from @GameTestHolder (or the given mod id); the template gets
     * the class-name prefix unless @PrefixGameTestTemplate(false). When
     * -Dforge.enabledGameTestNamespaces lists namespaces, only those are registered.
     */
    public static List<TestFunction> register(Class<?> holder, String modId) {
        GameTestHolder annotation = holder.getAnnotation(GameTestHolder.class);
        String namespace = annotation == null || annotation.value().isEmpty() ? modId : annotation.value();
        String enabled = System.getProperty("forge.enabledGameTestNamespaces", "");
        Set<String> namespaces = Arrays.stream(enabled.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
        if (!namespaces.isEmpty() && !namespaces.contains(namespace)) return List.of();
        PrefixGameTestTemplate prefix = holder.getAnnotation(PrefixGameTestTemplate.class);
        return GameTestRegistry.register(holder, namespace, prefix == null || prefix.value());
    }
}
