/*
 * Places one contact's photo and name on each home-screen widget instance and turns taps on it
 * into a dialog. onUpdate and the configuration screen both go through updateAppWidget, which
 * reads the contact stored under the widget id and pushes a RemoteViews layout whose root click
 * sends a broadcast back to this provider. onReceive turns that broadcast into a launch of
 * WidgetDialogActivity carrying the same id. onDeleted drops the stored contact when the host
 * removes a widget.
 */
package com.ixrofen.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.ixrofen.AppCommon;
import com.ixrofen.R;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.SharedPref;

import java.util.ArrayList;

public class ContactAppWidget extends AppWidgetProvider {
    private static final String TAG = ContactAppWidget.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast with no action returns here without reaching super, so it is not dispatched
        // at all.
        if (action == null) return;

        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        if (action.equalsIgnoreCase("WIDGET_CLICK_ACTION")) {
            Intent dialogActivity = new Intent(context, WidgetDialogActivity.class);
            dialogActivity.putExtra("WIDGET_ID", appWidgetId);
            // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from a receiver
            // context rather than from an activity.
            dialogActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(dialogActivity);
        }
        else {
            // Standard widget broadcasts such as update and deleted are handed to the base class,
            // which routes them to onUpdate and onDeleted.
            super.onReceive(context, intent);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            SharedPref.deleteWidgetContact(context, appWidgetId);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Passing null as the third argument looks the contact up by widget id only.
        ArrayList<AppCommon.MyContact> contacts = SharedPref.loadWidgetContact(context,appWidgetId,null);

        // With no stored contact, the widget is left untouched and no click handler is attached.
        if (contacts == null || contacts.size() <= 0) return;
        // Only the first entry is shown, even if more were saved for this id.
        AppCommon.MyContact oneContact = contacts.get(0);
        if (oneContact == null) return;

        String photoPath = oneContact.downloadedPath;
        String displayName = oneContact.displayName;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_shortcut);


        Bitmap bmp = null;
        if (photoPath != null) {
            // A path that passes isValidImage is decoded as a file, and anything else is parsed as
            // a content Uri.
            if (BitmapUtils.isValidImage(photoPath)) {
                bmp = BitmapUtils.decodeBitmapFromFilepath(photoPath,-1,-1);
            } else {
                bmp = BitmapUtils.decodeBitmapFromUri(Uri.parse(photoPath));
            }
        }

        if (bmp != null) {
            try {
                // If rounding or setting the bitmap throws, the exception is swallowed and the
                // layout keeps its own default image.
                bmp = BitmapUtils.getRoundedCroppedBitmap(bmp, bmp.getWidth());
                views.setBitmap(R.id.swIvContactProfileIcon, "setImageBitmap", bmp);
            } catch (Exception e) {

            }
        }

        views.setTextViewText(R.id.swTvContactProfileName, displayName);
        views.setOnClickPendingIntent(R.id.swRlRoot,getPendingIntent(context,"WIDGET_CLICK_ACTION",appWidgetId));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    private static PendingIntent getPendingIntent(Context context, String action, int appWidgetId) {
        Log.v(TAG,"WIDGET ID PendingIntent: " + appWidgetId);
        Intent intent = new Intent(context, ContactAppWidget.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,appWidgetId);
        // Using the widget id as the request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the id extra on an existing one.
        return PendingIntent.getBroadcast(context,appWidgetId,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
