/*
 * Shows a pager of media previews with a thumbnail strip, a caption box and edit icons, then sends
 * the previews to one destination. setInitValues must run before onCreateView, because the request
 * code, recipients and picker flags decide which icons show and where send routes each preview.
 * mImagePreviewList and mCurrentPosition are shared by the pager adapter, the strip adapter, the
 * icon logic and send, so every removal or page change must also refresh both adapters. send
 * checks each preview's size and duration and then hands it to one of four paths: a custom-picture
 * listener, status upload, a contact-picker copy list, or the chat screen.
 */
package com.ixrofen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.brivera.android.MOCA_STATUS_CODE;
import com.ixrofen.apputils.AppUtils;
import com.ixrofen.apputils.BitmapLoadingProcess;
import com.ixrofen.apputils.BitmapUtils;
import com.ixrofen.apputils.ChatUtils;
import com.ixrofen.apputils.CustomViewPager;
import com.ixrofen.apputils.FileUtils;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.mystatus.MyStatusManager;
import com.ixrofen.theme.CustomTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own page-change listener and as the click handler for every header and footer icon,
 * dispatching by view id in one onClick. A static reference, set in onAttach, lets other screens
 * reach the live instance.
 */
public class ImagePreviewViewPagerFragment extends SuperFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = "ImagePreviewViewPagerFragment";

    /**
     * Created once in refreshViewPager and reused, so notifyDataSetChanged calls from delete and
     * back handling reach the adapter the pager holds.
     */
    private ViewPagerAdapter mViewPagerAdapter;

    /**
     * Index of the page shown in the pager. It drives the strip highlight, icon visibility,
     * caption saving and send, and is moved by onPageSelected and by the edited-preview scan in
     * initializeView.
     */
    private int mCurrentPosition = 0;

    /**
     * Replaced in onCreateView by the list from AppDataManager. The pager's count is read live
     * from this list, so removing an item only changes the pages after notifyDataSetChanged.
     */
    private List<AppCommon.ImagePreview> mImagePreviewList = new ArrayList<>();
    private RecyclerView mRvImagePreview;

    private RelativeLayout mRlScribblePadHolder, mRlRoot;
    private ImageView mIvCrop;
    private ImageView mIvScribbleText, mIvUndo, mIvDelete;
    private ImageView mIvScribble, mIvAttach, mIvEmojis;
    public CustomViewPager mViewPager;
    private ImageView mIvProfileImage;
    private TextView mTvProfileChar;
    /**
     * Stays true until setInitValues recomputes it from the request code. Without that call, the
     * attach icon opens the status file picker.
     */
    private boolean mIsMyStatus = true;
    private String mWhom;
    /**
     * Comma-separated entries that send looks up as contacts when it has to open a blast chat
     * itself.
     */
    private String mBlastContacts;
    private ActivityLifeCycleObserver mObserver;
    private ImageView mIvSend;
    private ImagePreviewAdapter mImagePreviewAdapter;
    private EditText mEtCaptionMsg;
    /**
     * Applied as an input filter only outside my-status mode, so status captions have no length
     * cap here.
     */
    private static final int MEDIA_CAPTION_LENGTH = 256;
    /**
     * Stays -1 until setInitValues runs. With -1, neither isMyStatus nor isCustomPic is true, and
     * showCaption takes its non-zero branch.
     */
    private int mRequestCode = -1;
    private TextView mTvFileInfo;
    private boolean mIsContactPicker = false;
    private boolean mIsMyStatusSelected = false;
    /**
     * Static, so it must be set through setCustomPicListener before a custom-picture send, where
     * send calls it directly.
     */
    private static ProfileFullImageFragment.OnCustomPicListener mListener;
    /**
     * Set in onAttach; isActive and getThis read it.
     */
    private static ImagePreviewViewPagerFragment mThis;
    /**
     * Passed to FileUtils.generateCopyChatFiles. It becomes false once a contact-picker send
     * builds entries for at least one recipient.
     */
    private boolean doNotCopy = true;

    /**
     * The fragment type lets the host activity tell this screen apart when switching fragments.
     */
    public ImagePreviewViewPagerFragment() {
        mFragmentType = AppCommon.FragmentType.ImagePreview;
    }

    /**
     * Only a HashMap is read; any other value leaves the fields unchanged. Every entry is a
     * String. "requestcode" must parse as an int, otherwise Integer.parseInt throws
     * NumberFormatException, null included. A missing "ispicker" or "ismystatusselected" parses as
     * false.
     */
    public void setInitValues(Object values) {
        if (values instanceof HashMap) {
            HashMap<String, ?> map = (HashMap<String, ?>) values;
            mRequestCode = Integer.parseInt((String) map.get("requestcode"));
            mWhom = (String) map.get("whom");
            mBlastContacts = (String) map.get("blastcontacts");
            mIsContactPicker = Boolean.parseBoolean((String) map.get("ispicker"));
            mIsMyStatusSelected = Boolean.parseBoolean((String) map.get("ismystatusselected"));
            // Cached so the attach click does not recompute it; the other checks still call
            // isMyStatus directly.
            mIsMyStatus = isMyStatus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. The action bar is hidden while the preview is
        // on screen.
        View view = inflater.inflate(R.layout.image_preview_view_pager_fragment, null, false);
        MainActivity.getThis().setActionBarVisible(false);
        // Loaded before initializeView because the pager count, the strip data and the
        // edited-preview scan all read this list.
        mImagePreviewList = AppDataManager.getInstance().getImagePreviewList();
        initializeView(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setThis(this);
    }

    /**
     * Binds the views and sets icon visibility for the current mode. It returns to the preview
     * that was being edited and sets whether Enter sends the caption.
     */
    private void initializeView(View view) {
        mViewPager = view.findViewById(R.id.ipvpfVpPager);
        // The adapter is attached before the page-change listener, so setting it does not trigger
        // onPageSelected.
        refreshViewPager();
        mViewPager.setStatusFragment(true);

        mViewPager.addOnPageChangeListener(this);

        mRvImagePreview = view.findViewById(R.id.ipvpfRvSlidesPreview);
        mIvAttach = view.findViewById(R.id.ipvpfIvFileAttachment);
        // Attach is hidden for custom pictures and in contact-picker mode.
        mIvAttach.setVisibility(showAttach() ? View.VISIBLE : View.GONE);
        RelativeLayout rlHeader = view.findViewById(R.id.ipvpfRlHeader);
        RelativeLayout rlFooter = view.findViewById(R.id.ipvpfRlFooter);

        mTvFileInfo = view.findViewById(R.id.ipvpfTvFileInfo);
        mEtCaptionMsg = view.findViewById(R.id.ipvpfEtCaptionMsg);
        if (!isMyStatus()) {
            mEtCaptionMsg.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MEDIA_CAPTION_LENGTH)});
        }
        // INVISIBLE rather than GONE keeps the footer layout in place when the caption is hidden.
        mEtCaptionMsg.setVisibility(showCaption() ? View.VISIBLE : View.INVISIBLE);
        mEtCaptionMsg.setHint("Add Caption..");
        mIvSend = view.findViewById(R.id.ipvpfIvSend);
        ImageView ivBack = view.findViewById(R.id.ipvpfIvBack);
        mIvProfileImage = view.findViewById(R.id.ipvpfIvProfileImage);
        mTvProfileChar = view.findViewById(R.id.ipvpfTvProfileChar);
        mIvUndo = view.findViewById(R.id.ipvpfIvUndo);
        mIvDelete = view.findViewById(R.id.ipvpfIvDelete);
        mIvCrop = view.findViewById(R.id.ipvpfIvCrop);
        mIvEmojis = view.findViewById(R.id.ipvpfIvEmojis);
        mIvScribbleText = view.findViewById(R.id.ipvpfIvScribbleText);
        mIvScribble = view.findViewById(R.id.ipvpfIvScribble);
        mIvScribble.setClipToOutline(true);

        // This may hide the strip or leave the screen when fewer than two previews exist, in which
        // case no strip adapter is created.
        setRecyclerData();

        mIvAttach.setOnClickListener(this);
        mIvSend.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        mIvUndo.setOnClickListener(this);
        mIvDelete.setOnClickListener(this);
        mIvCrop.setOnClickListener(this);
        mIvEmojis.setOnClickListener(this);
        mIvScribbleText.setOnClickListener(this);
        mIvScribble.setOnClickListener(this);
        mIvProfileImage.setClipToOutline(true);
        // An alpha of 88 out of 255 leaves the footer background about a third opaque, so the
        // image stays visible behind it.
        rlFooter.getBackground().setAlpha(88);

        // The avatar is hidden for custom pictures, shows the user's own picture in status mode,
        // and otherwise shows the recipient.
        if (isCustomPic()) {
            mIvProfileImage.setVisibility(View.GONE);
            mTvProfileChar.setVisibility(View.GONE);
        } else if (isMyStatus()) {
            MyStatusManager.setSelfProfileImage(mIvProfileImage, mTvProfileChar);
        } else {
            if (TextUtils.isEmpty(mWhom)) {
                mIvProfileImage.setVisibility(View.GONE);
            } else {
                if (mIsContactPicker) {
                    // In picker mode, mWhom holds comma-separated entries whose first character
                    // marks the kind: 'c' is a contact and any other character a group. The rest
                    // of the entry is the number. For "c5551", contact 5551 is loaded. For
                    // "c5551,c5552" there are two entries, so the avatar is hidden.
                    List<String> others = new ArrayList<>(Arrays.asList(mWhom.split(",")));
                    if (others.size() == 1) {
                        for (String other : others) {
                            boolean isGroup = other.charAt(0) != 'c';
                            other = other.substring(1);

                            // A group entry is mapped through getSpGroupPhoneNo before the contact
                            // lookup.
                            if (isGroup) other = AppDataManager.getSpGroupPhoneNo(other);
                            loadImageView(other);
                        }
                    } else mIvProfileImage.setVisibility(View.GONE);

                } else {
                    loadImageView(mWhom);
                }
            }
        }

        // Undo is hidden again later by showHideIcons; it never becomes visible in this class.
        mIvUndo.setVisibility(View.GONE);

        // Only the first preview flagged isEdited is used. Scribble and crop set that flag before
        // opening their editor. The pager and strip jump there without animation, and the flag is
        // cleared so the next return does not jump again.
        for (int i = 0; i < mImagePreviewList.size(); ++i) {
            AppCommon.ImagePreview preview = mImagePreviewList.get(i);
            if (preview.isEdited) {
                mViewPager.setCurrentItem(i, false);
                mCurrentPosition = i;
                mRvImagePreview.scrollToPosition(mCurrentPosition);
                preview.isEdited = false;
                break;
            }
        }

        // The adapter may still be null if setRecyclerData returned early.
        if (mImagePreviewAdapter != null) mImagePreviewAdapter.notifyDataSetChanged();
        showHideIcons();
        changeIconBgColor();

        // With the enter-is-send setting, both the IME send action and a hardware Enter trigger a
        // click on the send icon. Sending then follows the same path as a tap.
        AppCommon.Settings settings = SettingsDataManager.getInstance().getSettings();
        if (settings != null && settings.chatsAndCalls.enterIsSend) {
            mEtCaptionMsg.setSingleLine();
            mEtCaptionMsg.setImeOptions(EditorInfo.IME_ACTION_SEND);
            mEtCaptionMsg.setImeActionLabel(Lang.getText("", "Send"), KeyEvent.KEYCODE_ENTER);

            mEtCaptionMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        mIvSend.performClick();
                        return true;
                    }
                    return false;
                }
            });
            mEtCaptionMsg.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled, so one Enter press sends once rather than again
                    // on key up.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                mIvSend.performClick();
                                return true;
                        }
                    }
                    return false;
                }
            });
        } else mEtCaptionMsg.setSingleLine(false);
    }

    /**
     * The activity's support fragment manager is used, not this fragment's child manager. The
     * adapter is built only on the first call.
     */
    private void refreshViewPager() {
        if (mViewPagerAdapter == null) {
            mViewPagerAdapter = new ViewPagerAdapter(MainActivity.getThis().getSupportFragmentManager());
        }
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    /**
     * An unknown contact leaves the avatar views as they were. A stored path that fails
     * isValidImage is replaced with null, so the loader gets only the display character and the
     * profile_icon resource.
     */
    private void loadImageView(String other) {
        AppCommon.MyContact contact = AppDataManager.getInstance().getMyContact(other);
        if (contact != null) {
            BitmapLoadingProcess.BitmapInfo info = new BitmapLoadingProcess.BitmapInfo("preview", 0, R.drawable.profile_icon);
            String path = contact.downloadedPath;
            if (!BitmapUtils.isValidImage(path)) path = null;
            info.setDownloadPathOrUri(path, null);
            info.setDisplayChar(AppCommon.getCharForCustomPic(contact.displayName));

            mTvProfileChar.setTextSize(20);

            MainActivity.mBmLoader.loadBitmap(mIvProfileImage, mTvProfileChar, info);
        }
    }

    /**
     * False for custom pictures and in contact-picker mode.
     */
    private boolean showAttach() {
        if (isCustomPic()) return false;
        return !mIsContactPicker;
    }

    /**
     * Request codes 1105 and 1109 both count as my-status mode.
     */
    private boolean isMyStatus() {
        return mRequestCode == 1105 || mRequestCode == 1109;
    }

    /**
     * With ENABLE_NEW_EXCHANGE_FT_MSG_TX, the caption shows unless this is a custom picture.
     * Otherwise, request code 0 shows it only when my status is selected and mWhom is empty. For
     * example, code 0, status selected and mWhom "c1" hides it. Any other code shows it only in
     * my-status mode.
     */
    private boolean showCaption() {
        if (AppConfig.ENABLE_NEW_EXCHANGE_FT_MSG_TX)
            return !isCustomPic();
        return mRequestCode == 0 ?
                mIsMyStatusSelected ? TextUtils.isEmpty(mWhom) : false
                : isMyStatus();
    }

    /**
     * Request codes 1106 and 1107 both mean a single custom picture is being chosen.
     */
    private boolean isCustomPic() {
        return mRequestCode == 1107 || mRequestCode == 1106;
    }

    /**
     * The send background is black on the white theme and the app icon colour otherwise. The cast
     * requires the send icon's background to be a GradientDrawable. All other icons are tinted
     * white.
     */
    private void changeIconBgColor() {
        int clrWhite = AppUtils.getResourceColor(R.color.white);
        int bgColor = CustomTheme.isWhiteTheme() ? AppUtils.getResourceColor(R.color.black)
                : MainActivity.getColorAppIcon(false);
        GradientDrawable gd = (GradientDrawable) mIvSend.getBackground();
        gd.setColor(bgColor);

        mIvEmojis.setColorFilter(clrWhite);
        mIvCrop.setColorFilter(clrWhite);
        mIvUndo.setColorFilter(clrWhite);
        mIvDelete.setColorFilter(clrWhite);
        mIvScribbleText.setColorFilter(clrWhite);
        mIvScribble.setColorFilter(clrWhite);
        mIvAttach.setColorFilter(clrWhite);
        mIvSend.setColorFilter(clrWhite, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Runs at setup and on every page change. Delete shows only with more than one preview, so the
     * last one cannot be removed with the button. Undo, emojis, scribble text and file info always
     * stay hidden here.
     */
    private void showHideIcons() {
        AppCommon.ImagePreview imagePreview = getPagerCurrentImagePreview();
        mIvUndo.setVisibility(View.GONE);
        mIvDelete.setVisibility(mImagePreviewList.size() > 1 ? View.VISIBLE : View.GONE);
        mIvCrop.setVisibility(showCrop(imagePreview) ? View.VISIBLE : View.GONE);
        mIvEmojis.setVisibility(View.GONE);
        mIvScribbleText.setVisibility(View.GONE);
        mIvScribble.setVisibility(showImageScribble(imagePreview) ? View.VISIBLE : View.GONE);
        // The scribble icon is highlighted while the current preview is flagged as edited.
        setScribbleBgColor(imagePreview != null && imagePreview.isEdited);
        mTvFileInfo.setVisibility(View.GONE);
        // The stored caption is shown through Html.fromHtml. An empty caption clears the field and
        // restores the hint.
        if (imagePreview != null && !TextUtils.isEmpty(imagePreview.caption)) {
            mEtCaptionMsg.setText(Html.fromHtml(imagePreview.caption));
        } else {
            mEtCaptionMsg.setHint("Add caption...");
            mEtCaptionMsg.setText("");
        }
    }

    /**
     * Only image previews can be scribbled on, and never in custom-picture mode.
     */
    private boolean showImageScribble(AppCommon.ImagePreview imagePreview) {
        if (imagePreview == null || imagePreview.type != AppCommon.ChatType.FtImage) return false;
        return !isCustomPic();
    }

    /**
     * Only images can be cropped, and GIFs are excluded. The suffix check is case-sensitive, so a
     * ".GIF" payload still shows crop.
     */
    private boolean showCrop(AppCommon.ImagePreview imagePreview) {
        if (imagePreview == null || imagePreview.type != AppCommon.ChatType.FtImage) return false;
        return !imagePreview.payload.endsWith(".gif");
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Moves the strip to the new page and rebinds it, so the red highlight follows. showHideIcons
     * then loads the new page's caption into the field.
     */
    @Override
    public void onPageSelected(int i) {
        mCurrentPosition = i;
        mRvImagePreview.scrollToPosition(mCurrentPosition);
        mImagePreviewAdapter.notifyDataSetChanged();
        showHideIcons();
    }

    /**
     * Runs on every scroll state change, including the start of a drag while mCurrentPosition
     * still points at the page being left. That saves the typed caption onto that page before
     * onPageSelected loads the next one.
     */
    @Override
    public void onPageScrollStateChanged(int i) {
        AppCommon.ImagePreview imagePreview = getPagerCurrentImagePreview();
        if (imagePreview == null) return;
        imagePreview.caption = mEtCaptionMsg.getText().toString();
    }

    /**
     * Static, because send reaches the listener without an instance reference.
     */
    public static void setCustomPicListener(ProfileFullImageFragment.OnCustomPicListener listener) {
        mListener = listener;
    }

    /**
     * Feeds the horizontal thumbnail strip. The item count comes from its own copy of the list,
     * but binding reads mImagePreviewList and _bitmapInfos by position. setData must therefore run
     * after every list change to keep the three aligned.
     */
    private class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.MyViewHolder> {
        private final List<AppCommon.ImagePreview> _previewList = new ArrayList<>();
        private final List<BitmapLoadingProcess.BitmapInfo> _bitmapInfos = new ArrayList<>();
        /**
         * Pixel size from the dimension resource, used for both the width and height of every
         * thumbnail bitmap.
         */
        private final float PIC_SIZE;

        public ImagePreviewAdapter(Context context) {
            PIC_SIZE = context.getResources().getDimension(R.dimen.buddy_profile_icon_size);
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_preview_list_item, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The current item gets 5 px of padding over a red background, which shows as a red
            // frame. Other items have no padding and a transparent background.
            if (mCurrentPosition == position) {
                holder.ivSlide.setPaddingRelative(5, 5, 5, 5);
                holder.rlImageHolder.setBackgroundColor(Color.RED);
            } else {
                holder.ivSlide.setPaddingRelative(0, 0, 0, 0);
                holder.rlImageHolder.setBackgroundColor(Color.TRANSPARENT);
            }
            AppCommon.ImagePreview file = mImagePreviewList.get(position);
            holder.ivTypeIcon.setVisibility(file.type == AppCommon.ChatType.FtVideo ? View.VISIBLE : View.GONE);

            MainActivity.mBmLoader.loadBitmap(holder.ivSlide, null, _bitmapInfos.get(position));

            // Before switching pages, the caption is saved on the page being left.
            // getAdapterPosition gives the holder's current index rather than the bound one.
            // notifyDataSetChanged redraws the highlight even when the tapped item is already
            // current and the pager fires no selection.
            holder.ivSlide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppCommon.ImagePreview imagePreview = getPagerCurrentImagePreview();
                    if (imagePreview != null)
                        imagePreview.caption = mEtCaptionMsg.getText().toString();
                    mViewPager.setCurrentItem(holder.getAdapterPosition(), false);
                    notifyDataSetChanged();
                }
            });
            holder.ivSlide.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            // The delete icon is hidden in the holder constructor, so this listener only acts if
            // the icon is shown elsewhere.
            holder.ivDelete.setOnClickListener(new OnCustomClickListener(position, holder));
        }

        @Override
        public int getItemCount() {
            return _previewList.size();
        }

        /**
         * Rebuilds the preview and bitmap-info lists in parallel, so index i in each refers to the
         * same preview. Each info is keyed by the index string, for example "0" or "1", and loads
         * the full payload rather than a thumbnail, with filepicker_image_icon as the default. A
         * null list leaves the strip empty.
         */
        public void setData(List<AppCommon.ImagePreview> showList) {
            _previewList.clear();
            _bitmapInfos.clear();
            if (showList != null) {
                for (int i = 0; i < showList.size(); ++i) {
                    _previewList.add(showList.get(i));

                    BitmapLoadingProcess.BitmapInfo bitmapInfo = new BitmapLoadingProcess.BitmapInfo("" + i, i, -1);
                    bitmapInfo.setSize(PIC_SIZE, PIC_SIZE);
                    bitmapInfo.setDownloadPathOrUri(showList.get(i).payload, null);
                    bitmapInfo.setLoadThumb(false);
                    bitmapInfo.setDefaultResId(R.drawable.filepicker_image_icon);

                    _bitmapInfos.add(bitmapInfo);
                }
            }
        }

        /**
         * Holds one strip cell. The type icon is tinted white and is shown only for videos when
         * the cell is bound.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivSlide;
            private final RelativeLayout rlImageHolder;
            private final ImageView ivDelete;
            private final ImageView ivTypeIcon;

            public MyViewHolder(View v) {
                super(v);
                rlImageHolder = v.findViewById(R.id.ipliRlImageHolder);
                ivSlide = v.findViewById(R.id.ipliIvSlide);
                ivDelete = v.findViewById(R.id.ipliIvDelete);
                ivDelete.setVisibility(View.GONE);
                ivTypeIcon = v.findViewById(R.id.ipliIvTypeIcon);
                ivTypeIcon.setColorFilter(Color.WHITE);
            }
        }
    }

    /**
     * Each page is a new ImagePreviewFragment given only its position, so the page reads its own
     * preview by index. Only the visible page is resumed.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            // Read live, so the page count follows removals once notifyDataSetChanged is called.
            return mImagePreviewList.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ImagePreviewFragment();
            Bundle args = new Bundle();
            args.putInt("ITEM_POSITION", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged.
            // After a removal, pages then rebind to the shifted indices instead of showing stale
            // previews.
            return POSITION_NONE;
        }
    }

    /**
     * With fewer than two previews and a visible strip, the strip is hidden and nothing else
     * happens. With zero previews and the strip already hidden, the screen is closed through back.
     * For example, deleting down to one preview hides the strip. With one preview and a hidden
     * strip, the code continues and fills the adapter.
     */
    private void setRecyclerData() {
        if (mImagePreviewList.size() < 2) {
            if (mRvImagePreview.getVisibility() == View.VISIBLE) {
                mRvImagePreview.setVisibility(View.GONE);
                return;
            } else if (mImagePreviewList.size() == 0) {
                MainActivity.getThis().onBackPressed();
                return;
            }
        }

        // The adapter is created once. The layout manager and item animator are replaced on each
        // call.
        if (mImagePreviewAdapter == null) {
            mImagePreviewAdapter = new ImagePreviewAdapter(getActivity());
            mRvImagePreview.setAdapter(mImagePreviewAdapter);
        }
        mImagePreviewAdapter.setData(mImagePreviewList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                MainActivity.getThis(), LinearLayoutManager.HORIZONTAL, false);
        mRvImagePreview.setLayoutManager(linearLayoutManager);
        mRvImagePreview.setItemAnimator(new DefaultItemAnimator());
        mRvImagePreview.setAdapter(mImagePreviewAdapter);
    }

    /**
     * Keeps the position captured when the cell was bound. The view-id check means it acts only
     * for a view with id ipvpfIvDelete.
     */
    private class OnCustomClickListener implements View.OnClickListener {
        private final int pos;

        private OnCustomClickListener(int pos, ImagePreviewAdapter.MyViewHolder holder) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ipvpfIvDelete:
                    // The captured position may be stale after earlier removals, so it is checked
                    // against the current size before the item is removed.
                    if (mImagePreviewList.size() == 0 || pos >= mImagePreviewList.size()) return;
                    AppCommon.ImagePreview file = mImagePreviewList.get(pos);
                    mImagePreviewList.remove(file);
                    setRecyclerData();
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ipvpfIvBack: {
                MainActivity.getThis().onBackPressed();
                break;
            }
            // The edited flag lets initializeView return to this page after the scribble screen.
            // The caption is saved first because this view is rebuilt on return. The preview
            // object itself is passed to the scribble fragment.
            case R.id.ipvpfIvScribble: {
                AppCommon.ImagePreview imagePreview = mImagePreviewList.get(mCurrentPosition);
                imagePreview.isEdited = true;
                imagePreview.caption = mEtCaptionMsg.getText().toString();
                setScribbleBgColor(imagePreview.isEdited);
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.ImageScribble, imagePreview);
                break;
            }
            case R.id.ipvpfIvDelete: {
                // The preview at the current page is removed and its thumbnail file deleted. The
                // pager and the visible page are refreshed only when AppDataManager also reports a
                // removal. The strip is rebuilt either way.
                AppCommon.ImagePreview preview = mImagePreviewList.remove(mCurrentPosition);
                FileUtils.deleteFile(preview.thumbnail);
                if (AppDataManager.getInstance().removeImagePreview(preview)) {
                    // This calls this class's static isActive; when true, the visible preview page
                    // reloads its view.
                    if (isActive())
                        ImagePreviewFragment.getThis().updateView();
                    mViewPagerAdapter.notifyDataSetChanged();
                }
                setRecyclerData();
                break;
            }
            case R.id.ipvpfIvCrop: {
                AppCommon.ImagePreview preview = mImagePreviewList.get(mCurrentPosition);
                if (preview == null || TextUtils.isEmpty(preview.payload)) return;
                // As with scribble, the preview is marked edited and its caption saved. The crop
                // screen gets the same keys setInitValues reads, plus srcuri and desturi. The
                // destination comes from FileUtils.getDestPath for an image.
                preview.isEdited = true;
                preview.caption = mEtCaptionMsg.getText().toString();
                Uri resultUri = Uri.fromFile(new File(FileUtils.getDestPath(AppCommon.ChatType.FtImage, preview.payload)));
                Uri sourceUri = Uri.fromFile(new File(preview.payload));
                HashMap<String, String> map = new HashMap<>();
                map.put("requestcode", String.valueOf(mRequestCode));
                map.put("whom", mWhom);
                map.put("ispicker", String.valueOf(mIsContactPicker));
                map.put("ismystatusselected", String.valueOf(mIsMyStatusSelected));
                map.put("srcuri", String.valueOf(Uri.fromFile(new File(preview.payload))));
                map.put("desturi", String.valueOf(resultUri));
                MainActivity.getThis().switchFragment(AppCommon.FragmentType.MyStatusCrop, map);
                break;
            }
            case R.id.ipvpfIvSend: {
                send();
                break;
            }
            case R.id.ipvpfIvFileAttachment: {
                // In status mode, the caption is saved and the status file picker popup opens.
                // Otherwise a system chooser for multiple local images and videos starts from the
                // activity with request code 1101, so the result goes to MainActivity.
                if (mIsMyStatus) {
                    AppCommon.ImagePreview imagePreview = mImagePreviewList.get(mCurrentPosition);
                    imagePreview.caption = mEtCaptionMsg.getText().toString();
                    MyStatusManager.showMyStatusPickFilePopup(true);
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*, video/*");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    String[] mimeTypes = {"image/*", "video/*"};
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    MainActivity.getThis().startActivityForResult(Intent.createChooser(intent, Lang.getText("", "Select file")), 1101);
                }
                break;
            }
        }
    }

    /**
     * First stores the typed caption on the current preview. With no current preview, because the
     * list is empty or the index is out of range, it returns before anything is sent.
     */
    private void send() {
        if (mCurrentPosition != -1) {
            String caption = mEtCaptionMsg.getText().toString();
            AppCommon.ImagePreview imagePreview = getPagerCurrentImagePreview();
            if (imagePreview == null) return;
            imagePreview.caption = caption;
        }
        List<AppCommon.CopyFtFile> copyFileList = new ArrayList<>();
        // Stays true unless a preview takes the plain chat path. In that case the screen is not
        // closed here.
        boolean isBeingFinished = true;
        // number of statuses that failed to upload
        int copyRequestCode = 0;
        // Set when previews went straight through the chat view for "blastmsg". That branch ends
        // send early after the loop.
        boolean blastSent = false;
        for (int i = 0; i < mImagePreviewList.size(); ++i) {
            AppCommon.ImagePreview preview = mImagePreviewList.get(i);
            // A video playing on the current page is stopped before the files are processed.
            if (ImagePreviewFragment.getThis() != null && ImagePreviewFragment.getThis().isMediaPlaying()) {
                ImagePreviewFragment.getThis().stopVideo();
            }
            // Each rejected preview shows a toast and is skipped; the remaining previews are still
            // processed. The toast is tied to no screen, as an earlier preview may have opened the
            // chat.
            if (TextUtils.isEmpty(preview.payload)) continue;
            // File.length returns 0 for a missing file as well as an empty one, so a missing
            // payload is rejected as too small.
            long fileLength = new File(preview.payload).length();
            if (fileLength == 0) {
                ToastMgr.add(Lang.getText("", "File size is lower than limits"), -1);
                continue;
            }
            if (fileLength > ChatUtils.MAX_FT_SIZE) {
                ToastMgr.add(Lang.getText("", "File size is higher than limits"), -1);
                continue;
            }
            if (preview.type == AppCommon.ChatType.FtVideo) {
                long duration = FileUtils.getFileDurationMillis(preview.payload);
                // A video with zero or unreadable duration is always rejected. Over 31000 ms is
                // rejected only in status mode: 30.5 s passes and 31.2 s is skipped.
                if (duration <= 0) {
                    ToastMgr.add(Lang.getText("", "Video duration is lower than limits"), -1);
                    continue;
                }
                if (mIsMyStatus && duration > 31000L) {
                    ToastMgr.add(Lang.getText("", "Video duration is higher than limits"), -1);
                    continue;
                }
            }

            // A custom picture takes only the first preview that passes the checks. The shared list
            // is cleared and it goes to the static listener, which closes the preview, so
            // setCustomPicListener must have been called first.
            if (isCustomPic()) {
                AppDataManager.getInstance().clearImagePreviewList();
                mListener.onCustomPic(preview);
                return;
            }

            // For a picker send with request code 0, the preview is first uploaded as a status if
            // that was selected, and a failed upload is counted. Then one copy entry is built per
            // recipient in mWhom. For "c1,g2", two entries are added, the second with isGroup
            // true. Both carry the full recipient list.
            if (mRequestCode == 0 && mIsContactPicker) {
                if (mIsMyStatusSelected) {
                    if (MyStatusManager.updateToServer(true, new AppCommon.MyStatus(preview))
                            != MOCA_STATUS_CODE.MOCA_STATUS_OK) copyRequestCode++;
                }
                if (!TextUtils.isEmpty(mWhom)) {
                    List<String> others = new ArrayList<>(Arrays.asList(mWhom.split(",")));
                    for (String other : others) {
                        boolean isGroup = other.charAt(0) != 'c';
                        other = other.substring(1);

                        AppCommon.CopyFtFile copyFtFile = new AppCommon.CopyFtFile();
                        copyFtFile.srcPath = preview.payload;
                        copyFtFile.destPath = FileUtils.getDestPath(AppCommon.ChatType.FtImage, preview.payload);
                        copyFtFile.type = preview.type;
                        copyFtFile.isGroup = isGroup;
                        copyFtFile.toPhoneNumber = other;
                        copyFtFile.directSend = true;
                        copyFtFile.msg = preview.payload;
                        copyFtFile.caption = preview.caption;
                        copyFtFile.isContactPicker = true;
                        copyFtFile.phoneNumbers = others;
                        copyFtFile.isMyStatusSelected = mIsMyStatusSelected;
                        copyFileList.add(copyFtFile);
                    }
                    doNotCopy = false;
                }
            } else if (mIsMyStatus) {
                // In status mode, every preview is uploaded. A result other than MOCA_STATUS_OK
                // adds one to the failure count.
                if (MyStatusManager.updateToServer(true, new AppCommon.MyStatus(preview), false) != MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                    copyRequestCode++;
                }
            } else {
                // For "blastmsg", each preview goes straight to the chat view when one exists. The
                // third argument is true only at the list's final index. continue keeps these
                // previews out of the copy list.
                if (!TextUtils.isEmpty(mWhom) && mWhom.equals("blastmsg")) {
                    if (ChatViewRecyclerViewFragment.getThis() != null)
                        ChatViewRecyclerViewFragment.getThis().sendFt(preview.type, preview.payload, (mImagePreviewList.size() - 1 == i));
                    blastSent = true;
                    continue;
                }
                // When no chat view is active, a chat is opened first. With blast contacts, each
                // entry is looked up as a group number first and then as a plain number. Otherwise
                // a single chat with mWhom is opened.
                if (!ChatViewRecyclerViewFragment.isActive()) {
                    if (!TextUtils.isEmpty(mBlastContacts)) {
                        String[] split = mBlastContacts.split(",");
                        List<AppCommon.MyContact> blastContacts = new ArrayList<>();
                        if (split.length > 0) {
                            for (String s : split) {
                                AppCommon.MyContact myContact = AppDataManager.getInstance().getMyContact(AppDataManager.getSpGroupPhoneNo(s));
                                if (myContact == null) {
                                    myContact = AppDataManager.getInstance().getMyContact(s);
                                }
                                blastContacts.add(myContact);
                            }
                        }
                        MainActivity.getThis().doMcChatBlast(mWhom, blastContacts);
                    } else {
                        MainActivity.getThis().doMcChat(mWhom);

                        // A DocShare preview in a single chat is sent right away with the field's
                        // current caption. Both lists are cleared, so no later preview in the loop
                        // is sent.
                        if (preview.type == AppCommon.ChatType.DocShare) {
                            ChatViewRecyclerViewFragment.getThis().sendFt(preview.type, preview.payload, true, mEtCaptionMsg.getText().toString());
                            mImagePreviewList.clear();
                            AppDataManager.getInstance().clearImagePreviewList();
                            return;
                        }
                    }
                }
                // For the chat path, images are marked as already copied, with the destination
                // equal to the source. Other types get the literal destination "getpath". isLast
                // is true only for the entry built at the final index of the list.
                AppCommon.CopyFtFile copyFtFile = new AppCommon.CopyFtFile();
                copyFtFile.srcPath = preview.payload;
                if (preview.type == AppCommon.ChatType.FtImage) {
                    copyFtFile.isCopied = true;
                    copyFtFile.destPath = preview.payload;
                } else {
                    copyFtFile.destPath = "getpath";
                }
                copyFtFile.caption = preview.caption;
                copyFtFile.type = preview.type;
                copyFtFile.isLast = i == mImagePreviewList.size() - 1;
                copyFileList.add(copyFtFile);
                isBeingFinished = false;
            }

        }

        // After a direct blast, any status failures are reported, the local list is cleared and
        // the Chats screen opens.
        if (blastSent) {
            if (copyRequestCode > 0) {
                ToastMgr.add((copyRequestCode == 1 ? copyRequestCode + " status" : copyRequestCode + " statuses")
                        + " failed to upload, Try again later...", -1);
            }
            mImagePreviewList.clear();

            MainActivity.getThis().switchFragment(AppCommon.FragmentType.Chats);
            return;
        }
        if (copyFileList.size() != 0) {
            // The copy list is handed to FileUtils with the current doNotCopy value.
            FileUtils.generateCopyChatFiles(copyFileList, doNotCopy);
        }
        // The message uses the singular form for exactly one failure: 1 gives "1 status failed…"
        // and 3 gives "3 statuses failed…".
        if (copyRequestCode > 0) {
            ToastMgr.add((copyRequestCode == 1 ? copyRequestCode + " status" : copyRequestCode + " statuses")
                    + " failed to upload, Try again later...", -1);
        }
        mImagePreviewList.clear();
        AppDataManager.getInstance().clearImagePreviewList();

        // The screen closes through back only when no preview took the chat path, because that
        // path switches screens itself.
        if (isBeingFinished) MainActivity.getThis().onBackPressed();
    }

    /**
     * Returns null for an empty list or an index past the end, which can happen right after a
     * removal before the position is updated.
     */
    public AppCommon.ImagePreview getPagerCurrentImagePreview() {
        if (mImagePreviewList.size() == 0 || mCurrentPosition >= mImagePreviewList.size()) return null;
        return mImagePreviewList.get(mCurrentPosition);
    }

    /**
     * An edited preview shows a white circle with a black icon; otherwise the background is
     * transparent and the icon white. The scribble background must be a GradientDrawable.
     */
    private void setScribbleBgColor(boolean isEdited) {
        GradientDrawable gd = (GradientDrawable) mIvScribble.getBackground();
        gd.setColor(isEdited ? Color.WHITE : Color.TRANSPARENT);
        mIvScribble.setColorFilter(isEdited ? Color.BLACK : Color.WHITE);
    }

    /**
     * Deletes each preview's thumbnail file, clears both lists, and refreshes the pager so its
     * pages are dropped. Scribble drawables are cleared too. Returning false leaves the rest of
     * back handling to the caller.
     */
    public boolean onBackPressed() {
        //clear up scribbles
        if(mImagePreviewList.size() != 0) {
            for (AppCommon.ImagePreview preview : mImagePreviewList) {
                FileUtils.deleteFile(preview.thumbnail);
            }
        }
        mImagePreviewList.clear();
        AppDataManager.getInstance().clearImagePreviewList();
        mViewPagerAdapter.notifyDataSetChanged();
        ScribblePad.mDrawableContainer.clear();
        return false;
    }

    public static ImagePreviewViewPagerFragment getThis() {
        return mThis;
    }

    public static void setThis(ImagePreviewViewPagerFragment fragment) {
        mThis = fragment;
    }

    /**
     * True only while an instance is attached and its isActiveView reports true.
     */
    public static boolean isActive() {
        return (mThis != null && mThis.isActiveView());
    }
}
