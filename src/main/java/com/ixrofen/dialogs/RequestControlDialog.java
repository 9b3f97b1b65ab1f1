/*
 * Lists users who ask for document-share control to be granted or revoked. The presenter can
 * accept or reject each one, or reject them all, through Moca calls keyed by the DocShareControl
 * id. Callers construct the dialog, call init() to set the layout and find the views, call
 * setData() with the names, the control and the mode, then call show(). mIsForGrant picks the
 * title, the accept label and which Moca calls run, and after local changes DocShareFragment is
 * refreshed with "rejectcontrol". Each row's position indexes both the shown name list and
 * mDocShareCtrl.pendingGrantRequest, so the two lists are expected to line up.
 */
package com.ixrofen.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivera.android.MOCA_STATUS_CODE;
import com.brivera.android.Moca;
import com.ixrofen.AppCommon;
import com.ixrofen.DocShareFragment;
import com.ixrofen.MainActivity;
import com.ixrofen.R;
import com.ixrofen.apputils.Lang;
import com.ixrofen.apputils.ToastMgr;

import java.util.List;

public class RequestControlDialog extends Dialog implements View.OnClickListener
{
    private final String TAG = RequestControlDialog.class.getSimpleName();
    
    private final Context mContext;
    private TextView mTvRequestTitle;
    private RelativeLayout mRlFooterControl;
    private Button mBtnDismiss, mBtnRejectAll;
    private RecyclerView mRvRequestList;
    private RequestParticipantAdapter mAdapter;
    private AppCommon.DocShareControl mDocShareCtrl;
    /**
     * Set in setData: true for grant requests, false for revoke requests.
     */
    private boolean mIsForGrant = false;

    /**
     * Binds one row per requesting name with accept and reject buttons; each bind also shows or
     * hides the footer, or closes the dialog, through update().
     */
    private class RequestParticipantAdapter extends RecyclerView.Adapter<RequestParticipantAdapter.MyViewHolder> {
        private List<String> mRequestPartyList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvParticipant;
            private final Button btnAccept, btnReject;
            private final View vVerticalLine;

            MyViewHolder(View view) {
                super(view);

                tvParticipant = view.findViewById(R.id.rpliTvRequestParticipant);

                btnAccept = view.findViewById(R.id.rpliBtnAcceptRequest);
                // Read when the holder is built, so mIsForGrant must be set before the adapter is
                // attached, which setData does.
                btnAccept.setText(mIsForGrant ? "Grant" : "Revoke");

                btnReject = view.findViewById(R.id.rpliBtnRejectRequest);
                vVerticalLine = view.findViewById(R.id.rpliVVerticalLine);
            }
        }

