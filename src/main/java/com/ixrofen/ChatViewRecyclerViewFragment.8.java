package com.ixrofen;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.scribble.PredefinedTextKeyboard;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.scribble.StickerKeyboard;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatViewRecyclerViewFragment extends SuperFragment implements
		View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener,
		FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener {

	private static final String TAG;
	private static boolean mIsBlastMsg;
	private RecyclerView mRvChat;
	private ChatViewRecyclerViewAdapter mAdapter;
	private LinearLayoutManager mLayoutManager;

	private EmojiconEditText mEtSendText;

	private RelativeLayout mRlScribblePadHolder, mRlFooter, mRlPredefinedHolder, mRlStickersHolder;
	private PredefinedTextKeyboard mPredefined;
	private StickerKeyboard mStickerKeyboard;

	private TextView mTvNoResultsFound;
	private RelativeLayout mRlScrollToBottomHolder;
	private TextView mTvUnSeenMsgCount;
	private ArrayList<AppCommon.ChatMsg> mMsgList = null;
	private AppCommon.ChatHistory mContactChatHistory;
	private int mUnseenMsgCount;
	private String mFocusImId;
	private TextView mTvTypingStatus;
	private boolean mIsShareLocation;
	private boolean mIsUpdateRequired;
	private String mLastMsgRxAt;
	private boolean mIsScribblePadSticker;
	private ScribblePad mScribblePad;
	public String mPaginationSearchId;
	private String mSearchQryStr;
	private boolean mIsSearchOn;

	private String mScribblePadAction;
	private boolean mIsFtPreview;
	private int mFilePickerId;
	private FilePicker.FileFilter mFileType;
	private int mReceivedTypingNotifyCount;
	private long mSentTypingNotifyAt;
	private String mEditMsgId;
	private boolean mIsTypingNotifyOn;
	private boolean mIsFontStyleVisible;
	public static AppCommon.ChatSubType mChatSubType;
	private final List<AppCommon.ChatMsg> mClubbedMsgs;
	private static AppCommon.MyContact mContact;
	private final List<String> mUnreadMsgIds;

	private final Handler mHandler;
	private final Runnable mSendTypingNotify;

	private final Runnable mReceivedTypingNotify;

	/**
	 * The pad and its listener are created on first use only; later calls just toggle visibility.
	 */
	private void showScribblePad(boolean show) {
		if (null == mScribblePad) {
			mScribblePad = new ScribblePad();
			mScribblePad.init(getActivity(), mRlScribblePadHolder, false, null);
			mScribblePad.setListener(new ScribblePad.OnScribblePadListener() {
				@Override
				public void onScribblePadClose() {
					if (mIsScribblePadSticker) {
						mIsScribblePadSticker = false;
					}
					showTypingFooter(true);
				}

				@Override
				public void onScribblePadAction(String action) {
					mScribblePadAction = action;
					if (action.equalsIgnoreCase("bggallery")) {
						mFilePickerId = 1003;
						mFileType = FilePicker.FileFilter.FtImage;
						filePicker("image/*", 1351);
					} else if (action.equalsIgnoreCase("gallery")) {
						mFilePickerId = 1003;
						mFileType = FilePicker.FileFilter.FtImage;
						filePicker("image/*", 1352);
					} else if (action.equalsIgnoreCase("stickerclose")) {
						if (mIsScribblePadSticker) {
							showStickers(false);
							mIsScribblePadSticker = false;
						}
					} else if (action.equalsIgnoreCase("sticker")) {
						// Toggles the sticker keyboard over the scribble pad.
						if (mIsScribblePadSticker) {
							showStickers(false);
							mIsScribblePadSticker = false;
						} else {
							mIsScribblePadSticker = true;
							showStickers(true);
						}
					}
				}

				@Override
				public void onScribblePadSend(boolean status, String imPath) {
					if (status) {
						moveToBottom("scribbleSent");
						String imId = sendFt(AppCommon.ChatType.FtImage, imPath);
						mScribblePad.addScribblePadManager(imId);
						// A blast message leaves the screen right after the scribble is sent.
						if (mIsBlastMsg) {
							MainActivity.getThis().onBackPressed(TAG + "=>onScribblePadSend");
						}
					}
				}
			});

			mRlScribblePadHolder.setBackgroundColor(Color.BLACK);
			mRlScribblePadHolder.setOnClickListener(null);
		}

		mScribblePad.setVisible(show);
		if (show) {
			mEditMsgId = null;
			mStickerKeyboard.setVisible(false);
		}

		if (mIsFontStyleVisible) {
			showFontStyles(false);
		}

		showTypingFooter(!show);
	}

	private void showPredefined(boolean show) {
		if (null == mPredefined) {
			mPredefined = new PredefinedTextKeyboard();
			mPredefined.init(mRlPredefinedHolder);
			mPredefined.setListener(new PredefinedTextKeyboard.OnPredefinedKeyboardListener() {
				@Override
				public void onPredefinedTextSelected(boolean status, String predefinedText) {
					if (!status) {
						return;
					}

					mChatSubType = AppCommon.ChatSubType.None;

					// Inserts the text at the cursor with one space on each side where needed. For
					// "hello world" with the cursor at 5 and "ok", the result is "hello ok world"
					// with the cursor at 8.
					String text = mEtSendText.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						int cursorPos = mEtSendText.getSelectionStart();
						String leftStr = text.substring(0, cursorPos);
						String rightStr = text.substring(cursorPos);

						if (!(0 == leftStr.length() || leftStr.endsWith(" "))) {
							leftStr = leftStr + " ";
						}

						if (!(0 == rightStr.length() || rightStr.startsWith(" "))) {
							rightStr = " " + rightStr;
						}

						leftStr = leftStr + predefinedText;
						text = leftStr + rightStr;
						mEtSendText.setText(text);

						mEtSendText.setSelection(leftStr.length());
					} else {
						text = predefinedText;
						mEtSendText.setText(text);
						mEtSendText.setSelection(text.length());
					}
				}
			});

			mRlPredefinedHolder.setBackgroundColor(Color.WHITE);
			mRlPredefinedHolder.setOnClickListener(null);
		}

		mPredefined.setVisible(show);
		// When the pad's sticker keyboard is open, the footer and other panels are left as they
		// are.
		if (show && !mIsScribblePadSticker) {
			mRlFooter.setVisibility(View.VISIBLE);
			if (mStickerKeyboard != null) {
				mStickerKeyboard.setVisible(false);
			}
			if (mScribblePad != null) {
				mScribblePad.setVisible(false);
			}

			if (mIsFontStyleVisible) {
				showFontStyles(false);
			}
		}

	}

	private void showStickers(boolean show) {
		if (null == mStickerKeyboard) {
			mStickerKeyboard = new StickerKeyboard();
			mStickerKeyboard.init(getActivity(), mRlStickersHolder);
			mStickerKeyboard.onConfigurationChanged();

			mStickerKeyboard.setListener(new StickerKeyboard.OnStickerKeyboardListener() {
				@Override
				public void onStickerKeyboardClose() {
					showTypingFooter(true);
				}

				@Override
				public boolean onStickerKeyboardSend(boolean status, String stickerId, Sticker sticker) {
					if (status) {
						if (mIsScribblePadSticker) {
							mScribblePad.addSticker(sticker);
							// On a normal-size screen in landscape, the keyboard closes after each
							// sticker placed on the pad.
							if (ScreenInfo.NORMAL) {
								if (ScreenInfo.getDisplayAreaSize().isLandscape()) {
									showStickers(false);
									mIsScribblePadSticker = false;
								}
							}
						} else {
							mChatSubType = AppCommon.ChatSubType.Sticker;
							mIsFtPreview = true;
							setStickerView(sticker, false);
						}
					}

					return false;
				}
			});

			mRlStickersHolder.setBackgroundColor(Color.BLACK);
			mRlStickersHolder.setOnClickListener(null);
		}

		mStickerKeyboard.setVisible(show);
		if (mIsFontStyleVisible) {
			showFontStyles(false);
		}

		if (show) {
			mEditMsgId = null;
			if (!mIsScribblePadSticker) {
				mScribblePad.setVisible(false);
				showTypingFooter(false);
			}
		}
	}

	private void hidePredefined() {
		if (mPredefined != null) {
			mPredefined.setVisible(false);
		}
	}

	private void showTypingFooter(boolean state) {
		// The predefined panel is always hidden, whichever state is requested.
		if (mPredefined != null) {
			mPredefined.setVisible(false);
		}

		if (state) {
			mRlFooter.setVisibility(View.VISIBLE);
			if (mStickerKeyboard != null) {
				mStickerKeyboard.setVisible(false);
			}
			if (mScribblePad != null) {
				mScribblePad.setVisible(false);
			}
		} else {
			mRlFooter.setVisibility(View.GONE);
		}
	}

	private void updateTextCounter(int count) {
		sendTypingNotify(count);
	}


	/**
	 * A non-zero count sends "typing" at most once every 3.1 seconds. A zero count sends "stopped"
	 * only if typing is still marked on, so repeated zero counts send nothing.
	 */
	private void sendTypingNotify(int count) {
		if (count != 0) {
			long now = System.currentTimeMillis();
			long diff = (now - mSentTypingNotifyAt);
			if (diff > 3100) //3.1 seconds
			{
				mSentTypingNotifyAt = now;
				mHandler.removeCallbacks(mSendTypingNotify);
				mHandler.post(mSendTypingNotify);
			}
		} else {
			if (MainActivity.mLoginInfo.IsActive) {
				if (mIsTypingNotifyOn) {
					mIsTypingNotifyOn = false;
					// An empty gid means a one-to-one chat, addressed by phone number.
					if (TextUtils.isEmpty(mContact.gid)) {
						Moca.instance().sendIMTypingStatus(mContact.phoneNumber, false);
					} else {
						Moca.instance().sendGroupIMTypingStatus(mContact.gid, false);
					}
				}
			}
		}
	}

	private void setTypingStatus(final String name, boolean isTyping) {
		// Cancelled first so only one timeout is ever pending; each new typing event restarts the
		// 3 second wait.
		mHandler.removeCallbacks(mReceivedTypingNotify);
		if (isTyping) {
			String ts = "";
			++mReceivedTypingNotifyCount;
			// The dots cycle through 1, 2, 3, 4. The counter resets on the fourth event, so the
			// next event shows one dot again.
			switch (mReceivedTypingNotifyCount) {
				case 1:
					ts = ".";
					break;
				case 2:
					ts = "..";
					break;
				case 3:
					ts = "...";
					break;
				default:
					mReceivedTypingNotifyCount = 0;
					ts = "....";
					break;
			}

			ts = Lang.getText("V316",//%s - will be replaced with the given name.
					"%s is typing " + ts,
					name);
			mTvTypingStatus.setText(ts);
			mHandler.postDelayed(mReceivedTypingNotify, 3000);
		} else {
			mTvTypingStatus.setText(mLastMsgRxAt);
			mReceivedTypingNotifyCount = 0;
		}
	}


	private void updateLastMsgReceivedAt() {
		long lastMsgRxAt = -1;
		// Scans from the newest message for the latest one received from the other side that is a
		// session-type message.
		for (int i = mMsgList.size() - 1; i >= 0; i--) {
			AppCommon.ChatMsg chatMsg = mMsgList.get(i);
			if (!chatMsg.isSelf && chatMsg.isSessionType()) {
				lastMsgRxAt = chatMsg.msgAt;
				break;
			}
		}

		if (lastMsgRxAt != -1) {
			if (AppUtils.isToday(lastMsgRxAt)) {
				long diff = 11;
				if (lastMsgRxAt + diff > lastMsgRxAt) {
					mLastMsgRxAt = Lang.getText("V261", "Last message: ") + AppUtils.formatLocaleTime(lastMsgRxAt);
				} else {
					mLastMsgRxAt = "";
				}
			} else {
				mLastMsgRxAt = Lang.getText("V261", "Last message: ") + AppUtils.formatLocaleDateTime(lastMsgRxAt);
			}
		} else {
			mLastMsgRxAt = "";
		}

		mTvTypingStatus.setText(mLastMsgRxAt);
		if (mUnseenMsgCount == 0) {
			mTvUnSeenMsgCount.setVisibility(View.GONE);
		} else {
			mTvUnSeenMsgCount.setVisibility(View.VISIBLE);
		}
	}

	public boolean isUpdateRequired() {
		return mIsUpdateRequired;
	}

	public void updateIfRequired() {
		if (mIsUpdateRequired) {
			// The flag is cleared before updating, so each pending change triggers a single
			// refresh.
			mIsUpdateRequired = false;
			updateListView("updateListView", false, false, false);
		}
	}

	private void updateListView(final String src, boolean apply) {
		updateListView("updateListView->" + src, apply, false, false);
	}

	/**
	 * The adapter is created on first use. Blast-message contacts skip prepareData, so their
	 * existing list is shown as is.
	 */
	public void updateListView(final String src, boolean apply, boolean smoothScroll, boolean isFling) {
		if (mAdapter == null) {
			mAdapter = new ChatViewRecyclerViewAdapter(MainActivity.getThis(), mRvChat);
			mRvChat.setAdapter(mAdapter);
		}

		if (!mContact.isBlastMsgContact()) {
			prepareData(apply);
		}

		if (apply) {
			mMsgList = doClubbedFtAction(mMsgList);
		}

		mAdapter.setData(mMsgList, mUnreadMsgIds, mIsSearchOn, mSearchQryStr,
				mUnseenMsgCount == 0, "chatview");
		int size = mAdapter.getItemCount();
		// Without a layout manager the data is still set, but no scrolling, empty-search text or
		// status update is done.
		if (null == mLayoutManager) {
			return;
		}
		int pos = mLayoutManager.findFirstVisibleItemPosition();
		pos = pos + mLayoutManager.getChildCount();
		// When flinging with more than five items below the visible end, the scroll jumps instead.
		// For example, 40 items, first visible 20 and 8 children gives 12 remaining.
		if (isFling && smoothScroll && (size - pos) > 5) {
			smoothScroll = false;
		}

		if (mIsSearchOn && size == 0 && !mSearchQryStr.isEmpty()) {
			mTvNoResultsFound.setVisibility(View.VISIBLE);
			mTvNoResultsFound.setText(Lang.getText("",// %s - search string.
					"No results found for '%s'", mSearchQryStr));
		} else {
			mTvNoResultsFound.setVisibility(View.GONE);
		}

		if (mContactChatHistory != null) {
			// The first unread id is used only once; clearing it stops later refreshes from
			// refocusing it.
			if (!TextUtils.isEmpty(mContactChatHistory.firstUnreadImId)) {
				mFocusImId = mContactChatHistory.firstUnreadImId;
				mContactChatHistory.firstUnreadImId = "";
			}
		}

		if (mIsSearchOn && mPaginationSearchId != null) {
			if (TextUtils.isEmpty(mFocusImId)) {
				mPaginationSearchId = null;
				mFocusImId = mAdapter.getFirstSearchImId(mSearchQryStr);
				mAdapter.focusSearch(mFocusImId);
			}
		}

		if (!hasFocusIm() && (apply || smoothScroll)) {
			moveToBottom("updateListView");
		}

		if (mAdapter.getItemCount() < 5) {
			mRlScrollToBottomHolder.setVisibility(View.GONE);
		}

		updateLastMsgReceivedAt();
		// Refreshes once more after one second, and only while the fragment is still active.
		if (mIsShareLocation) {
			mHandler.postDelayed(() -> {
				if (isActive()) {
					updateListView("Runnable",false);
					mIsShareLocation = false;
				}
			}, 1000);
		}
	}

	/**
	 * Returns true for an empty list.
	 */
	private boolean isAllStarred(List<AppCommon.ChatMsg> clubbedMsgs) {
		for (AppCommon.ChatMsg msg : clubbedMsgs) {
			if (!msg.isStarred) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collapses runs of image or video messages into one ClubbedFt entry. A run is consecutive,
	 * uncaptioned, not recalled, deleted or failed messages from the same side, each within one
	 * minute of the run's first message. Runs of four or more become one entry; shorter runs are
	 * emitted one by one. Search results are never clubbed.
	 */
	private ArrayList<AppCommon.ChatMsg> doClubbedFtAction(ArrayList<AppCommon.ChatMsg> msgList) {
		if (mIsSearchOn) {
			return msgList;
		}

		// A single message is returned as is, because the loop below only emits the first message
		// once it reaches index 1. An empty list yields an empty list.
		if (msgList.size() == 1) {
			return msgList;
		}

		AppCommon.ChatMsg prevMsg = null;
		ArrayList<AppCommon.ChatMsg> finalList = new ArrayList<>();
		for (int i = 0; i < msgList.size(); i++) {
			AppCommon.ChatMsg msg = msgList.get(i);
			if (i == 0) {
				// first message
			} else {
				prevMsg = msgList.get(i - 1);
				if (isClubbedWithPrev(msg, prevMsg, finalList)) {
					if (isLastChatInHistory(i, msgList.size() - 1)) {
						// mClubbedMsgs holds the run oldest first. After reversing, the last
						// element is the oldest, so the combined entry takes its time, sender and
						// status from the oldest message. For a run a, b, c, d the id becomes
						// "a-d".
						Collections.reverse(mClubbedMsgs);
						if (mClubbedMsgs.size() >= 4) {
							AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
							AppCommon.ChatMsg lastMsg = mClubbedMsgs.get(mClubbedMsgs.size() - 1);
							chatMsg.id = lastMsg.id + "-" + mClubbedMsgs.get(0).id;
							chatMsg.isSelf = lastMsg.isSelf;
							chatMsg.msgAt = lastMsg.msgAt;
							chatMsg.phoneNumber = lastMsg.phoneNumber;
							chatMsg.displayName = lastMsg.displayName;
							chatMsg.isGroup = lastMsg.isGroup;
							chatMsg.gid = lastMsg.gid;
							chatMsg.msg = lastMsg.msg;
							chatMsg.status = lastMsg.status;
							chatMsg.isStarred = isAllStarred(mClubbedMsgs);
							// Removing from the end of the reversed list restores oldest-first
							// order in clubbedChats and leaves mClubbedMsgs empty for the next run
							// or call.
							for (int pos = mClubbedMsgs.size() - 1; pos >= 0; pos--) {
								chatMsg.clubbedChats.add(mClubbedMsgs.remove(pos));
							}

							chatMsg.type = AppCommon.ChatType.ClubbedFt;
							chatMsg.normalize();
							finalList.add(chatMsg);
						} else {
							if (mClubbedMsgs.size() > 0) {
								for (int pos = mClubbedMsgs.size() - 1; pos >= 0; pos--) {
									finalList.add(mClubbedMsgs.remove(pos));
								}
							}
						}

						// The run reached the end of the list, so it is flushed here; nothing else
						// remains to add.
						return finalList;
					}
				} else {
					// The current message breaks any pending run. The run is flushed before the
					// current message is added, so the order stays the same.
					Collections.reverse(mClubbedMsgs);
					if (mClubbedMsgs.size() >= 4) {
						AppCommon.ChatMsg chatMsg = new AppCommon.ChatMsg();
						AppCommon.ChatMsg lastMsg = mClubbedMsgs.get(mClubbedMsgs.size() - 1);
						chatMsg.id = lastMsg.id + "-" + mClubbedMsgs.get(0).id;
						chatMsg.isSelf = lastMsg.isSelf;
						chatMsg.msgAt = lastMsg.msgAt;
						chatMsg.phoneNumber = lastMsg.phoneNumber;
						chatMsg.displayName = lastMsg.displayName;
						chatMsg.isGroup = lastMsg.isGroup;
						chatMsg.gid = lastMsg.gid;
						chatMsg.msg = lastMsg.msg;
						chatMsg.status = lastMsg.status;
						chatMsg.isStarred = isAllStarred(mClubbedMsgs);
						for (int pos = mClubbedMsgs.size() - 1; pos >= 0; pos--) {
							chatMsg.clubbedChats.add(mClubbedMsgs.remove(pos));
						}

						chatMsg.type = AppCommon.ChatType.ClubbedFt;
						chatMsg.normalize();
						finalList.add(chatMsg);
						finalList.add(msg);
					} else {
						if (mClubbedMsgs.size() > 0) {
							for (int pos = mClubbedMsgs.size() - 1; pos >= 0; pos--) {
								finalList.add(mClubbedMsgs.remove(pos));
							}
							finalList.add(msg);
						} else {
							// When index 0 is not part of a run, it is only added here, alongside
							// index 1.
							if (i == 1) {
								if (prevMsg != null) {
									finalList.add(prevMsg);
								}
							}

							finalList.add(msg);
						}
					}
				}
			}
		}

		return finalList;
	}


	/**
	 * Has side effects: it appends to mClubbedMsgs and may drop the last entry of finalList. Call
	 * it only once per message, in list order.
	 */
	private boolean isClubbedWithPrev(AppCommon.ChatMsg currentMsg, AppCommon.ChatMsg prevMsg,
									  ArrayList<AppCommon.ChatMsg> finalList) {
		boolean status = false;
		if (!currentMsg.isRecalled && !currentMsg.isDeleted && !currentMsg.isFtFailed &&
				!prevMsg.isRecalled && !prevMsg.isDeleted && !prevMsg.isFtFailed &&
				(TextUtils.isEmpty(currentMsg.caption) && TextUtils.isEmpty(prevMsg.caption))) {
			if (currentMsg.isSelf == prevMsg.isSelf) {
				if ((currentMsg.type == AppCommon.ChatType.FtImage || (currentMsg.type == AppCommon.ChatType.FtVideo)) &&
						(prevMsg.type == AppCommon.ChatType.FtImage || (prevMsg.type == AppCommon.ChatType.FtVideo))) {
					// The window is measured from the run's first message, not the previous one.
					// With a first message at 10:00:00, one at 10:00:59 joins and one at 10:01:00
					// does not.
					long msgAt = mClubbedMsgs.size() == 0 ? prevMsg.msgAt : mClubbedMsgs.get(0).msgAt;
					if (currentMsg.msgAt < (msgAt + DateUtils.MINUTE_IN_MILLIS)) {
						status = true;
						if (mClubbedMsgs.size() == 0) {
							// The previous message starts the group; drop it from the list if it was already added.
							mClubbedMsgs.add(prevMsg);
							// The previous message may already have been emitted as a single
							// entry. It is removed here so it appears only inside the run.
							if (finalList.size() != 0) {
								finalList.remove(finalList.size() - 1);
							}
						}
						mClubbedMsgs.add(currentMsg);
					}
				}
			}
		}

		return status;
	}


}
