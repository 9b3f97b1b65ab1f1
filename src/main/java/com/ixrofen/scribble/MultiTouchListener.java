/*
 * Turns one- to three-finger gestures into a transformation matrix: one finger drags, two scale
 * about their midpoint, and a third adds rotation. A snapshot of the matrix is taken when a finger
 * goes down, and each move rebuilds the matrix from it, so changes are the total since that down
 * rather than summed per event. Lifting a finger ends the gesture until the next down.
 */
package com.ixrofen.scribble;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class MultiTouchListener {

    /**
     * This is the base matrix which contains the transformations done using the gesture.
     */
    private Matrix matrix = new Matrix();

    // We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    /**
     * Remember some things for zooming
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger spacing at the second finger's down; the zoom scale is the current spacing over this,
     * e.g. 150 over 100 gives 1.5.
     */
    private float oldDist = 1f;
    private Matrix savedMatrix = new Matrix();
    /**
     * First two pointers' positions from the second down, or null; rotation only checks that it is
     * set.
     */
    private float[] lastEvent = null;

    /**
     * Angle in degrees of the line between the first two pointers at the second down; rotation is
     * measured from it.
     */
    private float startRotation = 0f;

    /**
     * Always returns true to consume the event; shape is read only during a three-pointer move,
     * for its bitmap size.
     */
    public boolean onTouch(View view, MotionEvent event, Shape shape) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                savedMatrix.set(matrix);

                start.set(event.getX(), event.getY());

                mode = DRAG;
                lastEvent = null;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                oldDist = spacing(event);
                // Fingers closer than 10 pixels do not enter zoom, so such a small spacing is
                // never used as the scale divisor.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);

                    midPoint(mid, event);

                    mode = ZOOM;
                }
                lastEvent = new float[4];
                lastEvent[0] = event.getX(0);
                lastEvent[1] = event.getX(1);
                lastEvent[2] = event.getY(0);
                lastEvent[3] = event.getY(1);
                startRotation = rotation(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                mode = NONE;
                lastEvent = null;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mode == DRAG) {
                    // Starting from the snapshot makes the translation the total offset from the
                    // down point.
                    matrix.set(savedMatrix);

                    float dx = event.getX() - start.x;
                    float dy = event.getY() - start.y;
                    matrix.postTranslate(dx, dy);

                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, mid.x, mid.y);


                    }
                    // Needs three pointers down; the angle still comes from pointers 0 and 1.
                    if (lastEvent != null && event.getPointerCount() == 3) {
                        float newRot = rotation(event);
                        float r = newRot - startRotation;
                        float[] values = new float[9];
                        matrix.getValues(values);
                        float tx = values[2];
                        float ty = values[5];
                        float sx = values[0];
                        // The pivot is the bitmap centre under the current translation and x
                        // scale, used for both axes; e.g. a 200 by 100 bitmap at scale 2 and
                        // offset (50, 30) turns about (250, 130).
                        float xc = (shape.bitmap.getWidth() / 2) * sx;
                        float yc = (shape.bitmap.getHeight() / 2) * sx;
                        matrix.postRotate(r, tx + xc, ty + yc);

                    }
                }
                break;
            }
        }
        return true;

    }

    /**
     * Determine the space between the first two finger
     */
    private float spacing(MotionEvent event) {
        // Distance between pointers 0 and 1, so at least two pointers must be down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Calculate the degree to be rotated by.
     *
     * @param event
     * @return Degrees
     */
    private float rotation(MotionEvent event) {
        // atan2 gives the angle of the vector from pointer 1 to pointer 0 in the range -180 to 180
        // degrees; e.g. dx 10 and dy 10 gives 45.
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }
}
