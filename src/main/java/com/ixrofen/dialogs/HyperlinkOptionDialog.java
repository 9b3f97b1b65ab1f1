/*
 * Shows a list of links as radio-button rows; one row can be selected so the copy icon puts its
 * text on the clipboard, while tapping a row's text opens the link. setData fills the dialog's
 * mLinks and attaches a new adapter. The adapter reads that same list instead of its own
 * ArrayAdapter storage, so the dialog and adapter share mLinks and mSelectedPos. A tapped value is
 * handled by its form: an @-prefixed value opens a contact popup, and a web URL, global phone
 * number or email address becomes a view, dial or send-to intent.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixrofen.AppCommon.HtmlLink;
import com.ixrofen.AppCommon.MyContact;
import com.ixrofen.AppDataManager;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;
import com.ixrofen.theme.CustomTheme;

import java.util.ArrayList;
import java.util.List;

public class HyperlinkOptionDialog extends Dialog {
    private static final String TAG = "HyperlinkOptionDialog";
    private final Context mContext;
    private final ClipboardManager mClipboard;

    private final ListView mLvHyperLinks;
    private HyperlinkOptionAdapter mHyperlinkOptionAdapter = null;
    /**
     * Index into mLinks of the row whose radio button was last tapped; -1 means none, and the copy
     * icon then does nothing. setData resets it so an index from an older list is not reused.
     */
    private int mSelectedPos = -1;
    /**
     * getCount, getItem and getView read this list directly, so it must be filled before the
     * ListView lays out rows.
     */
    private final List<HtmlLink> mLinks = new ArrayList<>();

    public HyperlinkOptionDialog(Context context) {
        super(context);
        mContext = context;
        // Requested before setContentView, because a Dialog only accepts window features before
        // its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hyperlink_option_dialog);
        mClipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        TextView mTvDialogTitle = (TextView) findViewById(R.id.hodTvDialogTitle);
        ImageView mIvCopyText = (ImageView) findViewById(R.id.hodIvCopyText);
        mLvHyperLinks = (ListView) findViewById(R.id.hodLvHyperLinks);
        mTvDialogTitle.setText(Lang.getText("W246","Choose action"));
        mTvDialogTitle.setBackgroundColor(MainActivity.getColorAppDialogBg(false));
        mIvCopyText.setColorFilter(MainActivity.getColorAppDialogBg(true));
        mIvCopyText.setColorFilter(Color.WHITE);
        mIvCopyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedPos != -1) {
                    HtmlLink htmlLink = mLinks.get(mSelectedPos);
                    // The clip label is the app name plus "-clipboard". Concatenating with an
                    // empty string turns a null linkText into the text "null" instead of passing
                    // null as clip text.
                    ClipData clip = ClipData.newPlainText(MainActivity.getAppName() + "-clipboard", ""+htmlLink.linkText);
                    mClipboard.setPrimaryClip(clip);
                    ToastMgr.add(Lang.getText("W138","Copied link:%s",htmlLink.linkText),-1);
                }
            }
        });

    }

    /**
     * Clears mLinks and the selection, copies a non-empty argument, then builds a fresh adapter
     * and attaches it so the ListView rebinds every row. A null or empty argument leaves an empty
     * list.
     */
    public void setData(List<HtmlLink> mLinks) {
        this.mLinks.clear();
        mSelectedPos = -1;
        if (mLinks != null && mLinks.size()!=0){
            this.mLinks.addAll(mLinks);
        }
        mHyperlinkOptionAdapter = new HyperlinkOptionAdapter(mContext);
        // The adapter's setData clears and refills the same mLinks from the argument, so this
        // repeats the copy above instead of appending the items twice.
        mHyperlinkOptionAdapter.setData(mLinks);
        mLvHyperLinks.setAdapter(mHyperlinkOptionAdapter);
    }

    /**
     * Count and item lookups are overridden to read the outer mLinks, and selection state lives in
     * the outer mSelectedPos.
     */
    class HyperlinkOptionAdapter extends ArrayAdapter<HtmlLink> {
        private final Context context;

        HyperlinkOptionAdapter(Context context) {
            super(context, R.layout.hyperlink_option_list_item);
            this.context = context;
        }

        @Override
        public int getCount() {
            return mLinks.size();
        }

        @Override
        public HtmlLink getItem(int position) {
            return mLinks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        class ViewHolder {
            private RadioButton rbSelectionLink;
            private TextView tvSelectionLink;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder holder;
            // A row is inflated only when the ListView supplies no recycled view. Recycled rows
            // carry their ViewHolder in the tag, which avoids repeated findViewById lookups.
            if (v == null) {
                LayoutInflater vi = LayoutInflater.from(context);
                v = vi.inflate(R.layout.hyperlink_option_list_item, null);
                holder = new ViewHolder();
                holder.rbSelectionLink = (RadioButton) v.findViewById(R.id.holiRbSelectionLink);
                holder.tvSelectionLink = (TextView) v.findViewById(R.id.holitvSelectionLink);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            final HtmlLink link = mLinks.get(position);
            // Every field is rebound on each call, because a recycled row still holds the checked
            // state and text of its previous position.
            holder.rbSelectionLink.setChecked(mSelectedPos == position);
            holder.tvSelectionLink.setText(link.linkText);
            holder.tvSelectionLink.setTextColor(CustomTheme.isDarkTheme()?Color.BLACK:Color.GRAY);

            int iconColor = CustomTheme.isDarkTheme()?Color.BLACK:Color.GRAY;
            // SRC_IN tints the radio drawable with the same color as the text: black in the dark
            // theme, gray otherwise.
            holder.rbSelectionLink.getButtonDrawable().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            holder.rbSelectionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores this row's position and redraws all rows, so only the row equal to
                    // mSelectedPos shows as checked.
                    mHyperlinkOptionAdapter.setSelectedIndex(position);
                    mHyperlinkOptionAdapter.notifyDataSetChanged();
                }
            });

            holder.tvSelectionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String strLink = link.link;
                        // An @-prefixed value names a contact by number. The text after the @ is
                        // looked up, and a popup opens only if a contact is found. The method then
                        // returns without launching an intent, whether or not a contact was found.
                        if (strLink.startsWith("@")){
                            String remoteNumber = strLink.substring(1);
                            MyContact contact = AppDataManager.getInstance().getMyContact(remoteNumber);
                            if (contact != null){
                                MainActivity.getThis().showContactPopupDialog(mContext,contact,null);
                            }
                            return;
                        }
                        Intent intent = new Intent();
                        if(Patterns.WEB_URL.matcher(strLink).matches()){if(!strLink.startsWith("https://") && !strLink.startsWith("http://")){ strLink = "http://" + strLink;};
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(strLink));
                        } else if(PhoneNumberUtils.isGlobalPhoneNumber(strLink)){
                            intent.setAction(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:"+strLink.trim()));
                        } else if(Patterns.EMAIL_ADDRESS.matcher(strLink).matches()){
                            intent.setAction(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL,new String[]{strLink});
                        }
                        // Any exception from the contact lookup or the launch is caught and
                        // ignored, so a tap that cannot be handled does nothing visible.
                        MainActivity.getThis().startActivity(intent);
                    } catch (Exception ignored){
                    }
                }
            });
            return v;
        }

        void setSelectedIndex(int index) {
            mSelectedPos = index;
        }

        /**
         * Clears the outer mLinks and copies in the argument's items; a null or empty argument
         * leaves it empty. It does not call notifyDataSetChanged, so the caller attaches or
         * refreshes the adapter.
         */
        public void setData(final List<HtmlLink> mLinks) {
            HyperlinkOptionDialog.this.mLinks.clear();
            if (mLinks != null && mLinks.size() != 0){
                HyperlinkOptionDialog.this.mLinks.addAll(mLinks);
            }
        }
    }
}
