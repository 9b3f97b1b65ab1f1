/*
 * Drives a drawing panel whose tool columns, pen palette and pen-size sliders control a
 * DrawableView canvas, and reports hide, send and tool actions to a listener. There are two set-up
 * paths: init builds the full pad and an owned canvas, and in image-preview mode it lays a picked
 * image in as the background. initImagePreviewScribble instead attaches a canvas from the static
 * per-image cache to a holder sized to the image. Pen colour and width live in fields that every
 * tool path pushes to the canvas through updateDrawableTools, and only outside preview mode they
 * are persisted in SharedPref. Button taps and the end of each button's click animation both end
 * in onFlash, which routes by view id.
 */
package com.ixrofen;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.crop.RotateBitmap;
import com.ixrofen.scribble.DrawableView;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.scribble.StickerKeyboard;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.util.HashMap;

/**
 * Implements the click, long-click, flash and animation callbacks so that every tool button and
 * palette swatch reports to this one object.
 */
public class ScribblePad implements View.OnClickListener, View.OnLongClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener {

    private final String TAG = ScribblePad.class.getSimpleName();

    private View mParentView;
    private Context mContext;
    private DrawableView mDrawableView;
    private boolean mIsImagePreview = false;
    private AppCommon.ImagePreview mImagePreview;

    private OnScribblePadListener mListener;

    private RelativeLayout mRlRoot, mRlColumn3, mRlColumn4, mRlScribbleContainer;
    private LinearLayout mLlColumn1, mLlColumn2;

    private SeekBar mSbPenSize, mSbTopPenSize;

    private ImageView mIvDrawMode;

    /**
     * PEN_COLORS and RES_ID_PEN_COLORS are parallel by index, and mIvPenColors is sized from
     * PEN_COLORS, so all three must keep the same length or the loops in init, onFlash and
     * updatePenHighlight index past an end.
     */
    private final int PEN_COLORS[] = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private final int RES_ID_PEN_COLORS[] = {R.id.spIvPenColor1, R.id.spIvPenColor2, R.id.spIvPenColor3, R.id.spIvPenColor4, R.id.spIvPenColor5};
    private final ImageView[] mIvPenColors = new ImageView[PEN_COLORS.length];

    /**
     * Static, so every instance shares it; keys are image hash codes, entries are added by
     * setVisibleScribble(false), and nothing in this class removes them.
     */
    public static HashMap<Integer, DrawableView> mDrawableContainer = new HashMap<>();

    /**
     * Pixel size of the preview image last loaded; stays 0 until initImagePreviewScribble or
     * addScribbleImageBackground decodes one.
     */
    private int mWidth = 0, mHeight = 0;

    /**
     * True when the pad is in its tall, toolbars-on-top layout; setSize and
     * setMyStatusScribbleSize both write it, and the resize button toggles it.
     */
    private boolean mIsFullSize = false;

    /**
     * The action strings sent through onScribblePadAction are "sticker", "gallery", "bggallery"
     * and "stickerclose".
     */
    public interface OnScribblePadListener {
        void onScribblePadClose();

        void onScribblePadSend(boolean success, String path);

        void onScribblePadAction(String action);
    }

    private int mEditPenColor = PEN_COLORS[0];
    /**
     * Default width of 5 before SharedPref is read; the sliders allow 0 to 100, so a width of 0
     * can reach the canvas.
     */
    private int mEditPenWidth = 5;

