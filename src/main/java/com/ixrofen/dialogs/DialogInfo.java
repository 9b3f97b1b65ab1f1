/*
 * Holds the id, title, message and up to three button labels that describe one dialog.
 */
package com.ixrofen.dialogs;

public class DialogInfo {
    public int id;
    public String message;
    public String title;
    public String btnPositive, btnNegative, btnNeutral;

    public DialogInfo(int id, String title, String message) {
        this.id = id;
        this.title = title;
        this.message = message;

    }

    public void setButton(String positive, String negative, String neutral) {
        btnPositive = positive;
        btnNegative = negative;
        btnNeutral = neutral;
    }

    /**
     * Leaves btnNeutral as it was: null unless the three-argument overload set it earlier.
     */
    public void setButton(String positive, String negative) {
        btnPositive = positive;
        btnNegative = negative;
    }

    @Override
    public String toString() {
        return "";
    }
}
