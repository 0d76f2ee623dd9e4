// Stand-in for Minecraft (host): BlockTags, only the members the mod calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** Block tags; the vanilla blocks of Blocks add themselves to the tags they belong to. */
public final class BlockTags {
    /** DIRT */
    public static final TagKey<Block> f_144274_ = create("dirt");
    /** SAND */
    public static final TagKey<Block> f_13029_ = create("sand");
    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld");
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves");
    /** SNOW */
    public static final TagKey<Block> f_144279_ = create("snow");
    /** ICE */
    public static final TagKey<Block> f_13047_ = create("ice");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", name));
    }
}
