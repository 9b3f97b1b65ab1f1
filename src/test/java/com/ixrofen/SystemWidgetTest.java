/*
 * Walks a home-screen widget flow. After a login with contacts, it creates a widget and runs its
 * configuration activity for that widget id. It picks the only listed contact and checks that the
 * widget shows Bob. The widget's tap starts an activity that startNext launches. The chat icon on
 * the latest dialog starts another, after which the test waits for Bob's chat screen.
 */
package com.ixrofen;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrofen.widget.ContactAppWidget;
import com.ixrofen.widget.WidgetContactList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SystemWidgetTest extends SystemTest {
    /** A widget is configured with Bob; its tap opens the action dialog, whose chat action opens Bob's chat. */
    @Test
    public void widgetContactActionsOpenTheChat() throws Exception {
        login(true);
        AppWidgetManager widgets = AppWidgetManager.getInstance(activity);
        // createWidget returns the id of the new widget instance, which the configuration activity
        // receives as its extra.
        int id = shadowOf(widgets).createWidget(ContactAppWidget.class, R.layout.widget_shortcut);
        WidgetContactList config = Robolectric.buildActivity(WidgetContactList.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ListView list = config.findViewById(R.id.wcaLvContacts);
        // One row is expected, since Bob is the only synced contact.
        waitFor(() -> list.getChildCount() == 1, "Bob offered");
        list.performItemClick(list.getChildAt(0), 0, 0);
        // RESULT_OK tells the widget host that configuration finished.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Bob", ((TextView) widget.findViewById(R.id.swTvContactProfileName)).getText().toString());

        widget.findViewById(R.id.swRlRoot).performClick();
        // Lets the click queue its activity start before startNext reads it.
        idle(300);
        startNext();
        Dialog actions = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) actions.findViewById(R.id.cpdTvDisplayName)).getText().toString());
        actions.findViewById(R.id.cpdIvChat).performClick();
        startNext();
        waitFor(() -> visible(ChatViewRecyclerViewFragment.class) != null && ChatViewRecyclerViewFragment.isMatch(BOB, null), "Bob's chat opened");
    }
}
