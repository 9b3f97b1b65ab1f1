/*
 * Keeps the ordered list of shapes on a drawing canvas, with undo, redo and the selection of one
 * picture. Later entries are on top: selection searches from the end and moves the hit shape last.
 * undo moves the last shape to the front of the redo list and redo brings it back, while adding
 * any new shape empties the redo list. clear keeps the removed shapes as one batch, marked by a
 * placeholder in the redo list, so redo restores the whole batch. setCanvasSize must be called
 * before addPicture and resize use the canvas bounds.
 */
package com.ixrofen.scribble;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class ShapesManager {
    private static final String TAG = "ShapesManager";
    public enum ShapeType { None, Line, Rect, Circle, Pen, BgColor, BgImage, Image, ScribblePicture}

    private final List<Shape> mShapes = new ArrayList<>();
    /**
     * Batches of shapes removed by clear, newest first; each matches a placeholder with
     * isUndoRedoShapes in mRedoShapes.
     */
    private final List<ArrayList<Shape>> mUndoRedoShapesOfShapes = new ArrayList<>();

    /**
     * Undone shapes, the most recently undone first.
     */
    private final List<Shape> mRedoShapes = new ArrayList<>();
    /**
     * Both are -1 until setCanvasSize is called.
     */
    private int mCanvasWidth = -1;
    private int mCanvasHeight = -1;
    /**
     * The id of the shape setSelection last hit, or null.
     */
    private String mSelectedId = null;


    public void setCanvasSize(int canvasWidth, int canvasHeight) {
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;
    }
    /**
     * Returns the live list, not a copy, so changes made by the caller affect this manager.
     */
    public List<Shape> getShapes() {
        return mShapes;
    }

    public int size() {
        return mShapes.size();
    }

    /** remove from redo list */
    private Shape getNewShape(ShapeType shapeType, Paint paint) {
        Shape shape = new Shape(shapeType);
        if (paint != null) {
            shape.color = paint.getColor();
            shape.strokeWidth = paint.getStrokeWidth();
            shape.xfermode = paint.getXfermode();
        }

        // Clear the undone shapes when a new shape is drawn.
        mRedoShapes.clear();

        return shape;
    }

    /** New shape API **/
    public void addPath(Path path, Paint paint) {
        Shape shape = getNewShape(ShapeType.Pen, paint);
        // The path and rect are copied so later edits to the caller's object do not change the
        // stored shape.
        shape.path = new Path(path);

        mShapes.add(shape);
    }

    public void addRect(RectF rect, Paint paint) {
        Shape shape = getNewShape(ShapeType.Rect, paint);
        shape.rect = new RectF(rect);

        mShapes.add(shape);
    }

    public void addBgColor(int colorBg) {
        Shape shape = getNewShape(ShapeType.BgColor, null);
        shape.color = colorBg;

        mShapes.add(shape);
    }

    public void addBgImage(Bitmap bitmap) {
        Shape shape = getNewShape(ShapeType.BgImage, null);
        shape.bitmap = bitmap;

        // A background image's bounds start at the origin and match the bitmap size.
        shape.rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        mShapes.add(shape);
    }

    public void addPicture(Bitmap bitmap) {
        Shape shape = getNewShape(ShapeType.Image, null);
        shape.bitmap = bitmap;

        // Centres the picture using integer division: a 1080x1920 canvas and a 200x100 bitmap give
        // the rect (440, 910, 640, 1010).
        PointF startPoint = new PointF(mCanvasWidth/2-bitmap.getWidth()/2, mCanvasHeight/2-bitmap.getHeight()/2);
        shape.rect = new RectF(startPoint.x, startPoint.y, startPoint.x+bitmap.getWidth(), startPoint.y + bitmap.getHeight());

        mShapes.add(shape);
    }

    public void addScribblePicture(Bitmap bitmap) {
        Shape shape = getNewShape(ShapeType.ScribblePicture, null);
        shape.bitmap = bitmap;
        mShapes.add(shape);
    }

    /**
     * Walks from the top shape down and selects the first one whose rect contains (x, y), clearing
     * the flag on the other shapes it visits. Background colour, background image and scribble
     * picture shapes, and shapes without a rect, are never selected. Returns the hit id, or null
     * on a miss, and keeps it in mSelectedId.
     */
    public String setSelection(float x, float y) {
        String selectedId = null;
        int selectedItemIndex = -1;
        for (int i = mShapes.size() - 1; i >= 0; i--) {
            Shape shape = mShapes.get(i);
            if (shape.type == ShapeType.BgColor
                    || shape.type == ShapeType.BgImage
                    || shape.type == ShapeType.ScribblePicture) {
                shape.isSelected = false;
                continue;
            }

            if (selectedId != null || shape.rect == null) {
                shape.isSelected = false;
                continue;
            }

            if (shape.rect.contains(x, y)) {
                shape.isSelected = true;
                selectedId = shape.id;

                // Tapping the shape that is already selected stops here, which leaves the order
                // unchanged and the lower shapes as they were.
                if (shape.id.equals(mSelectedId)) {
                    break;
                }

                selectedItemIndex = i;
            } else {
                shape.isSelected = false;
            }
        }

        //put selected item to last
        if (selectedItemIndex >= 1) {
            mShapes.add(mShapes.remove(selectedItemIndex));
        }

        mSelectedId = selectedId;
        return selectedId;
    }

    /**
     * Direction 1 flips left-right, 2 flips top-bottom, and any other value flips both. The
     * flipped bitmap replaces shape.bitmap, and rect is not changed.
     */
    public void mirrorPicture(String selectedId, int direction) {
        if (selectedId == null) {
            return;
        }

        for (int i = 0; i < mShapes.size(); i++) {
            Shape shape = mShapes.get(i);
            if (shape.id.equals(selectedId)) {
                Matrix matrix = new Matrix();
                switch (direction) {
                    case 1:
                        matrix.preScale(-1, 1);
                        break;
                    case 2:
                        matrix.preScale(1, -1);
                        break;
                    default:
                        matrix.preScale(-1, -1);
                        break;
                }

                Bitmap bitmap = shape.bitmap;
                Bitmap convBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, false);

                convBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);//standard value is 160
                shape.bitmap = convBitmap;
                break;
            }
        }
    }

    /**
     * Replaces the bitmap with a copy rotated by the given degrees; createBitmap sizes the result
     * to hold the rotated image, while shape.rect is left unchanged.
     */
    public void rotatePicture(String selectedId, int degrees) {
        if (selectedId == null) {
            return;
        }

        for (int i = 0; i < mShapes.size(); i++) {
            Shape shape = mShapes.get(i);
            if (shape.id.equals(selectedId)) {

                Bitmap bitmap = shape.bitmap;

                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);

                Bitmap convBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, false);
                convBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                shape.bitmap = convBitmap;
                break;
            }
        }
    }

    /**
     * Only the shape that is selected and has this id changes. The step is refused if moving the
     * rect by (dx, dy) would cross any canvas edge. Scaling grows each side by dx and dy, so dx =
     * 10 widens the rect by 20, and the growth is undone if the width or height falls to
     * DrawableView.SELECTION_RADIUS or below. Without isScale the rect is moved by (dx, dy).
     */
    public void resize(String selectedId, boolean isScale, float dx, float dy) {
        for (int i = 0; i < mShapes.size(); i++) {
            Shape shape = mShapes.get(i);
            if (!shape.isSelected) {
                continue;
            }

            if (!shape.id.equals(selectedId)) {
                continue;
            }

            if ((shape.rect.left + dx) < 0) {
                break;
            }

            if ((shape.rect.right + dx) > mCanvasWidth) {
                break;
            }


            if ((shape.rect.top + dy) < 0) {
                break;
            }

            if ((shape.rect.bottom + dy) > mCanvasHeight) {
                break;
            }

            if (isScale) {
                shape.rect.inset(-dx, -dy);

                if (shape.rect.width() <= DrawableView.SELECTION_RADIUS
                        || shape.rect.height() <= DrawableView.SELECTION_RADIUS) {
                    //revert
                    shape.rect.inset(dx, dy);
                }
            } else {
                shape.rect.offset(dx, dy);
            }
            break;
        }
    }

    /**
     * Clears the flag on the first selected shape and forgets mSelectedId; returns false when
     * nothing was selected.
     */
    public boolean removeSelection() {
        if (mSelectedId == null) {
            return false;
        }

        for (int i = 0; i < mShapes.size(); i++) {
            Shape shape = mShapes.get(i);
            if (!shape.isSelected) {
                continue;
            }

            mSelectedId = null;
            shape.isSelected = false;
            return true;
        }

        return false;
    }

    /**
     * Moves the top shape to the front of the redo list; returns false when there are no shapes.
     */
    public boolean undo() {
        int size = mShapes.size();
        if (size > 0) {
            Shape undoneShape = mShapes.remove(size - 1);
            mRedoShapes.add(0, undoneShape);
            return true;
        }

        return false;
    }

    /**
     * Takes the most recently undone entry. A clear placeholder restores its whole batch on top of
     * the list, and anything else is added back as one shape.
     */
    public boolean redo() {
        if (mRedoShapes.size() == 0) {
            return false;
        }

        Shape shape = mRedoShapes.remove(0);
        if (shape.isUndoRedoShapes) {
            ArrayList<Shape> list = mUndoRedoShapesOfShapes.get(0);
            mUndoRedoShapesOfShapes.remove(0);
            mShapes.addAll(list);
        } else {
            mShapes.add(shape);
        }
        return true;
    }

    /**
     * Removes the first shape with this id and drops the selection if it was that shape; an
     * unknown id does nothing. The removal is not recorded for redo.
     */
    public void remove(String id) {
        if (id == null) {
            return;
        }

        for (int i = 0; i < mShapes.size(); i++) {
            Shape shape = mShapes.get(i);
            if (!shape.id.equals(id)) {
                continue;
            }

            if (id.equals(mSelectedId)) {
                mSelectedId = null;
            }

            mShapes.remove(i);
            return;
        }
    }

    public void clear() {
        if (mShapes.size() == 0) {
            return;
        }

        // A copy is taken first because the removed shapes are kept as the batch for redo.
        ArrayList<Shape> removedShapes = new ArrayList<>(mShapes);
        mShapes.removeAll(removedShapes);

        Shape allDeletedShape = new Shape(ShapeType.None);
        allDeletedShape.isUndoRedoShapes = true;
        // The batch and the placeholder both go to the front, so redo restores the newest clear
        // first.
        mUndoRedoShapesOfShapes.add(0, removedShapes);
        mRedoShapes.add(0, allDeletedShape);
    }

    /**
     * Empties the shapes and the redo list, keeping nothing for redo.
     */
    public void clearAll() {
        mShapes.clear();
        mRedoShapes.clear();
    }
}
