/*
 * Shows a list of invite contacts with a text box that both filters the list and holds the number
 * to invite by SMS. Each edit of the box is trimmed and lowercased, then passed to doSearch, which
 * stores the search state and calls updateListView. That method creates the adapter on first use
 * and loads contacts from AppDataManager when the cached list is empty or a refresh is forced. It
 * then gives them to the adapter with the search term and shows a no-results label when a search
 * matches nothing. Tapping a row copies its phone number into the box, and the OK button or the
 * enter key validates that text and sends the invite.
 */
package com.ixrofen;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;

import java.util.ArrayList;

public class InviteContactFragment extends SuperFragment {
	private static final String TAG = "InviteContactFragment";
	private InviteContactAdapter mAdapter = null;
	private ListView mLvInvite;
	private EditText mEtInvite;
	private Button mBtnOk;
	private ArrayList<AppCommon.MyContact> mContacts = new ArrayList<>();
	private LinearLayout mLlInviteHolder;
	private LinearLayout mLlRoot;
	private TextView mTvNoResultsFound;
	private boolean mIsSearchOn = false;
	/**
	 * Holds the trimmed, lowercased search text stored by doSearch; it is empty when the box holds
	 * only whitespace.
	 */
	private String mSearchSqrStr = "";
	/**
	 * Set in onAttach to the most recently attached instance and read by isActive and getThis.
	 */
	private static InviteContactFragment mThis;

	public InviteContactFragment() {
		mFragmentType = AppCommon.FragmentType.InviteContact;
	}

	public void onAttach(Context context) {
		setThis(this);
		super.onAttach(context);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;

		v = inflater.inflate(R.layout.invite_contact_fragment, container, false);
		mLvInvite = (ListView) v.findViewById(R.id.ifLvInvite);

		mEtInvite = (EditText) v.findViewById(R.id.ifEtInvite);
		/*
		* The IME action is set to 'done' with a custom "Invite" label; pressing enter
		* triggers the invite button through the key listener below.
		* */
		mEtInvite.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mEtInvite.setImeActionLabel(Lang.getText("W40", "Invite"), KeyEvent.KEYCODE_ENTER);

		mEtInvite.setOnKeyListener(new View.OnKeyListener() {
			// Both enter events are consumed so the EditText does not handle enter itself, but OK
			// is clicked only on ACTION_UP, so one press sends one invite rather than two.
			public boolean onKey(View v, int iKeyCode, KeyEvent event) {
				if (iKeyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) mBtnOk.performClick();
					return true;
				}
				return false;
			}
		});
		/*
		* Contact Search
		* */
		mEtInvite.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String searchStr = editable.toString().trim();
				// A box holding only whitespace turns the search off; otherwise the lowercased
				// term is used, so typing "  Ann " searches for "ann".
				boolean isSearchOn = searchStr.length() != 0;
				doSearch(isSearchOn, searchStr.toLowerCase());
			}
		});

		mBtnOk = (Button) v.findViewById(R.id.ifBtnOk);
		mLlInviteHolder = (LinearLayout) v.findViewById(R.id.ifLvInviteHolder);
		mLlRoot = (LinearLayout) v.findViewById(R.id.ifLvRoot);
		mTvNoResultsFound = (TextView) v.findViewById(R.id.ifTvNoResultsFound);
		// This runs only after mTvNoResultsFound is found, since updateListView shows or hides it;
		// passing false keeps any contacts already cached in mContacts.
		updateListView(false);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends whatever the box holds, whether it was typed or copied from a tapped row.
				inviteFriends(mEtInvite.getText().toString());
			}
		});

		mLvInvite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppCommon.MyContact myContact = mAdapter.getItem(position);
				if (myContact != null) {
					// Setting the text fires the TextWatcher, so the list is then filtered by the
					// chosen number.
					mEtInvite.setText(myContact.phoneNumber);
				}
			}
		});

		return v;
	}

	public void onStart() {
		super.onStart();
		MainActivity.getThis().setActionBarTitle(Lang.getText("V14", "Invite Friends"), null);
		mLvInvite.setBackgroundColor(MainActivity.getColorAppBgLite());
		mLlInviteHolder.setBackgroundColor(MainActivity.getColorAppBgLite());
		mLlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
	}

	/**
	 * Binds the adapter to the list once, reloads contacts only when forced or when the cache is
	 * empty, and reapplies the current search each time.
	 */
	public void updateListView(boolean forceRefresh) {
		if (mAdapter == null) {
			mAdapter = new InviteContactAdapter(MainActivity.getThis());
		}
		if (mLvInvite.getAdapter() != mAdapter) {
			mLvInvite.setAdapter(mAdapter);
		}
		if (forceRefresh) {
			mContacts.clear();
		}
		// While the cache stays empty, contacts are fetched again on every call, including each
		// keystroke, until a non-empty list comes back.
		if (mContacts == null || mContacts.size() == 0) {
			mContacts.addAll(AppDataManager.getInstance().getInviteContacts());
		}
		// The count returned by setData is compared with zero to decide whether the no-results
		// label shows.
		int resultCnt = mAdapter.setData(mContacts, mIsSearchOn, mSearchSqrStr);
		// The label shows only when a non-empty search gets zero results; for example, searching
		// "zz" with no match shows "No results found for 'zz'".
		if (mIsSearchOn && resultCnt == 0 && !mSearchSqrStr.isEmpty()) {
			mTvNoResultsFound.setVisibility(View.VISIBLE);
			mTvNoResultsFound.setText(Lang.getText("", "No results found for '%s'", mSearchSqrStr));
		} else {
			mTvNoResultsFound.setVisibility(View.GONE);
		}
		mAdapter.notifyDataSetChanged();
	}

	public boolean onBackPressed() {
		return false;
	}

	private void inviteFriends(String inviteStr) {
		// Accepts 6 to 19 characters that match Android's phone pattern; "12345" fails on length
		// and "abc123" fails on the pattern, and both show the invalid-contact toast.
		if (!TextUtils.isEmpty(inviteStr) && inviteStr.length() > 5 && inviteStr.length() < 20 &&
				Patterns.PHONE.matcher(inviteStr).matches()) {
			AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(inviteStr);
			// A known contact that is not temporary, is active, is not deleted and is not flagged
			// for invite ends the method silently, with no SMS and no toast.
			if (myContact != null && !myContact.isTemp && myContact.isActive && !myContact.isDeleted && !myContact.invite) {
				return;
			}
			// The number goes through AppUtils.getCCodePhone before it is compared with the user's
			// own, so inviting oneself only shows a toast.
			if (MainActivity.isSelf(AppUtils.getCCodePhone(inviteStr))) {
				ToastMgr.add(Lang.getText("", "It's your number"));
				return;
			}
			AppUtils.inviteAFriendViaSMS(inviteStr);
		} else {
			ToastMgr.add(Lang.getText("", "Invalid invite contact"), -1);
		}
	}

	/*
	* Contact Search Functionality
	* */
	public void doSearch(boolean isSearchOn, String searchSqrStr) {
		// The stored flag and term are reused by every later updateListView call, including forced
		// refreshes, until the next search replaces them.
		mIsSearchOn = isSearchOn;
		mSearchSqrStr = searchSqrStr;
		updateListView(false);
	}

	public static boolean isActive() {
		// False when no instance has attached yet.
		return mThis == null ? false : mThis.isActiveView();
	}

	private static void setThis(InviteContactFragment inviteCtFrag) {
		mThis = inviteCtFrag;
	}

	public static InviteContactFragment getThis() {
		return mThis;
	}
}
