/*
 * Shows a contact's shared chat files, or those of all contacts, in a four-column grid with
 * full-width month headers. Each onStart runs a new GalleryFileGenerator with the contact from
 * setInitValues and the flag from setMediaGallery. onGalleryFileGenerator keeps only items whose
 * files pass FileUtils.isValidFile and passes them to the adapter. A tap on an image opens the
 * media viewer with every image and the tapped position; audio and video open by path, and other
 * files through an external activity. onStop and back presses cancel the generator and empty the
 * list.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.videoplayer.VideoPlayerPopup;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends SuperFragment implements GalleryFileGenerator.OnGalleryFileGenerator {
    private static final String TAG = "GalleryFragment";

    /**
     * Most recently attached instance, exposed through getThis.
     */
    private static GalleryFragment mThis;

    private AppCommon.MyContact mContact = null;

    private RecyclerView mRvGallery;
    /**
     * Starts at 3, but updateGridViewNumColumns sets 4 before the layout manager is built.
     */
    private int mNumColumns = 3;

    private GalleryAdapter mAdapter = null;
    private GalleryRecyclerViewAdapter mGalleryAdapter = null;

    private GalleryFileGenerator mGalleryFileGenerator = null;
    /**
     * Holds only items with valid paths; this same list object is handed to the adapter on every
     * update.
     */
    private final List<AppCommon.GalleryImage> mGalleryItems = new ArrayList<>();
    /**
     * Set as a side effect of generateImageList and read right after that call.
     */
    private int mCurrentImagePos;
    /**
     * Must be set before onStart, because prepareData passes it to the generator.
     */
    private boolean mIsMediaGallery;

    private VideoPlayerPopup mVideoPlayerPopup;

    // - - - - - constructor & initialise - - - - -

    public GalleryFragment() {
        mFragmentType = AppCommon.FragmentType.Gallery;
    }

    // - - - - - public implements - - - - -
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gallery_fragment, container, false);

        // RecyclerView
        mRvGallery = view.findViewById(R.id.gfRvGallery);

        // GridLayoutManager
        updateGridViewNumColumns();

        mRvGallery.setHasFixedSize(true);
        // Must come after updateGridViewNumColumns, since the span count is read from mNumColumns
        // here.
        final GridLayoutManager layoutManager = new GridLayoutManager(MainActivity.getThis(), mNumColumns);
        // Header positions span the whole row, so each month subtitle sits on its own line above
        // its items.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (mGalleryAdapter != null && mGalleryAdapter.isHeader(position)) ? mNumColumns : 1;
            }
        });
        mRvGallery.setLayoutManager(layoutManager);

        // RecyclerTouchListener
        mRvGallery.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvGallery, new RecyclerTouchListener.OnClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Headers carry no file, so taps on them are ignored.
                if (mGalleryAdapter.isHeader(position)) {
                    return;
                }

                AppCommon.GalleryImage item = mGalleryAdapter.getItem(position);
                AppCommon.MediaViewer mediaViewer = new AppCommon.MediaViewer();
                switch (item.fileType) {
                    case Image:
                        // generateImageList also sets mCurrentImagePos, so it has to run before
                        // that field is copied into the viewer.
                        ArrayList<AppCommon.GalleryImage> playList = generateImageList(item);
                        mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Image;
                        mediaViewer.playList = playList;
                        mediaViewer.currentImagePos = mCurrentImagePos;
                        break;

                    case Audio:
                        mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Audio;
                        mediaViewer.path = item.path;
                        break;

                    case Video:
                        mediaViewer.mediaViewerType = AppCommon.MediaViewerType.Video;
                        mediaViewer.path = item.path;
                        break;

                    default:
                        // Other files open in an external activity, and the fragment stays where
                        // it is.
                        AppUtils.startActivityForFileOpen(getActivity(), item.path);
                        return;
                }

                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MediaViewer, mediaViewer);
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        mRvGallery.setBackgroundColor(MainActivity.getColorAppBgLite());

        return view;
    }

    public void setMediaGallery(boolean isMediaGallery) {
        mIsMediaGallery = isMediaGallery;
    }

    /**
     * Closes and drops any popup still showing, then opens a new one for the given file.
     */
    private void showPlayer(View view, String recordedFilePath, boolean deletable) {
        if (mVideoPlayerPopup != null && mVideoPlayerPopup.isShowing()) {
            mVideoPlayerPopup.dismiss();
            mVideoPlayerPopup = null;
        }


        mVideoPlayerPopup = new VideoPlayerPopup(getActivity());
        mVideoPlayerPopup.init(null, recordedFilePath, deletable);
        mVideoPlayerPopup.show(view);
    }

    /**
     * Builds an image-only play list in gallery order and sets mCurrentImagePos to the index of
     * the clicked image. Example: items Video, Image A, Image B with B clicked give the list A, B
     * and position 1. If several images share the path, the last match wins; with no match, the
     * previous position stays.
     */
    private ArrayList<AppCommon.GalleryImage> generateImageList(AppCommon.GalleryImage imageItem) {
        ArrayList<AppCommon.GalleryImage> images = new ArrayList<>();
        for (int i=0; i<mGalleryItems.size(); i++) {
            AppCommon.GalleryImage item = mGalleryItems.get(i);
            if (item.fileType == AppCommon.GalleryFileType.Image) {
                images.add(item);
            }
        }

        for (int j=0; j<images.size(); j++) {
            if (imageItem.path.equals(images.get(j).path)) {
                mCurrentImagePos = j;
            }
        }
        return images;
    }

    public void setInitValues(Object object) {
        // Only a MyContact is taken; other objects leave mContact unchanged. normalize runs on the
        // passed object itself.
        if (object instanceof AppCommon.MyContact) {
            mContact = (AppCommon.MyContact) object;
            mContact.normalize();
        }
    }

    private void updateGridViewNumColumns() {
        mNumColumns = 4;
    }

    @Override
    public void onAttach(Context activity) {
        // Registered before super.onAttach, so getThis returns this instance from then on.
        setThis(this);
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a contact, the action bar title is left unchanged.
        if (mContact != null) {
            MainActivity.getThis().setActionBarTitle(true, mContact.displayName, null);
        }
        updateListView();
    }

    // - - - - - private implements - - - - -
    private void updateListView() {
        // The adapter is created once; each later start only reloads the data.
        if (mGalleryAdapter == null) {
            mGalleryAdapter = new GalleryRecyclerViewAdapter(getActivity());
            mRvGallery.setAdapter(mGalleryAdapter);
        }
        prepareData();
    }

    /**
     * Any running generator is cancelled first, so its result does not arrive through
     * onPostExecute. A new instance is needed each time, because an AsyncTask executes only once.
     */
    private void prepareData() {
        if (mGalleryFileGenerator != null) {
            mGalleryFileGenerator.cancel(true);
            mGalleryFileGenerator = null;
        }

        mGalleryFileGenerator = new GalleryFileGenerator(this);
        mGalleryFileGenerator.setBuddyGallery(mContact, mIsMediaGallery);
        mGalleryFileGenerator.execute();
    }

    @Override
    public void onGalleryFileGenerator(boolean completed, boolean isCancelled, List<AppCommon.GalleryImage> galleryItems) {
        // A null list is ignored, and a cancelled result leaves the grid empty. This runs on the
        // main thread for both progress and final results, so the file checks below run there too.
        if (galleryItems == null) {
            return;
        }

        mGalleryItems.clear();

        if (!isCancelled) {
            for (int i=0; i<galleryItems.size(); i++) {
                AppCommon.GalleryImage item = galleryItems.get(i);
                if (FileUtils.isValidFile(item.path)) {
                    mGalleryItems.add(item);
                }
            }
        }

        mGalleryAdapter.setData(mGalleryItems);
    }

    /**
     * Cancels the generator and empties the local item list.
     */
    private void clearAll() {
        if (mGalleryFileGenerator != null) {
            mGalleryFileGenerator.cancel(true);
            mGalleryFileGenerator = null;
        }

        mGalleryItems.clear();

        if (mAdapter != null) {
            mAdapter.clearAll();
        }
    }

    /**
     * When a video popup exists, the back press only closes it and returns false; otherwise the
     * gallery is cleared and true is returned.
     */
    public boolean onBackPressed() {
        if (mVideoPlayerPopup != null) {
            if (mVideoPlayerPopup.isShowing()) {
                mVideoPlayerPopup.dismiss();
            }
            mVideoPlayerPopup = null;
            return false;
        }

        clearAll();
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops background scanning while the fragment is not visible; the next onStart starts a
        // fresh generator.
        clearAll();
    }

    private static void setThis(GalleryFragment mThis) {
        GalleryFragment.mThis = mThis;
    }

    public static GalleryFragment getThis() {
        return mThis;
    }
}
