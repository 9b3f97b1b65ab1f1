package com.ixrofen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.brivera.android.Moca;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.AppPermissionType;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.CustomAnim;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.MyUtils;
import com.ixrofen.apputils.QuoteMsg;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.apputils.TouchFlash;
import com.ixrofen.apputils.UrlMsg;
import com.ixrofen.audiorecorder.AudioRecorderAnim;
import com.ixrofen.dialogs.AudioRecorderDialog;
import com.ixrofen.emoji.actions.EmojIconActions;
import com.ixrofen.emoji.helper.EmojiconEditText;
import com.ixrofen.filepicker.FilePicker;
import com.ixrofen.scribble.PredefinedTextKeyboard;
import com.ixrofen.scribble.Sticker;
import com.ixrofen.scribble.StickerKeyboard;
import com.ixrofen.theme.CustomTheme;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatViewRecyclerViewFragment extends SuperFragment implements View.OnClickListener, TouchFlash.OnFlashListener, CustomAnim.OnCustomAnimListener, FilePicker.OnFilePickerListener, AudioRecorderAnim.OnRecordClickListener{
	private static AppCommon.MyContact mContact = null;
	private boolean mIsSearchOn = false, mIsMore = false;
	private String mFocusImId = "", mSearchQryStr = "";
	private Activity mActivity = null;
	private int mFilePickerId=0, mFocusPos = -1;
	private static boolean mIsBlastMsg=false;
	private RecyclerView mRvChat = null;
	private StickerKeyboard mStickerKeyboard = null;
	private PredefinedTextKeyboard mPredefined = null;
	private EmojIconActions mRichEmojIcon = null;
	private AudioRecorderDialog mAudioRecorderDialog = null;
	private LinearLayout mLlFontStyles = null;
	private TextView mTvFtPreview = null, mTvFloatingDate = null;
	private EmojiconEditText mEtSendText = null;
	private AppCommon.ChatHistory mContactChatHistory = null;
	private ArrayList<AppCommon.ChatMsg> mMsgList;
	private QuoteMsg mQuoteMsg = null;
	private AppCommon.ChatMsg mReplyChatMsg = null;
	private ImageView mIvFtPreview = null;
	private LinearLayout mLlFtPreview = null;
	private boolean mIsFontStyleVisible=false, mIsFtPreview = false;
	private ScribblePad mScribblePad = null;
	private ChatViewRecyclerViewAdapter mAdapter;
	private final List<String> mUnreadMsgIds;
	private final Runnable mRemoveUnreadIndicator;
	private final int[] FONT_STYLE_RES_IDS;
	private boolean mIsBoldOn = false, mIsItalicOn = false, mIsUnderlineOn = false;
	private final Handler mHandler;
	
	private int setListSize(int listSize) {
		int initialListSize = 0;
		if(ScreenInfo.NORMAL) {
			initialListSize = 5;
		} else if(ScreenInfo.LARGE) {
			initialListSize = 15;
		} else if(ScreenInfo.XLARGE) {
			initialListSize = 20;
		}
		
		if(listSize==0) {
			return initialListSize;
		} else {
			if(mContactChatHistory.uiMoreCount==0) {
				mContactChatHistory.uiMoreCount = 1;
			}
			
			int moreListSize = -1;
			if(TextUtils.isEmpty(mContact.starredImId)==true && mFocusPos==-1 && TextUtils.isEmpty(mFocusImId)==true && mFocusPos!=-1) {
				int calculatedListSize = initialListSize * mContactChatHistory.uiMoreCount * 3;
				if(listSize==(1+mContactChatHistory.uiMoreCount*10)) {
					mIsMore = true;
				} else if(calculatedListSize > listSize) {
					mIsMore = false;
				} else {
					moreListSize = listSize - calculatedListSize;
					mIsMore = true;
				}
				
				mIsMore = false;
				return moreListSize;
			} else {
				if((mFocusPos < 0)) {
					return 0;
				}
				
				if((mFocusPos < 0)) {
					return 0;
				}
			}
		}
		
		return -1;		
	}
	
	private void prepareData(boolean isSetStarredMsg) {		
		mMsgList.clear();
		String msgSessionId = AppDataManager.getInstance().getSessionId(mContact.phoneNumber, mContact.gid);
		// Sorting comes first so that messages.get(0) below is the first message in display order
		// when it stamps the encryption info message.
		mContactChatHistory = AppDataManager.getInstance().getChatHistory(msgSessionId);
		if(mContactChatHistory==null || mContactChatHistory.messages.size()==0) {
			mTvFloatingDate.setVisibility(View.GONE);
			return;
		}
		
		mContactChatHistory.setLastChatMsg();
		if(mIsSearchOn==true) {
			AppCommon.ChatMsg cm;
			for(int i=0;i<mContactChatHistory.searchMsgs.size();i++) {
				cm = mContactChatHistory.searchMsgs.get(i);
				if(isContains(cm)) mMsgList.add(cm);
			}
		} else {
			long dateDiff = -1;
			List<AppCommon.ChatMsg> tmpChatMsgList = new ArrayList<AppCommon.ChatMsg>();
			AppCommon.sortChatViewMsgs(mContactChatHistory.messages);
			if(mContactChatHistory.addEncryptionMessageForPrepareData()==true) {
				AppCommon.ChatMsg availInfoMsg = AppCommon.ChatMsg.prepareInfoMsg(mContactChatHistory.messages.get(0).msgAt);
				tmpChatMsgList.add(availInfoMsg);
			}
			
			// Messages are decompressed before being copied into the display list, so the list
			// holds the same objects in readable form.
			mContactChatHistory.decompressAllMessages();
			tmpChatMsgList.addAll(mContactChatHistory.messages);
			// dateDiff carries the previous shown message's msgAt, starting at -1, so the first
			// shown message is always offered a date header. A message with msgAt -1 sets it to 0,
			// and then no header check is made for the message after it.
			for(int i=0; i<tmpChatMsgList.size(); i++) {
				AppCommon.ChatMsg cm = tmpChatMsgList.get(i);
				// messages before a chat clear are not shown
				if(cm.clearChatTime!=-1) {
					continue;
				}
				
				if(dateDiff!=0) {
					AppCommon.ChatMsg dateInfoMsg = getDateInfoMsg(dateDiff, cm.msgAt, true);
					// getDateInfoMsg can return null, for example when both times fall on the same
					// day, and then no header is added.
					if(dateInfoMsg!=null) mMsgList.add(dateInfoMsg);
				}
				
				mMsgList.add(cm);
				dateDiff = cm.msgAt;
				if(dateDiff==-1) dateDiff = 0;
			}
		}
		
		if(TextUtils.isEmpty(mContact.extras)==false) {
			// The extras format is "replyftid::<message id>". The matching shown message becomes
			// the pending reply.
			if(mContact.extras.startsWith("replyftid::") && mContact.extras.contains("::")) {
				String[] tmpArr = mContact.extras.split("::");
				if(tmpArr.length>1 && !TextUtils.isEmpty(tmpArr[1])) {
					for(AppCommon.ChatMsg msg : mMsgList) {
						if(msg.id.equals(tmpArr[1])) {
							mReplyChatMsg = msg;
							replyFtAction();
							break;
						}
					}
				}
			}
			
			// Extras are consumed once, so the next prepareData call does not reopen the reply.
			mContact.extras = null;
		}
		
		int unreadCount = mContactChatHistory.unreadCount;
		// The unread count is reset even when isSetStarredMsg is false and the unread handling
		// below is skipped.
		mContactChatHistory.unreadCount = 0;
		if(isSetStarredMsg==false) return;
		mUnreadMsgIds.clear();
		
		if(unreadCount!=0) {
			List<String> markAsReadMsgImIdList = new ArrayList<String>();	
			
			MocaBridge.resendOnFailed(mContact.gid, mContact.phoneNumber);
			
			for(int i=0; i<mMsgList.size(); i++) {
				AppCommon.ChatMsg msg = mMsgList.get(i);
				// Recalled and deleted messages are marked read locally at once. Group chats are
				// updated under the group's phone number, not the contact's.
				if(msg.isRecalled || msg.isDeleted) markAsReadMsgImIdList.add(msg.id);
				if(msg.isUnread() && !msg.isSelf && !msg.isInfoErrType()) mUnreadMsgIds.add(msg.id);
			}
			
			if(markAsReadMsgImIdList.size()>0) {
				if(mContact.isGroup==true) {
					String groupPhoneNumber = AppDataManager.getSpGroupPhoneNo(mContact.gid);
					AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, groupPhoneNumber, markAsReadMsgImIdList, false);
				} else AppDataManager.getInstance().updateChatMsg(AppDataManager.ChatMsgUpdateType.Read, mContact.phoneNumber, markAsReadMsgImIdList, false);
				
				markAsReadMsgImIdList.clear();
			}
			
			// The server read receipt and the shared unread-chat counter are updated 250 ms later.
			// The counter drops by one per chat, not per message, and only when it is above zero.
			// The default -1 means it is unset and is left alone.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mContact.isGroup) Moca.instance().markGroupIMsAsRead(mContact.gid);
					else Moca.instance().markIMsAsRead(mContact.phoneNumber);
					
					int unreadChatCount = SharedPref.read("UNREAD_CHAT_HISTORY_COUNT", -1);
					if(unreadChatCount>0) SharedPref.write("UNREAD_CHAT_HISTORY_COUNT", (unreadChatCount-1));
				}
			}, 250);
						
			if(mUnreadMsgIds.size()!=0) {
				// Removing any pending callback first means repeated calls keep one indicator
				// timer, restarted at 1500 ms.
				mHandler.removeCallbacks(mRemoveUnreadIndicator);
				mHandler.postDelayed(mRemoveUnreadIndicator, 1500);	
			}
		}
		
		// stored link titles of this session: message id -> (session id, title)
		HashMap<?, ?> urlMsgTitleList = SharedPref.getUrlMsgTitle();
		if(urlMsgTitleList!=null && urlMsgTitleList.size()!=0) {
			for (Map.Entry<?, ?> entry : urlMsgTitleList.entrySet()) {
				// Each value is a CustomPair of (session id, title) keyed by message id. Any other
				// types in the map would fail these casts.
				AppCommon.CustomPair ftMsgIdTitle = (AppCommon.CustomPair) entry.getValue();
				if(((String) ftMsgIdTitle.first).equals(msgSessionId)==false) continue;
				String ftMsgId = (String) entry.getKey();
				String title = (String) ftMsgIdTitle.second;
				// The search runs from the newest message back and stops at the first id match.
				for(int i=mMsgList.size()-1; i>=0; i--) {
					AppCommon.ChatMsg msg = mMsgList.get(i);
					if(ftMsgId.equals(msg.id)) {
						// Forwarded URL messages get their urlMsg built on demand, so the stored
						// title has somewhere to go.
						if(msg.forwardedMsg!=null && msg.forwardedMsg.type==AppCommon.ChatType.Url && msg.urlMsg==null) {
							msg.urlMsg = UrlMsg.get(true, msg.forwardedMsg.forwardMsg);
						}
						
						if(msg.urlMsg!=null) msg.urlMsg.title = title;
						break;
					}
				}
			}	
		}
	}
	
	/**
	 * The first non-null payload is chosen in this order: quote, reply, forward, contact,
	 * location, then plain text. mSearchQryStr is matched against lowercased text, so it must
	 * already be lowercase. Phone numbers are matched as stored.
	 */
	private boolean isContains(AppCommon.ChatMsg cm) {
		String searchText;
		if(cm.quoteMsg!=null) searchText = cm.quoteMsg.replyMsg;
		else if(cm.replyMsg!=null) searchText = cm.replyMsg.replyChatMsg;
		else if(cm.forwardedMsg!=null) searchText = cm.forwardedMsg.forwardMsg;
		else if(cm.shareContact!=null) {
			searchText = cm.shareContact.name;
			String number = cm.shareContact.number;
			return searchText.toLowerCase().contains(mSearchQryStr) || number.contains(mSearchQryStr);
		} 
		else if(cm.shareLocation!=null) searchText = cm.shareLocation.getDisplayMsg();
		else searchText = cm.msg;
		return searchText.toLowerCase().contains(mSearchQryStr);
	}
	
	@Override
	public void onClick(View view) {
		onFlash(view);
	}
	
	@Override
	public void onCustomAnim(String animType, View view) {
		// Only the end of the animation triggers the action, so a tap is handled once.
		if(animType.equals("end")==false) return;
		onFlash(view);
	}
	
	/**
	 * With a sticker and moveToEditText false, the preview is shown and the method returns. With
	 * moveToEditText true, the preview text is sent through the edit field. Both the send case and
	 * the null case then close any open preview.
	 */
	private void setStickerView(Sticker s, boolean moveToEditText) {
		// Visibility is read before any change, so the close step below sees the state on entry.
		final int visibility = mLlFtPreview.getVisibility();
		if(moveToEditText==false && s!=null) {
			if(visibility!=View.VISIBLE) mLlFtPreview.setVisibility(View.VISIBLE);
			Bitmap thumbBitmap = BitmapUtils.decodeBitmapFromFilepath(s.thumbPath, 200, 200);
			mTvFtPreview.setText(s.getSendMsg());
			mIvFtPreview.setImageBitmap(thumbBitmap);	
			resizeFtPreview();
			return;
		} else if(moveToEditText==true) {
			String text = mTvFtPreview.getText().toString();
			mEtSendText.setText(text);
			if(ScreenInfo.NORMAL && ScreenInfo.getDisplayAreaSize().isLandscape()) {
				if(mStickerKeyboard!=null && mStickerKeyboard.isVisible()==true) showTypingFooter(true);
			}
			// The field is cleared when sending fails, so the preview text is not left behind in
			// it.
			if(sendIm()==false) mEtSendText.setText("");
		}
		
		if(mIsFtPreview==true) {
			if(visibility==View.VISIBLE) {
				mLlFtPreview.setVisibility(View.GONE);
				if(mStickerKeyboard!=null && mStickerKeyboard.isVisible()==true) showTypingFooter(true);	
			}
			mIsFtPreview = false;
			mTvFtPreview.setText("");
			mIvFtPreview.setImageBitmap(null);
		}
	}
	
	private void resizeFtPreview() {
		ViewGroup.LayoutParams mParams = mIvFtPreview.getLayoutParams();
		// The preview is 75 dp square in landscape and 100 dp in portrait. It is converted to
		// pixels below.
		int size = ScreenInfo.getDisplayAreaSize().isLandscape()?75:100;
		mParams.height = size;
		mParams.width  = size;
		mParams.height = ScreenInfo.getDPIvalue(mParams.height);
		mParams.width  = ScreenInfo.getDPIvalue(mParams.width);
		mIvFtPreview.setLayoutParams(mParams);
	}
	
	@Override
	public void onFlash(View view) {
		// mContact is static and shared by every instance. No action runs until a contact is set.
		if(mContact==null) return;
    	switch(view.getId()) {
    		case R.id_2.cvfIvFtPreviewClose:
    			setStickerView(null, false);
    			break;
    		
    		case R.id_2.cvfIvFtPreviewSend:
    		case R.id_2.cvfLlFtPreviewFooter:
    			setStickerView(null, true);
    			break;
    		
			case R.id_2.cvfIvSend:
				sendIm();
				break;
			
    		case R.id_2.cvfIvAttachment:
				AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
				if(isMixingSupported("attachment")==false) {
					return;
				}
    			// 1002 tells the file picker callback that the request came from the attachment
    			// button.
    			mFilePickerId = 1002;
				showPopupAttachmentOptions(true);
    			break;
    			
    		case R.id_2.cvfIvStickers:
    			AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
				if(isMixingSupported("sticker")==false) {
					return;
				}
				// Stickers are opened with false while the font style bar is visible.
				showStickers(mLlFontStyles.getVisibility()==View.VISIBLE?false:true);
    			break;
    			
    		case R.id_2.cvfIvScribblePad:
    			// Storage permission is checked before the blocked check. Request code 2031
    			// identifies this request when the result comes back.
    			if(AppPermission.has(AppPermissionType.WRITE_EXTERNAL_STORAGE, true)==false) {
    				AppPermission.requestPermission(2031, AppPermissionType.WRITE_EXTERNAL_STORAGE);
    				return;
    			}
    			
				AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
				if(isMixingSupported("scribble")==false) {
					return;
				}
				
				if(mScribblePad!=null) {
					showScribblePad(!mScribblePad.isVisible());
				} else showScribblePad(true);
    			break;
    			
    		case R.id_2.cvfIvRichEmoji:
				AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
				if(isMixingSupported("emoji")==false || mRichEmojIcon==null) {
					return;
				}				
				mRichEmojIcon.togglePopupVisibility();
    			break;
    		
    		case R.id_2.cvfIvPredefined:
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
    			AppUtils.hideKeyboard(mEtSendText);
    			if(mPredefined!=null && mPredefined.isVisible()==true) showPredefined(false);
    			else {
    				// Focus moves from the edit field to the list before the predefined keyboard
    				// opens.
    				mRvChat.requestFocus();
    				showPredefined(true);
    			}
    			break;
    		
    		case R.id_2.cvfIvVideo:
    			AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
    			if(isMixingSupported("attachment")==false) {
					return;
				}
    			if(mAdapter!=null) {
    				// Inline playback is paused so it does not run during the recording.
    				if(mAdapter.mInlinePlayer!=null) {
    					if(mAdapter.mInlinePlayer.isPlaying()) mAdapter.mInlinePlayer.pause();
    				}
    			}
    			
    			// Recording is refused while an audio or video call holds the resource.
    			if(AppDataManager.getInstance().isThereActiveAVCall()==false) startVideoRecorder();
    			else ToastMgr.add(Lang.getText("", "Resource already in use..."));
				break;
			
    		case R.id_2.cvfIvMic:
    			AppUtils.hideKeyboard(mEtSendText);
    			if(mContact.isBlocked==true) {
					showBlockedDialog();
					return;
				} 
    			if(isMixingSupported("attachment")==false) {
					return;
				}
    			if(mAdapter!=null) {
    				if(mAdapter.mInlinePlayer!=null) {
    					if(mAdapter.mInlinePlayer.isPlaying()) mAdapter.mInlinePlayer.pause();
    				}
    			}
    			
    			if(AppDataManager.getInstance().isThereActiveAVCall()==false) startAudioRecorder();
    			else ToastMgr.add(Lang.getText("", "Resource already in use..."));
    			break;
    		
    		case R.id_2.cvfTvFontStyle:
    			if(mContact.isGroup) {
					// In a group the bar toggles only for members. Non-members re-apply the
					// current state, which for a hidden bar clears all styles.
					if(MocaBridge.amIInGroup(mContact.gid)) {
						showFontStyles(!mIsFontStyleVisible);
					} else {
						showFontStyles(mIsFontStyleVisible);
					}
				} else {
					if(mContact.isBlocked) {
						showBlockedDialog();
						return;
					} else showFontStyles(!mIsFontStyleVisible);
				}
    			
    			break;
    	}
    }
	
	/**
	 * Attachments, stickers, scribbles and emoji cannot be combined with a pending quote or reply.
	 * @param feature
	 * @return
	 */
	private boolean isMixingSupported(String feature) {
		boolean isSupported = true;
		switch(feature) {
			case "sticker":
			case "emoji":
			case "scribble":
			case "attachment":
				// Any other feature name is allowed.
				if(mQuoteMsg!=null || mReplyChatMsg!=null) {
					isSupported = false;
				}
				break;
		}
		
		return isSupported;
	}
	
    private void showFontStyles(boolean isVisible) {
    	mLlFontStyles.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    	mIsFontStyleVisible = isVisible;
    	
    	if(mIsFontStyleVisible) {
    		int color = CustomTheme.isDarkTheme() ? MainActivity.getColorAppDisplaySubText() : MainActivity.getColorAppIcon(false);
    		for(int i=0; i<FONT_STYLE_RES_IDS.length; i++) {
    			TextView tvFontStyle = (TextView) mLlFontStyles.findViewById(FONT_STYLE_RES_IDS[i]);
    			// The index 0 bold, 1 italic, 2 underline follows the order of FONT_STYLE_RES_IDS.
    			// It is stored as a string under the bold view id as the tag key.
    			tvFontStyle.setTag(R.id_2.cvfTvFontStyleBold, ""+i);
    			tvFontStyle.setTextColor(color);
    			    			
    			tvFontStyle.setOnClickListener(view -> {
    				int index = MyUtils.getInt((String)view.getTag(R.id_2.cvfTvFontStyleBold), -1);
    				switch(index) {
						// Styles are mutually exclusive. Toggling one switches the other two off,
						// and the bar closes after each pick.
						case 0:	mIsBoldOn = !mIsBoldOn;
								mIsUnderlineOn = false; mIsItalicOn = false;
								break;
					
    					case 1:	mIsItalicOn = !mIsItalicOn;
    							mIsUnderlineOn = false; mIsBoldOn = false;
    							break;
    					
    					case 2:	mIsUnderlineOn = !mIsUnderlineOn;
    							mIsItalicOn = false; mIsBoldOn = false; 
    							break;
    				}
    				
    				mLlFontStyles.setVisibility(View.GONE);
    				updateFontStyle();
    			});
    		}
    	} else {
			// Hiding the bar resets every style.
			mIsUnderlineOn = false;
			mIsItalicOn = false;
    		mIsBoldOn = false;
			updateFontStyle();
    	}
    }
	
    private void startAudioRecorder() {
    	// Any open recorder dialog is closed first, so only one exists.
    	closeAudioRecorder();
    	
		if(AppPermission.has(AppPermissionType.RECORD_AUDIO, false)==true) {
			mAudioRecorderDialog = new AudioRecorderDialog(mActivity, new AudioRecorderDialog.OnAudioRecorderListener() {
				@Override
				public void onVideoRecorder() {
					startVideoRecorder();
				}

				@Override
				public void onAudioRecorder(boolean isError, String filePath) {
					// mIsBlastMsg is static and read when the recording finishes, not when it
					// starts.
					if(isError==false) sendFt(AppCommon.ChatType.FtAudio, filePath, mIsBlastMsg);
				}
			});
		    
			mAudioRecorderDialog.init();
			// The font style bar is hidden before the dialog opens.
			if(mIsFontStyleVisible) showFontStyles(false);
			mAudioRecorderDialog.show();
		} else {
			// 2001 identifies the audio permission request in the result callback.
			AppPermission.requestPermission(2001, AppPermissionType.RECORD_AUDIO);
		}
	}
	
}
