package com.brivera.android;
import android.text.TextUtils;

// MOCA Interface
// UI callback class
final class MocaImplCB extends MocaJavaCB implements OnMocaFtListener
{
	private final OnMocaListener mUiListener;

	/**
	 * Any exception is swallowed, so callers get no sign of failure.
	 */
	protected void doAutoDelete(boolean isMine, String imId, String filePath)
	{
		try
		{
			DB_Common.ImValue   im    = DB_ImTable.getInstance().getById(imId);
			DB_Common.MediaValue media= DB_MediaTable.getInstance().getByFileId(imId);
			if (im == null && media == null) return;
			boolean receiver   = (im != null)? im.isReceived : (media.isUpload?false:true);
			String  rMobileNo  = (im != null)? im.rMobileNo  : media.rMobileNo;
			String  gid        = (im != null)? im.gid        : media.gid;

			// file delete
			if (receiver && !TextUtils.isEmpty(filePath) && filePath.contains(imId))
			{
				MocaFileUtil.deleteFile(filePath);
			}

			// already deleted.
			if ((im != null && im.isDeleted) ||
				(media != null && media.isDeleted))
			{
				return;
			}

			// MyStatus rows are removed outright rather than flagged deleted.
			if (media!= null && media.fileType == MocaCommon.MOCA_FILE_TYPE.MyStatus)
			{
				if (!TextUtils.isEmpty(filePath))
				{
					DB_MediaTable.getInstance().delete(imId);
				}
				DB_ImTable.getInstance().delete(imId, im);
			}
			// DB tuning
			else
			{
				// The server delete is skipped when offline, but rows are still flagged locally.
				if (MocaImpl.mMocaEngine.isConnected && MocaImpl.mMocaEngine.isRegistered)
				{
					// message service server delete
					MocaRequestBuilder.postDeleteImByImId(imId, rMobileNo, gid, !receiver);
				}
                // file tuning
                if (!TextUtils.isEmpty(filePath))
                {
                    DB_MediaTable.getInstance().setDeleted(imId);
                }
				DB_ImTable.getInstance().setDeleted(imId, false); // DB set deleted

				if (!TextUtils.isEmpty(gid))
				{
					mUiListener.onReceivedGroupDeleteIM(true, gid, imId);
				}
				else
				{
					mUiListener.onReceivedDeleteIM(true, rMobileNo, imId);
				}
			}
		}
		catch (Exception e){}
	}


	// FT handler 초기화
	protected void startFtHandler()
	{
		MocaFtHandler.start();
		MocaFtHandler.setListener(this);
	}


	private MOCA_IM createAndInsertGroupInfo(String gid, String rMobileNo, String content, long sendDate)
	{
        // sendDate is fixed first because the generated gid uses it, e.g. rMobileNo "123",
        // sendDate 1000 gives "gid123_1000".
        sendDate = (sendDate <= 0)? System.currentTimeMillis() : sendDate;
		gid      = TextUtils.isEmpty(gid)? "gid"+rMobileNo+"_"+sendDate : gid;
		String cMobileNo = MocaImpl.mUserAccount.ccmobile();
		content          = MocaUtil.base64Encode(content);

		DB_Common.ImValue im = new DB_Common.ImValue();
		im.setReceived(gid, rMobileNo, cMobileNo, content, sendDate, "");
		im.type        = MOCA_IM_TYPE.UiInfo;
		im.status      = MOCA_DIRECTION_STATUS.Read;
        im.localStatus = MOCA_DIRECTION_STATUS.Read;

		DB_ImTable.getInstance().insert(false, im, true); // display group info message
		return new MOCA_IM(im, true);
	}


}