        void setData(List<String> requestPartyList) {
            this.mRequestPartyList = requestPartyList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.request_participant_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.tvParticipant.setText(mRequestPartyList.get(position));

            // The vertical line is hidden when there is only one row.
            if (mRequestPartyList.size() == 1) {
                holder.vVerticalLine.setVisibility(View.GONE);
            } else {
                holder.vVerticalLine.setVisibility(View.VISIBLE);
            }

            holder.btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastMgr.add(Lang.getText("W199", "Accept - " + mRequestPartyList.get(position)), -1);
                    // The user id comes from the control's pending list at the same position as
                    // the name shown.
                    String fromUserId = mDocShareCtrl.pendingGrantRequest.get(position);

                    if (mIsForGrant) {
                        // For grant, accepting one request rejects all the others. For revoke,
                        // only this request is accepted and the pending list is left as it is.
                        rejectAllExcept(fromUserId);
                    } else {
                        Moca.instance().acceptRevokeControl(mDocShareCtrl.id, fromUserId);
                    }

                    dismiss();
                }
            });

            holder.btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String fromUserId = mDocShareCtrl.pendingGrantRequest.get(position);
                    // The status of the matching reject call decides what follows; a non-OK status
                    // only shows a toast tagged with the DocShare fragment type.
                    MOCA_STATUS_CODE status = mIsForGrant ?
                            Moca.instance().rejectGrantControl(mDocShareCtrl.id, fromUserId) :
                            Moca.instance().rejectRevokeControl(mDocShareCtrl.id, fromUserId);

                    if (status == MOCA_STATUS_CODE.MOCA_STATUS_OK) {
                        // Local lists change only for grant; a successful revoke rejection leaves
                        // the rows as they are.
                        if (mIsForGrant) {
                            // Removes the same position from both lists so rows stay aligned with
                            // pending requests; for example, rejecting row 1 of [a, b, c] leaves
                            // [a, c].
                            mDocShareCtrl.pendingGrantRequest.remove(position);
                            mRequestPartyList.remove(position);
                            DocShareFragment.getThis().updateView("rejectcontrol");

                            // Rebinds the remaining rows, or closes the dialog once none are
                            // pending.
                            if (mDocShareCtrl.pendingGrantRequest.size() != 0) {
                                notifyDataSetChanged();
                            } else {
                                dismiss();
                            }
                        }
                    } else {
                        ToastMgr.add(Lang.getText("W107", "Unable to process. Try again later"), AppCommon.FragmentType.DocShare.ordinal());
                    }
                }
            });

            // Runs on every bind, so after notifyDataSetChanged the footer follows the current
            // count: hidden for one row, shown for two or more.
            update();
        }

        private void update() {
            if (mRequestPartyList.size() == 0) {
                dismiss();
            } else if(mRequestPartyList.size() == 1) {
                mRlFooterControl.setVisibility(View.GONE);
            } else {
                mRlFooterControl.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mRequestPartyList.size();
        }
    }

    public RequestControlDialog(Context context) {
        super(context);
        mContext = context;

        Window window = getWindow();
        // Keeps the soft keyboard hidden while the dialog is up.
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before setContentView in init(), because Android accepts window features only
        // before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Must be called before setData, which uses the title and list views found here.
     */
    public View init() {
        View view = View.inflate(mContext, R.layout.request_control_dialog, null);
        setContentView(view);

        mTvRequestTitle = findViewById(R.id.rcdTvRequestTitle);
        mRlFooterControl = findViewById(R.id.rcdRlFooterControl);
        mBtnDismiss = findViewById(R.id.rcdBtnDismiss);
        mBtnRejectAll = findViewById(R.id.rcdBtnRejectAll);
        mRvRequestList = findViewById(R.id.rcdRvRequestList);
        mBtnRejectAll.setOnClickListener(this);
        mBtnDismiss.setOnClickListener(this);

        return view;
    }

    public void setData(List<String> requestedParty, AppCommon.DocShareControl docShareControl, boolean isForGrant) {
        this.mDocShareCtrl   = docShareControl;
        this.mIsForGrant       = isForGrant;

        // An empty request list closes the dialog without installing the adapter.
        if (requestedParty.size() != 0) {
            if (mIsForGrant) {
                mTvRequestTitle.setText(Lang.getText("V412", "Request for Grant control"));
            } else {
                mTvRequestTitle.setText(Lang.getText("V413", "Request for Revoke control"));
            }

            // The adapter is reused across setData calls; only its list is replaced.
            if (mAdapter == null)
                mAdapter = new RequestParticipantAdapter();

            mAdapter.setData(requestedParty);

            // Lays the list out vertically, using the activity from MainActivity.getThis() as the
            // context.
            LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getThis(), LinearLayoutManager.VERTICAL, false);
            mRvRequestList.setLayoutManager(layoutManager);
            mRvRequestList.setAdapter(mAdapter);
        } else {
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rcdBtnDismiss:
                dismiss();
                break;

            case R.id.rcdBtnRejectAll:
                rejectAllRequest();
                break;
        }
    }

    /**
     * Uses grant or revoke rejection to match the dialog and ignores each status. The list is
     * cleared regardless.
     */
    private void rejectAllRequest() {
        for (String pendingRequestName : mDocShareCtrl.pendingGrantRequest) {
            if (mIsForGrant) {
                Moca.instance().rejectGrantControl(mDocShareCtrl.id, pendingRequestName);
            } else {
                Moca.instance().rejectRevokeControl(mDocShareCtrl.id, pendingRequestName);
            }
        }

        mDocShareCtrl.pendingGrantRequest.clear();
        // Refreshes the share view before the dialog closes.
        DocShareFragment.getThis().updateView("rejectcontrol");
        dismiss();
    }

    /**
     * Called by accept in grant mode. It rejects every other pending user, clears the pending
     * list, refreshes the share view, then grants control to fromUserId. With pending [a, b, c]
     * and b accepted, a and c are rejected and b is granted. The status of each call is ignored.
     */
    private void rejectAllExcept(String fromUserId) {
        for (String pendingRequestName : mDocShareCtrl.pendingGrantRequest) {
            if (!pendingRequestName.equals(fromUserId)) {
                Moca.instance().rejectGrantControl(mDocShareCtrl.id, pendingRequestName);
            }
        }

        mDocShareCtrl.pendingGrantRequest.clear();
        DocShareFragment.getThis().updateView("rejectcontrol");

        Moca.instance().acceptGrantControl(mDocShareCtrl.id, fromUserId);
    }
}
