/*
 * Shows one media item from a MediaViewer: audio or video plays through a VideoPlayer inside the
 * player layout, while images and DocShare items page through a ViewPager. setInitValues must
 * supply the MediaViewer before the view is created, because createPlayerView reads its type to
 * inflate, bind and initialise the matching layout and then places it in mRlMediaHolder. On the
 * video holder, touch gestures work as follows: a short tap shows the action bar, which hides
 * itself after a delay; a quick second tap starts playback; and vertical swipes change the music
 * stream volume. The options menu shares, forwards, saves or opens the current file. A static
 * mThis points at the attached instance, so the static onDeletedFt can close or rebuild the viewer
 * when a shown file is deleted.
 */
package com.ixrofen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.google.android.material.snackbar.Snackbar;
import com.ixrofen.AppCommon.ChatType;
import com.ixrofen.AppCommon.GalleryImage;
import com.ixrofen.AppCommon.MediaViewer;
import com.ixrofen.AppCommon.MediaViewerType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.GifImageView;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchImageView;
import com.ixrofen.crop.CropImageDialog;
import com.ixrofen.crop.CropUtil;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.filepicker.FilePicker.FileFilter;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.scribble.DrawableView;
import com.ixrofen.scribble.ScribblePadManager;
import com.ixrofen.videoplayer.PlaylistObject;
import com.ixrofen.videoplayer.VideoPlayer;
import com.ixrofen.videoplayer.VideoPlayer.PlayerInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MediaViewerFragment extends SuperFragment implements View.OnClickListener,
  VideoPlayer.OnPlayerListener, FilePicker.OnFilePickerListener
