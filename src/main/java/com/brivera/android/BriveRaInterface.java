/*
 * Declares the Java side of a JNI bridge: every method except the constructor is native, so its
 * body comes from a native library that must be loaded before the first call, or the JVM throws
 * UnsatisfiedLinkError. Instance methods bind to native functions that receive the calling object,
 * and most return a boolean status or a String straight from native code. The objects passed to
 * Init and SetInterfaceObjects are typed as plain Object, so the compiler cannot check what is
 * handed over.
 */
package com.brivera.android;

/**
 * All the native methods
 */

final class BriveRaInterface {
	/**
	 * The class is final, so it has no subclasses, and this protected constructor leaves creating
	 * instances to classes in com.brivera.android.
	 */
	protected BriveRaInterface() {}

	// Init and lifecycle manage, setConfig
	// ----------------------------------------------------------------------
	protected native boolean Init(Object oActivity);
	/**
	 * JNI resolves each method by package, class and method name, and for overloads by parameter
	 * types, so renaming, moving or retyping any of these breaks the link to the native
	 * implementation.
	 */
	protected native boolean Finalize();
	protected native boolean Activate();
	protected native boolean Login();
	protected native void setPriorityUser(boolean bPriority, String sUserId);
	protected native boolean PauseVideo(String sSessionId, boolean bPause);
	protected native void SetWorkingDir(String workingDir, String cacheDir);
	protected native boolean SetVideoQuality(String sQuality);

	protected native boolean Register(String sAccount, String sPassword,
			String sHomeDomain, String sDisplayName, String sConfig);
	protected native boolean setPreLoginInfo(String sAccount, String sDisplayName,
			boolean bPush, String sPhone, String sCountry);
	protected native boolean MonitorNetwork(boolean bMonitor);

	protected native boolean PostToJniMsg(int nMsg, String sData);

	// Init interface Objects
	protected native void SetInterfaceObjects(
			Object oListener,
			Object oNotify,
			Object oSql);
	protected native boolean HandleHTTPResponse(String sUrl, String sText);
	/**
	 * This is the only static native method, so it can be called without a BriveRaInterface
	 * instance, and its native function receives the class rather than an object as its second
	 * argument.
	 */
	protected static native String PushNotificationData(
			String sUser,
			String sData); // static
	protected native boolean SendViaTemplate(
			int iType,
			String sId,
			boolean bIsGroup);
	protected native String getGatewayList();
	protected native void setGateway(String sGatewayName);
	protected native boolean SetDnsServers(String sDnsServer);
	protected native boolean setClientVersion(int nClientType, String sClientVersion);

	protected native boolean UnRegisterAccount(String sAccount, String sPassword);
	protected native void Destructor();
	protected native boolean UpdateCertValidation(boolean bValide, String sCertName);
	protected native boolean ChangeNumber(String sNumber, String sPasswd,
			String sCallbackId, String sUserDisplayName, String sUserPhone);

	// Message
	protected native boolean DirectlySendXmlMessagae(String sXml, boolean bSecure);

	// call
	protected native boolean CallPreRequest(String sSessionId, String sCallType, boolean bConf);
	protected native boolean CallTimeoutReset(String sSessionId, int nTimeOut);
	protected native boolean CallStart(String sCallType, String sTo,
			boolean bVideo, String sSubject, String sPhone);
	protected native boolean CallAccept(String sSessionId, String sCallType,
			boolean bNoneAudio, String sPhone, String sXml);
	protected native boolean CallReject(String sSessionId, String sCallType, String sReason);
	protected native boolean CallEnd(String sSessionId, String sCallType);
	protected native boolean CallMute(String sSessionId, boolean bMute);
	protected native boolean CallHold(String sSessionId, boolean bHold);
	protected native boolean CallAddRemoveVideo(String sSessionId, boolean bAdd);

	// conference
	protected native boolean ConferenceStart(String sSessionId, String sConferenceId, boolean bByPstn, boolean bAudioOnly);
	protected native boolean ConferenceAddVideo(String sSessionId);
	protected native boolean ConferenceDropVideo(String sSessionId);
	protected native boolean ConferenceHold(String sSessionId);
	protected native boolean ConferenceUnHold(String sSessionId);
	protected native boolean ConferenceJoin(String sSessionId, boolean bByPstn);
	protected native boolean ConferenceReject(String sSessionId, String sConferenceId, String sUser);
	protected native boolean ConferenceMute(String sSessionId, boolean bMute);
	protected native boolean ConferenceEnd(String sSessionId, boolean bMute, boolean bDropCall);

	protected native boolean RemoveParty(String sSessionId, String sParty, boolean bPstn);
	protected native boolean AddPartyToConf(String sSessionId, String sParty, boolean bPstn);
	protected native boolean JoinScheduleConference(String sSessionId, boolean bVideo,
			boolean bConfByPstn, boolean bMute, String sPhone);

	// manager
	protected native String GenerateKeyForDB(String user, String sPassword);
	protected native boolean DecryptFile(String sInFile, String sIV, String sOutFile);
	protected native boolean Deactivate();
	protected native boolean UnlockSDK(String sLibInfo);

	protected native boolean StarredMessage(String sId, boolean bStarred);
}
