// Stand-in for Minecraft (host): ClientLevel, the client's level: an in-memory Level on the client side that mirrors the same-process server level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.PlayMessages;

public class ClientLevel extends net.minecraft.world.level.Level {
    /** The server level whose blocks and entities this level shows (the chunk and entity packets). */
    private ServerLevel source;
    /** Client copies by server entity id. */
    private final Map<Integer, Entity> copies = new HashMap<>();

    public ClientLevel() {
        super(true);
    }

    /** entitiesForRendering: the live entities */
    public Iterable<Entity> m_104735_() {
        return liveEntities();
    }

    /** Blocks are those of the server level (as received in chunk packets). */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        return source != null ? source.m_8055_(pos) : super.m_8055_(pos);
    }

    /** Block entities are those of the server level (as received in block entity data packets). */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity m_7702_(BlockPos pos) {
        return source != null ? source.m_7702_(pos) : super.m_7702_(pos);
    }

    /** The client copy of a server entity, or null. */
    public Entity copyOf(Entity serverEntity) {
        Entity copy = copies.get(serverEntity.m_19879_());
        return copy != null && !copy.m_213877_() ? copy : null;
    }

    /**
     * Applies what the server would send this tick: spawn packets (a copy of each new entity with its
     * id, UUID, position and spawn data), removals, and for every copy its position, rotation, motion
     * and entity data; the local player takes the server player's position and vehicle.
     */
    public void syncFrom(ServerLevel level, Player serverPlayer, Player local) {
        this.source = level;
        this.gameTime = level.m_46467_();
        List<Entity> seen = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof Player || e.m_213877_()) continue;
            Entity copy = copyOf(e);
            if (copy == null) copy = spawnCopy(e);
            if (copy == null) continue;
            seen.add(copy);
            copy.f_19854_ = e.f_19854_;
            copy.f_19855_ = e.f_19855_;
            copy.f_19856_ = e.f_19856_;
            copy.f_19859_ = e.f_19859_;
            copy.f_19860_ = e.f_19860_;
            copy.m_6034_(e.m_20185_(), e.m_20186_(), e.m_20189_());
            copy.m_146922_(e.m_146908_());
            copy.m_146926_(e.m_146909_());
            copy.m_20256_(e.m_20184_());
            copy.m_6853_(e.m_20096_());
            copy.m_20088_().copyFrom(e.m_20088_());
        }
        for (Entity copy : new ArrayList<>(copies.values())) {
            if (!seen.contains(copy)) {
                copy.m_20153_();
                copy.m_8127_();
                copy.m_146870_();
                copies.remove(copy.m_19879_());
            }
        }
        for (Entity e : level.m_8583_()) {
            Entity copy = e == serverPlayer ? local : copyOf(e);
            if (copy == null) continue;
            Entity vehicle = e.m_20202_() == null ? null : copyOf(e.m_20202_());
            if (vehicle != copy.m_20202_()) {
                if (vehicle == null) copy.m_8127_(); else copy.m_7998_(vehicle, true);
            }
        }
        local.f_19854_ = serverPlayer.f_19854_;
        local.f_19855_ = serverPlayer.f_19855_;
        local.f_19856_ = serverPlayer.f_19856_;
        local.m_6034_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
        purgeRemoved();
    }

    private Entity spawnCopy(Entity e) {
        Entity copy = e.m_6095_().m_20615_(this);
        if (copy == null) return null;
        copy.m_20234_(e.m_19879_());
        copy.m_20084_(e.m_20148_());
        copy.m_7678_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_());
        copy.m_20088_().copyFrom(e.m_20088_());
        if (copy instanceof IEntityAdditionalSpawnData data) {
            data.readSpawnData(new PlayMessages.SpawnEntity(e).getAdditionalData());
        }
        if (!m_7967_(copy)) return null;
        copies.put(copy.m_19879_(), copy);
        return copy;
    }

    /** The client's entity tick: each copy that rides nothing ticks, then its passengers are placed on it; players are not ticked here. */
    public void tickClient() {
        purgeRemoved();
        for (Entity e : liveEntities()) {
            if (e instanceof Player || e.m_20159_()) continue;
            e.m_146867_();
            e.f_19797_++;
            e.m_8119_();
            for (Entity passenger : e.m_20197_()) {
                if (!(passenger instanceof Player)) {
                    passenger.m_146867_();
                    passenger.f_19797_++;
                    passenger.m_6083_();
                } else {
                    e.m_7332_(passenger);
                }
            }
        }
        purgeRemoved();
    }
}