    public void init(Context context, View layout, boolean showAsImagePreview, AppCommon.ImagePreview imagePreview){
        mParentView = layout;
        mContext = context;
        mIsImagePreview = showAsImagePreview;
        mImagePreview = imagePreview;

        mRlRoot = layout.findViewById(R.id.spRlRoot);
        LinearLayout llHeader = layout.findViewById(R.id.spLlHeader);
        mIvDrawMode = layout.findViewById(R.id.spIvDrawMode);
        ImageView ivSticker = layout.findViewById(R.id.spIvSticker);
        ivSticker.setVisibility(AppConfig.ENABLE_STICKER_TX ? View.VISIBLE : View.GONE);
        ImageView ivGallery = layout.findViewById(R.id.spIvGallery);
        ImageView ivBgGallery = layout.findViewById(R.id.spIvBgGallery);
        ImageView ivResize = layout.findViewById(R.id.spIvResize);
        ImageView ivPlay = layout.findViewById(R.id.spIvPlay);

        mLlColumn1 = layout.findViewById(R.id.spLlColumn1);
        // Wires each swatch, fills it with its colour and spaces it, 8 on NORMAL screens and 15
        // otherwise, through getDPIvalue.
        for(int i = 0; i < RES_ID_PEN_COLORS.length; i++){
            mIvPenColors[i] = layout.findViewById(RES_ID_PEN_COLORS[i]);
            mIvPenColors[i].setOnClickListener(this);
            mIvPenColors[i].setImageDrawable(new ColorDrawable(PEN_COLORS[i]));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mIvPenColors[i].getLayoutParams();
            if(ScreenInfo.NORMAL){
                params.topMargin = ScreenInfo.getDPIvalue(8);
            } else {
                params.topMargin = ScreenInfo.getDPIvalue(15);
            }
        }

        mLlColumn2 = layout.findViewById(R.id.spLlColumn2);
        mRlColumn3 = layout.findViewById(R.id.spRlColumn3);
        mRlColumn4 = layout.findViewById(R.id.spRlColumn4);
        ImageView ivSend = layout.findViewById(R.id.spIvSend);
        ImageView ivHide = layout.findViewById(R.id.spIvHide);
        ImageView ivEraser = layout.findViewById(R.id.spIvEraser);

        mSbPenSize = layout.findViewById(R.id.spSbPenSize);
        mSbTopPenSize = layout.findViewById(R.id.spSbTopPenSize);

        // This instance owns the canvas created here; it is not placed in mDrawableContainer by
        // this path.
        mDrawableView = new DrawableView(context);
        mRlColumn3.addView(mDrawableView);

        // Each button runs the shared zoom animation, and onCustomAnim forwards the animation's
        // end to onFlash, so the action fires after the animation rather than on touch.
        CustomAnim.setOnAnimListener(mIvDrawMode, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(ivHide, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(ivEraser, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(ivSend, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(ivSticker, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(ivGallery, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(ivBgGallery, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(ivResize, R.anim.zoom_in_out_btn_click, this);
        CustomAnim.setOnAnimListener(ivPlay, R.anim.zoom_in_out_btn_click, this);

        ivPlay.setOnClickListener(null);
        ivPlay.setVisibility(View.GONE);

        // The progress is set before the listener is attached, so this first value does not
        // trigger a save.
        mSbPenSize.setMax(100);
        mSbPenSize.setProgress(mEditPenWidth);
        // Both sliders write the same mEditPenWidth; setSize shows only one of them at a time and
        // copies the current width into whichever is shown.
        mSbPenSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mEditPenWidth = i;
                updateDrawableTools();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mSbTopPenSize.setMax(100);
        mSbTopPenSize.setProgress(mEditPenWidth);
        mSbTopPenSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mEditPenWidth = i;
                updateDrawableTools();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // read must run before updateDrawableTools so that persisted values reach the canvas;
        // passing false keeps those values from being written straight back.
        read();
        updateDrawableTools(false);
        int color;
        // One tint is used for every tool icon: a subtext colour on dark themes and the primary
        // colour otherwise.
        if(CustomTheme.isDarkTheme()){
            color = MainActivity.getColorAppDisplaySubText();
        } else {
            color = MainActivity.getColorPrimary();
        }
        mIvDrawMode.setColorFilter(color);
        ivHide.setColorFilter(color);
        ivEraser.setColorFilter(color);
        ivSend.setColorFilter(color);
        ivSticker.setColorFilter(color);
        ivGallery.setColorFilter(color);
        ivBgGallery.setColorFilter(color);
        ivResize.setColorFilter(color);
        ivPlay.setColorFilter(color);

        // Preview mode forces the full-size layout, then sizes the canvas to the whole display
        // area, which replaces the size setSize chose, and hides the send column and header.
        if(mIsImagePreview){

            setSize(true);

            ScreenInfo.DisplayArea displayArea = ScreenInfo.getDisplayAreaSize();
            int width = displayArea.width;
            int height = displayArea.height;
            mDrawableView.setSize(width, height);
            mRlColumn4.setVisibility(View.GONE);
            llHeader.setVisibility(View.GONE);

            // addImage reads the canvas's laid-out width and height, which are 0 before a layout
            // pass, so the background is loaded after a 500 ms delay.
            MainActivity.getThis().mHandler.postDelayed(()->{
                addImage(mImagePreview.payload, true);
            }, 500);

            // Returning here skips the stored SCRIBBLE_VIEW_SIZE, so preview mode never uses the
            // persisted layout size.
            return;
        }

        setSize(SharedPref.read("SCRIBBLE_VIEW_SIZE", false));

    }

    /**
     * Attaches a canvas for one image to the holder, reusing the cached view for imagehashcode so
     * earlier strokes come back, or creating a fresh one; this path never sets mContext.
     */
    public void initImagePreviewScribble(Context context, View layout, AppCommon.ImagePreview imagePreview, int imagehashcode){

        mParentView = layout;
        mRlScribbleContainer = layout.findViewById(R.id.ipfRlScribbleHolder);

        DrawableView drawableView = null;
        if(mDrawableContainer.containsKey(imagehashcode)) {
            drawableView = mDrawableContainer.get(imagehashcode);
        } else {
            drawableView = new DrawableView(context);
        }
        mDrawableView = drawableView;
        // Any earlier canvas is removed first so the holder only ever has the one child added
        // next.
        if(mRlScribbleContainer.getChildCount() > 0){
            mRlScribbleContainer.removeAllViews();
        }
        mRlScribbleContainer.addView(drawableView);

        // Pen settings come from the current fields and are not read from SharedPref on this path.
        mDrawableView.setStrokeColor(mEditPenColor);
        mDrawableView.setStrokeWidth(mEditPenWidth);
        mDrawableView.setEraseMode(mEditPenColor == Color.TRANSPARENT);

        // Sizing waits 500 ms; if the payload is not a valid file, the run stops before sizing and
        // before selection mode is changed.
        MainActivity.getThis().mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(! FileUtils.isValidFile(imagePreview.payload)){
                    return;
                }

                RotateBitmap rotateBitmap = AppUtils.loadInput(context, Uri.fromFile(new File(imagePreview.payload)));
                if(rotateBitmap != null) {
                    // The bitmap's pixel width and height size the holder and the canvas.
                    mWidth = rotateBitmap.getWidth();
                    mHeight = rotateBitmap.getHeight();
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlScribbleContainer.getLayoutParams();
                    lp.width = mWidth;
                    lp.height = mHeight;
                    mDrawableView.setSize(mWidth, mHeight);

                } else {
                    // If the image cannot be decoded, the compact fallback height from
                    // setMyStatusScribbleSize is used instead.
                    setMyStatusScribbleSize(null, false);
                }
                mRlScribbleContainer.setBackgroundColor(Color.TRANSPARENT);

                // Passing true turns the canvas's selection mode off, leaving it ready to draw.
                updateSelectionMode(true);

            }
        }, 500);
    }

    /**
     * Sets the holder to full width and computes a height: with isSquare, the display height less
     * a reserve of 115, 110 or 105 through getDPIvalue for XLARGE, LARGE or NORMAL; otherwise the
     * same compact height that setSize uses. The canvas always gets the full display width.
     */
    private void setMyStatusScribbleSize(Bitmap bitmap, boolean isSquare){
        int height = 0;
        ScreenInfo.DisplayArea displayArea = ScreenInfo.getDisplayAreaSize();
        mIsFullSize = isSquare;

        if(isSquare){
            if(ScreenInfo.XLARGE) {
                height = displayArea.height - ScreenInfo.getDPIvalue(115);
            } else if(ScreenInfo.LARGE){
                height = displayArea.height - ScreenInfo.getDPIvalue(110);
            } else if(ScreenInfo.NORMAL){
                height = displayArea.height - ScreenInfo.getDPIvalue(105);
            }
        } else {
            int heightPx = 0;
            if(ScreenInfo.NORMAL){
                heightPx = 200;
            } else if(ScreenInfo.XLARGE){
                heightPx = 300;
            } else {
                heightPx = 350;
            }
            height = ScreenInfo.getDPIvalue(heightPx + 50);
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlScribbleContainer.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = height;
        mDrawableView.setSize(displayArea.width, height);
    }

    /**
     * The flag is inverted: enabling the scribble turns selection off so touches draw, and
     * disabling it turns selection on.
     */
    private void updateSelectionMode(boolean isEnabled){
        boolean isSelectionModeOn = !isEnabled;
        mDrawableView.setSelectionMode(isSelectionModeOn);
    }

    /**
     * Rebuilds the toolbar and canvas layout for one of two modes and records the mode in
     * mIsFullSize.
     */
    private void setSize(boolean isFullSize){

        int height = 0;
        ScreenInfo.DisplayArea displayArea = ScreenInfo.getDisplayAreaSize();
        mIsFullSize = isFullSize;
        // The full-size height checks XLARGE first, then LARGE, then NORMAL, and reserves 115,
        // 110, 105 or otherwise 100 through getDPIvalue below the display height.
        if(isFullSize){
            if(ScreenInfo.XLARGE) {
                height = displayArea.height - ScreenInfo.getDPIvalue(115);
            } else if(ScreenInfo.LARGE){
                height = displayArea.height - ScreenInfo.getDPIvalue(110);
            } else if(ScreenInfo.NORMAL){
                height = displayArea.height - ScreenInfo.getDPIvalue(105);
            } else {
                height = displayArea.height - ScreenInfo.getDPIvalue(100);
            }
        } else {
            // NORMAL is tested before XLARGE, so the compact base is 200 for NORMAL, 300 for
            // XLARGE and 350 for everything else, including LARGE; for example LARGE gives
            // getDPIvalue(400).
            int h = 0;
            if(ScreenInfo.NORMAL){
                h = 200;
            } else if(ScreenInfo.XLARGE){
                h = 300;
            } else {
                h = 350;
            }
            height = ScreenInfo.getDPIvalue(h + 50);
        }

        // In full size the first two columns become 50-tall horizontal strips; in compact mode
        // they are 50-wide vertical columns.
        RelativeLayout.LayoutParams lpColumn1 = (RelativeLayout.LayoutParams) mLlColumn1.getLayoutParams();
        if(mIsFullSize) {
            lpColumn1.height = ScreenInfo.getDPIvalue(50);
            lpColumn1.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            lpColumn1.width = ScreenInfo.getDPIvalue(50);
            lpColumn1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mLlColumn1.setOrientation(mIsFullSize ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mLlColumn1.setLayoutParams(lpColumn1);
        // In preview mode the toolbars are brought to front at half opacity so they float over the
        // image-sized canvas.
        if(mIsImagePreview){
            mLlColumn1.bringToFront();
            mLlColumn1.setAlpha(0.5f);
        } else {
            mLlColumn1.setAlpha(1f);
        }

        RelativeLayout.LayoutParams lpColumn2 = (RelativeLayout.LayoutParams) mLlColumn2.getLayoutParams();
        if(mIsFullSize) {
            lpColumn2.height = ScreenInfo.getDPIvalue(50);
            lpColumn2.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Each branch removes the opposite rule, because RelativeLayout params keep their
            // rules between calls and toggling would otherwise leave both BELOW and END_OF set.
            lpColumn2.addRule(RelativeLayout.BELOW, R.id.spLlColumn1);
            lpColumn2.removeRule(RelativeLayout.END_OF);
        }
        else {
            lpColumn2.width = ScreenInfo.getDPIvalue(50);
            lpColumn2.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lpColumn2.addRule(RelativeLayout.END_OF, R.id.spLlColumn1);
            lpColumn2.removeRule(RelativeLayout.BELOW);
        }
        mLlColumn2.setOrientation(mIsFullSize ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mLlColumn2.setLayoutParams(lpColumn2);
        if(mIsImagePreview){
            mLlColumn2.bringToFront();
            mLlColumn2.setAlpha(0.5f);
        } else {
            mLlColumn2.setAlpha(1f);
        }

        // Only the slider that matches the layout is shown, and it is synced to the current pen
        // width.
        if(mIsFullSize) {
            mSbTopPenSize.setVisibility(View.VISIBLE);
            mSbPenSize.setVisibility(View.GONE);
            mSbTopPenSize.setProgress(mEditPenWidth);
        } else {
            mSbTopPenSize.setVisibility(View.GONE);
            mSbPenSize.setVisibility(View.VISIBLE);
            mSbPenSize.setProgress(mEditPenWidth);
        }

        // Full size outside preview puts the canvas between column2 and column4; in preview it
        // fills the parent; compact mode puts it between column2 and column4 side by side and
        // clears the vertical rules.
        RelativeLayout.LayoutParams lpColumn3 = (RelativeLayout.LayoutParams) mRlColumn3.getLayoutParams();
        if(mIsFullSize){
            if(mIsImagePreview) {
                lpColumn3.height = ViewGroup.LayoutParams.MATCH_PARENT;
                lpColumn3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lpColumn1.addRule(RelativeLayout.ALIGN_PARENT_START);
                lpColumn3.removeRule(RelativeLayout.START_OF);
                lpColumn3.removeRule(RelativeLayout.END_OF);
            } else {
                lpColumn3.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lpColumn3.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lpColumn3.removeRule(RelativeLayout.START_OF);
                lpColumn3.removeRule(RelativeLayout.END_OF);
                lpColumn3.addRule(RelativeLayout.ABOVE, R.id.spRlColumn4);
                lpColumn3.addRule(RelativeLayout.BELOW, R.id.spLlColumn2);
            }
        } else{
            lpColumn3.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lpColumn3.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lpColumn3.addRule(RelativeLayout.START_OF, R.id.spRlColumn4);
            lpColumn3.addRule(RelativeLayout.END_OF, R.id.spLlColumn2);
            lpColumn3.removeRule(RelativeLayout.ALIGN_PARENT_START);
            lpColumn3.removeRule(RelativeLayout.BELOW);
            lpColumn3.removeRule(RelativeLayout.ABOVE);
        }
        mRlColumn3.setLayoutParams(lpColumn3);

        RelativeLayout.LayoutParams lpColumn4 = (RelativeLayout.LayoutParams) mRlColumn4.getLayoutParams();
        if(mIsFullSize) {
            lpColumn4.height = ScreenInfo.getDPIvalue(50);
            lpColumn4.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else{
            lpColumn4.width = ScreenInfo.getDPIvalue(50);
            lpColumn4.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Column4 keeps the bottom-end anchor in both modes, so it sits at the bottom in full size
        // and at the right edge in compact mode.
        lpColumn4.addRule(RelativeLayout.ALIGN_PARENT_END);
        lpColumn4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRlColumn4.setLayoutParams(lpColumn4);

        RelativeLayout.LayoutParams lpRoot = (RelativeLayout.LayoutParams) mRlRoot.getLayoutParams();
        lpRoot.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lpRoot.height = height;

        if(mIsFullSize) {
            mDrawableView.setSize(displayArea.width, height);
        } else {
            // Compact mode subtracts three 50-wide columns from the width; for example, a 1080
            // display with getDPIvalue(50) returning 150 leaves 1080 - 450 = 630 for the canvas.
            mDrawableView.setSize(displayArea.width - (ScreenInfo.getDPIvalue(50) * 3), height);
        }
    }

    public void setListener(OnScribblePadListener listener){
        mListener = listener;
    }

    /**
     * Hiding clears the canvas and frees the screen orientation; showing locks portrait. The
     * parent visibility changes after that.
     */
    public void setVisible(boolean isVisible){
        if(!isVisible){
            mDrawableView.clear(true);
            MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mParentView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Hiding caches the current canvas under imagehashcode so that loadDrawable can reattach it
     * later; the parent's visibility is not touched here.
     */
    public void setVisibleScribble(boolean isVisible, int imagehashcode){
        if(!isVisible){
            mDrawableContainer.put(imagehashcode, mDrawableView);
            MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        updateSelectionMode(isVisible);
    }

    public void clearDrawView(){
        if(mDrawableView != null){
            mDrawableView.clear();
        }
    }

    /**
     * Does nothing unless a canvas was cached for this image by setVisibleScribble(false).
     */
    public void loadDrawable(Context context, View layout, AppCommon.ImagePreview imagePreview, int imagehashcode){
        if(mDrawableContainer.containsKey(imagehashcode)){
            initImagePreviewScribble(context, layout, imagePreview, imagehashcode);
        }
    }

    public boolean isVisible(){
        return mParentView.getVisibility() == View.VISIBLE;
    }

    public void setBackgroundColor(int color){
        mParentView.setBackgroundColor(color);
    }

    private void updateDrawableTools(){
        updateDrawableTools(true);
    }

    /**
     * Pushes the pen colour and width to the canvas, refreshes the swatch highlight, and saves
     * only outside preview mode and only when isSave is set. It ends by calling
     * setSelectionMode(false), which also sends "stickerclose" to the listener.
     */
    private void updateDrawableTools(boolean isSave){

        if(! mIsImagePreview) {
            if (isSave) {
                save();
            }
        }

        updatePenHighlight();

        mDrawableView.setStrokeColor(mEditPenColor);
        mDrawableView.setStrokeWidth(mEditPenWidth);
        // Erase mode is on only when the pen colour equals Color.TRANSPARENT, which none of the
        // five palette colours is.
        mDrawableView.setEraseMode(mEditPenColor == Color.TRANSPARENT);
        setSelectionMode(false);
    }

    private void save(){

        if(mIsImagePreview){
            return;
        }

        SharedPref.write("SCRIBBLE_PEN_WIDTH", mEditPenWidth);
        SharedPref.write("SCRIBBLE_PEN_COLOR", mEditPenColor);
    }

    private void read(){

        if(mIsImagePreview){
            return;
        }

        // -1 marks a missing key. Color.WHITE is the int 0xFFFFFFFF, which is -1, so a saved white
        // pen reads as missing and keeps the default, which is also white.
        int penWidth = SharedPref.read("SCRIBBLE_PEN_WIDTH", -1);
        int penColor = SharedPref.read("SCRIBBLE_PEN_COLOR", -1);
        if(penWidth != -1){
            mEditPenWidth = penWidth;
        }
        if(penColor != -1){
            mEditPenColor = penColor;
        }
    }

    /**
     * Gives the highlight background to the swatch whose colour matches the pen and clears it on
     * the rest; a colour outside the palette leaves none highlighted.
     */
    private void updatePenHighlight(){

        // mContext is set only by init, so an instance set up only by initImagePreviewScribble,
        // whose swatch views were never looked up, skips this.
        if(mContext == null){
            return;
        }

        for(int i = 0; i < PEN_COLORS.length; i++){
            if(PEN_COLORS[i] == mEditPenColor){
                Drawable background = AppUtils.getResourceDrawable(R.drawable.xml_color_palette_highlight);
                mIvPenColors[i].setBackground(background);
            } else{
                mIvPenColors[i].setBackground(null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        onFlash(v);
    }

    /**
     * Long-pressing a swatch fills the canvas background with that colour instead of changing the
     * pen; other views are not consumed.
     */
    @Override
    public boolean onLongClick(View view) {

        int id = view.getId();
        for(int i = 0; i < RES_ID_PEN_COLORS.length; i++){
            if(id == RES_ID_PEN_COLORS[i]){
                mDrawableView.setBackground(PEN_COLORS[i]);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCustomAnim(String animType, View view) {
        // Only the "end" event of a button animation triggers the action.
        if(animType.equals("end")){
            onFlash(view);
        }
    }

    /**
     * Handles plain clicks and animation ends alike. Swatch ids are matched first and update the
     * pen; any other id goes to the switch.
     */
    @Override
    public void onFlash(View view) {

        boolean isPenColor = false;
        int id = view.getId();
        for(int i = 0; i < RES_ID_PEN_COLORS.length; i++){
            if(id == RES_ID_PEN_COLORS[i]){
                isPenColor = true;
                mEditPenColor = PEN_COLORS[i];
            }
        }

        if(isPenColor){
            updateDrawableTools();
            return;
        }

        switch (id){
            case R.id.spIvDrawMode:
                // The draw-mode button toggles canvas selection mode and updates its own shading
                // through setSelectionMode.
                setSelectionMode(!mDrawableView.isSelectionMode());
                break;
            case R.id.spIvHide:
                if(mListener != null){
                    mListener.onScribblePadClose();
                }
                break;
            case R.id.spIvEraser:
                mDrawableView.clear(true);
                break;
            case R.id.spIvSend:
                // Sending is skipped when the canvas reports a size of 0, so the listener is not
                // called for an empty pad; otherwise the canvas is captured to "scribble.jpg" and
                // the path is passed on.
                if(mDrawableView.getSize() != 0){
                    String path = AppUtils.takeAppScreenshot(mDrawableView, "scribble.jpg");
                    if(mListener != null){
                        mListener.onScribblePadSend(true, path);
                    }
                }
                break;
            case R.id.spIvSticker:
                if(mListener != null){
                    mListener.onScribblePadAction("sticker");
                }
                // After asking the listener for a sticker or gallery picture, selection mode is
                // switched on so the added item can be moved.
                setSelectionMode(true);
                break;
            case R.id.spIvGallery:
                if(mListener != null){
                    mListener.onScribblePadAction("gallery");
                }
                setSelectionMode(true);
                break;
            case R.id.spIvBgGallery:
                if(mListener != null){
                    mListener.onScribblePadAction("bggallery");
                }
                break;
            case R.id.spIvResize:
                // Toggles the layout; the new mode is persisted only outside preview mode,
                // matching init, which ignores the stored size in preview.
                setSize(! mIsFullSize);
                if(! mIsImagePreview)
                    SharedPref.write("SCRIBBLE_VIEW_SIZE", mIsFullSize);
                break;
            case R.id.spIvPlay:
                if(mDrawableView.isPlayable()){
                    mDrawableView.replay();
                }
                break;
        }
    }

    /**
     * Clears the canvas only when a non-empty path is given.
     */
    public void addScribblePadManager(String filepath){
        if(!TextUtils.isEmpty(filepath)){
            mDrawableView.clear(true);
        }
    }

    public void addScribblePadManagerImagePreview(String filepath){
        TextUtils.isEmpty(filepath);
    }

    /**
     * Captures the canvas like the send button and also notifies the listener; returns null
     * without notifying when the canvas reports size 0.
     */
    public String getScreenShot(){
        String filepath = null;
        if(mDrawableView.getSize() != 0) {
            filepath = AppUtils.takeAppScreenshot(mDrawableView, "scribble.jpg");
            if(mListener != null){
                mListener.onScribblePadSend(true, filepath);
            }
        }
        return filepath;
    }

    public String getScreenShot(String filepath){
        String myStatusFilepath = null;
        if(mDrawableView.getSize() != 0) {
            // The image is set as background before capture so that it appears in the saved file;
            // afterwards the background is set to transparent so the live canvas goes back to
            // strokes only.
            addImage(filepath, true);
            myStatusFilepath = AppUtils.takeAppScreenshot(mDrawableView, "scribble_mystatus.jpg");
            mDrawableView.setBackground(Color.TRANSPARENT);
        }
        return myStatusFilepath;
    }

    /**
     * Alpha 0x11 gives the draw-mode button a faint shade when selection is on, and 0xaa a dark
     * one when it is off; turning selection off also tells the listener "stickerclose".
     */
    private void setSelectionMode(boolean isEnabled){
        mDrawableView.setSelectionMode(isEnabled);
        int color = isEnabled ? Color.parseColor("#11444444") : Color.parseColor("#aa444444");
        mIvDrawMode.setBackgroundColor(color);
        if(! isEnabled){
            if(mListener != null){
                mListener.onScribblePadAction("stickerclose");
            }
        }
    }

    /**
     * Converts the sticker to a bitmap and adds it as a movable picture; does nothing if no canvas
     * exists.
     */
    public void addSticker(Sticker sticker){
        if(mDrawableView != null) {
            mDrawableView.addPicture(StickerKeyboard.getBitmap(sticker));
        }
    }

    /**
     * Loads an image from a file either as the canvas background, scaled to the canvas's current
     * width and height, or as a square picture; any failure shows the W200 toast.
     */
    public void addImage(String filepath, boolean isBackground){

        if(mDrawableView == null) {
            return;
        }

        try {
            int width = mDrawableView.getWidth();
            int height = mDrawableView.getHeight();

            if(isBackground){
                Bitmap bmp = BitmapUtils.decodeBitmapFromFilepath(filepath, width, height);
                bmp = BitmapUtils.resizeBitmap(bmp, width, height);
                mDrawableView.setBackground(bmp);
            } else {
                // A picture's side is three quarters of the smallest of canvas width, canvas
                // height and getDPIvalue(256); for example, a 630 × 750 canvas with a cap of 768
                // gives (int)(630 × 0.75) = 472.
                int maxSize = ScreenInfo.getDPIvalue(256);
                int minDimen = Math.min(width, height);
                minDimen = Math.min(minDimen, maxSize);
                width = height = (int) (minDimen * 0.75);
                Bitmap bmp = BitmapUtils.decodeBitmapFromFilepath(filepath, width, height);
                bmp = BitmapUtils.resizeBitmap(bmp, width, height);
                mDrawableView.addPicture(bmp);
            }
        } catch (Exception e){
            ToastMgr.add(Lang.getText("W200", "Unable to load image. Try different image"), -1);
        }
    }

    /**
     * Resizes the root and canvas to the preview image's pixel size, or falls back to the compact
     * height, then decodes filepath at mWidth × mHeight as the background; errors end in the W200
     * toast.
     */
    public void addScribbleImageBackground(String filepath){

        if(mDrawableView == null) {
            return;
        }

        try {
            // Size comes from mImagePreview.payload, not from filepath. The bitmap drawn is the
            // one at filepath, decoded at mWidth × mHeight.
            RotateBitmap rotateBitmap = AppUtils.loadInput(MainActivity.getThis(), Uri.fromFile(new File(mImagePreview.payload)));
            if(rotateBitmap != null) {
                mWidth = rotateBitmap.getWidth();
                mHeight = rotateBitmap.getHeight();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRlRoot.getLayoutParams();
                lp.width = mWidth;
                lp.height = mHeight;
                mDrawableView.setSize(mWidth, mHeight);

            } else {
                setMyStatusScribbleSize(null, false);
            }
            Bitmap bmp = BitmapUtils.decodeBitmapFromFilepath(filepath, mWidth, mHeight);
            bmp = BitmapUtils.resizeBitmap(bmp, mWidth, mHeight);
            mDrawableView.setBackground(bmp);
        } catch (Exception e){
            ToastMgr.add(Lang.getText("W200", "Unable to load image. Try different image"), -1);
        }
    }

    /**
     * Shows or hides the first two tool columns together; the canvas and column4 are left as they
     * are.
     */
    public void showPenOptions(boolean isShow){
        if(isShow){
            mLlColumn1.setVisibility(View.VISIBLE);
            mLlColumn2.setVisibility(View.VISIBLE);
        } else {
            mLlColumn1.setVisibility(View.GONE);
            mLlColumn2.setVisibility(View.GONE);
        }
    }
}
