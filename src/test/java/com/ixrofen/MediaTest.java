package com.ixrofen;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.apputils.AppPermission;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.scribble.DrawableView;
import com.ixrofen.videorecorder.VideoRecorderDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attachments, media screens and chat tools, from an open chat with a contact. */
public class MediaTest extends AppTestBase {
    private static final String BOB = "+447700900456";
    private static final String CAROL = "+447700900789";

    /** Registers Alice, with the permissions granted, and opens her chat with Bob. */
    private void openChatWithBob() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        start();
        register("44", "7700900123", "Alice");
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        activity.doMcChat(BOB);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "chat with Bob");
    }

    /** A small JPEG in the app's cache, as a picker hands over. */
    private File jpeg(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Attachment button, the item at position, then the system picker answers with the files. */
    private void attach(int position, File... files) {
        click(R.id.cvfIvAttachment);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment);
        grid.performItemClick(null, position, position);
        idle(100);
        pick(files);
    }

    /** The system picker the app started answers with the files. */
    private void pick(File... files) {
        Intent picker = shadowOf(activity).getNextStartedActivity();
        ClipData picked = ClipData.newRawUri("picked", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) picked.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        idle(500);
    }

    private List<AppCommon.ChatMsg> messages(AppCommon.ChatType type) {
        RecyclerView chat = activity.findViewById(R.id.cvfLvChat);
        List<AppCommon.ChatMsg> list = new ArrayList<>();
        if (chat == null) return list;
        ChatViewRecyclerViewAdapter adapter = (ChatViewRecyclerViewAdapter) chat.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).type == type) list.add(adapter.getItem(i));
        }
        return list;
    }

    private int sent(AppCommon.ChatType type) {
        int count = 0;
        for (AppCommon.ChatMsg msg : messages(type)) if (msg.status == AppCommon.ChatStatus.Sent) count++;
        return count;
    }

    /** Taps the first picture of that type in the chat. */
    private void tapPicture(AppCommon.ChatType type) {
        rowView(type, R.id.cviIvImage).performClick();
        idle(500);
    }

    /** The view with this id in the chat's first row of that type, scrolled into sight. */
    private View rowView(AppCommon.ChatType type, int id) {
        RecyclerView list = activity.findViewById(R.id.cvfLvChat);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (((ChatViewRecyclerViewAdapter) list.getAdapter()).getItem(i).type == type) {
                list.scrollToPosition(i);
                idle(100);
                return list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
            }
        }
        return null;
    }

    /** The caption's colour and underline start at its last 4 characters, the label the app appended. */
    private static void assertLabelStyled(TextView caption) {
        Spanned text = (Spanned) caption.getText();
        assertEquals(text.length() - 4, text.getSpanStart(text.getSpans(0, text.length(), ForegroundColorSpan.class)[0]));
        assertEquals(text.length() - 4, text.getSpanStart(text.getSpans(0, text.length(), UnderlineSpan.class)[0]));
    }

    /** Taps the menu entry showing text in the latest dialog. */
    private void tapMenu(String text) {
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("menu entry " + text, item);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        idle(300);
    }

    private static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void sendAnImageViewItAndUseTheChatTools() throws Exception {
        openChatWithBob();

        // A sticker, the first of the sticker keyboard, sent from its preview.
        click(R.id.cvfIvStickers);
        ((GridView) activity.findViewById(R.id.cvfGvStickers)).performItemClick(null, 0, 0);
        idle(300);
        click(R.id.cvfLlFtPreviewFooter);
        waitFor(() -> messages(AppCommon.ChatType.Sticker).size() == 1
                && messages(AppCommon.ChatType.Sticker).get(0).status == AppCommon.ChatStatus.Sent, "sticker sent");

        // Two pictures picked from the gallery and, with the preview's "+", a video that can't be read, sent from the
        // preview: the server holds the pictures, and the video's refusal shows on the chat the pictures opened.
        File photo = jpeg("photo.jpg"), unreadable = new File(activity.getCacheDir(), "unreadable.mp4");
        byte[] data = Files.readAllBytes(photo.toPath());
        attach(1, photo, jpeg("photo2.jpg"));
        shown(ImagePreviewViewPagerFragment.class);
        Files.write(unreadable.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        click(R.id.ipvpfIvFileAttachment);
        pick(unreadable);
        click(R.id.ipvpfIvSend);
        waitFor(() -> sent(AppCommon.ChatType.FtImage) == 2, "pictures sent");
        assertArrayEquals(data, ShadowBriveRaInterface.storedFile(messages(AppCommon.ChatType.FtImage).get(0).id));
        assertTrue(ShadowToast.showedToast("Video duration is lower than limits"));

        // A picture removed before Send is refused as the preview closes.
        File removed = jpeg("removed.jpg");
        attach(1, removed);
        assertTrue(removed.delete());
        click(R.id.ipvpfIvSend);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "back in the chat");
        assertTrue(ShadowToast.showedToast("File size is lower than limits"));

        // A photo from the system camera, written where the app asked.
        click(R.id.cvfIvAttachment);
        ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment)).performItemClick(null, 0, 0);
        idle(100);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Files.copy(photo.toPath(), new File(AppPermission.mAppPermissionCallInfo).toPath());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle(500);
        click(R.id.ipvpfIvSend);
        waitFor(() -> sent(AppCommon.ChatType.FtImage) == 3, "camera photo sent");

        // The audio recorder's camera icon switches to the video recorder.
        click(R.id.cvfIvMic);
        ShadowDialog.getLatestDialog().findViewById(R.id.arlIvVideoRecorder).performClick();
        idle(300);
        shown(VideoRecorderDialog.class).dismiss();
        idle(300);

        // Tapping the picture opens the media viewer; a tap on the picture shows its toolbar and footer.
        File third = new File(messages(AppCommon.ChatType.FtImage).get(2).ft.path), aside = new File(third + ".aside");
        tapPicture(AppCommon.ChatType.FtImage);
        shown(MediaViewerFragment.class);
        assertFalse(activity.getSupportActionBar().isShowing());
        tapCentre(activity.findViewById(R.id.ivdLlViewPager));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivdRlInfoHolder).getVisibility());
        tapCentre(activity.findViewById(R.id.ivdLlViewPager));
        assertFalse(activity.getSupportActionBar().isShowing());
        // Two swipes bring the third of the three pictures.
        ViewPager pager = activity.findViewById(R.id.ivdLlViewPager);
        swipeLeft(pager);
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        // Save, with the picture's file gone meanwhile, says it could not.
        assertTrue(third.renameTo(aside));
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        waitFor(() -> ShadowToast.showedToast("Unable to process. Try again later"), "save refused");
        assertTrue(aside.renameTo(third));
        activity.onBackPressed();
        idle(300);

        // Scribbling on a picked image: the drawing is what gets sent.
        attach(1, jpeg("drawn.jpg"));
        click(R.id.ipvpfIvScribble);
        View pad = find(shown(ImageScribbleFragment.class).getView(), v -> v instanceof DrawableView);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 150, 120, 0));
        click(R.id.isfTvDone);
        shown(ImagePreviewViewPagerFragment.class);
        click(R.id.ipvpfIvSend);
        waitFor(() -> sent(AppCommon.ChatType.FtImage) == 4, "drawing sent");
        assertFalse(Arrays.equals(data, ShadowBriveRaInterface.storedFile(messages(AppCommon.ChatType.FtImage).get(3).id)));

        // Pictures sent within a minute are shown clubbed; tapping them opens the clubbed screen.
        activity.onBackPressed();
        idle(300);
        activity.doMcChat(BOB);
        waitFor(() -> messages(AppCommon.ChatType.ClubbedFt).size() == 1, "pictures clubbed");
        tapPicture(AppCommon.ChatType.ClubbedFt);
        shown(ClubbedImagesFragment.class);
        activity.onBackPressed();
        idle(300);

        // A video sent from the attachments opens in the viewer, whose Share, Save and Forward act on it.
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        attach(3, clip);
        setText(R.id.ipvpfEtCaptionMsg, "More sea, Less sand at the beach");
        click(R.id.ipvpfIvSend);
        waitFor(() -> sent(AppCommon.ChatType.FtVideo) == 1, "video sent");
        // The caption's tap. Over 15 characters, it shows its first 6 and "More"; a tap shows it whole with "Less";
        // the label the app appended takes the link's style, not the caption's own word.
        TextView caption = (TextView) rowView(AppCommon.ChatType.FtVideo, R.id.cviTvMediaCaption);
        assertEquals("More s...  More", caption.getText().toString());
        assertLabelStyled(caption);
        caption.performClick();
        idle(100);
        assertEquals("More sea, Less sand at the beach  Less", caption.getText().toString());
        assertLabelStyled(caption);
        // A picture's caption of 15 characters or fewer stays as it is on a tap.
        attach(1, jpeg("dune.jpg"));
        setText(R.id.ipvpfEtCaptionMsg, "dune");
        click(R.id.ipvpfIvSend);
        waitFor(() -> sent(AppCommon.ChatType.FtImage) == 1, "picture sent");
        caption = (TextView) rowView(AppCommon.ChatType.FtImage, R.id.cviTvMediaCaption);
        caption.performClick();
        idle(100);
        assertEquals("dune", caption.getText().toString());
        // The new message redrew the chat: the video's caption is drawn short, and one tap opens it.
        caption = (TextView) rowView(AppCommon.ChatType.FtVideo, R.id.cviTvMediaCaption);
        assertEquals("More s...  More", caption.getText().toString());
        caption.performClick();
        idle(100);
        assertEquals("More sea, Less sand at the beach  Less", caption.getText().toString());
        String video = messages(AppCommon.ChatType.FtVideo).get(0).ft.path;
        tapPicture(AppCommon.ChatType.FtVideo);
        shown(MediaViewerFragment.class);
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(video).getName(), shared.getLastPathSegment());
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle(300);
        TextView copied = (TextView) find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Copied - "));
        assertNotNull("save said so", copied);
        assertArrayEquals(Files.readAllBytes(clip.toPath()),
                Files.readAllBytes(new File(copied.getText().toString().substring("Copied - ".length())).toPath()));
        shadowOf(activity).clickMenuItem(R.id.action_forward);
        idle(300);
        shown(ContactsPickerRecyclerviewFragment.class);
        activity.doMcChat(BOB);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "back in the chat");

        // A song sent from the attachments.
        File tune = new File(activity.getCacheDir(), "song.mp3");
        Files.write(tune.toPath(), new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0});
        attach(2, tune);
        click(R.id.ipvpfIvSend);
        waitFor(() -> sent(AppCommon.ChatType.FtAudio) == 1, "song sent");
        String song = messages(AppCommon.ChatType.FtAudio).get(0).ft.path;
        // The host's media player plays only what it is told the length of.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(5000, 0));

        // The contact's profile opens its media gallery, which holds the pictures.
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        tapMenu("Contact info");
        Activity profile = Robolectric.buildActivity(BuddyProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(profile.findViewById(R.id.bpfTvMediaTitle).performClick());
        waitFor(() -> visible(GalleryFragment.class) != null
                && ((RecyclerView) activity.findViewById(R.id.gfRvGallery)).getAdapter().getItemCount() > 4, "media gallery");

        // The song from the gallery opens in the audio viewer, whose Share, Save and Forward act on it.
        waitFor(() -> galleryItem(AppCommon.GalleryFileType.Audio) >= 0, "the song in the gallery");
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        tapRow(activity.findViewById(R.id.gfRvGallery), galleryItem(AppCommon.GalleryFileType.Audio));
        shown(MediaViewerFragment.class);
        // Leaving the app and coming back builds the viewer's player anew: the one it replaces is released.
        leaveAndComeBack();
        idle(500);
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("share offered", chooser);
        shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(song).getName(), shared.getLastPathSegment());
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle(300);
        copied = (TextView) find(activity.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Copied - "));
        assertNotNull("save said so", copied);
        File saved = new File(copied.getText().toString().substring("Copied - ".length()));
        assertEquals(new File(FileUtils.getAudioSentDir()), saved.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(song).toPath()), Files.readAllBytes(saved.toPath()));
        shadowOf(activity).clickMenuItem(R.id.action_forward);
        idle(300);
        shown(ContactsPickerRecyclerviewFragment.class);
        activity.doMcChat(BOB);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "back in the chat");
        assertEquals("the viewer's player is released once it is gone", ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // The chat's menu adds a home-screen shortcut and clears the chat.
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        tapMenu("Add shortcut");
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(BOB, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("CONTACT_ID"));

        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        tapMenu("Clear chat");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> messages(AppCommon.ChatType.ClubbedFt).isEmpty() && messages(AppCommon.ChatType.Sticker).isEmpty(), "chat cleared");

        // Predefined texts: the keyboard loads its page and draws a label per text; a tapped label
        // reports its id (the page calls Android.receiveValueFromJs) and its text goes in the message box.
        // (The host's WebView runs no JavaScript: it reports the load, and the page is read as text.)
        WebView page = activity.findViewById(R.id.cvfWvPredefined);
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        click(R.id.cvfIvPredefined);
        assertTrue(page.isShown());
        idle(100); // the keyboard draws its labels 10 ms after the load
        String html = new String(activity.getAssets().open(
                shadowOf(page).getLastLoadedUrl().replace("file:///android_asset/", "")).readAllBytes());
        String label = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(label, html.contains("function " + label.substring(0, label.indexOf('(')) + "("));
        assertTrue(html.contains("function setColor(") && html.contains("Android.receiveValueFromJs('showLabelValue#' + id)"));
        tapLabel(page, 0);
        assertEquals("How are you?", text(R.id.cvfEtChatText));
        // "+" adds a text; in the chat again, the keyboard's page shows it first.
        click(R.id.cvfIvAddPredefined);
        shown(PredefinedRecyclerviewFragment.class);
        shadowOf(activity).clickMenuItem(R.id.action_add_predefine_text);
        click(R.id.prfIvPredefinedDone);
        waitFor(() -> ShadowToast.showedToast("Please enter text"), "empty text refused");
        setText(R.id.prfEtPredefined, "How are you?");
        click(R.id.prfIvPredefinedDone);
        waitFor(() -> ShadowToast.showedToast("Already Exists"), "existing text refused");
        setText(R.id.prfEtPredefined, "On my way");
        click(R.id.prfIvPredefinedDone);
        activity.onBackPressed();
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "back in the chat");
        page = activity.findViewById(R.id.cvfWvPredefined);
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        click(R.id.cvfIvPredefined);
        assertTrue(page.isShown());
        tapLabel(page, 0);
        assertTrue(text(R.id.cvfEtChatText), text(R.id.cvfEtChatText).endsWith("On my way"));

        // Auto-delete after five minutes: the next message goes with that lifetime.
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        tapMenu("Auto Delete Message");
        check("Minutes");
        check("5 minutes");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        setText(R.id.cvfEtChatText, "gone in five");
        click(R.id.cvfIvSend);
        setText(R.id.cvfEtChatText, "another one");
        click(R.id.cvfIvSend);
        waitFor(() -> messages(AppCommon.ChatType.Msg).size() >= 2, "texts sent");
        assertEquals("300", messages(AppCommon.ChatType.Msg).get(0).ttl);

        // Search in the chat: only the messages holding the words stay listed.
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        tapMenu("Search");
        SearchView search = (SearchView) find(activity.getWindow().getDecorView(), v -> v instanceof SearchView && v.isShown());
        search.setQuery("five", true);
        waitFor(() -> messages(AppCommon.ChatType.Msg).size() == 1, "search result");
        assertEquals("gone in five", messages(AppCommon.ChatType.Msg).get(0).msg);

        // A broadcast to Bob and Carol lands in each one's own chat.
        ShadowBriveRaInterface.addUser(CAROL, "Carol");
        List<AppCommon.MyContact> both = new ArrayList<>();
        both.add(AppDataManager.getInstance().getMyContact(BOB));
        both.add(AppDataManager.getInstance().addContact(CAROL, null, null));
        activity.doMcChatBlast("Party", both);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "broadcast chat");
        setText(R.id.cvfEtChatText, "to everyone");
        click(R.id.cvfIvSend);
        activity.doMcChat(CAROL);
        waitFor(() -> sent(AppCommon.ChatType.Msg) == 1, "broadcast in Carol's chat");
        assertEquals("to everyone", messages(AppCommon.ChatType.Msg).get(0).msg);
    }

    /** A tap (down, up) at the view's centre, then the double-tap wait that confirms it as a single tap. */
    private void tapCentre(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** A quick swipe from right to left across the view, as a finger flings it. */
    private void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f, x = view.getWidth() * 0.8f, step = view.getWidth() * 0.12f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * step, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 5 * step, y, 0));
        // The frames the screen draws settle the page; the host draws none, so they are played here.
        for (int i = 0; i < 40; i++) {
            idle(16);
            view.computeScroll();
        }
    }

    /** The position of the media gallery's first item of this type, or -1. */
    private int galleryItem(AppCommon.GalleryFileType type) {
        GalleryRecyclerViewAdapter items = (GalleryRecyclerViewAdapter) ((RecyclerView) activity.findViewById(R.id.gfRvGallery)).getAdapter();
        for (int i = 0; i < items.getItemCount(); i++) if (!items.isHeader(i) && items.getItem(i).fileType == type) return i;
        return -1;
    }

    /** What the predefined page does when its label with this id is tapped. */
    private void tapLabel(WebView page, int id) throws Exception {
        Object android = shadowOf(page).getJavascriptInterface("Android");
        Method receive = android.getClass().getMethod("receiveValueFromJs", String.class);
        receive.setAccessible(true);
        receive.invoke(android, "showLabelValue#" + id);
        idle(100);
    }

    /** Checks the option showing text in the latest dialog (radio buttons of the auto-delete dialog). */
    private void check(String text) {
        ((RadioButton) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text)).setChecked(true);
        idle(100);
    }
}
