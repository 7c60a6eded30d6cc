package com.obreno.ui.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY) from fromDegrees to toDegrees.
 * While it turns, the view also moves away from the viewer: SCALE_DOWN goes from full size to
 * depthZ times the view's width behind the screen (the outgoing face, ending edge-on), SCALE_UP
 * comes back from there to full size (the incoming face).
 */
public class FlipAnimation extends Animation {

    public enum Mode {
        SCALE_DOWN,
        SCALE_UP
    }

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final Mode mode;
    private Camera camera;

    public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                         float depthZ, Mode mode) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.mode = mode;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        // The depth is a share of the view's width (centerX is half of it): 0 at full size.
        float farthest = depthZ * centerX * 2;
        float z = mode == Mode.SCALE_DOWN ? farthest * interpolatedTime
                : farthest * (1f - interpolatedTime);

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.translate(0f, 0f, z);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Turn about the centre instead of the top left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
