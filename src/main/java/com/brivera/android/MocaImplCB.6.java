package com.brivera.android;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener
{
	private static final String TAG;
	private final MocaImpl mMocaImpl;
	private final OnMocaListener mUiListener;

	/**
	 * Names are escaped because they are embedded in HTML markup. Null passes through as null.
	 */
	private static String htmlText(String text)
	{
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Dispatches one notification by the first key of map_type found in the chain below, so the
	 * order of the checks decides precedence. Group add, rename and delete fall through to the
	 * shared tail at the end. Every other key returns inside its own branch.
	 */
	private void handleNotify(MocaCommon.MOCA_CALLBACK_TYPE type, String xml, HashMap<String, String> map_type, HashMap<String, String> unrollValues, MOCA_FCM_INFO fi)
	{
		// The marker tag is stripped before the payload is parsed or searched. Its presence still
		// counts through map_type for cbReceivedViaPush.
		if(map_type.containsKey("fcm"))
		{
			xml = xml.replace("<fcm/>", "");
		}
		if(unrollValues == null) unrollValues = MocaUnrollXml.parse(type, true, xml);

		// Push info carries the delivery time. Without it, the time of handling is used, and edit
		// times and info messages use this value.
		final long cbDeliveryAt = fi != null ? fi.when : System.currentTimeMillis();
		// Counts as push when the marker tag was present or push info was passed.
		final boolean cbReceivedViaPush = map_type.containsKey("fcm") || fi != null;

		if(map_type.get("unknownaccess") != null)
		{
			// Both the sender and the type are required.
			String mobile = unrollValues.get("frommobile");
			String type_ = MocaUtil.getSmaller(unrollValues.get("type"));
			if(TextUtils.isEmpty(mobile) || TextUtils.isEmpty(type_))
				return;

			String key;
			switch (type_) {
				case "im": key = "imid"; break;
				case "call": key = "callid"; break;
				case "media": key = "fileid"; break;
				// Types without an id key report an empty id.
				default: key = "";
			}

			mUiListener.onReceivedPrivacyNotify(mobile, type_, key.isEmpty() ? "" : unrollValues.get(key));
		}
		else if(map_type.get("selfdevicelist") != null)
		{
			String mobileNo = unrollValues.get("mobile");
			List<Map<String, String>> list = MocaUnrollXml.getItems("<devices>"+ MocaXmlUtils.getValue(xml, "devices")+"</devices>", "name", "udid");
			if(list == null || list.size() == 0) return;

			// Last-seen times are captured by udid before the list is cleared below. This lets
			// them survive the refresh; a device not seen before keeps the default.
			HashMap<String, Long> directionsMap = new HashMap<>();
			for(MOCA_DEVICE_INFO dirInfo : mMocaImpl.mUserAccount.activeDevices)
				directionsMap.put(dirInfo.udid, dirInfo.when);

			// An absent or unparsable count keeps the previously stored value.
			mMocaImpl.mUserAccount.regDeviceCount = MocaUtil.parseInt(unrollValues.get("registereddevices"), mMocaImpl.mUserAccount.regDeviceCount);

			mMocaImpl.mUserAccount.activeDevices.clear();
			// Only consulted when more than one device is listed; the result is not used.
			if(list.size() > 1)
				mMocaImpl.isSubscribed(MocaSettings.MOCA_FEATURE.MultiLogin);

			List<MOCA_DEVICE_INFO> activeDevices = new ArrayList<>();
			for(Map<String, String> data : list)
			{
				String deviceName = MocaUtil.base64Decode(data.get("name"));
				String udid = data.get("udid");
				String udidHash = MocaUtil.md5(udid);
				MOCA_DEVICE_INFO info = new MOCA_DEVICE_INFO(udidHash,udid, deviceName);
				// isSelf stays at its default when the item has no udid.
				if (udid != null) info.isSelf = udid.equals(mMocaImpl.mUserAccount.udid);
				if(directionsMap.containsKey(udid))	info.when = directionsMap.get(udid);
				activeDevices.add(info);
			}

			mMocaImpl.mUserAccount.activeDevices.addAll(activeDevices);
			mUiListener.onActiveDevices(mobileNo, activeDevices, mMocaImpl.mUserAccount.regDeviceCount);
		}
		else if(map_type.get("ctnumberchanged") != null)
		{
			String mobileNo = unrollValues.get("contactmobile");
			String newMobileNo = unrollValues.get("contactnewmobile");
			DB_Common.ContactValue contactValue = DB_AddressBook.getInstance().get(mobileNo);
			// The old number's contact is marked unregistered at the delivery time.
			updateUnregister(contactValue, cbDeliveryAt);
			mUiListener.onContactNumberChanged(mobileNo, newMobileNo);
		}
		else if(map_type.get("ctinfo") != null)
		{
			String mobileNo = unrollValues.get("contactmobile");
			String presence = unrollValues.get("presence");
			String statusMsg = unrollValues.get("statusmsg");
			if(MocaImpl.isSelf(mobileNo))
			{
				// Own presence goes to the profile, not to the address book.
				updateSelfProfileInfo(presence, statusMsg);
				return;
			}

			MOCA_CONTACT mocaContact = mMocaImpl.getMocaContact(false, mobileNo);
			if(mocaContact != null)
			{
				String loginTime = unrollValues.get("lastseen");

				presence = MocaUtil.base64Decode(presence);
				statusMsg = MocaUtil.base64Decode(statusMsg);

				// A block in either direction hides presence. If the contact is already Offline
				// nothing further happens; otherwise the cached buddy picture is deleted.
				boolean isBlocked = mocaContact.isBlocked || mocaContact.iAmBlocked;
				if(isBlocked)
				{
					if(mocaContact.presence.equals("Offline")) return;
					MocaFileUtil.deleteFile(MocaFileUtil.getFileNameBuddy(mobileNo, true));
				}

				String newPresence = !isBlocked ? presence : "Offline";

				// A false return means nothing changed, so no row is written and the UI is not
				// told.
				if(!mocaContact.setNotifyInfo(newPresence, statusMsg, loginTime)) return;

				ContentValues args = new ContentValues();
				args.put(DB_AddressBook.Column.Presence.name(), mocaContact.presence);
				// iAmBlocked clears the stored status. A block set only by self writes presence
				// alone. Without a block, status and last seen are written too.
				if(mocaContact.iAmBlocked)
				{
					mocaContact.statusMsg = "";
					args.put(DB_AddressBook.Column.StatusMsg.name(), mocaContact.statusMsg);
				}
				else if(!isBlocked)
				{
					args.put(DB_AddressBook.Column.StatusMsg.name(), mocaContact.statusMsg);
					args.put(DB_AddressBook.Column.Lastseen.name(), mocaContact.lastSeenAt);
				}

				DB_AddressBook.getInstance().update(args, mobileNo);

				// Blocked contacts are stored but never reported through onContactInfo.
				if(!isBlocked) mUiListener.onContactInfo(mocaContact.mobileNo, mocaContact.presence, mocaContact.statusMsg, mocaContact.lastSeenAt);
			}
		}
		else if(map_type.get("ctstatus") != null)
		{
			// Only block and unblock states are handled. If both keys are present, iamblocked
			// wins.
			if(!(unrollValues.containsKey("iamblocked") || unrollValues.containsKey("unblocked"))) return;

			String fromMobile = unrollValues.get("frommobile");
			String mobile = unrollValues.get("mobile");
			// When self is the sender, the change was made on this account, and the target is the
			// "mobile" value with the Blocked column. Otherwise the sender changed its block on
			// self, which uses the IAB column.
			boolean self = MocaImpl.isSelf(fromMobile);
			String mobileNo = self ? mobile : fromMobile;

			MOCA_CONTACT mocaContact = mMocaImpl.getMocaContact(false, mobileNo);
			if(mocaContact == null) return;

			final boolean blocked = unrollValues.containsKey("iamblocked");
			ContentValues args = new ContentValues();
			if(blocked)
			{
				mocaContact.presence = "Offline";
				mocaContact.statusMsg = "";
				args.put(DB_AddressBook.Column.Presence.name(), "Offline");
			}

			if(self)
			{
				args.put(DB_AddressBook.Column.Blocked.name(), blocked);
				DB_AddressBook.getInstance().update(args, mobile);

				mMocaImpl.getMocaContact(true, null);
				if(blocked)
				{
					mUiListener.onContactBlocked(true, mocaContact.mobileNo, false);
					mUiListener.onContactInfo(mocaContact.mobileNo, mocaContact.presence, mocaContact.statusMsg, mocaContact.lastSeenAt);
				}
				else
				{
					mUiListener.onContactUnblocked(true, mocaContact.mobileNo, false);
					MocaRequestBuilder.postGetContactPresence(mobile);
				}
			}
			else
			{
				args.put(DB_AddressBook.Column.IAB.name(), blocked);
				// Blocked by the contact clears the download path. Its picture file is deleted
				// after the UI is told.
				if(blocked) args.put(DB_AddressBook.Column.DownloadPath.name(), "");

				DB_AddressBook.getInstance().update(args, fromMobile);

				mMocaImpl.getMocaContact(true, null);
				if(blocked)
				{
					mUiListener.onContactBlocked(true, mocaContact.mobileNo, true);
					mUiListener.onContactInfo(mocaContact.mobileNo, mocaContact.presence, mocaContact.statusMsg, mocaContact.lastSeenAt);

					MocaFileUtil.deleteFile(MocaFileUtil.getFileNameBuddy(mocaContact.mobileNo, true));
					mUiListener.onReceivedContactPicture(mocaContact.mobileNo, null);
				}
				else
				{
					mUiListener.onContactUnblocked(true, mocaContact.mobileNo, true);
					MocaRequestBuilder.postGetContactPresence(fromMobile);
					MocaRequestBuilder.postGetCustomPic(fromMobile, false);
				}
			}
		}
		else if(map_type.get("locationinfo") != null)
		{
			String latitude = unrollValues.get("latitude");
			String longitude = unrollValues.get("longitude");
			if(!MocaUtil.isValidLocation(latitude, longitude)) return;

			String mobileNo = unrollValues.get("contactmobile");
			boolean self = MocaImpl.isSelf(mobileNo);
			MOCA_CONTACT mocaContact = !self ? mMocaImpl.getMocaContact(false, mobileNo) : null;

			if(self || mocaContact != null)
			{
				String udid = unrollValues.get("udid");

				// Own locations always pass. Contact locations pass only when neither side blocks;
				// mocaContact is non-null here because of the check above.
				if(self || !(mocaContact.isBlocked || mocaContact.iAmBlocked))
				{
					MocaSettings.MOCA_LOCATION ml = new MocaSettings.MOCA_LOCATION();
					ml.mobile = mobileNo;
					ml.latitude = latitude;
					ml.longitude = longitude;
					ml.normalize(null, udid);

					mUiListener.onLocation(ml);
				}
			}
		}
		else if(map_type.get("activecallinfo") != null)
		{
			// The count is taken raw from the payload. A missing element reaches the listener as
			// the string "null".
			String value = MocaXmlUtils.getValue(xml, "count");
			mUiListener.onNotify("activecallinfo", "", "count", "" + value);
		}
		else if(map_type.get("mystatus") != null)
		{
			handleMyStatus(true, xml);
		}
		else if(map_type.get("imedit") != null)
		{
			String imId = unrollValues.get("imid");
			if (TextUtils.isEmpty(imId)) return;

			DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
			if (value != null)
			{
				String message = unrollValues.get("msg");
				// The incoming text is handled as compressed and decompressed in place. The row is
				// then stored with the resulting flag, the delivery time as edit time, and status
				// reset to Received.
				MOCA_IM cb = new MOCA_IM(value, false);
				cb.message = message;
				cb.isCompressed = true;
				DB_Common.checkAndDecompress(TAG + "=>notifyEditIm", true, cb);
				cb.lastEditTime = cbDeliveryAt;
				cb.isEdited = true;

				ContentValues args = new ContentValues();
				args.put(DB_ImTable.Column.IsCompressed.name(), cb.isCompressed);
				args.put(DB_ImTable.Column.Message.name(), cb.message);
				args.put(DB_ImTable.Column.IsEdited.name(), true);
				args.put(DB_ImTable.Column.LastEditTime.name(), cb.lastEditTime);
				args.put(DB_ImTable.Column.Status.name(), MOCA_DIRECTION_STATUS.Received.ordinal());

				DB_ImTable.getInstance().update(args, imId);

				if(!TextUtils.isEmpty(value.gid)) mUiListener.onReceivedGroupEditIM(value.gid, imId, cb);
				else mUiListener.onReceivedEditIM(value.rMobileNo, imId, cb);
			}
		}
		else if(map_type.get("likemessage") != null)
		{
			String imId = unrollValues.get("imid");
			if (TextUtils.isEmpty(imId)) return;

			// A missing or unparsable flag counts as a dislike.
			boolean like = MocaUtil.parseBoolean(unrollValues.get("islike"), false);

			DB_Common.ImValue value = DB_ImTable.getInstance().getById(imId);
			if(value != null)
			{
				String mobileNo = unrollValues.get("mobile");
				if(!TextUtils.isEmpty(value.gid))
					mUiListener.onReceivedLikeDislikeInfo(true, mobileNo, value.gid, imId, like);
				else mUiListener.onReceivedLikeDislikeInfo(true, mobileNo, null, imId, like);
			}
		}
		else if(map_type.get("deleteim") != null)
		{
			String imId = unrollValues.get("imid");
			deleteIm(cbReceivedViaPush, null, imId, null, true);
		}
		else if(map_type.get("review") != null)
		{
			String imId = unrollValues.get("imid");
			String gId = unrollValues.get("groupid");
			String status = unrollValues.get("status");
			String by = unrollValues.get("reviewby");
			// A missing status or "ignored" gives Ignored; any other status gives None.
			MocaSettings.ReviewStatus reviewStatus = MocaSettings.ReviewStatus.None;
			if(status == null || status.equals("ignored"))
				reviewStatus = MocaSettings.ReviewStatus.Ignored;
			DB_ImTable.getInstance().setReviewStatus(imId, reviewStatus, by);
			mUiListener.onReceivedReviewIM(reviewStatus, gId, by, imId, by);
		}
		else if(map_type.get("messagedeleted") != null)
		{
			List<Map<String, String>> list = MocaUnrollXml.getItems("<groupims>"+MocaXmlUtils.getValue(xml, "groupims")+"</groupims>", "groupid", "imid", "reviewby");
			if(list == null || list.size() == 0) return;

			for(Map<String, String> data : list)
			{
				final String imId = data.get("imid");
				final String by = data.get("reviewby");
				// Each listed IM is deleted with its own reviewer.
				deleteIm(cbReceivedViaPush, null, imId, by, true);
			}
		}
		else if(map_type.get("imrecalled") != null)
		{
			String mobileNo = unrollValues.get("recalledmobile");
			String imId = unrollValues.get("imid");

			recallIm(mobileNo, imId, true);
		}
		else if(map_type.get("deleteimbycontact") != null)
		{
			String mobileNo = unrollValues.get("contactmobile");
			String action = MocaUtil.getSmaller(unrollValues.get("action"));
			boolean clearConversation = action.contains("clear");

			List<DB_Common.ImValue> values = DB_ImTable.getInstance().getP2pByMobileNo(mobileNo, -1);
			if(values != null && values.size() != 0)
			{
				List<String> imIds = new ArrayList<>();
				for(DB_Common.ImValue imValue : values)
					imIds.add(imValue.imId);
				DB_ImTable.getInstance().deleteByIds(imIds, mobileNo, null, null);
			}
			// The UI is told even when no IMs were stored for the contact.
			mUiListener.onDeleteIMByContact( true, mobileNo, clearConversation);
		}
		else if(map_type.get("deleteimbygroupid") != null)
		{
			String groupId = unrollValues.get("groupid");
			// Group clears are applied only when they come from this account.
			if(!MocaImpl.isSelf(unrollValues.get("frommobile"))) return;
			String action = MocaUtil.getSmaller(unrollValues.get("action"));
			boolean clearConversation = action.contains("clear");
			List<DB_Common.ImValue> imValueList = DB_ImTable.getInstance().getByGroupId(groupId, -1);
			if(imValueList.size() != 0)
			{
				List<String> imIds = new ArrayList<>();
				List<String> sentImIds = new ArrayList<>();
				for(DB_Common.ImValue imValue : imValueList)
				{
					// Received IMs are only marked for delete; all others are removed outright.
					if(imValue.isReceived) sentImIds.add(imValue.imId);
					else imIds.add(imValue.imId);
				}
				DB_ImTable.getInstance().deleteByIds(imIds, null, groupId, null);
				DB_ImTable.getInstance().markForDeleteByIds(groupId, sentImIds);
			}
			mUiListener.onDeleteIMByGid( true, groupId, clearConversation);
		}
		else
		{
			boolean isAdd = map_type.get("groupadd") != null;
			boolean isDelete = map_type.get("groupdelete") != null;
			boolean isRenameGroup = map_type.get("renamegroup") != null;

			if(!isAdd && !isRenameGroup && !isDelete)
			{
				MOCA_IM imGroupInfo = null;// for displaying group updates in chat window

				// If both keys are present the group is enabled.
				if(map_type.get("disablegroup") != null || map_type.get("enablegroup") != null)
				{
					String gId = unrollValues.get("groupid");
					String fromMobile = unrollValues.get("frommobile");
					boolean enabled = map_type.get("enablegroup") != null;
					DB_GroupTable.getInstance().setEnabled(gId, enabled);
					mUiListener.onChangeGroupStatus(gId, fromMobile, enabled ? "enabled" : "disabled");
					return;
				}
				if(map_type.get("groupdeleted") != null)
				{
					String gId = unrollValues.get("groupid");
					String unregFromMobile = unrollValues.get("frommobile");
					if(MocaImpl.isSelf(unregFromMobile))
					{
						deleteGroupBySelf(gId, true);
					}
					else
					{
						DB_Common.GroupValue cachedGroup = DB_GroupTable.getInstance().getByGroupId(gId);
						// Only the first deletion of a cached group removes its picture and
						// inserts the info message. Repeats only reach onDeletedGroup.
						if(cachedGroup != null && !cachedGroup.isDeleted)
						{
							MocaFileUtil.deleteFile(MocaFileUtil.getFileNameGroup(gId, true));

							String actor = DB_AddressBook.getInstance().getDisplayName(unregFromMobile);
							DB_GroupTable.getInstance().setDelete(gId);
							String messageStr = "Group deleted by <b>" + htmlText(actor) + "</b>";
							imGroupInfo = createAndInsertGroupInfo(null, gId, messageStr, cbDeliveryAt);
							mUiListener.onReceivedGroupIM( gId, imGroupInfo.imId, imGroupInfo);
						}
						// The last argument is true while the group row still exists.
						boolean shouldPeerremoved = DB_GroupTable.getInstance().getByGroupId(gId) == null;
						mUiListener.onDeletedGroup(true, gId, unregFromMobile, !shouldPeerremoved);
					}
					return;
				}
				if(map_type.get("changegrouprole") != null ||
					map_type.get("grouprole") != null ||
					map_type.get("groupinfo") != null)
				{
					// With an inactive account only changegrouprole is applied.
					if(!(mMocaImpl.mUserAccount.isActive() || map_type.get("changegrouprole") != null)) return;
					String groupId;
					String mobileNo;
					MOCA_GROUP_ROLE newRole;
					// A groupinfo notification always makes the named moderator a moderator.
					if(map_type.get("groupinfo") != null)
					{
						groupId = unrollValues.get("groupid");
						mobileNo = unrollValues.get("moderator");
						newRole = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR;
					}
					else
					{
						groupId = unrollValues.get("groupid");
						mobileNo = unrollValues.get("contactmobile");
						newRole = MOCA_GROUP_ROLE.get(unrollValues.get("role"));
					}
					MOCA_GROUP_ROLE oldRole = null;
					List<DB_Common.GroupContactValue> gcValues = DB_GroupContactTable.getInstance().getContactsByGroupId(groupId);
					// A number that is not a member leaves oldRole null. The update and
					// announcement then still run.
					for(int i = 0; i < gcValues.size(); i++){
						if(gcValues.get(i).rMobileNo.equals(mobileNo)){
							oldRole = MOCA_GROUP_ROLE.get(""+gcValues.get(i).role);
							break;
						}
					}
					if(newRole == oldRole)
						return;

					ContentValues args = new ContentValues();
					args.put(DB_GroupContactTable.Column.Role.name(), newRole.ordinal());
					DB_GroupContactTable.getInstance().update(args, groupId, mobileNo);
					mUiListener.onChangeGroupRole(groupId, mobileNo, newRole);
					postRoleChangedMsg(true, groupId, mobileNo, newRole.ordinal(), cbDeliveryAt);
					return;
				}
				else if(map_type.get("custompicture") != null)
				{
					String mobileNo = unrollValues.get("contactmobile");
					if(!TextUtils.isEmpty(mobileNo))
					{
						DB_Common.ContactValue v = DB_AddressBook.getInstance().get(mobileNo);
						// Unknown contacts still get their picture fetched; only blocked ones are
						// skipped.
						if(v != null && (v.isBlocked || v.iAmBlocked)) return;

						MocaRequestBuilder.postGetCustomPic(mobileNo, true);
					}
					return;
				}
				else if(map_type.get("customgrouppicture") != null)
				{
					String groupId = unrollValues.get("groupid");
					if(!TextUtils.isEmpty(groupId))
					{
						DB_Common.GroupValue v = DB_GroupTable.getInstance().getByGroupId(groupId);
						// Pictures are fetched only for stored groups that are not deleted.
						if(v == null || v.isDeleted) return;

						MocaRequestBuilder.postGetGroupCustomPic(groupId);
					}
					return;
				}
				else if (map_type.get("deletecustompicture") != null)
				{
					String mobileNo = unrollValues.get("contactmobile");

					if (!TextUtils.isEmpty(mobileNo))
					{
						if(MocaImpl.isSelf(mobileNo))
						{
							String currentPath = MocaFileUtil.getFileNameSelf(true);
							MocaFileUtil.deleteFile(currentPath);
							mMocaImpl.mUserAccount.pictureUrl = null;

							ContentValues args = new ContentValues();
							args.put(DB_AccountTable.Column.Picture.name(), "");

							DB_AccountTable.getInstance().update(args, mMocaImpl.mUserAccount.ccode, mMocaImpl.mUserAccount.mobile);
							mUiListener.onProfilePictureChanged(true, currentPath);
						}
						else
						{
							String currentPath = MocaFileUtil.getFileNameBuddy(mobileNo, true);

							// If the stored picture was cleared, the file check is skipped. Either
							// condition deletes the file and tells the UI.
							if(DB_AddressBook.getInstance().updateCustomPic(mobileNo, "") || MocaFileUtil.isValidFile(currentPath))
							{
								MocaFileUtil.deleteFile(currentPath);
								mUiListener.onReceivedContactPicture(mobileNo, null);
							}
						}
					}
					return;
				}
				else if(map_type.get("deletegrouppicture") != null)
				{
					String groupId = unrollValues.get("groupid");
					if(!TextUtils.isEmpty(groupId))
					{
						String currentPath = MocaFileUtil.getFileNameGroup(groupId, true);
						if(DB_GroupTable.getInstance().updateCustomPic(groupId, "") || MocaFileUtil.isValidFile(currentPath))
						{
							MocaFileUtil.deleteFile(currentPath);
							mUiListener.onGroupPictureChanged(true, groupId, null);
						}
					}
					return;
				}
				else if(map_type.get("grouphistory") != null)
				{
					String gId = unrollValues.get("groupid");
					String enabled = MocaUtil.getSmaller(unrollValues.get("history"));
					String enabledBy = unrollValues.get("enabledby");
					String mobileNo = unrollValues.get("contactmobile");
					List<String> contactNos = DB_GroupContactTable.getInstance().getContactNosByGroupId(gId);
					// Ignored unless contactmobile is a stored member. Group IMs are fetched only
					// when history was enabled by another account.
					if(contactNos == null || !contactNos.contains(mobileNo)) return;
					if(!MocaImpl.isSelf(enabledBy) && enabled.equals("true")) MocaRequestBuilder.postGetGroupIms(gId);
					mUiListener.onReceivedGroupHistory( mobileNo, gId, enabled.equals("true"));
					return;
				}
				else if(map_type.get("exitfromgroup") != null)
				{
					String gId = unrollValues.get("groupid");
					String cMobileNo = unrollValues.get("contactmobile");

					if(MocaImpl.isSelf(cMobileNo))
					{
						existGroupBySelf(gId, true, cbDeliveryAt);
						return;
					}
					else
					{
						if(DB_GroupContactTable.getInstance().delete(gId, cMobileNo))
						{
							mUiListener.onContactDeletedFromGroup(true, gId, cMobileNo);

							String actor = DB_AddressBook.getInstance().getDisplayName(cMobileNo);
							String messageStr = "<b>" + htmlText(actor) + "</b> "+ "have exited from this conversation";
							imGroupInfo = createAndInsertGroupInfo(null, gId, messageStr, cbDeliveryAt);
							mUiListener.onReceivedGroupIM( gId, imGroupInfo.imId, imGroupInfo);
						}
						return;
					}
				}
				else if(map_type.get("userstatus") != null)
				{
					String status = MocaUtil.getSmaller(unrollValues.get("status"));
					String contactMobileNo = unrollValues.get("contactmobile");

					if(MocaImpl.isSelf(contactMobileNo))
					{
						boolean selfDeviceInfo = MocaUtil.parseBoolean(unrollValues.get("alldevice"), false);
						String from_udid = MocaUtil.getSmaller(unrollValues.get("udid"));
						// The notification from this device is ignored. Only notifications marked
						// for all devices are acted on, and an unregister not requested here wipes
						// the account.
						if(from_udid.equals(mMocaImpl.mUserAccount.udid)) return;

						if(!selfDeviceInfo) return;

						if(status.equals("unregistered") && !mMocaImpl.mUserAccount.isReqUnregister)
						{
							mMocaImpl.mUserAccount.setActive(false);
							mMocaImpl.mUserAccount.activeDevices.clear();
							mMocaImpl.deleteAccount();
							mUiListener.onUserUnregistered(true, mMocaImpl.mUserAccount.mobile);
						}
						return;
					}
					DB_Common.ContactValue value = DB_AddressBook.getInstance().get(contactMobileNo);
					if(value != null)
					{
						boolean registered = value.state == DB_Common.ContactState.Registered;
						// A repeated "registered" for an already registered contact is dropped.
						// Any other status is still reported.
						if(status.equals("registered") && registered) return;

						ContentValues args = new ContentValues();
						if(status.equals("registered"))
						{
							args.put(DB_AddressBook.Column.State.name(), DB_Common.ContactState.Registered.ordinal());
							DB_AddressBook.getInstance().update(args, contactMobileNo);
							MocaUtilDeviceContacts.Contact device_contact = mMocaImpl.getDeviceContact(value.rMobileNo);
							// A contact is added only if a device contact exists and it is not
							// already a server contact.
							if(device_contact != null && !value.isServerContact)
								mMocaImpl.addContact(value.rMobileNo, device_contact.name, device_contact.getType(), device_contact.email);
						}
						else if(status.equals("unregistered"))
						{
							updateUnregister(value, cbDeliveryAt);
						}
					}
					else
					{
						// An unknown number is stored with the number as its name and type
						// "Mobile". A device contact's name and type take over when one exists.
						final DB_Common.ContactValue newContact = new DB_Common.ContactValue();
						newContact.rMobileNo = contactMobileNo;
						newContact.rDisplayName = contactMobileNo;
						newContact.rType = "Mobile";
						MocaUtilDeviceContacts.Contact device_contact = mMocaImpl.getDeviceContact(contactMobileNo);
						if(device_contact != null)
						{
							newContact.rDisplayName = device_contact.name;
							newContact.rType = device_contact.getType();
						}
						newContact.state = status.equals("registered") ? DB_Common.ContactState.Registered : DB_Common.ContactState.NotRegistered;
						DB_AddressBook.getInstance().insert(newContact);
						if(device_contact != null && (status.equals("registered")))
							mMocaImpl.addContact(newContact.rMobileNo, device_contact.name, device_contact.getType(), device_contact.email);
						// The check-user cache is updated only when push info came with the
						// notification.
						if(fi != null)
							MocaUtilDeviceContacts.cacheCheckUser("add", contactMobileNo);
					}
					mUiListener.onReceivedUserStatus(contactMobileNo, status);
					return;
				}
				else if(map_type.containsKey("privacy"))
				{
					// The privacy element is parsed on its own, separate from the outer payload
					// values.
					HashMap<String, String> privacyValues = MocaUnrollXml.parse(type, false, "<privacy>"+ MocaXmlUtils.getValue(xml, "privacy")+"</privacy>");
					String contactMobileNo = privacyValues.get("contactmobile");
					if(MocaImpl.isSelf(contactMobileNo)) return;
					String status = MocaUtil.getSmaller(privacyValues.get("status"));
					// Statuses other than the two below are ignored.
					switch (status)
					{
						case "profilepictureupdated":
							DB_Common.ContactValue cV = DB_AddressBook.getInstance().get(contactMobileNo);
							if(cV != null && (cV.isBlocked || cV.iAmBlocked))
								return;

							MocaRequestBuilder.postGetCustomPic(contactMobileNo, true);
						break;
						case "profilepicturedeleted":
						{
							String currentPath = MocaFileUtil.getFileNameBuddy(contactMobileNo, true);
							if (DB_AddressBook.getInstance().updateCustomPic(contactMobileNo, "") || MocaFileUtil.isValidFile(currentPath))
							{
								MocaFileUtil.deleteFile(currentPath);
								mUiListener.onReceivedContactPicture(contactMobileNo, null);
							}
						}
						break;
					}
					return;
				}
				else if(map_type.containsKey("servernotify"))
				{
					String type_ = MocaUtil.getSmaller(unrollValues.get("type"));
					String message = unrollValues.get("message");
					String code = MocaUtil.getSmaller(unrollValues.get("code"));
					switch (type_)
					{
						case "smsauth":{
							// Code "1001" is passed on as a plain notify. Any other code asks for
							// authorization and also reports a login error.
							if(code.equals("1001"))
								mUiListener.onNotify("smsauth", code, message, "");
							else{
								mUiListener.onNeedAuthorization(mMocaImpl.mUserAccount.ccmobile(), "Error: "+ message);
								mUiListener.onErrorOccurred("login", -1, "Number authorization - "+message);
							}
						}break;
					}
					return;
				}
				// Keys not handled above are dropped.
				return;
			}

			String actor = unrollValues.get("frommobile");
			// for displaying group updates in chat window
			MOCA_IM imGroupInfo = null;
			// The payload time is converted from GMT, falling back to the delivery time when it is
			// missing.
			long timeStamp = MocaUtil.convertGmtToLocal(unrollValues.get("timestamp"), cbDeliveryAt);

			if(TextUtils.isEmpty(actor)) return;

			String contactMobileNo = unrollValues.get("contactmobile");
			String groupId = unrollValues.get("groupid");
			String gname = unrollValues.get("groupname");
			String gmobileNo = unrollValues.get("owner");

			gname = MocaUtil.base64Decode(gname);

			DB_Common.GroupValue cachedGroup = DB_GroupTable.getInstance().getByGroupId(groupId);

			if(cachedGroup != null)
			{
				/* skip a rename that doesn't change the stored name */
				if(isRenameGroup && !MocaUtil.isUpdated(cachedGroup.name, gname))
					return;
				if(TextUtils.isEmpty(actor))
					actor = cachedGroup.omobileNo;
			}
			// The actor's display name is HTML-escaped inside bold tags. Example: "A&B" becomes
			// "<b>A&amp;B</b> ".
			String messageStr = "<b>" + htmlText(DB_AddressBook.getInstance().getDisplayName(actor)) + "</b> ";

			if(isAdd)
			{
				boolean enable = MocaUtil.parseBoolean(unrollValues.get("enable"), true);

				if(cachedGroup != null)
				{
					// Re-adding a deleted group reopens its row and renames it. IsEnabled is
					// written only when it differs. An existing group that is not deleted is left
					// as is.
					if(cachedGroup.isDeleted)
					{
						ContentValues args = new ContentValues();
						if(cachedGroup.isEnabled != enable){
							args.put(DB_GroupTable.Column.IsEnabled.name(), enable);
						}
						args.put(DB_GroupTable.Column.IsDeleted.name(), false);
						args.put(DB_GroupTable.Column.GName.name(), gname);
						DB_GroupTable.getInstance().update(args, groupId);
					}
				}
				else
				{
					long createAt = MocaUtil.convertGmtToLocal(unrollValues.get("createtimestamp"), timeStamp);

					DB_Common.GroupValue groupValue = new DB_Common.GroupValue();
					groupValue.gid = groupId;
					groupValue.name = gname;
					groupValue.omobileNo = gmobileNo;
					groupValue.isEnabled = enable;
					// createdAt keeps its default when the time converts to -1.
					if(createAt != -1)
						groupValue.createdAt = createAt;
					/* Inserting into group table */
					DB_GroupTable.getInstance().insert(groupValue);

					// no "created" message on the first login
					if (!MocaImpl.mUserAccount.isFirstLogin()) {
						imGroupInfo = createAndInsertGroupInfo(null, groupId, "<b>" + htmlText(DB_AddressBook.getInstance().getDisplayName(gmobileNo)) + "</b> has created <b>" + htmlText(gname) + "</b> conversation", createAt);
					}
				}
			}
			else if(isRenameGroup)
			{
				if(cachedGroup != null)
				{
					ContentValues args = new ContentValues();
					args.put(DB_GroupTable.Column.GName.name(), gname);
					DB_GroupTable.getInstance().update(args, groupId);
				}
			}

			// This is read after the group row is written but before any member insert. It
			// therefore holds the members known before this notification.
			List<String> dbMobiles = DB_GroupContactTable.getInstance().getContactNosByGroupId(groupId);
			MOCA_IM imgMember = null;
			String transactionId = null;

			if(isAdd)
			{
				String participants = "<contacts>"+ MocaXmlUtils.getValue(xml, "contacts")+"</contacts>";

				transactionId = MocaUtil.getNotNull(unrollValues.get("transactionid"));
				String contactDisplayName = unrollValues.get("contactdisplayname");

				List<Pair<String, String>> nameValues = new ArrayList<>();

				if(participants.contains("mobilenumber")){
					List<Map<String, String>> gParticipantsValues = MocaUnrollXml.getItems(participants, "mobilenumber", "displayname");
					for(Map<String, String> participantData : gParticipantsValues)
						nameValues.add(new Pair<>(participantData.get("mobilenumber"), participantData.get("displayname")));
				}

				List<String> moderators = MocaUtil.getList(unrollValues.get("moderators"));

				String notMember = "";
				int move = 0;

				for(Pair<String, String> nameValue : nameValues)
				{
					// Numbers already stored for the group are skipped. They are neither inserted
					// again nor named in the "added" text.
					if(dbMobiles != null && dbMobiles.contains(nameValue.first))
						continue;

					DB_Common.GroupContactValue groupContactValue = new DB_Common.GroupContactValue();
					groupContactValue.gid = groupId;
					groupContactValue.rMobileNo = nameValue.first;
					groupContactValue.transactionId = transactionId;

					boolean isGroupOwner = nameValue.first.equals(gmobileNo);
					if(isGroupOwner) groupContactValue.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal();
					groupContactValue.rDispName = DB_AddressBook.getInstance().getDisplayName(nameValue.first);

					// A display name equal to the number means the address book has no name for
					// it. The notification's contactdisplayname is then used for the contactmobile
					// member, and each item's own displayname for everyone else. Both are
					// base64-decoded.
					if(groupContactValue.rDispName.equals(nameValue.first))
					{
						if(!TextUtils.isEmpty(contactDisplayName) && contactMobileNo.equals(nameValue.first))
							groupContactValue.rDispName = MocaUtil.base64Decode(contactDisplayName);
						else groupContactValue.rDispName = MocaUtil.base64Decode(nameValue.second); /*displayname */
					}
					// This runs after the owner check, so an owner who is also listed as a
					// moderator is stored with the moderator role.
					if(moderators.contains(groupContactValue.rMobileNo))
						groupContactValue.role = MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR.ordinal();

					/* Inserting into ContactGroupTable */
					DB_GroupContactTable.getInstance().insert(groupContactValue);

					// The owner is never listed as added. Example: new items owner, B and C give
					// "<b>B</b>, <b>C</b>".
					if(!isGroupOwner)
					{
						if(move != 0) notMember = notMember + ", ";
						notMember = notMember + (MocaImpl.isSelf(groupContactValue.rMobileNo) ? "<b>you</b>" : "<b>" + htmlText(groupContactValue.rDispName) + "</b>");
						move++;
					}
				}

				// The label lets the transaction branch stop early with break when no member rows
				// carry this transaction id. The plain "added" sentence built below is then used
				// instead.
				back_to_addgroup:
				if(!TextUtils.isEmpty(transactionId))
				{
					// If the transaction id names a stored IM, that IM is rewritten as an edit. It
					// lists every non-owner member added under the transaction, not only the
					// members that are new in this notification. The text is stored base64-encoded
					// in the table, and the listener gets it in plain form.
					DB_Common.ImValue imValue = DB_ImTable.getInstance().getById(transactionId);
					String mobileNos = null;
					if(imValue != null)
					{
						List<DB_Common.GroupContactValue> gcValues = DB_GroupContactTable.getInstance().getContactsByTransactionId(groupId, transactionId);
						if(gcValues.size() == 0) break back_to_addgroup;

						// The names share one bold run, with self shown as a nested "you".
						// Example: self plus a member named B gives "<b><b>you</b>, B</b>".
						StringBuilder members = new StringBuilder("<b>");
						boolean m = false;
						for(DB_Common.GroupContactValue gcValue : gcValues){
							if(gcValue.role == MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER.ordinal())
								continue;
							if(m) members.append(", ");
							members.append(MocaImpl.isSelf(gcValue.rMobileNo) ? "<b>you</b>" : htmlText(gcValue.rDispName));
							m = true;
						}
						mobileNos = members.append("</b>").toString();
					}

					if(!TextUtils.isEmpty(mobileNos))
					{
						notMember = messageStr + " added " + mobileNos + " to this conversation";
						ContentValues args = new ContentValues();
						args.put(DB_ImTable.Column.IsEdited.name(), true);
						args.put(DB_ImTable.Column.Message.name(), MocaUtil.base64Encode(notMember, true));

						DB_ImTable.getInstance().update(args, transactionId);

						if(imValue != null)
						{
							imgMember = new MOCA_IM(imValue, true);
							imgMember.isEdited = true;
							imgMember.message = notMember;
						}
					}
				}
				// When no transaction IM was edited, the new members are wrapped into a full
				// sentence. messageStr already ends in a space, so the result reads "<b>X</b>
				// added <b>B</b>, <b>C</b> to this conversation", with two spaces after the actor.
				if(imgMember == null && !TextUtils.isEmpty(notMember))
				{
					notMember = messageStr + " added " + notMember  +" to this conversation";
				}
				// An empty notMember leaves messageStr empty. In that case no group IM is created
				// and onContactAddedToGroup is not called.
				messageStr = notMember;
			}
			else if(isRenameGroup)
			{
				/* No need to update groupName here, cachedGroup already updated */
				messageStr = messageStr + "has renamed the conversation to <b>" + htmlText(gname) + "</b>";
			}
			else if(isDelete )
			{
				String deleteMems = null;
				// only when the contact is still a member of the group
				if(dbMobiles != null && dbMobiles.contains(contactMobileNo))
				{
					if(DB_GroupContactTable.getInstance().delete(groupId, contactMobileNo))
					{
						if(MocaImpl.isSelf(contactMobileNo)){
							deleteMems = messageStr + "removed <b>you</b> from this conversation";
							// self was removed, so the group is marked as deleted
							DB_GroupTable.getInstance().setDelete(groupId);
						}else{
							String firstParticipantDisplayName = DB_AddressBook.getInstance().getDisplayName(contactMobileNo);
							deleteMems = messageStr + "removed <b>" + htmlText(firstParticipantDisplayName) + "</b> from this conversation";
						}
					}
				}
				messageStr = deleteMems;
			}
			// Groups are posted before any message callbacks.
			mMocaImpl.postGroupsToUi();
			if(imGroupInfo != null)
				mUiListener.onReceivedGroupIM(imGroupInfo.gid, imGroupInfo.imId, imGroupInfo);
			// The added, renamed and removed callbacks fire only when a message text exists. An
			// add whose participants are all already stored, or a removal of a non-member,
			// produces no callback.
			if(!TextUtils.isEmpty(messageStr))
			{
				// A transaction IM that was rewritten is reported as an edit. Otherwise a new info
				// IM is inserted under the transaction id with the notification timestamp.
				if(imgMember != null)
				{
					mUiListener.onReceivedGroupEditIM(imgMember.gid, imgMember.imId, imgMember);
				}
				else
				{
					imGroupInfo = createAndInsertGroupInfo(transactionId, groupId, messageStr, timeStamp);
					mUiListener.onReceivedGroupIM( groupId, imGroupInfo.imId, imGroupInfo);
				}

				if(isAdd) {
					mUiListener.onContactAddedToGroup( true, groupId, contactMobileNo, actor);
					// The group picture is fetched after every announced add.
					mMocaImpl.getGroupPicture(groupId, true);
				}
				else if(isRenameGroup) mUiListener.onRenamedGroup( true, groupId, gname);
				else if(isDelete) mUiListener.onContactDeletedFromGroup( true, groupId, contactMobileNo);
			}
		}
	}

}
