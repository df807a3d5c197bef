// Stand-in for Mojang's Axis (the game cannot be had here).
package com.mojang.math;

import org.joml.Quaternionf;

// A rotation axis turning an angle into a quaternion.
public interface Axis {
    Axis YP = radians -> new Quaternionf().rotationY(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
