/*
 * A drawing surface that keeps strokes, pictures and backgrounds as shapes in a ShapesManager and
 * repaints them onto an offscreen bitmap, which onDraw copies to the screen with the stroke in
 * progress on top. Touches flow from onTouchEvent through touch_start, touch_move and touch_up. In
 * drawing mode they build a smoothed path and record its points per stroke. In selection mode they
 * pick a shape and act on it through corner handles whose hit rectangles drawShapes rebuilds.
 * drawShapes and drawRect skip painting until onSizeChanged has created the bitmap and its canvas.
 */
package com.ixrofen.scribble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixrofen.apputils.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

public class DrawableView extends View {
    private static final String TAG = "DrawableView";

    private static final boolean ROTATION_ENABLED = true;

    /**
     * Half the side of each square hit area around a selected picture's corners, and the radius of
     * the handle circle drawn there.
     */
    protected static float SELECTION_RADIUS = ScreenInfo.getDPIvalue(20);

    /**
     * Set only by onSizeChanged: true once a bitmap of positive size exists, false for a zero size
     * or when building it throws.
     */
    private boolean mIsReady = false;
    private boolean mIsReplay = false;

    /**
     * Points of the stroke being drawn, truncated to int; touch_start clears it and touch_up
     * copies it into mReplayListPoints.
     */
    private final List< Common.CustomPoint > mReplayPoints = new ArrayList<>();
    /**
     * One list per finished stroke, in drawing order; updateSlowMotion walks it by list index,
     * then point index.
     */
    private final List<List< Common.CustomPoint >> mReplayListPoints = new ArrayList<>();
    private final Path mReplayPath = new Path();
    private final Paint mReplayPaint;
    private final Handler mReplayHandler;
    /**
     * A single reused runnable; the position to continue from lives in its fields, so at most one
     * step is pending.
     */
    private final DelayReplay mDelayReplay = new DelayReplay();

    //based on size of original canvas height and width
    private boolean mFitCenter = false;
    private int mFromWidth, mFromHeight, mToWidth, mToHeight;
    private final float mScaleX = 1;
    private final float mScaleY = 1;
    /**
     * Translation used in onDraw during replay when fit-center is on; e.g. from width 800 to 1080
     * gives (1080-800)/2 = 140.
     */
    private float mOffX = 0;
    private float mOffY = 0;

    //selection mode
    private final Path mSelectionOutline;
    private final RectF mSelectionDelete;
    private final RectF mSelectionMirror;
    private final RectF mSelectionResize;
    private final RectF mSelectionRotate;
    private final Paint mSelectionPaint;
    /**
     * Id from ShapesManager.setSelection for the picked shape, or null; handle actions are only
     * armed while it is non-null.
     */
    private String mSelectionId = null;
    private boolean mIsResize = false;
    private boolean mIsRotate = false;
    private boolean mIsMirror = false;
    private boolean mIsDelete = false;
    /**
     * Counts taps on the mirror handle, cycling 1, 2, 3, 1 and so on; any other handle resets it
     * to 0, as does a tap that selects nothing. touch_up passes it to mirrorPicture.
     */
    private int mSelectionMirrorOpt = 0;

    private ShapesManager mShapesMgr = new ShapesManager();

    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint mPaint;
    private Bitmap mBitmap;

    /**
     * Last accepted point, shared by drawing, selection drags and replay; it only advances once a
     * move reaches TOUCH_TOLERANCE on an axis.
     */
    private float mX, mY;
    /**
     * Minimum move in pixels on either axis before a point is taken; e.g. a move of (3, 3) is
     * ignored, (4, 0) is accepted.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private boolean mIsSelectionMode = false;

    /**
     * Continues replay from listPos and itemPos, which updateSlowMotion stores before each post;
     * run asks for the point after the last one drawn.
     */
    private class DelayReplay implements Runnable {
        private int listPos = -1;
        private int itemPos = -1;

        @Override
        public void run() {
            updateSlowMotion(listPos, itemPos + 1);
        }
    }

    public DrawableView(Context context) {
        super(context);

        mReplayPaint = new Paint();
        mReplayHandler = new Handler();

        mSelectionOutline = new Path();
        mSelectionDelete = new RectF();
        mSelectionMirror = new RectF();
        mSelectionResize = new RectF();
        mSelectionRotate = new RectF();

        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        mSelectionPaint = new Paint();
        setDefaultPaint(mSelectionPaint);
        mSelectionPaint.setColor(Color.RED);
        mSelectionPaint.setStrokeWidth(3);

        mPaint = new Paint();
        setDefaultPaint(mPaint);
    }

