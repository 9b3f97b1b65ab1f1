/*
 * Hosts a shared whiteboard page inside a WebView and relays drawing traffic between that page,
 * the messaging library and the app's call and contact data. Session state lives in static fields:
 * the visible session id, display name and contact, the tool selections, and the list of WBHistory
 * records. Static callbacks can therefore record incoming board messages whether or not a fragment
 * is on screen, while mThis points at the attached instance for UI work. Native-to-page traffic
 * goes through updateWBInfo, which builds JavaScript calls run by jsMethodCall; page-to-native
 * traffic arrives as URL loads caught by MyWebViewClient and sent on with sendWBMsg. Messages are
 * stored per session in WBHistory.wbInfo and replayed into the page after it loads or when the
 * user switches boards, and onStart backs out when setInitValues produced no WBHistory.
 */
package com.ixrofen.whiteboard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_IM;
import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.MOCA_USER_PRESENCE;
import com.brivera.android.Moca;
import com.brivera.android.MocaSettings;
import com.ixrofen.ActiveSessionsFragment;
import com.ixrofen.ActiveSessionsRecyclerviewFragment;
import com.ixrofen.AppCommon;
import com.ixrofen.AppCommon.CallObj;
import com.ixrofen.AppCommon.CallType;
import com.ixrofen.AppCommon.FragmentType;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppCommon.WBAction;
import com.ixrofen.AppCommon.WBHistory;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.MocaBridge;
import com.ixrofen.R;
import com.ixrofen.SuperFragment;
import com.ixrofen.TabTitleManager;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.Dlog;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.RecyclerTouchListener;
import com.ixrofen.apputils.ScreenInfo;
import com.ixrofen.apputils.SharedPref;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.ColorPickerDialog;
import com.ixrofen.theme.ColorPickerSwatch;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WhiteboardFragment extends SuperFragment implements View.OnClickListener
{
    private static String TAG = "WhiteboardFragment";

    /**
     * Every known board session, one WBHistory each, looked up by case-insensitive session id. It
     * is static, so incoming-message callbacks can add to it while no fragment exists, and it
     * outlives any single fragment instance.
     */
    public static List<AppCommon.WBHistory> mWBHistoryList = new ArrayList<AppCommon.WBHistory>();
    /**
     * Id of the board on screen. It is empty until setInitValues or changeWBSession assigns it,
     * and setInitValues stores null when startWB fails. Many handlers compare a session id with
     * this value to decide whether a change applies to the visible board.
     */
    public  static String mSessionId = "";
    /**
     * Peer or group name of the visible board. setWBActiveListNames leaves out history entries
     * with this name, and the PDF and text exports use it in their file names.
     */
    public static String mDisplayName = "";

    /**
     * Sessions for which an invite has already been recorded. setWBHistoryFromCallback checks it
     * so each session gets at most one notification, and setWBActiveListNames hides these sessions
     * from the active list.
     */
    public static List<String> mWbInviteSessionIds = new ArrayList<>();

    /**
     * Two fixed message bodies that are sent to peers and matched with exact equals on receipt.
     * One tells the other side the session was ended, the other that all shapes were deleted.
     * markRxEndWBSession and markRxDeleteWBSession consume them before drawing messages are
     * stored.
     */
    private final static String    PREFIX_WB_END_SESSION       = "RW5k";
    private final static String    PREFIX_WB_DELETE_SESSION    = "RGVsZXRl";

    /**
     * Values held in mDrawMode and wbHistory.drawMode; the page receives them as the strings "off"
     * and "on".
     */
    private final static int       DRAW_MODE_OFF               = 0;
    private final static int       DRAW_MODE_ON                = 1;

    /**
     * Spinner entries of the font picker. The chosen index is kept in mSelectedFontName,
     * mSelectedFontStyle and mSelectedFontSize, and the entry text itself is what gets sent to the
     * page.
     */
    private static final String[] mFontName  = {"Arial", "Times New Roman", "Verdana", "Courier"};
    private static final String[] mFontStyle = {"Regular", "Bold", "Italic", "Bold Italic"};
    private static final String[] mFontSize  = {"12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "32", "34",
            "36", "38", "40", "42", "44", "46", "48"};
    /**
     * mShapesNameToDisplay, mShapesName and mShape are parallel arrays of 13 entries. One position
     * selects the dialog label, the identifier sent to ShapeToDraw and the toolbar icon, so all
     * three must keep the same order and length.
     */
    private static final String[] mShapesNameToDisplay = {"Scribble", "Highlighter", "Line", "Arrow Line",
            "Double Arrow Line", "Oval", "Rectangle", "Triangle", "Arrow Stamp", "Cross Stamp", "Tick Stamp", "Text",
            "Laser Pointer"};
    private static final String[] mShapesName = {"scribble", "highlighter", "line", "sarrow", "darrow", "oval",
            "rectangle", "triangle", "stamp_arrow", "stamp_cross", "stamp_tick", "text", "laserpointer"};
    private static final int[]    mShape = {R.drawable.wb_scribble, R.drawable.wb_highligther, R.drawable.wb_line,
            R.drawable.wb_sarrow, R.drawable.wb_darrow, R.drawable.wb_oval, R.drawable.wb_rectangle,
            R.drawable.wb_triangle, R.drawable.wb_stamp_arrow, R.drawable.wb_stamp_cross, R.drawable.wb_stamp_tick,
            R.drawable.wb_text, R.drawable.wb_laser_pointer};
    /**
     * Labels of the line-width dialog. setPixel sends position plus one as the width rather than
     * parsing the label, so the position order is what the page sees.
     */
    private static final String[] mPixel = {"1px", "2px", "3px", "4px", "5px", "7px", "8px", "9px", "10px"};

    /**
     * Instance currently attached, set in onAttach. Static methods go through it for views and
     * JavaScript; jsMethodCall, isActive and the marker handlers check it for null before using
     * it.
     */
    private static WhiteboardFragment   mThis                  = null;
    /**
     * Tool state of the visible board, kept static so static handlers can read it. updateWBUIView
     * loads it from a WBHistory when a board is shown, and each updateWBInfo case copies its value
     * back into the matching WBHistory.
     */
    private static int                  mDrawMode              = DRAW_MODE_ON;
    private static boolean              mZoomInOut             = true;
    /**
     * Set when GROUP_DISABLED reports "disconnected" and cleared on "connected"; while set,
     * onPrepareOptionsMenu disables the draw-mode item.
     */
    private static boolean              mIsNetworkDisconnected = false;
    /**
     * True while the board pans instead of drawing. Turning it on through SCROLLABLE forces draw
     * mode off in the page, and toggling draw mode from the menu turns it off again.
     */
    private static boolean              mIsScrollable          = false;

    private static int                  mSelectedShape         = 0;
    private static int                  mSelectedPixel         = 0;
    private static int                  mSelectedFontStyle     = 0;
    private static int                  mSelectedFontName      = 0;
    private static int                  mSelectedFontSize      = 0;

    /**
     * Contact or group of the visible board, resolved through getContact. Its isGroup and presence
     * decide whether the toolbar is also gated on presence.
     */
    private static AppCommon.MyContact  mContact               = null;

    private static String HIGHLIGHTER_COLOR = "#808080";

    /**
     * Pixel sizes of the canvas as strings, filled in onStart from dpToPx of the canvas constants.
     */
    private String mCanvasWidth  = "";
    private String mCanvasHeight = "";

    /**
     * Canvas size passed to the page as query parameters by getUrl; onStart also converts it to
     * pixels.
     */
    private final static int WB_CANVAS_WIDTH                = 950;
    private final static int WB_CANVAS_HEIGHT               = 552;

    private RelativeLayout  mRlRoot;
    private WhiteboardWebView mWvLoadWB;
    private TextView        mTvPixel;
    private TextView        mTvIndicator;
    private TextView        mTvEndIndicator;
    private ImageView       mIvShapes;
    private ImageView       mIvFillColor;
    private ImageView       mIvFontColor;
    private ImageView       mIvFontPicker;
    private ImageView       mIvLineColor;
    private ImageView       mIvDeleteShapes;
    private ImageView       mIvScroll;

    /**
     * Size of the root layout, read inside the delayed runnable in onStart after layout has
     * happened.
     */
    private int             mMaxViewHeight   = 0;
    private int             mMaxViewWidth    = 0;

    /**
     * Whether a fill, line or font color is applied. A toolbar tap toggles it: with the flag true
     * the color resets to black, with it false the color picker opens, and the picker callback
     * sets it true once a color is chosen.
     */
    private boolean         mIsFillSelected      = false;
    private boolean         mIsLineColorSelected = false;
    private boolean         mIsFontColorSelected = false;

    /**
     * Display names shown by the active-boards menu item and dialog, rebuilt by
     * setWBActiveListNames each time. Dialog positions index this list.
     */
    private List<String>    mWBActiveListNames = null;

    /**
     * History record of the board this instance shows. It belongs to the instance, unlike the
     * static session id, and changeWBSession replaces it together with mSessionId.
     */
    private        WBHistory      mWBHistory    = null;

    /**
     * Colors as ARGB ints; toRgbColor turns them into #rrggbb strings before they are sent to the
     * page.
     */
    private static int            mSelectedFillColor;
    private static int            mSelectedLineColor;
    private static int            mSelectedFontColor;

    /**
     * At most one tool dialog and one color picker are held, so each can be dismissed before a new
     * one opens and both can be closed in onPause.
     */
    private AlertDialog           mWBAlert      = null;
    private ColorPickerDialog     mColorPickerDialog = null;

    /**
     * Folder scanned by getShapeTxtFiles for saved message files; the same FileUtils.getWBDir()
     * path prefixes exported text, PDF and snapshot files.
     */
    private File mFileDir = new File(FileUtils.getWBDir());

    /**
     * Sets the inherited fragment type, whose ordinal this class also passes to ToastMgr.add as
     * the toast channel.
     */
    public WhiteboardFragment()
    {
        mFragmentType = FragmentType.Whiteboard;
    }

    /**
     * Prepares the board from either a MyContact, which starts a board with that contact, or a
     * WBHistory, which reopens a known board. Both paths start a session through startWB, then
     * make sure a WBHistory and a call entry exist for it. Any other object type skips straight to
     * the checks below with whatever values the fields already hold.
     */
    public void setInitValues(Object object)
    {
        if(object instanceof AppCommon.MyContact)
        {
            mContact = (MyContact) object;
            mContact.normalize();

            mDisplayName = mContact.displayName;

            // startWB returns null when the library refuses the session; the lookup below then
            // finds nothing and the creation block returns early.
            mSessionId = startWB(mContact.phoneNumber,mContact.gid,mContact.isGroup);
            mWBHistory = getWBHistoryBySessionId(mSessionId);
        }
        else if(object instanceof WBHistory)
        {
            mWBHistory = (WBHistory) object;

            // getContact adds the contact when it is not known yet, so a history entry still
            // yields a MyContact.
            mContact   = getContact(mWBHistory.gid,mWBHistory.phoneNumber);

            // The session is started again through startWB even though the history already carries
            // a session id, and mSessionId takes the returned value.
            mSessionId = startWB(mContact.phoneNumber,mContact.gid,mContact.isGroup);

            MainActivity.getThis().setCurrentContact(mContact);

            mDisplayName = mWBHistory.displayName;
        }

        // Reached only when no history exists: a new WBHistory is built from the current contact
        // and session id and appended to the shared list. With no contact or no session id it
        // returns without one, and onStart then leaves the screen.
        if(mWBHistory == null)
        {
            if(mContact == null || mSessionId == null)
                return;

            mWBHistory = new WBHistory();
            mWBHistory.gid = mContact.gid;
            mWBHistory.isGroup = mContact.isGroup;
            mWBHistory.phoneNumber = mContact.phoneNumber;
            mWBHistory.sessionId = mSessionId;
            mWBHistory.displayName = mDisplayName;

            mWBHistoryList.add(mWBHistory);
        }

        // Opening the board counts as seeing it, so the flag that drives invite notifications in
        // setWBHistoryFromCallback is cleared.
        if (mWBHistory.showWBInvite)
            mWBHistory.showWBInvite = false;

        // Adds the board to the call list once. The call ids are scanned for an exact,
        // case-sensitive match with the session id, and a WB-type CallObj keyed by the session id
        // is added only when none is found, so reopening the same board adds no duplicate.
        boolean found = false;
        List<String> callIdList = AppDataManager.getInstance().getCallIds();
        for(String itemCallId: callIdList)
        {
            if(itemCallId.equals(mWBHistory.sessionId))
            {
                found = true;
                break;
            }
        }

        if(!found)
        {
            CallObj callObj = AppDataManager.getInstance().createCallObj(mWBHistory.phoneNumber, mWBHistory.displayName, true);
            callObj.sessionId   = mWBHistory.sessionId;
            callObj.callId      = mWBHistory.sessionId;
            callObj.displayName = mWBHistory.displayName;
            callObj.isGroup     = mWBHistory.isGroup;
            callObj.gid         = mWBHistory.gid;
            callObj.type        = CallType.WB;

            AppDataManager.getInstance().addCallObj(callObj);
        }
    }

    /**
     * For a group, marked by a non-empty gid, the lookup key is the group phone number from
     * AppDataManager.getSpGroupPhoneNo; otherwise it is phoneNo. An unknown contact is added with
     * only the gid or only the phone number set.
     */
    private static MyContact getContact(String gid,String phoneNo)
    {
        boolean isGroup     = ! TextUtils.isEmpty(gid);
        String searchNumber = (isGroup == true) ? AppDataManager.getSpGroupPhoneNo(gid) : phoneNo;

        MyContact contact = AppDataManager.getInstance().getMyContact(searchNumber);
        if (contact == null)
        {
            if (isGroup == true)
                contact = AppDataManager.getInstance().addContact(null, null, gid);
            else
                contact = AppDataManager.getInstance().addContact(phoneNo, null, null);
        }
        return contact;
    }

    /**
     * Switches the visible board to another known session. It ends the current session in the
     * page, repoints the static contact, id and name and the instance history, tells the page to
     * change and start the new session, then restores that board's tool state and replays its
     * stored messages. Unknown ids return with nothing changed, and any exception silently stops
     * the switch at the step that threw.
     */
    public static void changeWBSession(String sessionId)
    {
        try
        {
            WBHistory wbHistory = getWBHistoryBySessionId(sessionId);
            if (wbHistory == null)
                return;

            // EndWBSession must go out for the old id before mSessionId is overwritten below.
            updateWBInfo(AppCommon.WBAction.END_SESSION,mSessionId,null);

            mContact = getContact(wbHistory.gid, wbHistory.phoneNumber);

            mSessionId = sessionId;
            mDisplayName = mContact.displayName;

            // The static id and the instance history are changed together, since some handlers
            // read mSessionId and others mWBHistory.
            getThis().mWBHistory = wbHistory;

            updateWBInfo(AppCommon.WBAction.CHANGE_SESSION, mSessionId, null);
            updateWBInfo(AppCommon.WBAction.START_SESSION, mSessionId, MainActivity.mLoginInfo.displayName);

            MainActivity.getThis().setActionBarTitle("Whiteboard", mContact.displayName);
            // updateWBUIView pushes the stored tool settings first, then updateWBRecvMsg replays
            // every stored message in order under the new session id.
            getThis().updateWBUIView(wbHistory);
            getThis().updateWBRecvMsg(wbHistory.wbInfo);
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Public entry point; the script runs only while the fragment is the active view.
     */
    public static void jsMethodCall(String methodCall)
    {
        jsMethodCall(methodCall,false);
    }

    private static String jsString(String value)
    {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'");  break;
                case '"':  sb.append("\\\""); break;
                case '\n': sb.append("\\n");  break;
                case '\r': sb.append("\\r");  break;
                default:
                    // U+2028 and U+2029 count as line terminators in JavaScript source before
                    // ES2019, so they are escaped like other control characters.
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>')
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Runs a script in the board WebView about 10 ms later through View.postDelayed, so it
     * executes on the UI thread whichever thread calls it, and scripts posted with the same delay
     * keep their order. The call is dropped silently when no fragment is attached, when the
     * WebView is not created yet, or, unless force is true, when the fragment is not the active
     * view. The script's result is ignored.
     */
    private static void jsMethodCall(final String methodCall,boolean force)
    {
        if(mThis == null)
            return;

        if((force == false) && (mThis.isActiveView() == false))
            return;

        if(mThis.mWvLoadWB == null)
            return;

        mThis.mWvLoadWB.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // mThis is read again when the runnable runs, so the script goes to whichever
                // instance is attached at that moment.
                mThis.mWvLoadWB.evaluateJavascript(methodCall,null);
            }

        },10);
    }

    /**
     * Dispatcher for all board changes. For most actions it stores the current static tool value
     * in the session's WBHistory when one exists and sends the change to the page as a JavaScript
     * call with escaped, single-quoted arguments; some actions change toolbar state instead. Most
     * page functions take the session id first, but ShapeToDraw takes the shape first. Used both
     * for user actions and to replay saved state in updateWBUIView.
     */
    public static void updateWBInfo(AppCommon.WBAction action, String sessionId, String msg)
    {

        AppCommon.WBHistory wbHistory = getWBHistoryBySessionId(sessionId);

        switch(action)
        {
            case START_SESSION:
                // Callers pass the local user's display name as msg.
                jsMethodCall("StartWBSession( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                break;

            case CHANGE_SESSION:
                jsMethodCall("ChangeSession( '" + jsString(sessionId) + "' )");
                break;

            case RECEIVED_MSG :
                jsMethodCall("ReceivedWBMsg( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                break;

            case DRAW_MODE    :
                if (wbHistory != null)
                    wbHistory.drawMode = mDrawMode;
                jsMethodCall( "WBDrawMode( '" + jsString(sessionId) + "', '" + jsString(msg) +"' )" );
                break;

            // Each shape change also resends the line color stored for the session, so the page
            // draws the new shape in that color.
            case SHAPES:
                if (wbHistory != null)
                {
                    wbHistory.shape = mSelectedShape;
                    String rgb = getThis().toRgbColor(wbHistory.lineColor);
                    jsMethodCall("ShapeToDraw( '" + jsString(msg) + "', '" + jsString(sessionId) + "' )");
                    jsMethodCall("ChangeLineColor( '" + jsString(sessionId) + "', '" + jsString(rgb) + "' )");
                }
                break;

            case LINE_COLOR:
                if (wbHistory != null)
                {
                    wbHistory.lineColor = mSelectedLineColor;
                    jsMethodCall("ChangeLineColor( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                }
                break;

            case FILL_COLOR   :
                if (wbHistory != null)
                    wbHistory.fillColor = mSelectedFillColor;
                jsMethodCall("ChangeFillColor( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                break;

            case FONT_COLOR   :
                if (wbHistory != null)
                    wbHistory.fontColor = mSelectedFontColor;
                jsMethodCall("ChangeFontColor( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                break;

            case LINE_WIDTH:
                if (wbHistory != null)
                    wbHistory.pixel = mSelectedPixel;
                jsMethodCall("ChangeLineWidth( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                break;

            case FONT_NAME  :
                if (wbHistory != null)
                    wbHistory.fontName = mSelectedFontName;
                jsMethodCall("ChangeFontName( '" + jsString(sessionId) + "', '" + jsString(msg) +"' )");
                break;

            case FONT_STYLE:
                if (wbHistory != null)
                    wbHistory.fontStyle = mSelectedFontStyle;
                jsMethodCall("ChangeFontStyle( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                break;

            case FONT_SIZE  :
                if (wbHistory != null)
                wbHistory.fontSize = mSelectedFontSize;
                jsMethodCall("ChangeFontSize( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                break;

            // msg is the string "true" or "false"; it is stored as text in isFillSelected and
            // later compared by updateWBUIView.
            case CHANGE_FILL_COLOR:
                if (wbHistory != null)
                    wbHistory.isFillSelected = msg;
                jsMethodCall("ChangeFill( '" + jsString(sessionId) + "', '" + jsString(msg) + "' )");
                break;

            // Only the action bar visibility follows mZoomInOut; nothing is sent to the page.
            case ZOOM_IN_OUT  :
                if (wbHistory != null)
                {
                    wbHistory.zoomInOut = mZoomInOut;
                    MainActivity.getThis().setActionBarVisible(wbHistory.zoomInOut);
                }
                break;

            // Clears the pending-delete flag, empties the stored messages of the session while
            // keeping the history (onlyWBInfo is true), then tells the page to delete all shapes,
            // so a later replay starts from an empty board.
            case DELETE_SHAPES:
                if (wbHistory != null)
                    wbHistory.isDeleteReceived = false;

                removeSessionId(sessionId, true);
                jsMethodCall( " DeleteallShapes( '" + jsString(sessionId) + "' )" );
                break;

            // Toggles panning. When scrolling turns on, draw mode is forced off in the page
            // without touching wbHistory.drawMode; when it turns off, that saved draw mode is
            // restored through a DRAW_MODE update. The scroll icon tint shows the state, and the
            // menu is rebuilt so the draw-mode item title matches mDrawMode.
            case SCROLLABLE: // Set Scroll

                if (wbHistory != null)
                {
                    wbHistory.isScrollable = mIsScrollable;
                    getThis().mIvScroll.setColorFilter((wbHistory.isScrollable == true) ? MainActivity.getColorPrimary() : Color.BLACK);
                    getThis().mWvLoadWB.setScrollable(wbHistory.isScrollable);
                    if (mIsScrollable == true)
                    {
                        if (mDrawMode != DRAW_MODE_OFF)
                        {
                            mDrawMode = DRAW_MODE_OFF;
                            jsMethodCall("WBDrawMode( '" + jsString(wbHistory.sessionId) + "', 'off' )" );
                        }
                    }
                    else
                    {
                        mDrawMode = wbHistory.drawMode;
                        updateWBInfo(AppCommon.WBAction.DRAW_MODE,wbHistory.sessionId,(mDrawMode == DRAW_MODE_OFF) ? "off" : "on");
                    }
                }
                MainActivity.getThis().invalidateOptionsMenu();
                break;

            case END_SESSION: // End
                jsMethodCall( "EndWBSession( '" + jsString(sessionId) + "' )" );
                break;

            // For a group board, a set isEndReceived means one member left: a toast names them by
            // the stored phone number, the flag is reset and the board stays usable. With the flag
            // clear the toolbar is enabled and the end banner hidden. For a one-to-one board the
            // flag decides the state, but only for the visible session: set disables the toolbar
            // and shows the banner, clear does the reverse.
            case END_RECEIVED: // EndWhiteboard Conference
                if (wbHistory == null)
                    break;

                if (wbHistory.isGroup)
                {
                    if (wbHistory.isEndReceived)
                    {
                        if (! TextUtils.isEmpty(wbHistory.phoneNumber))
                        {
                            ToastMgr.add(Lang.getText("W82",
                                    "%s has left from %s WB Conference",
                                    MocaBridge.getContactDisplayName(wbHistory.phoneNumber),
                                    wbHistory.displayName), -1);
                        }
                        wbHistory.isEndReceived = false;
                        break;
                    }

                    getThis().setToolbarItemsEnable(true);
                    getThis().mTvEndIndicator.setVisibility(View.GONE);
                }
                else
                {
                    if(TextUtils.isEmpty(mSessionId) == false && mSessionId.equalsIgnoreCase(sessionId) == true)
                    {
                        getThis().setToolbarItemsEnable((wbHistory.isEndReceived == true) ? false : true);
                        getThis().mTvEndIndicator.setVisibility((wbHistory.isEndReceived == true) ? View.VISIBLE : View.GONE);
                        getThis().mTvEndIndicator.setText(Lang.getText("","Remote party has ended the WB Session"));
                    }
                }
                break;

            // Marks the group as deleted; if it is the visible board, the toolbar is disabled and
            // the banner explains why. An unknown session returns at once.
            case GROUP_DELETED:
                if (wbHistory == null)
                    return;

                wbHistory.isGroupDeleted = true;

                if(mSessionId.equalsIgnoreCase(sessionId) == true)
                {
                    getThis().setToolbarItemsEnable(false);
                    getThis().mTvEndIndicator.setVisibility(View.VISIBLE);
                    getThis().mTvEndIndicator.setText(Lang.getText("","'%s' group deleted",wbHistory.displayName));
                }
                break;

            // msg carries one of four words. "connected" re-enables the toolbar and reloads the
            // page, which replays the board in onPageFinished; "disconnected" disables it and
            // shows a toast. "enabled" and "disabled" set the group flag. For a group session on
            // screen the toolbar and banner then follow the flag, so updateWBUIView's "true",
            // which matches none of the words, only reapplies the stored state.
            case GROUP_DISABLED:
                if (msg.equalsIgnoreCase("connected") == true)
                {
                    getThis().setToolbarItemsEnable(true);
                    mIsNetworkDisconnected = false;
                    if(getThis() != null)
                    {
                        // A new MyWebViewClient is installed because loadPageNotFound clears the
                        // client.
                        getThis().mWvLoadWB.setWebViewClient(getThis().new MyWebViewClient());
                        getThis().mWvLoadWB.loadUrl(getThis().getUrl());
                    }
                }
                else if (msg.equalsIgnoreCase("disconnected") == true)
                {
                    getThis().setToolbarItemsEnable(false);
                    mIsNetworkDisconnected = true;
                    ToastMgr.add(Lang.getText("W81","WB session is inactive due to network connection"), -1);
                }

                if (wbHistory == null || wbHistory.isGroup == false)
                    return;

                if (msg.equalsIgnoreCase("enabled"))
                    wbHistory.isGroupDisabled = false;
                else
                if (msg.equalsIgnoreCase("disabled"))
                    wbHistory.isGroupDisabled = true;

                if(mSessionId.equalsIgnoreCase(sessionId) == true)
                {
                    WhiteboardFragment fgmt = getThis();
                    if (fgmt == null)
                        return;

                    fgmt.setToolbarItemsEnable((wbHistory.isGroupDisabled) ? false : true);
                    fgmt.mTvEndIndicator.setVisibility((wbHistory.isGroupDisabled) ? View.VISIBLE : View.GONE);
                    fgmt.mTvEndIndicator.setText(Lang.getText("","'%s' group disabled",wbHistory.displayName));
                }
                break;
        }
    }

    /**
     * Linear, case-insensitive search of the shared list returning the first match; null for a
     * null or empty id or when nothing matches.
     */
    public static AppCommon.WBHistory getWBHistoryBySessionId(String sessionId)
    {
        if(TextUtils.isEmpty(sessionId) == false)
        {
            for(int i=0; i<mWBHistoryList.size();i++)
            {
                AppCommon.WBHistory wbHistory = mWBHistoryList.get(i);
                if(wbHistory.sessionId.equalsIgnoreCase(sessionId) == true)
                    return wbHistory;
            }
        }
        return null;
    }

    /**
     * Ends a session locally: drops its call entry, tells the page, then either clears only its
     * stored messages (onlyWBInfo true) or removes its WBHistory from the list.
     */
    public static void handleWbEnd(String callId, boolean onlyWBInfo)
    {
        AppDataManager.getInstance().removeCallObj(callId);
        updateWBInfo(AppCommon.WBAction.END_SESSION,callId,null);
        removeSessionId(callId,onlyWBInfo);
    }

    /**
     * Acts on the first case-insensitive match only and reports whether one was found. The method
     * returns right after remove(i), so the shifted indices are never read.
     */
    public static boolean removeSessionId(String sessionId,boolean onlyWBInfo)
    {
        if(TextUtils.isEmpty(sessionId) == false)
        {
            for(int i=0;i<mWBHistoryList.size();i++)
            {
                AppCommon.WBHistory wbHistory = mWBHistoryList.get(i);
                if(wbHistory.sessionId.equalsIgnoreCase(sessionId) == true)
                {
                    if(onlyWBInfo == true)
                        wbHistory.wbInfo.clear();
                    else
                        mWBHistoryList.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends one message to a session's list; the list order is the order updateWBRecvMsg replays
     * into the page.
     */
    public static void addWBInfoList(String mId,String msg,List<AppCommon.WBInfo> wbInfo)
    {
        AppCommon.WBInfo curWBinfo = new AppCommon.WBInfo();
        curWBinfo.msgid = mId;
        curWBinfo.msg   = msg;
        wbInfo.add(curWBinfo);
    }

    /**
     * Returns false unless the body is exactly the delete marker, so the caller goes on to the
     * next check. For a match it flags the history; when a fragment is attached and the session is
     * visible it clears the board at once, otherwise the flag makes updateWBUIView clear it when
     * the board is next shown. The marker is consumed even for an unknown session.
     */
    private static boolean markRxDeleteWBSession(String sessionId, MOCA_IM imObj)
    {
        if (imObj.message.equals(PREFIX_WB_DELETE_SESSION) == false)
            return false;

        AppCommon.WBHistory wbHistory = getWBHistoryBySessionId(sessionId);
        if (wbHistory != null)
            wbHistory.isDeleteReceived = true;

        if (mThis == null)
            return true;

        if (mSessionId.equalsIgnoreCase(sessionId) == true)
            updateWBInfo(AppCommon.WBAction.DELETE_SHAPES, sessionId, null);

        return true;
    }

    /**
     * Handles the end marker. With a call entry and an attached fragment, the sender's number is
     * stored and onReceivedEndWBSession applies the end at once; with no call entry only the flag
     * and number are set, to be applied by a later END_RECEIVED update. With a call entry but no
     * fragment nothing is recorded. The marker is consumed in every case.
     */
    private static boolean markRxEndWBSession(String sessionId, MOCA_IM imObj)
    {
        if (imObj.message.equals(PREFIX_WB_END_SESSION) == false)
            return false;

        AppCommon.CallObj callObj  = AppDataManager.getInstance().getCallObj(sessionId,sessionId);
        AppCommon.WBHistory wbHistory = getWBHistoryBySessionId(sessionId);

        if (callObj != null)
        {
            if (mThis != null && wbHistory != null)
            {
                // The sender's number lets the group branch of END_RECEIVED name who left.
                wbHistory.phoneNumber = imObj.mobileno;
                mThis.onReceivedEndWBSession(wbHistory);
            }
        }
        else
        if (wbHistory != null)
        {
            wbHistory.phoneNumber = imObj.mobileno;
            wbHistory.isEndReceived = true;
        }
        return true;
    }

    /**
     * Entry point for an incoming board message. Control markers are handled first; any other body
     * is a drawing message. It is appended to the session's history, and a new session also gets a
     * history record, a call entry and a refreshed active-sessions list. It is then drawn at once
     * if that session is on screen, or otherwise recorded as a pending invite, with a notification
     * for a newly seen session.
     */
    public static void setWBHistoryFromCallback(String sessionId,MOCA_IM imObj)
    {
        if(sessionId == null || imObj == null)
            return;

        if (markRxEndWBSession(sessionId,imObj) == true)
            return;

        if (markRxDeleteWBSession(sessionId,imObj) == true)
            return;

        AppCommon.WBHistory wbHistory = getWBHistoryBySessionId(sessionId);
        MyContact contact = null;

        boolean isNewHistory = false;
        if(wbHistory != null)
        {
            // A drawing message after the remote end means the board was restarted: the ended flag
            // is cleared, stored messages and drawn shapes are wiped, and the toolbar is refreshed
            // before the new message is stored.
            if (wbHistory.isEndReceived == true)
            {
                wbHistory.isEndReceived = false;
                removeSessionId(wbHistory.sessionId, true);
                jsMethodCall( " DeleteallShapes( '" + jsString(wbHistory.sessionId) + "' )" );
                updateWBInfo(WBAction.END_RECEIVED, wbHistory.sessionId, null);
            }
            addWBInfoList(imObj.imId,imObj.message,wbHistory.wbInfo);
            wbHistory.phoneNumber = imObj.mobileno;
        }
        else
        {
            // For a group message the contact is found by imObj.gid, otherwise by the sender's
            // number.
            contact = getContact(imObj.gid, imObj.mobileno);
            if(contact == null)
                return;

            wbHistory = new WBHistory();

            List<AppCommon.WBInfo> wbInfoList = wbHistory.wbInfo;

            wbHistory.isGroup = contact.isGroup;
            wbHistory.gid = imObj.gid;
            wbHistory.phoneNumber = imObj.mobileno;
            wbHistory.sessionId = sessionId;
            wbHistory.displayName = contact.displayName;
            addWBInfoList(imObj.imId,imObj.message,wbInfoList);
            wbHistory.wbInfo      = wbInfoList;
            // New sessions start with showWBInvite set; setInitValues clears it when the user
            // opens the board.
            wbHistory.showWBInvite = true;

            mWBHistoryList.add(wbHistory);

            CallObj callObj = AppDataManager.getInstance().createCallObj(contact.phoneNumber,wbHistory.displayName, true);
            callObj.sessionId   = wbHistory.sessionId;
            callObj.callId      = wbHistory.sessionId;
            callObj.displayName = wbHistory.displayName;
            callObj.isGroup     = wbHistory.isGroup;
            callObj.gid         = wbHistory.gid;
            callObj.type        = CallType.WB;

            AppDataManager.getInstance().addCallObj(callObj);

            TabTitleManager.getInstance().setVisibleReturnToCall(true);

            // Only one of the two active-session screens is refreshed, the recycler version being
            // checked first.
            if (ActiveSessionsRecyclerviewFragment.isActive() == true)
               ActiveSessionsRecyclerviewFragment.getThis().updateListView();
            else
            if (ActiveSessionsFragment.isActive() == true)
               ActiveSessionsFragment.getThis().updateListView();

            isNewHistory = true;
        }

        if(wbHistory == null)
            return;

        // isActive() is the static check that a fragment is attached and is the active view.
        if(isActive() == true && mSessionId.equalsIgnoreCase(wbHistory.sessionId) == true)
            getThis().onWBMsgRecv("ReceivedWBMsg",wbHistory,imObj.imId);
        else
        {
            if(wbHistory.showWBInvite == true)
            {
                // The invite id list limits each session to one recorded invite. contact is only
                // assigned in the new-history branch, and the notification, which reads it, is
                // posted only in that case, in a group or a contact form.
                if (mWbInviteSessionIds.contains(wbHistory.sessionId) == false)
                {
                    mWbInviteSessionIds.add(wbHistory.sessionId);
                    if (isNewHistory == true)
                    {
                        if (wbHistory.isGroup == true)
                            MainActivity.getThis().showNotification(wbHistory.sessionId, "groupwbim", null, contact.gid, true);
                        else
                            MainActivity.getThis().showNotification(wbHistory.sessionId, "wbim", contact.phoneNumber, null, true);
                    }
                }
            }
        }
    }

    /**
     * Uses the system display density and truncates toward zero; at density 2.0, 300 px gives 150
     * dp and 301 px also gives 150.
     */
    public static int pxToDp(int px)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int dp = (int) (px / displayMetrics.density);
        return dp;
    }

    /**
     * Inverse of pxToDp with the same truncation; at density 1.5, 950 dp gives 1425 px.
     */
    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Landscape is requested before inflating; onStart and onConfigurationChanged request it
        // again, and onDetach releases it.
        MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View view = inflater.inflate(R.layout.whiteboard_fragment,container, false);
        findViewById(view);
        return view;
    }

    /**
     * Wires the layout. It resets the three static colors to black, so a new view shows black
     * until updateWBUIView restores a board, and enables JavaScript and DOM storage in the board
     * WebView. It registers this fragment as click listener for every toolbar item and shows icons
     * for the current static selections. Shape and width indexes are not reset here, so they carry
     * over until a board is restored.
     */
    private void findViewById(View view)
    {
        mSelectedFillColor = Color.BLACK;
        mSelectedLineColor = Color.BLACK;
        mSelectedFontColor = Color.BLACK;

        mRlRoot             = (RelativeLayout) view.findViewById(R.id.wbfRlWBRoot);
        HorizontalScrollView hsvToolbar  = (HorizontalScrollView) view.findViewById(R.id.wbfHsvWBToolbar);
        mIvShapes           = (ImageView)view.findViewById(R.id.wbfIvShapes);
        mTvPixel            = (TextView)view.findViewById(R.id.wbfTvPixel);
        mTvEndIndicator     = (TextView)view.findViewById(R.id.wbfTvEndIndicator);
        mTvIndicator        = (TextView)view.findViewById(R.id.wbfTvIndicator);
        mIvLineColor        = (ImageView)view.findViewById(R.id.wbfIvLineColor);
        mIvFontColor        = (ImageView)view.findViewById(R.id.wbfIvFontColor);
        mIvFontPicker       = (ImageView)view.findViewById(R.id.wbfIvFontPicker);
        mIvFillColor        = (ImageView)view.findViewById(R.id.wbfIvFillColor);
        ImageView mIvZoomInOut = (ImageView)view.findViewById(R.id.wbfIvZoomInOut);
        mIvScroll           = (ImageView)view.findViewById(R.id.wbfIvScroll);
        mIvDeleteShapes     = (ImageView)view.findViewById(R.id.wbfIvDeleteShapes);

        mWvLoadWB           = (WhiteboardWebView) view.findViewById(R.id.wbfWvLoadWB);
        WebSettings webSettings = mWvLoadWB.getSettings();
        // JavaScript must be on, since every native-to-page update is an evaluateJavascript call.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);

        hsvToolbar.setBackgroundColor(MainActivity.getColorPrimaryMedium());
        mWvLoadWB.setBackgroundColor(Color.WHITE);

        mIvLineColor.setColorFilter(Color.WHITE);
        mIvShapes.setOnClickListener(this);
        mTvPixel.setOnClickListener(this);
        mIvFillColor.setOnClickListener(this);
        mIvFontPicker.setOnClickListener(this);
        mIvFontColor.setOnClickListener(this);
        mIvLineColor.setOnClickListener(this);
        mIvZoomInOut.setOnClickListener(this);
        mIvDeleteShapes.setOnClickListener(this);
        mIvScroll.setOnClickListener(this);

        mIvShapes.setImageResource(mShape[mSelectedShape]);
        mTvPixel.setText(mPixel[mSelectedPixel]);
        mIvFillColor.setColorFilter(mSelectedFillColor);
        mIvFontColor.setColorFilter(mSelectedFontColor);
        mIvLineColor.setColorFilter(mSelectedLineColor);

        // The client catches the page's outgoing messages as URL loads; the chrome client's
        // onConsoleMessage returns false, leaving console output to the default handling.
        mWvLoadWB.setWebViewClient(new MyWebViewClient());
        mWvLoadWB.setWebChromeClient(new MyWebChromeClient());
    }

    @Override
    public void onAttach(Context context)
    {
        // mThis is set before super.onAttach so static callbacks can reach this instance as soon
        // as it is attached.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Releases the landscape lock taken while this fragment is shown.
        MainActivity.getThis().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // No session could be started, so there is no board to show.
        if(mWBHistory == null)
        {
            MainActivity.getThis().onBackPressed(TAG);
            return;
        }
        // getActivity() is used here where other lifecycle methods go through
        // MainActivity.getThis(); both request landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if(mContact != null)
            MainActivity.getThis().setActionBarTitle(true,"Whiteboard", mContact.displayName);

        if (mWBHistory.isGroupDeleted)
            MainActivity.getThis().setActionBarTitle(true,"Whiteboard", mWBHistory.displayName);

        // The page load is deferred by 500 ms through postDelayed on the root layout, and the root
        // size is read inside the runnable. The board URL is loaded only when the login info
        // reports the web server ready and a board URL exists; otherwise the local not-found page
        // is shown.
        mRlRoot.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mMaxViewWidth    = mRlRoot.getWidth();
                mMaxViewHeight   = mRlRoot.getHeight();

                mCanvasWidth     = ""  + dpToPx(WB_CANVAS_WIDTH);
                mCanvasHeight    = ""  + dpToPx(WB_CANVAS_HEIGHT);

                String url = getUrl();

                if(MainActivity.mLoginInfo.isWebServerRestReady == true && TextUtils.isEmpty(url) == false)
                {
                    // A new client is set in case an earlier loadPageNotFound cleared it.
                    mWvLoadWB.setWebViewClient(new MyWebViewClient());
                    mWvLoadWB.loadUrl(url);
                }
                else
                    loadPageNotFound();
            }
        },500);
    }

    /**
     * Appends the canvas size to the configured board URL, so a base ending in WBCanvas.php
     * becomes WBCanvas.php?canvaswidth=950&canvasheight=552. onPageStarted and onPageFinished
     * recognise the board page by that substring, so the base must end with that page and carry no
     * query of its own. An empty base is returned unchanged.
     */
    private String getUrl()
    {
        String url = MainActivity.mLoginInfo.wbUrl;
        if(TextUtils.isEmpty(url) == false)
            url += "?canvaswidth=" + WB_CANVAS_WIDTH + "&canvasheight=" + WB_CANVAS_HEIGHT;

        return url;
    }

    /**
     * Rebuilt whenever invalidateOptionsMenu is called, which many state changes do. The count
     * item shows how many other boards are listed and is hidden at zero. Reinvite is set up only
     * for one-to-one boards and is visible only after the peer ended the session.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        setWBActiveListNames();
        int size = mWBActiveListNames.size();

        menu.findItem(R.id.action_wb_count).setVisible((size == 0) ? false : true);

        String title = Lang.getText("D288", "Whiteboards(" + size + ")");
        menu.findItem(R.id.action_wb_count).setTitle(title);

        menu.findItem(R.id.action_wb_expand).setVisible(false);
        menu.findItem(R.id.action_wb_end).setTitle(Lang.getText("D289","End"));
        menu.findItem(R.id.action_wb_end).setVisible(true);

        AppCommon.WBHistory wbHistory = getWBHistoryBySessionId(mSessionId);
        if ((wbHistory != null) && (wbHistory.isGroup == false))
        {
            menu.findItem(R.id.action_wb_reinvite).setTitle(Lang.getText("D311", "Reinvite"));
            menu.findItem(R.id.action_wb_reinvite).setVisible(wbHistory.isEndReceived);
        }

        menu.findItem(R.id.action_wb_expand).setVisible(false);

        menu.findItem(R.id.action_wb_draw_mode).setVisible(true);
        boolean enableOption;
        // enableOption is true when the draw-mode item must be disabled: no history, group deleted
        // or disabled, session ended by the peer, network down, or isToolBarEnabled false. The
        // item is enabled only when every one of these is clear.
        enableOption = (wbHistory == null || wbHistory.isGroupDeleted || wbHistory.isGroupDisabled || wbHistory.isEndReceived || mIsNetworkDisconnected);
        if (enableOption == false)
            enableOption = isToolBarEnabled() == false;
        menu.findItem(R.id.action_wb_draw_mode).setEnabled(enableOption == false);
        // The title names the action: with draw mode off it offers "Draw On".
        menu.findItem(R.id.action_wb_draw_mode).setTitle(Lang.getText((mDrawMode == DRAW_MODE_OFF) ? "V265" : "V266", (mDrawMode == DRAW_MODE_OFF) ? "Draw On":"Draw Off"));
    }

    /**
     * Asks the messaging library to start a group or one-to-one board; the new id comes back
     * through the StringBuffer out parameter. Any status other than OK yields null, which
     * setInitValues treats as no session.
     */
    public static String startWB(String phoneNo,String gid,boolean isGroup)
    {
        StringBuffer sessionId = new StringBuffer();
        MOCA_STATUS_CODE errCode = (isGroup == true) ? Moca.instance().startGroupWb(gid,sessionId) : Moca.instance().startWb(phoneNo,sessionId);

        if(errCode == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            return sessionId.toString();
        else
            return null;
    }

    /**
     * Sends one board message to the session and returns the library status, which doWBAction
     * branches on; the msgId buffer is local and not returned.
     */
    private MOCA_STATUS_CODE sendWBMsg(String sessionId,String msg)
    {
        StringBuffer msgId = new StringBuffer();

        return Moca.instance().sendWbIM(sessionId,msg,msgId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mItem)
    {
        int id = mItem.getItemId();

        switch(id)
        {
            // Snapshot and PDF notifications use ids 1 and 2, so each kind replaces its own
            // previous notification.
            case  R.id.action_wb_snapshot:
                Bitmap screenShot = takeScreenshot();
                if(screenShot != null)
                {
                    File file = saveBitmap(screenShot);
                    showWBNotifications(file,screenShot,1);
                }
                break;

            case  R.id.action_wb_import_export:
                showWBAlert(true,5,"Import/Export");
                break;

            case R.id.action_wb_count:
                showWBAlert(true,3,"WB Active List");
                break;

            // Sends the end marker before ending the session in the library, then removes the call
            // entry and the whole history (onlyWBInfo false). It leaves for the chat view, or for
            // the chat list when the group was deleted.
            case R.id.action_wb_end:
                AppCommon.WBHistory wbHistory = getWBHistoryBySessionId(mSessionId);
                if(wbHistory != null)
                {
                    sendWBMsg(wbHistory.sessionId,PREFIX_WB_END_SESSION);
                    Moca.instance().endWb(wbHistory.sessionId);
                    handleWbEnd(mSessionId, false);

                    if (mWBHistory.isGroupDeleted)
                        MainActivity.getThis().switchFragment(FragmentType.Chats);
                    else
                        MainActivity.getThis().switchFragment(FragmentType.ChatView,mContact);

                    ToastMgr.add(Lang.getText("W84","WB session ended"), mFragmentType.ordinal());
                }
                break;

            case R.id.action_wb_draw_mode:
                // drawModeValue is computed from the old mode, so it already names the new one:
                // switching from on sends "off".
                String drawModeValue = (mDrawMode == DRAW_MODE_ON)?"off":"on";
                mDrawMode = (mDrawMode == DRAW_MODE_ON) ? DRAW_MODE_OFF : DRAW_MODE_ON;
                mItem.setTitle(Lang.getText((mDrawMode == DRAW_MODE_OFF) ? "V265" : "V266", (mDrawMode == DRAW_MODE_OFF) ? "Draw On":"Draw Off"));

                updateWBInfo(AppCommon.WBAction.DRAW_MODE,mSessionId,drawModeValue);

                wbHistory = getWBHistoryBySessionId(mSessionId);
                // Toggling draw mode either way also ends scrolling if it was on; the chained
                // assignment flips the static flag and stores the result in the history.
                if (mIsScrollable == true)
                {
                    wbHistory.isScrollable = mIsScrollable = ! mIsScrollable;
                    mIvScroll.setColorFilter(Color.BLACK);
                    mWvLoadWB.setScrollable(wbHistory.isScrollable);
                }
                break;

            // Requires the whiteboard feature subscription. It resets the board like a drawing
            // message after an end: flag cleared, stored messages and shapes wiped, then
            // END_RECEIVED re-enables the toolbar.
            case R.id.action_wb_reinvite:
                if (Moca.instance().isSubscribed(MocaSettings.MOCA_FEATURE.Whiteboard) == false)
                    AppUtils.showSubscribeDialog();
                else
                {
                    wbHistory = getWBHistoryBySessionId(mSessionId);
                    if (wbHistory != null)
                    {
                        wbHistory.isEndReceived = false;

                        removeSessionId(wbHistory.sessionId, true);
                        jsMethodCall( " DeleteallShapes( '" + jsString(wbHistory.sessionId) + "' )" );
                        updateWBInfo(WBAction.END_RECEIVED, wbHistory.sessionId, null);
                    }
                }
                break;

            case R.id.action_wb_expand:
                MainActivity.getThis().setActionBarVisible(false);
                break;

            default:
                return super.onOptionsItemSelected(mItem);
        }
        return true;
    }

    /**
     * Handles the toolbar items and the three actions of the import/export dialog, whose views are
     * registered with this listener in showWBAlert type 5.
     */
    @Override
    public void onClick(View view)
    {
        List<String> mFileNames;

        switch(view.getId())
        {
            // The PDF is built from the current WebView drawing and named after the display name,
            // so a later export for the same name writes to the same file.
            case R.id.wbdTvSaveToPDF:
                Bitmap screenShot = takeScreenshot();
                if(screenShot != null)
                {
                    File pdfFile = createPdfFile(screenShot,mDisplayName);
                    showWBNotifications(pdfFile,null,2);
                    showWBAlert(false,0,null);
                }
                break;

            // Saves the session's stored messages, not an image, through SharedPref.writeObject.
            // The name ends in _WB.txt, so getShapeTxtFiles lists it for loading later.
            case R.id.wbdTvSaveToText:
                WBHistory wbHistory = getWBHistoryBySessionId(mSessionId);
                if(wbHistory != null && wbHistory.wbInfo != null)
                {
                    String fileName = FileUtils.getWBDir() + mDisplayName + "_WB.txt";
                    Dlog.log(TAG,"wbHistory.wbInfo size: "+wbHistory.wbInfo.size());
                    SharedPref.writeObject(fileName,wbHistory.wbInfo);
                    showWBAlert(false,0,null);
                }
                break;

            // Lists the .txt names in the board folder and, on a pick, reads the stored message
            // list and replays it into the current board. The first pick for a board is recorded
            // in loadedFileNames and replayed; later picks are compared with the recorded names,
            // and a match shows an already-loaded notice.
            case R.id.wbdTvLoadShapeFile:
                mFileNames = getShapeTxtFiles(mFileDir);
                if(mFileNames.size() != 0)
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(),R.style.MyDialogTheme);
                    alert.setTitle(Lang.getText("","Export"));

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1);
                    final int size = getShapeTxtFiles(mFileDir).size();
                    for (int i = 0; i < size; i++)
                    {
                        Dlog.log(TAG,"fileNames:"+getShapeTxtFiles(mFileDir).get(i));
                        arrayAdapter.add(getShapeTxtFiles(mFileDir).get(i));
                    }

                    alert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Object object = null;
                            String fileName = getShapeTxtFiles(mFileDir).get(which);
                            if(mWBHistory.loadedFileNames.size() == 0)
                            {
                                mWBHistory.loadedFileNames.add(fileName);
                                object = SharedPref.readObject(String.valueOf(mFileDir)+"/"+fileName);
                                if(object != null)
                                {
                                    List<AppCommon.WBInfo> wbInfoList = (List) object;
                                    if(wbInfoList != null)
                                        updateWBRecvMsg(wbInfoList);
                                }
                            }
                            else
                            {
                                for(int i=0; i< mWBHistory.loadedFileNames.size(); i++)
                                {
                                    if(mWBHistory.loadedFileNames.get(i).equalsIgnoreCase(fileName) == true)
                                    {
                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),R.style.MyDialogTheme);
                                        alertDialog.setMessage(Lang.getText("","Some of the shapes are already availabe/saved shapes loaded."));
                                        alertDialog.setPositiveButton(Lang.getText("D27","OK"), new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                            }
                                        });
                                        alertDialog.show();
                                    }
                                    else
                                    {
                                        object = SharedPref.readObject(String.valueOf(mFileDir)+"/"+fileName);
                                        if(object != null)
                                        {
                                            List<AppCommon.WBInfo> wbInfoList = (List) object;
                                            if(wbInfoList != null)
                                                updateWBRecvMsg(wbInfoList);
                                        }
                                    }
                                }
                            }
                        }
                    }).show();
                }
                // The import/export dialog is closed at once; the file list is a separate dialog
                // that stays open.
                showWBAlert(false,0,null);
                break;

            case R.id.wbfIvShapes:
                // Shape, width, color and font tools do not open while draw mode is off and show a
                // toast instead.
                if (mDrawMode == DRAW_MODE_OFF)
                    ToastMgr.add(Lang.getText("","Draw mode is off"));
                else
                    showWBAlert(true,1,Lang.getText("D261","Select Shape"));
                break;

            case R.id.wbfTvPixel:
                if (mDrawMode == DRAW_MODE_OFF)
                    ToastMgr.add(Lang.getText("","Draw mode is off"));
                else
                    showWBAlert(true,2,Lang.getText("D269","Select Pixel"));
                break;

            case R.id.wbfIvFillColor:
                if (mDrawMode == DRAW_MODE_OFF)
                {
                    ToastMgr.add(Lang.getText("","Draw mode is off"));
                    return;
                }

                // A tap while fill is on turns fill off and resets its color to black.
                if(mIsFillSelected == true)
                {   //  Disables Fill
                    mSelectedFillColor = Color.BLACK;
                    mIvFillColor.setColorFilter(Color.BLACK);
                    updateWBInfo(WBAction.CHANGE_FILL_COLOR, mSessionId, "false");
                    mIsFillSelected = false;
                }
                else
                {
                    // Fill is switched on in the page before the color picker opens, while
                    // mIsFillSelected becomes true only once a color is chosen.
                    updateWBInfo(WBAction.CHANGE_FILL_COLOR, mSessionId, "true");
                    showWBColorAlert(true,mSelectedFillColor,"Select Fill Color");
                }
                break;

            case R.id.wbfIvLineColor:
                if (mDrawMode == DRAW_MODE_OFF)
                {
                    ToastMgr.add(Lang.getText("","Draw mode is off"));
                    return;
                }

                if(mIsLineColorSelected == true)
                {   //  Disables Line Color
                    mSelectedLineColor = Color.BLACK;
                    mIvLineColor.setColorFilter(Color.BLACK);
                    updateWBInfo(WBAction.LINE_COLOR, mSessionId, "#000000");
                    mIsLineColorSelected = false;
                }
                else
                    showWBColorAlert(true,mSelectedLineColor,"Select Line Color");
                break;

            case R.id.wbfIvFontColor:
                if (mDrawMode == DRAW_MODE_OFF)
                {
                    ToastMgr.add(Lang.getText("","Draw mode is off"));
                    return;
                }

                if(mIsFontColorSelected == true)
                {   //  Disables Font Color
                    mSelectedFontColor = Color.BLACK;
                    mIvFontColor.setColorFilter(Color.BLACK);
                    updateWBInfo(WBAction.FONT_COLOR, mSessionId, "#000000");
                    mIsFontColorSelected = false;
                }
                else
                    showWBColorAlert(true,mSelectedFontColor,"Select Font Color");

                break;

            case R.id.wbfIvFontPicker:
                if (mDrawMode == DRAW_MODE_OFF)
                {
                    ToastMgr.add(Lang.getText("","Draw mode is off"));
                    return;
                }
                showWBAlert(true,4,"Font Picker");
                break;

            case R.id.wbfIvZoomInOut:
                // Only the action bar visibility changes; see ZOOM_IN_OUT in updateWBInfo.
                mZoomInOut = ! mZoomInOut;
                updateWBInfo(WBAction.ZOOM_IN_OUT, mSessionId, null);
                break;

            case R.id.wbfIvDeleteShapes:
                // Sends the delete marker, which peers handle in markRxDeleteWBSession, then
                // clears the local board and its stored messages.
                AppCommon.WBHistory wbHistory2 = getWBHistoryBySessionId(mSessionId);
                if(wbHistory2 != null)
                    sendWBMsg(wbHistory2.sessionId, PREFIX_WB_DELETE_SESSION);
                updateWBInfo(WBAction.DELETE_SHAPES, mSessionId, null);
                break;

            case R.id.wbfIvScroll:
                mIsScrollable = ! mIsScrollable;
                updateWBInfo(WBAction.SCROLLABLE, mSessionId, null);
                break;
        }
    }

    /**
     * Replays messages in list order into the page under the current session id, not the id of the
     * list they came from. While the fragment is not the active view, jsMethodCall drops them.
     */
    private void updateWBRecvMsg(List<AppCommon.WBInfo> infoList)
    {
        if(infoList != null)
        {
            for(int i=0;i<infoList.size();i++)
            {
                String msg = infoList.get(i).msg;
                updateWBInfo(WBAction.RECEIVED_MSG,mSessionId,msg);

            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Closes both dialog kinds and the subscribe dialog so none stays open while the fragment
        // is paused.
        showWBAlert(false,0,null);
        if(mColorPickerDialog != null)
        {
            if(mColorPickerDialog.isShowing() == true)
                mColorPickerDialog.dismiss();
            mColorPickerDialog = null;
        }

        AppUtils.dismissSubscribeDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Requests landscape again on every configuration change.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Marks the session as ended by the peer and applies that to the toolbar and banner through
     * END_RECEIVED.
     */
    public void onReceivedEndWBSession(WBHistory wbHistory)
    {
        if (wbHistory != null)
        {
            wbHistory.isEndReceived = true;
            updateWBInfo(WBAction.END_RECEIVED,wbHistory.sessionId,null);
        }
    }

    /**
     * Builds the names of boards other than the visible one, comparing display names
     * case-insensitively, and drops names of sessions with a recorded invite. Example: histories A
     * (visible), B and C, with C in the invite list, give [B].
     */
    private void setWBActiveListNames()
    {
        mWBActiveListNames = new ArrayList<String>();

        for (int i = 0; i < mWBHistoryList.size(); i++)
        {
            String sessionId   = mWBHistoryList.get(i).sessionId;
            String displayName = mWBHistoryList.get(i).displayName;

            if (displayName.equalsIgnoreCase(mDisplayName) == false)
                mWBActiveListNames.add(displayName);

            for(int j=0;j<mWbInviteSessionIds.size();j++)
            {
                if(mWbInviteSessionIds.get(j).equalsIgnoreCase(sessionId) == true)
                {
                    mWBActiveListNames.remove(displayName);
                    break;
                }
            }
        }
    }

    /**
     * Dialog types: 1 shapes, 2 line width, 3 active boards, 4 font picker, 5 import/export. Any
     * open dialog is dismissed first, so at most one is shown. A false show, a null title or type
     * 0 only dismisses.
     */
    private void showWBAlert(boolean show, int type,String title)
    {
        if(mWBAlert != null)
        {
            if(mWBAlert.isShowing())
                mWBAlert.dismiss();
            mWBAlert = null;
        }

        if(show == false || title == null || type == 0)
            return;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity(),R.style.MyDialogTheme);
        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.whiteboard_dialog,null);

        TextView mTvDialogTitle      = (TextView)mView.findViewById(R.id.wbdTvDialogTitle);
        ListView mLvList             = (ListView)mView.findViewById(R.id.wbdLvList);

        // The divider color follows the theme so it stays visible on dark backgrounds.
        int listDividerColor = (CustomTheme.isDarkTheme() == true) ? MainActivity.getColorAppDisplaySubText() : Color.BLACK;
        mLvList.setDivider(new ColorDrawable(listDividerColor));
        mLvList.setDividerHeight(1);

        RecyclerView mRvList         = (RecyclerView)mView.findViewById(R.id.wbdRvList);
        mRvList.setLayoutManager(new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false));
        mRvList.addItemDecoration(new DividerItemDecoration(mRvList.getContext(),DividerItemDecoration.VERTICAL));

        LinearLayout mLlFontPickerContainer = (LinearLayout)mView.findViewById(R.id.wbdLlFontPickerContainer);
        LinearLayout mLlImportExportContainer = (LinearLayout)mView.findViewById(R.id.wbdLlImportExportContainer);
        LinearLayout mLlBtnContainer      = (LinearLayout)mView.findViewById(R.id.wbdBtnContainer);
        Button       mButtonCancel        = (Button)mView.findViewById(R.id.wbdBtnCancel);
        Button       mButtonOk            = (Button)mView.findViewById(R.id.wbdBtnOk);

        Spinner      mSpFontName          = (Spinner)mView.findViewById(R.id.wbdSpFontName);
        Spinner      mSpFontStyle         = (Spinner)mView.findViewById(R.id.wbdSpFontStyle);
        Spinner      mSpFontSize          = (Spinner)mView.findViewById(R.id.wbdSpFontSize);

        mTvDialogTitle.setBackgroundColor(MainActivity.getColorPrimary());
        mLlBtnContainer.setBackgroundColor(MainActivity.getColorAppBg());
        mButtonCancel.setBackground(null);
        mButtonOk.setBackground(null);
        mLvList.setBackgroundColor(MainActivity.getColorAppBg());
        mRvList.setBackgroundColor(MainActivity.getColorAppBg());
        mLlFontPickerContainer.setBackgroundColor(MainActivity.getColorAppBg());
        mLlImportExportContainer.setBackgroundColor(MainActivity.getColorAppBg());

        // Types 4 and 5 hide the list and show their own container; only type 4 shows the OK and
        // Cancel buttons.
        mLvList.setVisibility((type == 4 || type == 5) ? View.GONE : View.VISIBLE);
        mLlFontPickerContainer.setVisibility((type == 4) ? View.VISIBLE : View.GONE);
        mLlImportExportContainer.setVisibility((type == 5) ? View.VISIBLE : View.GONE);
        mLlBtnContainer.setVisibility((type == 4) ? View.VISIBLE : View.GONE);
        switch(type)
        {
            case 1: //  Shapes
                mTvDialogTitle.setText(title);

                // Positions in this list index mShape, mShapesNameToDisplay and, through setShape,
                // mShapesName.
                mRvList.setAdapter(new WBRecyclerviewAdapter(MainActivity.getThis(), mShape, mShapesNameToDisplay,true));
                mRvList.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvList, new RecyclerTouchListener.OnClickListener()
                {
                    @Override
                    public void onClick(View view, int position)
                    {
                        setShape(position);
                        showWBAlert(false,0,null);
                    }

                    @Override
                    public void onLongClick(View view, int position)
                    {

                    }
                }));
                break;

            case 2: //  Pixel Size

                mTvDialogTitle.setText(title);

                mRvList.setAdapter(new WBRecyclerviewAdapter(MainActivity.getThis(), null, mPixel,true));
                mRvList.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvList, new RecyclerTouchListener.OnClickListener()
                {
                    @Override
                    public void onClick(View view, int position)
                    {
                        setPixel(position);
                        showWBAlert(false,0,null);
                    }

                    @Override
                    public void onLongClick(View view, int position)
                    {

                    }
                }));
                break;

            case 3: //  WB Active List
                // The title carries the count, e.g. "WB Active List(2)"; picking a name switches
                // to the first history with that display name.
                setWBActiveListNames();
                mTvDialogTitle.setText(title + "(" + mWBActiveListNames.size() + ")");

                int mNamesSize = mWBActiveListNames.size();
                String[] mNames = new String[mNamesSize];
                if(mWBHistoryList.size() != 0)
                {
                    for (int i = 0; i < mNamesSize; i++)
                         mNames[i] = mWBActiveListNames.get(i);
                }

                mRvList.setAdapter(new WBRecyclerviewAdapter(getActivity(), null, mNames,true));
                mRvList.addOnItemTouchListener(new RecyclerTouchListener(MainActivity.getThis(), mRvList, new RecyclerTouchListener.OnClickListener()
                {
                    @Override
                    public void onClick(View view, int position)
                    {
                        String displayName = mWBActiveListNames.get(position);
                        String sessionId = null;
                        for(int i=0; i < mWBHistoryList.size();i++)
                        {
                            WBHistory wbHistory = mWBHistoryList.get(i);
                            if(wbHistory.displayName.equalsIgnoreCase(displayName) == true)
                            {
                                sessionId = wbHistory.sessionId;
                                showWBAlert(false,0,null);
                                break;
                            }
                        }
                        if(TextUtils.isEmpty(sessionId) == false)
                            changeWBSession(sessionId);
                    }

                    @Override
                    public void onLongClick(View view, int position)
                    {

                    }
                }));
                break;

            // The spinners start at the stored indexes. OK stores the new indexes and sends name,
            // style and size as their entry texts; size index 2, for example, sends "16".
            case 4: //  Select Font
                mTvDialogTitle.setText(title);
                if(mLlFontPickerContainer.getVisibility() == View.VISIBLE)
                {
                    ArrayAdapter<String> fontNameAdapter  = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mFontName);
                    ArrayAdapter<String> fontSizeAdapter  = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mFontSize);
                    ArrayAdapter<String> fontStyleAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,mFontStyle);

                    fontNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    fontSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    fontStyleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    mSpFontName.setAdapter(fontNameAdapter);
                    mSpFontStyle.setAdapter(fontStyleAdapter);
                    mSpFontSize.setAdapter(fontSizeAdapter);

                    mSpFontSize.setSelection(mSelectedFontSize);
                    mSpFontName.setSelection(mSelectedFontName);
                    mSpFontStyle.setSelection(mSelectedFontStyle);

                    mButtonCancel.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            showWBAlert(false, 0, null);
                        }
                    });

                    mButtonOk.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mSelectedFontSize = mSpFontSize.getSelectedItemPosition();
                            mSelectedFontName = mSpFontName.getSelectedItemPosition();
                            mSelectedFontStyle = mSpFontStyle.getSelectedItemPosition();
                            updateWBInfo(WBAction.FONT_NAME, mSessionId, mSpFontName.getSelectedItem().toString());
                            updateWBInfo(WBAction.FONT_STYLE, mSessionId, mSpFontStyle.getSelectedItem().toString());
                            updateWBInfo(WBAction.FONT_SIZE, mSessionId, mSpFontSize.getSelectedItem().toString());
                            showWBAlert(false, 0, null);
                        }
                    });
                }
                break;

            case 5: // Import / Export

                mTvDialogTitle.setText(title);

                TextView mTvSaveToPDF = (TextView)mView.findViewById(R.id.wbdTvSaveToPDF);
                TextView mTvSaveToText = (TextView)mView.findViewById(R.id.wbdTvSaveToText);
                TextView mTvLoadShapeFile = (TextView)mView.findViewById(R.id.wbdTvLoadShapeFile);

                // All three views route to this fragment's onClick, which closes the dialog after
                // acting.
                mTvSaveToPDF.setOnClickListener(this);
                mTvSaveToText.setOnClickListener(this);
                mTvLoadShapeFile.setOnClickListener(this);
                break;
        }

        alertDialog.setView(mView);
        mWBAlert = alertDialog.create();
        CustomTheme.getInstance().setDialogBackground(mWBAlert.getWindow());

        // The window is sized after create(): a fixed width from ScreenInfo.getDPIvalue(380) and a
        // height that wraps the content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(mWBAlert.getWindow().getAttributes());
        params.width  = ScreenInfo.getDPIvalue(380);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWBAlert.getWindow().setAttributes(params);

        mWBAlert.show();
    }

    /**
     * Performs the same steps as the shape list's recycler click callback, for an AdapterView item
     * click.
     */
    private void onShapeItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		setShape(position);
		showWBAlert(false, 0, null);
	}

    /**
     * Performs the same steps as the width list's recycler click callback, for an AdapterView item
     * click.
     */
    private void onPixelItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		setPixel(position);
		showWBAlert(false, 0, null);
	}

	/**
	 * Performs the same steps as the active-list recycler callback: finds the first history whose
	 * display name matches and switches to its session.
	 */
	private void onActiveListItemClick(AdapterView<?> parent, View view, int i, long id)
	{
		String displayName = mWBActiveListNames.get(i);
		String sessionId = null;
		for(int i2=0; i2 < mWBHistoryList.size(); i2++)
		{
			AppCommon.WBHistory wbHistory = mWBHistoryList.get(i2);
			if(wbHistory.displayName.equalsIgnoreCase(displayName) == true)
			{
				sessionId = wbHistory.sessionId;
				showWBAlert(false,0,null);
				break;
			}
		}
		if(TextUtils.isEmpty(sessionId) == false)
			changeWBSession(sessionId);
	}

    /**
     * Only a selected color is applied. The target is chosen by the words Fill, Line or Font in
     * the title, so titles passed in must keep those words.
     */
    private void showWBColorAlert(boolean show, final int initialColor, final String title)
    {
        // Only one picker exists at a time; any open picker is dismissed before a new one is
        // created.
        if(mColorPickerDialog != null)
        {
            mColorPickerDialog.dismiss();
            mColorPickerDialog = null;
        }

        if(show == false)
            return;

        mColorPickerDialog = new ColorPickerDialog(true);
        mColorPickerDialog.initialize(initialColor, false, 3,2,title);
        mColorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener()
        {
            @Override
            public void onColorSelected(boolean selected, CustomTheme.ThemeType themeType, boolean isDayNight, boolean isDark)
            {
                if(selected == true)
                {
                    // The picked swatch's primary color is used as the drawing color.
                    int selectedColor = themeType.getPrimary();
                    String rgb = toRgbColor(selectedColor);
                    if(title.contains("Fill"))
                    {
                        mSelectedFillColor = selectedColor;
                        updateWBInfo(AppCommon.WBAction.FILL_COLOR, mSessionId, rgb);
                        mIvFillColor.setColorFilter(selectedColor);
                        mIsFillSelected = true;
                    }
                    else
                    if(title.contains("Line"))
                    {
                        mSelectedLineColor = selectedColor;
                        updateWBInfo(AppCommon.WBAction.LINE_COLOR, mSessionId, rgb);
                        mIvLineColor.setColorFilter(selectedColor);
                        mIsLineColorSelected = true;
                    }
                    else
                    if(title.contains("Font"))
                    {
                        mSelectedFontColor = selectedColor;
                        updateWBInfo(AppCommon.WBAction.FONT_COLOR, mSessionId, rgb);
                        mIvFontColor.setColorFilter(selectedColor);
                        mIsFontColorSelected = true;
                    }
                }
            }
        });

        mColorPickerDialog.show(MainActivity.getThis().getFragManager(), "colorpicker");
        AppUtils.hideKeyboard();
    }

    /**
     * position must be below 13, since it indexes mShape and mShapesName; the identifier, not the
     * label, is sent to the page.
     */
    private void setShape(int position)
    {
        mSelectedShape = position;
        mIvShapes.setImageResource(mShape[position]);
        String shape = mShapesName[position];
        updateWBInfo(WBAction.SHAPES,mSessionId,shape);
    }

    /**
     * Sends position plus one as the width; position 2, labelled "3px", sends "3".
     */
    private void setPixel(int position)
    {
        mSelectedPixel = position;
        mTvPixel.setText(mPixel[position]);
        updateWBInfo(WBAction.LINE_WIDTH,mSessionId,""+(position+1));
    }

    /**
     * Restores a board's saved tool state. It copies each stored selection into the static fields,
     * redraws the toolbar icons, and pushes each setting to the page through updateWBInfo, which
     * writes the same values back into the history. It also reapplies ended, scrolling,
     * group-disabled, pending-delete and group-deleted state. Nothing happens for null.
     */
    public void updateWBUIView(AppCommon.WBHistory wbHistory)
    {
        if(wbHistory != null)
        {
            mSelectedShape        = wbHistory.shape;
            mSelectedPixel        = wbHistory.pixel;
            mSelectedFillColor    = wbHistory.fillColor;
            mSelectedLineColor    = wbHistory.lineColor;
            mSelectedFontName     = wbHistory.fontName;
            mSelectedFontSize     = wbHistory.fontSize;
            mSelectedFontStyle    = wbHistory.fontStyle;
            mSelectedFontColor    = wbHistory.fontColor;
            mDrawMode             = wbHistory.drawMode;
            mZoomInOut            = wbHistory.zoomInOut;

            mIsScrollable         = wbHistory.isScrollable;
            // The WebView scroll offset is restored from the history record.
            mWvLoadWB.setScrollX(wbHistory.scrollX);
            mWvLoadWB.setScrollY(wbHistory.scrollY);

            MainActivity.getThis().invalidateOptionsMenu();
            mIvShapes.setImageResource(mShape[mSelectedShape]);
            mTvPixel.setText(mPixel[mSelectedPixel]);
            mIvFillColor.setColorFilter(mSelectedFillColor);
            mIvFontColor.setColorFilter(mSelectedFontColor);
            mIvLineColor.setColorFilter(mSelectedLineColor);

            //  shapes
            updateWBInfo(AppCommon.WBAction.SHAPES,wbHistory.sessionId,mShapesName[mSelectedShape]);

            //  isFillSelected
            if(wbHistory.isFillSelected.equalsIgnoreCase("false") == true)
            {
                // With fill recorded as off, the fill color is shown and kept as black; otherwise
                // fill is switched on and the stored color resent.
                mSelectedFillColor = Color.BLACK;
                mIvFillColor.setColorFilter(Color.BLACK);
                updateWBInfo(AppCommon.WBAction.CHANGE_FILL_COLOR, mSessionId, wbHistory.isFillSelected);
            }
            else
            {
                mIvFillColor.setColorFilter(mSelectedFillColor);
                updateWBInfo(AppCommon.WBAction.CHANGE_FILL_COLOR, mSessionId, wbHistory.isFillSelected);
                updateWBInfo(AppCommon.WBAction.FILL_COLOR,wbHistory.sessionId, toRgbColor(mSelectedFillColor));
            }

            //  pixel
            updateWBInfo(AppCommon.WBAction.LINE_WIDTH,wbHistory.sessionId,""+(mSelectedPixel+1));

            //  lineColor
            updateWBInfo(AppCommon.WBAction.LINE_COLOR,wbHistory.sessionId, toRgbColor(mSelectedLineColor));

            //  fontName
            updateWBInfo(AppCommon.WBAction.FONT_NAME,wbHistory.sessionId,mFontName[mSelectedFontName]);

            //  fontSize
            updateWBInfo(AppCommon.WBAction.FONT_SIZE,wbHistory.sessionId, mFontSize[mSelectedFontSize]);

            //  fontStyle
            updateWBInfo(AppCommon.WBAction.FONT_STYLE,wbHistory.sessionId,mFontStyle[mSelectedFontStyle]);

            //  fontColor
            updateWBInfo(AppCommon.WBAction.FONT_COLOR,wbHistory.sessionId, toRgbColor(mSelectedFontColor));

            //  end received
            updateWBInfo(AppCommon.WBAction.END_RECEIVED,wbHistory.sessionId,"");

            //  zoomInOut
            updateWBInfo(AppCommon.WBAction.ZOOM_IN_OUT,mSessionId,null);

            // drawMode
            updateWBInfo(AppCommon.WBAction.DRAW_MODE,wbHistory.sessionId, (mDrawMode == DRAW_MODE_OFF) ? "off" : "on");

            // isScrollable
            if (wbHistory.isScrollable == true)
                updateWBInfo(AppCommon.WBAction.SCROLLABLE, wbHistory.sessionId, null);
            else
            {
                // Scrolling off is applied directly here rather than through SCROLLABLE, whose off
                // branch would send another DRAW_MODE update.
                getThis().mIvScroll.setColorFilter(Color.BLACK);
                getThis().mWvLoadWB.setScrollable(false);
            }

            //  Disable Group
            if(wbHistory.isGroupDisabled)
                updateWBInfo(AppCommon.WBAction.GROUP_DISABLED,wbHistory.sessionId,""+wbHistory.isGroupDisabled);

            // A delete marker that arrived while this board was not on screen is applied now.
            if (wbHistory.isDeleteReceived == true)
                updateWBInfo(AppCommon.WBAction.DELETE_SHAPES,wbHistory.sessionId,"");

            //  Group Deleted
            if (mWBHistory.isGroupDeleted)
                updateWBInfo(WBAction.GROUP_DELETED,mWBHistory.sessionId,"");
        }
    }

    /**
     * Only the "ReceivedWBMsg" action is handled. For the visible session, each stored message
     * whose id matches msgId case-insensitively is drawn and the invite flag is cleared. For
     * another session with a pending invite, its id is recorded while the app is in the
     * foreground.
     */
    public void onWBMsgRecv(String action,AppCommon.WBHistory wbHistory, String msgId)
    {
        switch(action)
        {
            case "ReceivedWBMsg":
                if(mSessionId.equalsIgnoreCase(wbHistory.sessionId) == true)
                {
                    wbHistory.showWBInvite = false;
                    for (int i=0; i < wbHistory.wbInfo.size(); i++)
                    {
                        String mId = wbHistory.wbInfo.get(i).msgid;
                        if(mId.equalsIgnoreCase(msgId) == true)
                        {
                            String msg = wbHistory.wbInfo.get(i).msg;
                            updateWBInfo(AppCommon.WBAction.RECEIVED_MSG,wbHistory.sessionId,msg);
                        }
                    }
                }
                else
                    if (wbHistory.showWBInvite == true)
                    {
                        if((mWbInviteSessionIds.contains(wbHistory.sessionId) == false) &&
                            (MainActivity.getThis().isBackgroundApp() == false))
                        {
                            mWbInviteSessionIds.add(wbHistory.sessionId);
                        }
                    }
                break;
        }
    }

    /**
     * Drops alpha and formats lowercase hex; Color.BLUE, 0xFF0000FF, gives #0000ff.
     */
    private String toRgbColor(int color)
    {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return String.format("#%02x%02x%02x", red, green, blue);
    }

    /**
     * Renders the board WebView through its drawing cache with a software layer and returns
     * Bitmap.createBitmap of that cache; returns null when no cache bitmap is available.
     */
    public Bitmap takeScreenshot()
    {
        mWvLoadWB.setDrawingCacheEnabled(true);
        mWvLoadWB.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWvLoadWB.buildDrawingCache();

        Bitmap bitmap = mWvLoadWB.getDrawingCache();

        if(bitmap == null)
            return null;

        return Bitmap.createBitmap(bitmap);
    }

    /**
     * Posts a notification that opens the file through a FileProvider URI with read permission
     * granted; nothing is posted when the file is null or does not exist. A .png file gets the
     * snapshot title and a big-picture preview of image, and any other file the PDF title.
     */
    private void showWBNotifications(File file,Bitmap image,int id)
    {
        NotificationManager notificationManager;
        if(file != null && file.exists())
        {
            notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            Uri uri1 = FileProvider.getUriForFile(MainActivity.getThis(), MainActivity.getThis().getPackageName() + ".provider", file);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri1, "*/*");

            String title = "";

            if(file.getPath().endsWith(".png"))
                title = "Whiteboard snapshot is taken";
            else // PDF
                title = "Whiteboard PDF file is created";

            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(getActivity())
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.app_icon);

            if(title.contains("snapshot") == true)
            {
                builder.setLargeIcon(image).setStyle(new Notification.BigPictureStyle().bigPicture(image));
            }
            Notification notification = builder.build();
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Builds a one-page PDF sized to the bitmap in pixels, fills it white and draws the image at
     * the origin, then writes it to the board folder as userName_WB.pdf. The File is returned even
     * when writing throws, and showWBNotifications then checks whether it exists.
     */
    private File createPdfFile(Bitmap image,String userName)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        PdfDocument pdfDocument = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(image.getWidth(),image.getHeight(), 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        canvas.drawPaint(paint);
        Bitmap bitmap = Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(), true);
        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        pdfDocument.finishPage(page);

        File file = new File(FileUtils.getWBDir() + userName + "_WB.pdf");

        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            pdfDocument.writeTo(fileOutputStream);
        }
        catch (IOException e) {

        }
        pdfDocument.close();

        return file;
    }

    /**
     * The name uses the current time in milliseconds, so successive snapshots get different files.
     * On an I/O error it returns null, which showWBNotifications treats as nothing to show.
     */
    public File saveBitmap(Bitmap image)
    {
        long time = System.currentTimeMillis();
        File file = new File(FileUtils.getWBDir() + "WB_" + time + ".png");

        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            return file;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Returns the names, not paths, of .txt files found directly in parentDir, or an empty list
     * when the folder cannot be listed. Callers rebuild each path as the folder plus the name.
     */
    public List<String> getShapeTxtFiles(File parentDir)
    {
        List<String> fileNames = new ArrayList<>();
        File[] files = parentDir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isDirectory())
                {
                    getShapeTxtFiles(file);
                }
                else
                {
                    String fileName = file.getName();
                    if (fileName.endsWith(".txt"))
                        fileNames.add(fileName);
                }
            }
        }
        return fileNames;
    }

    private void setToolbarItemsEnable(boolean isEnable)
    {
        // Unless the contact is a group, the requested state is also gated on isActivePresence, so
        // a one-to-one board stays disabled while either side is offline.
        boolean isToolBarEnabled = ((mContact == null || mContact.isGroup == false) ? isEnable && isActivePresence() : isEnable);

        mIvShapes.setEnabled(isToolBarEnabled);
        mTvPixel.setEnabled(isToolBarEnabled);
        mIvFillColor.setEnabled(isToolBarEnabled);
        mIvFontColor.setEnabled(isToolBarEnabled);
        mIvFontPicker.setEnabled(isToolBarEnabled);
        mIvLineColor.setEnabled(isToolBarEnabled);
        mIvDeleteShapes.setEnabled(isToolBarEnabled);

        // Swallow touches on the board while the toolbar is disabled
        final boolean touchEnabled = isToolBarEnabled;
        // Returning true consumes the touch, so while disabled no gesture reaches the page; each
        // call replaces the previous listener.
        mWvLoadWB.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                return ! touchEnabled;
            }
        });

        MainActivity.getThis().invalidateOptionsMenu();
    }

    /**
     * Builds an id from a prefix, g or c, and the number; group "123" gives sid_g123.
     */
    public static String getWBSessionIdByContactNo(String mobileNo,boolean mIsGroup)
    {
        String sessionId = "sid_" + ((mIsGroup == true) ? "g" : "c") + mobileNo;
        return sessionId;
    }

    /**
     * Presence update for one-to-one boards: stores the new presence when the number is this
     * contact's, then re-evaluates the toolbar, which for a one-to-one board then depends only on
     * presence.
     */
    public void updateView(String mobileNo,String mPresence)
    {
        if(mContact == null || mContact.isGroup == true)
            return;

        if(mContact.phoneNumber.equalsIgnoreCase(mobileNo) == true && mPresence != null)
            mContact.presence = mPresence;

        setToolbarItemsEnable(true);
    }

    /**
     * True only when the local user is not Offline and the contact is not a group and does not
     * have presence "offline", compared case-insensitively.
     */
    private boolean isActivePresence()
    {
        boolean isPresenceLoggedIn =  (MainActivity.mLoginInfo.presence != MOCA_USER_PRESENCE.Offline);
        boolean isPresenceOnline   = (mContact.isGroup == false && mContact.presence.equalsIgnoreCase("offline") == false);
        return (isPresenceLoggedIn && isPresenceOnline);
    }

    /**
     * For a non-group contact with no page error, the same presence rule as isActivePresence
     * applies; otherwise the result is simply whether the page loaded without error. A group
     * board, for example, returns true unless mIsError is set.
     */
    private boolean isToolBarEnabled()
    {
        boolean isEnablePresence = (mIsError == false && mContact != null && mContact.isGroup == false);
        return (isEnablePresence == false) ? (! mIsError) : (MainActivity.mLoginInfo.presence != MOCA_USER_PRESENCE.Offline && mContact.presence.equalsIgnoreCase("offline") == false);
    }

    /**
     * Set by page-load and SSL errors and cleared when a page starts loading; onPageFinished
     * switches to the not-found page when it is set.
     */
    private boolean mIsError       = false;

    /**
     * Tracks loading of the board page and intercepts the navigations the page uses to send
     * drawing messages.
     */
    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            mIsError = false;
            if(url.contains("WBCanvas.php?canvaswidth") == true)
                mTvIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            try
            {
                if (doWBAction(url) == true)
                    return true;
                else
                if(url.startsWith("mocawbservices://"))
                    return true;
            }
            catch(Exception ex)
            {
            }

            return false;
        }

        /**
         * Parses a message URL: the part before the first '_' must contain wbmsg, the session id
         * lies between the first '_' and the first '#', and the payload is everything after the
         * last '#'. For example, wbmsg_abc#1#DATA gives session abc and payload DATA. A URL with
         * no '#' makes substring throw, which the caller catches. Messages for unknown sessions
         * are consumed without sending.
         */
        private boolean doWBAction(String url)
        {
            String [] arrStr = url.split("_");
            if (arrStr.length == 0)
                return false;

            if (! arrStr[0].contains("wbmsg"))
                return false;

            String sessionId = url.substring(url.indexOf('_')+1,  url.indexOf('#'));
            String msg       = url.substring(url.lastIndexOf('#')+1);
            StringBuffer msgId = new StringBuffer();
            AppCommon.WBHistory wbHistory = getWBHistoryBySessionId(sessionId);

            if(wbHistory == null)
                return true;

            MOCA_STATUS_CODE errCode = sendWBMsg(wbHistory.sessionId,msg);
            // A successful send is also stored locally, so the sender's own strokes are replayed
            // like received ones when the board is reloaded.
            if (errCode == MOCA_STATUS_CODE.MOCA_STATUS_OK)
            {
                List<AppCommon.WBInfo> wbInfo = wbHistory.wbInfo;
                addWBInfoList(msgId.toString(),msg,wbInfo);
                wbHistory.wbInfo = wbInfo;
            }
            else
            if (errCode == MOCA_STATUS_CODE.MOCA_STATUS_SUBSCRIPTION_REQUIRED)
                AppUtils.showSubscribeDialog();
            else
                WhiteboardFragment.updateWBInfo(AppCommon.WBAction.LINE_COLOR, mSessionId, WhiteboardFragment.this.toRgbColor(R.color.colorAccentIndigo));

            return true;
        }

        /**
         * Runs for every finished load, including the not-found page. For the board page it starts
         * the session with the user's name, restores tool state and replays stored messages;
         * exceptions there are swallowed so the toolbar update below still runs. Then the toolbar
         * state is recomputed from the ended flag and isToolBarEnabled, and an error seen during
         * the load swaps in the not-found page.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            try
            {
                // Matched by substring because the URL carries the query added by getUrl.
                if(url.contains("WBCanvas.php?canvaswidth") == true)
                {
                    mTvIndicator.setVisibility(View.GONE);
                    updateWBInfo(AppCommon.WBAction.START_SESSION,mSessionId,MainActivity.mLoginInfo.displayName);
                    updateWBUIView(mWBHistory);
                    List<AppCommon.WBInfo> wbInfoList = mWBHistory.wbInfo;
                    updateWBRecvMsg(wbInfoList);
                }
            }
            catch(Exception ex)
            {
            }

            boolean isToolbarItemsEnable = false;
            if (TextUtils.isEmpty(mSessionId) == false)
            {
                AppCommon.WBHistory wbHistory = getWBHistoryBySessionId(mSessionId);
                isToolbarItemsEnable = (wbHistory != null && wbHistory.isEndReceived == false);
                if (isToolbarItemsEnable == true)
                    isToolbarItemsEnable = isToolBarEnabled();
            }
            else
                isToolbarItemsEnable = isToolBarEnabled();

            setToolbarItemsEnable(isToolbarItemsEnable);
            if(mIsError == true)
                loadPageNotFound();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // This callback fires for failed subresource requests as well as the main page, so any
            // failed request marks the load as failed.
            mIsError = true;
            if(error != null)
                ToastMgr.add(Lang.getText("W83","Unable to load WB. Try again later."),mFragmentType.ordinal());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The flag is set before AppUtils.showSslError receives the handler that decides
            // whether the load goes on.
            mIsError = true;
            AppUtils.showSslError(mFragmentType,handler);
        }
    }

    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            return false;
        }
    }

    /**
     * The client is removed first, so this local page runs none of MyWebViewClient's callbacks.
     * mIsError therefore stays set, which keeps isToolBarEnabled false, and any later board load
     * must install a new client, as onStart and GROUP_DISABLED do.
     */
    private void loadPageNotFound()
    {
        mWvLoadWB.setWebViewClient(null);
        MainActivity.getThis().invalidateOptionsMenu();
        StringBuffer data = new StringBuffer();
        data.append("<html><body><center><h1> </h1>");
        data.append("<h2>Server not found</h2>");
        data.append("<h5>If you are unable to load any pages, check your device's data or Wi-Fi connection.</h5>");
        data.append("</center></body></html>");
        mWvLoadWB.loadData(data.toString(), "text/html", "UTF-8");
    }

    /**
     * Returns null until the first onAttach.
     */
    public static WhiteboardFragment getThis()
    {
        return mThis;
    }

    public static void setThis(WhiteboardFragment mThis)
    {
        WhiteboardFragment.mThis = mThis;
    }

    /**
     * False when no fragment has been attached; otherwise whether the attached one is the active
     * view.
     */
    public static boolean isActive()
    {
        if (mThis == null)
            return false;
        return mThis.isActiveView();
    }

    public  boolean onBackPressed()
    {
        return false;
    }
}
