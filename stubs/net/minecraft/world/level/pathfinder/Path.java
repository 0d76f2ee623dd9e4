// Stand-in for Minecraft (host): Path, only the members the mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

/** A list of nodes toward a target, with the index of the next node to reach. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    /** A one-node path straight to the target. */
    public Path(BlockPos target, boolean reached) {
        this(List.of(new Node(target.m_123341_(), target.m_123342_(), target.m_123343_())), target, reached);
    }

    /** Marks every node as passed. */
    public void markDone() {
        nextNodeIndex = nodes.size();
    }

    /** canReach: whether the last node is the target itself. */
    public boolean m_77403_() {
        return reached;
    }

    public boolean m_77392_() {
        return nextNodeIndex >= nodes.size();
    }

    public BlockPos m_77406_() {
        return target;
    }
}
