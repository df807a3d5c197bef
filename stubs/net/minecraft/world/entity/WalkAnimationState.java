// Stand-in for Minecraft's WalkAnimationState (the game cannot be had here).
package net.minecraft.world.entity;

// Limb swing: speed eases toward how far the entity moved each tick, position accumulates it.
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void update(float movement, float factor) {
        speedOld = speed;
        speed += (movement - speed) * factor;
        position += speed;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    public float position(float partialTick) {
        return position - speed * (1.0F - partialTick);
    }
}
