/*
 * Shows a plain message dialog with an OK button, from any thread, on the activity registered
 * through OnInit. OnInit must run first, because showNormalDialog uses that activity both to reach
 * the UI thread and as the dialog's context.
 */
package com.rennovex.math;

import android.app.Activity;
import android.app.AlertDialog;

public class Tools {
    private static Tools instance = null;

    public static Tools newInstance() {
        if (instance == null) {
            instance = new Tools();
        }
        return instance;
    }

    private Activity activity;

    public void OnInit(Activity activity) {
        this.activity = activity;
    }

    public void showNormalDialog(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });
    }
}
