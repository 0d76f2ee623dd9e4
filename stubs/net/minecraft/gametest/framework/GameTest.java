// Stand-in for Minecraft (host): GameTest, marks a game test method (template, timeout); the game's test server runs them, not this build.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** template */
    String m_177046_() default "";

    /** timeoutTicks */
    int m_177042_() default 100;
}
