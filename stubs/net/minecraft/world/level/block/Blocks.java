// Stand-in for Minecraft (host): Blocks, only the members the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

/**
 * The vanilla blocks the mod names, each with its id, hardness, shape/collision and fluid.
 * Each registers itself under its minecraft: id in the block registry when Blocks loads.
 */
public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new AirBlock(Properties.m_284310_()));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(props("stone").m_60913_(1.5F, 6.0F).m_60999_()),
            BlockTags.f_13061_);
    /** GRAVEL */
    public static final Block f_49994_ = register("gravel", new Block(props("stone").m_60978_(0.6F)));
    /** OAK_PLANKS */
    public static final Block f_50705_ = register("oak_planks",
            new Block(props("wood").m_60913_(2.0F, 3.0F).m_60918_(SoundType.f_56736_)));
    /** BEDROCK: unbreakable (negative hardness). */
    public static final Block f_50752_ = register("bedrock", new Block(props("stone").m_60913_(-1.0F, 3600000.0F)));
    /** WATER */
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, props("water").m_60978_(100.0F)));
    /** FIRE */
    public static final Block f_50083_ = register("fire", new FireBlock(props("fire")));
    /** SPAWNER */
    public static final Block f_50085_ = register("spawner",
            new Block(props("stone").m_60978_(5.0F).m_60999_().m_60955_().m_60918_(SoundType.f_56743_)));
    /** SNOW (one layer: 2 pixels high, no collision) */
    public static final Block f_50125_ = register("snow", new Block(props("snow").m_60978_(0.1F).m_280170_()) {
        // This is always the one-layer shape; Minecraft's snow block has a layers property from 1
        // to 8 whose shape grows by 2 pixels per layer, which this stub lacks.
        private final VoxelShape shape = m_49796_(0, 0, 0, 16, 2, 16);

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }

        @Override
        public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.m_83040_();
        }
    }, BlockTags.f_144279_);
    /** CLAY */
    public static final Block f_50129_ = register("clay", new Block(props("clay").m_60978_(0.6F)));
    /** POWDER_SNOW */
    public static final Block f_152499_ = register("powder_snow", new Block(props("snow").m_60978_(0.25F).m_60910_()),
            BlockTags.f_144279_);
    /** MOSS_CARPET */
    public static final Block f_152543_ = register("moss_carpet", new Block(props("plant").m_60978_(0.1F)) {
        private final VoxelShape shape = m_49796_(0, 0, 0, 16, 1, 16);

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }
    });
    /** MOSS_BLOCK */
    public static final Block f_152544_ = register("moss_block", new Block(props("plant").m_60978_(0.1F)));
    /** SEAGRASS (under water) */
    public static final Block f_50037_ = register("seagrass", underwaterPlant());
    /** TALL_SEAGRASS */
    public static final Block f_50038_ = register("tall_seagrass", underwaterPlant());
    /** KELP */
    public static final Block f_50575_ = register("kelp", underwaterPlant());
    /** KELP_PLANT */
    public static final Block f_50576_ = register("kelp_plant", underwaterPlant());

    private Blocks() {
    }

    private static Properties props(String color) {
        return Properties.m_284310_().m_284180_(MapColor.named(color));
    }

    @SafeVarargs
    private static Block register(String name, Block block, TagKey<Block>... tags) {
        // A name already in the registry keeps its earlier block, and the new one is returned
        // unregistered, where Minecraft's registry rejects a duplicate key with an exception.
        ResourceLocation id = new ResourceLocation("minecraft", name);
        ForgeRegistry<Block> registry = RegistryManager.of(Registries.f_256747_);
        if (!registry.containsKey(id)) {
            registry.register(id, block);
        }
        // Tag membership is fixed here when Blocks loads, while in Minecraft block tags are filled
        // from data pack files when data loads.
        for (TagKey<Block> tag : tags) {
            tag.add(block);
        }
        return block;
    }

    private static Block underwaterPlant() {
        return new Block(props("water").m_60966_().m_60910_().m_280170_()) {
            // The outline shape is empty in this stub, while Minecraft's seagrass and kelp blocks
            // have non-empty outline shapes.
            @Override
            public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
                return Shapes.m_83040_();
            }

            @Override
            public FluidState m_5888_(BlockState state) {
                return Fluids.f_76193_.m_76145_();
            }
        };
    }
}
