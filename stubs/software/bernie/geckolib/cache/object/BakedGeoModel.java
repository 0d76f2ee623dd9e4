// Stand-in for GeckoLib: BakedGeoModel, only the members the addon calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The bones of one .geo.json model, as a tree (top-level bones first). */
public record BakedGeoModel(List<GeoBone> topLevelBones) {
    public static final BakedGeoModel EMPTY = new BakedGeoModel(List.of());

    /** Every bone, parents before their children. */
    public List<GeoBone> allBones() {
        List<GeoBone> out = new ArrayList<>();
        for (GeoBone bone : this.topLevelBones) {
            collect(bone, out);
        }
        return out;
    }

    private static void collect(GeoBone bone, List<GeoBone> out) {
        out.add(bone);
        for (GeoBone child : bone.getChildBones()) {
            collect(child, out);
        }
    }

    /**
     * Reads the bones of a Bedrock geometry file ("minecraft:geometry" list, or the older "geometry.name"
     * key): name, parent and rotation in degrees. As GeckoLib bakes them, X and Y rotation are
     * mirrored; position starts at 0 and scale at 1, and that pose is the initial snapshot.
     */
    public static BakedGeoModel fromJson(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject geometry = null;
        if (root.has("minecraft:geometry")) {
            JsonArray list = root.getAsJsonArray("minecraft:geometry");
            geometry = list.isEmpty() ? null : list.get(0).getAsJsonObject();
        } else {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (entry.getKey().startsWith("geometry.") && entry.getValue().isJsonObject()) {
                    geometry = entry.getValue().getAsJsonObject();
                    break;
                }
            }
        }
        if (geometry == null || !geometry.has("bones")) {
            return EMPTY;
        }
        Map<String, JsonObject> byName = new LinkedHashMap<>();
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            byName.put(bone.get("name").getAsString(), bone);
        }
        Map<String, GeoBone> baked = new LinkedHashMap<>();
        List<GeoBone> top = new ArrayList<>();
        for (String name : byName.keySet()) {
            bake(name, byName, baked, top);
        }
        return new BakedGeoModel(List.copyOf(top));
    }

    private static GeoBone bake(String name, Map<String, JsonObject> byName, Map<String, GeoBone> baked, List<GeoBone> top) {
        GeoBone done = baked.get(name);
        if (done != null) {
            return done;
        }
        JsonObject json = byName.get(name);
        String parentName = json.has("parent") ? json.get("parent").getAsString() : null;
        if (parentName != null && !byName.containsKey(parentName)) {
            throw new IllegalArgumentException("Bone " + name + " names a missing parent " + parentName);
        }
        baked.put(name, null);
        GeoBone parent = null;
        if (parentName != null) {
            if (baked.containsKey(parentName) && baked.get(parentName) == null) {
                throw new IllegalArgumentException("Bone " + name + " is its own ancestor");
            }
            parent = bake(parentName, byName, baked, top);
        }
        // Only name, parent and rotation reach the bone. GeckoLib's model factory also bakes each
        // bone's pivot and cubes from the file, and those are absent here.
        GeoBone bone = new GeoBone(name);
        float[] rotation = vector(json, "rotation");
        bone.setRotX((float) Math.toRadians(0.0F - rotation[0]));
        bone.setRotY((float) Math.toRadians(0.0F - rotation[1]));
        bone.setRotZ((float) Math.toRadians(rotation[2]));
        bone.saveInitialSnapshot();
        if (parent == null) {
            top.add(bone);
        } else {
            parent.getChildBones().add(bone);
        }
        baked.put(name, bone);
        return bone;
    }

    private static float[] vector(JsonObject json, String key) {
        float[] out = new float[3];
        if (json.has(key)) {
            JsonArray array = json.getAsJsonArray(key);
            for (int i = 0; i < 3 && i < array.size(); i++) {
                out[i] = array.get(i).getAsFloat();
            }
        }
        return out;
    }
}
