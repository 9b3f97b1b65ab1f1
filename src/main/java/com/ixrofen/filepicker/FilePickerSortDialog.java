/*
 * Shows a sort-options dialog with four sort keys that behave like radio buttons, plus ascending
 * and descending buttons. The chosen FileSortType and direction go to a listener. show builds the
 * dialog and routes every view's click to onClick. It pre-checks the key at the given index and
 * seeds mListPos from it. Tapping a key moves mListPos and the check mark. Tapping a direction
 * sends FileSortType.values()[mListPos] and closes the dialog, so the key positions 0–3 must
 * follow the order of the FileSortType constants.
 */
package com.ixrofen.filepicker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.AppUtils;

public class FilePickerSortDialog implements View.OnClickListener {

	private CheckedTextView mCtvName;
	private CheckedTextView mCtvLastMod;
	private CheckedTextView mCtvSize;
	private CheckedTextView mCtvType;
	private Dialog mDialog = null;
	/**
	 * Index into FileSortType.values() read by the direction buttons. If show gets an out-of-range
	 * selectedSort, it keeps its earlier value, which is 0 on a new instance, so the first
	 * constant is reported.
	 */
	private int mListPos;
	private OnFilePickerSortListener mListener;

	public void show(Activity xmlActivity, OnFilePickerSortListener listener, int selectedSort) {
		mListener = listener;
		this.mDialog = new Dialog(xmlActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.xml_file_picker_sort_dialog);

		mCtvName = (CheckedTextView) mDialog.findViewById(R.id.xfpsdRlCtvName);
		mCtvLastMod = (CheckedTextView) mDialog.findViewById(R.id.xfpsdRlCtvLastMod);
		mCtvSize = (CheckedTextView) mDialog.findViewById(R.id.xfpsdRlCtvSize);
		mCtvType = (CheckedTextView) mDialog.findViewById(R.id.xfpsdRlCtvType);
		Button mBtnAsc = (Button) mDialog.findViewById(R.id.xfpspwAscenBtn);
		Button mBtnDes = (Button) mDialog.findViewById(R.id.xfpspwDesBtn);
		ImageButton mIBtnClose = (ImageButton) mDialog.findViewById(R.id.xfpspwLlIBtnClose);

		mCtvName.setOnClickListener(this);
		mCtvLastMod.setOnClickListener(this);
		mCtvSize.setOnClickListener(this);
		mCtvType.setOnClickListener(this);
		mBtnAsc.setOnClickListener(this);
		mBtnDes.setOnClickListener(this);
		mIBtnClose.setOnClickListener(this);

		setCheckedTextView(selectedSort);
		// Keep the sort position in line with the pre-checked option
		if (selectedSort >= 0 && selectedSort < FileListSorter.FileSortType.values().length)
			mListPos = selectedSort;

		LinearLayout xfpspwLlHeaderHolder = (LinearLayout) mDialog.findViewById(R.id.xfpspwLlHeaderHolder);
		// The header takes the app theme's primary color when theming is on, else the static
		// colorPrimary resource.
		if (FilePicker.getThis().isAppThemeEnabled())
			xfpspwLlHeaderHolder.setBackgroundColor(MainActivity.getColorPrimary());
		else
			xfpspwLlHeaderHolder.setBackgroundColor(AppUtils.getResourceColor(R.color.colorPrimary));

		mDialog.show();
	}

	/**
	 * Maps index 0–3 to name, last modified, size and type. Any other value leaves every key
	 * unchecked, while mListPos still selects a constant.
	 */
	private void setCheckedTextView(int selectedSort) {
		switch (selectedSort) {
			case 0:
				mCtvName.setChecked(true);
				break;
			case 1:
				mCtvLastMod.setChecked(true);
				break;
			case 2:
				mCtvSize.setChecked(true);
				break;
			case 3:
				mCtvType.setChecked(true);
				break;
		}
	}

	/**
	 * Clears all four keys and then re-checks the tapped one, so exactly one stays checked. The
	 * cast needs a CheckedTextView, which holds because onClick calls this only for the four key
	 * ids.
	 */
	void setCheckedState(View v) {
		CheckedTextView mCtv;
		mCtv = (CheckedTextView) v;
		mCtvName.setChecked(false);
		mCtvLastMod.setChecked(false);
		mCtvSize.setChecked(false);
		mCtvType.setChecked(false);
		switch (v.getId()) {
			case R.id.xfpsdRlCtvName:
			case R.id.xfpsdRlCtvLastMod:
			case R.id.xfpsdRlCtvSize:
			case R.id.xfpsdRlCtvType:
				mCtv.setChecked(true);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.xfpsdRlCtvName:
				mListPos = 0;
				setCheckedState(v);
				break;

			case R.id.xfpsdRlCtvLastMod:
				mListPos = 1;
				setCheckedState(v);
				break;

			case R.id.xfpsdRlCtvSize:
				mListPos = 2;
				setCheckedState(v);
				break;

			case R.id.xfpsdRlCtvType:
				mListPos = 3;
				setCheckedState(v);
				break;

			// Example: after tapping the size key, mListPos is 2, so the listener gets values()[2]
			// with true. The descending case below is the same with false.
			case R.id.xfpspwAscenBtn:
				mListener.onFileSortListener(FileListSorter.FileSortType.values()[mListPos], true);
				dismissDialog();
				break;

			case R.id.xfpspwDesBtn:
				mListener.onFileSortListener(FileListSorter.FileSortType.values()[mListPos], false);
				dismissDialog();
				break;

			case R.id.xfpspwLlIBtnClose:
				dismissDialog();
				break;
		}
	}

	/**
	 * The null check covers a call before show, and isShowing skips a dialog that is already
	 * closed.
	 */
	protected void dismissDialog() {
		if (mDialog != null)
			if (mDialog.isShowing())
				mDialog.dismiss();
	}

	public interface OnFilePickerSortListener {
		void onFileSortListener(FileListSorter.FileSortType sortType, boolean isAscending);
	}

}
