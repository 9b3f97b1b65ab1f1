/*
 * Hosts a ScribblePad over one image preview entry and lets the user toggle pen options from a
 * menu item. On Done it saves the ScribblePad screenshot as the entry's new payload. The new
 * payload is copied into the entry with the same id in AppDataManager's preview list, and then the
 * fragment goes back through MainActivity. setInitValues must be called before onCreateView,
 * because ScribblePad.init receives mImagePreview and takeScreenShot reads its payload.
 */
package com.ixrofen;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ImageScribbleFragment extends SuperFragment implements View.OnClickListener {
	private static final String TAG = "ImageScribbleFragment";
	private static ImageScribbleFragment mThis;
	private RelativeLayout mRlRoot;
	private Handler mHandler = new Handler();
	private boolean mIsPenOptionShowing = false;
	private ScribblePad mScribblePad = null;
	private AppCommon.ImagePreview mImagePreview;

	public ImageScribbleFragment() {
		mFragmentType = AppCommon.FragmentType.ImageScribble;
	}

	/**
	 * Objects that are not ImagePreview are ignored, and any earlier value is kept.
	 */
	public void setInitValues(Object obj) {
		if (obj instanceof AppCommon.ImagePreview) {
			mImagePreview = (AppCommon.ImagePreview) obj;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_scribble_fragment,
				container, false);
		setThis(this);
		mRlRoot = view.findViewById(R.id.isfrlRoot);
		TextView tvDone = view.findViewById(R.id.isfTvDone);
		TextView tvCancel = view.findViewById(R.id.isfTvCancel);
		tvDone.setOnClickListener(this);
		tvCancel.setOnClickListener(this);
		// mRlRoot must be assigned before this, since the pad is attached to it.
		showScribblePad(true);
		MainActivity.getThis().setActionBarVisible(false);
		return view;
	}

	/**
	 * The pad is created and initialised only once, with empty listener callbacks. Later calls
	 * only change its visibility.
	 */
	private void showScribblePad(boolean show) {
		if (mScribblePad == null) {
			mScribblePad = new ScribblePad();
			mScribblePad.init(getActivity(), mRlRoot, true,
					mImagePreview);
			mScribblePad.setListener(new ScribblePad.OnScribblePadListener() {
				@Override
				public void onScribblePadSend(boolean shareToMycontacts,
						String imagePath) {
				}

				@Override
				public void onScribblePadAction(String actionText) {
				}

				@Override
				public void onScribblePadClose() {
				}
			});
			// Clearing the root's click listener keeps taps on the root from being handled here.
			mRlRoot.setOnClickListener(null);
		}
		mScribblePad.setVisible(show);
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.isfTvCancel:
			MainActivity.getThis().onBackPressed();
			break;
		case R.id.isfTvDone:
			takeScreenShot(mImagePreview);
			break;
		}
	}

	/**
	 * An empty screenshot path keeps the original payload. Setting mScribblePad to null means a
	 * second Done tap does nothing.
	 */
	private void takeScreenShot(AppCommon.ImagePreview imagePreview) {
		if (mScribblePad != null) {
			final String imagePath = mScribblePad.getScreenShot(imagePreview.payload);
			if (!TextUtils.isEmpty(imagePath)) {
				imagePreview.payload = imagePath;
			}
			mScribblePad=null;
			updateImagePreview(imagePreview);
			MainActivity.getThis().onBackPressed();
		}
	}

	/**
	 * Only the first entry whose id matches is updated, in place. With no match the list is
	 * unchanged. ImagePreviewFragment reads this same list.
	 */
	private void updateImagePreview(AppCommon.ImagePreview imagePreview){
		List<AppCommon.ImagePreview>list=AppDataManager.getInstance().getImagePreviewList();
		if(list.size()>0){
			for(AppCommon.ImagePreview preview:list){
				if(preview.id.equals(imagePreview.id)){
					preview.payload=imagePreview.payload;
					break;
				}
			}
		}
	}


	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// The contact menu item is reused as the pen-options toggle, with its title showing the
		// current state.
		MenuItem mi = menu.findItem(R.id.action_chat_view_contact);
		mi.setVisible(true);
		mi.setTitle(mIsPenOptionShowing ? "Hide pen options"
				: "Show pen options");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case R.id.action_chat_view_contact:
			// The flag and the pad's pen options are changed together so the menu title stays in
			// step.
			if (mIsPenOptionShowing) {
				mScribblePad.showPenOptions(false);
				mIsPenOptionShowing = false;
			} else {
				mScribblePad.showPenOptions(true);
				mIsPenOptionShowing = true;
			}
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		return (true);
	}

	/**
	 * Hides the pen options only while the fragment is active.
	 */
	private Runnable mHidePenOptions = new Runnable() {
		@Override
		public void run() {
			if (ImageScribbleFragment.isActive()) {
				mIsPenOptionShowing = false;
				mScribblePad.showPenOptions(false);
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Any pending hide callback is dropped so it cannot run after pause; onDestroy does the
		// same.
		mHandler.removeCallbacks(mHidePenOptions);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(mHidePenOptions);
	}

	public static void setThis(ImageScribbleFragment mThis) {
		ImageScribbleFragment.mThis = mThis;
	}

	public static ImageScribbleFragment getThis() {
		return (mThis);
	}

	public static boolean isActive() {
		// False when no instance has been registered.
		return (mThis != null ? mThis.isActiveView() : false);
	}
}
