/*
 * Keeps process-wide static registries of call and conference sessions and of file transfers, each
 * list guarded by its own ReentrantLock, plus a map that chains the ids of resent files. Session
 * creation is get-or-create by id, and lookups scan linearly and hand back the shared stored
 * object. canStartNewCall checks the registered sessions to decide whether another call may begin.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

class MocaSessionController {
	private static final String TAG = MocaSessionController.class.getSimpleName();

	private static final ReentrantLock mCallsLock = new ReentrantLock();
	private static final List<MocaCallInfo> mCallInfos = new ArrayList<MocaCallInfo>();

	private static final ReentrantLock mFtsLock = new ReentrantLock();
	private static final List<MocaFileInfo> mFtInfos = new ArrayList<MocaFileInfo>();

	private static final HashMap<String, MocaCommon.CustomPair> mResendFileInfo = new HashMap<String, MocaCommon.CustomPair>();

	protected static MocaCallInfo createCallInfo(String id, String from, String to){
		return createSessionInfo(id, false, from, to);
	}

	protected static MocaCallInfo createConferenceInfo(String id, List<String> participants, String subject){
		MocaCallInfo info = createSessionInfo(id, true, null, subject);
		if (participants != null && participants.size() != 0){
			info.setParticipants(participants);
		}
		return info;
	}

	/**
	 * When an entry with this id already exists, it is returned unchanged and bConf, from and to
	 * are ignored. createConferenceInfo stores the subject in the to slot, and it replaces
	 * participants only when the new list is non-empty.
	 */
	private static MocaCallInfo createSessionInfo(String id, boolean bConf, String from, String to){
		MocaCallInfo info = getCallInfo(id);
		if (info == null){
			info = new MocaCallInfo(id, from, to);
			info.setConference(bConf);
			mCallsLock.lock();
			mCallInfos.add(info);
			mCallsLock.unlock();
		}
		return info;
	}

	protected static String getPreInitCallId() {
		String id = null;
		mCallsLock.lock();
		for (int i = 0; i < mCallInfos.size(); i++){
			MocaCallInfo info = mCallInfos.get(i);
			if (info.getState() == MocaCallState.PreInit){
				id = info.getId();
				break;
			}
		}
		mCallsLock.unlock();
		return id;
	}

	protected static List<String> getCallIds() {
		List<String> strings = new ArrayList<String>();
		mCallsLock.lock();
		for (int i = 0; i < mCallInfos.size(); i++){
			MocaCallInfo info = mCallInfos.get(i);
			strings.add(info.getId());
		}
		mCallsLock.unlock();
		return strings;
	}

	/**
	 * A null or empty id returns null without taking the lock. Both exit paths release the lock
	 * before returning.
	 */
	protected static MocaCallInfo getCallInfo(String id){
		if (!TextUtils.isEmpty(id)){
			mCallsLock.lock();
			for (int i = 0; i < mCallInfos.size(); i++){
				MocaCallInfo info = mCallInfos.get(i);
				if (info.getId().equals(id)){
					mCallsLock.unlock();
					return info;
				}
			}
			mCallsLock.unlock();
		}

		return null;
	}

	protected static boolean isSessionActive(){
		return mCallInfos.size() != 0;
	}

	protected static int getSessionCount(){
		return mCallInfos.size();
	}

	protected static boolean canStartNewCall(){
		return canStartNewCall(null);
	}

	/**
	 * Scans in list order and stops at the first session whose own canStartNewCall is false, so
	 * only that session decides. For sessions [A free, B busy with transfer status MO2ACCEPT, C
	 * busy], the result is true, because the loop breaks at B. A busy session lets a call through
	 * only when it is in the middle of a MO2ACCEPT transfer, or when it is the PreInit session
	 * named by preId.
	 */
	protected static boolean canStartNewCall(String preId){
		boolean bCanNewCall = true;
		mCallsLock.lock();
		if (mCallInfos.size() != 0){
			for (int i = 0; i < mCallInfos.size(); i++){
				MocaCallInfo info = mCallInfos.get(i);
				if (!info.canStartNewCall()){
					if (info.callTransfer != null
							&& info.callTransfer.status.equals("MO2ACCEPT")){ // handle call transfer
						bCanNewCall = true;

					} else if (preId != null && info.getState() == MocaCallState.PreInit
							&& preId.equals(info.getId())){
						bCanNewCall = true;

					} else {
						bCanNewCall = false;
					}
					break;
				}
			}
		}
		mCallsLock.unlock();
		return bCanNewCall;
	}

	protected static void removeCallInfo(String id){
		mCallsLock.lock();
		for (int i = 0; i < mCallInfos.size(); i++){
			MocaCallInfo info = mCallInfos.get(i);
			if (info.getId().equals(id)){
				mCallInfos.remove(info);
				break;
			}
		}
		mCallsLock.unlock();
	}

	/**
	 * Entries are keyed by id together with the thumbnail flag, so a file and its thumbnail are
	 * two entries. A match is replaced by the new object rather than merged.
	 */
	protected static void updateFtInfo(MocaFileInfo fileInfo){
		boolean bFound = false;
		mFtsLock.lock();
		for (int i = 0; i < mFtInfos.size(); i++){
			MocaFileInfo info = mFtInfos.get(i);
			if (info.getId().equals(fileInfo.getId()) &&
					(info.isThumbnail() == fileInfo.isThumbnail())){
				bFound = true;
				mFtInfos.set(i, fileInfo);
				break;
			}
		}

		if (!bFound){
			mFtInfos.add(fileInfo);
			mFtInfos.size();
		}
		mFtsLock.unlock();
	}

	protected static MocaFileInfo getFtInfo(String sessionId, boolean bThumbnail){
		if (sessionId != null && sessionId.length() != 0){
			mFtsLock.lock();
			for (int i = 0; i < mFtInfos.size(); i++) {
				MocaFileInfo info = mFtInfos.get(i);
				if (info.getId().equals(sessionId) && info.isThumbnail() == bThumbnail){
					mFtsLock.unlock();
					return info;
				}
			}
			mFtsLock.unlock();
		}

		return null;
	}

	protected static boolean removeFtInfo(String id, String sessionId, boolean bThumbnail){
		boolean bFound = false;
		mFtsLock.lock();
		for (int i = 0; i < mFtInfos.size(); i++){
			MocaFileInfo info = mFtInfos.get(i);
			if (info.getId().equals(sessionId) && info.isThumbnail() == bThumbnail){
				bFound = true;
				mFtInfos.remove(i);
				break;
			}
		}
		mFtsLock.unlock();
		return bFound;
	}

	protected static boolean canStartNewFt() {
		return true;
	}

	/**
	 * Keys by id2. The first call stores (chatId, id1), and later calls append "->" + id1 and keep
	 * the first chatId. For example, ("a","k","c") then ("b","k","x") leaves k mapped to (c,
	 * "a->b").
	 */
	protected static void updateResendFile(String id1, String id2, String chatId){
		MocaCommon.CustomPair pair = mResendFileInfo.get(id2);
		if (pair != null){
			pair.second = pair.second + "->" + id1;
		} else {
			pair = new MocaCommon.CustomPair(chatId, id1);
		}

		mResendFileInfo.put(id2, pair);
	}

	/**
	 * First removes id as a key. If that key is absent, it removes the first entry whose first
	 * value equals id.
	 */
	protected static void removeResendFile(String id){
		MocaCommon.CustomPair pair = mResendFileInfo.remove(id);
		if (pair == null){
			Set<String> keySet = mResendFileInfo.keySet();
			for (String key : keySet){
				pair = mResendFileInfo.get(key);
				if (pair != null && pair.first != null && pair.first.equals(id)){
					Dlog.log(TAG, "removeResendFile fileId:" + id + ", info2:" + pair);
					// Returning right after the removal stops the keySet iteration before it would
					// hit the modified map and throw ConcurrentModificationException.
					mResendFileInfo.remove(key);
					return;
				}
			}
		}

		Dlog.log(TAG, "removeResendFile not found. size:" + mResendFileInfo.size()+ ", fileId:" + id);
	}
}
