/*
 * Logs in, grants location permissions and gives the shadowed LocationManager an enabled GPS
 * provider whose last fix is 51.5, -0.12. Broadcasting is switched on through the settings list,
 * and the test waits until that location is published for ME. Bob's chat then shares it through
 * the more menu and the map screen, and the test waits until it is sent.
 */
package com.ixrofen;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SystemLocationTest extends SystemTest {
    /** With location on, the tracker publishes the phone's location; a chat shares it through the map screen. */
    @Test
    public void locationIsPublishedAndSharedInAChat() throws Exception {
        login(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        activity.switchFragment(AppCommon.FragmentType.Settings);
        idle(300);
        RecyclerView settings = activity.findViewById(R.id.settingsrfRvContacts);
        // Each tap opens the next level of the settings list, so the three labels must be tapped
        // in this order.
        tapRow(settings, "Location");
        tapRow(settings, "Location settings");
        tapRow(settings, "Broadcast my location");
        activity.onBackPressed();
        idle(300);
        // The published form has no space after the comma, while the map screen shows one.
        waitFor(() -> "51.5,-0.12".equals(ShadowBriveRaInterface.locationOf(ME)), "location published");

        activity.doMcChat(BOB);
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null, "Bob's chat");
        shadowOf(activity).clickMenuItem(R.id.action_chat_more_menu);
        clickInDialog("Share location");
        shown(GeoMapFragment.class);
        assertEquals("51.5, -0.12", ((TextView) activity.findViewById(R.id.gmfTvLocation)).getText().toString());
        click(R.id.gmfBtnShare);
        ChatViewRecyclerViewAdapter chat = (ChatViewRecyclerViewAdapter) ((RecyclerView) activity.findViewById(R.id.cvfLvChat)).getAdapter();
        waitFor(() -> {
            // An empty adapter yields null instead of asking for item -1.
            AppCommon.ChatMsg last = chat.getItemCount() == 0 ? null : chat.getItem(chat.getItemCount() - 1);
            // The message must be marked Sent, not only added to the list.
            return last != null && last.msg.contains("subtype='location share'") && last.status == AppCommon.ChatStatus.Sent;
        }, "location sent to Bob");
    }
}
