/*
 * Shows an incoming service request in a dialog and reports the partner's answer by local
 * broadcast. The constructor keeps the activity, a channel string and the request JSON. onCreate
 * fills the text views from JSON keys and styles them by ticket_type, and onClick sends an accept
 * or decline message tagged with the channel. appContext and ticket_type_desc are static, so every
 * instance shares them and the most recent values win.
 */
package me.automove.partner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestDialogClass extends Dialog implements View.OnClickListener {

    /**
     * Keys read from this object: ticket_type, schedule_date, service_name, auto_model,
     * service_extra_msg and address_orig.
     */
    public JSONObject simpleTicketInfo;
    public Activity c;
    public Dialog d;
    public Button yes, no;
    public TextView mTVTicketType;
    public TextView mTVServiceName;
    public TextView mTVAutoModel;
    public TextView mTVAddressOrigStreet;
    public TextView mTVAddressOrigDistrict;
    public TextView mTVAddressOrigCity;
    public TextView mTVScheduleDate;
    public TextView mTVServiceExtra;

    public String channel;
    /**
     * Application context saved in the constructor; onClick uses it to reach the
     * LocalBroadcastManager.
     */
    private static Context appContext;

    /**
     * Static, so when ticket_type is neither "1" nor "2" the label keeps whatever text an earlier
     * dialog stored.
     */
    public static String ticket_type_desc = "";

    public RequestDialogClass(Activity a, String channel, JSONObject simpleTicketInfo) {

        super(a);

        c = a;

        this.channel = channel;

        this.simpleTicketInfo = simpleTicketInfo;

        appContext = a.getApplicationContext();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.request_dialog);

        mTVTicketType = (TextView) findViewById(R.id.TVTicketType);

        mTVServiceName = (TextView) findViewById(R.id.TVServiceName);

        mTVAutoModel = (TextView) findViewById(R.id.TVAutoModel);

        mTVAddressOrigStreet = (TextView) findViewById(R.id.TVAddressOrigStreet);

        mTVAddressOrigDistrict = (TextView) findViewById(R.id.TVAddressOrigDistrict);

        mTVAddressOrigCity = (TextView) findViewById(R.id.TVAddressOrigCity);

        mTVScheduleDate = (TextView) findViewById(R.id.TVScheduleDate);

        mTVServiceExtra = (TextView) findViewById(R.id.TVServiceExtra);

        try {

            // ticket_type is compared as a string. "1" uses colorAccent and hides the schedule
            // date, and "2" uses colorAccentClient and shows the formatted date.
            if ( simpleTicketInfo.getString("ticket_type").equals("1") ) {

                ticket_type_desc = c.getString(R.string.ticket_type_1);

                mTVTicketType.setBackgroundColor(c.getResources().getColor(R.color.colorAccent));

                mTVServiceName.setTextColor(c.getResources().getColor(R.color.colorAccent));

                mTVScheduleDate.setVisibility(View.GONE);

                mTVScheduleDate.setText("");

            } else if (simpleTicketInfo.getString("ticket_type").equals("2")) {

                ticket_type_desc = c.getString(R.string.ticket_type_2);

                mTVTicketType.setBackgroundColor(c.getResources().getColor(R.color.colorAccentClient));

                mTVServiceName.setTextColor(c.getResources().getColor(R.color.colorAccentClient));

                mTVScheduleDate.setVisibility(View.VISIBLE);

                String schedule_date_fomatted = "";

                // Fixing the date
                schedule_date_fomatted = simpleTicketInfo.getString("schedule_date").substring(8, 10) + "/" + simpleTicketInfo.getString("schedule_date").substring(5, 7) + "/" + simpleTicketInfo.getString("schedule_date").substring(0, 4) + " " + simpleTicketInfo.getString("schedule_date").substring(11, 16);

                mTVScheduleDate.setText(schedule_date_fomatted);
            }

            mTVTicketType.setText(ticket_type_desc);

            mTVServiceName.setText(simpleTicketInfo.getString("service_name"));

            mTVAutoModel.setText(simpleTicketInfo.getString("auto_model"));

            mTVServiceExtra.setText(simpleTicketInfo.getString("service_extra_msg"));

            mTVServiceExtra.setGravity(Gravity.CENTER_HORIZONTAL);

            String addressStreet = "";
            String addressDistrict = "";
            String addressCity = "";

            try {
                
                // Splits at the first hyphen only. The text before it is the street. After it, the
                // first line is the district and the second line is the city, so "Rua A -
                // Centro\nCidade X" gives "Rua A ", " Centro" and "Cidade X". A missing part stops
                // parsing there, and later pieces stay empty.
                addressStreet = simpleTicketInfo.getString("address_orig").split("-", 2)[0];
                addressDistrict = simpleTicketInfo.getString("address_orig").split("-", 2)[1].split("\\r?\\n")[0];
                addressCity = simpleTicketInfo.getString("address_orig").split("-", 2)[1].split("\\r?\\n")[1];

            } catch (Exception e) {}
            
            mTVAddressOrigStreet.setText(addressStreet);

            mTVAddressOrigDistrict.setText(addressDistrict);

            mTVAddressOrigCity.setText(addressCity);

        } catch (JSONException e) {

        } catch (Exception e) {

        }

        // The buttons are bound after the JSON try block, so they still work when the request data
        // was incomplete.
        yes = (Button) findViewById(R.id.btn_yes);

        no = (Button) findViewById(R.id.btn_no);

        yes.setOnClickListener(this);

        no.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        // Both answers use the same action. The payload is "ROK#" or "RNK#" followed by the
        // channel, and onClick itself does not dismiss the dialog.
        Intent intentSendByService = new Intent("me.automove.automoveme.RECEIVE_JSON");

        switch (v.getId()) {

            case R.id.btn_yes:

                String ro_json = "ROK#" + channel;

                intentSendByService.putExtra("json", ro_json);

                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentSendByService);

                break;

            case R.id.btn_no:

                String rn_json = "RNK#" + channel;

                intentSendByService.putExtra("json", rn_json);

                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intentSendByService);

                break;
            default:
                break;
        }

    }

}
