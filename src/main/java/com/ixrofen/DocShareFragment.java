/*
 * Shows a shared document presentation one slide image at a time, with a horizontal strip of slide
 * numbers, and keeps the local slide position in step with a shared control record. setInitValues
 * has to run before the view is built, because it stores the media viewer and fetches the control
 * record that onCreateView, onStart and every update path read. Outside events arrive as strings
 * through updateView, while swipes and strip taps change mCrntItemPosition. A delayed runnable
 * then either moves the slide for everyone, when this user presents, or only downloads it for this
 * user. A static reference set on attach and cleared on destroy lets other code query or reach the
 * live instance.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchImageView;
import com.ixrofen.dialogs.RequestControlDialog;
import com.ixrofen.theme.CustomTheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DocShareFragment extends SuperFragment implements View.OnClickListener, TouchImageView.OnSwipeListener {
    private static final String TAG = "DocShareFragment";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM, hh:mm aa");
    /**
     * Holds the instance between onAttach and onDestroy; a later attach replaces it, and isActive
     * and getThis read it.
     */
    private static DocShareFragment mThis = null;
    /**
     * Runs the two delayed runnables below; onStop removes both so neither fires after the
     * fragment stops.
     */
    private final Handler mHandler = new Handler();
    private AppCommon.DocShareControl mDocShareCtrl;
    private AppCommon.MediaViewer mMediaViewer = null;
    private LayoutInflater mLayoutInflater;
    private boolean mIsOwner;
    private DocsSlidesAdapter mDocsSlidesAdapter;
    private TextView mTvPresenter;
    private TextView mTvSlide;
    private TextView mTvRequestCount;
    private RelativeLayout mRlMediaHolder;
    private RecyclerView mRvSlidesPreview;
    private TextView mTvMediaCaption;
    private ImageView mIvOpenCaption;
    /**
     * Zero-based index into playList, while the shared slide number is one-based, so the code
     * converts with +1 and -1 throughout: shared slide 3 is position 2.
     */
    private int mCrntItemPosition = 0;
    private RequestControlDialog mRequestControlDialog;
    /**
     * Local copy of the presenter flag; updatePresenter compares it with the control record to
     * detect a change.
     */
    private boolean mIsPresenter;
    private TouchImageView mIvSlide;
    private TextView mTvNextSlide;
    private ProgressBar mPbNextSlide;
    private TouchImageView mTouchImageView;

    public DocShareFragment() {
        super();
        mFragmentType = AppCommon.FragmentType.DocShare;
    }

    /**
     * Hides the slide counter and presenter labels; setPageInfo posts it one second after showing
     * them.
     */
    private final Runnable mAutoHideSlideInfo = new Runnable() {
        @Override
        public void run() {
            mTvSlide.setVisibility(View.GONE);
            mTvPresenter.setVisibility(View.GONE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.doc_share_fragment, parent, false);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RelativeLayout rlRoot = view.findViewById(R.id.dsfRlRoot);
        mRlMediaHolder = view.findViewById(R.id.dsfRlMediaHolder);
        mTvPresenter = view.findViewById(R.id.dsfTvPresenter);
        mTvSlide = view.findViewById(R.id.dsfTvSlide);
        mTvRequestCount = view.findViewById(R.id.dsfTvRequestCount);
        mIvOpenCaption = view.findViewById(R.id.dsfIvOpenCaption);
        mTvMediaCaption = view.findViewById(R.id.dsfTvMediaCaption);

        mTvRequestCount.setVisibility(View.GONE);
        // The request count badge is a circle in the primary colour lightened by 0.25, and it
        // stays hidden until a pending request exists.
        mTvRequestCount.setBackground(BitmapUtils.getColoredCircle(BitmapUtils.lighten(MainActivity.getColorPrimary(), 0.25), 20));

        mTvPresenter.setBackgroundColor(MainActivity.getColorPrimaryMedium());
        mTvSlide.setBackgroundColor(MainActivity.getColorPrimaryMedium());

        mTvPresenter.setTextColor(MainActivity.getColorAppDisplayText());
        mTvSlide.setTextColor(MainActivity.getColorAppDisplayText());
        mTvRequestCount.setTextColor(CustomTheme.isWhiteTheme() ? Color.BLACK : Color.WHITE);

        mRvSlidesPreview = view.findViewById(R.id.dsfRvSlidesPreview);
        mRvSlidesPreview.setOnClickListener(this);
        mTvRequestCount.setOnClickListener(this);

        // The strip adapter is set up before the image viewer data, and setImageViewerData then
        // hides the strip until hideHeaderFooter shows it.
        setRecyclerData();

        View imageView = null;

        // The slide view and its placeholder widgets are inflated and found only for the DocShare
        // viewer type, so the fields set in setImageFindById stay null for any other type.
        if (mMediaViewer.mediaViewerType == AppCommon.MediaViewerType.DocShare) {
            imageView = layoutInflater.inflate(R.layout.doc_share_image_adapter, null);
            setImageFindById(imageView);
            setImageViewerData();

            // The slide starts full screen; hideHeaderFooter toggles the action bar back on.
            MainActivity.getThis().setActionBarVisible(false);
        }

        rlRoot.setBackgroundColor(CustomTheme.isDarkTheme() ? Color.WHITE : MainActivity.getColorAppBgLite());

        mRlMediaHolder.addView(imageView);

        mRlMediaHolder.setBackgroundColor(CustomTheme.isDarkTheme() ? Color.WHITE : MainActivity.getColorAppBg());

        return view;
    }

    /**
     * Creates and attaches the adapter only once, then hands it a copy of the playlist and a
     * horizontal layout whenever the playlist has entries.
     */
    private void setRecyclerData() {

        if (mDocsSlidesAdapter == null) {
            mDocsSlidesAdapter = new DocsSlidesAdapter();
            mRvSlidesPreview.setAdapter(mDocsSlidesAdapter);
        }

        if (mMediaViewer.playList != null && mMediaViewer.playList.size() > 0) {
            mDocsSlidesAdapter.setData(mMediaViewer.playList);

            RecyclerView.LayoutManager horizontalLayoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.HORIZONTAL, false);
            mRvSlidesPreview.setLayoutManager(horizontalLayoutManager);
            mRvSlidesPreview.setItemAnimator(new DefaultItemAnimator());
            mRvSlidesPreview.setAdapter(mDocsSlidesAdapter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener setter is static, so this registers the fragment for swipe callbacks from
        // TouchImageView; the instance is created once only to reach that setter.
        if (mTouchImageView == null) {
            mTouchImageView = new TouchImageView(getActivity());
            TouchImageView.setOnSwipeListener(this);
        }

        // On the first start the user joins the shared session and the current shared slide loads;
        // on later starts "comeback" resyncs with any slide change made meanwhile.
        if (!mDocShareCtrl.isJoin) {
            mDocShareCtrl.setJoin();
            updateView("onstart");
        } else {
            updateView("comeback");
        }
    }

    @Override
    public void onSwipeResponse(String side) {
        // side is either "toleft" or "toright"
        if (side.equalsIgnoreCase("toleft")) {
            // "toleft" advances and "toright" goes back, bounded to 0..size-1: with 5 slides at
            // position 4, "toleft" does nothing. The real move is debounced through moveToSlide,
            // and hideSlideImage shows the number placeholder until the image arrives.
            if (mCrntItemPosition < mMediaViewer.playList.size() - 1) {
                mCrntItemPosition++;
                moveToSlide();
                hideSlideImage();
            }
        } else if (side.equalsIgnoreCase("toright")) {
            if (mCrntItemPosition > 0) {
                mCrntItemPosition--;
                moveToSlide();
                hideSlideImage();
            }
        }
    }

    public void updateView(String value) {
        // value is "onstart", "comeback", "progress::<done>::<total>", "slide" or a control event
        if (value.equals("onstart")) {
            loadSlide();
            return;
        } else if (value.contains("comeback")) {
            // When the local position differs from the shared slide, the fragment adopts the
            // shared one and requests its file, loading only if that request returns OK. For
            // example, shared slide 4 at local position 1 gives position 3 and downloads file 4.
            if (mCrntItemPosition != mDocShareCtrl.slide - 1) {
                mCrntItemPosition = mDocShareCtrl.slide - 1;
                hideSlideImage();

                if (Moca.instance().downloadFile(mMediaViewer.id, mCrntItemPosition + 1) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    loadSlide();
                }
            } else {
                loadSlide();
            }
            return;
        } else if (value.contains("progress")) {
            // Expects "progress::received::total"; both parts are cast to int for the progress bar
            // of the slide being downloaded.
            String[] arr = value.split("::");
            long received = MyUtils.getLong(arr[1], 1);
            long total = MyUtils.getLong(arr[2], 1);

            mPbNextSlide.setMax((int) total);
            mPbNextSlide.setProgress((int) received);
        } else if (value.equals("slide")) {
            updateControl();

            AppCommon.GalleryImage galleryImage = mMediaViewer.playList.get(mCrntItemPosition);
            // Rewrites a path still ending in slide1.png to the current slide's name and stores it
            // back in the playlist entry: position 2 gives "slide3.png". setImageSlide tries
            // slideData before this file.
            galleryImage.path = galleryImage.path.replace("slide1.png", "slide" + (mCrntItemPosition + 1) + ".png");

            setImageSlide(galleryImage.path, mDocShareCtrl.slideData);
            return;
        }

        updateControl();

        switch (value) {
            case "grantcontrol":
            case "rejectcontrol":
                // Badge shows the pending count or hides at zero, then the dialog refresh
                // dismisses it if nothing is pending, or reshows it with new names if it was open.
                if (mDocShareCtrl.pendingGrantRequest.size() == 0) {
                    mTvRequestCount.setVisibility(View.GONE);
                } else {
                    mTvRequestCount.setVisibility(View.VISIBLE);
                    mTvRequestCount.setText(mDocShareCtrl.pendingGrantRequest.size() + "");
                }
                showRequestControlDialog(true, true);
                break;
            case "presenternotify":
            case "revokecontrol":
                // updatePresenter returns true only when the presenter flag changed, and in that
                // case it has already called updateTitle.
                if (!updatePresenter()) {
                    // presenter did not change, so update the title anyway
                    updateTitle();
                }
                break;
            case "movetoslide":
                // The presenter started this move, so only viewers download the new slide, repaint
                // the strip highlight, show the placeholder and update the title.
                mCrntItemPosition = mDocShareCtrl.slide - 1;
                if (!mIsPresenter) {
                    Moca.instance().downloadFile(mMediaViewer.id, mCrntItemPosition + 1);
                    mDocsSlidesAdapter.notifyDataSetChanged();
                    hideSlideImage();
                    updateTitle();
                }
                break;
        }
    }

    /**
     * Draws the shared slide, converted from one-based, sets the position, scrolls the strip,
     * refreshes the badge and syncs the presenter. Any exception, such as slide 0 or a slide past
     * the playlist end, becomes a toast instead of a crash.
     */
    private void loadSlide() {
        try {
            setImageSlide(mMediaViewer.playList.get(mDocShareCtrl.slide - 1).path, mDocShareCtrl.slideData);
            setPageInfo(mCrntItemPosition = (mDocShareCtrl.slide - 1));

            if (mDocShareCtrl.pendingGrantRequest.size() == 0) {
                mTvRequestCount.setVisibility(View.GONE);
            } else {
                mTvRequestCount.setVisibility(View.VISIBLE);
                mTvRequestCount.setText(mDocShareCtrl.pendingGrantRequest.size() + "");
            }

            updatePresenter();
        } catch (Exception e) {
            ToastMgr.add(Lang.getText("", "Failed to load the slide"), mFragmentType.ordinal());
        }
    }

    /**
     * With refresh false or no pending requests, it only dismisses. Otherwise, if the dialog is
     * already showing, it is dismissed and isDataChanged is forced false so it reopens with the
     * new names. A false isDataChanged from a tap always shows it, while event refreshes set the
     * data without opening a closed dialog.
     */
    private void showRequestControlDialog(boolean refresh, boolean isDataChanged) {
        if (!refresh || mDocShareCtrl.pendingGrantRequest.size() == 0) {
            if (mRequestControlDialog != null && mRequestControlDialog.isShowing()) {
                mRequestControlDialog.dismiss();
            }
            return;
        }

        List<String> list = new ArrayList<>();
        for (int i = 0; i < mDocShareCtrl.pendingGrantRequest.size(); i++) {
            list.add(MocaBridge.getContactDisplayName(mDocShareCtrl.pendingGrantRequest.get(i)));
        }

        if (mRequestControlDialog == null) {
            mRequestControlDialog = new RequestControlDialog(MainActivity.getThis());
            mRequestControlDialog.init();
        }

        if (mRequestControlDialog.isShowing()) {
            mRequestControlDialog.dismiss();
            isDataChanged = false;
        }

        mRequestControlDialog.setData(list, mDocShareCtrl, true);

        if (!isDataChanged) {
            mRequestControlDialog.show();
        }
    }

    /**
     * Syncs the local presenter flag; when the user stops presenting, the request badge is hidden.
     * Returns whether anything changed.
     */
    private boolean updatePresenter() {
        if (mIsPresenter != mDocShareCtrl.isPresenter) {
            mTvPresenter.setVisibility(View.VISIBLE);
            if (!(mIsPresenter = mDocShareCtrl.isPresenter)) {
                mTvRequestCount.setVisibility(View.GONE);
            }

            updateTitle();
            return true;
        }
        return false;
    }

    /**
     * Title is "You" for the presenter; otherwise the presenter's contact name, falling back to
     * the logged-in user's display name when empty. Subtitle is one-based: position 2 of 7 slides
     * reads "3 of 7".
     */
    private void updateTitle() {
        String name;
        if (mIsPresenter) {
            name = Lang.getText("V394", "You");
        } else {
            name = MocaBridge.getContactDisplayName(mDocShareCtrl.getPresenter());
            if (TextUtils.isEmpty(name)) {
                name = MainActivity.mLoginInfo.displayName;
            }
        }

        mTvPresenter.setText(name);

        String slideNo = (mCrntItemPosition + 1) + " of " + mMediaViewer.playList.size();

        MainActivity.getThis().setActionBarTitle(true, name, slideNo);
    }

    /**
     * Objects other than MediaViewer are ignored. updateControl must run before the owner check
     * because that check reads mDocShareCtrl.owner.
     */
    public void setInitValues(Object object) {
        if (object instanceof AppCommon.MediaViewer) {
            mMediaViewer = (AppCommon.MediaViewer) object;

            updateControl();

            mIsOwner = MainActivity.isSelf(mDocShareCtrl.owner);
        }
    }

    private void updateControl() {
        // Replaces the field with the control record currently stored for this message, looked up
        // by phone number, group id and media id, so later reads see its latest state.
        mDocShareCtrl = AppDataManager.getInstance().getChatMsg(mMediaViewer.phoneNumber, mMediaViewer.gid, mMediaViewer.id).docShareControl;
    }

    private void setImageFindById(View view) {
        mIvSlide = view.findViewById(R.id.dsiaIvSlide);
        mTvNextSlide = view.findViewById(R.id.dsiaTvNextSlide);
        mPbNextSlide = view.findViewById(R.id.dsiaPbNextSlide);

        mTvNextSlide.setTextColor(CustomTheme.isDarkTheme() ? Color.BLACK : Color.LTGRAY);
    }

    private void setImageViewerData() {

        // Starting position comes from the viewer; loadSlide later overwrites it with the shared
        // slide.
        mCrntItemPosition = mMediaViewer.currentImagePos;

        mTvMediaCaption.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(mMediaViewer.caption)) {
            mIvOpenCaption.setVisibility(View.VISIBLE);
            mTvMediaCaption.setText(mMediaViewer.caption);

            // Toggles the caption and flips the arrow: up while hidden, down while shown.
            mIvOpenCaption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTvMediaCaption.getVisibility() == View.VISIBLE) {
                        mTvMediaCaption.setVisibility(View.GONE);
                        mIvOpenCaption.setImageDrawable(MainActivity.getThis().getResources().getDrawable(R.drawable.ic_up_arrow_white, null));
                    } else {
                        mTvMediaCaption.setVisibility(View.VISIBLE);
                        mIvOpenCaption.setImageDrawable(MainActivity.getThis().getResources().getDrawable(R.drawable.ic_down_arrow_white, null));
                    }
                }
            });

        } else {
            mIvOpenCaption.setVisibility(View.GONE);
        }

        mRvSlidesPreview.setVisibility(View.GONE);
    }

    /**
     * Sets the position, scrolls the strip to it, repaints highlights, briefly shows "N of M" and
     * the presenter label, then updates the title.
     */
    private void setPageInfo(int position) {
        this.mCrntItemPosition = position;

        RecyclerView.LayoutManager manager = mRvSlidesPreview.getLayoutManager();
        if (manager != null) {
            manager.smoothScrollToPosition(mRvSlidesPreview, null, mCrntItemPosition);
        }

        mDocsSlidesAdapter.notifyDataSetChanged();

        String slideNo = Lang.getText("", "%s of %s", "" + (mCrntItemPosition + 1), "" + mMediaViewer.playList.size());
        mTvSlide.setText(slideNo);
        mTvSlide.setVisibility(View.VISIBLE);
        mTvPresenter.setVisibility(View.VISIBLE);

        // Removing before posting restarts the one-second hide timer on every page change instead
        // of stacking callbacks.
        mHandler.removeCallbacks(mAutoHideSlideInfo);
        mHandler.postDelayed(mAutoHideSlideInfo, 1000);

        updateTitle();
    }

    private final Runnable mDelayMoveSlide = new Runnable() {
        @Override
        public void run() {
            // The presenter broadcasts a move only when the shared slide differs, recording it
            // locally only after an OK status. A viewer only downloads the chosen slide for
            // itself, leaving the others untouched.
            if (mIsPresenter) {
                if (mDocShareCtrl.slide != (mCrntItemPosition + 1)) {
                    if (Moca.instance().moveToSlide(mMediaViewer.id, (mCrntItemPosition + 1)) == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        mDocShareCtrl.slide = (mCrntItemPosition + 1);
                        setPageInfo(mCrntItemPosition);
                    } else {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                    }
                }
            } else {
                Moca.instance().downloadFile(mMediaViewer.id, (mCrntItemPosition + 1));
                setPageInfo(mCrntItemPosition);
                mDocsSlidesAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Debounces moves by one second: three swipes within a second send a single move for the final
     * position.
     */
    private void moveToSlide() {
        mHandler.removeCallbacks(mDelayMoveSlide);
        mHandler.postDelayed(mDelayMoveSlide, 1000);
    }

    /**
     * With an empty id, reports whether the view is active; otherwise compares the id with the
     * shown presentation. Returns false when no instance exists.
     */
    public static boolean isActive(String mediaId) {
        if (mThis != null) {
            if (TextUtils.isEmpty(mediaId)) {
                return mThis.isActiveView();
            } else {
                return mediaId.equals(mThis.mMediaViewer.id);
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Tapping the badge opens the dialog; isDataChanged false makes it show. The strip click
        // is registered but has no case here.
        switch (v.getId()) {
            case R.id.dsfTvRequestCount:
                showRequestControlDialog(true, false);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        // The static reference is set before super.onAttach runs.
        DocShareFragment.setThis(this);
        super.onAttach(context);
    }

    public boolean onBackPressed() {
        // Only the Image viewer type delegates to resetZoom and returns its result; otherwise
        // false lets the caller handle back.
        if (mMediaViewer.mediaViewerType == AppCommon.MediaViewerType.Image) {
            return mIvSlide.resetZoom();
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (mMediaViewer == null) {
            return;
        }

        // In groups, a non-presenting owner sees "Take Control", and other non-presenters see
        // "Request Control" only when a presenter exists; owners get "End" and others "Leave".
        // One-to-one shares show only "End". Existing menu ids are reused with new titles.
        if (mMediaViewer.isGroup) {
            if (!mIsPresenter) {
                if (mIsOwner) {
                    menu.findItem(R.id.action_share).setVisible(true).setTitle(Lang.getText("D324", "Take Control"));
                } else if (!TextUtils.isEmpty(mDocShareCtrl.getPresenter())) {
                    menu.findItem(R.id.action_forward).setVisible(true).setTitle(Lang.getText("D325", "Request Control"));
                }
            }

            if (mIsOwner) {
                menu.findItem(R.id.action_call_hold).setVisible(true).setTitle(Lang.getText("D289", "End"));
            } else {
                menu.findItem(R.id.action_call_pause).setVisible(true).setTitle(Lang.getText("D326", "Leave"));
            }
        } else {
            menu.findItem(R.id.action_call_pause).setVisible(true).setTitle(Lang.getText("D289", "End"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_forward:
                // Asks the current presenter for control; the reply arrives later as a control
                // event through updateView.
                Moca.instance().requestGrantControl(mMediaViewer.id, mDocShareCtrl.getPresenter());
                break;

            case R.id.action_call_hold:
                // Owner "End" ends the presentation for everyone, deletes local slides, then
                // deletes the message, with a toast on failure.
                docShareEnd(true);
                if (Moca.instance().deleteMessageByImId(mMediaViewer.id) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
                }
                break;

            case R.id.action_share:
                ToastMgr.add(item.getTitle().toString(), -1);
                // Taking control revokes it from the current presenter, then announces this user
                // as presenter to all.
                Moca.instance().requestRevokeControl(mMediaViewer.id, mDocShareCtrl.getPresenter());
                Moca.instance().notifyPresenterToAll(mMediaViewer.id, MainActivity.mLoginInfo.mobileNo);
                break;
            case R.id.action_call_pause:
                docShareEnd(false);

                // Group "Leave" keeps the message, while the one-to-one "End" also deletes it.
                if (!mMediaViewer.isGroup) {
                    Moca.instance().deleteMessageByImId(mMediaViewer.id);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Ends or leaves the presentation, deletes every slide file, then removes the folder derived
     * from the first path: ".../deck/slide1.png" becomes ".../deck". One-to-one shares also close
     * the screen.
     */
    private void docShareEnd(boolean isEnd) {
        if (isEnd) {
            Moca.instance().presentationEnd(mMediaViewer.id);
        } else {
            Moca.instance().presentationLeave(mMediaViewer.id);
        }

        if (mMediaViewer.playList != null && mMediaViewer.playList.size() != 0) {
            String lastPath = "";

            for (AppCommon.GalleryImage images : mMediaViewer.playList) {
                FileUtils.deleteFile(images.path);
                if (TextUtils.isEmpty(lastPath)) {
                    lastPath = images.path;
                }
            }

            lastPath = lastPath.replace("/slide1.png", "");
            FileUtils.deleteDir(lastPath);
        }

        if (!mMediaViewer.isGroup) {
            MainActivity.getThis().onBackPressed();
        }
    }

    @Override
    public void onStop() {
        // Cancelling the runnables stops a pending move or hide from running after the fragment
        // stops, and the dialog is closed with it.
        mHandler.removeCallbacks(mAutoHideSlideInfo);
        mHandler.removeCallbacks(mDelayMoveSlide);

        if (mRequestControlDialog != null && mRequestControlDialog.isShowing()) {
            mRequestControlDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clears the static reference so isActive returns false once the fragment is gone.
        DocShareFragment.setThis(null);
        super.onDestroy();
    }

    public void hideHeaderFooter() {
        // Toggles between full-screen mode, with strip and action bar hidden and the labels shown,
        // and control mode, the reverse.
        if (mRvSlidesPreview.getVisibility() == View.VISIBLE) {
            mRvSlidesPreview.setVisibility(View.GONE);
            MainActivity.getThis().setActionBarVisible(false);

            mTvSlide.setVisibility(View.VISIBLE);
            mTvPresenter.setVisibility(View.VISIBLE);
        } else {
            MainActivity.getThis().setActionBarVisible(true);
            mTvSlide.setVisibility(View.GONE);
            mTvPresenter.setVisibility(View.GONE);
            mRvSlidesPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inner adapter for numbered slide buttons. It reads the fragment's mCrntItemPosition for
     * highlighting, but its own mMediaViewer shadows the fragment's, so playList inside it means
     * the adapter's copy.
     */
    private class DocsSlidesAdapter extends RecyclerView.Adapter<DocsSlidesAdapter.MyViewHolder> {
        private final AppCommon.MediaViewer mMediaViewer;

        private DocsSlidesAdapter() {
            mMediaViewer = new AppCommon.MediaViewer();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.docs_slides_adapter, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Shows one-based numbers and highlights only the current position in black.
            holder.tvSlideCount.setText(position + 1 + "");

            if (mCrntItemPosition == position) {
                holder.tvSlideCount.setTextColor(Color.BLACK);
            } else {
                holder.tvSlideCount.setTextColor(Color.LTGRAY);
            }

            holder.tvSlideCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap selects the slide, shows the placeholder, schedules the shared move,
                    // and draws the local file at once if it exists, which hides the placeholder
                    // again. It then updates the counter and highlight.
                    mCrntItemPosition = position;
                    hideSlideImage();
                    moveToSlide();

                    if (FileUtils.isValidFile(mMediaViewer.playList.get(position).path)) {
                        setImageSlide(mMediaViewer.playList.get(position).path, mDocShareCtrl.slideData);
                    }

                    setPageInfo(mCrntItemPosition);

                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mMediaViewer.playList.size();
        }

        /**
         * Copies into a fresh list so adding or removing in the caller's list does not change the
         * strip; null data gives an empty list.
         */
        void setData(List<AppCommon.GalleryImage> data) {
            mMediaViewer.playList = new ArrayList<>();
            if (data != null) {
                mMediaViewer.playList.addAll(data);
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvSlideCount;

            MyViewHolder(View view) {
                super(view);

                tvSlideCount = view.findViewById(R.id.dsaTvSlideCount);
            }
        }
    }

    private static void setThis(DocShareFragment docShareFragment) {
        mThis = docShareFragment;
    }

    public static DocShareFragment getThis() {
        return mThis;
    }

    /**
     * Leaves the image in place and shows the pending slide number with the progress bar reset to
     * zero, awaiting "progress" events.
     */
    private void hideSlideImage() {
        mTvNextSlide.setText(mCrntItemPosition + 1 + "");
        mTvNextSlide.setVisibility(View.VISIBLE);

        mPbNextSlide.setVisibility(View.VISIBLE);
        mPbNextSlide.setProgress(0);
    }

    /**
     * Hides the placeholder, then tries the in-memory bytes, then the file decoded at a 512 by 512
     * bound, then the app icon. Any exception is swallowed, leaving whatever image was already
     * set.
     */
    private void setImageSlide(String path, byte[] slideData) {
        mTvNextSlide.setVisibility(View.GONE);
        mPbNextSlide.setVisibility(View.GONE);

        mIvSlide.setVisibility(View.VISIBLE);

        try {
            Bitmap imageBitmap = null;
            if (slideData != null) {
                // decodeByteArray returns null for data it cannot decode, which sends control to
                // the file fallback.
                imageBitmap = BitmapFactory.decodeByteArray(slideData, 0, slideData.length);

                if (imageBitmap != null) {
                    mIvSlide.setImageBitmap(imageBitmap);
                }
            }

            if (imageBitmap == null) {
                if (FileUtils.isValidFile(path)) {
                    imageBitmap = BitmapUtils.decodeBitmapFromFilepath(path, 512, 512);
                    if (imageBitmap != null) {
                        mIvSlide.setImageBitmap(imageBitmap);
                    }
                }
            }

            if (imageBitmap == null) {
                mIvSlide.setImageResource(R.drawable.app_icon);
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
