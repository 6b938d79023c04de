/*
 * Wraps an AlertDialog for plain messages: Alert shows the text on the context it is given, with
 * one OK button that only closes the dialog.
 */
package me.automove.partner;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Shows the validation messages of a screen in a dialog.
 */
public class Message {

    Context context;

    public Message(Context context) {
        this.context = context;
    }

    public void Alert(Context context, String text) {
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton("OK", null)
                .show();
    }
}
