// Stand-in for Forge (host): IEntityAdditionalSpawnData, extra bytes an entity writes into its spawn packet and reads back on the client.
package net.minecraftforge.entity;

import net.minecraft.network.FriendlyByteBuf;

public interface IEntityAdditionalSpawnData {
    void writeSpawnData(FriendlyByteBuf buffer);

    void readSpawnData(FriendlyByteBuf buffer);
}
