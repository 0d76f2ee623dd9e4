// Replacement for the required mod ancientwarfare (core): NpcCommandType, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.npc;

public enum NpcCommandType {
    MOVE, ATTACK
}
