// Stand-in for Minecraft's ModelPart (Minecraft's renderer cannot be had here).
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// A bone of a model: cubes, children and a live pose; rendering emits each cube's 6 quads.
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        pose.pushPose();
        translateAndRotate(pose);
        for (Cube cube : cubes) {
            cube.compile(pose.last(), consumer, light, overlay, color);
        }
        for (ModelPart child : children.values()) {
            child.render(pose, consumer, light, overlay, color);
        }
        pose.popPose();
    }

    // Pivot in pixels (16 per block), rotation Z then Y then X, then scale.
    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            pose.scale(xScale, yScale, zScale);
        }
    }

    // A box in pixels; its 8 corners make 6 faces.
    public static final class Cube {
        // Corner indexes of each face (bit 0: max x, bit 1: max y, bit 2: max z) and its normal.
        private static final int[][] FACES = {
            {5, 4, 0, 1}, {2, 3, 7, 6}, {0, 2, 3, 1}, {4, 5, 7, 6}, {4, 6, 2, 0}, {1, 3, 7, 5}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        /**
         * The game's Cube also takes a texture offset, mirroring and texture size to give each
         * face its UVs; this one keeps only the box bounds.
         */
        public Cube(float originX, float originY, float originZ, float dimX, float dimY, float dimZ, float grow) {
            minX = originX - grow;
            minY = originY - grow;
            minZ = originZ - grow;
            maxX = originX + dimX + grow;
            maxY = originY + dimY + grow;
            maxZ = originZ + dimZ + grow;
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Matrix4f m = pose.pose();
            Matrix3f nm = pose.normal();
            Vector3f v = new Vector3f();
            for (int f = 0; f < 6; f++) {
                Vector3f n = nm.transform(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2], new Vector3f());
                for (int corner : FACES[f]) {
                    m.transformPosition(((corner & 1) != 0 ? maxX : minX) / 16.0F,
                            ((corner & 2) != 0 ? maxY : minY) / 16.0F,
                            ((corner & 4) != 0 ? maxZ : minZ) / 16.0F, v);
                    // The texture coordinates are always 0, 0, so a textured model samples one
                    // texel for every face, unlike the game, which maps each face to its own
                    // texture area.
                    consumer.addVertex(v.x, v.y, v.z, color, 0.0F, 0.0F, overlay, light, n.x, n.y, n.z);
                }
            }
        }
    }
}
