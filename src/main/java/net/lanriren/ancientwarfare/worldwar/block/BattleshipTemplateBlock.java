/*
 * Builds a test battleship from the WW2TestBattleship.aws template when the block is placed, then
 * spawns four twin heavy cannons on its deck, each pre-loaded with artillery shells. Placement
 * takes the facing from the placer, or NORTH without one, and hands the template to
 * AwsTemplatePlacer. Only if that succeeds does it call placeMainGun for two fore and two aft
 * spots. placeMainGun maps each template-local spot to the world by taking the footprint's lowest
 * corner from structureMin and rotating the local offset with rotateInArea, so the SIZE_* and
 * OFFSET_* constants must agree with the template for guns to land on the deck.
 */
package net.lanriren.ancientwarfare.worldwar.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.lanriren.ancientwarfare.core.structure.AwsTemplatePlacer;
import net.lanriren.ancientwarfare.worldwar.WorldWarContent;
import net.lanriren.ancientwarfare.worldwar.WorldWarMod;
import net.lanriren.ancientwarfare.worldwar.entity.HeavyCannonBaseEntity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

public final class BattleshipTemplateBlock extends Block {
    /**
     * Footprint in blocks: 25 across x, 16 high, 75 along z; structureMin spans exactly these
     * sizes and rotateInArea uses SIZE_X and SIZE_Z as its area bounds.
     */
    private static final int SIZE_X = 25;
    private static final int SIZE_Y = 16;
    private static final int SIZE_Z = 75;

    /**
     * Where the placed block sits in the template: structureMin steps OFFSET_X sideways, OFFSET_Z
     * along the facing and OFFSET_Y vertically from the block to reach one corner.
     */
    private static final int OFFSET_X = 12;
    private static final int OFFSET_Y = 3;
    private static final int OFFSET_Z = 74;

    /**
     * Template-local deck blocks under each turret, unrotated; the cannon stands one block above
     * each. Fore spots (z 10 and 24) aim along the facing, aft spots (z 52 and 66) the opposite
     * way.
     */
    private static final BlockPos FORE_TURRET_A = new BlockPos(12, 5, 10);
    private static final BlockPos FORE_TURRET_B = new BlockPos(12, 6, 24);
    private static final BlockPos AFT_TURRET_X = new BlockPos(12, 6, 52);
    private static final BlockPos AFT_TURRET_Y = new BlockPos(12, 5, 66);

