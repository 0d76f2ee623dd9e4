// Stand-in for Minecraft (host): Attribute, only the members the mod calls.
package net.minecraft.world.entity.ai.attributes;

/** A named numeric attribute with a default, kept inside [min, max] (RangedAttribute folded in). */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        if (minValue > maxValue || defaultValue < minValue || defaultValue > maxValue) {
            throw new IllegalArgumentException("Bad range for attribute " + descriptionId);
        }
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /** getDefaultValue */
    public double m_22082_() { return defaultValue; }
    /** setSyncable */
    public Attribute m_22084_(boolean syncable) {
        return this;
    }
    /** sanitizeValue */
    public double m_6740_(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }

    @Override
    public String toString() { return descriptionId; }
}
