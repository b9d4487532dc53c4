/*
 * Click listener that dismisses the dialog it was built with, whichever view it is attached to.
 */
package com.pelridex.sdk.ad.dialog;

import android.app.Dialog;
import android.view.View;

public class DismissListener implements View.OnClickListener {
    private final Dialog dialog;

    public DismissListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
