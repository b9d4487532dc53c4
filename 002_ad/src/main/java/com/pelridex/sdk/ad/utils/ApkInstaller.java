/*
 * Checks whether a package is installed and hands a downloaded APK file to the system installer.
 */
package com.pelridex.sdk.ad.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public final class ApkInstaller {

    public static boolean isInstalled(Context context, String pkgName) {
        // A null or empty name counts as not installed, without asking the package manager.
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        try {
            // Flags 0 asks for no extra details; all that matters is whether the lookup throws.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Hands the APK to the system installer, through the SDK's FileProvider from Android 7. */
    public static void install(Context context, String filePath) {
        File file = new File(filePath);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK allows starting from a context that is not an Activity, and the read grant lets
        // the installer open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
