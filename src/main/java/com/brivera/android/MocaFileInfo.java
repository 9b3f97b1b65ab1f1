/*
 * Describes one file transfer, upload or download, for a contact or a group: its path, name, size,
 * URLs, token, status and the kind of media it holds. The path-based constructor reads name and
 * size from disk and starts in the "geturl" status. setDocShare and setMime then decide the IM
 * type and media type, and getUiWhat builds a label from the same flags. canUpload checks that the
 * fields an upload needs are filled in.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Locale;

final class MocaFileInfo {
    private final String TAG = MocaFileInfo.class.getSimpleName();
    private MocaCommon.MOCA_FILE_TYPE mediaType = MocaCommon.MOCA_FILE_TYPE.None;
    /**
     * mimeType is derived by setMime, while userFtType holds only what setUserFtType stores; both
     * start as File.
     */
    private MOCA_IM_TYPE mimeType = MOCA_IM_TYPE.File, userFtType = MOCA_IM_TYPE.File;
    public boolean isCustomPic = false, isMyStatus = false;
    private boolean isThumbnail;
    private ByteArrayOutputStream mData;  // used in docshare uploads
    private String id, displayName, contactNo, gid, type, path, defaultUrl, uploadUrl, ctoken, status;
    private String mimeName = "";
    private String ttl = "", caption;
    private String fileName = "";
    /**
     * -1 means unknown. fileSize stays -1 when the path does not exist at construction, which
     * makes canUpload false.
     */
    private long fileSize = -1, time = -1;
    private boolean isDocShare = false;
    private String docShareExtn = "";
    // slide number, slide count
    // only applicable to docshare
    private int slideNo = -1, slideCount = -1;

    /**
     * Copies every field except mData and userFtType, so the copy has no slide content and its
     * userFtType is File.
     */
    public MocaFileInfo(final MocaFileInfo mocaFileInfo) {
        this.id = mocaFileInfo.id;
        this.displayName = mocaFileInfo.displayName;
        this.contactNo = mocaFileInfo.contactNo;
        this.gid = mocaFileInfo.gid;
        this.type = mocaFileInfo.type;
        this.mediaType = mocaFileInfo.mediaType;
        this.path = mocaFileInfo.path;
        this.ttl = mocaFileInfo.ttl;
        this.defaultUrl = mocaFileInfo.defaultUrl;
        this.uploadUrl = mocaFileInfo.uploadUrl;
        this.ctoken = mocaFileInfo.ctoken;
        this.status = mocaFileInfo.status;
        this.mimeType = mocaFileInfo.mimeType;
        this.mimeName = mocaFileInfo.mimeName;
        this.fileName = mocaFileInfo.fileName;
        this.fileSize = mocaFileInfo.fileSize;
        this.isDocShare = mocaFileInfo.isDocShare;
        this.docShareExtn = mocaFileInfo.docShareExtn;
        this.slideNo = mocaFileInfo.slideNo;
        this.slideCount = mocaFileInfo.slideCount;
        this.isCustomPic = mocaFileInfo.isCustomPic;
        this.isMyStatus = mocaFileInfo.isMyStatus;
        this.isThumbnail = mocaFileInfo.isThumbnail;
        this.time = mocaFileInfo.time;
        this.caption = mocaFileInfo.caption;
    }

    public MocaFileInfo(final String type, final String filePath) {
        this.type = type;
        this.path = filePath;

        final File file = new File(filePath);
        // Name and size are read only for an existing file; otherwise fileName stays "" and
        // fileSize stays -1.
        if (file.exists()) {
            this.fileName = file.getName();
            this.fileSize = file.length();
        }
        // New transfers begin in "geturl", so isGetUrlState is true until setStatus changes it.
        status = "geturl";
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    // set doc share extension, verify extension
    // if file format is supported by docshare, mark file as docshare
    public boolean setDocShare(final String extension) {
        // MocaFileUtil decides support; an unsupported extension clears both the flag and any
        // stored extension.
        isDocShare = MocaFileUtil.isSupportDocShareFormat(extension);
        if (isDocShare) {
            docShareExtn = extension;
        }
        else {
            docShareExtn = "";
        }
        return isDocShare;
    }

    public boolean isDocShare() {
        return isDocShare;
    }

    public String getDocShareExtn() {
        return docShareExtn;
    }

    /**
     * Update the file path on the fileInfo object.
     * This call will not rename the file at the original path to another path.
     * invoke overides the original file path specified in the constructor.
     */
    public void updatePath(final String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName != null ? fileName : "";
    }

    public void setDefaultUrl(final String url) {
        defaultUrl = url;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setUploadUrl(final String url) {
        uploadUrl = url;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public boolean isGetUrlState() {
        return status.equals("geturl");
    }

    public boolean isUploadUrlFound() {
        return !TextUtils.isEmpty(uploadUrl);
    }

    public void setCToken(final String ctoken) {
        this.ctoken = ctoken;
    }

    public String getCToken() {
        return ctoken;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public boolean isMatch(final String id) {
        return this.id.equals(id);
    }

    public void setContactInfo(final String contactNo, final String displayName) {
        this.contactNo = contactNo;
        this.displayName = displayName;
    }

    public void setGroupInfo(final String gid, final String displayName) {
        this.gid = gid;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getContactNo() {
        return contactNo;
    }

    public String getGid() {
        return gid;
    }

    public MocaCommon.MOCA_FILE_TYPE getMediaType() {
        return mediaType;
    }

    public boolean isGroup() {
        return !TextUtils.isEmpty(gid);
    }

    /**
     * Must run after setDocShare and after isMyStatus and isCustomPic are set, since mimeType and
     * mediaType are derived from them once here and are not recomputed later.
     */
    public void setMime() {
        mimeName = MocaFileUtil.getMimeType(path);
        // Lowercased so the substring tests ignore case, e.g. "Image/PNG" becomes "image/png" and
        // selects Picture.
        mimeName = mimeName.toLowerCase(Locale.getDefault());

        // Doc share wins over the MIME name; otherwise the first of audio, video or image found in
        // the name decides, and anything else is File.
        if (isDocShare)
            mimeType = MOCA_IM_TYPE.DocShare;
        else if (mimeName.contains("audio") == true)
            mimeType = MOCA_IM_TYPE.Audio;
        else if (mimeName.contains("video") == true)
            mimeType = MOCA_IM_TYPE.Video;
        else if (mimeName.contains("image") == true)
            mimeType = MOCA_IM_TYPE.Picture;
        else mimeType = MOCA_IM_TYPE.File;
        setFileType();
    }

    private void setFileType() {
        // Precedence here is MyStatus, then CustomPicture, then DocShare, then the MIME name.
        // getUiWhat checks docshare first, so a file flagged both as doc share and as my status
        // gets MyStatus here but the label "docshare".
        if(isMyStatus){
            mediaType = MocaCommon.MOCA_FILE_TYPE.MyStatus;
        }
        else if(isCustomPic){
            mediaType = MocaCommon.MOCA_FILE_TYPE.CustomPicture;
        }
        else if(isDocShare){
            mediaType = MocaCommon.MOCA_FILE_TYPE.DocShare;
        }
        else if (mimeName.contains("audio") == true) {
            mediaType = MocaCommon.MOCA_FILE_TYPE.Audio;
        } else if (mimeName.contains("video")) {
            mediaType = MocaCommon.MOCA_FILE_TYPE.Video;
        } else if (mimeName.contains("image")) {
            mediaType = MocaCommon.MOCA_FILE_TYPE.Picture;
        } else {
            mediaType = MocaCommon.MOCA_FILE_TYPE.File;
        }
    }

    public String getUiWhat() {
        String uiWhat;

        if(isDocShare){
            uiWhat = "docshare";
        }
        else if(isCustomPic){
            uiWhat = "custompicture";
        }
        else if(isMyStatus){
            uiWhat = "mystatus";
        }
        else{
            uiWhat = "";
        }

        // The suffix goes after whatever label was chosen, e.g. a custom picture thumbnail gives
        // "custompicturethumbnail" and a plain thumbnail just "thumbnail".
        if(isThumbnail){
            uiWhat += "thumbnail";
        }
        return uiWhat;
    }

    public MOCA_IM_TYPE getMimeType() {
        return mimeType;
    }

    /**
     * These boolean overloads return "" instead of null only when setEmpty is true; with false
     * they act like the plain getters.
     */
    public String getId(final boolean setEmpty) {
        if (setEmpty && id == null) {
            return "";
        }
        return id;
    }

    public String getContactNo(final boolean setEmpty) {
        if (setEmpty && contactNo == null) {
            return "";
        }
        return contactNo;
    }

    public String getGid(final boolean setEmpty) {
        if (setEmpty && gid == null) {
            return "";
        }
        return gid;
    }

    public String getDisplayName(final boolean setEmpty) {
        if (setEmpty && displayName == null) {
            return "";
        }
        return displayName;
    }

    public String getPath(final boolean setEmpty) {
        if (setEmpty && path == null) {
            return "";
        }
        return path;
    }

    public boolean isCompleted() {
        return status.equals("completed");
    }

    public boolean isDownload() {
        return type.equals("download") == true;
    }

    public boolean isUpload() {
        return type.equals("upload") == true;
    }

    public void setTtl(final String ttl) {
        this.ttl = ttl;
    }

    public String getTtl() {
        return ttl != null ? ttl : "";
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setSlideNo(final int slideNo) {
        this.slideNo = slideNo;
    }

    public int getSlideNo() {
        return slideNo;
    }

    public void setSlideCount(final int count) {
        this.slideCount = count;
    }

    public int getSlideCount() {
        return slideCount;
    }

    public boolean canUpload() {
        // Needs a recipient (group id or contact number), a display name, a path and a size above
        // zero; a missing file leaves the size at -1 and fails the last test.
        if (TextUtils.isEmpty(gid) && TextUtils.isEmpty(contactNo)) {
            return false;
        }

        if (TextUtils.isEmpty(displayName)) {
            return false;
        }

        if (TextUtils.isEmpty(path)) {
            return false;
        }

        return fileSize > 0;
    }

    public void setDSSlideContent(final ByteArrayOutputStream data) {
        mData = data;
    }

    public byte[] getDSSlideContent() {
        // toByteArray builds a new array on each call, so callers get a copy of the buffered
        // slide, or null when none was set.
        return mData != null ? mData.toByteArray() : null;
    }

    public void setThumbnail(final boolean isThumbnail) {
        this.isThumbnail = isThumbnail;
    }

    public boolean isThumbnail() {
        return isThumbnail;
    }

    public void setTime(final long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setCaption(final String caption){
        this.caption = caption;
    }

    public String getCaption(){
        return this.caption;
    }

    public void setUserFtType(final MOCA_IM_TYPE type){
        this.userFtType = type;
    }

    public MOCA_IM_TYPE getUserFtType(){
        return this.userFtType;
    }

    @Override
    public String toString() {
        return "";
    }
}