//_layout : media_viewer_fragment.xml
{
  private static final String TAG = MediaViewerFragment.class.getSimpleName();

  /**
   * Delay before mAutoHideActionBar hides the action bar, duration seek bar and footer;
   * showActionBar reposts it, so each new tap restarts the 5 s count.
   */
  private static final long AUTO_HIDE_ACTION_BAR_DURATION_MS = 5000L;
  private static final boolean ENABLE_STAR = false;
  /**
   * Millisecond limit shared by two touch checks: a down-to-up time under it counts as a tap, and
   * a previous-up-to-down time at or under it counts as a double tap.
   */
  private static final int MAX_DURATION = 200;
  /**
   * The volume seek bar is hidden this many milliseconds after the latest down or up on the video
   * holder.
   */
  private static final int VOLUME_VISIBILITY_DUR = 2000;

  /**
   * Formats the sender and date line under each image in setPageInfo; it is static, so every
   * instance shares it.
   */
  static private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM, hh:mm aa" );
  /**
   * Static, so it survives a rebuilt fragment: onPause sets it, and onStart rebuilds the player
   * view when it is set; onCreateView clears it, so the first onStart does not rebuild.
   */
  static private boolean mIsPaused = false;
  /**
   * The instance currently attached, set in onAttach and cleared in onDetach; the static
   * onDeletedFt, getThis and isActive read it.
   */
  static private MediaViewerFragment mThis = null;

  private Context mContext = null;
  /**
   * Formats each file's last-modified time for the PlaylistObject entries built in setPlayerData.
   */
  private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MMM dd,yyyy HH:mm a");
  private LayoutInflater mLayoutInflater = null;

  private LinearLayout mLlControlHolder = null;
  private RelativeLayout mRlParentHolder = null;
  private LinearLayout mLlVideoPlayerHolder = null;
  private LinearLayout mLlMediaFooterHolder = null;
  private LinearLayout mLlTitleHolder = null;
  private RelativeLayout mRlMediaHolder = null;
  private RelativeLayout mRlScribblePadHolder = null;

  private TextView mTvTitle = null;

  private ImageView mIvPlay = null;
  private ImageView mIvClose = null;
  private ImageView mIvStop = null;

  /**
   * mUpTime and mDownTime hold the last up and down times on the video holder, compared against
   * MAX_DURATION for taps and double taps.
   */
  private long mUpTime;
  private long mDownTime;
  /**
   * mMaxVolume and mCurrentVolume mirror the music stream range and level read in
   * initAudioManager; they stay 0 if no AudioManager is returned.
   */
  private int mMaxVolume;
  private boolean mIsUpDown;
  /**
   * Counts move events during a downward swipe; refreshVolume lowers the volume when it reaches 3.
   */
  private int mVolumeDown;
  private int mCurrentVolume;
  private int mVideoHolderWidth = -1;
  /**
   * True while the current vertical swipe moves up; refreshVolume reads it to pick the direction.
   */
  private boolean mIsTouchUp;
  /**
   * The down position anchors the swipe test: a move must stay within 10 px of it sideways and
   * pass 10 px vertically.
   */
  private int mActionDownX, mActionDownY, mActionMoveX, mActionMoveY;
  private AudioManager mAudioManager = null;

  private VideoPlayer mVideoPlayer = null;
  /**
   * Playlist entries built by setPlayerData; initPlayer takes the path of entry 0 as the one to
   * play.
   */
  private final ArrayList<PlaylistObject> mPathList = new ArrayList<PlaylistObject> ();
  /**
   * File names shown in the player title, indexed by setTitle.
   */
  private final ArrayList<String> mUiList = new ArrayList<String>();

  private int mVolumeUp;
  private String mVideoPath;
  /**
   * mScreenHeight and mScreenWidth are read from display metrics in initPlayer and
   * onConfigurationChanged, and VideoPlayerFullScreen sizes the holder from them.
   */
  private int mScreenHeight;
  private int mScreenWidth;
  /**
   * Created on the thread that builds the fragment and bound to its Looper; every delayed step
   * here is posted to it, and removeCallbacks works only because the same Runnable instances are
   * reposted.
   */
  private final Handler mHandler = new Handler();

  private boolean mIsActionBarVisible = false;
  private MediaViewer mMediaViewer = null;
  /**
   * Index into mMediaViewer.playList of the entry on screen; it is -1 until set, takes
   * currentImagePos for images and 0 for a video playlist, and page changes or swipes move it.
   */
  private int mCrntItemPosition = -1;
  /**
   * Dereferences mVideoPlayer, so only showActionBar posts it, which the player paths call;
   * onPause removes it.
   */
  private final Runnable mAutoHideActionBar = new Runnable()
  {
    @Override public void run()
    {
      MainActivity.getThis().setActionBarVisible( false );
      mVideoPlayer.setSeekBarDurationVisibility( View.GONE );
      setMediaFooterVisibility( View.GONE );
      mIsActionBarVisible = false;
    }
  };

  /**
   * Posted from the video holder's touch listener, which removes any earlier copy first, so only
   * the latest down or up starts the 2 s count.
   */
  private final Runnable mVolumeSeekBarRunnable = new Runnable()
  {
    @Override public void run()
    {
      mVideoPlayer.setSeekBarVolumeVisibility( View.GONE );
    }
  };

  /**
   * The fragment type's ordinal is passed with every toast this fragment raises.
   */
  public MediaViewerFragment()
  {
    mFragmentType = AppCommon.FragmentType.MediaViewer;
  }

  /**
   * Uses the activity's inflater for the media layouts that createPlayerView adds under
   * mRlMediaHolder; mMediaViewer must already be set, or createPlayerView fails on its type.
   */
  @Override public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
  {
    final View rootView = inflater.inflate(R.layout.media_viewer_fragment, container, false);

    mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mRlMediaHolder = rootView.findViewById(R.id.mvfRlMediaHolder);
    mRlScribblePadHolder = rootView.findViewById(R.id.mvfRlScribblePadHolder);

    mContext = getActivity();
    // A new view has just been built, so the next onStart must not build it again.
    mIsPaused = false;
    createPlayerView();

    return rootView;
  }


  /**
   * Ignores any value that is not a MediaViewer and keeps the earlier one.
   */
  public void setInitValues( Object value )
  {
    if( value instanceof MediaViewer )
    {
      mMediaViewer = (MediaViewer) value;
    }
  }


  @Override public void onStart()
  {
    super.onStart();
    // Rebuilds only after onPause, so returning from the background recreates the player or pager
    // from mMediaViewer.
    if(mIsPaused)
    {
      createPlayerView();
      mIsPaused = false;
    }
  }

  /**
   * Binds the image layout's views to the fields declared beside setImageViewerData.
   */
  private void setImageFindById( View view )
  {
    mViewPager = view.findViewById( R.id.ivdLlViewPager );
    mTvCaption = view.findViewById( R.id.ivdRlTvCaption );
    mTvImageInfo = view.findViewById( R.id.ivdRlTvTitle );
    mIvFav = view.findViewById( R.id.ivdRlIvFav );
    mRlFooterHolder = view.findViewById( R.id.ivdRlInfoHolder );
  }

  /**
   * Only video reacts to rotation: the display size is read again, because rotation swaps width
   * and height, and the holder is resized before the delayed aspect-ratio and resume step runs.
   */
  @Override
  public void onConfigurationChanged( Configuration newConfig )
  {
    super.onConfigurationChanged( newConfig );

    if( mMediaViewer.mediaViewerType == MediaViewerType.Video )
    {
      if( mVideoPlayer != null )
      {
        mVideoPlayer.onConfigurationChanged( newConfig );
      }
      showActionBar();
      DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
      mScreenWidth = displaymetrics.widthPixels;
      mScreenHeight = displaymetrics.heightPixels;

      // Must follow the metrics read above, because it sizes the holder from mScreenWidth and
      // mScreenHeight.
      VideoPlayerFullScreen();
      // Runs 100 ms later, after the resize request above, then adjusts the aspect ratio and
      // resumes from the saved position.
      mHandler.postDelayed( new Runnable()
      {
        @Override
        public void run()
        {
          mVideoPlayer.adjustAspectRatioOrientation();
          mVideoPlayer.playWhereLeft();
        }
      }, 100 );

    }
  }

  /**
   * Two passes run here: the first switch inflates and binds the views for the type, and the
   * second initialises them, which needs those bindings. The result replaces whatever
   * mRlMediaHolder held before. It runs from onCreateView, from onStart after a pause and from
   * onDeletedFt after an entry is removed.
   */
  private void createPlayerView()
  {
    View view = null;
    switch( mMediaViewer.mediaViewerType )
    {
    case Audio:
    case Video:
      view = mLayoutInflater.inflate( R.layout.videoplayer_popup, null );
      playerFindViewByIds( view );
      break;

    case Image:
    case DocShare:
      view = mLayoutInflater.inflate( R.layout.image_view_dialog, null );

      setImageFindById( view );
      break;
    }

    switch( mMediaViewer.mediaViewerType )
    {
    case Audio:
    case Video:
      {
        // initPlayer creates mVideoPlayer, which showActionBar and the volume bar call below
        // depend on.
        initPlayer();
        setPlayerListener();
        String header =
          (mMediaViewer.mediaViewerType == MediaViewerType.Audio? "Audio" : "Video");
        MainActivity.getThis().setActionBarTitle(
          true, header, MocaBridge.getContactDisplayName( mMediaViewer.phoneNumber ) );
        showActionBar();

        // Playback starts 250 ms after setup rather than at once.
        mHandler.postDelayed( new Runnable()
        {
          @Override public void run()
          {
              play();
          }
        }, 250 );
        // The volume seek bar starts hidden and appears only during a vertical swipe.
        mVideoPlayer.setSeekBarVolumeVisibility( View.GONE );
        break;
      }

    case Image:
    case DocShare:
        {
          setImageViewerData();
          setImageViewerListener();
          // Images open with the action bar hidden; a tap on the picture brings it back through
          // hideHeaderFooter.
          MainActivity.getThis().setActionBarVisible( false );
        }
        break;
    }
    // Clearing first makes a rebuild replace the old layout instead of stacking a second one.
    mRlMediaHolder.removeAllViews();
    mRlMediaHolder.addView(view);
    ((RelativeLayout.LayoutParams) mRlMediaHolder.getLayoutParams() )
      .addRule(RelativeLayout.CENTER_IN_PARENT);


      mRlMediaHolder.setBackgroundColor( MainActivity.getColorAppBg() );
  }

  /**
   * Pauses playback and cancels the pending auto-hide; the flag set here makes onStart rebuild.
   * Any exception is swallowed.
   */
  @Override public void onPause()
  {
    super.onPause();
    try
    {
      mIsPaused = true;
      if( mVideoPlayer != null )
        mVideoPlayer.setPauseEnabled();

      mHandler.removeCallbacks(mAutoHideActionBar);
    }
    catch( Exception e )
    {
    }
  }

  // The player built by init is released when the viewer goes away.
  @Override public void onDestroy()
  {
    super.onDestroy();
    if( mVideoPlayer != null )
      mVideoPlayer.release();
  }




  /**
   * Runs on each page change: it stops the scribble view if one exists and hides its holder.
   */
  private DrawableView mDrawableView = null;
  private void setScribblePad( GalleryImage galleryImage )
  {
    if( mDrawableView != null )
      mDrawableView.stop();

    mRlScribblePadHolder.setVisibility( View.GONE );
  }

  private ViewPager mViewPager = null;
  private RelativeLayout mRlFooterHolder  = null;
  private TextView    mTvCaption = null;
  private TextView    mTvImageInfo  = null;
  private ImageView mIvFav  = null;
  /**
   * Opens the pager at currentImagePos and fills the title and info line for that page. The footer
   * starts invisible, so the first tap through hideHeaderFooter shows it.
   */
  private void setImageViewerData()
  {
    mCrntItemPosition = mMediaViewer.currentImagePos;

    final FullScreenImageAdapter adapter = new FullScreenImageAdapter();
    // The adapter copies the list into its own list, so later edits to playList show up only after
    // the adapter is rebuilt.
    adapter.setData( (ArrayList<GalleryImage>) mMediaViewer.playList );
    mViewPager.setAdapter( adapter );
    mViewPager.setCurrentItem( mCrntItemPosition );
    mViewPager.setBackgroundColor( MainActivity.getColorAppBg() );

    mRlFooterHolder.setBackgroundColor( MainActivity.getColorPrimary() );
    setPageInfo( mCrntItemPosition );
    mRlFooterHolder.setVisibility( View.INVISIBLE );
  }

  /**
   * An index at or past the list size returns without changing anything.
   */
  private void setPageInfo( int crntItemPosition )
  {
    if( mMediaViewer.playList.size() <= crntItemPosition )
      return;

    mCrntItemPosition = crntItemPosition;
    GalleryImage galleryImage = mMediaViewer.playList.get( mCrntItemPosition );

    // Title is one-based: index 2 in a 10-entry list shows "3 of 10".
    String cntInfo = ( mCrntItemPosition + 1 ) + " of " + mMediaViewer.playList.size();
    MainActivity.getThis().setActionBarTitle( true, cntInfo, "" );

    final String  info =
      galleryImage.senderName + " | " + DATE_FORMAT.format( new Date( galleryImage.fileDate ) );
    mTvImageInfo.setText( info );


    // The caption view is shown only when the entry has a non-empty caption; otherwise it is
    // removed from layout.
    if( TextUtils.isEmpty( galleryImage.caption ) == false )
    {
      mTvCaption.setText( galleryImage.caption );
      mTvCaption.setVisibility( View.VISIBLE );
    }
    else
    {
      mTvCaption.setVisibility( View.GONE );
    }

    int favResId = galleryImage.isStarred ? R.drawable.btn_star_big_on : R.drawable.btn_star_big_off;
    mIvFav.setImageResource(  favResId );
    setScribblePad( galleryImage );
  }

  /**
   * Each page selection refreshes the title, info line and caption through setPageInfo; the star
   * button stays hidden.
   */
  private void setImageViewerListener()
  {
    mViewPager.addOnPageChangeListener(new OnPageChangeListener() {

      @Override
      public void onPageSelected( int position  )
      {
        setPageInfo( position );
      }

      @Override
      public void onPageScrolled( int arg0, float arg1, int arg2)
      { }

      @Override
      public void onPageScrollStateChanged(int arg0)
      {
      }
    });

    mIvFav.setVisibility( View.GONE );
  }

  /**
   * Binds the player layout's views; createPlayerView calls it before initPlayer and
   * setPlayerListener use them.
   */
  private void playerFindViewByIds( View view )
  {
    mTvTitle = (TextView) view.findViewById(R.id.vpRlTvTitle);
    mLlTitleHolder = (LinearLayout) view.findViewById(R.id.vpLlTitleHolder);
        
    mRlParentHolder = (RelativeLayout) view.findViewById(R.id.vpRlParentHolder);
    mLlVideoPlayerHolder = (LinearLayout) view.findViewById(R.id.vpLlVideoPlayerHolder);

    mLlControlHolder = (LinearLayout) view.findViewById(R.id.vpLlControlHolder);
    mIvPlay = (ImageView) view.findViewById(R.id.vpRlIvPlay);
    mIvStop = (ImageView) view.findViewById(R.id.vpRlIvStop);
    mIvClose = (ImageView) view.findViewById(R.id.vpRlIvClose);
    mLlMediaFooterHolder = (LinearLayout) view.findViewById(R.id.vpLlMediaControlHolder);

    AppUtils.setBackgroundBg( mIvPlay, true );
    AppUtils.setBackgroundBg( mIvStop, true );
  }

  /**
   * Wires the play and stop buttons to onClick and sets up the two touch listeners.
   */
  private void setPlayerListener()
  {
    mIvPlay.setOnClickListener(this);
    mIvStop.setOnClickListener(this);
    mIvClose.setOnClickListener(this);



    // A short tap shows the action bar
    mRlParentHolder.setOnTouchListener( new OnTouchListener()
    {
      // Starts at -1, so an up with no down before it gives a large difference and is not taken as
      // a tap.
      private long _startAt = -1;

      @Override public boolean onTouch(View v, MotionEvent event)
      {


        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
          {
            _startAt = System.currentTimeMillis();
            break;
          }
        case MotionEvent.ACTION_MOVE:
          break;

        case MotionEvent.ACTION_UP:
          {
            // A touch shorter than MAX_DURATION, say 120 ms, counts as a tap; returning false lets
            // the event go on to other handlers.
            if (System.currentTimeMillis() - _startAt < MAX_DURATION)
              showActionBar();

            break;
          }
        }

        return false;
      }
    });

    // Returns true for every event, so this listener consumes the whole gesture on the video
    // holder.
    mLlVideoPlayerHolder.setOnTouchListener( new OnTouchListener()
    {
      @Override public boolean onTouch(View v, MotionEvent event)
      {
        switch (event.getAction())
        {
          case MotionEvent.ACTION_DOWN:
            {
              mDownTime = System.currentTimeMillis();
              // Double tap: an up at 1000 ms and a down at 1150 ms give 150, which is at most 200,
              // so play runs.
              if( (mDownTime - mUpTime) <= MAX_DURATION )
                play();

              mActionDownX = (int) event.getX();
              mActionDownY = (int) event.getY();

              // Each down restarts the count that hides the volume bar.
              mHandler.removeCallbacks (mVolumeSeekBarRunnable);
              mHandler.postDelayed (mVolumeSeekBarRunnable, VOLUME_VISIBILITY_DUR);
              break;
            }
          case MotionEvent.ACTION_MOVE:
            {
              mActionMoveX = (int) event.getX();
              mActionMoveY = (int) event.getY();

              // Swipe up means the finger rose more than 10 px and stayed within 10 px sideways.
              // Example: down at (100,500) and move to (105,480) gives 480 < 490 and 90 < 105 <
              // 110.
              if ((mActionMoveY < (mActionDownY - 10)) &&
                  (mActionMoveX > (mActionDownX - 10) && mActionMoveX < (mActionDownX + 10)))
              {
                mIsTouchUp = true;
                mIsUpDown = true;
                mVideoPlayer.setSeekBarVolumeVisibility (View.VISIBLE);
                mVideoPlayer.setSeekBarDurationVisibility(View.VISIBLE);
                setMediaFooterVisibility( View.VISIBLE );

              }
              else if( (mActionMoveY > (mActionDownY + 10)) &&
                (mActionMoveX > (mActionDownX - 10) && mActionMoveX < (mActionDownX + 10)) )
              {
                mIsTouchUp = false;
                mIsUpDown = true;
                mVideoPlayer.setSeekBarVolumeVisibility(View.VISIBLE);
                mVideoPlayer.setSeekBarDurationVisibility( View.VISIBLE );
                setMediaFooterVisibility( View.VISIBLE );
              }
              else
              {
                // Diagonal moves and moves of 10 px or less are not volume gestures, so
                // refreshVolume is skipped.
                mIsUpDown = false;
              }

              if( mIsUpDown )
              {
                // Called on every qualifying move event; refreshVolume's counters turn these into
                // one-step volume changes.
                refreshVolume();
              }
              break;
            }

          case MotionEvent.ACTION_UP:
            {
              // A touch shorter than MAX_DURATION shows the action bar; the up time is kept for
              // the next double-tap test.
              mUpTime = System.currentTimeMillis();
              if ((mUpTime - mDownTime) < MAX_DURATION)
                showActionBar();

              mHandler.removeCallbacks(mVolumeSeekBarRunnable);
              mHandler.postDelayed(mVolumeSeekBarRunnable, VOLUME_VISIBILITY_DUR);
              break;
            }
        }
        return true;
      }
    });
  }

  /**
   * Handles the play and stop buttons; exceptions from stop are swallowed.
   */
  @Override public void onClick( View view )
  {
    // VIDEO PLAY
    switch( view.getId() )
    {
    case R.id.vpRlIvPlay:
      play();
      break;

    case R.id.vpRlIvStop:
      try
      {
        mVideoPlayer.stop();
      }
      catch( Exception e )
      {
      }
      break;
    }

  }

  /**
   * Toggles the image header and footer together. If the footer is visible, both are hidden;
   * otherwise both are shown and the footer is pinned to the bottom of its parent.
   */
  public void hideHeaderFooter()
  {
    if( mRlFooterHolder.getVisibility() == View.VISIBLE )
    {
      mRlFooterHolder.setVisibility(View.INVISIBLE);
      MainActivity.getThis().setActionBarVisible( false );
      return;
    }

    MainActivity.getThis().setActionBarVisible( true );
    mRlFooterHolder.setVisibility(View.VISIBLE);
    RelativeLayout.LayoutParams rlParam =
      (RelativeLayout.LayoutParams) mRlFooterHolder.getLayoutParams();
    rlParam.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
    mRlFooterHolder.setLayoutParams(rlParam);
  }

  /**
   * Shows the file name stored at position in mUiList in the player title.
   */
  private void setTitle( int position )
  {

    mTvTitle.setText( mUiList.get(position) );
  }

  /**
   * The first play list entry is played when a list is given, otherwise mMediaViewer.path. Any
   * exception here stops setup at that point and shows a toast.
   */
  private void initPlayer()
  {
    try
    {
      final ArrayList<GalleryImage> playList = (ArrayList<GalleryImage>) mMediaViewer.playList;
      // A non-empty play list is turned into path strings for setPlayerData; otherwise the single
      // path and the contact name are used.
      if( playList != null && playList.isEmpty() == false )
      {
        final ArrayList<String> videoPathList = new ArrayList<String>();
        for( int i = 0 ; i < playList.size() ; i ++ )
          videoPathList.add( playList.get( i ).path );

        setPlayerData( videoPathList );
        mVideoPath = mPathList.get( 0 ).getPath();
        mCrntItemPosition = 0;
      }
      else
      {
        mVideoPath = mMediaViewer.path;
        mTvTitle.setText( MocaBridge.getContactDisplayName( mMediaViewer.phoneNumber ) );
      }

      // Must run before initVideoPlayer, which passes mMaxVolume and mCurrentVolume to the volume
      // seek bar.
      initAudioManager();
      // Screen size is needed by VideoPlayerFullScreen, which initVideoPlayer calls for video.
      DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
      mScreenWidth = displaymetrics.widthPixels;
      mScreenHeight = displaymetrics.heightPixels;


      initVideoPlayer( mMediaViewer.mediaViewerType == MediaViewerType.Audio );

      mLlTitleHolder.setBackgroundColor(MainActivity.getColorPrimaryDark());
      mLlControlHolder.setBackgroundColor(MainActivity.getColorPrimaryMedium());
      mLlVideoPlayerHolder.setBackgroundColor(AppUtils.getResourceColor( R.color.file_picker_list_item_color) );

      // The title strip is hidden even after setTitle filled it.
      mLlTitleHolder.setVisibility( View.GONE );
    }
    catch( Exception e )
    {
      ToastMgr.add( Lang.getText("W107", "Unable to process. Try again later"),
        mFragmentType.ordinal() );
    }
  }

  /**
   * Reuses an existing player across rebuilds and points it at the holder and mVideoPath. Audio
   * skips the full-screen sizing, and the volume bar starts from the audio manager's values.
   */
  private void initVideoPlayer( boolean isAudiofile ) throws Exception
  {

    if( mVideoPlayer == null )
      mVideoPlayer = new VideoPlayer(MediaViewerFragment.this );

    mVideoPlayer.init (mContext, mLlVideoPlayerHolder, mVideoPath );

    if( isAudiofile == false )
      VideoPlayerFullScreen();

    mVideoPlayer.isAudioFile( isAudiofile );
    mVideoPlayer.initSeekBarVolume( mMaxVolume, mCurrentVolume);
  }

  /**
   * Reads the current and maximum levels of the music stream, the stream that refreshVolume later
   * writes.
   */
  private void initAudioManager()
  {
    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    if(mAudioManager != null)
    {
      mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
  }

  /**
   * Splits each file name at its last dot. Example: "clip.final.mp4" gives type "mp4" and title
   * "clip.final". A name with no dot keeps the whole name as its title.
   * mUiList is appended to without being cleared.
   */
  private void setPlayerData( ArrayList<String> videoPathList)
  {
    // Only mPathList is cleared here, so its entry 0 is the first path of this list.
    mPathList.clear();
    for (String videoPath : videoPathList)
    {
      final File videoFile = new File(videoPath);
      final String uiPath = videoFile.getName();
      mUiList.add(uiPath);
      // With no dot, lastIndexOf gives -1 and the substring starts at 0, so "clip" gets type
      // "clip" as well as title "clip".
      final String fileType = uiPath.substring(uiPath.lastIndexOf(".") + 1);
      final String title = uiPath.lastIndexOf(".") < 0 ? uiPath
        : uiPath.substring(0, uiPath.lastIndexOf("."));

      mPathList.add(new PlaylistObject(videoFile.getAbsolutePath(), title,
        fileType, FileUtils.readableFileSize(videoFile.length()), videoFile.lastModified(),
        mSimpleDateFormat.format(new Date(videoFile.lastModified()))));
    }
    // Titles the player with mUiList entry 0.
    setTitle (0);
  }

  // Changes the volume by one step every few move events while swiping up or down
  private void refreshVolume()
  {
    // The counter checks for 3 before it increments, so from 0 the fourth qualifying move changes
    // the volume and every third one after that does. The counters carry over between swipes. The
    // level stays within 0 to mMaxVolume.
    if( mIsTouchUp )
    {
      if (mCurrentVolume < mMaxVolume)
      {
        if (mVolumeUp == 3)
        {
          mCurrentVolume = mCurrentVolume + 1;
          mVolumeUp = 0;
        }
        mVolumeUp = mVolumeUp + 1;
      }
    }
    else if( mCurrentVolume > 0 )
    {
      if (mVolumeDown == 3)
      {
        mCurrentVolume = mCurrentVolume - 1;
        mVolumeDown = 0;
      }
      mVolumeDown = mVolumeDown + 1;
    }

    // The seek bar and the system music stream are both written on every call, even when the level
    // did not change; flag 0 shows no system volume panel.
    mVideoPlayer.setSeekBarVolumeProgress (mCurrentVolume);
    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
  }

  /**
   * Shows the action bar, duration seek bar and footer, and reposts the auto-hide, so repeated
   * taps keep them up.
   */
  private void showActionBar()
  {
    mIsActionBarVisible = true;
    MainActivity.getThis().setActionBarVisible( true );
    mVideoPlayer.setSeekBarDurationVisibility( View.VISIBLE );
    setMediaFooterVisibility( View.VISIBLE );

    mHandler.removeCallbacks(mAutoHideActionBar);
    mHandler.postDelayed(mAutoHideActionBar, AUTO_HIDE_ACTION_BAR_DURATION_MS);
  }

  // A value of 1 toggles the footer, anything else is applied as the visibility
  private void setMediaFooterVisibility( int visibility1 )
  {

    // View.VISIBLE, INVISIBLE and GONE are 0, 4 and 8, so the value 1 does not collide with a real
    // visibility.
    if( visibility1 == 1 )
    {
      if( mLlMediaFooterHolder.getVisibility() == View.VISIBLE )
        mLlMediaFooterHolder.setVisibility( View.GONE );
      else
        mLlMediaFooterHolder.setVisibility( View.VISIBLE );
      return;
    }
    mLlMediaFooterHolder.setVisibility( visibility1 );
  }

  /**
   * Plays only when mVideoPath is an existing file; otherwise a toast is shown. Exceptions from
   * the player are swallowed.
   */
  private void play()
  {
    try
    {
      if (FileUtils.isValidFile(mVideoPath))
      {
        mVideoPlayer.play( mVideoPath );
        refreshButtonTxt();
      }
      else
      {
        String extra = "Sorry, this media file doesn't exist on your internal storage.";
        ToastMgr.add(Lang.getText("W147", extra), mFragmentType.ordinal());
      }
    }
    catch( Exception e )
    {
    }
  }

  private void restart()
  {
    try
    {
      mVideoPlayer.restart( mVideoPath );
      refreshButtonTxt();
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Checks 120 ms later whether playback has started and only then shows the stop button;
   * onPlayerInfo hides it on stop or finish.
   */
  private void refreshButtonTxt()
  {
    mHandler.postDelayed(new Runnable()
    {
      @Override public void run()
      {
        if( mVideoPlayer.isPlaying() )
          mIvStop.setVisibility(View.VISIBLE);
      }
    }, 120);
  }

  /**
   * The holder fills the screen width, and its height leaves room for the seek bar plus 5 px.
   * Example: 1920 - 120 - 5 gives 1795.
   */
  private void VideoPlayerFullScreen()
  {
    mLlVideoPlayerHolder.getLayoutParams().width = mScreenWidth;
    mLlVideoPlayerHolder.getLayoutParams().height = mScreenHeight - mVideoPlayer.getSeekBarHolderHeight() - 5;
    mLlVideoPlayerHolder.requestLayout();

    mLlTitleHolder.setVisibility( View.GONE );
  }

  // AUDIO && VIDEO
  //
  @Override public void onPlayerInfo( PlayerInfo playerInfo )
  {
    if( mVideoPlayer != null )
      mVideoPlayer.setPlayPause (playerInfo != PlayerInfo.Play);
    switch( playerInfo )
    {
    case Play:
        mIvPlay.setImageResource( R.drawable.video_player_pause );
        break;

    case Pause:
        mIvPlay.setImageResource( R.drawable.video_player_play );
        break;

    case Stop:
    case Finish:
        mIvPlay.setImageResource( R.drawable.video_player_play );
        mIvStop.setVisibility( View.GONE );
        break;
    }
  }

  /**
   * Finds the shown page by the position tag set in instantiateItem; null when that page is not
   * currently built.
   */
  private TouchImageView getTouchImageView()
  {
    if( mViewPager != null )
    {
      final int pos = mViewPager.getCurrentItem();
      final View v = mViewPager.findViewWithTag( pos );
      if(v != null)
      {
        return (TouchImageView) v.findViewById(R.id.ivciTouchImageView);
      }
    }
    return null;
  }


  /**
   * A matching video path closes the viewer. For other types the entry with both the deleted path
   * and the deleted id is removed; the viewer closes when the list becomes empty or the removed
   * entry was the last one, and otherwise it is rebuilt. Example: in a 3-entry list, removing
   * index 2 closes, while removing index 0 rebuilds.
   */
  public static void onDeletedFt( ChatType chatType, String deletedDstPath, String deletedFtId )
  {
    if( chatType == ChatType.FtVideo )
    {
      if( mThis != null )
      {
        if (mThis.mVideoPath != null && mThis.mVideoPath.equals( deletedDstPath ) )
          MainActivity.getThis().onBackPressed();
      }
    }
    else if( mThis != null && mThis.mMediaViewer != null
      && mThis.mMediaViewer.playList != null )
    {
      // Search from the end of the list
      boolean found = false, isLastDeleted = false;
      List<GalleryImage> list = mThis.mMediaViewer.playList;
      int i = list.size() - 1;
      int deletedPos = -1;
      for( ; i >= 0; i -- )
      {
        GalleryImage img = mThis.mMediaViewer.playList.get( i );
        // Both path and id must match, so entries that share a file but differ in id are told
        // apart; the first match from the end wins.
        if( img.path.equals( deletedDstPath ) && img.id.equals( deletedFtId ) )
        {
          found = true;
          deletedPos = i;
          break;
        }
      }

      if( found )
      {
        if( mThis.mMediaViewer.playList.size() - 1 == deletedPos ) // delete last
          isLastDeleted = true;

        mThis.mMediaViewer.playList.remove( deletedPos );
        if( mThis.mMediaViewer.playList.size() == 0 || isLastDeleted )
          MainActivity.getThis().onBackPressed();
        else
          mThis.createPlayerView();
      }
    }
  }

  @Override public void onAttach( Context context )
  {
    // Registered before super runs, so getThis returns this fragment from attach onward.
    setThis( this );
    super.onAttach( context );
  }

  @Override public void onDetach()
  {
    // Clears the static only if it still points here, so a newer instance attached in the meantime
    // is kept.
    if( mThis == this )
      setThis( null );
    super.onDetach();
  }

  /**
   * Returning true consumes back. For images, a zoomed picture is reset instead of leaving. Every
   * other type, DocShare included, stops the scribble view and the player, then returns false so
   * the caller goes on.
   */
  public boolean onBackPressed()
  {
    if(mMediaViewer.mediaViewerType == MediaViewerType.Image )
    {
      final TouchImageView iv = getTouchImageView();
      if(iv != null && iv.isZoomed())
      {
        iv.resetZoom();
        return true;
      }
    }
    else
    {
      if (mDrawableView != null)
        mDrawableView.stop();

      stopPlayer();
    }
    return false;
  }

  /**
   * Destroys the media player only while it is playing; a paused player is left for onDestroy to
   * release.
   */
  private void stopPlayer()
  {
    if( mVideoPlayer != null && mVideoPlayer.isPlaying() )
    {
      mVideoPlayer.mediaPlayerDestroy();
    }
  }

  /**
   * Reuses menu ids under other titles: action_clear_callLogs becomes "View in gallery" and shows
   * only for images, and action_edit becomes "Save". An image with an empty list returns before
   * those two items are touched.
   */
  @Override public void onPrepareOptionsMenu( Menu menu )
  {
    if( mMediaViewer == null )
      return;

    MenuItem item = menu.findItem(R.id.action_share);
    item.setVisible(true);

    item = menu.findItem(R.id.action_forward);
    item.setVisible(true);

    switch( mMediaViewer.mediaViewerType )
    {
      case Image:
        if( mMediaViewer.playList == null || mMediaViewer.playList.size() == 0 )
          return;

        item = menu.findItem(R.id.action_wallpaper);
        item.setTitle(Lang.getText("V56", "Wallpaper"));
        item.setVisible(true);
        break;
    }
    item = menu.findItem(R.id.action_clear_callLogs);
    item.setVisible(mMediaViewer.mediaViewerType == MediaViewerType.Image);
    item.setTitle(Lang.getText( "", "View in gallery"));

    item = menu.findItem(R.id.action_edit);
    item.setVisible(true);
    item.setCheckable( false );
    item.setTitle( Lang.getText( "", "Save"));
  }

  /**
   * Ids handled here return true; any other id goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch( item.getItemId() )
    {
      case R.id.action_share:
        final GalleryImage gi = getCurrentItem();
        if( gi != null && gi.path != null )
        {
          share( getCurrentFileName(), gi.caption );
        }
        break;

      case R.id.action_forward:
        final String fileName = getCurrentFileName();
        if( TextUtils.isEmpty( fileName ) == false )
        {
          // A forwarded video that is playing has its current position stored through
          // VideoPlayer.setVideoPos before the contact picker opens.
          if( mMediaViewer.mediaViewerType == MediaViewerType.Video && mVideoPlayer.isPlaying() )
          {
            try
            {
              VideoPlayer.setVideoPos( mVideoPlayer.getCurrentPosition() );
            }
            catch( Exception e ) { }
          }

          GalleryImage item1 = getCurrentItem();
          if( item1 == null )
            break;
          MainActivity.getThis().switchFragment(AppCommon.FragmentType.ContactsPicker, item1);
        }
        break;

      case R.id.action_clear_callLogs:
        viewInGallery();
        break;

      // Opens the app directory with the "resource/folder" type, but only if some activity
      // resolves the intent, so startActivity cannot fail with ActivityNotFoundException.
      case R.id.action_clear_history:
        Uri selectedUri = Uri.parse( FileUtils.getAppDir() );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedUri, "resource/folder");

        if (intent.resolveActivityInfo(MainActivity.getThis().getPackageManager(), 0) != null)
        {
          startActivity(intent);
        }
        break;


      case R.id.action_edit:
        final GalleryImage galleryImage = getCurrentItem();
        if( galleryImage == null || galleryImage.path == null )
          break;

        ChatType fdType = mMediaViewer.mediaViewerType.equals(MediaViewerType.Video ) ? ChatType.FtVideo :
          mMediaViewer.mediaViewerType.equals(MediaViewerType.Audio ) ? ChatType.FtAudio : ChatType.FtImage;
        final String destPath = FileUtils.getDestPath( fdType , galleryImage.path );
        if( FileUtils.copyFile( galleryImage.path, destPath ) )
        {
          Snackbar.make(mRlMediaHolder, Lang.getText("W148", "Copied - " + destPath), Snackbar.LENGTH_SHORT)
            .setAction("View", new View.OnClickListener()
            {
              @Override
              public void onClick( View view )
              {
                if (FileUtils.isValidFile( destPath  )  )
                {
                  File file = new File( destPath );
                  final Intent intent = new Intent();
                  intent.setAction(Intent.ACTION_VIEW);
                  final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(MainActivity.getThis(),
                      MainActivity.getThis().getPackageName() + ".provider", file) :
                    Uri.fromFile(file);
                  intent.setDataAndType(uri, "image/*");
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  startActivity(intent);
                }
              }
            }).show();
        }
        else
        {
          ToastMgr.add( Lang.getText("W107", "Unable to process. Try again later"),
            mFragmentType.ordinal() );
        }
        break;

      default:
        return super.onOptionsItemSelected( item );
    }
    return true;
  }

  private void viewInGallery()
  {
    if( mMediaViewer.playList == null || mMediaViewer.playList.size() == 0 )
      return;

    final GalleryImage galleryImage = (GalleryImage) mMediaViewer.playList.get( mCrntItemPosition );
    if( galleryImage == null || galleryImage.path == null )
      return;

    File file = new File( galleryImage.path );
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
      FileProvider.getUriForFile(MainActivity.getThis(),
        MainActivity.getThis().getPackageName() + ".provider", file) :
      Uri.fromFile(file);
    intent.setDataAndType(uri, "image/*");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(intent);
  }

  /**
   * The play list's current entry. A video or an audio file opened by its path alone has no play
   * list: its entry is the file shown. Null when there is none.
   */
  private GalleryImage getCurrentItem()
  {
    if( mMediaViewer.playList != null && mMediaViewer.playList.size() != 0 )
      return (GalleryImage) mMediaViewer.playList.get( mCrntItemPosition );

    if( getCurrentFileName() == null )
      return null;
    final GalleryImage gi = new GalleryImage();
    gi.path = mMediaViewer.path;
    gi.caption = mMediaViewer.caption;
    return gi;
  }

  /**
   * Images and DocShare use the playlist entry at mCrntItemPosition. Audio and video use
   * mMediaViewer.path, and only when it names an existing file. Null otherwise.
   */
  private String getCurrentFileName()
  {
    switch( mMediaViewer.mediaViewerType )
    {
      case DocShare:
      case Image:
        if( mMediaViewer.playList == null || mMediaViewer.playList.size() == 0 )
          break;
        final GalleryImage gi = (GalleryImage) mMediaViewer.playList.get( mCrntItemPosition );
        return gi != null ? gi.path : null;

      case Audio:
      case Video:
        if( FileUtils.isValidFile( mMediaViewer.path ) )
          return mMediaViewer.path;
    }
    return null;
  }

  /**
   * Shares through a chooser, using a FileProvider content URI and the caption as extra text. A
   * missing MIME type gives a toast; any exception, such as a file outside the provider's paths,
   * is swallowed.
   */
  private void share( String filePath, String caption )
  {
    try
    {
      String mimeType = FileUtils.getMimeType(filePath, true );
      if (TextUtils.isEmpty(mimeType))
      {
        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), mFragmentType.ordinal());
        return;
      }
      final Intent i = new Intent(android.content.Intent.ACTION_SEND);
      i.setType( mimeType );

      File file = new File(filePath);
      final Uri uri = FileProvider.getUriForFile(MainActivity.getThis(),
        MainActivity.getThis().getPackageName() + ".provider", file );

      i.putExtra(Intent.EXTRA_STREAM, uri);
      i.putExtra(Intent.EXTRA_TEXT, caption );
      startActivity(Intent.createChooser(i, Lang.getText("", "Share file using")));
    }
    catch( Exception e ) { }
  }


  /**
   * The dialog currently shown, kept so showCropDialog can dismiss it before creating another.
   */
  private CropImageDialog mCropImageDialog = null;

  /**
   * Any open crop dialog is dismissed first. When show is false, the call only tears the
   * old dialog down.
   */
  private void showCropDialog( boolean show, Uri toUriPath, Uri imageUri )
  {
    if( mCropImageDialog != null )
    {
      if( mCropImageDialog.isShowing() )
        mCropImageDialog.dismiss();
      mCropImageDialog = null;
    }

    if( show == false )
      return;

    // On crop, the cropped URI is resolved to a file path and stored as the wallpaper setting.
    mCropImageDialog = new CropImageDialog( getActivity(), new CropImageDialog.OnCropListener()
    {
      @Override
      public void onCrop(Uri cropUri )
      {
        File file = new File(CropUtil.getRealPathFromURI(cropUri, MediaViewerFragment.this.getActivity().getContentResolver()));
        SettingsDataManager.getInstance().setWallpaper(file.getPath());
        ToastMgr.add( Lang.getText("", "Wallpaper is set") );
      }
    } );

    mCropImageDialog.init( toUriPath, imageUri );
    mCropImageDialog.show();

  }


  /**
   * Together these fields feed the save-as picker: mSaveAsFileName holds the source path between
   * showFilePicker and its callback.
   */
  private FilePicker mFilePicker = null;
  private final FileFilter mFileType = FileFilter.All;
  private String mSaveAsFileName = null;

  /**
   * Replaces any open picker and stores the current file path for onFilePickerFilePath; it returns
   * early when there is no current file.
   */
  private void showFilePicker()
  {
    if( mFilePicker != null )
    {
      if( mFilePicker.isShowing() )
        mFilePicker.dismiss();
      mFilePicker = null;
    }
    mSaveAsFileName = getCurrentFileName();
    if( TextUtils.isEmpty( mSaveAsFileName ) )
      return;

    mFilePicker = new FilePicker( getActivity() );
    mFilePicker.init( mFileType, this );
    mFilePicker.setDefaultPath( FileUtils.getAppDir() );
    mFilePicker.setSaveAs( mSaveAsFileName );
    mFilePicker.show();
  }

  /**
   * Stops any scribble drawing when the fragment leaves the screen.
   */
  @Override public void onStop()
  {
    super.onStop();
    if( mDrawableView != null)
      mDrawableView.stop();
  }

  /**
   * Acts only when overwrite is true. The copy is posted to the handler and goes to the picked
   * folder under the name FileUtils.getFilename gives for the stored source path.
   */
  @Override public void onFilePickerFilePath( boolean overwrite, String path,
    ArrayList<String> longFilePathList )
  {
    if( overwrite == false )
      return;

    mHandler.post( new Runnable()
    {
      @Override
      public void run()
      {
        String filename = FileUtils.getFilename(mSaveAsFileName );
        if( FileUtils.copyFile( mSaveAsFileName, path + "/" + filename ) )
        {
          ToastMgr.add( Lang.getText("W148", "Copied"), mFragmentType.ordinal() );
        }
        else
        {
          ToastMgr.add( Lang.getText("W107", "Unable to process. Try again later"),
            mFragmentType.ordinal() );
        }

      }
    });
  }

  /**
   * Static access to the attached instance; isActive is false when none is attached.
   */
  private static void     setThis( MediaViewerFragment v )  { mThis = v; }
  public  static MediaViewerFragment getThis() { return mThis; }
  public  static boolean  isActive()      { return mThis == null ? false : mThis.isActiveView(); }



  //  IMAGEVIEW
  //

  private class FullScreenImageAdapter extends PagerAdapter implements  TouchImageView.OnSwipeListener,
    GifImageView.OnSwipeListener
  //_layout: image_view_child_item.xml
  {
    /**
     * Pages backing the pager. setData marks each entry's isScribble from a ScribblePadManager
     * lookup by id, which changes the caller's GalleryImage objects; null or empty input leaves
     * the adapter empty.
     */
    private final ArrayList<GalleryImage> mItems = new ArrayList<>();

    public FullScreenImageAdapter()
    {
    }

    public void setData( ArrayList<GalleryImage> items )
    {
      mItems.clear();
      if( items == null || items.size() == 0 )
        return;

      for( int i = 0 ; i < items.size() ; i ++ )
      {
        GalleryImage gi = items.get(i );
        gi.isScribble = (ScribblePadManager.get( gi.id ) != null);
        mItems.add(gi);
      }
    }

    @Override
    public int getCount()
    {
      return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      // instantiateItem returns the page view itself, so identity is the right match.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View viewLayout = inflater.inflate( R.layout.image_view_child_item, container, false );

      TouchImageView imgDisplay = (TouchImageView) viewLayout.findViewById( R.id.ivciTouchImageView );
      // The swipe listener is set on the class rather than on imgDisplay, and each page built sets
      // it again.
      TouchImageView.setOnSwipeListener( this );
      // A single tap on a still picture toggles the toolbar and footer, as GifImageView does.
      imgDisplay.setOnClickListener( new View.OnClickListener()
      {
        @Override
        public void onClick( View view )
        {
          hideHeaderFooter();
        }
      });

      GifImageView gifDisplay = (GifImageView) viewLayout.findViewById( R.id.ivciGifImageView );
      GifImageView.setOnSwipeListener( this );

      GalleryImage mediaObj = mItems.get(position);
      boolean isValidFile = FileUtils.isValidFile( mediaObj.path );
      // The ".gif" test relies on endsWith, which is case-sensitive, so ".GIF" takes the bitmap
      // branch. Missing files get a toast and an empty page.
      if( isValidFile && FileUtils.getFileExtFromPath(mediaObj.path).endsWith(".gif") )
      {
        gifDisplay.setVisibility( View.VISIBLE );
        MyStatusManager.setImageStatus( mediaObj.id, mediaObj.path, imgDisplay, gifDisplay );
        imgDisplay.setVisibility(View.GONE);
      }
      else if( isValidFile )
      {
        BitmapLoadingProcess.BitmapInfo bitmapInfo =
          new BitmapLoadingProcess.BitmapInfo(mediaObj.id, 0, R.drawable.profile_icon);
        bitmapInfo.setType( ChatType.FtImage );
        bitmapInfo.setDownloadPathOrUri( mediaObj.path, null);
        // Still images load through the shared MainActivity.mBmLoader with the entry's id and
        // path.
        MainActivity.mBmLoader.loadBitmap( imgDisplay, null, bitmapInfo );

        gifDisplay.setVisibility( View.GONE );
        imgDisplay.setVisibility(View.VISIBLE);
      }
      else
      {
        String extra = "Sorry, this media file doesn't exist on your internal storage.";
        ToastMgr.add(Lang.getText("W147", extra), mFragmentType.ordinal());
      }

      container.addView( viewLayout );
      // getTouchImageView finds the page by this position tag.
      viewLayout.setTag(position);

      return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // The cast requires the root of image_view_child_item to be a RelativeLayout.
      container.removeView( (RelativeLayout) object);
    }

    @Override
    public void onSwipeResponse( String response )
    {
      // "toleft" moves forward and "toright" moves back, clamped to the list bounds.
      if( response.equalsIgnoreCase("toleft") )
      {
        if( mCrntItemPosition < mMediaViewer.playList.size() - 1 )
          mCrntItemPosition ++;
      }
      else if( response.equalsIgnoreCase("toright") )
      {
        if( mCrntItemPosition > 0 )
          mCrntItemPosition --;
      }

      // With two or more entries this test is true at every index, so the pager is set each time;
      // with one entry it is false. Example: in 5 entries at index 4, "toleft" keeps 4 and the
      // pager stays on it.
      if( mCrntItemPosition > 0 || mCrntItemPosition  < mMediaViewer.playList.size() - 1 )
        mViewPager.setCurrentItem( mCrntItemPosition , true);
    }
  }




}
