/*
 * When clicked, first dismisses the dialog, then starts the app named by pkgName in a new task if
 * the package manager finds it installed. Otherwise it shows a short toast.
 */
package com.pelridex.sdk.ad.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelridex.sdk.ad.model.AdData;
import com.pelridex.sdk.ad.utils.ApkInstaller;

/** Opens the app the copied text is for, or says with notInstalledText that it is missing. */
public class OpenAppListener implements View.OnClickListener {
    private final Dialog dialog;
    private final Context context;
    private final String pkgName;
    /**
     * A string resource id passed to Toast.makeText, not the text itself.
     */
    private final int notInstalledText;

    public OpenAppListener(Dialog dialog, Context context, String pkgName, AdData adData, String downloadUrl, int notInstalledText) {
        this.dialog = dialog;
        this.context = context;
        this.pkgName = pkgName;
        this.notInstalledText = notInstalledText;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        if (ApkInstaller.isInstalled(context, pkgName)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            // An installed app with no launcher activity has no launch intent, so in that case the
            // click only closes the dialog.
            if (intent != null) {
                // NEW_TASK lets the start work from a context that is not an Activity, such as the
                // application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            Toast.makeText(context, notInstalledText, Toast.LENGTH_SHORT).show();
        }
    }
}
