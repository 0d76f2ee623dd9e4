// Stand-in for Minecraft (host): AttributeInstance, only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

/** One attribute's base value on one entity (modifiers are not built). */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.m_22082_();
    }

    /** getBaseValue */
    public double m_22115_() { return baseValue; }
    /** setBaseValue */
    public void m_22100_(double value) { this.baseValue = value; }
    /** getValue */
    public double m_22135_() { return attribute.m_6740_(baseValue); }
    /** replaceFrom */
    public void m_22102_(AttributeInstance other) { this.baseValue = other.baseValue; }
}
