// Stand-in for Minecraft (host): TestFunction, one registered game test: batch, name, structure, timeout, method.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;

public record TestFunction(String batch, String testName, String structureName, int maxTicks, Method method) {
}
