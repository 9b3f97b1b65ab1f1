/*
 * Tests the contacts features in four runs, each started fresh through setup. The runs cover
 * filling the list from the phone's address book with search, invite and the contact popup;
 * creating and managing a group; a contact's profile with mute, block and media; and the contact
 * picker for a new chat and for an unpaid group call. AddressBook is registered as the contacts
 * provider, so contact and phone queries return fixed rows, and the engine's shadow is told which
 * numbers are users. Helpers read and click rows of the expandable contacts list, find a group
 * member's role, and build the BuddyProfileActivity that the app asks the system to start. Each
 * step acts, then polls with waitFor while the asynchronous engine and UI catch up.
 */
package com.ixrofen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.Moca;
import com.brivera.standin.ShadowBriveRaInterface;
import com.ixrofen.apputils.AppPermission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestBase {
    /**
     * Bob and Carol are made users in setup, Dan exists only in the address book, and Erin becomes
     * a user partway through one test.
     */
    static final String BOB = "+447700900201", CAROL = "+447700900202", DAN = "+447700900203", ERIN = "+447700900204";

    /** The phone's address book: Bob, Carol (users here) and Dan (not a user). */
    public static class AddressBook extends ContentProvider {
        /**
         * Each row is contact id, display name and phone number; the id links a phone row to its
         * contact.
         */
        private static final String[][] ROWS = {{"1", "Bob", BOB}, {"2", "Carol", CAROL}, {"3", "Dan", DAN}};

        /**
         * Answers two kinds of query: a URI under Phone.CONTENT_URI gets phone columns, and any
         * other URI gets contact columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            boolean phones = uri.toString().startsWith(Phone.CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(phones
                    ? new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.CONTACT_LAST_UPDATED_TIMESTAMP}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // For phone queries, a selection argument keeps only the contact whose id equals
            // args[0], so args {"2"} yields just Carol's number; with null args all three numbers
            // are returned.
            for (String[] r : ROWS) {
                // Every contact reports HAS_PHONE_NUMBER as 1; every phone row is a mobile number
                // with the same last-updated timestamp of 1000.
                if (!phones) c.addRow(new Object[]{r[0], r[1], 1});
                else if (args == null || args[0].equals(r[0])) c.addRow(new Object[]{r[0], r[2], Phone.TYPE_MOBILE, 1000});
            }
            return c;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts, registers Alice with Bob and Carol as users; the address book is on the phone. */
    private void setup(boolean sync) throws Exception {
        // The provider is registered before the program starts, so any contacts query the program
        // makes reaches AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        start();
        // Bob and Carol are marked as users in the engine's shadow; Dan is never added, so he is
        // only offered for invitation.
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        ShadowBriveRaInterface.addUser(CAROL, "Carol");
        register("44", "7700900123", "Alice");
        // With sync requested, the permissions are granted and contact sync runs directly; the
        // wait for exactly two app contacts confirms that only the two users are kept.
        if (sync) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            Moca.instance().synchronizeContacts(false);
            waitFor(() -> AppDataManager.getInstance().getContacts(false).size() == 2, "synced");
        }
    }

    /**
     * Writes a 64x64 single-colour PNG into the files directory for use as the group picture
     * picked from the gallery.
     */
    private java.io.File picture() throws Exception {
        java.io.File f = new java.io.File(activity.getFilesDir(), "team.png");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff336699);
        // try-with-resources closes the stream, so the file is complete before its URI is handed
        // to the profile.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private ExpandableListView contactList() {
        return activity.findViewById(R.id.cntfLvContacts);
    }

    /**
     * Positions are child indices of the list's current views, not adapter positions, so they only
     * hold while every row is laid out on screen.
     */
    private String rowName(int position) {
        return ((android.widget.TextView) contactList().getChildAt(position).findViewById(R.id.cntirTvDisplayName)).getText().toString();
    }

    private void clickRow(int position) {
        ExpandableListView list = contactList();
        // Passes the adapter's item id for that flat position, so the list's listener receives the
        // same arguments as a real tap.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle(300);
    }

    /** The list fills from the address book once the permission is given; search, invite, popup, invite screen. */
    @Test
    @Config(instrumentedPackages = "com.ixrofen.contacts.list")
    public void contactsFromTheAddressBookSearchInviteAndPopup() throws Exception {
        // No sync here, so the contacts screen itself has to ask for the contacts permission.
        setup(false);
        activity.switchFragment(AppCommon.FragmentType.Contacts);
        waitFor(() -> visible(ContactsFragment.class) != null, "contacts screen");
        // The screen requests permission with the app's contacts-sync request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AppPermission.MOCA_SYNC_CONTACTS_PERMISSION, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The result is replayed with an int array of zeros, and each zero equals
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // Four rows appear: the two users, Dan to invite, and an Invite friends entry last.
        waitFor(() -> contactList().getChildCount() == 4, "Bob, Carol, Dan to invite, Invite friends");
        assertEquals(Arrays.asList("Bob", "Carol", "Dan", "Invite friends"), Arrays.asList(rowName(0), rowName(1), rowName(2), rowName(3)));

        activity.openSearchView();
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("car", false);
        waitFor(() -> contactList().getChildCount() == 1 && rowName(0).equals("Carol"), "only Carol found");
        activity.closeSearchView();
        waitFor(() -> contactList().getChildCount() == 4, "whole list again");

        // Row 2 is Dan, who is not a user, so tapping his row asks to invite him and the positive
        // button confirms.
        clickRow(2);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Contact invited".equals(ShadowToast.getTextOfLatestToast()), "Dan invited");

        // Tapping the cntirTvChar view of Bob's row opens his popup dialog; its chat button opens
        // the chat with him.
        contactList().getChildAt(0).findViewById(R.id.cntirTvChar).performClick();
        idle(300);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((android.widget.TextView) popup.findViewById(R.id.cpdTvDisplayName)).getText().toString());
        popup.findViewById(R.id.cpdIvChat).performClick();
        waitFor(() -> ChatViewRecyclerViewFragment.isMatch(BOB, null), "chat with Bob");

        activity.onBackPressed();
        waitFor(() -> visible(ContactsFragment.class) != null && contactList().getChildCount() == 4, "contacts again");
        // Row 3, Invite friends, opens the invite screen; OK starts an activity whose address
        // extra carries the typed number.
        clickRow(3);
        waitFor(() -> visible(InviteContactFragment.class) != null, "invite screen");
        setText(R.id.ifEtInvite, "7700900999");
        click(R.id.ifBtnOk);
        android.content.Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("7700900999", sms.getStringExtra("address"));

        // More > Add internal contact: a number and a name; OK adds it through the engine
        activity.onBackPressed();
        waitFor(() -> visible(ContactsFragment.class) != null && contactList().getChildCount() == 4, "contacts again");
        // Erin is made a user in the engine before the add dialog's OK submits her number through
        // it.
        ShadowBriveRaInterface.addUser(ERIN, "Erin");
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        clickInDialog("Add internal contact");
        Dialog add = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) add.findViewById(R.id.caidEtNumber)).setText(ERIN);
        ((android.widget.EditText) add.findViewById(R.id.caidEtName)).setText("Erin");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Five rows now, with Erin within the first three.
        waitFor(() -> contactList().getChildCount() == 5 && Arrays.asList(rowName(0), rowName(1), rowName(2)).contains("Erin"), "Erin in the list");
    }

    /**
     * Reads a member's role in the group from the engine by number; null means the number is not a
     * member, so the waits use it for both membership and role.
     */
    private static com.brivera.android.MOCA_GROUP_ROLE role(String gid, String number) {
        for (com.brivera.android.MOCA_GROUP_CONTACT c : Moca.instance().getContactsByGroupId(gid)) {
            if (c.mobileNo.equals(number)) return c.role;
        }
        return null;
    }

    /** The profile the program asked for: the phone starts its activity. */
    private BuddyProfileActivity openedProfile() {
        // Drains the queue of started activities and keeps the last intent, since earlier ones may
        // still be queued; that intent builds and sets up the BuddyProfileActivity the test then
        // drives directly.
        android.content.Intent last = null;
        for (android.content.Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) last = i;
        BuddyProfileActivity profile = Robolectric.buildActivity(BuddyProfileActivity.class, last).setup().get();
        idle(500);
        return profile;
    }

    /** A new group through the contact picker, then from its profile: rename, member role, disable, delete. */
    @Test
    @Config(instrumentedPackages = "com.ixrofen.contacts.group")
    public void groupCreatedThenAddRenameAdminDisableDelete() throws Exception {
        setup(true);
        activity.showConferencePopup(true);
        // Item 3 of the conference popup starts a new group: first a name screen, then the contact
        // picker.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        waitFor(() -> visible(UserInputFragment.class) != null, "group name asked");
        setText(R.id.inputfEtInputText, "Team");
        click(R.id.inputfBtnOK);
        waitFor(() -> visible(ContactsPickerRecyclerviewFragment.class) != null, "contact picker");
        RecyclerView rv = activity.findViewById(R.id.cprfRvContacts);
        // Picks the first contact, Bob.
        tapRow(rv, 0);
        activity.findViewById(R.id.cprfIbOK).performClick();
        waitFor(() -> AppDataManager.getInstance().getGroupList().size() == 1, "group created");
        AppCommon.MyGroup group = AppDataManager.getInstance().getGroupList().get(0);
        String gid = group.id;
        assertEquals("Team", group.name);
        // Membership in the engine is awaited apart from the app's group record.
        waitFor(() -> role(gid, BOB) != null, "Bob in the group");

        // add Carol from the group's profile
        activity.switchFragment(AppCommon.FragmentType.BuddyProfile, AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gid)));
        BuddyProfileActivity profile = openedProfile();
        profile.findViewById(R.id.bpfIvAddParticipant).performClick();
        waitFor(() -> visible(ContactsPickerRecyclerviewFragment.class) != null, "contact picker");
        RecyclerView others = activity.findViewById(R.id.cprfRvContacts);
        // The picker now lists only one contact, since Bob is already a member; that one is Carol.
        assertEquals(1, others.getAdapter().getItemCount());
        tapRow(others, 0);
        activity.findViewById(R.id.cprfIbOK).performClick();
        waitFor(() -> role(gid, CAROL) != null, "Carol added");

        // rename from the group's profile
        profile = openedProfile();
        shadowOf(profile).clickMenuItem(R.id.action_buddy_edit_group_name);
        waitFor(() -> visible(UserInputFragment.class) != null && text(R.id.inputfEtInputText).equals("Team"), "rename screen");
        setText(R.id.inputfEtInputText, "Team A");
        click(R.id.inputfBtnOK);
        waitFor(() -> "Team A".equals(AppDataManager.getInstance().getGroup(gid).name), "group renamed");

        // the group's picture: edit photo > Gallery > a PNG > preview > send
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.switchFragment(AppCommon.FragmentType.BuddyProfile, AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gid)));
        profile = openedProfile();
        profile.findViewById(R.id.bpfIvEditPhoto).performClick();
        idle(300);
        clickInDialog("Gallery");
        // The Gallery choice starts a picker activity; the test answers it with RESULT_OK and the
        // PNG's file URI, which leads to the image preview.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(picture())));
        waitFor(() -> visible(ImagePreviewViewPagerFragment.class) != null, "image preview");
        click(R.id.ipvpfIvSend);
        waitFor(() -> Moca.instance().getGroupPicture(gid, false) != null, "group picture set");

        // make Bob an admin from the member list
        activity.switchFragment(AppCommon.FragmentType.BuddyProfile, AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gid)));
        profile = openedProfile();
        profile.findViewById(R.id.bpfIvSearchParticipant).performClick();
        waitFor(() -> visible(GroupParticipantsRecyclerviewFragment.class) != null, "members");
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("bob", false);
        RecyclerView members = activity.findViewById(R.id.gprfRvGroupParticipants);
        waitFor(() -> members.getAdapter().getItemCount() == 1, "Bob found among the members");
        tapRow(members, 0);
        clickInDialog("Make group admin");
        // A group admin appears in the engine with the moderator role.
        waitFor(() -> role(gid, BOB) == com.brivera.android.MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_MODERATOR, "Bob an admin");

        // disable the group
        activity.switchFragment(AppCommon.FragmentType.BuddyProfile, AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(gid)));
        profile = openedProfile();
        // On a group's profile, the block control disables the group after confirmation.
        profile.findViewById(R.id.bpfLlBlockContact).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !AppDataManager.getInstance().getGroup(gid).isEnabled, "group disabled");

        // delete it from the profile's group menu
        shadowOf(profile).clickMenuItem(R.id.action_buddy_more);
        idle(300);
        clickInDialog("Delete group");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> AppDataManager.getInstance().getGroup(gid) == null && Moca.instance().getContactsByGroupId(gid).isEmpty(), "group deleted");

        // Carol adds Alice and Bob to a new group: the notice is titled with the group's name, in plain words
        String invited = ShadowBriveRaInterface.groupInvite(CAROL, "Friends", BOB);
        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(MainActivity.getNotificationId(null, "gim", invited)) != null, "group invite notified");
        android.app.Notification notice = shadowOf(nm).getNotification(MainActivity.getNotificationId(null, "gim", invited));
        assertEquals("Friends", shadowOf(notice).getContentTitle().toString());
        assertEquals("Carol added Bob, you to this conversation", shadowOf(notice).getContentText().toString());
    }

    /** A contact's profile from the contacts list: number, mute, block and unblock, media tabs; its media count when shown again. */
    @Test
    @Config(instrumentedPackages = "com.ixrofen.contacts.profile")
    public void contactProfileMuteBlockUnblockMedia() throws Exception {
        setup(true);
        ShadowBriveRaInterface.incomingMessage(BOB, "Hello Alice");
        waitFor(() -> AppDataManager.getInstance().getChatHistory(BOB) != null, "chat with Bob");
        // Alice sends Bob a document from the chat's attachment button
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.doMcChat(BOB);
        waitFor(() -> ChatViewRecyclerViewFragment.isMatch(BOB, null), "chat with Bob");
        java.io.File doc = new java.io.File(activity.getCacheDir(), "report.txt");
        java.nio.file.Files.write(doc.toPath(), "quarterly report".getBytes("UTF-8"));
        click(R.id.cvfIvAttachment);
        ((android.widget.GridView) ShadowDialog.getLatestDialog().findViewById(R.id.apwGvAttachment)).performItemClick(null, 4, 4);
        idle(100);
        android.content.Intent picked = new android.content.Intent();
        picked.setClipData(android.content.ClipData.newRawUri("picked", Uri.fromFile(doc)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), android.app.Activity.RESULT_OK, picked);
        waitFor(() -> visible(ImagePreviewViewPagerFragment.class) != null, "preview");
        click(R.id.ipvpfIvSend);
        // The document counts as sent once a message from self with a file transfer reaches the
        // Sent status.
        waitFor(() -> AppDataManager.getInstance().getChatHistory(BOB).messages.stream().anyMatch(m -> m.isSelf && m.ft != null && m.status == AppCommon.ChatStatus.Sent), "document sent");
        activity.onBackPressed();
        activity.switchFragment(AppCommon.FragmentType.Contacts);
        waitFor(() -> visible(ContactsFragment.class) != null && contactList().getChildCount() == 4, "contacts");
        // Tapping Bob's group row expands it; child view 1 is then his details row, which opens
        // the profile.
        clickRow(0);
        contactList().getChildAt(1).findViewById(R.id.cicrLlDetails).performClick();
        BuddyProfileActivity profile = openedProfile();
        assertEquals(BOB, ((android.widget.TextView) profile.findViewById(R.id.bpfTvPhoneNumber)).getText().toString());

        // Muting asks for confirmation, then shows up as active mute in the engine's notification
        // settings for Bob.
        profile.findViewById(R.id.bpfSwMute).performClick();
        idle(300);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Moca.instance().getNotificationsByContactNo(BOB).isMuteActive(), "Bob muted");

        profile.findViewById(R.id.bpfLlBlockContact).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> AppDataManager.getInstance().getMyContact(BOB).isBlocked, "Bob blocked");
        // While Bob is blocked, the same control reads UNBLOCK and toggles him back after another
        // confirmation.
        assertEquals("UNBLOCK", ((android.widget.TextView) profile.findViewById(R.id.bpfTvBlockContact)).getText().toString());
        profile.findViewById(R.id.bpfLlBlockContact).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !AppDataManager.getInstance().getMyContact(BOB).isBlocked, "Bob unblocked");

        profile.findViewById(R.id.bpfTvMediaTitle).performClick();
        waitFor(() -> visible(GalleryFragment.class) != null, "media and files tabs");

        // the profile again; the user leaves it and comes back: still the one file
        activity.switchFragment(AppCommon.FragmentType.BuddyProfile, AppDataManager.getInstance().getMyContact(BOB));
        org.robolectric.android.controller.ActivityController<BuddyProfileActivity> again = Robolectric.buildActivity(BuddyProfileActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        idle(500);
        assertEquals("1", ((android.widget.TextView) again.get().findViewById(R.id.bpfTvMediaCount)).getText().toString());
        again.pause().stop().restart().resume();
        idle(500);
        assertEquals("1", ((android.widget.TextView) again.get().findViewById(R.id.bpfTvMediaCount)).getText().toString());
    }

    /** The contact picker from the new-chat button, and for a group audio call, which is not bought here. */
    @Test
    @Config(instrumentedPackages = "com.ixrofen.contacts.picker")
    public void pickerForNewChatAndUnpaidGroupCall() throws Exception {
        setup(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The floating button opens the picker, and tapping a contact there opens a chat directly.
        click(R.id.maIvFab);
        waitFor(() -> visible(ContactsPickerRecyclerviewFragment.class) != null, "contact picker");
        tapRow(activity.findViewById(R.id.cprfRvContacts), 0);
        waitFor(() -> ChatViewRecyclerViewFragment.isMatch(BOB, null), "chat with Bob opened");
        activity.onBackPressed();
        // Back returns to the picker with both users listed again; a second back leaves it.
        waitFor(() -> visible(ContactsPickerRecyclerviewFragment.class) != null
                && ((RecyclerView) activity.findViewById(R.id.cprfRvContacts)).getChildCount() == 2, "the picker's list again");
        activity.onBackPressed();
        waitFor(() -> visible(ContactsPickerRecyclerviewFragment.class) == null, "home again");

        activity.showConferencePopup(true);
        // Item 0 of the conference popup starts a group audio call; two contacts are picked, with
        // an idle between the taps.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> visible(ContactsPickerRecyclerviewFragment.class) != null, "contact picker");
        RecyclerView rv = activity.findViewById(R.id.cprfRvContacts);
        tapRow(rv, 0);
        idle(500);
        tapRow(rv, 1);
        activity.findViewById(R.id.cprfIbOK).performClick();
        idle(1000);
        // Without a purchase no call starts: the picker stays on screen and a subscription dialog
        // appears, which the positive button closes.
        shown(ContactsPickerRecyclerviewFragment.class);
        assertFalse(AppDataManager.getInstance().isThereActiveAVCall());
        AlertDialog unpaid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This feature needs a subscription.", shadowOf(unpaid).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(unpaid.isShowing());
    }
}
