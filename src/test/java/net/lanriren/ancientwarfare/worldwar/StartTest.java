package net.lanriren.ancientwarfare.worldwar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import net.minecraftforge.fml.loading.StandInLoader;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startLoadsTheModAndTicksTheWorld() {
        StandInLoader.State state = TestStart.boot();
        assertNotNull(state.mod(WorldWarMod.MOD_ID));
        long before = TestStart.level().m_46467_();
        TestStart.tick(5);
        assertEquals(before + 5, TestStart.level().m_46467_());
    }
}
