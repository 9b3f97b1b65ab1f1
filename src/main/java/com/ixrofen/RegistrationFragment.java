/*
 * Runs the phone-number sign-up screen. A progress panel shows while the SDK session starts. Then
 * a form takes a display name, country and mobile number, which are validated, confirmed in a
 * dialog and sent to the SDK as a register or change-number request. After that comes an auth-code
 * step with a resend countdown. Most state is static so that it outlives a recreated view, and
 * static entry points (error setters, setWelcomePage, setAuthorizationTimer) can switch to this
 * fragment and then post runnables that reach the live instance through mThis. onStart picks the
 * panel from the sticky error strings, mUser and the SDK state, and register() is where the
 * button, keyboard, dialog and auto-login paths all converge.
 */
package com.ixrofen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.brivera.android.MOCA_LOGIN_USER;
import com.brivera.android.MOCA_STATE;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon.FragmentType;
import com.ixrofen.AppCommon.LoginInfo;
import com.ixrofen.AppCommon.BriveRaState;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.CountryCode;
import com.ixrofen.apputils.CustomInputFilter;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the click and editor-action listeners itself, so every view given
 * setOnClickListener(this) is routed through the single onClick switch below.
 */
public class RegistrationFragment extends SuperFragment implements OnClickListener, OnEditorActionListener {

	private static final String                 TAG                          = "RegistrationFragment";

	/**
	 * Most recently attached instance, set in onAttach; every static entry point checks it for
	 * null before touching views.
	 */
	private static RegistrationFragment         mThis                        = null;

	/**
	 * Records only the last lifecycle step reached (onCreateView, onStart, onPause).
	 */
	private static String                       mFragmentState               = "";
	/**
	 * Login whose data prefills the form; when non-null, onStart takes the auto-login or
	 * pending-auth path instead of starting a fresh SDK init, and setUnregister clears it.
	 */
	public static LoginInfo                     mUser                        = null;
	/**
	 * setOnSdkConnected always writes this and mIsRegRequired to the same value; onStart also
	 * fills it lazily from the listener's isConnected.
	 */
	private static boolean                      mIsSdkConnected              = false;
	private static boolean                      mIsRegRequired               = false;
	/**
	 * Change-number mode: the form shows Change Number, doRegistration calls changeNumber, and
	 * onStart restores it from the persisted CHANGE_NUMBER preference.
	 */
	private static boolean                      mPrepareForNewNumber         = false;
	/**
	 * Set through setPrepareForDeleteNumber; back press and resetOnSuccessLogin clear it.
	 */
	private static boolean                      mDeleteAccount               = false;
	/**
	 * True once setWelcomePage runs; back then leaves for Contacts and the Skip menu item becomes
	 * visible.
	 */
	private static boolean                      mIsWelcomePage               = false;
	/**
	 * Holds "name(number)" of an account removed by setUnregister, shown in the status line while
	 * no user is loaded; doRegistration empties it.
	 */
	private static String                       mDeletedUser                 = "";

	/**
	 * Number sent by a successful changeNumber, in digits-only country-code form; a non-empty
	 * mNewNumber makes onStart treat a pending registration as ChangeNumber.
	 */
	private static String                       mNewCCode;
	private static String                       mNewNumber;

	/**
	 * Fallback text used by setClientNotSupported when it receives an empty error.
	 */
	public static final String                  ERROR_MSG_CLIENT_NOT_SUPPORTED = "This version is no longer supported. Please download the latest client.";

	private static final String                 ERROR_MSG_LICENCE_EXPIRED    = "License Expired. Contact your administrator.";
	private static final String                 ERROR_MSG_CERT_ERR           = "Certificate error. Contact your administrator.";
	/**
	 * These three messages are checked by onStart in the order certificate, license, client
	 * version; the first non-empty one is shown instead of the form, and validate returns it as
	 * its error.
	 */
	private static String                       mLicenseExpired;
	private static String                       mCertError;
	public static  String                       mClientNotSupported;
	/**
	 * While a web page covers the screen, hideProgressingInfo and setOnSdkConnected leave the form
	 * hidden and the options menu switches to its web-page items.
	 */
	private boolean                             mIsWebViewVisible            = false;

	private LinearLayout                        mLlBody;
	private TextView                            mTvInfo1;

	/**
	 * fundamental session initial is going on
	 */
	private LinearLayout                        mLlProgressBar;
	private TextView                            mTvProgressMsg;
	private ProgressBar                         mPbConnecting;
	private TextView                            mTvStatus;
	private Button                              mBtnInitAgain;

	/**
	 * Set when the user presses OK in the number confirmation dialog, after which register() goes
	 * straight to doRegistration instead of asking again.
	 */
	private boolean                             mIsVerified                  = false;

	private RelativeLayout                      mRlWelcomePage;
	private WebView                             mWvWelcomePage;
	private Button                              mBtnWelcomePage;

	private Spinner                             mSpGwType;


	/* inputs */
	private EditText                            mEtDisplayName;
	private EditText                            mEtCountryCode;
	private EditText                            mEtMobileNumber;
	private TextView                            mTvWrongNumber;
	private TextView                            mTvCountry;
	private LinearLayout                        mLlCountry;

	private RelativeLayout                      mRlAuthCode;
	private EditText                            mEtAuthCode;
	private TextView                            mTvAuthCodeTimer;

	private ProgressBar                         mPbRegistering;

	/* buttons */
	private Button                              mBtnRegister;
	private Button                              mBtnResend;

	/**
	 * The country code may be held with or without a leading "+": setCountryCode strips it, while
	 * validate, doRegistration and the watcher store the "+" form. Readers therefore normalise
	 * with startsWith or replace before using it.
	 */
	public static String                        mCountryCode;
	public static String                        mCountryName;

	/**
	 * Typed name and number saved just before switching to the country picker, so onStart can put
	 * them back when the form returns.
	 */
	private static String                       mDisplayName;
	private static String                       mMobileNumber;

	/**
	 * Country list dialog; showCountries(false) dismisses it and sets it to null.
	 */
	private Dialog                              mCountryDialog               = null;


	// Number pattern declarations
	private final String                        NUMBER_PATTERNS              = "^[0-9].*$";

	/**
	 * Registered-users list dialog, dismissed and dropped in onPause.
	 */
	private Dialog                              mDialog;

	/**
	 * The fragment type set here also supplies the ordinal that every ToastMgr.add call in this
	 * class passes.
	 */
	public RegistrationFragment() {
		super();
		this.mFragmentType = FragmentType.Registration;
	}

