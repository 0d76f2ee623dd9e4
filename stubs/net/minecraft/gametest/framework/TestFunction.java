// Stand-in for Minecraft (host): TestFunction, one registered game test: name, structure, timeout, method.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;

public record TestFunction(String testName, String structureName, int maxTicks, Method method) {
}