    /**
     * Resets the paint to a 3-pixel black stroke with round joins and caps; reset also drops any
     * xfermode.
     */
    private void setDefaultPaint(Paint paint) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);
    }

    /**
     * Adds a shape's color and width to a paint; the xfermode is only set when the shape has one,
     * so the caller resets the paint first to clear an earlier eraser mode.
     */
    private void setDefaultPaint(Paint paint, Shape shape) {
        paint.setColor(shape.color);
        paint.setStrokeWidth(shape.strokeWidth);
        if (shape.xfermode != null)
            paint.setXfermode(shape.xfermode);
    }

    /**
     * The layout params are cast to RelativeLayout's, so this needs a RelativeLayout parent or it
     * throws ClassCastException; the new size reaches onSizeChanged after layout.
     */
    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = this.getLayoutParams();
        ((RelativeLayout.LayoutParams) params).width = width;
        ((RelativeLayout.LayoutParams) params).height = height;
        setLayoutParams(params);
        invalidate();
    }

    /**
     * Replaces the bitmap with a blank one of the new size and repaints every shape, so only what
     * mShapesMgr holds survives a resize.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            if (w > 0 && h > 0) {
                // Four bytes per pixel; e.g. 1080 by 1920 takes 8,294,400 bytes.
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);

                // The manager gets the new size before the repaint that reads its shapes.
                mShapesMgr.setCanvasSize(w, h);
                drawShapes(false);

                mIsReady = true;
            } else {
                mIsReady = false;
            }
        } catch (Exception e) {
            mIsReady = false;
        }
    }

    public boolean isReady() {
        return mIsReady;
    }

    public void replay() {
        if (!mIsReady) return;
    }

    /**
     * Clearing the flag stops a running updateSlowMotion from posting again; removing callbacks
     * drops a step already queued.
     */
    public void stop() {
        mIsReplay = false;
        mReplayHandler.removeCallbacks(mDelayReplay);
        mReplayListPoints.clear();
    }

    /**
     * Builds a new outer list with one new list per non-null stroke; the CustomPoint objects
     * themselves are shared with the recorded strokes.
     */
    public List<List< Common.CustomPoint >> getReplayListPoints() {
        List<List< Common.CustomPoint >> newList = new ArrayList<>();
        for (List< Common.CustomPoint > list : mReplayListPoints) {
            if (list != null)
                newList.add(new ArrayList<>(list));
        }
        return newList;
    }

    /**
     * Replaces the recorded strokes with copies of the given lists; a null or empty argument
     * leaves none.
     */
    public void replay(String userName, List<List< Common.CustomPoint >> points) {
        mReplayListPoints.clear();
        if (points != null && points.size() != 0) {
            for (List< Common.CustomPoint > list : points) {
                List< Common.CustomPoint > listAdd = new ArrayList<>(list);
                mReplayListPoints.add(listAdd);
            }
        }
        this.replay();
    }

    /**
     * Adds one recorded point to mReplayPath and, while mIsReplay holds, posts the next step after
     * 10 ms. Past a list's end it recurses to the next list's start; past the last list it
     * returns. E.g. lists of sizes 2 and 1: (0,0) moves, (0,1) curves, (0,2) falls to (1,0), which
     * starts a new subpath, and (1,1) falls to (2,0) and stops.
     */
    private void updateSlowMotion(int listPos, int itemPos) {
        if (mReplayListPoints.size() <= listPos)
            return;
        List< Common.CustomPoint > list = mReplayListPoints.get(listPos);
        if (list.size() <= itemPos) {
            updateSlowMotion(listPos + 1, 0);
            return;
        }
        Common.CustomPoint p = list.get(itemPos);
        // Each stroke's first point starts a fresh subpath, so no line joins it to the previous
        // stroke.
        if (itemPos == 0) {
            mReplayPath.moveTo(p.x, p.y);
            mX = p.x;
            mY = p.y;
        } else {
            float dx = Math.abs(p.x - mX);
            float dy = Math.abs(p.y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Same smoothing as touch_move: the last point is the control point and the curve
                // ends halfway to the new one, e.g. from (0,0) to (10,0) it ends at (5,0).
                mReplayPath.quadTo(mX, mY, (p.x + mX)/2, (p.y + mY)/2);
                mX = p.x;
                mY = p.y;
            }
        }

        invalidate();

        if (mIsReplay) {
            mDelayReplay.listPos = listPos;
            mDelayReplay.itemPos = itemPos;
            // Stores the position just drawn; DelayReplay.run adds one to itemPos.
            mReplayHandler.postDelayed(mDelayReplay, 10);
        } else
            mReplayHandler.removeCallbacks(mDelayReplay);
    }

    /**
     * The absolute value keeps offsets positive whether the target is larger or smaller, and
     * dividing by 2.0f keeps the half pixel of odd differences, e.g. 801 to 1080 gives 139.5.
     */
    public void setScale(int fromWidth, int fromHeight, int toWidth, int toHeight) {
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;

        mFitCenter = true;
        mOffX = Math.abs((toWidth-fromWidth)/2.0f);
        mOffY = Math.abs((toHeight-fromHeight)/2.0f);

        mOffY -= 40;
    }

    /**
     * The live path goes only to the screen canvas until touch_up paints it into the bitmap; the
     * fit-center translation applies only during replay.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsReplay) {
            if (mFitCenter)
                canvas.translate(mOffX, mOffY);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mReplayPath, mReplayPaint);
        } else {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * In selection mode a touch on a handle of the selected shape arms one action, tested as
     * resize, rotate, mirror, delete so overlapping rectangles favour the earlier; a touch
     * elsewhere asks the manager for the shape under the point. In drawing mode it starts a new
     * path and stroke record and leaves replay.
     */
    private void touch_start(float x, float y) {
        if (mIsSelectionMode) {
            mIsResize = false;
            mIsRotate = false;
            mIsMirror = false;
            mIsDelete = false;

            if (mSelectionId != null) {
                // selected existing one
                if (mSelectionResize.contains(x, y)) {
                    mIsResize = true;
                    mSelectionMirrorOpt = 0;
                } else if (mSelectionRotate.contains(x, y)) {
                    mIsRotate = true;
                    mSelectionMirrorOpt = 0;
                } else if (mSelectionMirror.contains(x, y)) {
                    mIsMirror = true;
                    mSelectionMirrorOpt++;
                    // Keeps the mirror option within 1 to 3.
                    if (mSelectionMirrorOpt == 4)
                        mSelectionMirrorOpt = 1;
                } else if (mSelectionDelete.contains(x, y)) {
                    mIsDelete = true;
                    mSelectionMirrorOpt = 0;
                }
            }

            if (!mIsResize && !mIsRotate && !mIsMirror && !mIsDelete) {
                mSelectionId = mShapesMgr.setSelection(x, y);
                // Nothing under the point, so the bitmap is repainted from the shapes to reflect
                // the cleared selection.
                if (mSelectionId == null) {
                    mSelectionMirrorOpt = 0;
                    drawShapes(false);
                }
            }
        } else {
            mPath.reset();
            mPath.moveTo(x, y);
            mIsReplay = false;

            mReplayPoints.clear();
            mReplayPoints.add(new Common.CustomPoint((int)x, (int)y));
        }
        // Both modes need the down point as the base for the tolerance check and deltas in
        // touch_move.
        mX = x;
        mY = y;
    }

    /**
     * In selection mode it passes the delta since the last accepted point, e.g. (100,100) to
     * (106,98) gives (6,-2), to ShapesManager.resize along with mIsResize; while drawing it adds a
     * quadratic segment and records the raw point.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            if (mIsSelectionMode) {
                if (mSelectionId != null) {
                    // selected existing one
                    mShapesMgr.resize(mSelectionId, mIsResize, x - mX, y - mY);
                }
            } else {
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mReplayPoints.add(new Common.CustomPoint((int)x, (int)y));
            }
            mX = x;
            mY = y;
        }
    }

    /**
     * Rotation is 90 degrees per tap, mirror uses the cycled option, and delete also clears the
     * selection id. In drawing mode it ends the path at the last accepted point, saves the
     * stroke's points, paints the path into the bitmap and hands it with the current paint to the
     * manager.
     */
    private void touch_up() {
        if (mIsSelectionMode) {
            if (mIsRotate) {
                mShapesMgr.rotatePicture(mSelectionId, 90);
            } else if (mIsMirror) {
                mShapesMgr.mirrorPicture(mSelectionId, mSelectionMirrorOpt);
            } else if (mIsDelete) {
                mShapesMgr.remove(mSelectionId);
                mSelectionId = null;
            }
            if (mIsResize || mIsRotate || mIsMirror || mIsDelete) {
                // mIsDelete stays set until drawShapes reads it as the force flag, so a delete
                // that leaves no shapes still clears the bitmap.
                mIsResize = mIsRotate = mIsMirror = false;
                drawShapes(mIsDelete);
                mIsDelete = false;
            }
        } else {
            mPath.lineTo(mX, mY);
            mReplayPoints.add(new Common.CustomPoint((int)mX, (int)mY));
            mReplayListPoints.add(new ArrayList<>(mReplayPoints));
            // Needs mCanvas, which exists only after onSizeChanged.
            mCanvas.drawPath(mPath, mPaint);
            mShapesMgr.addPath(mPath, mPaint);
            mPath.reset();
        }
    }

    /**
     * True only when the manager holds shapes and none is an Image, ScribblePicture, BgColor or
     * BgImage; e.g. pen strokes alone qualify, one background does not.
     */
    public boolean isPlayable() {
        if(mShapesMgr.size() == 0)
            return false;
        List<Shape> shapes = mShapesMgr.getShapes();
        for(Shape shape : shapes) {
            switch (shape.type) {
                case Image:
                case ScribblePicture:
                case BgColor:
                case BgImage:
                    return false;
            }
        }
        return true;
    }

    public int getSize() {
        return mShapesMgr.size();
    }

    /**
     * Repaints from scratch: fills black, paints the newest background, then every shape in list
     * order so later ones cover earlier ones. Hit rectangles are emptied and rebuilt only for a
     * selected Image. With no shapes the bitmap is left alone unless force is set, which fills it
     * black.
     */
    private void drawShapes(boolean force) {
        // Nothing to paint on until onSizeChanged creates the bitmap; it redraws all shapes then.
        if (mBitmap == null)
            return;
        List<Shape> shapes = mShapesMgr.getShapes();
        if (shapes.size() != 0 || force) {
            mSelectionOutline.reset();
            mSelectionDelete.setEmpty();
            mSelectionMirror.setEmpty();
            mSelectionResize.setEmpty();
            mSelectionRotate.setEmpty();
        }

        if (shapes.size() == 0) {
            if (force) {
                mBitmap.eraseColor(Color.BLACK);
                invalidate();
            }
            return;
        }

        mBitmap.eraseColor(Color.BLACK);
        // only the most recent background is drawn
        for (int i = shapes.size() - 1; i >= 0; i--) {
            Shape shape = shapes.get(i);
            switch (shape.type) {
                case BgImage: {
                    if (mBitmap != null)
                        mCanvas.drawBitmap(shape.bitmap, null, shape.rect, null);
                    // Setting i to -1 ends the scan at the newest background; e.g. BgColor at
                    // index 2 and BgImage at 5 paints only the image.
                    i = -1;
                }
                break;
                case BgColor: {
                    if (mBitmap != null) {
                        mBitmap.eraseColor(shape.color);
                    }
                }
                i = -1;
                break;
                default:

            }
        }

        for(Shape shape : shapes) {
            // Resetting the shared paint per shape keeps one stroke's color or eraser xfermode
            // from reaching the next.
            setDefaultPaint(mReplayPaint);
            switch (shape.type) {
                case Pen: {
                    setDefaultPaint(mReplayPaint, shape);
                    mCanvas.drawPath(shape.path, mReplayPaint);
                }
                break;
                case Image: {
                    mCanvas.drawBitmap(shape.bitmap, null, shape.rect, null);
                    // Hit rectangles are squares of side 2 * SELECTION_RADIUS centred on each
                    // corner; e.g. radius 40 at corner (100,100) spans 60 to 140 on both axes.
                    if (shape.isSelected) {
                        mCanvas.drawRect(shape.rect, mSelectionPaint);

                        // draw 4 corner handles
                        mCanvas.drawCircle(shape.rect.left, shape.rect.top, SELECTION_RADIUS, mSelectionPaint);
                        mCanvas.drawCircle(shape.rect.right, shape.rect.top, SELECTION_RADIUS, mSelectionPaint);
                        mCanvas.drawCircle(shape.rect.left, shape.rect.bottom, SELECTION_RADIUS, mSelectionPaint);
                        mCanvas.drawCircle(shape.rect.right, shape.rect.bottom, SELECTION_RADIUS, mSelectionPaint);

                        // top left delete
                        mSelectionDelete.set(shape.rect.left - SELECTION_RADIUS, shape.rect.top - SELECTION_RADIUS,
                                shape.rect.left + SELECTION_RADIUS, shape.rect.top + SELECTION_RADIUS);

                        // top right mirror
                        mSelectionMirror.set(shape.rect.right - SELECTION_RADIUS, shape.rect.top - SELECTION_RADIUS,
                                shape.rect.right + SELECTION_RADIUS, shape.rect.top + SELECTION_RADIUS);

                        // bottom right resizing
                        mSelectionResize.set(shape.rect.right - SELECTION_RADIUS, shape.rect.bottom - SELECTION_RADIUS,
                                shape.rect.right + SELECTION_RADIUS, shape.rect.bottom + SELECTION_RADIUS);

                        // bottom left rotation
                        mSelectionRotate.set(shape.rect.left - SELECTION_RADIUS, shape.rect.bottom - SELECTION_RADIUS,
                                shape.rect.left + SELECTION_RADIUS, shape.rect.bottom + SELECTION_RADIUS);
                    }
                }
                break;
                case ScribblePicture:
                    mCanvas.drawBitmap(shape.bitmap, null, shape.rect, null);
                    break;
                default:
            }
        }
        if (!mSelectionOutline.isEmpty()) {
            mCanvas.drawPath(mSelectionOutline, mSelectionPaint);
        }
        // Schedules a screen redraw to show the updated bitmap.
        invalidate();
    }

    /**
     * Returning true keeps the gesture coming to this view; actions other than down, move and up
     * are consumed without a redraw. In selection mode the bitmap is repainted only while a shape
     * is selected, since handles live in the bitmap; drawing mode only invalidates because the
     * live path is drawn in onDraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                break;
            default:
                return true;
        }
        if (mIsSelectionMode) {
            if (mSelectionId != null)
                drawShapes(false);
        } else
            invalidate();
        return true;
    }

    public void clear() {
        clear(false);
    }

    /**
     * Without all, the shapes remain and the next drawShapes brings them back; with all, recorded
     * strokes and every shape are dropped.
     */
    public void clear(boolean all) {
        if (mBitmap != null)
            mBitmap.eraseColor(Color.TRANSPARENT);
        if (all) {
            mReplayListPoints.clear();
            mShapesMgr.clearAll();
            mIsReplay = false;
        }
        invalidate();
        System.gc();
    }

    public void setStrokeColor(int color) {
        mPaint.setColor(color);
    }

    public void setStrokeWidth(int width) {
        mPaint.setStrokeWidth(width);
    }

    /**
     * CLEAR makes strokes wipe pixels in the bitmap rather than paint them.
     */
    public void setEraseMode(boolean erase) {
        mPaint.setXfermode(erase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    /**
     * Switching modes drops any selection and repaints; setting the current mode again changes
     * nothing.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (mIsSelectionMode != selectionMode) {
            // clear selection
            mShapesMgr.removeSelection();
            mSelectionId = null;
            mSelectionMirrorOpt = 0;
            drawShapes(false);
        }
        mIsSelectionMode = selectionMode;
    }

    public boolean isSelectionMode() {
        return mIsSelectionMode;
    }

    /**
     * Paints straight into the bitmap and records the rect; before onSizeChanged it neither paints
     * nor records.
     */
    public void drawRect(RectF rect, Paint paint) {
        if (mCanvas != null) {
            mCanvas.drawRect(rect, paint);
            mShapesMgr.addRect(rect, paint);
            invalidate();
        }
    }

    /**
     * Earlier backgrounds stay in the list, but drawShapes paints only the newest.
     */
    public void setBackground(int color) {
        mShapesMgr.addBgColor(color);
        drawShapes(false);
    }

    public void setBackground(Bitmap bitmap) {
        if (bitmap != null) {
            mShapesMgr.addBgImage(bitmap);
            drawShapes(false);
        }
    }

    public void addPicture(Bitmap bitmap) {
        if (bitmap != null) {
            mShapesMgr.addPicture(bitmap);
            drawShapes(false);
        }
    }

    public void addScribblePicture(Bitmap bitmap) {
        if (bitmap != null) {
            mShapesMgr.addScribblePicture(bitmap);
            drawShapes(false);
        }
    }

    /**
     * Repaints only when the manager reports a change.
     */
    public void undo() {
        if (mShapesMgr.undo()) {
            clear();
            drawShapes(false);
        }
    }

    public void redo() {
        if (mShapesMgr.redo()) {
            clear();
            drawShapes(false);
        }
    }

    public ShapesManager getShapesManager() {
        return mShapesMgr;
    }

    /**
     * Swaps the shape store without repainting; the bitmap shows the old shapes until the next
     * drawShapes.
     */
    public void setShapesManager(ShapesManager shapesMgr) {
        mShapesMgr = shapesMgr;
    }
}
