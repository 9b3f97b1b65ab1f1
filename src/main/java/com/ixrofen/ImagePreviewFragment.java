/*
 * Shows one entry of the shared preview list held by AppDataManager, chosen by the ITEM_POSITION
 * argument. The entry can appear as a zoomable image, a GIF, an icon with file details, or a video
 * on a SurfaceView. updateView reads the entry through getPagerCurrentImagePreview and sets view
 * visibility by the entry's type. Video goes through a MediaPlayerHolder that is rebuilt on each
 * update and reports completion back through onMediaPlayerComplete. Taps, pausing and
 * visibility-hint changes pause or resume playback and show the play icon when playback stops.
 * onCreateView stores the instance in the static mThis, and mIsActiveView lets other code query it
 * through getThis and isActive.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GifImageView;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchImageView;
import com.ixrofen.mystatus.MediaPlayerHolder;
import com.ixrofen.mystatus.MyStatusManager;

import java.io.File;
import java.util.List;

public class ImagePreviewFragment extends SuperFragment implements MediaPlayerHolder.OnMediaPlayerListener, View.OnClickListener {
	private static final String TAG="ImagePreviewFragment";
	private static ImagePreviewFragment mThis;
	private TouchImageView mTouchImageView;
	private GifImageView mGifIvImageView;
	private ImageView mIvPlayVideo;
	private SurfaceView mSvVideoStatus;
	private RelativeLayout mRlVideoStatusContainer;
	private TextView mTvDocDetails;
	private View mRlScribblePadHolder;
	/**
	 * Set true in onCreate and onResume and false in onPause; isActive reads it.
	 */
	private boolean mIsActiveView=false;
	private MediaPlayerHolder mMediaPlayerHolder=null;
	/**
	 * Index into AppDataManager's preview list; getPagerCurrentImagePreview returns null when it
	 * is at or past the list's end.
	 */
	private int mCrntItemPosition=0;
	
	public ImagePreviewFragment() {
        mFragmentType = AppCommon.FragmentType.ImagePreview;
    }
	
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       mIsActiveView=true;
    }
    
    @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	MainActivity.getThis().setActionBarVisible(false);
    	View view=inflater.inflate(R.layout.image_view_preview_fragment,container, false);
    	setThis(this);
    	// Without arguments the position is 1, so a one-entry list is out of range and updateView
    	// leaves the inflated views as they are.
    	if(getArguments()!=null)mCrntItemPosition=getArguments().getInt("ITEM_POSITION");
    	else mCrntItemPosition=1;
    	initializeView(view);
        return view;
    }
    
    private void initializeView(View view){
    	mTvDocDetails=view.findViewById(R.id.ipfTvDocDetails);
    	mTouchImageView=view.findViewById(R.id.ipfIvTouchImageView);
    	mSvVideoStatus=view.findViewById(R.id.ipfSvVideoStatus);
    	mGifIvImageView=view.findViewById(R.id.ipfGifIvImageStatus);
    	mRlVideoStatusContainer=view.findViewById(R.id.ipfRlVideoStatusContainer);
    	mIvPlayVideo=view.findViewById(R.id.ipfIvPlayVideo);
    	mIvPlayVideo.setOnClickListener(this);
    	mRlVideoStatusContainer.setOnClickListener(this);
    	view.setTag(mCrntItemPosition);
    	updateView();
    }
    
    public void updateView(){
    	// The old player is stopped and dropped before a new one is attached to the same
    	// SurfaceView.
    	if(mMediaPlayerHolder!=null){
    		mMediaPlayerHolder.stopVideo();
    		mMediaPlayerHolder=null;
    	}
    	AppCommon.ImagePreview preview=getPagerCurrentImagePreview();
    	// Returning here leaves mMediaPlayerHolder null, so a tap on the play icon only shows the
    	// "Unable to play" toast.
    	if(preview==null){
    		return;
    	}
		mMediaPlayerHolder=new MediaPlayerHolder(mSvVideoStatus);
		mMediaPlayerHolder.setOnMediaListener(this);
    	// All three views are hidden first so each case turns on only what it needs; the video
    	// container is not hidden here.
    	mTouchImageView.setVisibility(View.GONE);
    	mGifIvImageView.setVisibility(View.GONE);
    	mTvDocDetails.setVisibility(View.GONE);
    	
    	switch (preview.type){
		case FtImage:
			// The check is case-sensitive: "a.gif" shows only the GIF view, while "a.GIF" goes to
			// the TouchImageView.
			mGifIvImageView.setVisibility(preview.payload.endsWith(".gif")?View.VISIBLE:View.GONE);
			mTouchImageView.setVisibility(!preview.payload.endsWith(".gif")?View.VISIBLE:View.GONE);
			MyStatusManager.setImageStatus(preview.id,preview.payload,mTouchImageView,mGifIvImageView);
    		break;
		case FtAudio:
			mGifIvImageView.setVisibility(View.GONE);
			mTouchImageView.setImageResource(R.drawable.filepicker_audio_icon);
			mTouchImageView.setVisibility(View.VISIBLE);
			mTvDocDetails.setText(getFileDetails(preview.payload));
			mTvDocDetails.setVisibility(View.VISIBLE);
			break;
		case FtVideo:
			// The video is handed to the player here, and the play icon's visibility is left
			// unchanged.
			mRlVideoStatusContainer.setVisibility(View.VISIBLE);
			mMediaPlayerHolder.loadMedia(preview.payload,false);
			break;
		// Any other type shows a generic document icon with the file's details.
		default:
			mTouchImageView.setVisibility(View.VISIBLE);
			mGifIvImageView.setVisibility(View.GONE);
			mTouchImageView.setImageResource(com.ixrofen.R.drawable.ic_default_doc);
			mTvDocDetails.setText(getFileDetails(preview.payload));
			mTvDocDetails.setVisibility(View.VISIBLE);
			break;
    	}
    }
    
    /**
     * Builds three lines: the file name, the last-modified time formatted for the locale, and the
     * readable size. It returns null when FileUtils.isValidFile rejects the path, and setText then
     * shows empty text.
     */
    private String getFileDetails(String path){
    	String details=null;
    	if(FileUtils.isValidFile(path)){
    		File file=new File(path);
    		details=file.getName()+"\n";
    		details+=AppUtils.formatLocaleDateTime(file.lastModified())+"\n";
    		details+=FileUtils.readableFileSize(file.length());
    	}
    	return details;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsActiveView=true;
    }
    
    @Override
	public void onPause(){
		super.onPause();
		mIsActiveView=false;
		MyStatusManager.showMyStatusPickFilePopup(false);
		// When video is showing and playing, it is paused and the play icon is shown so the user
		// can resume. If the preview list has been emptied meanwhile, the method returns before
		// showing the icon.
		if(mRlVideoStatusContainer!=null&&mRlVideoStatusContainer.getVisibility()==View.VISIBLE){
			if(mMediaPlayerHolder!=null&&mMediaPlayerHolder.isPlaying()){
				mMediaPlayerHolder.pauseVideo();
				if(getPagerCurrentImagePreview()==null)return;
			}
			mIvPlayVideo.setVisibility(View.VISIBLE);
		}		
	}
    
    /**
     * Clears the shared preview list and ScribblePad's drawable container, then always returns
     * false.
     */
    public  boolean onBackPressed() {
    	AppDataManager.getInstance().clearImagePreviewList();
    	ScribblePad.mDrawableContainer.clear();
    	return false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    public static void setThis(ImagePreviewFragment fragment) {
        mThis = fragment;
    }
    
   
    public static ImagePreviewFragment getThis() {
        return (mThis);
    }
    
    public static boolean isActive() {
       // True only after onCreateView has registered an instance that has passed onCreate or
       // onResume without a later onPause.
       return (mThis!=null&&mThis.mIsActiveView?true:false);
    }
    
    public AppCommon.ImagePreview getPagerCurrentImagePreview(){
    	List<AppCommon.ImagePreview>list=AppDataManager.getInstance().getImagePreviewList();
    	// A negative position is not checked here.
    	if(list.size()==0||mCrntItemPosition>=list.size())return null;
    	return list.get(mCrntItemPosition);
    }
    
    
    /**
     * Toggles playback. If the video is not playing, it hides the icon and plays; if it is
     * playing, it shows the icon and pauses. With no holder it shows a toast instead.
     */
    private void playVideo(ImageView ivPlayVideoView){
    	if(mMediaPlayerHolder!=null){
    		if(!mMediaPlayerHolder.isPlaying()){
    			ivPlayVideoView.setVisibility(View.GONE);
    			mMediaPlayerHolder.play();
    		}else{
    			ivPlayVideoView.setVisibility(View.VISIBLE);
    			mMediaPlayerHolder.pauseVideo();
    		}
    	}else ToastMgr.add(Lang.getText("", "Unable to play"), -1);
    }

	@Override
	public void onMediaPlayerComplete(boolean completed) {
		// When playback finishes, the icon is shown and the player is reset and reloaded with the
		// same entry, so the next tap can play it again.
		if(completed){
			if(mIvPlayVideo!=null)mIvPlayVideo.setVisibility(View.VISIBLE);
			if(mMediaPlayerHolder!=null){
				mMediaPlayerHolder.reset();
		    	AppCommon.ImagePreview preview=getPagerCurrentImagePreview();
		    	if(preview==null){
		    		return;
		    	}
		    	mMediaPlayerHolder.loadMedia(preview.payload,false);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		final int id=view.getId();
		// A tap on either the icon or the container toggles playback.
		switch (id){
		case R.id.ipfIvPlayVideo:
		case R.id.ipfRlVideoStatusContainer:
			playVideo(mIvPlayVideo);
			break;
		}
	}
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This runs for both true and false hints. A non-null holder means updateView has already
		// bound mRlVideoStatusContainer.
		if(isVisible()&&mMediaPlayerHolder!=null&&mRlVideoStatusContainer.getVisibility()==View.VISIBLE){
			mIvPlayVideo.setVisibility(View.VISIBLE);
			mMediaPlayerHolder.pauseVideo();
		}
	}
	
	public boolean isMediaPlaying(){
		return (mMediaPlayerHolder!=null&&mMediaPlayerHolder.isPlaying());
	}
	
	/**
	 * After this, playVideo shows the toast until updateView creates a new holder.
	 */
	public void stopVideo(){
		if(mMediaPlayerHolder!=null){
			mMediaPlayerHolder.stopVideo();
			mMediaPlayerHolder=null;
		}
	}
}
