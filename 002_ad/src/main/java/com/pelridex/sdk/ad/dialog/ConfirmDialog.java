/*
 * Shows a modal AlertDialog with a message and two buttons, and sends each button press to the
 * matching ConfirmListener method.
 */
package com.pelridex.sdk.ad.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A two-button question; neither back nor a touch outside closes it. */
public final class ConfirmDialog {

    /**
     * Must be called with a context that can show a window, such as an Activity, on a thread with
     * a Looper. AlertDialog closes itself after either button, so the listener does not need to
     * dismiss it.
     */
    public static void show(Context context, String message, String cancelText, String confirmText, final ConfirmListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .show();
    }

    /**
     * Because the dialog is not cancelable, a press on one of its buttons is the only way for a
     * user to close it.
     */
    public interface ConfirmListener {
        void onCancel();

        void onConfirm();
    }
}
