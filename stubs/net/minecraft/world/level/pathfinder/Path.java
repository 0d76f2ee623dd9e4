// Stand-in for Minecraft (host): Path, only the members the mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import org.jetbrains.annotations.Nullable;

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

    public void m_77374_() {
        ++nextNodeIndex;
    }

    public int m_77399_() {
        return nextNodeIndex;
    }

    public void m_77393_(int index) {
        this.nextNodeIndex = index;
    }

    public int m_77398_() {
        return nodes.size();
    }

    public Node m_77375_(int index) {
        return nodes.get(index);
    }

    @Nullable
    public Node m_77395_() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public BlockPos m_77406_() {
        return target;
    }

    public BlockPos m_77400_() {
        return nodes.get(nextNodeIndex).m_77288_();
    }
}
