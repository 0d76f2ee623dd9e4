package net.lanriren.ancientwarfare.worldwar.client;

import net.lanriren.ancientwarfare.worldwar.TestStart;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.loading.StandInServer;

/** The client side of the booted start: the local player, client ticks, frames, and a clean state between tests. */
final class TestClient {
    private TestClient() {}

    static Minecraft mc() {
        TestStart.boot();
        return Minecraft.m_91087_();
    }

    /** One game tick as the single-player game runs it: the client (input sent), then the server. */
    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            mc().m_91398_();
            TestStart.tick(1);
        }
    }

    static void frame() {
        frame(1.0F);
    }

    static void frame(float partialTick) {
        mc().f_91063_.m_109093_(partialTick, 0L, true);
    }

    static <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z, float yaw) {
        T entity = type.m_20615_(TestStart.level());
        entity.m_7678_(x, y, z, yaw, 0.0F);
        TestStart.level().m_7967_(entity);
        return entity;
    }

    /** The client copy of a server entity, after a client tick brought it over. */
    static <T extends Entity> T copyOf(T serverEntity) {
        @SuppressWarnings("unchecked")
        T copy = (T) mc().f_91073_.copyOf(serverEntity);
        return copy;
    }

    /** Keys released, screen closed, player off any vehicle and back at spawn, entities cleared and gone from the client. */
    static void reset() {
        Minecraft mc = mc();
        KeyMapping.m_90847_();
        mc.m_91152_(null);
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        mc.m_91118_(null);
        TestStart.player().m_8127_();
        if (TestStart.player().f_36096_ != TestStart.player().f_36095_) TestStart.player().m_6915_();
        TestStart.player().m_7678_(StandInServer.SPAWN.m_123341_() + 0.5, 0, 0.5, 0.0F, 0.0F);
        mc.f_91074_.m_146922_(0.0F);
        mc.f_91074_.m_146926_(0.0F);
        TestStart.clearEntities();
        TestStart.tick(1);
        mc.m_91398_();
    }
}