    public BattleshipTemplateBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283906_)
                .m_60978_(1.0F)
                .m_60955_()
                .m_60910_());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Structure and cannons are only built where f_46443_ is false; elsewhere only super runs.
        if (level.f_46443_) {
            return;
        }

        Direction facing = placer == null ? Direction.NORTH : placer.m_6350_();
        // If the template cannot be placed, m_7471_ is called on this block's own position and no
        // cannons spawn, since their spots only make sense on the ship.
        if (!AwsTemplatePlacer.place(level, pos, "WW2TestBattleship.aws", facing)) {
            level.m_7471_(pos, false);
            return;
        }

        // Each gun is independent: an obstructed or failed spot is skipped without affecting the
        // other three.
        placeMainGun(level, pos, facing, FORE_TURRET_A, false);
        placeMainGun(level, pos, facing, FORE_TURRET_B, false);
        placeMainGun(level, pos, facing, AFT_TURRET_X, true);
        placeMainGun(level, pos, facing, AFT_TURRET_Y, true);
    }

    private static void placeMainGun(Level level, BlockPos origin, Direction facing,
            BlockPos local, boolean aft) {
        // The cannon is created and added through serverLevel, so any other Level kind returns
        // without a gun.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos min = structureMin(origin, facing);
        // Rotate the template-local position to match the placed structure's orientation.
        int turns = (facing.m_122416_() + 2) % 4;
        BlockPos rotated = rotateInArea(local, turns, SIZE_X, SIZE_Z);
        // The rotated offset stays inside the rotated footprint's bounds, so adding it to the
        // minimum corner lands inside the placed ship.
        BlockPos deckBlock = min.m_121955_(rotated);
        HeavyCannonBaseEntity cannon = WorldWarContent.HEAVY_CANNON_TWIN_ENTITY.get()
                .m_20615_(serverLevel);
        // If m_20615_ gives null, this spot simply gets no gun.
        if (cannon == null) {
            return;
        }
        Direction gunFacing = aft ? facing.m_122424_() : facing;
        float yaw = gunFacing.m_122435_();
        // Centres the cannon on the deck block in x and z, one block up so it stands on top of it,
        // with pitch 0.
        cannon.m_7678_(
                deckBlock.m_123341_() + 0.5D,
                deckBlock.m_123342_() + 1.0D,
                deckBlock.m_123343_() + 0.5D,
                yaw, 0.0F);
        // When m_45756_ rejects the cannon's bounding box here, the spot is logged as obstructed
        // and dropped before any shells are loaded.
        if (!serverLevel.m_45756_(cannon, cannon.m_20191_())) {
            LoggerFactory.getLogger(WorldWarMod.MOD_ID).warn(
                    "Test battleship main gun position is obstructed at {}", deckBlock);
            return;
        }

        // Fills slots 0 to 8 with 64 LARGE_ARTILLERY_SHELL each, 576 shells per gun, before the
        // entity is added to the level.
        for (int slot = 0; slot < 9; slot++) {
            cannon.m_6836_(slot, new ItemStack(WorldWarContent.LARGE_ARTILLERY_SHELL.get(), 64));
        }
        // Only a true result from m_7967_ is logged; a false one passes silently.
        if (serverLevel.m_7967_(cannon)) {
            LoggerFactory.getLogger(WorldWarMod.MOD_ID).info(
                    "Test battleship spawned pre-loaded twin heavy gun at {} facing {} ({})",
                    deckBlock, gunFacing, aft ? "aft" : "fore");
        }
    }

    /**
     * c1 is one corner reached from origin by the OFFSET_* steps, c2 the opposite corner one size
     * minus one further on each axis; taking the per-axis minimum of the two gives the lowest
     * corner for any facing, whichever way the steps run in world coordinates.
     */
    private static BlockPos structureMin(BlockPos origin, Direction facing) {
        BlockPos c1 = origin
                .m_5484_(facing.m_122428_(), OFFSET_X)
                .m_5484_(facing, OFFSET_Z)
                .m_6630_(-OFFSET_Y);
        BlockPos c2 = c1
                .m_5484_(facing.m_122427_(), SIZE_X - 1)
                .m_5484_(facing, -(SIZE_Z - 1))
                .m_6630_(SIZE_Y - 1);
        return new BlockPos(
                Math.min(c1.m_123341_(), c2.m_123341_()),
                Math.min(c1.m_123342_(), c2.m_123342_()),
                Math.min(c1.m_123343_(), c2.m_123343_()));
    }

    /**
     * Each quarter turn maps (x, z) to (currentZSize - 1 - z, x) and swaps the two sizes, so the
     * next turn uses the rotated bounds; y is untouched. Example with the 25 by 75 ship and
     * FORE_TURRET_A (12, 10): one turn gives (64, 12) in a 75 by 25 area, a second gives (25 - 1 -
     * 12, 64) = (12, 64). Four turns return the input, and a negative turns value becomes 4 +
     * turns, so -1 runs three turns.
     */
    private static BlockPos rotateInArea(BlockPos pos, int turns, int sizeX, int sizeZ) {
        int currentXSize = sizeX;
        int currentZSize = sizeZ;
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        int positiveTurns = turns > 0 ? turns : 4 + turns;
        for (int i = 0; i < positiveTurns; i++) {
            int oldX = x;
            x = currentZSize - 1 - z;
            z = oldX;
            int oldSize = currentXSize;
            currentXSize = currentZSize;
            currentZSize = oldSize;
        }
        return new BlockPos(x, pos.m_123342_(), z);
    }
}
