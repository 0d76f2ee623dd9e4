// Replacement for the required mod ancientwarfare (core): NpcFactionAccess, written from the addon's call sites.
package net.lanriren.ancientwarfare.core.common.npc;

/** Marks an NPC that belongs to a faction: its hostility comes from faction standing, never from creature rules. */
public interface NpcFactionAccess {
}
