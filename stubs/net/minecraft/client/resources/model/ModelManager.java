// Stand-in for Minecraft (host): ModelManager, the baked block/item models (none here).
package net.minecraft.client.resources.model;

public class ModelManager {
}
