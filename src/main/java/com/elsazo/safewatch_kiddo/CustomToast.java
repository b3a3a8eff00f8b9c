/*
 * Shows a short message in a themed Dialog built from the custom_toast layout and closes it after
 * three seconds through a Handler. Each instance keeps one dialog at a time: a new message first
 * dismisses a visible one, and the shared dismiss runnable is re-posted so only the latest timer
 * is pending. dismiss() closes the dialog and cancels that timer.
 */
package com.elsazo.safewatch_kiddo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomToast {

    /**
     * Dialog created most recently; the delayed runnable reads this field when it fires, so it
     * closes whichever dialog is current then.
     */
    private Dialog myDialog;
    /**
     * Bound to the Looper of the thread that constructs the toast, so delayed dismissals run on
     * that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable dismissRunnable = new Runnable() {
        public void run() {
            try {
                if (null != myDialog && myDialog.isShowing()) {
                    myDialog.dismiss();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    };


    public void showToast(Activity activity, int textID, boolean showToastTitle) {
        showToast(activity, activity.getString(textID), showToastTitle);
    }

    public void showToast(Activity activity, String text, boolean showToastTitle) {
        // A missing or finishing activity cannot host a dialog, so nothing is shown and no timer
        // is set.
        if (null == activity || activity.isFinishing()) {
            return;
        }

        if (null != myDialog && myDialog.isShowing()) {
            myDialog.dismiss();
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        TextView txt = layout.findViewById(R.id.txt_dialog_title);
        txt.setText(text);
        TextView toastTitleTV = layout.findViewById(R.id.txt_toast_title);
        // With showToastTitle false the title view is removed from the layout entirely, not just
        // made invisible.
        toastTitleTV.setVisibility(showToastTitle ? View.VISIBLE : View.GONE);

        myDialog = new Dialog(activity, R.style.DialogTheme);
        myDialog.setContentView(layout);
        try {
            myDialog.show();
            // Queued only after show() succeeds; if show() throws, no dismissal is scheduled. The
            // previous toast's pending dismissal is dropped, so it cannot close this one early.
            mHandler.removeCallbacks(dismissRunnable);
            mHandler.postDelayed(dismissRunnable, 3000);
        } catch (Exception e) {
            // Nothing to do here. Cannot attach view ... ...
        }
    }

    public void showInfoToast(Activity activity, String text, String dialogTitle) {
        if (null == activity || activity.isFinishing()) {
            return;
        }

        if (null != myDialog && myDialog.isShowing()) {
            myDialog.dismiss();
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_toast,
                (ViewGroup) activity.findViewById(R.id.toast_layout_root));

        TextView toastBodyTV = layout.findViewById(R.id.txt_dialog_title);
        // The body view shows dialogTitle and the title view shows text, in plain style with the
        // title at 17.
        toastBodyTV.setText(dialogTitle);
        toastBodyTV.setTypeface(null, Typeface.NORMAL);
        TextView toastTitleTV = layout.findViewById(R.id.txt_toast_title);
        toastTitleTV.setVisibility(View.VISIBLE);
        toastTitleTV.setText(text);
        toastTitleTV.setTextSize(17);

        myDialog = new Dialog(activity, R.style.DialogTheme);
        myDialog.setContentView(layout);
        try {
            myDialog.show();
            mHandler.removeCallbacks(dismissRunnable);
            mHandler.postDelayed(dismissRunnable, 3000);
        } catch (Exception e) {
            // Nothing to do here. Cannot attach view ... ...
        }
    }

    public void dismiss() {
        try {
            if (myDialog != null) {
                myDialog.dismiss();
            }

            // Cancels a pending auto-dismiss as well; exceptions from either step are ignored.
            mHandler.removeCallbacks(dismissRunnable);
        } catch (Exception e) {
            // nothing to do
        }
    }
}
