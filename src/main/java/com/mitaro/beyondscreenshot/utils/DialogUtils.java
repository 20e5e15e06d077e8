/*
 * Shows a simple AlertDialog with a message and one or two buttons. Each method builds, creates
 * and shows the dialog in one chain and returns nothing, so callers react only through the click
 * listeners.
 */
package com.mitaro.beyondscreenshot.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.mitaro.beyondscreenshot.R;

public class DialogUtils {
    /**
     * Only an OK button is added, labelled from R.string.ok.
     */
    public static void showMessageOK(Context context, String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .create()
                .show();
    }

    public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener) {
        // Passes null for the cancel listener, so Cancel just closes the dialog.
        showMessageOKCancel(context, message, okListener, null);
    }

    public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .create()
                .show();
    }

    /**
     * Same two-button dialog, but the button labels are caller-supplied strings instead of the
     * R.string.ok and R.string.cancel resources.
     */
    public static void showMessageOKCancel(Context context, String message,
                                           String positiveText, String negativeText,
                                           DialogInterface.OnClickListener positiveListener,
                                           DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .create()
                .show();
    }
}
