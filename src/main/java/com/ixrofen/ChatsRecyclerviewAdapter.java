/*
 * Backs the chat list screen: setData rebuilds two lists appended in step, chat rows in
 * mChatHistories and photo load descriptors in mBitmapInfos, so a row's list index also finds its
 * picture. While rebuilding, setLastMsg works out each row's preview text, and in search mode
 * matching contacts not already listed are appended. onBindViewHolder draws rows through
 * updateView, while updateSingleItem patches a row that is on screen in place for picture, mute,
 * transfer, typing and presence events. A typing indicator is undone by a TypingNotify posted on
 * mHandler 3000 ms later. The selected session ids decide which rows are highlighted.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.HyperlinkUtil;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ViewUtils;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChatsRecyclerviewAdapter extends RecyclerView.Adapter<ChatsRecyclerviewAdapter.MyViewHolder> {

	private final static String TAG = "ChatsRecyclerviewAdapter";

	/**
	 * Static so the static setImStatus can use it; each constructor call overwrites it with the
	 * tick drawable for the current theme.
	 */
	private static int tick_single;

	/**
	 * Each setData call clears and refills this list and mBitmapInfos in the same order, so index
	 * i in one matches index i in the other.
	 */
	private final List<AppCommon.ChatHistory> mChatHistories = new ArrayList<>();
	private final List<BitmapLoadingProcess.BitmapInfo> mBitmapInfos = new ArrayList<>();
	/**
	 * Pixel size of the profile picture, used for both width and height of every bitmap request.
	 */
	private final float PIC_SIZE;
	private final int LAST_MSG_FONT_COLOR;

	/**
	 * Pending typing-timeout runnables keyed by session id, so a newer typing event can cancel the
	 * older timer.
	 */
	private final Map<String, TypingNotify> mTypingNotifies = new ArrayMap<>();

	/**
	 * Session ids of the selected rows; updateView highlights any row whose id is in this list.
	 */
	private final List<String> mSelectedItems = new ArrayList<>();

	private final RecyclerView mRecyclerView;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so
	 * TypingNotify runs on that thread.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Set by setData; when true, moveToChatView closes the search view and opens the chat by
	 * contact.
	 */
	private boolean mIsSearchOn = false;

    public ChatsRecyclerviewAdapter(Context context, RecyclerView recyclerView) {
		mRecyclerView = recyclerView;
		PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
		LAST_MSG_FONT_COLOR = AppUtils.getResourceColor(R.color.colorFontLastMsg);
		tick_single = CustomTheme.isDarkTheme() ? R.drawable.ic_tick_single_dark_theme : R.drawable.tick_single;
    }

	/**
	 * Returns null when there are no contacts, otherwise a list that may be empty. A contact is
	 * included only if it has a non-empty session id, matches the search term and has no row with
	 * the same session id (compared ignoring case) already in mChatHistories.
	 */
	private ArrayList<AppCommon.ChatHistory> searchInContacts(String searchTerm) {
		ArrayList<AppCommon.MyContact> myContacts = AppDataManager.getInstance().getContacts(false);
		if(myContacts.size() == 0) return null;
		ArrayList<AppCommon.ChatHistory> contactHistory = new ArrayList<>();
		for(int i=0;i<myContacts.size();i++) {
			AppCommon.MyContact mc = myContacts.get(i);
			String sessionId = AppDataManager.getInstance().getSessionId(mc.phoneNumber, null);
			if(!TextUtils.isEmpty(sessionId)) {
				AppCommon.ChatHistory ch = new AppCommon.ChatHistory(sessionId, mc.phoneNumber, null);
				ch.setContactInfo("", mc);
				if(ch.contains(searchTerm, true)) {
					boolean found = false;
					if(mChatHistories.size()>0) {
						// Scans the rows already built by setData, so this must run after the main
						// loop has filled mChatHistories.
						for (int j = mChatHistories.size() -1; j >= 0; j--) {
							if (mChatHistories.get(j).sessionId.equalsIgnoreCase(ch.sessionId)) {
								found = true;
								break;
							}
						}
					}
					// Pinned and archived flags come from the fragment's static collections; an
					// empty collection means false.
					if(ChatsRecyclerviewFragment.mPinnedChats.size()!=0) {
						ch.isPinned = ChatsRecyclerviewFragment.mPinnedChats.contains(sessionId);
					} else {
						ch.isPinned  = false;
					}
					if(ChatsRecyclerviewFragment.mArchivedChats.size()!=0) {
						ch.isArchived = ChatsRecyclerviewFragment.mArchivedChats.containsKey(sessionId);
					} else {
						ch.isArchived = false;
					}
					if(!found) {
						ch.lastChatMsg = new AppCommon.ChatMsg();
						ch.lastChatMsg.uiMsg = ch.lastChatMsg.msg = ch.uiMsg = ch.phoneNumber;
						// The position passed is mChatHistories.size() + i, but the descriptor is
						// appended to mBitmapInfos right after the rows, in the same order as
						// contactHistory.
						setBitmapPic(mChatHistories.size() + i, ch);
						contactHistory.add(ch);
					}
				}
			}
		}
		return contactHistory;
	}

	/**
	 * Replaces all rows and returns the new row count, contact matches included. Example: 5
	 * histories with search on, 2 matching the query and 1 extra matching contact gives 3.
	 */
	public int setData(List<AppCommon.ChatHistory> chatHistories, boolean isSearchOn, String searchQuery, List<String> selectedItems) {
		System.currentTimeMillis();
		mChatHistories.clear();
		mBitmapInfos.clear();
		mSelectedItems.clear();
		// Copies the caller's selection, so later changes to the caller's list do not affect
		// highlighting.
		mSelectedItems.addAll(selectedItems);

		mIsSearchOn = isSearchOn;

		for (int i = 0; i < chatHistories.size(); i++) {
			AppCommon.ChatHistory ch = chatHistories.get(i);
			// Normalization runs before the search filter, so rows that are filtered out are
			// normalized as well.
			ch.normalize();
			if (isSearchOn) {
				if (!ch.contains(searchQuery, true)) {
					continue;
				}
			}

			AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(ch.phoneNumber);

			// A row with no stored contact gets one: the self contact for the user's own number,
			// otherwise a new contact from the row's number, name and group id.
			if (myContact == null && ch.phoneNumber != null) {
				if (MainActivity.isSelf(ch.phoneNumber)) {
					myContact = AppCommon.MyContact.getSelf(true);
				} else {
					myContact = AppDataManager.getInstance().addContact(ch.phoneNumber, ch.displayName, ch.gid);
				}
			}
			if(myContact!=null)
				ch.uiIsKnownContact = myContact.isKnownContact();

			// The newest recent message becomes the preview message. With no recent messages,
			// lastChatMsg keeps whatever it already held.
			if (ch.recentMessages.size() != 0) {
				ch.lastChatMsg = ch.recentMessages.get(ch.recentMessages.size() - 1);
				if (ch.lastChatMsg != null) {
					ch.lastChatMsg.decompressText("CsA");
					ch.lastChatMsg.constructorNormalize();
				}
			}
			// The preview text must be set before the row is added, because updateView only reads
			// uiMsg and never rebuilds it.
			setLastMsg(ch);
			setBitmapPic(i, ch);
			mChatHistories.add(ch);
		}
		// Contact matches go after all history rows, so their bitmap descriptors also follow in
		// mBitmapInfos.
		if(isSearchOn) {
			ArrayList<AppCommon.ChatHistory> aSca = searchInContacts(searchQuery);
			if(aSca!=null) mChatHistories.addAll(aSca);
		}
		notifyDataSetChanged();
		return mChatHistories.size();
	}

	/**
	 * Picks the preview text in priority order: a recalled message shows its raw text; file
	 * transfers, info or special messages and special exchange messages show a title. Other
	 * messages get hyperlink detection, HTML formatting or a quote title, then an exchange
	 * sub-type override, then the unsupported-version text. In the recalled branch ch.uiMsg is
	 * left unchanged.
	 */
	private void setLastMsg(AppCommon.ChatHistory ch) {
		if(ch.lastChatMsg != null) {
			AppCommon.ChatMsg lastChatMsg = ch.lastChatMsg;
			if (lastChatMsg.isRecalled) {
				lastChatMsg.uiMsg = lastChatMsg.msg;
			} else {
				if (lastChatMsg.ft != null) {
					lastChatMsg.uiMsg = lastChatMsg.getTitleMsg();
					// -1 makes updateView render plain HTML instead of a hyperlink.
					lastChatMsg.hyperLinkState = -1;
				} else if(lastChatMsg.exChangeMsg == null &&
						(lastChatMsg.type == AppCommon.ChatType.Info || ChatUtils.isSpTypeMsg(lastChatMsg.msg))
				) {
					lastChatMsg.uiMsg = lastChatMsg.getTitleMsg();
					lastChatMsg.hyperLinkState = -1;
				}else if(lastChatMsg.exChangeMsg != null && ChatUtils.isSpTypeMsg(lastChatMsg, lastChatMsg.exChangeMsg.msg)) {
					lastChatMsg.uiMsg = lastChatMsg.getTitleMsg();
					lastChatMsg.hyperLinkState = -1;
				} else {

					// Detection only runs for Msg-type messages whose state is still -1; a 0 or 1
					// from an earlier pass stays on the message object.
					if(lastChatMsg.type == AppCommon.ChatType.Msg && lastChatMsg.hyperLinkState == -1) {
						if (ChatUtils.isExchangeMsg(lastChatMsg.msg)) {
							if (lastChatMsg.exChangeMsg != null && lastChatMsg.exChangeMsg.chatSubType != AppCommon.ChatSubType.None) {
								lastChatMsg.hyperLinkState = -1;
							} else {
								lastChatMsg.hyperLinkState = HyperlinkUtil.isHyperLink(lastChatMsg.msg) ? 1 : 0;
							}
						} else {
							lastChatMsg.hyperLinkState = HyperlinkUtil.isHyperLink(lastChatMsg.msg) ? 1 : 0;
						}
					}
					// Only a state of 1 keeps the raw text, since the hyperlink renderer works on
					// unformatted text; 0 and -1 both go through HTML formatting.
					if(lastChatMsg.hyperLinkState != 1) {
						if (lastChatMsg.quoteMsg == null)
							lastChatMsg.uiMsg = ChatUtils.toHtmlString(lastChatMsg.msg, lastChatMsg.isBold, lastChatMsg.isUnderline, lastChatMsg.isItalic);
						else
							lastChatMsg.uiMsg = lastChatMsg.getTitleMsg();
					} else {
						lastChatMsg.uiMsg = lastChatMsg.msg;
					}

					// Runs after formatting, so an exchange sub-type always replaces the text
					// chosen above.
					if (lastChatMsg.exChangeMsg != null) {
						if (lastChatMsg.exChangeMsg.chatSubType == AppCommon.ChatSubType.None) {
							lastChatMsg.uiMsg = lastChatMsg.msg;
						} else if (lastChatMsg.exChangeMsg.chatSubType == AppCommon.ChatSubType.Unknown) {
							lastChatMsg.uiMsg = "This message not supported in this version - " + lastChatMsg.exChangeMsg.subType;
						} else {
							lastChatMsg.uiMsg = lastChatMsg.getTitleMsg();
						}
					}
					// Checked last, so an unsupported-version message shows this text whatever was
					// chosen before.
					if(lastChatMsg.verNotSupported) {
						lastChatMsg.uiMsg = "This message not supported in this version";
					}
				}

				ch.uiMsg = lastChatMsg.uiMsg;
			}

			// Group previews are prefixed with a sender name in updateView, so the name is set
			// here: "You" for the user's own messages, otherwise the stored name if no UI name
			// exists yet.
			if(ch.isGroup) {
				lastChatMsg.isGroupHighLighted = lastChatMsg.isGroupInfoHighLight();
				if(lastChatMsg.isSelf || MainActivity.isSelf(lastChatMsg.phoneNumber)) {
					lastChatMsg.uiDisplayName = "You";
				} else {
					if(TextUtils.isEmpty(lastChatMsg.uiDisplayName)) {
						lastChatMsg.uiDisplayName = lastChatMsg.displayName;
					}
				}
			}
		}
		// The manual unread mark is read from preferences under "mau" plus the session id,
		// defaulting to false, even when the row has no last message.
		ch.markedAsUnread = SharedPref.read("mau" + ch.sessionId, false);
	}

	/**
	 * Appends a photo descriptor keyed by phone number and group id. Groups use the group drawable
	 * as default and no contact photo URI. Individual chats also get a display character, used as
	 * a fallback when there is no image.
	 */
	private void setBitmapPic(int pos, AppCommon.ChatHistory ch) {
		BitmapLoadingProcess.BitmapInfo bm = new BitmapLoadingProcess.BitmapInfo(ch.phoneNumber + "_" + ch.gid, pos, -1);
		bm.setSize(PIC_SIZE, PIC_SIZE);

		if (ch.isGroup) {
			bm.setDefaultResId(R.drawable.group);
			bm.setDownloadPathOrUri(ch.downloadedPath, null);
		} else {
			bm.setDownloadPathOrUri(ch.downloadedPath, ch.photoUri);
			bm.setDisplayChar(AppCommon.getCharForCustomPic(ch.uiDisplayName));
		}
		mBitmapInfos.add(bm);
	}

	/**
	 * Same as setBitmapPic but replaces the entry at pos. Any exception, such as pos outside the
	 * list, is swallowed and leaves the list unchanged.
	 */
	private void updateBitmapPic(int pos, AppCommon.ChatHistory ch) {
		try {
			BitmapLoadingProcess.BitmapInfo bm = new BitmapLoadingProcess.BitmapInfo(ch.phoneNumber + "_" + ch.gid, pos, -1);
			bm.setSize(PIC_SIZE, PIC_SIZE);

			if (ch.isGroup) {
				bm.setDefaultResId(R.drawable.group);
				bm.setDownloadPathOrUri(ch.downloadedPath, null);
			} else {
				bm.setDownloadPathOrUri(ch.downloadedPath, ch.photoUri);
				bm.setDisplayChar(AppCommon.getCharForCustomPic(ch.uiDisplayName));
			}
			mBitmapInfos.set(pos, bm);
		} catch (Exception ex) {}
	}

	/**
	 * Returns null only when the list is empty; an out-of-range position on a non-empty list still
	 * throws.
	 */
	private BitmapLoadingProcess.BitmapInfo getBitmapInfo(int pos) {
		if(mBitmapInfos.size() != 0) {
			return mBitmapInfos.get(pos);
		}

		return null;
	}

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chats_recyclerview_list_item, parent, false);


        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
		// Rows are always drawn from the stored data; binding never recomputes preview text.
		updateView(position, holder, mChatHistories.get(position));
    }

    @Override
    public int getItemCount() {
		return mChatHistories.size();
    }

	/**
	 * Ignores taps while the fragment's action mode is showing, and ignores positions past the
	 * end, which can come from click listeners bound before a shorter setData.
	 */
	public void onItemClick(int position) {
		if(ChatsRecyclerviewFragment.isActive() && ChatsRecyclerviewFragment.getThis().isActionModeShowing()) {
			return;
		}

		if(mChatHistories.size() <= position) return;

		MainActivity.getThis().hideFabIcon();

		moveToChatView(position);
	}

	public void moveToChatView(int position) {
		if (mChatHistories.size() <= position) return;

		AppCommon.ChatHistory ch = mChatHistories.get(position);

		// Group rows open by the special phone number derived from the group id; other rows open
		// by phone number.
		String sessionId = ch.isGroup? AppDataManager.getSpGroupPhoneNo(ch.gid) : ch.phoneNumber;

		// Three routes: a search result opens the chat view by contact, a blast row opens it with
		// a map from display name to member contacts, and any other row goes through doMcChat.
		if(mIsSearchOn) {
			AppCommon.MyContact mc = AppDataManager.getInstance().getMyContact(sessionId);
			MainActivity.getThis().closeSearchView();
			AppUtils.hideKeyboard();
			MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, mc);
		} else if(ch.isBlast) {
			List<AppCommon.MyContact> contacts = AppDataManager.getInstance().getBlastGroupContact(ch.lastChatMsg.gid);
			// No member list for the blast id means nothing is opened.
			if(contacts == null) return;
			Map<String, Object> contactForMC = new HashMap<>();
			contactForMC.put(ch.displayName, contacts);
			MainActivity.getThis().switchFragment(AppCommon.FragmentType.ChatView, contactForMC);
		} else {
			MainActivity.getThis().doMcChat(sessionId);
		}
	}

	/**
	 * Finds the first row for the session (group id wins over phone number), refreshes its contact
	 * info and stores it back. It then patches the row's view for the given operation only if that
	 * row is on screen. Unknown operations still refresh the data.
	 */
	public void updateSingleItem(String gid, String pNo, String operation) {
		String sessionId;
		if(!TextUtils.isEmpty(gid)) {
			sessionId = AppDataManager.getSpGroupPhoneNo(gid);
		} else {
			sessionId = pNo;
		}

		for(int i=0;i<mChatHistories.size();i++) {
			AppCommon.ChatHistory ch = mChatHistories.get(i);
			if(!ch.sessionId.equals(sessionId)) continue;
			ch.setContactInfo("", AppDataManager.getInstance().getMyContact(sessionId));
			AppDataManager.getInstance().setChatHistory(ch);
			View view = getViewByPosition(i);
			// An off-screen row returns here; its new data is drawn the next time it is bound.
			if(view == null) return;
			switch(operation) {
				case "grouppicchange":
				case "picreceive": {
						BitmapLoadingProcess.BitmapInfo bmf = getBitmapInfo(i);
						// The descriptor is rebuilt only when the current one has no path; the
						// picture is reloaded either way.
						if(bmf != null && TextUtils.isEmpty(bmf.getPath())) {
							updateBitmapPic(i, ch);
						}
						ImageView iv = view.findViewById(R.id.chatirIvPhoto);
						TextView charView = view.findViewById(R.id.chatirTvChar);
						MainActivity.mBmLoader.loadBitmap(iv, charView, getBitmapInfo(i));
					}
					break;
				case "unmute":
				case "mute": {
						ImageView iv = view.findViewById(R.id.chatirIvMuted);
						iv.setVisibility(ch.isMuted? View.VISIBLE : View.GONE);
					}
					break;
				case "ftstatus": {
						notifyItemChanged(i);
					}
					break;
				// Cancels any pending restore for this session, shows the typing text in bold,
				// hides status and star icons, then schedules a fresh restore. Example: two typing
				// events 1 s apart remove the first timer, so the row reverts 3 s after the
				// second.
				case "typingnotify": {
					TypingNotify tn = mTypingNotifies.get(sessionId);
					if(tn != null) mHandler.removeCallbacks(tn);
					TextView tvLastMsg = view.findViewById(R.id.chatirTvLastMsg);
					ImageView ivStatus = view.findViewById(R.id.chatirIvMsgStatus);
					ImageView ivStar = view.findViewById(R.id.chatirIvMsgStar);
					String typingStatus;
					if(!TextUtils.isEmpty(gid)) {
						AppCommon.MyContact mc = AppDataManager.getInstance().getMyContact(pNo);
						// In a group, pNo is the typer, shown by contact name when known,
						// otherwise by number.
						typingStatus = Lang.getText("", "%s is typing...", (mc != null? mc.displayName : pNo));
					} else
						typingStatus = Lang.getText("", "typing...");
					tvLastMsg.setText(typingStatus);
					tvLastMsg.setTypeface(null, Typeface.BOLD);
					tvLastMsg.setTextColor(MainActivity.getColorAppDisplayText());
					tvLastMsg.setVisibility(View.VISIBLE);
					ivStatus.setVisibility(View.GONE);
					ivStar.setVisibility(View.GONE);
					tn = new TypingNotify(sessionId, mRecyclerView);
					mTypingNotifies.put(sessionId, tn);
					mHandler.postDelayed(tn, 3000);
					}
					break;
				case "info": {
						View v = view.findViewById(R.id.chatirVBuddyPresence);
						AppUtils.updateBuddyPresence(!ch.isGroup, ch.uiIsKnownContact, v, ch.presence);
					}
					break;
				default:
					break;
			}
			// Only the first row with a matching session id is handled.
			break;
		}
	}

	/**
	 * Acts only when chatMsg is the last message of its chat's row; the update then uses the
	 * message's own group id and phone number, not the arguments.
	 */
	public void updateIfLastIm(String gid, String pNo, AppCommon.ChatMsg chatMsg, String operation) {
		String sessionId = AppDataManager.getInstance().getSessionId(pNo, gid);
		boolean updateSingle = false;
		for(int i=0;i<mChatHistories.size();i++) {
			AppCommon.ChatHistory ch = mChatHistories.get(i);
			if(ch.sessionId.equals(sessionId)) {
				if(ch.lastChatMsg != null && ch.lastChatMsg.id.equals(chatMsg.id)) {
					updateSingle = true;
					break;
				}
			}
		}
		if(updateSingle) {
			updateSingleItem(chatMsg.gid, chatMsg.phoneNumber, operation);
		}
	}

	/**
	 * Cancels pending restores, either all or the one for a session. Map entries stay and the row
	 * is not redrawn, so any typing text on screen remains until the row is bound again.
	 */
	public void removeTypingNotify(boolean removeAll, String gid, String phoneNumber) {
		if(removeAll) {
			for (String key :
					mTypingNotifies.keySet()) {
				TypingNotify tn = mTypingNotifies.get(key);
				if (tn != null) mHandler.removeCallbacks(tn);
			}
		} else {
			String sessionId;
			if(!TextUtils.isEmpty(gid)) {
				sessionId = AppDataManager.getSpGroupPhoneNo(gid);
			} else {
				sessionId = phoneNumber;
			}
			TypingNotify tn = mTypingNotifies.get(sessionId);
			if (tn != null) mHandler.removeCallbacks(tn);
		}
	}

	/**
	 * Returns the row's view only if it is laid out now, otherwise null; a layout manager that is
	 * not a LinearLayoutManager also gives null through the caught cast failure.
	 */
	public View getViewByPosition(int position) {
		if(mRecyclerView == null) return null;
		try {
			LinearLayoutManager mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
			if (mLayoutManager != null)
				return mLayoutManager.findViewByPosition(position);
			return null;
		} catch (Exception ex) {return null;}
	}

	/**
	 * Bounds-checked access: null for any position outside the list.
	 */
	public AppCommon.ChatHistory get(int position) {
		if(position < 0 || position >= mChatHistories.size()) return null;
		return mChatHistories.get(position);
	}

    /**
     * Holders are recycled, so every branch must set each view property the other branch changes;
     * otherwise a row would keep another row's look.
     */
    private void updateView(int position, MyViewHolder holder, final AppCommon.ChatHistory ch) {

		// The "archive" row is drawn as a centred bold label with photo, right column, preview and
		// listeners removed, and returns early.
		if(ch.sessionId.equals("archive")) {
			holder.rlPhoto.setVisibility(View.GONE);
			holder.llRight.setVisibility(View.GONE);
			holder.llLastMsgHolder.setVisibility(View.GONE);
			holder.ivGroupIndicator.setVisibility(View.GONE);
			holder.tvArchived.setVisibility(View.GONE);
			ViewUtils.setLinearEqualMargins(holder.tvDisplayName, ScreenInfo.getDPIvalue(10));
			ViewUtils.setLinearGravity(holder.llDisplayNameHolder, Gravity.CENTER);
			holder.tvDisplayName.setText(Html.fromHtml(ch.uiDisplayName));
			holder.tvDisplayName.setTypeface(null, Typeface.BOLD);
			holder.tvDisplayName.setTextColor(AppUtils.getResourceColor(R.color.bluegray));
			holder.rlParentHolder.setBackgroundColor(0);
			holder.ivSelection.setVisibility(View.GONE);
			holder.rlPhoto.setOnClickListener(null);
			holder.llBody.setOnClickListener(null);
			holder.llRight.setOnClickListener(null);
			return;
		} else {
			holder.rlPhoto.setVisibility(View.VISIBLE);
			holder.llRight.setVisibility(View.VISIBLE);
			holder.llLastMsgHolder.setVisibility(View.VISIBLE);
			holder.tvDisplayName.setText(Html.fromHtml(ch.uiDisplayName));
			ViewUtils.setLinearEqualMargins(holder.tvDisplayName, 0);
			ViewUtils.setLinearGravity(holder.llDisplayNameHolder, Gravity.START);
			holder.tvDisplayName.setTypeface(null, Typeface.NORMAL);
			holder.tvDisplayName.setTextColor(MainActivity.getColorAppDisplayText());
		}

		// Disabled groups get a grey indicator; enabled groups get the fixed blue tint.
		holder.ivGroupIndicator.setColorFilter((ch.isGroup && !ch.isEnabled)? Color.GRAY : Color.parseColor("#00B2EF"));
		holder.ivGroupIndicator.setVisibility(ch.isGroup? View.VISIBLE : View.GONE);
		holder.ivPinned.setVisibility(ch.isPinned? View.VISIBLE : View.GONE);

        String uiMsg = ch.uiMsg;

        // A non-empty preview assumes lastChatMsg is set, which setData and searchInContacts
        // provide.
        if(!TextUtils.isEmpty(uiMsg)) {
			holder.tvLastMsg.setVisibility(View.VISIBLE);
			AppCommon.ChatMsg lastChatMsg = ch.lastChatMsg;
			if (lastChatMsg.hyperLinkState == 1) {
				// Group rows prefix the sender name except for info or error messages; URL
				// messages link the HTML-stripped text, and replies link the reply's message.
				if(ch.isGroup && !lastChatMsg.isInfoErrType()) {
					if(lastChatMsg.type == AppCommon.ChatType.Url) {
						HyperlinkUtil.setHyperlink(holder.tvLastMsg, lastChatMsg.uiDisplayName + ": ", Html.fromHtml(lastChatMsg.uiMsg).toString(), -1);
					} else if(lastChatMsg.replyMsg != null){
						HyperlinkUtil.setHyperlink(holder.tvLastMsg, lastChatMsg.uiDisplayName + ": ", lastChatMsg.replyMsg.replyChatMsg, -1);
					} else {
						HyperlinkUtil.setHyperlink(holder.tvLastMsg, lastChatMsg.uiDisplayName + ": ", lastChatMsg, -1);
					}
				} else {
					if(lastChatMsg.type == AppCommon.ChatType.Url) {
						HyperlinkUtil.setHyperlink(holder.tvLastMsg, Html.fromHtml(lastChatMsg.uiMsg).toString(), -1);
					} else if(lastChatMsg.replyMsg != null){
						HyperlinkUtil.setHyperlink(holder.tvLastMsg, lastChatMsg.replyMsg.replyChatMsg, -1);
					} else {
						HyperlinkUtil.setHyperlink(holder.tvLastMsg, lastChatMsg, -1);
					}
				}
			} else {
				if(ch.isGroup && !lastChatMsg.isInfoErrType()) {
					holder.tvLastMsg.setText(lastChatMsg.uiDisplayName + ": " +  Html.fromHtml(lastChatMsg.uiMsg));
				} else {
					holder.tvLastMsg.setText(Html.fromHtml(lastChatMsg.uiMsg));
				}
			}
			holder.tvLastMsg.setTypeface(null, Typeface.NORMAL);
			if(CustomTheme.isDarkTheme()) {
				holder.ivStar.setColorFilter(MainActivity.getColorAppDisplaySubText());
			} else {
				holder.ivStar.setColorFilter(Color.GRAY);
			}
			holder.ivStar.setVisibility(showStar(lastChatMsg) ? View.VISIBLE : View.GONE);

            holder.tvLastMsgAt.setVisibility(View.VISIBLE);
			holder.tvLastMsgAt.setText(ch.uiMsgAt);
			holder.tvLastMsgAt.setTypeface(null, Typeface.NORMAL);
            // Own messages show a status icon except for Error and Info types; others show one
            // only when recalled, deleted or of an unsupported version.
            if (lastChatMsg.isSelf) {

				switch (lastChatMsg.type) {
					case Error:
					case Info: {
						holder.ivStatus.setVisibility(View.GONE);
					}
					break;

					default:
						if (lastChatMsg.status == AppCommon.ChatStatus.Sending) {
							// While sending, the time text is replaced by "Sending.." and
							// setImStatus then sets the icon.
							holder.tvLastMsgAt.setText(Lang.getText("V250", "Sending.."));
							holder.ivStatus.setVisibility(View.GONE);
						}
                    	ChatsRecyclerviewAdapter.setImStatus(lastChatMsg, holder.tvLastMsg, holder.ivStatus);
					break;
				}
            } else {
            	holder.ivStatus.setVisibility(View.GONE);
            	if(lastChatMsg.isRecalled || lastChatMsg.isDeleted || lastChatMsg.verNotSupported)
					ChatsRecyclerviewAdapter.setImStatus(lastChatMsg, holder.tvLastMsg, holder.ivStatus);
			}

            // A row is bold if it has unread messages, a group highlight or a manual unread mark.
            if(ch.unreadCount != 0 || lastChatMsg.isGroupHighLighted || ch.markedAsUnread) {
				holder.tvDisplayName.setTypeface(null, Typeface.BOLD);
				holder.tvLastMsg.setTypeface(null, Typeface.BOLD);
				holder.tvLastMsgAt.setTypeface(null, Typeface.BOLD);
			}
        } else {
			holder.ivStar.setVisibility(View.GONE);
            holder.tvLastMsg.setVisibility(View.GONE);
			holder.ivStatus.setVisibility(View.GONE);

            // A group with no messages and no preview still shows its time text when it has one.
            if(ch.isGroup && ch.messages.size()==0) {
                if(!TextUtils.isEmpty(ch.uiMsgAt)) {
                    holder.tvLastMsgAt.setText(ch.uiMsgAt);
                    holder.tvLastMsgAt.setVisibility(View.VISIBLE);
                } else {
                    holder.tvLastMsgAt.setVisibility(View.GONE);
                }
            } else {
				holder.tvLastMsgAt.setVisibility(View.GONE);
            }
		}

		holder.ivMuted.setVisibility(ch.isMuted? View.VISIBLE : View.GONE);
		holder.tvArchived.setVisibility(ch.isArchived? View.VISIBLE : View.GONE);
		holder.ivBlocked.setVisibility(ch.isBlocked ? View.VISIBLE : View.GONE);

		if(mSelectedItems.contains(ch.sessionId)) {
			holder.rlParentHolder.setBackgroundColor(CustomTheme.getInstance().getRowSelection());
			holder.ivSelection.setVisibility(View.VISIBLE);
		} else {
			holder.rlParentHolder.setBackgroundColor(0);
			holder.ivSelection.setVisibility(View.GONE);
		}

        // Looks up the descriptor by list index, which works because mBitmapInfos is filled in
        // step with mChatHistories.
        MainActivity.mBmLoader.loadBitmap(holder.ivContactPhoto, holder.tvContactPhotoChar, getBitmapInfo(position));
		AppUtils.updateBuddyPresence(!ch.isGroup, ch.uiIsKnownContact, holder.vBuddyPresence, ch.presence);

		// Listeners capture the position at bind time, and onItemClick checks it against the
		// current list size.
		holder.rlPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContactDialog(ch);
			}
		});
		holder.llBody.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(position);
			}
		});
		holder.llRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(position);
			}
		});
		// The badge is capped: an unread count of 150 shows "99+". A manual unread mark with no
		// count shows a blank badge.
		if(ch.unreadCount > 0) {
			holder.tvUnreadCount.setVisibility(View.VISIBLE);
			holder.tvUnreadCount.setText("" + (ch.unreadCount > 99 ? "99+" : ch.unreadCount));
		} else if(ch.markedAsUnread) {
			holder.tvUnreadCount.setVisibility(View.VISIBLE);
			holder.tvUnreadCount.setText(" ");
		} else {
			holder.tvUnreadCount.setVisibility(View.GONE);
		}
    }

	/**
	 * Deleted and recalled messages never show a star, even if starred.
	 */
	private boolean showStar(AppCommon.ChatMsg chatMsg) {
		if(chatMsg.isDeleted) return false;
		if(chatMsg.isRecalled) return false;
		return chatMsg.isStarred;
	}

	/**
	 * Returns false in this class; being protected, a subclass can override it.
	 */
	protected boolean isUnreadChatFound() {
		return false;
	}

	/**
	 * Picks the status icon in priority order: failed transfer, deleted or recalled, unsupported
	 * version, then the own message's send status. Every case except a non-group Read is tinted
	 * grey, or the sub-text colour in dark theme. The Read case keeps its blue double tick
	 * untinted after clearing the filter.
	 */
	public static void setImStatus(AppCommon.ChatMsg lastChatMsg, TextView tvLastMsg, ImageView ivStatus) {
		boolean toSetIcon = false;
		if (lastChatMsg.isFtFailed) {
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(android.R.drawable.stat_sys_download);
			toSetIcon = true;
		} else if(lastChatMsg.isDeleted || lastChatMsg.isRecalled) {
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.ic_delete);
			toSetIcon = true;
		} else {
			if(lastChatMsg.verNotSupported) {
				ivStatus.setImageResource(R.drawable.ic_version_not_supported);
				ivStatus.setVisibility(View.VISIBLE);
				toSetIcon = true;
			} else if(lastChatMsg.isSelf) {
				switch (lastChatMsg.status) {
					case Queued:
						ivStatus.setVisibility(View.VISIBLE);
						ivStatus.setImageResource(R.drawable.ic_clock);
						toSetIcon = true;
						break;
					case Sent:
					case Delivered:
						ivStatus.setVisibility(View.VISIBLE);
						ivStatus.setImageResource(tick_single);
						toSetIcon = true;
						break;
					case Read:
						ivStatus.setVisibility(View.VISIBLE);
						if(lastChatMsg.isGroup) {
							ivStatus.setImageResource(tick_single);
							toSetIcon = true;
						} else {
							ivStatus.setImageResource(R.drawable.ic_tick_double_blue);
							ivStatus.clearColorFilter();
						}
						break;

					case Sending:
						// A Sending status replaces the preview text itself: "Downloading.." for
						// an active document transfer, otherwise "Sending..".
						if(lastChatMsg.isDocShare() && lastChatMsg.ft != null && lastChatMsg.ft.isTransferActive) {
							tvLastMsg.setText(Lang.getText("V262", "Downloading.."));
						} else {
							tvLastMsg.setText(Lang.getText("V250", "Sending.."));
						}
						ivStatus.setVisibility(View.GONE);
						toSetIcon = true;
						break;

					case SendFailed:
						ivStatus.setVisibility(View.VISIBLE);
						ivStatus.setImageResource(android.R.drawable.stat_sys_upload);
						ivStatus.setColorFilter(MainActivity.getColorAppDisplaySubText());
						toSetIcon = true;
						break;

					default:
						ivStatus.setVisibility(View.GONE);
						toSetIcon = true;
						break;
				}
			} else {
				ivStatus.setVisibility(View.GONE);
				toSetIcon = true;
			}
		}

		if(toSetIcon) {
			if(CustomTheme.isDarkTheme()) {
				ivStatus.setColorFilter(MainActivity.getColorAppDisplaySubText());
			} else {
				ivStatus.setColorFilter(Color.GRAY);
			}
		}
	}

	public static boolean isRTL() {
		return isRTL(Locale.getDefault());
	}

	public static boolean isRTL(Locale locale) {
		// Judges direction by the first character of the locale's display name, counting both
		// right-to-left directionality classes.
		final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
		return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
	}

	// Restores the last message row once the typing indicator times out.
	private class TypingNotify implements Runnable {
    	private final String key;
    	private final RecyclerView recyclerView;
    	private TypingNotify(String key, RecyclerView recyclerView) {
    		this.key = key;
    		this.recyclerView = recyclerView;
		}
		/**
		 * Drops its own map entry, then finds the session's row. If the row is missing (position
		 * -1) or off screen, nothing else happens. Otherwise it restores the normal preview
		 * colour, text, star, status icon and weight that the typing notice replaced.
		 */
		@Override
		public void run() {
    		mTypingNotifies.remove(key);
    		int position = -1;
			AppCommon.ChatHistory ch = null;
			for(int i=0;i<mChatHistories.size();i++)
				if(mChatHistories.get(i).sessionId.equals(key)) {
					ch = mChatHistories.get(i);
					position = i;
					break;
				}
			View view = getViewByPosition(position);

			if(view == null) return;

			TextView tvLastMsg = view.findViewById(R.id.chatirTvLastMsg);
			if(ch!=null && ch.lastChatMsg != null) {
				AppCommon.ChatMsg lastChatMsg = ch.lastChatMsg;
				ImageView ivStatus = view.findViewById(R.id.chatirIvMsgStatus);
				ImageView ivStar = view.findViewById(R.id.chatirIvMsgStar);

				tvLastMsg.setTextColor(LAST_MSG_FONT_COLOR);
				tvLastMsg.setVisibility(View.VISIBLE);
				if (lastChatMsg.hyperLinkState == 1) {
					HyperlinkUtil.setHyperlink(tvLastMsg, lastChatMsg, -1);
				} else {
					tvLastMsg.setText(Html.fromHtml(lastChatMsg.uiMsg));
				}
				tvLastMsg.setTypeface(null, Typeface.NORMAL);
				ivStar.setVisibility(lastChatMsg.isStarred ? View.VISIBLE : View.GONE);
				if (lastChatMsg.isSelf) {
					switch (lastChatMsg.type) {
						case Error:
						case Info:
							ivStatus.setVisibility(View.GONE);
							break;

						default:
							ChatsRecyclerviewAdapter.setImStatus(lastChatMsg, tvLastMsg, ivStatus);
							break;
					}
				} else {
					ivStatus.setVisibility(View.GONE);
					if(lastChatMsg.isRecalled || lastChatMsg.isDeleted || lastChatMsg.verNotSupported)
						ChatsRecyclerviewAdapter.setImStatus(lastChatMsg, tvLastMsg, ivStatus);
				}

				if ((ch.unreadCount != 0 || lastChatMsg.isGroupHighLighted || ch.markedAsUnread))
					tvLastMsg.setTypeface(null, Typeface.BOLD);
				else
					tvLastMsg.setTypeface(null, Typeface.NORMAL);
			} else {
				tvLastMsg.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Always refreshes the whole list, even when nothing was selected.
	 */
	public void removeSelection() {
		if(mSelectedItems.size()!=0) mSelectedItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * Adding never creates duplicates. With refreshUI false, callers can change several selections
	 * and refresh once.
	 */
	public void setSelection(final String sessionId, boolean add, boolean refreshUI) {
		if(add) {
			if(!mSelectedItems.contains(sessionId))
				mSelectedItems.add(sessionId);
		} else {
			mSelectedItems.remove(sessionId);
		}
		if(refreshUI) notifyDataSetChanged();
	}

	/**
	 * Blast rows use a contact built from the display name. Rows without any contact open no
	 * dialog.
	 */
	private void showContactDialog(AppCommon.ChatHistory ch) {
		AppCommon.MyContact mc = AppDataManager.getInstance().getMyContact(ch.sessionId);
		if(ch.isBlast) {
			mc = AppCommon.MyContact.getBlastGroupMsgContact(ch.displayName);
		}
		if(mc == null) return;
		MainActivity.getThis().showContactPopupDialog(MainActivity.getThis(), mc, ch.gid);
	}

    /**
     * Finds each child view once per inflated row so binding can reuse them.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

		RelativeLayout rlParentHolder;
		RelativeLayout rlPhoto;
		LinearLayout llBody;
		LinearLayout llRight;
		LinearLayout llMutePinHolder;
		LinearLayout llLastMsgHolder;
		ImageView ivContactPhoto;
		LinearLayout llDisplayNameHolder;
		ImageView ivMuted;
		ImageView ivBlocked;
		ImageView ivSelection;
		ImageView ivStar;
		ImageView ivPinned;
		ImageView ivStatus;
		ImageView ivGroupIndicator;
		TextView tvDisplayName;
		TextView tvContactPhotoChar;
		View vBuddyPresence;
		TextView tvLastMsg;
		TextView tvLastMsgAt;
		TextView tvUnreadCount;
		TextView tvArchived;

		public MyViewHolder(View view) {
			super(view);

			rlParentHolder = (RelativeLayout) view.findViewById(R.id.chatirRlRoot);
			rlPhoto = (RelativeLayout) view.findViewById(R.id.chatirRlPhoto);
			llBody = view.findViewById(R.id.chatirLlBody);
			llRight = view.findViewById(R.id.chatirLlRight);
			llMutePinHolder = view.findViewById(R.id.chatirLlMutePinHolder);
			llLastMsgHolder = view.findViewById(R.id.chatirLlLastMsgHolder);
			ivContactPhoto = (ImageView) view.findViewById(R.id.chatirIvPhoto);
			llDisplayNameHolder = view.findViewById(R.id.chatirLlDisplayNameHolder);
			ivMuted = view.findViewById(R.id.chatirIvMuted);
			ivBlocked = view.findViewById(R.id.chatirIvBlocked);
			ivSelection = view.findViewById(R.id.chatirIvSelection);
			ivStar = view.findViewById(R.id.chatirIvMsgStar);
			ivPinned = view.findViewById(R.id.chatirIvPinned);
			ivStatus = view.findViewById(R.id.chatirIvMsgStatus);
			ivGroupIndicator = (ImageView) view.findViewById(R.id.chatirIvGroupIndicator);
			tvDisplayName = (TextView) view.findViewById(R.id.chatirTvDisplayName);
			tvContactPhotoChar = (TextView) view.findViewById(R.id.chatirTvChar);
			vBuddyPresence = view.findViewById(R.id.chatirVBuddyPresence);
			tvLastMsg = (TextView) view.findViewById(R.id.chatirTvLastMsg);
			tvLastMsgAt = (TextView) view.findViewById(R.id.chatirTvLastMsgAt);
			tvUnreadCount = (TextView) view.findViewById(R.id.chatirTvtvUnreadCount);
			tvArchived = (TextView) view.findViewById(R.id.chatirTvArchived);

			// The white theme draws the unread badge from the dialog background colour lightened
			// by 0.25, with primary-coloured text. Other themes use the primary colour lightened
			// by 0.25.
			if (CustomTheme.isWhiteTheme()) {
				tvUnreadCount.setBackground(BitmapUtils.getColoredCircle(BitmapUtils.lighten(MainActivity.getColorAppDialogBg(false), 0.25), 20, MainActivity.getColorPrimary()));
				tvUnreadCount.setTextColor(MainActivity.getColorPrimary());
			} else {
				tvUnreadCount.setBackground(BitmapUtils.getColoredCircle(BitmapUtils.lighten(MainActivity.getColorPrimary(), 0.25), 20));
			}

			// Clipping to the outline makes the photo and its fallback character follow the shape
			// of their backgrounds.
			ivContactPhoto.setClipToOutline(true);
			tvContactPhotoChar.setClipToOutline(true);

			// The mute/pin icons are laid out opposite to the locale's text direction.
			llMutePinHolder.setLayoutDirection((ChatsRecyclerviewAdapter.isRTL() ? ViewGroup.LAYOUT_DIRECTION_LTR : ViewGroup.LAYOUT_DIRECTION_RTL));
		}

    }
}
