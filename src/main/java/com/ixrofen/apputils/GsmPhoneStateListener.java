/*
 * Tracks the last telephony call state in a static field shared by the whole process and forwards
 * each change to MainActivity as "idle", "active" or "ring" when that activity exists. isActive
 * and isRinging query the stored state and can show a toast; setState overwrites it until the next
 * callback.
 */
package com.ixrofen.apputils;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixrofen.MainActivity;

public class GsmPhoneStateListener extends PhoneStateListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Starts at 0, which equals TelephonyManager.CALL_STATE_IDLE, so both queries return false
     * before any callback.
     */
    private static int mGsmCallState;

    @Override
    public void onCallStateChanged(int ringStatus, String incomingNumber) {
        try {
            // Stored before the activity check so the queries stay correct even without an
            // activity.
            mGsmCallState = ringStatus;
            if(MainActivity.getThis() == null) {
                return;
            }

            switch (ringStatus) {
                case TelephonyManager.CALL_STATE_IDLE:
                    MainActivity.getThis().onGsmCall("idle");
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    MainActivity.getThis().onGsmCall("active");
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    MainActivity.getThis().onGsmCall("ring");
                    break;
            }
        } catch (Exception e) {
        }
        super.onCallStateChanged(ringStatus, incomingNumber);
    }

    /**
     * True only for an off-hook call, not for ringing.
     */
    public static boolean isActive(boolean showToast) {
        if(mGsmCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
            if(showToast) {
                ToastMgr.add(Lang.getText("W137", "Gsm call is Active"), -1);
            }
            return true;
        }
        return false;
    }

    public static boolean isRinging(boolean showToast) {
        if(mGsmCallState == TelephonyManager.CALL_STATE_RINGING) {
            if(showToast) {
                ToastMgr.add(Lang.getText("W137", "Gsm call is Active"), -1);
            }
            return true;
        }
        return false;
    }

    /**
     * Holds until the next onCallStateChanged replaces it.
     */
    public static void setState(int state) {
        mGsmCallState = state;
    }
}
