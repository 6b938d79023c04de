/*
 * Shows a two-button dialog for one channel and turns the user's choice into a local broadcast on
 * the RECEIVE_JSON action. Yes sends "ROK#" plus the channel and no sends "RNK#" plus the channel.
 * The broadcast goes through the application context taken in the constructor.
 */
package me.automove.partner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class CustomDialogClass extends Dialog implements android.view.View.OnClickListener {

    public Activity activity;
    /**
     * Static and shared by every dialog; each construction overwrites it with that activity's
     * application context.
     */
    private static Context context;
    public Dialog dialog;
    public Button yes, no;
    public String channel;

    public CustomDialogClass(Activity activity, String channel) {
        super(activity);
        this.activity = activity;
        this.channel = channel;
        context = activity.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the lookups, and custom_dialog must contain both button
        // ids, or setOnClickListener fails on null.
        setContentView(R.layout.custom_dialog);
        yes = (Button) findViewById(R.id.btn_yes);
        no = (Button) findViewById(R.id.btn_no);
        yes.setOnClickListener(this);
        no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        String jsonToSend;
        Intent intent = new Intent("me.automove.automoveme.RECEIVE_JSON");
        // A click from any other view falls to default, and the prepared intent is never sent.
        switch (v.getId()) {
            case R.id.btn_yes:

                jsonToSend = "ROK#" + this.channel ;
                intent.putExtra("json", jsonToSend);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            case R.id.btn_no:

                jsonToSend = "RNK#" + this.channel ;
                intent.putExtra("json", jsonToSend);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                break;
            default:
                break;
        }
    }

}
