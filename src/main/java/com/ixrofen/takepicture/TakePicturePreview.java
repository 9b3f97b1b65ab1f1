/*
 * Shows a saved picture in a modal, untitled dialog with OK and Retry buttons. show stores the
 * activity, listener and file details, then builds and shows the dialog inside a runnable posted
 * to the UI thread. onClick handles both buttons. OK dismisses and calls onPreviewComplete. Retry
 * dismisses and deletes the file without calling the listener. dismiss can be called from outside
 * at any time.
 */
package com.ixrofen.takepicture;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ScreenInfo;

import java.io.File;

public class TakePicturePreview implements View.OnClickListener {
	private static final String TAG = "TakePicturePreview";
	private Activity mActivity;
	private ImageView mImageView;
	private TextView mTvFilePath, mTvFileRes, mTvFileSize, mTvFilePathLabel,
			mTvFileResLabel, mTvFileSizeLabel;
	/**
	 * Stays null until the runnable posted by uiHandler has run, so dismiss checks it first.
	 */
	private Dialog mPreviewDialog = null;
	private Button mDialogOkButton, mDialogRetryButton;
	private RelativeLayout mRlFileInfoHolder;
	private String mFilePath = null;
	private int mWidth = 0, mHeight = 0;
	private OnTakePicturePreview mListener;

	public void show(Activity activity, OnTakePicturePreview listener, String filePath,
			int width, int height) {
		this.mListener = listener;
		this.mActivity = activity;
		this.mFilePath = filePath;
		this.mWidth = width;
		this.mHeight = height;
		uiHandler();
	}

	private void uiHandler() {
		// Every call builds a new Dialog and new views, so a colour filter set on an earlier
		// ImageView never carries over.
		this.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPreviewDialog = new Dialog(mActivity);
				mPreviewDialog.setCanceledOnTouchOutside(false);
				mPreviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mPreviewDialog
						.setContentView(R.layout.take_picture_preview);
				mImageView = (ImageView) mPreviewDialog.findViewById(R.id.tppRlIvPreview);
				mTvFilePath = (TextView) mPreviewDialog.findViewById(R.id.tppRlTvFilePath);
				mTvFileRes = (TextView) mPreviewDialog.findViewById(R.id.tppRlTvResolution);
				mTvFileSize = (TextView) mPreviewDialog.findViewById(R.id.tppRlTvFileSize);
				mTvFilePathLabel = (TextView) mPreviewDialog.findViewById(R.id.tppRlTvInfoLabel);
				mTvFileResLabel = (TextView) mPreviewDialog.findViewById(R.id.tppRlTvResLabel);
				mTvFileSizeLabel = (TextView) mPreviewDialog.findViewById(R.id.tppRlTvFileSizeLabel);
				mDialogOkButton = (Button) mPreviewDialog.findViewById(R.id.tppRlOkBtn);
				mDialogRetryButton = (Button) mPreviewDialog.findViewById(R.id.tppRlRetryBtn);
				mRlFileInfoHolder = (RelativeLayout) mPreviewDialog.findViewById(R.id.tppRlImageInfo);
				mDialogOkButton.setOnClickListener(TakePicturePreview.this);
				mDialogRetryButton.setOnClickListener(TakePicturePreview.this);
				
				// The width and height given to show are replaced here by fixed sizes chosen by
				// screen class. They set both the decode bounds and the resolution text, for
				// example "640x960" on extra-large screens.
				if(ScreenInfo.XLARGE){
					mWidth = 640;
					mHeight = 960;
				}else{
					mWidth = 320;
					mHeight = 480;
				}
				
				setImage(mImageView, mFilePath, mWidth, mHeight);
				mTvFileRes.setText(mWidth+"x"+mHeight);
				mTvFilePath.setText(mFilePath);
				// length()/1024 is long division before widening to double, so a 2047-byte file
				// shows "1.0 Kb". A missing file has length 0 and shows "0.0 Kb".
				double filesize = (new File(mFilePath)).length()/1024;
				mTvFileSize.setText(filesize + " Kb");
				mTvFilePathLabel.setText("File Path:");
				mTvFileResLabel.setText("Resolution:");
				mTvFileSizeLabel.setText("Size:");
				// The info block is filled above but then hidden, so path, resolution and size are
				// set without being on screen.
				mRlFileInfoHolder.setVisibility(View.GONE);
				RelativeLayout rl = (RelativeLayout) mPreviewDialog.findViewById(R.id.tppRlParent);
				RelativeLayout rlTitle = (RelativeLayout) mPreviewDialog.findViewById(R.id.tppRlTitle);
				rlTitle.setBackgroundColor(MainActivity.getColorPrimary());
				rl.setBackgroundColor(MainActivity.getColorAppBg());
				mPreviewDialog.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tppRlOkBtn:
			mPreviewDialog.dismiss();
			// Only OK reaches the listener. Retry just removes the file and closes the dialog.
			mListener.onPreviewComplete();
			break;
		case R.id.tppRlRetryBtn:
			mPreviewDialog.dismiss();
			(new File(this.mFilePath)).delete();
			break;
		}
	}

	public void dismiss() {
		// Before the posted runnable has created the dialog, this does nothing.
		if (mPreviewDialog != null)
			mPreviewDialog.dismiss();
	}

	/**
	 * Falls back to the tinted placeholder drawable when the path is not a valid image or decoding
	 * returns null. The tint is applied only on that fallback.
	 */
	private void setImage(ImageView imgView, String path, int width, int height) {
		Bitmap bitmap = null;
		if (BitmapUtils.isValidImage(path)) {
			bitmap = BitmapUtils.decodeBitmapFromFilepath(path, width, height);
		}
		if (bitmap == null) {
			bitmap = BitmapUtils.decodeBitmapFromResource(
					R.drawable.no_buddy_large, width, height);
			imgView.setColorFilter(MainActivity.getColorPrimaryDark());
		}
		imgView.setImageBitmap(bitmap);
	}
}
