/*
 * Shows the details of one chat message: a one-item chat list that draws that message, its
 * delivered time, and a notice with a Download button that opens the Play Store when the message
 * is flagged as not supported by this version. The message comes in through setInitValues, and
 * onCreateView reads its fields directly, so a ChatMsg must be passed before the view is built.
 * onAttach stores the instance in a static field so other code can reach it through getThis and
 * isActive.
 */
package com.ixrofen;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.Lang;

import java.util.ArrayList;
import java.util.List;

public class ChatInfoFragment extends SuperFragment implements View.OnClickListener {
    private static final String TAG = "ChatInfoFragment";
    /**
     * Holds the most recently attached instance and is overwritten by each onAttach.
     */
    private static ChatInfoFragment mThis = null;

    private ChatViewRecyclerViewAdapter mAdapter = null;
    /**
     * Stays null until setInitValues receives a ChatMsg; onCreateView depends on it being set.
     */
    private AppCommon.ChatMsg mSelectedChatMsg = null;


    public ChatInfoFragment() {
        mFragmentType = AppCommon.FragmentType.ChatInfo;
    }

    public void setInitValues(Object initValues) {
        // Any other value, including null, is ignored and leaves the previous message in place.
        if (initValues != null && initValues instanceof AppCommon.ChatMsg) {
            mSelectedChatMsg = (AppCommon.ChatMsg) initValues;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_info_fragment, container, false);

        RelativeLayout rlRoot = (RelativeLayout)view.findViewById(R.id.chatInfoRlRoot);
        RecyclerView rvChat = (RecyclerView)view.findViewById(R.id.chatInfoRvChat);
        LinearLayout llChatInfoHolder = (LinearLayout)view.findViewById(R.id.chatInfoLlChatInfoHolder);
        LinearLayout llFtInfoHolder = (LinearLayout)view.findViewById(R.id.chatInfoLlFtInfoHolder);
        LinearLayout llVerNotSupportedHolder = (LinearLayout)view.findViewById(R.id.chatInfoLlVerNotSupportedHolder);
        ImageView ivReadIndicator = (ImageView)view.findViewById(R.id.chatInfoIvReadIndicator);
        ImageView ivDeliveredIndicator = (ImageView)view.findViewById(R.id.chatInfoIvDeliveredIndicator);
        // Both icons are tinted here, although the read row is hidden further down.
        ivReadIndicator.setColorFilter(Color.BLUE);
        ivDeliveredIndicator.setColorFilter(Color.GRAY);
        TextView tvReadAtLabel = (TextView)view.findViewById(R.id.chatInfoTvReadAtLabel);
        TextView tvDeliveredAtLabel = (TextView)view.findViewById(R.id.chatInfoTvDeliveredAtLabel);
        TextView tvFtInfoLabel = (TextView)view.findViewById(R.id.chatInfoTvFtInfoLabel);
        TextView tvVerNotSupportedLabel = (TextView)view.findViewById(R.id.chatInfoTvVerNotSupportedLabel);
        LinearLayout llReadHolder = (LinearLayout)view.findViewById(R.id.chatInfoLlReadHolder);
        TextView tvReadAt = (TextView)view.findViewById(R.id.chatInfoTvReadAt);
        TextView tvDeliveredAt = (TextView)view.findViewById(R.id.chatInfoTvDeliveredAt);
        TextView tvFtInfo = (TextView)view.findViewById(R.id.chatInfoTvFtInfo);
        TextView tvVerNotSupported = (TextView)view.findViewById(R.id.chatInfoTvVerNotSupported);
        Button btnDownload = (Button) view.findViewById(R.id.chatInfoBtnDownload);

        // Colours come from MainActivity's theme getters, so each new view follows the app's
        // current palette.
        rlRoot.setBackgroundColor(MainActivity.getColorAppBgLite());
        llChatInfoHolder.setBackground(BitmapUtils.getCurvedRect(MainActivity.getColorPrimaryMedium(), 5));
        tvReadAtLabel.setTextColor(MainActivity.getColorAppDisplayText());
        tvDeliveredAtLabel.setTextColor(MainActivity.getColorAppDisplayText());
        tvFtInfoLabel.setTextColor(MainActivity.getColorAppDisplayText());
        tvReadAt.setTextColor(MainActivity.getColorAppDisplaySubText());
        tvDeliveredAt.setTextColor(MainActivity.getColorAppDisplaySubText());
        tvFtInfo.setTextColor(MainActivity.getColorAppDisplaySubText());

        // The adapter is created for each new view, and the layout manager and animator are set
        // in the same step.
        mAdapter = new ChatViewRecyclerViewAdapter(getActivity(), rvChat);
        rvChat.setLayoutManager(new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false));
        rvChat.setItemAnimator(new DefaultItemAnimator());
        rvChat.setAdapter(mAdapter);
        // The list holds exactly one element, the selected message, so the RecyclerView draws just
        // that bubble.
        List<AppCommon.ChatMsg> chatMsgs = new ArrayList<>();
        chatMsgs.add(mSelectedChatMsg);

        // The pattern gives a two-digit day, a short month name, 12-hour time and an AM/PM marker,
        // all taken from the message's msgAt.
        tvDeliveredAt.setText(AppUtils.formatDateAndTime("dd MMM, hh:mm aa", mSelectedChatMsg.msgAt));
        // The read and file-transfer rows are always hidden on this screen, so only the delivered
        // time and the version notice can appear.
        llReadHolder.setVisibility(View.GONE);
        llFtInfoHolder.setVisibility(View.GONE);
        if (mSelectedChatMsg.verNotSupported) {
            llVerNotSupportedHolder.setVisibility(View.VISIBLE);
            tvVerNotSupportedLabel.setTextColor(MainActivity.getColorAppDisplayText());
            tvVerNotSupported.setTextColor(MainActivity.getColorAppDisplaySubText());
            tvVerNotSupported.setText("This message not supported in this version");
            tvVerNotSupported.append(" - Click the \"Download\" button to get the latest version");
            // The listener is attached only in this branch, so the Download button does nothing
            // unless the message is unsupported.
            btnDownload.setOnClickListener(this);
        } else {
            llVerNotSupportedHolder.setVisibility(View.GONE);
        }

        // The adapter is filled only after every visibility and colour above has been set.
        mAdapter.setData(chatMsgs, null, false, "", true, "chatinfo");

        return view;
    }

    @Override
    public void onAttach(Context context) {
        // The static reference is set before the base class attaches, so isActive and getThis
        // already see this instance during that step.
        setThis(this);
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set in onStart, so it is applied again each time the fragment comes back on
        // screen.
        MainActivity.getThis().setActionBarTitle(Lang.getText("", "Chat info"), null);
    }

    @Override
    public void onClick(View v) {
        // The Download button is the only view given this listener.
        if(v.getId() == R.id.chatInfoBtnDownload) {
            AppUtils.gotoPlayStore(MainActivity.getThis());
        }
    }

    /**
     * Always returns false, since this screen has no back-press state of its own to unwind.
     */
    public boolean onBackPressed() {
        return false;
    }

    private static void setThis(ChatInfoFragment pThis) {
        mThis = pThis;
    }

    public static ChatInfoFragment getThis() {
        return mThis;
    }

    /**
     * Returns false until some instance has attached; after that it asks the last attached
     * instance.
     */
    public static boolean isActive() {
        if (mThis == null) {
            return false;
        }
        return mThis.isActiveView();
    }
}