	/**
	 * entry point
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    mFragmentState = "onCreateView";
		// Every view reference below is fetched from this layout once per view creation; onStart
		// and later methods assume they are non-null.
		View view = inflater.inflate(R.layout.registration_fragment, container, false);
		LinearLayout llRoot = (LinearLayout) view.findViewById(R.id.regfLlRoot);

		mRlWelcomePage = (RelativeLayout) view.findViewById(R.id.regfRlWelcomePage);
		mWvWelcomePage = (WebView) view.findViewById(R.id.regfWvWelcomePage);
		// JavaScript is enabled for the welcome and terms pages; MyWebViewClient sends mailto
		// links to another app and hands SSL errors to AppUtils.
		mWvWelcomePage.getSettings().setJavaScriptEnabled(true);
		mWvWelcomePage.setWebViewClient(new MyWebViewClient());

		mBtnWelcomePage = (Button) view.findViewById(R.id.regfBtnWelcomePage);
		mLlProgressBar = (LinearLayout) view.findViewById(R.id.regfLlProgressBar);
		mTvProgressMsg = (TextView) view.findViewById(R.id.regfTvProgressMsg);
		mPbConnecting = (ProgressBar) view.findViewById(R.id.regfProgressBar);
		mBtnInitAgain = (Button) view.findViewById(R.id.regfBtnInit);
		mTvInfo1 = (TextView) view.findViewById(R.id.regfTvInfo1);

		mLlBody = (LinearLayout) view.findViewById(R.id.regfLlBody);
		LinearLayout llInputsHolder = (LinearLayout) view.findViewById(R.id.regfLlInputsHolder);
		RelativeLayout rlGwHolder = (RelativeLayout) view.findViewById(R.id.regfRlGwHolder);
		mSpGwType = (Spinner) view.findViewById(R.id.regfSpGwType);
		Button btnGwChange = (Button) view.findViewById(R.id.regfBtnGwChange);

		mEtDisplayName = (EditText) view.findViewById(R.id.regfEtDisplayName);
		mLlCountry = (LinearLayout) view.findViewById(R.id.regfLlCountry);
		mTvCountry = (TextView) view.findViewById(R.id.regfTvCountry);
		mEtCountryCode = (EditText) view.findViewById(R.id.regfEtCountryCode);
		mEtMobileNumber = (EditText) view.findViewById(R.id.regfEtMobileNumber);
		mTvWrongNumber = (TextView) view.findViewById(R.id.regfTvWrongNumber);

		mRlAuthCode = (RelativeLayout) view.findViewById(R.id.regfRlAuthCode);
		mEtAuthCode = (EditText) view.findViewById(R.id.regfEtAuthCode);
		mTvAuthCodeTimer = (TextView) view.findViewById(R.id.regfTvAuthCodeTimer);
		mPbRegistering = (ProgressBar) view.findViewById(R.id.regfPbRegistering);

		mTvStatus = (TextView) view.findViewById(R.id.regfTvStatus);
		mTvStatus.setTextColor(MainActivity.getColorAppDisplaySubText());

		TextView tvTnC = (TextView) view.findViewById(R.id.regfTvTermsAndConditions);
		mBtnRegister = (Button) view.findViewById(R.id.regfBtnRegister);

		mBtnResend = (Button) view.findViewById(R.id.regfBtnResendAuthCode);

		// Single-line fields turn Enter into an editor action or key event that the listeners
		// below use to submit, instead of a new line.
		mEtDisplayName.setSingleLine();
		mEtMobileNumber.setSingleLine();
		mEtAuthCode.setSingleLine();

		/**
		 * input filters limiting length and allowed chars
		 */
		mEtDisplayName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64),
		        new CustomInputFilter("_-. ", true, true) });
		// Caps the number at 16 characters as it is typed; validate later narrows it to 7 to 15
		// digits.
		mEtMobileNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16),
		        new CustomInputFilter(false, true) });

		mTvProgressMsg.setText("Connecting you to the " + MainActivity.getAppName() + " Network");
		mTvStatus.setText("");
		
		// The auth-code row, resend button, retry button and Wrong Number link start hidden;
		// setAuthRequired, setAuthTimer and onInitStatus make them visible when needed.
		mTvWrongNumber.setVisibility(View.GONE);
		mRlAuthCode.setVisibility(View.GONE);
		mBtnResend.setVisibility(View.GONE);
		mBtnInitAgain.setVisibility(View.GONE);

		mBtnInitAgain.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		mBtnResend.setOnClickListener(this);
		mTvCountry.setOnClickListener(this);
		mLlCountry.setOnClickListener(this);
		tvTnC.setOnClickListener(this);
		tvTnC.setPaintFlags(tvTnC.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		// The gateway selector row is kept hidden in this flow.
		rlGwHolder.setVisibility(View.GONE);
		mTvWrongNumber.setText(Lang.getText("", "Wrong Number?"));
		mTvWrongNumber.setOnClickListener(this);
		mTvWrongNumber.setPaintFlags(mTvWrongNumber.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		mTvWrongNumber.setTextColor(MainActivity.getColorPrimary());

		
		// The keyboard's Send action and a hardware Enter both call register() directly, so unlike
		// the Register button they do not pass the two-second click guard in onClick.
		mEtMobileNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mEtMobileNumber.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
		mEtMobileNumber.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					register();
					return true;
				}
				return false;
			}
		});
		mEtMobileNumber.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the ACTION_DOWN of Enter is consumed, so the matching key-up does not
				// submit a second time.
				switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						register();
						return true;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		// The auth-code field gets the same submit wiring as the number field; register() sees
		// mIsAuthRequired and routes the code to doAuthentication.
		mEtAuthCode.setHint(Lang.getText("", "Enter OTP"));
		mEtAuthCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mEtAuthCode.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
		mEtAuthCode.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					register();
					return true;
				}
				return false;
			}
		});
		mEtAuthCode.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (event.getAction()) {
				case KeyEvent.ACTION_DOWN:
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						register();
						return true;
					}
					break;
				default:
					break;
				}
				return false;
			}
		});

		llRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
		llInputsHolder.setBackgroundColor(MainActivity.getColorAppBg());
		mRlWelcomePage.setBackgroundColor(MainActivity.getColorAppBg());

		// The device's country is used only when neither static value is set, so a country already
		// chosen in the picker survives view recreation.
		if(TextUtils.isEmpty(mCountryCode) && TextUtils.isEmpty(mCountryName)) {
			String cCode = AppUtils.getUserCountry(getActivity());
			setCountryCode(cCode);
		}

		mTvInfo1.setBackgroundColor(MainActivity.getColorAppBg());
		mTvInfo1.setText(Lang.getText("", "All %s sessions including messages, calls and conferences are secured with end-to-end encryption", MainActivity.getAppName()));

		return view;
	}

    /**
     * Expects a "+"-prefixed code. For example, "+91" stores mCountryCode "91" and then sets
     * mCountryName from the entry at the same index in COUNTRY_NAMES whose COUNTRY_CODES value
     * equals "+91", ignoring case. With no match, the code is still stored but the name is left as
     * it was; an empty argument changes nothing.
     */
    private void setCountryCode(String countryCode) {
        if(!TextUtils.isEmpty(countryCode)) {
            // Drops the first character on the assumption that it is "+"; setLoginInfo adds one
            // before calling when it is missing.
            mCountryCode = countryCode.substring(1);
            for(int i = 0; i < CountryCode.COUNTRY_CODES.length; i++) {

                if(CountryCode.COUNTRY_CODES[i].equalsIgnoreCase(countryCode)) {
                    mCountryName = CountryCode.COUNTRY_NAMES[i];
                    return;
                }
            }
        }
	}

	/**
	 * Passing false dismisses and forgets the list; passing true lists every country as
	 * "Name(+code)" in the same index order as the two CountryCode arrays.
	 */
	private void showCountries(boolean show) {
		if(!show) {
			if(mCountryDialog != null) {
				if(mCountryDialog.isShowing()) {
					mCountryDialog.dismiss();
				}
				mCountryDialog = null;
			}
			return;
		}

		ArrayList<String> countries = new ArrayList<String>();

		for(int i = 0; i < CountryCode.COUNTRY_CODES.length; i++) {

			countries.add(CountryCode.COUNTRY_NAMES[i]+"("+ CountryCode.COUNTRY_CODES[i]+")");
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), (CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.getThis(), android.R.layout.simple_list_item_1, countries);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				CountryCode.COUNTRY_CODES[which].trim().replace(" ", "");
			}
		});
		mCountryDialog = builder.create();
		mCountryDialog.show();

		CustomTheme.getInstance().setDialogBackground(mCountryDialog.getWindow());
	}

	/**
	 * Accepts either a LoginInfo, which becomes mUser, or a picker item, which replaces the chosen
	 * country; any other type is ignored.
	 */
	public void setInitValues(Object info) {
		if (info instanceof LoginInfo) {
			mUser = (LoginInfo) info;
		} else if(info instanceof CountryCodePickerAdapter.CountryCodeItem) {
			CountryCodePickerAdapter.CountryCodeItem item = (CountryCodePickerAdapter.CountryCodeItem) info;
			mCountryName = item.countryName;
			mCountryCode = item.countryCode;
			if(mCountryCode != null) {
				// Spaces are removed so the code can be matched against COUNTRY_CODES and pass
				// validate's digits-only check.
				mCountryCode = mCountryCode.replaceAll(" ", "");
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		// Publishes this instance for the static entry points before the base attach runs.
		setThis(this);
		super.onAttach(context);
	}

	@Override
	public void onStart() {
		super.onStart();
		mFragmentState = "onStart";
		MOCA_STATE state = Moca.instance().getMocaState();

		// Forces a numeric keyboard for the auth code, matching doAuthentication's digits-only
		// rule.
		mEtAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);

		// Resets the screen to show the form, with no progress panel and no web page, before the
		// branches below decide what to display.
		hideProgressingInfo();
		mRlWelcomePage.setVisibility(View.GONE);
		// A sticky error takes priority: the title is reset, the error is shown again, and onStart
		// returns before the form or the watcher are refreshed.
		if (!TextUtils.isEmpty(mCertError)) {
			MainActivity.getThis().setActionBarTitle(MainActivity.getAppName(), null);
			setCertError();
			return;
		}
		if (!TextUtils.isEmpty(mLicenseExpired)) {
			MainActivity.getThis().setActionBarTitle(MainActivity.getAppName(), null);
			setLicenseExpired();
			return;
		}
		if (!TextUtils.isEmpty(mClientNotSupported)) {
			MainActivity.getThis().setActionBarTitle(MainActivity.getAppName(), null);
			setClientNotSupported(mClientNotSupported);
			return;
		}
		
		// Picks up the listener's connection state if this screen has not yet learnt it.
		if(!mIsSdkConnected) {
			if(OnBriveRaListener.getThis() != null) {
				mIsSdkConnected = OnBriveRaListener.getThis().isConnected();
			}
		}

		// Restores change-number mode from the preference that doRegistration writes, so the mode
		// survives a process restart.
		if(!mPrepareForNewNumber) {
			mPrepareForNewNumber = SharedPref.read("CHANGE_NUMBER", false);
		}

		// With a known user the form is enabled at once. If the SDK is waiting for a code, the
		// auth step is shown for RequiredAuthCode or ChangeNumber; otherwise the user is
		// auto-logged in.
		if (mUser != null) {
			setOnSdkConnected(true, 1);
			if (state == MOCA_STATE.MOCA_STATE_REGISTER_PENDING) {
				setLoginInfo(mUser.ccode, mUser.mobileNoWithoutCCode(), mUser.displayName);
				// A remembered new number means the pending registration is a number change, so
				// the listener state is overridden before the switch below.
				if(!TextUtils.isEmpty(mNewNumber)) {
					OnBriveRaListener.mSdkState = BriveRaState.ChangeNumber;
				}
				switch (OnBriveRaListener.mSdkState) {
				case RequiredAuthCode:
				case ChangeNumber:
					setAuthRequired(OnBriveRaListener.mSdkState, OnBriveRaListener.mSdkCbRegError);
					break;

				default:
					break;
				}
			} else {
				if(mPrepareForNewNumber) {
					MainActivity.getThis().setActionBarTitle(true, "Change number", "Registered phone number - " + mUser.mobileNo);
				}
				// A delay of 100 makes doAutoLogin call register() after 100 ms; -1 only prefills
				// the form, leaving the number field empty for the user to type a new one.
				doAutoLogin(mUser, (mPrepareForNewNumber ? -1 :  100));
			}
		} else {
			MainActivity.getThis().setActionBarTitle(MainActivity.getAppName(), null);
			// Without a user, SDK init runs 10 ms later (as a restart when the listener reports
			// LoggedIn) unless the SDK is already waiting for registration.
			if (state != MOCA_STATE.MOCA_STATE_REGISTER_PENDING) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doMcInit(OnBriveRaListener.mSdkState == BriveRaState.LoggedIn);
					}
				}, 10);
				setOnSdkConnected(mIsRegRequired, -1);
			} else if (mDeleteAccount && state == MOCA_STATE.MOCA_STATE_IDLING) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doMcInit(true);
					}
				}, 10);
			} else if (mIsSdkConnected) {
				setOnSdkConnected(true, -1);
			}
		}

		// The code field holds digits only, so a stored "+91" is shown as "91".
		if(!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mCountryName)) {
			mTvCountry.setText(mCountryName);
			mEtCountryCode.setText(mCountryCode.startsWith("+") ? mCountryCode.substring(1) : mCountryCode);
		} else if(!mPrepareForNewNumber){
			mTvCountry.setText(Lang.getText("", "Choose a country"));
		}
		// Puts back the typed values saved when the country picker was opened.
		if(!TextUtils.isEmpty(mDisplayName) || !TextUtils.isEmpty(mMobileNumber)) {
			mEtDisplayName.setText(mDisplayName);
			mEtMobileNumber.setText(mMobileNumber);
		}
		// The field is disabled so the country changes only through the picker, but the watcher
		// still runs whenever code calls setText on it, as setLoginInfo and setProgress do.
		mEtCountryCode.addTextChangedListener(watcher);
		mEtCountryCode.setEnabled(false);
	}

	public void updateVersionInfo() {

		StringBuilder sb = new StringBuilder();
		sb.append("2.2.45211111");
	}

	/**
	 * Hides the retry button, then starts SDK init through MainActivity; the second argument tells
	 * it whether no user is loaded.
	 */
	private void doMcInit(boolean isRestart) {
		mBtnInitAgain.setVisibility(View.GONE);
		onInitStatus(MainActivity.getThis().doMcInit(isRestart, mUser == null), false, null);
	}

	public void onInitStatus(MOCA_STATUS_CODE status, boolean checkSdk, MOCA_LOGIN_USER user) {

		// Retry is shown unless a case below clears this flag or returns first.
		boolean showInitAgain = true;
		switch (status) {
		case MOCA_STATUS_OK:
			showInitAgain = false;
			// When asked to check the SDK and the listener is not connected, the form is shown
			// with Register disabled and the method returns without touching the spinner or retry
			// button.
			if (checkSdk) {
				if (!mIsSdkConnected) {
					if (OnBriveRaListener.getThis() != null && !OnBriveRaListener.getThis().isConnected()) {
						hideProgressingInfo();
						mBtnRegister.setEnabled(false);
						// The previous user's name and number go in as hints, not text, so the
						// fields stay empty for input while still showing the old account.
						if (!SharedPref.isFirstLogin() && user != null && !TextUtils.isEmpty(user.mobileNo)) {
							try {
								mEtDisplayName.setHint(""+ user.displayName);
								mEtMobileNumber.setHint(""+ user.mobileNo);
								mEtDisplayName.clearFocus();
								mEtMobileNumber.clearFocus();
								mTvStatus.requestFocus();
							} catch (Exception e) {
							}
						}
						return;
					}
				}
			}
			break;

		// Not activated: the message is shown and no retry is offered.
		case MOCA_STATUS_NOT_ACTIVATED:
			mTvStatus.setText(Lang.getText("V409", "Not Activated"));
			hideProgressingInfo();
			showInitAgain = false;
			break;

		case MOCA_STATUS_OPERATION_FAILED:
			hideProgressingInfo();
			break;
		// Unlock failure returns before the retry and spinner block, so their visibility stays as
		// it was.
		case MOCA_STATUS_NOT_UNLOCKED:
			mTvStatus.setText(Lang.getText("","SDK unlock failed"));
			hideProgressingInfo();
			return;
		// Any other status shows the unreachable-server text, and retry is offered below.
		default:
			mTvProgressMsg.setText(Lang.getText("W76", "Server not reachable"));
			break;
		}

		// MOCA_STATUS_OK and NOT_ACTIVATED keep the spinner with no retry; OPERATION_FAILED and
		// the default case show retry instead.
		if (showInitAgain) {
				mPbConnecting.setVisibility(View.GONE);
				mBtnInitAgain.setVisibility(View.VISIBLE);
		} else {
				mPbConnecting.setVisibility(View.VISIBLE);
				mBtnInitAgain.setVisibility(View.GONE);
		}
	}

	public void setProgress(boolean infoClickable, String msg) {

		// setProgress is called with sticky errors and general messages after
		// setOnSdkConnected(false, 0) has already disabled Register.
		hideProgressingInfo();

		// In client-not-supported mode the message becomes a bold, blue, underlined link that
		// opens the store, and every identity input is locked.
		if(!TextUtils.isEmpty(mClientNotSupported)) {
			msg = "<b>"+ msg +"</b>";
			mTvStatus.setText(Html.fromHtml(msg));
			mTvStatus.setTextColor(Color.BLUE);
			mTvStatus.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
			mTvStatus.setTextAppearance(R.style.FontLarge);

			((LinearLayout.LayoutParams) mTvStatus.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
			mTvStatus.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			mTvStatus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppUtils.gotoPlayStore(MainActivity.getThis());
				}
			});

			mTvCountry.setEnabled(false);
			mLlCountry.setEnabled(false);

			mEtDisplayName.setEnabled(false);
			mEtCountryCode.setEnabled(false);
			mEtMobileNumber.setEnabled(false);

			// With no user loaded, the locked form is filled from MainActivity.mLoginInfo,
			// preferring the stored country when a name is known.
			if(isEmptyUser()) {
				mEtDisplayName.setText(MainActivity.mLoginInfo.displayName);
				mEtMobileNumber.setText(MainActivity.mLoginInfo.mobileNoWithoutCCode());

				if(!TextUtils.isEmpty(mCountryName)) {
					mTvCountry.setText(mCountryName);
					mEtCountryCode.setText(mCountryCode.replace("+", ""));
				} else {
					mEtCountryCode.setText(MainActivity.mLoginInfo.ccode);
				}
			}
		} else {

			mTvStatus.setText(msg);
			mTvStatus.setLinkTextColor(null);
			mTvStatus.setOnClickListener(null);
		}
		// A clickable state hides the whole progress panel and offers retry; otherwise only the
		// spinner and retry are hidden.
		if (infoClickable) {
			mLlProgressBar.setVisibility(View.GONE);
			mBtnInitAgain.setVisibility(View.VISIBLE);
		} else {
			mPbConnecting.setVisibility(View.GONE);
			mBtnInitAgain.setVisibility(View.GONE);
		}
		mTvProgressMsg.setText(msg);
	}

	public void setMsg(String msg) {
		// Red error that clears itself after three seconds; it also re-enables Register and hides
		// the spinner so the user can try again.
		mTvStatus.setVisibility(View.VISIBLE);
		mTvStatus.setTextColor(Color.RED);
		mTvStatus.setText(msg);
		// Cancelling the earlier hide first means each new message gets the full three seconds
		// instead of being cleared by an older timer.
		mHandler.removeCallbacks(mHideStatusInfo);
		mHandler.postDelayed(mHideStatusInfo, 3000);
		mBtnRegister.setEnabled(true);
		mPbRegistering.setVisibility(View.GONE);
	}

	private void hideProgressingInfo() {
		// While a web page is visible nothing is changed, so the page stays on top.
		if(!mIsWebViewVisible) {
			mLlProgressBar.setVisibility(View.GONE);
			mPbConnecting.setVisibility(View.GONE);
			mPbRegistering.setVisibility(View.GONE);
			mTvInfo1.setVisibility(View.VISIBLE);
			mLlBody.setVisibility(View.VISIBLE);
		}
	}

	public void setOnSdkConnected(boolean isRegRequired, int loginFromServer) {
		// Uses the stored mUser as the source for prefilling.
		setOnSdkConnected(isRegRequired, loginFromServer, mUser);
	}

	private boolean isEmptyUser() {
		// A user object whose mobile number is empty counts as no user.
		if(mUser == null) return true;

		return TextUtils.isEmpty(mUser.mobileNo);
	}

	public void setOnSdkConnected(boolean isRegRequired, int loginFromServer, LoginInfo info) {
		// Both flags take the argument, so for example setOnSdkConnected(false, 0) from the error
		// setters disables Register and shows the form through hideProgressingInfo. The
		// loginFromServer argument is not read here.
		mIsSdkConnected = isRegRequired;
		mIsRegRequired = mIsSdkConnected;
		mPbRegistering.setVisibility(View.GONE);
		mBtnRegister.setEnabled(mIsRegRequired);
		if (mIsRegRequired) {
			// Only fills an empty user, so a loaded login is never replaced by the argument.
			if(isEmptyUser() && info != null) {
				mUser = new LoginInfo(info);
				setLoginInfo(mUser.ccode, mUser.mobileNoWithoutCCode(), mUser.displayName);
			}
			if(!mIsWebViewVisible) {
				mLlProgressBar.setVisibility(View.GONE);
				mTvInfo1.setVisibility(View.VISIBLE);
				mLlBody.setVisibility(View.VISIBLE);
			}
			// Shows which account was deleted until a new user is loaded.
			if (isEmptyUser() && !TextUtils.isEmpty(mDeletedUser)) {
				mTvStatus.setVisibility(View.VISIBLE);
				mTvStatus.setText(mDeletedUser + " account has been deleted");
			}
		} else {
			mLlProgressBar.setVisibility(View.GONE);
			mTvInfo1.setVisibility(View.GONE);
			hideProgressingInfo();
		}

		// Any non-empty status text is replaced by the connected notice, which hides after three
		// seconds; an empty status stays empty.
		if(mIsSdkConnected && mTvStatus.getText().length() != 0) {
			mTvStatus.setTextColor(MainActivity.getColorAppDisplaySubText());
			mTvStatus.setText(Lang.getText("V411", "Network connected.."));
			mHandler.removeCallbacks(mHideStatusInfo);
			mHandler.postDelayed(mHideStatusInfo, 3000);
		}
	}
	public void setLoginInfo(String ccode, String mobileNo, String displayName) {
		mEtDisplayName.setText(displayName);
		// A missing code falls back to the device's country.
		if(TextUtils.isEmpty(ccode)) {
			ccode = AppUtils.getUserCountry(getActivity());
		}
		// The code passed in is applied only when no country is chosen yet, so a picker choice
		// wins; the "+" is added because setCountryCode expects it.
		if(TextUtils.isEmpty(mCountryName) && TextUtils.isEmpty(mCountryCode)) {
			setCountryCode((ccode.startsWith("+") ? ccode : "+"+ ccode));
		}
		mTvCountry.setText(mCountryName);
		mEtCountryCode.setText(mCountryCode.replace("+", ""));

		// Change-number mode locks the name, shows the old number as a hint and clears the field;
		// the normal mode makes the form editable and labels the button Register.
		if(mPrepareForNewNumber) {
			mEtDisplayName.setEnabled(false);
			mEtMobileNumber.setHint(mobileNo);
			mEtMobileNumber.setText("");
			mBtnRegister.setText(Lang.getText("V40", "Change Number"));
		} else {
			mEtCountryCode.setEnabled(true);
			mEtDisplayName.setEnabled(true);
			mEtMobileNumber.setText(mobileNo);
			mBtnRegister.setText(Lang.getText("V8", "Register"));
		}
	}

	/**
	 * Last state passed to setAuthRequired; doAuthentication uses it to choose authorizeNewNumber
	 * or authorize.
	 */
	private BriveRaState mUiState   = BriveRaState.None;

	public void setAuthRequired(BriveRaState state, String regErr) {
		// Resets the button, spinner and link first, so each call starts from the same base before
		// the switch.
		mUiState = state;

		mBtnRegister.setEnabled(true);
		mPbRegistering.setVisibility(View.GONE);
		mTvWrongNumber.setVisibility(View.GONE);

		switch(mUiState) {
			// RequiredAuthCode falls through into ChangeNumber: both require a code, but only
			// RequiredAuthCode shows the Wrong Number link.
			case RequiredAuthCode:
				mTvWrongNumber.setVisibility(View.VISIBLE);
			case ChangeNumber:
				mIsAuthRequired = true;
				break;

			default:
				mIsAuthRequired = false;
				break;
		}

		mEtDisplayName.setEnabled(!mIsAuthRequired);
		mEtCountryCode.setEnabled(!mIsAuthRequired);
		mEtMobileNumber.setEnabled(!mIsAuthRequired);
		mTvCountry.setEnabled(!mIsAuthRequired);
		mLlCountry.setEnabled(!mIsAuthRequired);

		if (mIsAuthRequired) {
			mTvStatus.setVisibility(View.VISIBLE);
			mTvStatus.setTextColor(MainActivity.getColorAppDisplaySubText());
			// "fail" shows an invalid-code message that hides after three seconds; a text
			// containing "Error:" is shown in red and stays; anything else shows the SMS
			// instruction, worded for a number change when needed.
			if (regErr != null && regErr.equals("fail")) {
				mTvStatus.setTextColor(Color.RED);
				mTvStatus.setText(Lang.getText("W158", "Please enter valid authorization code"));
				mHandler.removeCallbacks(mHideStatusInfo);
				mHandler.postDelayed(mHideStatusInfo, 3000);
			} else if (regErr != null && regErr.contains("Error:")) {
				mTvStatus.setTextColor(Color.RED);
				mTvStatus.setText(regErr);
			} else {
				if(mUiState == BriveRaState.ChangeNumber) {
					mTvStatus.setText(Lang.getText("V410", "Change number, Please enter authorization code which has been sent to your SMS."));
				} else {
					mTvStatus.setText(Lang.getText("", "Please enter authorization code which has been sent to your SMS."));
				}
			}


			mRlAuthCode.setVisibility(View.VISIBLE);
			mBtnResend.setVisibility(View.VISIBLE);
			// For example, a countdown that began 20 minutes ago gives 1200 s, which is more than
			// 900, so the timer text is cleared; with no countdown (start -1) the elapsed time is
			// also far above the limit.
			long elapsedSec = (System.currentTimeMillis() - mOrgAuthTimeStartAt) / 1000;
			if(elapsedSec > RESEND_AUTH_CODE_IN_SEC) {
				mTvAuthCodeTimer.setText("");
			}
			mBtnRegister.setText(Lang.getText("V10", "Authenticate"));

			// Restarts the countdown display after the screen is rebuilt, using the original start
			// time rather than now.
			if(!TextUtils.isEmpty(mOrgAuthTimeState) && mOrgAuthTimeState.equals("start")) {
				setAuthorizationTimer(mOrgAuthTimeState, mOrgAuthTimeStartAt);
			}
		} else {
			mTvWrongNumber.setVisibility(View.GONE);
			mRlAuthCode.setVisibility(View.GONE);
			mBtnResend.setVisibility(View.GONE);
			mBtnRegister.setText(Lang.getText("V8", "Register"));
		}
	}

	private void setAuthTimer(boolean start) {
		// Removing pending ticks first keeps at most one tick chain running, whichever argument is
		// passed.
		mHandler.removeCallbacks(mAuthTimer);
		if(start) {
			mTvWrongNumber.setVisibility(View.VISIBLE);
			mTvAuthCodeTimer.setVisibility(View.VISIBLE);
			mTvAuthCodeTimer.setTextColor(Color.RED);
			mHandler.post(mAuthTimer);
			mBtnResend.setEnabled(false);
		} else {
			mTvAuthCodeTimer.setVisibility(View.GONE);

		}
	}

	/**
	 * Success restarts the countdown from mOrgAuthTimeStartAt, as last set by
	 * setAuthorizationTimer, not from the current time.
	 */
	public void setResent(boolean success, String msgOnFail) {
		setAuthTimer(false);

		if (success) {
			// Resend stays disabled until mAuthTimer sees the 15 minutes have passed.
			setAuthTimer(true);
		} else {
			mBtnResend.setEnabled(true);
			if (msgOnFail != null && msgOnFail.contains("Error:")) {
				mTvStatus.setTextColor(Color.RED);
				mTvStatus.setText(msgOnFail);
			}
		}
	}

	private void clearValues() {
		// Empties the saved typed values and the country, so register() refuses to proceed until a
		// valid country is chosen again.
		mDisplayName = "";
		mMobileNumber = "";
		mCountryCode = "";
		mCountryName = "";
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The retry button reinitialises the SDK as a restart.
		case R.id.regfBtnInit:
			doMcInit(true);
			break;
		case R.id.regfTvCountry:
		case R.id.regfLlCountry:
			// The picker receives the current code in "+" form, or an empty string when the code
			// or name is missing.
			String ccode = "";
			if(!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mCountryName)) {
				ccode = (mCountryCode.startsWith("+") ? mCountryCode : "+"+ mCountryCode);
			}
			AppUtils.hideKeyboard();
			MainActivity.getThis().switchFragment(FragmentType.CountryCodePicker, ccode);

			// Saved after switching so onStart can put them back when the form returns.
			mDisplayName = mEtDisplayName.getText().toString();
			mMobileNumber = mEtMobileNumber.getText().toString();
			break;
		case R.id.regfBtnRegister:
			// For example, clicks at 1000 ms and 2500 ms are 1500 ms apart, so the second only
			// raises a toast; the initial -1 lets the first click through.
			if (System.currentTimeMillis() - mLastOnClickRegBtn < 2000) { // ignore clicks within 2 sec
				ToastMgr.add("Register", mFragmentType.ordinal());
				break;
			}
			// The guard starts from the accepted click, so ignored clicks do not extend it.
			mLastOnClickRegBtn = System.currentTimeMillis();
			register();
			break;

		case R.id.regfBtnResendAuthCode:
			// A successful resend request disables the button and clears the status; setResent
			// later restarts or re-enables it.
			if (Moca.instance().resendAuthCode() == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
				mBtnResend.setEnabled(false);
				mTvStatus.setText("");
			} else {
				ToastMgr.add(Lang.getText("W106", "Try again later"), mFragmentType.ordinal());
			}
			break;

		// Closes the welcome page and restarts SDK init.
		case R.id.regfBtnWelcomePage:
			mRlWelcomePage.setVisibility(View.GONE);
			doMcInit(true);
			hideProgressingInfo();
			break;

		case R.id.regfTvTermsAndConditions:
			loadWebView(DomainConfig.getTermsAndConditionsUrl());
			break;

		case R.id.regfTvWrongNumber:
			showCancelRegConfirmDialog();
			break;
		}
	}

	private void register() {
		// Every route through register needs a country code in the field and both a stored code
		// and name.
		if (TextUtils.isEmpty(mEtCountryCode.getText().toString()) || TextUtils.isEmpty(mCountryCode)
				|| TextUtils.isEmpty(mCountryName)) {
			ToastMgr.add(Lang.getText("", "Please choose country"), mFragmentType.ordinal());
			return;
		}
		// In the auth step an empty code is rejected before the button is disabled.
		if (mIsAuthRequired && TextUtils.isEmpty(mEtAuthCode.getText().toString())) {
			ToastMgr.add(Lang.getText("W198", "Authentication code is required"), mFragmentType.ordinal());
			return;
		}
		mTvStatus.setText("");
		// Register stays disabled with the spinner until a result arrives, setMsg runs, or the
		// confirmation dialog's EDIT resets it.
		mBtnRegister.setEnabled(false);
		mPbRegistering.setVisibility(View.VISIBLE);
		String err;
		// Three routes: an auth code is checked; an unconfirmed number is validated and then
		// confirmed in a dialog whose OK sets mIsVerified and calls register again; a confirmed
		// number is registered.
		if (mIsAuthRequired) {
			err = doAuthentication();
		} else if (!mIsVerified) {
			err = validate();
			if (TextUtils.isEmpty(err)) {
				// ask the user to confirm the number before registering
				showNumberConfirmDialog();
			}
		} else {
			err = doRegistration();
		}
		// Any error message is both toasted and shown through setMsg, which re-enables Register.
		if (!TextUtils.isEmpty(err)) {
			ToastMgr.add(err, mFragmentType.ordinal());
			setMsg(err);
		} else {
			AppUtils.hideKeyboard();
		}
	}


	/** Registration **/

	private String validate() {

		// Checks stop at the first failure and return its message; null means the input is valid.
		if(!TextUtils.isEmpty(mCertError)) {
			return mCertError;
		}
		if(!TextUtils.isEmpty(mClientNotSupported)) {
		    return mClientNotSupported;
        }

		// A status text mentioning multi-login blocks registration and is returned as the error.
		String msg = mTvStatus.getText().toString();

		if (msg.toLowerCase().contains("multi-login")) {
			return msg;
		}

		// Leading digits are stripped from the name. For example, "42Bob" becomes "Bob", while
		// "123" becomes empty and fails the required-name check below.
		String displayName = mEtDisplayName.getText().toString();
		if (displayName.matches(NUMBER_PATTERNS)) {
			displayName = displayName.replaceFirst("^[0-9]*", "");
			mEtDisplayName.setText(displayName);
		}

        // Leaves mCountryCode in "+" form as a lasting side effect, which the +91 check below
        // depends on.
        if(!mCountryCode.startsWith("+")) {
            mCountryCode = "+"+mCountryCode;
        }

		String ccode = mCountryCode;
		String phone = mEtMobileNumber.getText().toString();

		// The code may be at most 5 characters including "+", so "+1234" passes and "+12345"
		// fails; the number must be 7 to 15 digits.
		if (TextUtils.isEmpty(displayName) || displayName.trim().length() == 0) {
			return "Display name is required";
		} else if (TextUtils.isEmpty(ccode) || ccode.trim().length() == 0 || ccode.equalsIgnoreCase("code")) {
			return "Country code is required";
		} else if (ccode.length() > 5) {
			return "Required valid country code";
		} else if (!Pattern.matches("[0-9]+", ccode.replace("+",""))) {
			return "Required valid country code. Special chars are not allowed.";
		} else if (TextUtils.isEmpty(phone) || phone.trim().length() == 0) {
			return "Phone number is required";
		} else if (!Pattern.matches("[0-9]+", phone)) {
			return "Required valid phone number. Special chars are not allowed.";
		} else if (phone.length() <= 6 || phone.length() > 15) {
			return "Required valid phone number";
		}

		// For India, exactly 10 digits is the normal case. Eleven digits pass with a warning toast
		// (one for a leading "91", another otherwise), 12 or more are rejected, and 9 or fewer are
		// rejected.
		if (mCountryCode.equals("+91")) {
			if (phone.length() > 10) {
				if (phone.startsWith("91")) {
					String msg1 = "Don't enter country code in phone number field";
					if (phone.length() >= 12) {
						return "Enter valid phone number without country code";
					}
					ToastMgr.add(msg1, mFragmentType.ordinal());
				} else {
					String msg1 = "Enter valid phone number without country code";
					if (phone.length() >= 12) {
						return msg1;
					}
					ToastMgr.add(msg1, mFragmentType.ordinal());
				}
			} else if (phone.length() <= 9) {
				return "Enter valid phone number";
			}
		}
		return null;
	}

	/**
	 * Time of the last accepted Register click; EDIT in the confirmation dialog resets it to -1 so
	 * the next click passes at once.
	 */
	private long mLastOnClickRegBtn = -1;
	

	/** Registration **/
	private String doRegistration() {
		// Validates again because the confirmation round trip may have happened after edits or
		// after a sticky error was set.
		String err = validate();
		if (!TextUtils.isEmpty(err)) {
			return err;
		}
		String displayName = mEtDisplayName.getText().toString();

        if(!mCountryCode.startsWith("+")) {
            mCountryCode = "+"+mCountryCode;
        }

		String ccode = mCountryCode;
		String phone = mEtMobileNumber.getText().toString();
		// Starting a registration drops the deleted-account notice.
		mDeletedUser = "";
		// The SDK receives the country code as digits only, so "+91" is sent as "91".
		ccode =ccode.replace("+", "");
		// In change-number mode, entering the number already registered is rejected before any SDK
		// call.
		if(mPrepareForNewNumber && MainActivity.isSelf(AppUtils.getCCodePhone(phone, ccode))) {
			return Lang.getText("", "You have given same number!");
		}
		// Stored so doAuthentication can pass the same code to authorizeNewNumber.
		AppUtils.setCCode(ccode);

		String deviceName = AppUtils.getDeviceName(ccode, phone);

		// The country can no longer be changed once a request has been sent.
		mTvCountry.setEnabled(false);
		mLlCountry.setEnabled(false);
		MOCA_STATUS_CODE status;
		// The change-number flag is persisted before the outcome is known, so onStart and
		// onBackPressed see the mode even after a restart; a plain registration clears the stored
		// delete flag.
		if(mPrepareForNewNumber) {
			status = Moca.instance().changeNumber(ccode, phone);
			SharedPref.write("CHANGE_NUMBER", true);
		} else {
			SharedPref.write("DELETE_ACCOUNT", false);
			status = Moca.instance().register(ccode, phone, displayName, "", deviceName);
		}

		// On success, change mode ends, the new number is remembered for onStart, and the
		// submitted data is copied into MainActivity.mLoginInfo.
		if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {

			if(mPrepareForNewNumber) {
				mPrepareForNewNumber = false;
				setNewNumber(ccode,phone);
			}
			MainActivity.mLoginInfo.ccode = ccode;
			MainActivity.mLoginInfo.mobileNo = phone;
			MainActivity.mLoginInfo.displayName = displayName;
			MainActivity.mLoginInfo.time = System.currentTimeMillis();
			MainActivity.mLoginInfo.deviceName = deviceName;
			
			return null;
		}
		// A failure while the SDK waits for registration is reported as a request for the auth
		// code.
		if (Moca.instance().getMocaState() == MOCA_STATE.MOCA_STATE_REGISTER_PENDING) {
			return "Required auth code";
		}
		// The status ordinal is appended; for example, ordinal 3 gives the retry text followed by
		// ", Err:3".
		return Lang.getText("W106", "Try again later") + ", Err:" + status.ordinal();
	}

	/** Authentication **/

	private boolean mIsAuthRequired = false;
	/**
	 * Accepts 4 to 7 digits, so "12345" passes while "123" and "12a45" get the instruction message
	 * again.
	 */
	private String doAuthentication() {
		String authCode = mEtAuthCode.getText().toString();

		if (authCode.length() < 4 || authCode.length() > 7) {
			return  Lang.getText("", "Please enter authorization code which has been sent to your SMS.");
		}
		if (!Pattern.matches("[0-9]+", authCode)) {
			return  Lang.getText("", "Please enter authorization code which has been sent to your SMS.");
		}
		MOCA_STATUS_CODE status;

		// A number change is authorised with the code saved by doRegistration and mUser's number;
		// otherwise only the code is sent.
		if (mUiState == BriveRaState.ChangeNumber) {
			status = Moca.instance().authorizeNewNumber(AppUtils.getCCode(), authCode, mUser.mobileNo);
		} else {
			status = Moca.instance().authorize(authCode);
		}

		if (status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
			return "Try again later";
		}

		// A successful code ends any change-number mode, both in the preference and in memory.
		if(SharedPref.read("CHANGE_NUMBER", false)) {
			/*
			 * clear sharedpref flags and leave change-number mode
			 */
			SharedPref.write("CHANGE_NUMBER", false);
			mPrepareForNewNumber = false;
		}
		return null;
	}

	public int onBackPressed() {

		// Returns 0 when the screen handles back itself, 1 when it leaves change-number mode, and
		// 2 otherwise; while a number change is persisted the result is always 0.
		if(SharedPref.read("CHANGE_NUMBER", false)) {
			return 0;
		}

		// On the welcome page, back moves to Contacts; on any other web page it closes the page
		// and restores the form and the normal menu.
		if(mRlWelcomePage != null && mRlWelcomePage.getVisibility() == View.VISIBLE) {
			if(mIsWelcomePage) {
				mIsWelcomePage = false;
				MainActivity.getThis().switchFragment(FragmentType.Contacts);
			} else {
				mRlWelcomePage.setVisibility(View.GONE);
				mLlBody.setVisibility(View.VISIBLE);
				mIsWebViewVisible = false;
				MainActivity.getThis().invalidateOptionsMenu();
			}
			return 0;
		}

		// Back only leaves change-number mode here; with delete mode set as well, it falls through
		// to 2 instead.
		if(!mDeleteAccount && mPrepareForNewNumber) {
			mPrepareForNewNumber = false;
			return 1;
		}
		// Back during delete mode clears that mode before returning 2.
		if(!mPrepareForNewNumber && mDeleteAccount) {
			mDeleteAccount = false;
		}
		return 2;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if(menu == null) {
			return;
		}
		MenuItem menuItem = null;

		// While a web page shows, two items are hidden, the invite item is relabelled About, and
		// the call-log item becomes an always-visible Skip shown only on the welcome page.
		if(mIsWebViewVisible) {

			menu.findItem(R.id.action_registered_numbers).setVisible(false);
			menu.findItem(R.id.action_delete_all).setVisible(false);
			menuItem = menu.findItem(R.id.action_invite_a_friend);
			menuItem.setVisible(true).setTitle("About");

			menuItem = menu.findItem(R.id.action_clear_callLogs);
			menuItem.setVisible(mIsWelcomePage).setTitle("Skip").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		} else {

			// With no stored mobile number, the menu is left as it is.
			if(TextUtils.isEmpty(MainActivity.mLoginInfo.mobileNo)) {
				return;
			}

			if(TextUtils.isEmpty(mLicenseExpired) && TextUtils.isEmpty(mCertError)
					&& !TextUtils.isEmpty(mClientNotSupported)) {

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Skip and About reuse these menu ids while a web page shows.
		int id = item.getItemId();

		switch (id) {
		case R.id.action_registered_numbers:
			MainActivity.getThis().switchFragment(FragmentType.RegisteredUsers);
			return true;

		// Skip runs the back logic, which on the welcome page moves to Contacts.
		case R.id.action_clear_callLogs:
			onBackPressed();
			return true;
		case R.id.action_new_registration:
			return true;
		// This id carries the "About" title while a web page is shown.
		case R.id.action_invite_a_friend:
			// The About fragment opens from this item while a web page shows.
			MainActivity.getThis().switchFragment(FragmentType.About);
			return true;
		}
		return super.onOptionsItemSelected(item);

	}

	private void showRegisteredUsers() {

		// An empty or null list shows nothing.
		final List<?> mocaRegUsers = OnBriveRaListener.getThis().getRegisteredUsers();
		if (mocaRegUsers == null || mocaRegUsers.size() == 0) {
			return;
		}
		// Each entry reads "1) name [number]", numbered from 1.
		String usrs[] = new String[mocaRegUsers.size()];
		for (int i = 0; i < mocaRegUsers.size(); i++) {
			MOCA_LOGIN_USER user = (MOCA_LOGIN_USER) mocaRegUsers.get(i);
			usrs[i] = (i + 1) + ") " + user.displayName + " [" + user.mobileNo + "]";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), (CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
		builder.setTitle(Lang.getText("D202", "Registered Numbers"));
		builder.setItems(usrs, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// In the NewRegister state the current session is logged out before the chosen
				// user is auto-logged in.
				if (OnBriveRaListener.mSdkState == BriveRaState.NewRegister) {
					MainActivity.getThis().doMcLogout();
				} else {
					if (OnBriveRaListener.mSdkState == BriveRaState.Registered) {
					} else {
					}
				}
				// The chosen user is prefilled and registered 10 ms later.
				doAutoLogin((LoginInfo) mocaRegUsers.get(which), 10);
			}
		});
		mDialog = builder.create();
		mDialog.show();
		
		CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
	}

	public void doAutoLogin(LoginInfo user, long delay) {

		// Marks the listener as Registered and prefills the form before anything is sent.
		mUser = user;
		OnBriveRaListener.mSdkState = BriveRaState.Registered;
		setLoginInfo(mUser.ccode, mUser.mobileNoWithoutCCode(), mUser.displayName);
		// register() runs only for a positive delay and a user with a number; a delay of 0 or -1
		// only prefills.
		if (delay > 0 && !TextUtils.isEmpty(mUser.mobileNo)) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					register();
				}
			}, delay);
		}
	}

	/**
	 * Shared by onPause for the registered-users dialog.
	 */
	private void dismissDialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}

	@Override
	public void onPause() {
		// Every dialog is closed before the base pause so none stays attached after the fragment
		// leaves the foreground.
		dismissDialog();
		dismissConfirmDialog();
		AppUtils.dismissSubscribeDialog();
		showCountries(false);
		super.onPause();
		mFragmentState = "onPause";
	}

	public void onRequestPermissionResult(int[] permissions) {
		// The permission results are not inspected; the registration attempt is simply retried.
		register();
	}

	private AlertDialog mAlertDialog = null;

	private void showCancelRegConfirmDialog() {
		// Does nothing if a confirmation dialog is already showing.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			return;
		}
		dismissConfirmDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), (CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
		builder.setMessage(Html.fromHtml(Lang.getText("", "Is it wrong number? Are you sure want to cancel the registration?")));
		// The dialog has only OK, which asks the SDK to cancel the pending registration; a failure
		// only raises a retry toast.
		builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissConfirmDialog();
				MOCA_STATUS_CODE status = Moca.instance().cancelRegister();
				if(status != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
					ToastMgr.add(Lang.getText("W106", "Try again later"), mFragmentType.ordinal());
				}

			}
		});

		// Shares mAlertDialog with the number confirmation, so only one of the two can be tracked
		// at a time.
		mAlertDialog = builder.create();
		mAlertDialog.show();
		CustomTheme.getInstance().setDialogBackground(mAlertDialog.getWindow());
	}

	private void showNumberConfirmDialog() {
		// Guard against stacking a second confirmation when register is reached twice.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getThis(), (CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert));
		builder.setMessage(Html.fromHtml(Lang.getText("", "We will be verifying the phone number:<br><br><b>+%s %s</b><br><br>Is this OK, or would you like to edit the number?", mEtCountryCode.getText().toString(), mEtMobileNumber.getText().toString())));
		// OK marks the number as confirmed, so the next register() call goes to doRegistration.
		builder.setPositiveButton(Lang.getText("D27", "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissConfirmDialog();
				mIsVerified = true;
				register();
			}
		});
		// EDIT undoes register()'s disabled state and resets the click guard so the user can fix
		// the number and submit again.
		builder.setNeutralButton(Lang.getText("D165", "EDIT"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissConfirmDialog();
				mLastOnClickRegBtn = -1;
				mBtnRegister.setEnabled(true);
				mPbRegistering.setVisibility(View.GONE);
			}
		});

		// Any previous confirmation is dismissed just before the new one replaces it in
		// mAlertDialog.
		dismissConfirmDialog();
		mAlertDialog = builder.create();
		// Not cancelable, so the user must pick OK or EDIT; either one re-enables Register or
		// continues the flow.
		mAlertDialog.setCancelable(false);
		mAlertDialog.show();

		CustomTheme.getInstance().setDialogBackground(mAlertDialog.getWindow());
		// The button exists only after show(), so EDIT is moved to the start side here.
		Button button = mAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		layoutParams.gravity = Gravity.START;
		button.setLayoutParams(layoutParams);
	}

	public void dismissConfirmDialog() {
		if (mAlertDialog != null) {
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			mAlertDialog = null;
		}
	}

	/**
	 * Reports whether the welcome page mode has been entered.
	 */
	public static boolean isWelcomePage() {
		return mIsWelcomePage;
	}

	public static void setWelcomePage(final String url) {
		mIsWelcomePage = true;
		// When the fragment must first be switched in, loading waits 250 ms for the new instance
		// to attach; when it is already active, 1 ms.
		long delay = 250;
		if (!isActive()) {
			MainActivity.getThis().switchFragment(FragmentType.Registration, mUser);
		} else {
			delay = 1;
		}
		// Uses the activity's handler so the runnable still runs after this fragment is replaced.
		MainActivity.getThis().mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mThis != null) {
					mThis.loadWebView(url);
				}
			}
		}, delay);
	}

	/**
	 * loads the given url into the welcome page web view
	 * 
	 * @param url page to show
	 */
	private void loadWebView(final String url) {
		// An empty URL only raises a page-not-found toast.
		if (TextUtils.isEmpty(url)) {
			ToastMgr.add(Lang.getText("V326", "Page not found"), mFragmentType.ordinal());
			return;
		}
		if (mIsWelcomePage) {
			MainActivity.getThis().setActionBarTitle(MainActivity.getAppName(), null);
		}
		// The flag is set at once so the menu and the progress helpers treat the page as visible,
		// while the views are swapped 500 ms later.
		mIsWebViewVisible = true;

		// After the delay the menu is rebuilt with the web-page items, and the form and welcome
		// button are hidden behind the page.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (MainActivity.getThis() != null) {
					MainActivity.getThis().invalidateOptionsMenu();
				}
				mLlBody.setVisibility(View.GONE);
				mBtnWelcomePage.setVisibility(View.GONE);
				mRlWelcomePage.setVisibility(View.VISIBLE);

			}
		}, 500);
		// Loading starts immediately, in parallel with the delayed view swap.
		mWvWelcomePage.loadUrl(url);
	}

	/**
	 * Keeps ordinary links inside the web view and sends mailto links out.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			// A mailto link goes to any app that handles ACTION_VIEW; with no such app it is
			// dropped, and true is still returned so the web view does not load it.
			if (url.startsWith("mailto:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ignore) {
				}
			} else {
				// Returning false lets the web view load every other URL itself.
				return false;
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The SSL handler is passed to AppUtils, which decides whether to proceed or cancel.
			AppUtils.showSslError(mFragmentType, handler);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Either the Enter key or the Done action triggers the check below.
		if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
			if (TextUtils.isEmpty(validate())) {
			} else {
				register();
			}
		}
		// Always returns false, so the default editor handling still runs.
		return false;
	}

	/**
	 * Maps the typed country code back to a country name.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			// An emptied field resets the label and clears all saved values through clearValues.
			if(cs.length()==0) {
				mTvCountry.setText(Lang.getText("", "Please Choose Country"));
				clearValues();
				return;
			}

			/* formatting ccode */
			if (!cs.toString().startsWith("+")) {
				// Adds "+" so the text matches the "+" form held in COUNTRY_CODES; for example,
				// "44" is looked up as "+44".
				cs = "+" + cs;
			}
			// A match stores the name and the "+" code and stops the loop; a code with no match
			// leaves the label at Invalid country with all saved values cleared.
			for (int i = 0; i < CountryCode.COUNTRY_CODES.length; i++) {

				if (CountryCode.COUNTRY_CODES[i].equalsIgnoreCase(cs.toString())) {
					mCountryName = CountryCode.COUNTRY_NAMES[i];
					mCountryCode = cs.toString();

					if(!TextUtils.isEmpty(mCountryCode) && !TextUtils.isEmpty(mCountryName)) {
						mTvCountry.setText(mCountryName);
					} else {
						mTvCountry.setText(Lang.getText("", "Invalid country"));
						clearValues();
					}
					break;
				} else {
                    // Reached on every index that does not match, so the label and values are
                    // rewritten until a match overwrites them.
                    mTvCountry.setText(Lang.getText("", "Invalid country"));
                    clearValues();
                }
			}
		}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
		@Override
		public void afterTextChanged(Editable cs) {
		}
	};


	/**
	 * Called from onAttach.
	 */
	private static void setThis(RegistrationFragment fragment) {
		mThis = fragment;
	}

	public static RegistrationFragment getThis() {
		return mThis;
	}

	/**
	 * False when no instance has attached yet; otherwise the base fragment's isActiveView decides.
	 */
	public static boolean isActive() {
		if(mThis == null) {
			return false;
		}
		return mThis.isActiveView();
	}

	/**
	 * Remembers "name(number)" for the deleted-account notice, then drops the user; with no user,
	 * nothing changes.
	 */
	public static void setUnregister() {

		if(mUser != null) {
			mDeletedUser = (mUser.displayName +"(" +mUser.mobileNo+")");
			mUser = null;
		}
	}

	/**
	 * The message is stored first so onStart shows it again on every later start.
	 */
	public static void setLicenseExpired() {
		mLicenseExpired = ERROR_MSG_LICENCE_EXPIRED;

		// An inactive fragment is switched in with the current user, and the update waits 250 ms
		// for it to attach; otherwise it waits 1 ms.
		long delay = 1;
		if (!isActive()) {
			MainActivity.getThis().switchFragment(FragmentType.Registration, mUser);
			delay = 250;
		}

		MainActivity.getThis().mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mThis != null) {
					mThis.setOnSdkConnected(false, 0);
					mThis.setProgress(false, mLicenseExpired);
				}
			}
		}, delay);
	}

	/**
	 * A pending message disables the form and shows as progress text; any other message is also
	 * shown as an auto-hiding red status with Register enabled.
	 */
	public static void setGeneralError(final boolean isPendingMsg, final String msg) {

		long delay = 1;
		if (!isActive()) {
			MainActivity.getThis().switchFragment(FragmentType.Registration, mUser);
			delay = 250;
		} else {
			// When already active, an "Error:" message appears in red at once, before the posted
			// update runs.
			if(msg != null && msg.contains("Error:")) {
				getThis().mTvStatus.setTextColor(Color.RED);
				getThis().mTvStatus.setText(msg);
			}
		}
		// Pending messages go through setOnSdkConnected(false, 0), which disables Register; the
		// else branch leaves that state alone.
		if(isPendingMsg) {
			MainActivity.getThis().mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mThis != null) {
						mThis.setOnSdkConnected(false, 0);
						mThis.setProgress(false, msg);
					}
				}
			}, delay);
		} else {
			// setMsg runs after setProgress, so the red status and its three-second hide replace
			// what setProgress wrote.
			MainActivity.getThis().mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mThis != null) {
						mThis.setProgress(false, msg);
						mThis.setMsg(msg);
					}
				}
			}, delay);
		}
	}

	/**
	 * Same sequence as setLicenseExpired, with the certificate message.
	 */
	public static void setCertError() {
		mCertError = ERROR_MSG_CERT_ERR;

		long delay = 1;
		if (!isActive()) {
			MainActivity.getThis().switchFragment(FragmentType.Registration, mUser);
			delay = 250;
		}
		MainActivity.getThis().mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mThis != null) {
					mThis.setOnSdkConnected(false, 0);
					mThis.setProgress(false, mCertError);
				}
			}
		}, delay);
	}

	/**
	 * Unlike the other setters, the caller's text is used when one is given.
	 */
	public static void setClientNotSupported(String error) {
        mClientNotSupported = TextUtils.isEmpty(error) ? ERROR_MSG_CLIENT_NOT_SUPPORTED : error;

		long delay = 1;
		if (!isActive()) {
			MainActivity.getThis().switchFragment(FragmentType.Registration, mUser);
			delay = 250;
		}
		MainActivity.getThis().mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mThis != null) {
					mThis.setOnSdkConnected(false, 0);
					mThis.setProgress(false, mClientNotSupported);
                    // After the message is painted, the app moves on to the out-of-date screen.
                    MainActivity.getThis().switchFragment(FragmentType.AppOutOfDate);
                }
			}
		}, delay);
	}

	/**
	 * Wall-clock milliseconds when the resend countdown began, -1 when none; the state value
	 * "start" marks a running countdown.
	 */
	private static long mOrgAuthTimeStartAt    = -1;
	private static String mOrgAuthTimeState    = "";

	/**
	 * Values are stored even with no instance, so setAuthRequired can resume the countdown later;
	 * only "start" starts the display now, and any other state is just stored.
	 */
	public static void setAuthorizationTimer(String state, long timeStartAt) {
		mOrgAuthTimeState = state;
		mOrgAuthTimeStartAt = timeStartAt;
		if (mThis != null) {
			// Only "start" starts the display now.
			if (state.equals("start")) {
				mThis.setAuthTimer(true);
			}
		}
	}

	/**
	 * Ends what belonged to the previous registration: the countdown, so a later auth prompt starts
	 * without a timer, a deletion and a new number.
	 */
	public static void resetOnSuccessLogin() {
		// Clearing mNewNumber also stops onStart from forcing the ChangeNumber state on the next
		// pending registration.
		mOrgAuthTimeState = "";
		mOrgAuthTimeStartAt = -1;
		mDeleteAccount = false;
		mNewCCode = null;
		mNewNumber = null;
	}

	/**
	 * 15 minutes, that is 900 seconds, before resend is allowed again.
	 */
	private static final int     RESEND_AUTH_CODE_IN_SEC  = 15 * 60;
	/**
	 * Shows the remaining time as mm:ss. For example, 125 s after the start, 775 s remain, shown
	 * as "12:55". At exactly 900 s it shows "00:00", and on the next tick, above 900, the text
	 * clears and resend is enabled.
	 */
	private final Runnable       mAuthTimer               = new Runnable() {

		@Override
		public void run() {
			// Measured from the shared static start time, so a rebuilt screen continues the same
			// countdown.
			long elapsedSec = (System.currentTimeMillis() - mOrgAuthTimeStartAt) / 1000;
			if (elapsedSec > RESEND_AUTH_CODE_IN_SEC) {
				mTvAuthCodeTimer.setText("");
				mBtnResend.setEnabled(true);
				return;
			}
			// Minutes and seconds are zero-padded to two digits each.
			long remainTimeInSec = RESEND_AUTH_CODE_IN_SEC - elapsedSec;

			long remainMin = (remainTimeInSec / 60);
			long remainSec = (remainTimeInSec % 60);
			String minutes = "";

			minutes += (remainMin < 10 ? "0" : "") + remainMin + ":";
			minutes += remainSec < 10 ? ("0" + remainSec) : remainSec;

			mTvAuthCodeTimer.setText(minutes);
			// Reschedules itself every second until the limit passes or setAuthTimer removes it.
			mHandler.postDelayed(mAuthTimer, 1 * 1000);
		}
	};

	/**
	 * Created with the looper of the thread that constructs the fragment; status hiding, the
	 * countdown and delayed init all run through it.
	 */
	private final Handler        mHandler                 = new Handler();
	/**
	 * Clears and hides the status line; callers remove pending copies before posting so only the
	 * latest timer fires.
	 */
	private final Runnable       mHideStatusInfo          = new Runnable() {
		                                                  @Override
		                                                  public void run() {
			                                                  mTvStatus.setText("");
			                                                  mTvStatus.setVisibility(View.GONE);
		                                                  }
	                                                  };

	/**
	 * Sets change-number mode; onStart and setLoginInfo read it to reshape the form.
	 */
	public static void setPrepareForNewNumber(boolean isChange) {
		mPrepareForNewNumber = isChange;
	}

	/**
	 * Called by doRegistration after a successful changeNumber, with the country code as digits
	 * only.
	 */
	public static void setNewNumber(String ccode, String phone) {
		mNewCCode = ccode;
		mNewNumber = phone;
	}

	public static String getNewCCode() {
		return mNewCCode;
	}

	public static String getNewNumber() {
		return mNewNumber;
	}

	/**
	 * Sets delete mode, which onBackPressed and resetOnSuccessLogin clear.
	 */
	public static void setPrepareForDeleteNumber(boolean isDelete) {
		mDeleteAccount = isDelete;
	}

    /**
     * Stops the countdown, clears the listener's error and status, and returns the form to the
     * unlocked Register state.
     */
    public void onCancelRegistration() {
        mTvStatus.setVisibility(View.GONE);
        mHandler.removeCallbacks(mAuthTimer);
        OnBriveRaListener.mSdkCbRegError = "";
        // NewRegister is not an auth state, so the auth row, resend button and Wrong Number link
        // are hidden and the inputs are enabled.
        setAuthRequired(BriveRaState.NewRegister, "new");
        if(mUser != null) {
            mUser.reset();
        }
        // Restarts SDK init with the no-user flag set, matching the reset user above.
        MainActivity.getThis().doMcInit(true, true);
    }
}
