/*
 * On each frame, builds a 3D camera matrix from a depth translation and a Y rotation, both
 * interpolated from the animation time. It then shifts the matrix so the turn pivots around the
 * given center.
 */
package com.oblatix.sports.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through (centerX, centerY) from one angle to another,
 * moving it back by up to depthZ. With reverse the view moves away as it turns (the outgoing
 * half of a flip); without it the view comes forward from depthZ (the incoming half).
 */
public class FlipAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    private final Camera camera = new Camera();

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // Saving and restoring stops one frame's translation and rotation from adding to the next.
        camera.save();
        // With reverse the depth grows from 0 at the start to depthZ at the end; without it, it
        // shrinks from depthZ to 0.
        camera.translate(0, 0, depthZ * (reverse ? interpolatedTime : 1 - interpolatedTime));
        // From 0 to 90 degrees, an interpolatedTime of 0.5 gives 45.
        camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // Camera rotates about the origin, so the center is moved there first and back afterwards.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
