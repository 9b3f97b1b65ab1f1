/*
 * Collects shared files from chat histories into gallery items on a background thread and hands
 * them to a listener, sorted newest first with month headers. The caller picks the source with
 * setBuddyGallery before execute: with a contact, only that contact's session is scanned; without
 * one, each contact from AppDataManager is scanned. The media flag selects images, audio and
 * video; without it, only plain file transfers are kept. doInBackground starts a fresh list and
 * fills it from the chosen histories. sortPrepare then orders the list and blanks repeated
 * subtitles, and onPostExecute passes that same list object to the listener.
 */
package com.ixrofen;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixrofen.apputils.BitmapUtils;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GalleryFileGenerator extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "GalleryFileGenerator";

    /**
     * Called on the main thread, from onProgressUpdate with completed false and from onPostExecute
     * with completed true.
     */
    private final OnGalleryFileGenerator mListener;
    /**
     * Replaced with a fresh list at the start of each doInBackground run and handed to the
     * listener without copying, so the listener sees the very object the task filled.
     */
    private List<AppCommon.GalleryImage> mGeneratedItems = new ArrayList<>();

    private AppCommon.MyContact mContact = null;
    private List<AppCommon.MyContact> mContacts = null;

    private boolean mIsBuddyGallery;
    private boolean mIsMediaGallery;


    /**
     * Captured when the task is constructed, so isCurrentMonth compares against the month at that
     * moment, not the month when the task runs.
     */
    private final Calendar mCalendarToday = Calendar.getInstance();
    /**
     * Scratch calendar that each isCurrentMonth call overwrites.
     */
    private final Calendar mCalendar1 = Calendar.getInstance();
    /**
     * Both formats use the default locale and time zone; MMMM gives the full month name and
     * MMMM-yy adds a hyphen and the two-digit year.
     */
    private static final DateFormat SUBTITLE_DATEFORMAT_MMMM = new SimpleDateFormat("MMMM");
    private static final DateFormat SUBTITLE_DATEFORMAT_MMMMYY = new SimpleDateFormat("MMMM-yy");

    // - - - - - public interface - - - - -
    public interface OnGalleryFileGenerator {
        /**
         * completed is true only for the final call from onPostExecute; galleryItems is the task's
         * own list, which by then is sorted and has repeated subtitles set to null.
         */
        void onGalleryFileGenerator(boolean completed, boolean isCancelled, List<AppCommon.GalleryImage> galleryItems);
    }

    public GalleryFileGenerator(OnGalleryFileGenerator listener) {
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The exception is caught, so the method still returns normally and onPostExecute delivers
        // whatever was collected so far; a cancelled task gets onCancelled from AsyncTask instead.
        try {
            if (mGeneratedItems != null) {
                if (!mGeneratedItems.isEmpty()) {
                    mGeneratedItems.clear();
                }
                mGeneratedItems = null;
            }
            mGeneratedItems = new ArrayList<>();

            // mContact is non-null whenever mIsBuddyGallery is true, because setBuddyGallery sets
            // both together.
            if (mIsBuddyGallery) {
                generateBuddyGallery(mContact.phoneNumber, mContact.gid);
            } else {
                generateAllBuddyGallery();
            }

            // A cancelled task's result never reaches onPostExecute, so sorting is skipped.
            if (!isCancelled()) {
                sortPrepare();
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Reports the list as it stands at that moment; the progress values themselves are
        // ignored.
        mListener.onGalleryFileGenerator(false, isCancelled(), mGeneratedItems);
    }

    @Override
    protected void onPostExecute(Void result) {
        mListener.onGalleryFileGenerator(true, isCancelled(), mGeneratedItems);
    }

    /**
     * Must be called before execute, since doInBackground reads these fields. A null contact
     * switches to the all-contacts gallery.
     */
    public void setBuddyGallery(AppCommon.MyContact contact, boolean isMediaGallery) {
        if (contact != null) {
            mIsBuddyGallery = true;
            mContact = contact;
        } else {
            mIsBuddyGallery = false;
            mContact = null;
        }

        mIsMediaGallery = isMediaGallery;
    }

    /**
     * Adds one item per qualifying message in the sender/group session. A message needs a
     * file-transfer record with a non-empty path and must not be DocShare, recalled or deleted. In
     * media mode the switch keeps image, audio and video and skips any other type; otherwise only
     * FtFile is kept, as Other. Cancellation is checked before each message.
     */
    private void  generateBuddyGallery(String sender, String group) {
        final String sessionId = AppDataManager.getInstance().getSessionId(sender, group);
        final AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);

        // A missing history, a null message list or an empty one yields no items.
        if (chatHistory == null || (chatHistory.messages == null || chatHistory.messages.size() == 0)) {
            return;
        }

        for (AppCommon.ChatMsg message : chatHistory.messages) {
            if (isCancelled()) {
                return;
            }

            if ((message.ft != null && !TextUtils.isEmpty(message.ft.path)) && (message.type != AppCommon.ChatType.DocShare) &&
                    (!message.isRecalled && !message.isDeleted)) {
                if (mIsMediaGallery) {
                    if (message.type != AppCommon.ChatType.FtFile) {
                        final AppCommon.GalleryImage item = new AppCommon.GalleryImage();

                        switch (message.type) {
                            case FtImage:
                                item.fileType = AppCommon.GalleryFileType.Image;
                                break;

                            case FtAudio:
                                item.fileType = AppCommon.GalleryFileType.Audio;
                                break;

                            case FtVideo:
                                item.fileType = AppCommon.GalleryFileType.Video;
                                break;

                            case FtFile:
                                item.fileType = AppCommon.GalleryFileType.Other;
                                break;

                            default:
                                continue;
                        }

                        item.path = message.ft.path;
                        item.thumbnailPath = message.ft.thumbnailPath;
                        item.senderName = message.displayName;
                        final File file = new File(message.ft.path);
                        item.fileDate = message.msgAt;
                        item.mime = BitmapUtils.getMimeType(file.getPath());
                        // This subtitle is the grouping key that sortPrepare later compares.
                        item.subTitle = formatDate(item.fileDate);
                        mGeneratedItems.add(item);
                    }
                } else {
                    if (message.type != AppCommon.ChatType.FtFile) {
                        continue;
                    }

                    final AppCommon.GalleryImage item = new AppCommon.GalleryImage();
                    item.fileType = AppCommon.GalleryFileType.Other;
                    item.path = message.ft.path;
                    item.thumbnailPath = message.ft.thumbnailPath;
                    item.senderName = message.displayName;
                    final File file = new File(message.ft.path);
                    item.fileDate = message.msgAt;
                    item.mime = BitmapUtils.getMimeType(file.getPath());
                    item.subTitle = formatDate(item.fileDate);
                    mGeneratedItems.add(item);
                }
            }
        }
    }

    /**
     * Sorts newest first, then keeps a subtitle only on the first item of each run of equal
     * subtitles, so the adapter can show it as a header. previousDate stores the formatted month
     * before any renaming, so a first item renamed Current Month still groups with the items after
     * it. Example: three items from this month and one from an earlier month become Current Month,
     * null, null, then that earlier month's name.
     */
    private void sortPrepare() {
        Collections.sort(mGeneratedItems, new Comparator<AppCommon.GalleryImage>() {
            @Override
            public int compare(AppCommon.GalleryImage o1, AppCommon.GalleryImage o2) {
                // newest first
                return Long.compare(o2.fileDate, o1.fileDate);
            }
        });

        String previousDate = null;
        for (AppCommon.GalleryImage item : mGeneratedItems) {
            if (isCancelled()) {
                // Stopping here leaves the remaining items with their full subtitles.
                break;
            }

            if (previousDate == null) {
                previousDate = item.subTitle;
                // Only the first, newest item can become Current Month; if it is older than this
                // month, no item gets that label.
                if (isCurrentMonth(item.fileDate)) {
                    item.subTitle = "Current Month";
                }
            } else {
                if (previousDate.equals(item.subTitle)) {
                    previousDate = item.subTitle;
                    item.subTitle = null;
                } else {
                    previousDate = item.subTitle;
                }
            }
        }
    }

    /**
     * Scans each contact's session in turn with the same path, recall and delete checks as
     * generateBuddyGallery. Media mode skips FtFile and DocShare; the other mode keeps only
     * FtFile. Cancellation is checked once per contact, not per message, so the current contact's
     * history is scanned to its end after cancel().
     */
    private void generateAllBuddyGallery() {
        if (mContacts == null || mContacts.size() == 0) {
            // Contacts are loaded here only when none were set; getContacts(true) supplies them.
            mContacts = AppDataManager.getInstance().getContacts(true);
        }

        for (int i=0; i<mContacts.size(); i++) {
            if (isCancelled()) {
                return;
            }

            final AppCommon.MyContact contact = mContacts.get(i);

            final String sessionId = AppDataManager.getInstance().getSessionId(contact.phoneNumber, contact.gid);
            final AppCommon.ChatHistory chatHistory = AppDataManager.getInstance().getChatHistory(sessionId);

            if (chatHistory == null || chatHistory.messages.size() == 0) {
                continue;
            }

            for (AppCommon.ChatMsg message : chatHistory.messages) {
                if ((message.ft != null && !TextUtils.isEmpty(message.ft.path)) && (!message.isRecalled && !message.isDeleted)) {
                    if (mIsMediaGallery) {
                        if (message.type == AppCommon.ChatType.FtFile || message.type == AppCommon.ChatType.DocShare) {
                            continue;
                        }

                        final AppCommon.GalleryImage item = new AppCommon.GalleryImage();

                        switch (message.type) {
                            case FtImage:
                                item.fileType = AppCommon.GalleryFileType.Image;
                                break;

                            case FtAudio:
                                item.fileType = AppCommon.GalleryFileType.Audio;
                                break;

                            case FtVideo:
                                item.fileType = AppCommon.GalleryFileType.Video;
                                break;
                        }

                        item.path = message.ft.path;
                        item.thumbnailPath = message.ft.thumbnailPath;
                        item.senderName = message.displayName;
                        final File file = new File(message.ft.path);
                        item.fileDate = message.msgAt;
                        item.mime = BitmapUtils.getMimeType(file.getPath());
                        item.subTitle = formatDate(item.fileDate);
                        mGeneratedItems.add(item);
                    } else {
                        if (message.type != AppCommon.ChatType.FtFile) {
                            continue;
                        }

                        final AppCommon.GalleryImage item = new AppCommon.GalleryImage();
                        item.fileType = AppCommon.GalleryFileType.Other;
                        item.path = message.ft.path;
                        item.thumbnailPath = message.ft.thumbnailPath;
                        item.senderName = message.displayName;
                        final File file = new File(message.ft.path);
                        item.fileDate = message.msgAt;
                        item.mime = BitmapUtils.getMimeType(file.getPath());
                        item.subTitle = formatDate(item.fileDate);
                        mGeneratedItems.add(item);
                    }
                }
            }
        }
    }

    /**
     * Compares the timestamp's year with the current year. A timestamp from this year gives only
     * the month name; one from any other year also gets a hyphen and the two-digit year, so the
     * same month in different years gets separate headers.
     */
    private String formatDate(long fileDate) {
        final Calendar cal = Calendar.getInstance();
        int thisYear =cal.get(Calendar.YEAR);

        cal.setTimeInMillis(fileDate);
        int msgYear =cal.get(Calendar.YEAR);

        if (msgYear == thisYear) {
            return SUBTITLE_DATEFORMAT_MMMM.format(new Date(fileDate));
        }
        return SUBTITLE_DATEFORMAT_MMMMYY.format(new Date(fileDate));
    }

    /**
     * Concatenates the arrays in argument order into one new array.
     */
    private String[] mergeArrays(String[]... arr) {
        List<String> list = new ArrayList<>();
        for (String[] strings : arr) {
            list.addAll(Arrays.asList(strings));
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * True when the timestamp falls in the same year and month as mCalendarToday, in the default
     * time zone.
     */
    private boolean isCurrentMonth(long date) {
        mCalendar1.setTimeInMillis(date);
        return (mCalendarToday.get(Calendar.YEAR) == mCalendar1.get(Calendar.YEAR) &&
                (mCalendarToday.get(Calendar.MONTH) == mCalendar1.get(Calendar.MONTH)));
    }
}
