/*
 * Shows a small dialog for the contact tied to a tapped widget and passes the chosen action to
 * MainActivity. ContactAppWidget starts it with WIDGET_ID; when that id is invalid, CONTACT_ID is
 * used for the lookup instead. With no matching contact the activity finishes at once. Otherwise
 * the dialog shows the photo and name and five tappable icons. Any tap records an action name,
 * dismisses the dialog and starts MainActivity with the widget id, contact id and action. Because
 * dismissal finishes the activity, the activity lives exactly as long as its dialog.
 */
package com.ixrofen.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrofen.AppCommon;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;

public class WidgetDialogActivity extends Activity implements View.OnClickListener {

    private static final String TAG = WidgetDialogActivity.class.getSimpleName();

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private AlertDialog mDialog;
    private String mContactId = null;

    /**
     * Stays "NONE" unless onClick matches one of the five icon ids.
     */
    private String mWidgetAction = "NONE";
    private AppCommon.MyContact mContact;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setThis(this);

        // Must be requested before any content is attached to the window, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ScreenInfo.init(this);
        BitmapUtils.init(getThis());
        SharedPref.init(getThis());

        // The window itself is transparent, so only the AlertDialog appears over whatever is
        // behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Intent intent = getIntent();
        appWidgetId = intent.getIntExtra("WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
        intent.getBooleanExtra("IS_GROUP", false);
        mContactId = intent.getStringExtra("CONTACT_ID");
        showAlertDialog();
    }

    private void showAlertDialog() {

        ArrayList<AppCommon.MyContact> contactList = new ArrayList<>();

        // A valid widget id takes priority; otherwise the lookup goes by CONTACT_ID with
        // INVALID_APPWIDGET_ID.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            contactList = SharedPref.loadWidgetContact(this,appWidgetId,null);
        } else if (!TextUtils.isEmpty(mContactId)) {
            contactList = SharedPref.loadWidgetContact(this,AppWidgetManager.INVALID_APPWIDGET_ID,mContactId);
        }


        // A failed lookup also covers the case of neither an id nor a contact id: the list stays
        // empty and the activity closes without showing anything.
        if (contactList == null || contactList.size() == 0) {
            finish();
            return;
        }

        String photoPath = null;
        String displayName = null;

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.contact_widget_dialog, null);
        ImageView ivImage = (ImageView) view.findViewById(R.id.cpdIvImage);
        ImageView ivMore = (ImageView) view.findViewById(R.id.cpdIvMore);
        ImageView ivChat = (ImageView) view.findViewById(R.id.cpdIvChat);
        ImageView ivCall = (ImageView) view.findViewById(R.id.cpdIvCall);
        ivCall.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ImageView ivVideo = (ImageView) view.findViewById(R.id.cpdIvVideo);
        TextView tvName = (TextView) view.findViewById(R.id.cpdTvDisplayName);

        ivImage.setOnClickListener(this);
        ivMore.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        ivCall.setOnClickListener(this);
        ivVideo.setOnClickListener(this);

        if (contactList.size() != 0) {
            mContact = contactList.get(0);
        }

        if (mContact != null) {
            // The downloaded file is preferred over the contact's photo Uri. Example:
            // downloadedPath null and photoUri set means the Uri is parsed and decoded.
            if (mContact.downloadedPath != null) {
                photoPath = mContact.downloadedPath;
            } else if (mContact.photoUri != null) {
                photoPath = mContact.photoUri;
            }

            Bitmap bmp = null;
            if (photoPath != null) {
                if (BitmapUtils.isValidImage(mContact.downloadedPath)) {
                    bmp = BitmapUtils.decodeBitmapFromFilepath(photoPath, -1, -1);
                } else {
                    bmp = BitmapUtils.decodeBitmapFromUri(Uri.parse(photoPath));
                }
            }

            // A null bitmap clears the image view rather than leaving a stale picture.
            ivImage.setImageBitmap(bmp);

            // The display name falls back to the phone number; if both are null, the name view is
            // set to null.
            if (mContact.displayName != null) {
                displayName = mContact.displayName;
            } else if (mContact.phoneNumber != null) {
                displayName = mContact.phoneNumber;
            }

            tvName.setText(displayName);
        }

        AlertDialog.Builder alertDialogBuilder;
        // The dialog theme follows CustomTheme's dark or light setting.
        int style = CustomTheme.isDarkTheme() ? android.R.style.Theme_DeviceDefault_Dialog_Alert :android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        alertDialogBuilder = new AlertDialog.Builder(this,style);

        alertDialogBuilder.setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Finishing on dismiss ties the activity's lifetime to the dialog, so
                        // back, outside taps and onClick all close it.
                        WidgetDialogActivity.this.finish();
                    }
                });

        mDialog = alertDialogBuilder.create();
        mDialog.show();
        CustomTheme.getInstance().setDialogBackground(mDialog.getWindow());
    }

    /**
     * Nulling mDialog makes a second call do nothing.
     */
    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }


    @Override
    public void onClick(View view) {
        // 'More' icon
        if (view.getId() == R.id.cpdIvMore) {
            mWidgetAction = "INFO";
        } else if (view.getId() == R.id.cpdIvChat) {
            mWidgetAction = "CHAT";
        } else if (view.getId() == R.id.cpdIvCall) {
            mWidgetAction = "AUDIO";
        } else if (view.getId() == R.id.cpdIvImage) {
            mWidgetAction = "PHOTO";
        } else if (view.getId() == R.id.cpdIvVideo) {
            mWidgetAction = "VIDEO";
        }

        // The extras carry everything MainActivity needs: either the widget id or the contact id
        // may be the invalid or null value, depending on how this activity was started.
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.putExtra("WIDGET_ID", appWidgetId);
        activityIntent.putExtra("CONTACT_ID", mContactId);
        activityIntent.putExtra("IS_FROM_WIDGET", true);
        activityIntent.putExtra("WIDGET_ACTION", mWidgetAction);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Dismissing fires the dismiss listener, which finishes this activity before MainActivity
        // takes over.
        dismissDialog();
        startActivity(activityIntent);
    }

    private static WidgetDialogActivity mThis = null;

    private static void setThis(WidgetDialogActivity activity) {
        mThis = activity;
    }

    private static WidgetDialogActivity getThis() {
        return mThis;
    }
}
