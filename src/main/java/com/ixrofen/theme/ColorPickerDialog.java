/*
 * A theme picker shown as a DialogFragment. It holds a colour palette, a dark-mode switch, a
 * day/night seek bar, a Default text and a Done icon. Callers must call initialize before the
 * dialog is created, because onCreateDialog passes the stored size and columns to the palette.
 * They also register a listener with setOnColorSelectedListener. Palette picks and dark-mode
 * toggles both go through onColorSelected, which updates the pending theme, notifies any target
 * fragment and redraws. Done sends the pending choice to the listener. Every dismissal then sends
 * a cleared choice (false, null) and saves the seek bar position in SharedPref.
 */
package com.ixrofen.theme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.theme.ColorPickerSwatch.OnColorSelectedListener;

public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener{
	private static final String TAG="ColorPickerDialog";
	/**
	 * SharedPref key for the seek bar position. It is read when the dialog is built and written on
	 * dismiss.
	 */
	private static final String PROGRESS_VAL="progress-val";
	protected AlertDialog mAlertDialog;

	protected String mTitle = "Select a Theme";

	protected int mColumns;
	protected int mSize;

	private ColorPickerPalette mPalette; 
	private ProgressBar mProgress;

	protected int mSelectedColor;
	
	protected OnColorSelectedListener mListener;
	
	private SeekBar mSeekBar;
	private LinearLayout mLlSeekBarHolder;
	private TextView mTvPercentage;
	private SwitchCompat mSwDarkMode;
	private boolean mIsDayNightMode;
	private int mProgressVal = 0;
	/**
	 * Set once the user picks a colour or toggles dark mode. Done forwards it to mListener.
	 */
	private boolean mIsColorSelected = false;
	private EditText mEtDirectColorARGB;
	private CustomTheme.ThemeType mThemeType = null;
	private SwitchCompat mSBtnDayNightMode;
	private boolean mIsDarkMode;
	/**
	 * When true, the Default text and the dark-mode switch are hidden.
	 */
	private final boolean mIsWb;

	/**
	 * Fragments recreated by the framework come through this constructor, so that path always has
	 * mIsWb false.
	 */
	public ColorPickerDialog() {
		this(false);
	}

	public ColorPickerDialog(boolean isWb) {
		this.mIsWb = isWb;
	}


	/**
	 * Does nothing until onCreateDialog has found the palette view.
	 */
	private void refreshPalette() {
		if (mPalette != null)
			mPalette.drawPalette(mSelectedColor);
	}

	public void initialize(int selectedColor,boolean isDayNightMode, int columns, int size, String title){
		initialize(selectedColor,isDayNightMode,false,columns,size,title);
	}
	/**
	 * The private setArguments(int, int) only stores fields. Nothing is put into the fragment's
	 * argument Bundle, so these values exist only on this instance.
	 */
	public void initialize(int selectedColor,boolean isDayNightMode, boolean isDarkMode,int columns, int size, String title) {
		this.mIsDayNightMode = isDayNightMode;
		this.mIsDarkMode = isDarkMode;
		setArguments(columns, size);
		this.mTitle=title;	
		setColors(selectedColor);
	}
	
	/**
	 * Called by palette swatches, since this is passed to mPalette.init, and by doDarkModeAction.
	 * themeType must not be null, because getPrimary is dereferenced. Any non-Dark pick turns the
	 * dark switch off. The target fragment is always told isDarkMode is false. The palette is
	 * redrawn only when the primary colour changes.
	 */
	@Override
	public void onColorSelected(boolean isColorSelected,CustomTheme.ThemeType themeType, boolean isDayNightMode,boolean isDarkMode) {
		this.mIsColorSelected=isColorSelected;
		this.mThemeType= themeType;
		if(this.mThemeType != CustomTheme.ThemeType.Dark){
			this.mSwDarkMode.setChecked(false);
			this.mIsDarkMode =false;
		}
		if (getTargetFragment() instanceof OnColorSelectedListener) {
			final OnColorSelectedListener listener = (OnColorSelectedListener) getTargetFragment();
			listener.onColorSelected(isColorSelected,themeType,mIsDayNightMode,false);
		}
		if (themeType.getPrimary() != mSelectedColor) {
			mSelectedColor = themeType.getPrimary();
			mPalette.drawPalette(themeType.getPrimary());
		}
		setProgressColor();
		setSeekBarThumb();
	}
	
	/**
	 * This runs for every dismissal, including after Done. The listener then receives a second
	 * call, with false and a null theme, after the one Done sent.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		CustomTheme.getInstance().setTestingColor(mEtDirectColorARGB.getText().toString());
		if(mListener!=null){
			mListener.onColorSelected(false, null, mIsDayNightMode, mIsDarkMode);
		}
		SharedPref.write(PROGRESS_VAL, mProgressVal);
		super.onDismiss(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.color_picker_dialog, null);
		LinearLayout llDayNightMode = (LinearLayout)view.findViewById(R.id.cpdLlDayNightMode);
		mLlSeekBarHolder = (LinearLayout)view.findViewById(R.id.cpdLlSeekBarParent);
		mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
		mPalette = (ColorPickerPalette) view.findViewById(R.id.color_picker);
		mSBtnDayNightMode = (SwitchCompat)view.findViewById(R.id.cpdScBtnDayNightMode);
		LinearLayout llDarkMode = (LinearLayout)view.findViewById(R.id.cpdLlDarkMode);
		mSwDarkMode = (SwitchCompat)view.findViewById(R.id.cpdSwDarkMode);
		mSeekBar =(SeekBar)view.findViewById(R.id.cpdSbColorSeekBar);
		Button btnDismiss = (Button)view.findViewById(R.id.cpdBtnDismiss);
		mTvPercentage = (TextView)view.findViewById(R.id.cpdTvPercentage);
		mEtDirectColorARGB = (EditText)view.findViewById(R.id.cpdEtArgbColor);
		mSwDarkMode.setTextColor(MainActivity.getColorAppDisplayText());
		mEtDirectColorARGB.setVisibility(View.GONE);
		mEtDirectColorARGB.setText("");
		llDayNightMode.setVisibility(View.GONE);
		// The saved position is restored before the change listener is attached. setProgress
		// therefore does not reach that listener, and the colour and thumb are applied by the
		// explicit calls below.
		mProgressVal = SharedPref.read(PROGRESS_VAL, 0);
		this.mSeekBar.setProgress(mProgressVal);
		setSeekBarVisibility();
		setProgressColor();	 
		setSeekBarThumb();
		
		this.mSBtnDayNightMode.setChecked(mIsDayNightMode);
		this.mSwDarkMode.setChecked(mIsDarkMode);
		
		this.mSBtnDayNightMode.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				mIsDayNightMode = mSBtnDayNightMode.isChecked();
				setSeekBarVisibility();
			}
		});
		this.mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				mProgressVal = progress;
				setProgressColor();
				setSeekBarThumb();
			}
		});
	
		// Closing here still goes through onDismiss, so the cleared callback and the progress save
		// still happen.
		btnDismiss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAlertDialog.isShowing()) {
					mAlertDialog.dismiss();
				}
			}
		});
		// Needs mSize and mColumns from initialize. Without them the palette is built with zero
		// values.
		mPalette.init(mSize, mColumns, this);
		showPaletteView();
		
		final AlertDialog.Builder builder;
		if(CustomTheme.isDarkTheme())
			builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		RelativeLayout rlHeadingHolder = (RelativeLayout)view.findViewById(R.id.cpdRlHeadingHolder);
		TextView tvHeading = (TextView)view.findViewById(R.id.cpdTvHeading);
		TextView tvDefault = (TextView)view.findViewById(R.id.cpdTvDefault);
		ImageView ivDone = (ImageView)view.findViewById(R.id.cpdIvDone);
		tvHeading.setText(mTitle);
		tvHeading.setTextColor(Color.WHITE);
		// One padding value, 15 converted by ScreenInfo.getDPIvalue, is used on all four sides of
		// both the heading and the tick.
		int p = ScreenInfo.getDPIvalue(15);
		tvHeading.setPaddingRelative(p,p,p,p);
		tvHeading.setTypeface(Typeface.DEFAULT_BOLD);
		ivDone.setImageResource(R.drawable.tick_single);
		ivDone.setPaddingRelative(p,p,p,p);
		ivDone.setColorFilter(Color.WHITE);
		builder.setView(view);
		tvDefault.setVisibility(this.mIsWb?View.GONE:View.VISIBLE);
		this.mSwDarkMode.setVisibility(this.mIsWb?View.GONE:View.VISIBLE);
		
		tvDefault.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomTheme.getInstance().setDefaultTheme();
				// Waits 100 ms on the main activity's handler after resetting to the default
				// theme, then triggers its back action.
				MainActivity.getThis().mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MainActivity.getThis().onBackPressed();
					}
				}, 100);
			}
		});
		
		ivDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(mListener!=null)
					mListener.onColorSelected(mIsColorSelected,mThemeType,mIsDayNightMode,mIsDarkMode);
				if (mAlertDialog.isShowing()) {
					mAlertDialog.dismiss();
				}
			}
		});
		// Flips the flag and passes false so that the full selection path runs, not just a sync of
		// the switch.
		mSwDarkMode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mIsDarkMode = !mIsDarkMode;
				doDarkModeAction(false, mIsDarkMode);
			}
		});
		
		if(CustomTheme.isWhiteTheme()){
			rlHeadingHolder.setBackgroundColor(Color.BLACK);
			view.setBackgroundColor(Color.parseColor("#DDDDDD"));
		}else{
			rlHeadingHolder.setBackgroundColor(MainActivity.getColorPrimary());
			view.setBackgroundColor(MainActivity.getColorAppBgLite());
		}
		mAlertDialog = builder.create();
		return mAlertDialog;
	}
	/**
	 * With doNotTouchTick true, only the switch's checked state is synced. Otherwise, entering
	 * dark mode saves the currently stored theme name, or Blue if none is stored, and selects
	 * Dark. Leaving dark mode restores that saved name through valueOf, which throws if the name
	 * matches no ThemeType constant.
	 */
	private void doDarkModeAction(boolean doNotTouchTick, boolean isDarkMode){
		if(doNotTouchTick){
			mSwDarkMode.setChecked(isDarkMode);
		}else{
			mIsColorSelected=true;
			if(isDarkMode){
				SharedPref.write("setting-theme-before-dark-mode", SharedPref.read("setting-theme-type", CustomTheme.ThemeType.Blue.name()));
				this.mThemeType =CustomTheme.ThemeType.Dark;	
				mIsDarkMode=true;
			}else{
				this.mThemeType = CustomTheme.ThemeType.valueOf(SharedPref.read("setting-theme-before-dark-mode", CustomTheme.ThemeType.Blue.name()));
				mIsDarkMode=false;
			}
			
			onColorSelected(this.mIsColorSelected,this.mThemeType,this.mIsDayNightMode,mIsDarkMode);
		}
	}
	/**
	 * Builds a fresh 60 by 60 px square in the current theme's primary accent. It is called after
	 * every progress or theme change so the thumb follows the theme.
	 */
	private void setSeekBarThumb(){
		ShapeDrawable circleDrawable = new ShapeDrawable(new RectShape());
		circleDrawable.getPaint().setColor(CustomTheme.getInstance().getType().getPrimaryAccent());
		circleDrawable.setIntrinsicHeight(60);
		circleDrawable.setIntrinsicWidth(60);
		this.mSeekBar.setThumb(circleDrawable);
	}
	
	private void setProgressColor(){
		// Integer halving comes before scaling: progress 55 gives 27, then a factor of 0.27, so
		// odd values round down.
		float factor = (float)((mProgressVal/2) * 0.01);
		int selectedColor = CustomTheme.getInstance().getBrighterColor(CustomTheme.getInstance().getType().getPrimaryDark(),factor);
		this.mLlSeekBarHolder.setBackgroundColor(selectedColor);
		// The brightened colour is stored as the day/night colour as well as painted behind the
		// seek bar.
		CustomTheme.getInstance().setDayNightColor(selectedColor);
		this.mTvPercentage.setText(Lang.getText("V400", "Percentage : %s",mProgressVal+"%"));
	}
	
	private void setSeekBarVisibility(){
		if(this.mIsDayNightMode){
			this.mTvPercentage.setVisibility(View.VISIBLE);
			this.mLlSeekBarHolder.setVisibility(View.VISIBLE);
		}else{
			this.mTvPercentage.setVisibility(View.GONE);
			this.mLlSeekBarHolder.setVisibility(View.GONE);
		}
	}
	
	private void setArguments(int columns, int size) {
		mColumns = columns;
		mSize = size;
	}

	/**
	 * Redraws only when the colour changes. mSelectedColor starts at 0, so an initial colour of 0
	 * skips the redraw here, and showPaletteView draws it later.
	 */
	private void setColors(int selectedColor) {
		if (mSelectedColor != selectedColor) {
			mSelectedColor = selectedColor;
			refreshPalette();
		}
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mListener = listener;
	}

	/**
	 * Swaps the loading indicator for the palette once both views exist, drawing the palette with
	 * the current selection first.
	 */
	private void showPaletteView() {
		if (mProgress != null && mPalette != null) {
			mProgress.setVisibility(View.GONE);
			refreshPalette();
			mPalette.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false before onCreateDialog has created the AlertDialog.
	 */
	public boolean isShowing(){
		if(this.mAlertDialog!=null){
			return this.mAlertDialog.isShowing();
		}else
			return false;
	}
}
