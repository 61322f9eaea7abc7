package com.obsanix.squared.connected.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's two standard dialogs: a message with one button, and the connection error whose button
 * retries.
 */
public class Checker {

    public static void showDialog(Context context, String title, String message, String button,
                                  DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, listener)
                .show();
    }

    /**
     * The listener runs when RETRY is pressed; the callers retry what failed from it.
     */
    public static void showOffline(Context context, String message, DialogInterface.OnClickListener listener) {
        showDialog(context, "Connection Error", message, "RETRY", listener);
    }
}
