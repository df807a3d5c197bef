// Stand-in for Minecraft's CubeListBuilder (Minecraft's renderer cannot be had here).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

// Collects the cubes of one part. Texture offsets and mirroring only move UVs, which nothing reads here.
public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    /**
     * Ignored in this stub; in Minecraft it sets the texture origin for the boxes added after it.
     */
    public CubeListBuilder texOffs(int u, int v) {
        return this;
    }

    public CubeListBuilder mirror(boolean mirror) {
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation def) {
        cubes.add(new ModelPart.Cube(x, y, z, w, h, d, def.grow));
        return this;
    }
}
