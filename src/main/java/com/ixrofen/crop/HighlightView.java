package com.ixrofen.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * One crop box on a CropImageView. The box is kept in the coordinates of the rotated picture
 * (cropRect inside imageRect) and drawn through the view's matrix. A focused box dims the picture
 * around it and shows its corner handles.
 */
public class HighlightView {
    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = (1 << 1);
    public static final int GROW_RIGHT_EDGE = (1 << 2);
    public static final int GROW_TOP_EDGE = (1 << 3);
    public static final int GROW_BOTTOM_EDGE = (1 << 4);
    public static final int MOVE = (1 << 5);

    private static final float MIN_SIZE_PX = 25f;

    final Matrix matrix = new Matrix();
    private final View viewContext;
    private final RectF cropRect = new RectF();
    private final RectF imageRect = new RectF();
    private Rect drawRect = new Rect();
    private boolean maintainAspectRatio;
    private float initialAspectRatio;
    private boolean isFocused;
    private final float handleRadius;
    private final float hitSlop;

    private final Paint outsidePaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private final Paint handlePaint = new Paint();

    public HighlightView(View context) {
        viewContext = context;
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 8 * density;
        hitSlop = 20 * density;
        outsidePaint.setColor(0x99000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setAntiAlias(true);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setAntiAlias(true);
    }

    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        matrix.set(m);
        this.cropRect.set(cropRect);
        this.imageRect.set(imageRect);
        this.maintainAspectRatio = maintainAspectRatio;
        initialAspectRatio = cropRect.width() / cropRect.height();
        drawRect = computeLayout();
    }

    public void setFocus(boolean focused) {
        isFocused = focused;
        viewContext.invalidate();
    }

    void draw(Canvas canvas) {
        if (drawRect.isEmpty()) {
            return;
        }
        if (isFocused) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            canvas.drawRect(0, 0, width, drawRect.top, outsidePaint);
            canvas.drawRect(0, drawRect.bottom, width, height, outsidePaint);
            canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, outsidePaint);
            canvas.drawRect(drawRect.right, drawRect.top, width, drawRect.bottom, outsidePaint);
        }
        canvas.drawRect(drawRect, outlinePaint);
        if (isFocused) {
            canvas.drawCircle(drawRect.left, drawRect.top, handleRadius, handlePaint);
            canvas.drawCircle(drawRect.right, drawRect.top, handleRadius, handlePaint);
            canvas.drawCircle(drawRect.left, drawRect.bottom, handleRadius, handlePaint);
            canvas.drawCircle(drawRect.right, drawRect.bottom, handleRadius, handlePaint);
        }
    }

    /**
     * Which edges (or MOVE for the inside) a touch at this view position grabs.
     */
    int getHit(float x, float y) {
        Rect r = computeLayout();
        int edge = GROW_NONE;
        boolean verticalCheck = (y >= r.top - hitSlop) && (y < r.bottom + hitSlop);
        boolean horizontalCheck = (x >= r.left - hitSlop) && (x < r.right + hitSlop);

        if (verticalCheck && Math.abs(r.left - x) < hitSlop) edge |= GROW_LEFT_EDGE;
        if (verticalCheck && Math.abs(r.right - x) < hitSlop) edge |= GROW_RIGHT_EDGE;
        if (horizontalCheck && Math.abs(r.top - y) < hitSlop) edge |= GROW_TOP_EDGE;
        if (horizontalCheck && Math.abs(r.bottom - y) < hitSlop) edge |= GROW_BOTTOM_EDGE;

        if (edge == GROW_NONE && r.contains((int) x, (int) y)) {
            edge = MOVE;
        }
        return edge;
    }

    /**
     * Moves or resizes the box by a finger movement given in view pixels.
     */
    void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        if (r.width() == 0 || r.height() == 0) {
            return;
        }
        float xDelta = dx * (cropRect.width() / r.width());
        float yDelta = dy * (cropRect.height() / r.height());
        if (edge == MOVE) {
            moveBy(xDelta, yDelta);
        } else if (edge != GROW_NONE) {
            growBy(edge, xDelta, yDelta, MIN_SIZE_PX * cropRect.width() / r.width());
        }
    }

    private void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        // Keeps the box inside the picture.
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        invalidate();
    }

    private void growBy(int edge, float dx, float dy, float minSize) {
        RectF r = new RectF(cropRect);
        if ((edge & GROW_LEFT_EDGE) != 0) r.left += dx;
        if ((edge & GROW_RIGHT_EDGE) != 0) r.right += dx;
        if ((edge & GROW_TOP_EDGE) != 0) r.top += dy;
        if ((edge & GROW_BOTTOM_EDGE) != 0) r.bottom += dy;
        if (maintainAspectRatio) {
            if ((edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) != 0) {
                float height = r.width() / initialAspectRatio;
                if ((edge & GROW_TOP_EDGE) != 0) r.top = r.bottom - height;
                else r.bottom = r.top + height;
            } else {
                float width = r.height() * initialAspectRatio;
                if ((edge & GROW_LEFT_EDGE) != 0) r.left = r.right - width;
                else r.right = r.left + width;
            }
        }
        // A box that would turn too small or leave the picture keeps its size.
        if (r.width() < minSize || r.height() < minSize || !imageRect.contains(r)) {
            return;
        }
        cropRect.set(r);
        invalidate();
    }

    /**
     * The box in the full-size source: the shown picture was decoded at 1/scale of it.
     */
    public Rect getScaledCropRect(float scale) {
        return new Rect((int) (cropRect.left * scale), (int) (cropRect.top * scale),
                (int) (cropRect.right * scale), (int) (cropRect.bottom * scale));
    }

    private Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    void invalidate() {
        drawRect = computeLayout();
        viewContext.invalidate();
    }
}
