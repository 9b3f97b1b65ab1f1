/*
 * Holds one drawable item for ShapesManager; which fields are set depends on type, and unused ones
 * keep their null or -1 defaults.
 */
package com.ixrofen.scribble;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Xfermode;

public class Shape {
    public String id;
    public ShapesManager.ShapeType type; /** specify the type of shape this is */
    public int color = Color.BLACK;
    public float strokeWidth = 3;
    public Xfermode xfermode = null;
    public Point p1 = null;
    public Point p2 = null;
    public RectF rect = null;
    /**
     * -1 means no radius is set, and toString omits it then.
     */
    public int radius = -1;
    public Path path = null;
    public Bitmap bitmap = null;

    public boolean isUndoRedoShapes = false;
    public boolean isSelected = false;
    public RectF selectionRect = new RectF();


    /**
     * Protected, so shapes are created within this package; the id is the type name followed by
     * the current time in milliseconds, such as Pen followed by those digits.
     */
    protected Shape(ShapesManager.ShapeType type) {
        id = "" + type + System.currentTimeMillis();
        this.type = type;
    }

    /**
     * Lists only the fields that are set, plus the flags that are true.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Shape{");
        sb.append("id='").append(id).append('\'');
        sb.append(", type=").append(type);
        if (p1 != null) {
            sb.append(", p1=").append(p1);
        }
        if (p2 != null) {
            sb.append(", p2=").append(p2);
        }
        if (rect != null) {
            sb.append(", rect=").append(rect);
        }
        if (radius != -1) {
            sb.append(", radius=").append(radius);
        }
        if (path != null) {
            sb.append(", path=").append(path);
        }
        if (bitmap != null) {
            sb.append(", bitmap=").append(bitmap);
        }
        if (isUndoRedoShapes) {
            sb.append(", UndoRedoShapes");
        }
        if (isSelected) {
            sb.append(", SELECTED");
        }

        if (selectionRect != null) {
            sb.append(", selectionRect=").append(selectionRect);
        }

        sb.append('}');
        return sb.toString();
    }
}
