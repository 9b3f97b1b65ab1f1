/*
 * Runs one file transfer on its own thread, either sending a local file or saving a remote one to
 * a local path, through a multipart HTTP POST. run checks an upload's file first, then calls
 * upload, which builds the request URL, installs platform TLS checks, writes the form body through
 * getBody (and writeBinaryData for uploads), and then either streams the response to disk with
 * readBinaryData or parses an XML reply with parseServerReply. Progress and the final outcome go
 * to the listener, which must be set before the thread starts. cancel only raises a flag that the
 * loops poll, mError carries the failure text, and two static counters sum traffic across all
 * instances.
 */
package com.brivera.android;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class MocaFtThread extends Thread {

    private static final String TAG = "MocaFtThread";

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Chunk size of 16384 bytes for download reads; it also caps each upload read in
     * writeBinaryData.
     */
    private static final int BUFFER_SIZE = 1024 * 16;

    private static final String DOWNLOADFORMDATA = "Content-Disposition: form-data;name=\"downloadfile\"\r\n\r\n";

    private static final String UPLOADFORMDATA = "Content-Disposition: form-data;name=\"uploadedfile\"; filename=%s\r\n";

    private static final String CONTENT_TYPE_OCTET_STREAM = "Content-Type: application/octet-stream\r\n\r\n";

    /**
     * Joins id and token on one line, e.g. id 42 and token abc give '42##abc' followed by CRLF.
     */
    private static final String FILEIDANDCTOKEN = "%s##%s\r\n";

    private static final String FILEINFO = "Content-Disposition: form-data;name=\"extn\"\r\n\r\n%s";

    private static final String BOUNDARYSTRING = "---------------------------14737809831466499882746641449";

    /**
     * Delimiter placed before each part and after the file bytes: CRLF, two dashes, the boundary,
     * CRLF.
     */
    private static final String BOUNDARY = "\r\n--%s\r\n";

    private static final String DOWNLOADSERVERURL = "%s%s?link=%s";

    private static final String PICINFO = "Content-Disposition: form-data;name=\"custompic\"\r\n\r\n" + "true";

    /**
     * Running byte totals shared by every instance; this class only adds to them and never resets
     * them.
     */
    protected static long mTotalReadBytes = 0;
    protected static long mTotalWrittenBytes = 0;

    /**
     * True only when the file info's type equals "upload" exactly; any other type makes this
     * thread a download.
     */
    private final boolean mIsUploader;

    /**
     * Last failure text; run fills in a default only when nothing earlier has set it.
     */
    private String mError = null;
    private boolean mIsCancel = false;
    private final MocaFileInfo mFileInfo;
    private OnMocaFtListener mListener;

    public MocaFtThread(MocaFileInfo fileInfo) {
        mFileInfo = fileInfo;
        mIsUploader = mFileInfo.getType().equals("upload");
    }

    public void setListener(OnMocaFtListener listener) {
        mListener = listener;
    }

    /**
     * Delegates to the file info, and gives false when there is none.
     */
    public boolean isMatch(String id) {
        if (mFileInfo != null) {
            return mFileInfo.isMatch(id);
        }
        return false;
    }

    @Override
    public void run() {
        // Only uploads are pre-checked, because a download has no local file yet; on failure the
        // listener gets the isValid message and no request is made.
        if (mIsUploader && !isValid()) {
            mListener.onMocaFtStatus(mFileInfo, false, MocaCommon.MOCA_FILE_STATUS.Failed, mError);
            return;
        }

        int response = 200;
        // The transfer URL and the found status are both set before the check below reads
        // isUploadUrlFound.
        mFileInfo.setUploadUrl(mFileInfo.getDefaultUrl());
        mFileInfo.setStatus("uploadurlfound");

        if (mFileInfo.isUploadUrlFound()) {
            mListener.onMocaFtStatus(mFileInfo, true, MocaCommon.MOCA_FILE_STATUS.Active, "");
            response = upload(mFileInfo.getUploadUrl(), mFileInfo.isUpload());
        }
        // Failure covers a non-200 code and also a 200 whose handling never marked the file
        // completed. The message priority is: cancel first, then any mError already set, then a
        // status containing "error", then a generic text.
        if (response != 200 || (!mFileInfo.isCompleted())) {
            if (mIsCancel)
                mError = "User cancelled";
            else {
                if (TextUtils.isEmpty(mError)) {
                    if (mFileInfo.getStatus().contains("error"))
                        mError = mFileInfo.getStatus();
                    else
                        mError = "Unknownerror_";
                }
            }
            mListener.onMocaFtStatus(mFileInfo, false, MocaCommon.MOCA_FILE_STATUS.Failed, mError);
        } else {
            // On success mError holds a completion text, but the listener is given an empty
            // message.
            if (mIsUploader)
                mError = "File upload completed.";
            else
                mError = "File download completed.";
            mListener.onMocaFtStatus(mFileInfo, true, MocaCommon.MOCA_FILE_STATUS.Complete, "");
        }

    }

    /**
     * A null key store makes the factory use the platform's default trusted certificates; the
     * first X509 manager found is returned, and an exception is thrown when there is none.
     */
    private static X509TrustManager platformTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager)
                return (X509TrustManager) tm;
        }
        throw new IllegalStateException("No X509TrustManager");
    }

    /**
     * Sets process-wide defaults for every later HttpsURLConnection: a hostname verifier and a TLS
     * socket factory, both forwarding each check to the platform's own verifier and trust manager.
     * Any setup failure is swallowed, which leaves the previous defaults in place.
     */
    private void usePlatformTrust() {
        try {
            HttpsURLConnection
                    .setDefaultHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String hostname,
                                SSLSession session) {
                            return PLATFORM_VERIFIER.verify(hostname, session);
                        }
                    });
            final X509TrustManager platform = platformTrustManager();
            SSLContext context = SSLContext.getInstance("TLS");
            // The wrapper adds no checks of its own; each call passes straight to the platform
            // manager, so a chain the platform rejects still throws CertificateException.
            context.init(null, new X509TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                    platform.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) throws CertificateException {
                    platform.checkServerTrusted(chain, authType);
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return platform.getAcceptedIssuers();
                }
            } }, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    context.getSocketFactory());
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Sends one POST and returns its HTTP status. It returns -1 when cancelled, or when an
     * exception occurs before a status is read. Exceptions are never rethrown; they only set
     * mError.
     */
    private int upload(String urlStr, boolean isUpload) {
        int response = -1;//will overwrite later

        try {
            if (mIsCancel)
                return -1;

            if(MocaImpl.mUserAccount.isRestValidated) {
                if (!urlStr.contains("?"))
                    urlStr += "?";

                /** adding user info into url for server validation */
                StringBuilder session = new StringBuilder();
                MocaHttpBuilder.bindUserInfo(session);

                if (urlStr.contains("="))
                    urlStr += "&";

                urlStr += session.toString();
            }

            // apply platform ssl verification
            URL url = new URL(urlStr);
            // Must run before openConnection, because an HTTPS connection takes the default
            // verifier and socket factory when it is created.
            usePlatformTrust();
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            // Allows 10 s to connect and 30 s per read; a timeout reaches the catch below as
            // SocketTimeoutException.
            connection
                    .setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The whole body, including the file bytes for uploads, is written here, before the
            // response is requested.
            DataOutputStream body = getBody(connection);

            // size() counts every byte written through this DataOutputStream, headers and file
            // data alike.
            long written = body.size();
            mTotalWrittenBytes += written;

            // This call sends the request and waits for the server's answer, so it can block for
            // up to the read timeout.
            response = connection.getResponseCode();
            String message = connection.getResponseMessage();
            if (response == HttpURLConnection.HTTP_OK) {
                // A download with a known URL receives raw file bytes. Uploads, and the URL lookup
                // step, receive an XML reply.
                if ((!mIsUploader) && mFileInfo.isUploadUrlFound())
                    readBinaryData(connection);
                else {
                    String reply = getServerReply(connection);

                    parseServerReply(reply);

                }

            } else {
                if (!TextUtils.isEmpty(message))
                    mError = message;
            }
            // A cancel during reading or writing turns even a 200 into -1, so run reports the
            // cancel.
            if (mIsCancel)
                response = -1;

            body.flush();
            body.close();
        } catch (MalformedURLException err) {
            mError = "Error - Check the url";
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException)
                mError = "Error - Connect timed out";
            else
                mError = "Error - Unknown";
        }
        return response;
    }


    /**
     * Parses the XML reply into a map and advances the file status: 'uploadurlfound' after a URL
     * lookup, 'completed' after a success message, or 'errorunknown_' plus the message when status
     * is not success. Parse exceptions are swallowed and leave the status unchanged.
     */
    private void parseServerReply(String xmlStr) {

        if (TextUtils.isEmpty(xmlStr)) {
            mFileInfo.setStatus("errorunknown_empty");

        } else {
            try {
                xmlStr = xmlStr.trim(); // remove surrounding blanks
                // Newlines are removed so the parser gets a single line; if only blanks were sent,
                // nothing is parsed and the status stays as it was.
                xmlStr = xmlStr.replace("\n", "");

                if (!TextUtils.isEmpty(xmlStr)) {
                    HashMap<String, String> parseMap = MocaUnrollXml.parse(MocaCommon.MOCA_CALLBACK_TYPE.NONE, false, xmlStr);

                    String status = parseMap.get("status");
                    String message = parseMap.get("message");
                    if (status != null
                            && status.equals("success")) {

                        /**
                         * Seperate this into 2 STEPS to get upload url first
                         * and then transfer data with upload url found
                         */
                        if((!mFileInfo.isUploadUrlFound()) && mFileInfo.isGetUrlState()) {

                            String url = parseMap.get("url");
                            if(mIsUploader){
                                // find and replace uploadfile.php with actual uploadurl
                                url = mFileInfo.getDefaultUrl().replace("uploadfile.php",url);
                            } else
                            {
                                url = String.format(DOWNLOADSERVERURL,
                                        mFileInfo.getDefaultUrl().replace("downloadfile.php", ""), url, mFileInfo.getId());
                            }
                            mFileInfo.setUploadUrl(url);
                            mFileInfo.setStatus("uploadurlfound");

                        }
                        else {
                            /** handled success message */
                            if ("file_upload_success".equals(message)
                                    || "file_download_success".equals(message)) {

                                // A DocShare upload stores slidecount, using the default of 0
                                // given to MocaUtil.parseInt. A custom picture is copied to its
                                // fixed group or self name, and the path and name are updated only
                                // when the copy succeeds.
                                if (message.equals("file_upload_success")) {
                                    if (mFileInfo.isDocShare()) {
                                        // get slide count for DocShare
                                        String slideCount = parseMap.get("slidecount");
                                        mFileInfo.setSlideCount(MocaUtil.parseInt(slideCount, 0));
                                    }else if(mFileInfo.isCustomPic){
                                        // rename profile pic and update file path
                                        String path;
                                        if(mFileInfo.isGroup())
                                            path = MocaFileUtil.getFileNameGroup(mFileInfo.getGid(), true);
                                        else
                                            path = MocaFileUtil.getFileNameSelf(true);
                                        //make a copy
                                        if (MocaFileUtil.copy(mFileInfo.getPath(), path)) {
                                            mFileInfo.updatePath(path);
                                            mFileInfo.setFileName(MocaFileUtil.getFilename(path));
                                        }
                                    }
                                }

                                // Only the two success messages reach here; any other message with
                                // a success status leaves the status unchanged, so run reports a
                                // failure.
                                mFileInfo.setStatus("completed");
                            }

                        }


                    }
                    else {
                        // A missing message gives 'errorunknown_null'; run passes this status on
                        // because it contains 'error'.
                        mFileInfo.setStatus("errorunknown_" + message);
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }

    }

    /**
     * Sets the multipart content type and writes the body. Without a known URL it sends one part
     * with id and token, named downloadfile for downloads. With a known URL, downloads send an
     * empty body, while uploads send optional extra parts, the file part header, the raw bytes and
     * a closing boundary. The stream is returned open, and upload closes it.
     */
    private DataOutputStream getBody(HttpURLConnection connection)
            throws Exception {

        connection.setRequestProperty("Content-Type",
                "multipart/form-data;boundary=" + MocaFtThread.BOUNDARYSTRING);

        DataOutputStream output = new DataOutputStream(
                connection.getOutputStream());

        if (!mFileInfo.isUploadUrlFound()) { // download or get url upload
            output.writeBytes(String.format(BOUNDARY, MocaFtThread.BOUNDARYSTRING));
            if (!mIsUploader)
                output.writeBytes(DOWNLOADFORMDATA);
            output.writeBytes(String
                    .format(FILEIDANDCTOKEN, mFileInfo.getId(),
                            mFileInfo.getCToken()));

        } else {
            if (mIsUploader) {
                output.writeBytes(String.format(BOUNDARY, MocaFtThread.BOUNDARYSTRING));
                // DocShare sends an extn part first and names the file part id plus extension,
                // e.g. id 42 with extension pdf gives filename=42.pdf.
                if (mFileInfo.isDocShare()) {
                    // DocShare sends the file extension along with the upload
                    output.writeBytes(String
                            .format(FILEINFO,
                                    mFileInfo.getDocShareExtn()));
                    output.writeBytes(String.format(BOUNDARY, MocaFtThread.BOUNDARYSTRING));
                    output.writeBytes(String.format(UPLOADFORMDATA, mFileInfo.getId() + "."
                            + mFileInfo.getDocShareExtn()));
                }
                else if(mFileInfo.isCustomPic) {

                    // PICINFO ends with its value and no CRLF; the leading CRLF of the next
                    // boundary ends the part.
                    output.writeBytes(PICINFO);
                    output.writeBytes(String.format(BOUNDARY, MocaFtThread.BOUNDARYSTRING));
                    output.writeBytes(String.format(UPLOADFORMDATA, mFileInfo.getId()));

                }
                else
                    output.writeBytes(String.format(UPLOADFORMDATA,
                            mFileInfo.getId()));

                // Every upload variant ends its part headers with the octet-stream type and a
                // blank line before the raw bytes.
                output.writeBytes(CONTENT_TYPE_OCTET_STREAM);
                writeBinaryData(output);
                output.writeBytes(String.format(BOUNDARY, MocaFtThread.BOUNDARYSTRING));
            }
        }

        return output;
    }

    /**
     * Streams a download into a local file chosen by the kind of file, reporting progress as it
     * goes. The file is marked completed only when exactly Content-Length bytes arrive. A missing
     * length (-1) sets mError and writes no file.
     */
    private void readBinaryData(HttpURLConnection connection) throws Exception {
        long totalRead = 0;
        // get the size of file
        long total = connection.getContentLength();
        long lastBlock = -1;

        if (total == -1) {
            mError = "File not available or file size is zero";
        } else {
            // The expected size is added to the shared counter up front, whether or not every byte
            // arrives.
            mTotalReadBytes += total;

            // Progress is counted in blocks of the interval from MocaFileUtil. block advances once
            // totalRead passes progress times block, and a callback needs both a new block and
            // more than 750 ms since the last one.
            long progress = MocaFileUtil.calculateProgressInterval(total);
            long steps = total / progress;
            long block = 0;
            long updatePeriod = 750;

            long current = System.currentTimeMillis();

            mFileInfo.setMime();
            // choose the destination by kind of file
            String filename;
            // Custom pictures go to a fixed group, self or buddy name, my-status files start from
            // the cache directory, and other files use their media type's directory, with the
            // document directory as the fallback.
            if (mFileInfo.isCustomPic) {
                if (mFileInfo.isGroup())
                    filename = MocaFileUtil.getFileNameGroup(mFileInfo.getGid(), true);
                else if (MocaImpl.isSelf(mFileInfo.getContactNo()))
                    filename = MocaFileUtil.getFileNameSelf(true);
                else
                    filename = MocaFileUtil.getFileNameBuddy(mFileInfo.getContactNo(), true);
            } else if (mFileInfo.isMyStatus) {
                filename = MocaFileUtil.getCacheDir();
            } else {
                switch (mFileInfo.getMediaType()) {
                    case Picture:
                        filename = MocaFileUtil.getImageDir();
                        break;
                    case Audio:
                        filename = MocaFileUtil.getAudioDir();
                        break;
                    case Video:
                        filename = MocaFileUtil.getVideoDir();
                        break;
                    case DocShare:
                        filename = MocaFileUtil.getDocShareDir();
                        break;
                    default:
                        filename = MocaFileUtil.getDocDir();
                        break;
                }
            }

            // Slides are named id, 'slide', slide number and '.png' after the DocShare directory,
            // e.g. id 42 slide 3 ends in '42slide3.png'.
            if (mFileInfo.isDocShare()) {
                filename = filename + mFileInfo.getId() + "slide" + mFileInfo.getSlideNo() + ".png";
            } else if (!mFileInfo.isCustomPic) {
                String ext;
                // Thumbnails of non-picture media are stored as png; pictures and full files keep
                // the extension of the original name.
                if (mFileInfo.isThumbnail()) {
                    if (mFileInfo.getMediaType() == MocaCommon.MOCA_FILE_TYPE.Picture)
                        ext = MocaFileUtil.getFileExt(mFileInfo.getFileName());
                    else
                        ext = "png";
                } else {
                    ext = MocaFileUtil.getFileExt(mFileInfo.getFileName());
                }

                if (mFileInfo.isMyStatus) {
                    filename = MocaFileUtil.getMyStatusFilePath(mFileInfo.getId(), ext, mFileInfo.isThumbnail());
                } else {
                    String name = filename + mFileInfo.getId();
                    if (mFileInfo.isThumbnail())
                        name = name + "_thumbnail";
                    // An empty extension leaves the name bare, e.g. a thumbnail of id 42 gives
                    // '42_thumbnail' after the directory; generateFileName then produces the final
                    // path.
                    filename = MocaFileUtil.generateFileName(!TextUtils.isEmpty(ext) ? name + "." + ext : name);
                }
            }

            // The path is recorded before any byte is written, so after a cancelled or short
            // download mFileInfo still points at the partial file.
            mFileInfo.updatePath(filename);
            mFileInfo.setFileName(MocaFileUtil.getFilename(filename));
            FileOutputStream newfos = new FileOutputStream(filename);
            // Initial callback reporting 0 of total bytes.
            mListener.onMocaFtStatus(mFileInfo, totalRead, total);

            byte[] buf = new byte[BUFFER_SIZE];
            int readLen;
            InputStream inStream = connection.getInputStream();

            // The loop stops at end of stream, on cancel, or once totalRead reaches total. A
            // stream that ends early leaves totalRead below total, so completed is not set.
            do {
                // reads in the data from the input stream,
                // store it in buffer
                readLen = inStream.read(buf);
                if (readLen == -1 || mIsCancel)
                    break;

                totalRead += readLen;
                newfos.write(buf, 0, readLen);

                // call for update UI, at most once per period and progress block
                if (System.currentTimeMillis() - current > updatePeriod && block != lastBlock) {
                    current = System.currentTimeMillis();
                    mListener.onMocaFtStatus(mFileInfo,
                            totalRead, total);
                    lastBlock = block;
                }
                // modify block for next update loop
                if (progress * block < totalRead)
                    block++;
            } while (total > totalRead);

            newfos.close();
            inStream.close();
            mListener.onMocaFtStatus(mFileInfo, totalRead, total);

            // For a full DocShare download, the size is filled in when it is unset, and the slide
            // is decrypted to a temporary '.DF.png' copy that is read into mFileInfo and then
            // deleted. A failed decrypt still marks the file completed.
            if (total == totalRead) {
                if (mFileInfo.isDocShare()) {
                    if (mFileInfo.getFileSize() <= 0)
                        mFileInfo.setFileSize(total);

                    String encryptedPath = mFileInfo.getPath();
                    String decryptedPath = mFileInfo.getPath() + ".DF.png";
                    if (MocaImpl.mBriveRaInterface.DecryptFile(mFileInfo.getId(),
                            encryptedPath, decryptedPath)) { // success
                        mFileInfo.setDSSlideContent(MocaFileUtil.readFile(decryptedPath));
                        MocaFileUtil.deleteFile(decryptedPath);
                    }
                }

                mFileInfo.setStatus("completed");
            }
        }
    }

    /**
     * Collects the reply as UTF-8 text in 512-byte chunks and adds the byte count to
     * mTotalReadBytes. Read errors are swallowed and return whatever text was gathered, possibly
     * empty, which parseServerReply turns into an error status.
     */
    private String getServerReply(HttpURLConnection connection) throws Exception {
        StringBuilder reply = new StringBuilder();
        InputStream is = null;
        try {
            is = connection.getInputStream();
            is.available();
            final byte[] bytes = new byte[512];
            int length, read = 0;

            while ((length = is.read(bytes)) > 0) {
                read += length;

                reply.append(new String(bytes, 0, length,
                        StandardCharsets.UTF_8));
            }
            mTotalReadBytes += read;
        } catch (Exception e) {

        } finally {
            if (is != null) {
                is.close();
            }
        }
        return reply.toString();
    }

    /**
     * Copies the local file into the request body. The total comes from available(), and each read
     * is the remaining available bytes capped at BUFFER_SIZE. Progress is reported at the start,
     * at most every 100 ms when the block changes, and at the end. A cancel stops writing and
     * leaves the body short.
     */
    private void writeBinaryData(DataOutputStream stream) throws Exception {
        FileInputStream in = new FileInputStream(mFileInfo.getPath());

        int available = in.available();
        long total = available;
        long block = 0;

        /** auto calculate new progress interval **/
        long progress = MocaFileUtil.calculateProgressInterval(total);
        long steps = total / progress;

        long lastBlock = -1;
        long updatePeriod = 100;

        long current = System.currentTimeMillis();
        // E.g. a 40000-byte file reads 16384, 16384, then 7232 bytes; an empty file gets a
        // zero-length buffer, its first read returns 0 and nothing is written.
        int availableSize = Math.min(available, BUFFER_SIZE);
        // fix bytes
        byte[] buffer = new byte[availableSize];
        mListener.onMocaFtStatus(mFileInfo, 0L, total);
        long read, sumread = 0;

        do {
            read = in.read(buffer, 0, availableSize);
            if (read <= 0 || mIsCancel)
                break;

            sumread += read;
            stream.write(buffer, 0, (int) read);
            stream.flush();
            availableSize = Math.min(in.available(), BUFFER_SIZE);

            // update at most once per period and progress block
            if (System.currentTimeMillis() - current > updatePeriod && block != lastBlock) {
                current = System.currentTimeMillis();
                mListener.onMocaFtStatus(mFileInfo, sumread, total);
                lastBlock = block;
            }
            // modify block for next update loop
            if (progress * block < sumread)
                block++;
        } while (total > sumread);
        in.close();
        mListener.onMocaFtStatus(mFileInfo, sumread, total);
    }

    /**
     * Rejects an upload whose file is missing, unreadable (unless
     * MocaImpl.BYPASS_READ_FILE_CHECKER is set) or longer than MocaFileUtil.FILE_SIZE_GB bytes,
     * and leaves the reason in mError.
     */
    private boolean isValid() {
        File file = new File(mFileInfo.getPath());
        if (!file.exists()) {
            mError = "File is not exist.";
            return false;
        }

        if (!MocaImpl.BYPASS_READ_FILE_CHECKER) {
            if (!file.canRead()) {
                mError = "Unable to read file.";
                return false;
            }
        }

        long len = file.length();
        if (len > MocaFileUtil.FILE_SIZE_GB) {
            mError = "File is too large.";
            return false;
        }
        return true;
    }

    /**
     * Only sets a flag. The transfer stops at its next loop or status check, and run then reports
     * 'User cancelled'.
     */
    public void cancel() {
        mIsCancel = true;
    }

}
