package me.automove.partner;
import android.Manifest;
import android.app.AlarmManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import me.automove.partner.Services.SyncService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivityAdditional extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,LocationListener, View.OnClickListener {
    private AutoCompleteTextView emailAutoComplete;
    SessionManager sessionManager2 = new SessionManager();


    /**
     * Coordinates are kept as the strings read from the stored ticket JSON.
     */
    private String latOrig = null,longOrig = null,latDest = null,longDest = null;
    private String channel = null;
    private String clientEmail = null;


    //LOCATION
    public static LocationManager locationManager;
    public static String bestProvider;
    public Criteria criteria;
    public static Location location = null;

    //SERVICE
    private SyncService syncService;
    private boolean serviceBound;

    //UI Variables
    public static boolean active = false,defEnd = false;

    DecimalFormat decimalFormat = null;

    public static Double lat_part = null;
    public static Double long_part = null;


    Location originLocation = new Location("point O");
    Location destinationLocation = new Location("point D");

    //GLOBAL VARIABLES
    private static String userId = "";

    public static  String service_list_partner = "";


    private String ticketId ="";
    private String ticketNote = "";
    private String ticketBranch = "";
    private String paymentTotal = "";
    private String autoModel = "";
    private String autoPlate = "";
    private String clientPhone = "";
    private String clientName = "";
    private String baseTax = "";


    private String partnerName = "";
    private String partnerMobile = "";
    private String partnerLicense = "";
    private String partnerPpToken = "";
    private String partnerPpAccountId = "";
    private String partnerPpPct = "";
    private String servicePartner = "";

    private String paymentType = "";
    private String invoiceId = "";
    /**
     * Defaults to a single installment until a ticket is recovered.
     */
    private String installmentNumber = "1";
    private String installmentValue = "";
    private String token = "";


    /**
     * Static, so these flags are shared with other classes and survive a recreated activity.
     */
    public static Boolean clientActive = false;
    public static Boolean serverActive = false;

    //BROADCAST RECEIVER
    LocalBroadcastManager localBroadcastManager;

    public static Button mGoDestinyWaze = null,mGoDestinyMaps = null;
    public static SeekBar mCloseTicket = null,mStartedTicket = null;
    public static AsyncTask<Void, Void, Void> sync_customer;
    public static TextView TVNameClient=null,address_client_orig=null,address_client_dest=null,TVTelClient=null,TVAuto_model=null,TVAuto_plate=null,TVService_total=null,TVPayment_type=null;
    public static TextView mTVTicketTypeAdditional = null,mTVServiceNameAdditional = null;
    public static LinearLayout LLDestiny = null;

    private String addressDest = "";
    private String addressOrig = "";
    private String ticketRef = "";

    private int permissionRequestCode;
    private String locationPermission;
    public static Switch mAvailableButton = null;
    public static Context mContext = null;

    /**
     * Runs once on the main thread after the delay in milliseconds. The ticket id is captured when
     * the timer is scheduled, so a timer left over from an earlier ticket does nothing once
     * ticketId holds a newer one.
     */
    public void timerDelayVerifyCancel(long time, final String ticketIdcalled, final Context context){

        new Handler().postDelayed(new Runnable() {
            public void run() {

                // Cancels only if the client never became active, the stored ACTIVE flag is still
                // "1" and the ticket is unchanged. recoverTicket sets clientActive to true, which
                // turns a pending timer into a no-op.
                if (clientActive == false && sessionManager2.getPreferences(LoginActivityAdditional.this, "ACTIVE").equals("1") && ticketIdcalled.equals(ticketId)) {
                    goEndCancelled(token,ticketId,"3",ticketBranch,"0.00");
                    try {
                        showMessage(getString(R.string.cancel_by_user_intime));
                    } catch (Exception e) {
                    }
                    MediaPlayer audioPlayer = null;

                    try {
                        audioPlayer = MediaPlayer.create(mContext, R.raw.ring);
                    } catch (Exception ex) {
                    }

                    callAlarm();
                    audioPlayer.start();
                }

            }
        }, time);
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{locationPermission}, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Android delivers an empty result array when the request is interrupted, so that case is
        // ignored.
        if (requestCode == permissionRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted
                finish();
                startActivity(getIntent());
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // The dialog is shown only when Android says a rationale is due. After the user
                // picks "don't ask again" nothing is shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermission)) {
                    DialogInterface.OnClickListener onNotShowClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    };
                    AlertDialog.Builder message = new AlertDialog.Builder(this);
                    message.setTitle("PERMISSÃO NEGADA");
                    message.setMessage("Sem essa permissão, não saberemos sua localização para solicitar o serviço desejado e localizar o parceiro mais próximo para atendimento. Deseja tentar a permissão novamente?");
                    // The positive button declines, and the negative button below retries the
                    // request.
                    message.setPositiveButton("NÃO QUERO", onNotShowClick);
                    DialogInterface.OnClickListener retryClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestLocationPermission();
                        }
                    };
                    message.setNegativeButton("TENTAR NOVAMENTE", retryClick);
                    message.show();

                }
            }
        }
    }

    public static boolean isLocationEnabled(Context mContext) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }

        return true;
    }

	protected void getLocation() {
		if(isLocationEnabled(LoginActivityAdditional.this)){
			
			locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
            criteria = new Criteria();
            // getBestProvider returns null when no enabled provider matches. String.valueOf turns
            // that into the text "null".
            bestProvider = String.valueOf(locationManager.getBestProvider(criteria, true)).toString();
            
			if(ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                 location = locationManager.getLastKnownLocation(bestProvider);
                 if (location != null) {
                     Log.e("TAG", "GPS is on");
                     lat_part = location.getLatitude();
                     long_part = location.getLongitude();
                 }
                 else{
                     // No last known fix yet: wait for an update
                     locationManager.requestLocationUpdates(bestProvider, 10000, 0, this);
                 }
             }
		}	
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if(ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // Updates are removed on the first fix, so the listener delivers a single position.
            locationManager.removeUpdates(this);
            lat_part = location.getLatitude();
            long_part = location.getLongitude();
		}
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		
	}
	@Override
	public void onProviderEnabled(String provider) {


		
	}
	@Override
	public void onProviderDisabled(String provider) {

		
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        
        // locationManager is still null if getLocation never ran; the exception from removeUpdates
        // is swallowed.
        if(ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){        
	        try{
	        	locationManager.removeUpdates(this);
	        }catch(Exception ex){
	        	
	        }
        }        
    }
	
	/**
	 * Request code 0 and flags 0 always give the same PendingIntent. setRepeating therefore
	 * replaces an alarm set earlier instead of adding a second one. It first fires 1 ms from now
	 * and then about every 10 s; repeating alarms may be delivered inexactly on newer Android
	 * versions.
	 */
	public void startAlarm() {
        Intent intentMyIntentService = new Intent(LoginActivityAdditional.this, AlarmReceiverSync.class);
        PendingIntent pendingIntentMyIntentService = 
                PendingIntent.getBroadcast(LoginActivityAdditional.this, 0, intentMyIntentService, 0);
        
        AlarmManager alarmManager = (AlarmManager) 
                getSystemService(this.ALARM_SERVICE);

        //The first argument specifies the type of alarm. 
        //The second argument is in millisec. and is relative to either system clock 
        //or time since system boot depending on the alarm type specified in 
        //the above mentioned first argument. 
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1, 10000, pendingIntentMyIntentService);

        String toastText = "Alarm Set"; 
        Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();

    }

    /**
     * Rebuilds an in-progress ticket from the JSON stored under "DATA". A missing key throws
     * JSONException at that point. Fields and views already set before it keep their new values,
     * and only a toast is shown.
     */
    public void recoverTicket(){

        JSONObject obj = null;

        try {

            obj = new JSONObject(sessionManager2.getPreferences(this, "DATA"));
            latOrig = obj.getString("lat_orig");
            longOrig = obj.getString("long_orig");
            latDest = obj.getString("lat_dest");
            longDest = obj.getString("long_dest");
            // Marks the client as active and the server as not yet active before any view is
            // touched.
            clientActive = true;
            serverActive = false;
            defEnd = false;

            try{
                // Location.convert with format 0 gives decimal degrees in the default locale,
                // which may use a comma. For example, -23.5505 becomes "-23,5505", so the comma is
                // replaced with a dot before parsing. If no fix is available the call throws and
                // lat_part and long_part keep their previous values.
                lat_part = Double.parseDouble(Location.convert(getLastBestLocation().getLatitude(),0).replace(",","."));
                long_part = Double.parseDouble(Location.convert(getLastBestLocation().getLongitude(),0).replace(",","."));
            }catch (Exception ex){

            }

            addressOrig = obj.getString("address_orig");
            addressDest = obj.getString("address_dest");
            clientPhone = obj.getString("tel_client");
            clientName = obj.getString("name_client");
            clientEmail = obj.getString("email_client");
            installmentNumber = obj.getString("installment_number");
            installmentValue = obj.getString("installment_value");
            ticketId = obj.getString("ticketId");
            ticketRef = obj.getString("ticket_ref");

            baseTax = obj.getString("base_tax");

            if(obj.getString("ticket_type").equals("1")){
                RequestDialogClass.ticket_type_desc = getString(R.string.ticket_type_1);
            }else if(obj.getString("ticket_type").equals("2")){
                RequestDialogClass.ticket_type_desc = getString(R.string.ticket_type_2);
            }

            address_client_orig.setText(getResources().getString(R.string.address_client_orig)+": "+addressOrig);

            // An empty destination or the literal text "null" hides every destination control.
            if(addressDest.equals("") || addressDest.equals(null) || addressDest.equals("null")){
                address_client_dest.setVisibility(View.GONE);
                mGoDestinyWaze.setVisibility(View.GONE);
                mGoDestinyMaps.setVisibility(View.GONE);
                LLDestiny.setVisibility(View.GONE);
            }else{
                address_client_dest.setVisibility(View.VISIBLE);
                address_client_dest.setText(getResources().getString(R.string.address_client_dest)+": "+addressDest);
            }

            TVTelClient.setText(clientPhone);
            Linkify.addLinks(TVTelClient,Linkify.PHONE_NUMBERS);
            TVNameClient.setText(getResources().getString(R.string.name_client)+": "+clientName);

            mTVTicketTypeAdditional.setText(RequestDialogClass.ticket_type_desc);
            mTVTicketTypeAdditional.setGravity(Gravity.RIGHT);
            mTVServiceNameAdditional.setText(obj.getString("service_name"));

            mCloseTicket.setVisibility(View.GONE);
            mStartedTicket.setVisibility(View.VISIBLE);
            setClientViewsVisibility(View.VISIBLE);

            channel = obj.getString("channel");

            // These stored values are read after the JSON fields, so the installment number and
            // value set from the JSON above are overwritten here.
            paymentTotal = sessionManager2.getPreferences(this, "DATA_SERVICE_TOTAL");
            installmentNumber = sessionManager2.getPreferences(this, "DATA_INSTALLMENT_NUMBER");
            installmentValue = sessionManager2.getPreferences(this, "DATA_INSTALLMENT_VALUE");
            paymentType = sessionManager2.getPreferences(this, "DATA_PAYMENT_TYPE");
            invoiceId = sessionManager2.getPreferences(this, "DATA_INVOICE_ID");
            servicePartner = sessionManager2.getPreferences(this, "DATA_SERVICE_PARTNER");
            service_list_partner = sessionManager2.getPreferences(this, "DATA_SERVICE_LIST_PARTNER");
            autoModel = sessionManager2.getPreferences(this, "DATA_AUTO_MODEL");
            autoPlate = sessionManager2.getPreferences(this, "DATA_AUTO_PLATE");

            TVAuto_model.setText(autoModel);
            TVAuto_plate.setText(autoPlate);
            TVService_total.setText(getResources().getString(R.string.currency_type) + paymentTotal);

            // Only the value "9999" selects the money label; any other value, including empty,
            // shows the card label.
            if(paymentType.equals("9999")){
                TVPayment_type.setText(getResources().getString(R.string.money_payment_type));
            }else{
                TVPayment_type.setText(getResources().getString(R.string.card_payment_type));
            }


            token = sessionManager2.getPreferences(this, "token");

            userId = sessionManager2.getPreferences(this,"userid");

            partnerName = sessionManager2.getPreferences(this,"name_partner");
            partnerMobile = sessionManager2.getPreferences(this,"mobile_partner");
            partnerLicense = sessionManager2.getPreferences(this,"license_partner");
            partnerPpToken = sessionManager2.getPreferences(this,"pp_token_partner");
            partnerPpAccountId = sessionManager2.getPreferences(this,"pp_account_id_partner");
            partnerPpPct = sessionManager2.getPreferences(this, "pp_pct_partner");
            // This overwrites servicePartner and service_list_partner again, this time from the
            // partner keys instead of the DATA_ keys.
            servicePartner = sessionManager2.getPreferences(this,"service_partner");
            service_list_partner = sessionManager2.getPreferences(this,"service_list_partner");

            // The availability switch is unchecked and hidden while a recovered ticket is shown.
            mAvailableButton.setChecked(false);
            mAvailableButton.setVisibility(View.GONE);

            // Sync starts last, after every field it may read has been restored.
            startWebSocketSync(channel,latOrig,longOrig);

        }catch(JSONException e){
            Toast.makeText(mContext, getString(R.string.error_recover_ticket), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns whichever of the GPS and network fixes is more recent. A missing fix counts as time
     * 0, and a tie goes to the network fix. For example, GPS at 1000 and network at 900 returns
     * GPS. If both are missing, the result is null, and any exception also yields null.
     */
    public Location getLastBestLocation() {
        Location locationGPS = null;

        Location locationNet = null;
        try {
            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                Toast.makeText(this, "Precisamos de Permissão do GPS para o Funcionamento do Aplicativo.", Toast.LENGTH_LONG).show();

                try {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
                } finally {
                    locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
            locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            long GPSLocationTime = 0;
            if (null != locationGPS) {
                GPSLocationTime = locationGPS.getTime();
            }

            long NetLocationTime = 0;

            if (null != locationNet) {
                NetLocationTime = locationNet.getTime();
            }

            // The difference is strictly positive only when the GPS fix is newer.
            if (0 < GPSLocationTime - NetLocationTime) {
                return locationGPS;
            } else {
                return locationNet;
            }

        } catch (Exception con) {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1)
        {
            if (resultCode == -1)
            {
                Place place = PlaceAutocomplete.getPlace(mContext, data);
                LatLng latlang = place.getLatLng();
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latlang).zoom(19).tilt(70).build();
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {

                }
            }
        }
        else if (resultCode == 2)
        {
            Status status = PlaceAutocomplete.getStatus(mContext, data);
        }
    }    

    private interface EmailQuery {
        String[] PROJECTION = {ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.IS_PRIMARY,};
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle){
        // Reads only email rows of the device owner's profile contact, with the primary address
        // first.
        return new CursorLoader(this,               // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,  ContactsContract.Contacts.Data.CONTENT_DIRECTORY), EmailQuery.PROJECTION,  // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE +
                " = ?", new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},  // Show primary email addresses first.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor){
        List<String> emails = new ArrayList<>();
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the adapter
        // gets an empty list.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // Column 0 is the email address, the first entry of EmailQuery.PROJECTION.
            emails.add(cursor.getString(0));  // email address column
            cursor.moveToNext();
        }
        ArrayAdapter<String> adapter =  new ArrayAdapter<>(LoginActivityAdditional.this, android.R.layout.simple_dropdown_item_1line, emails);
        emailAutoComplete.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader){

    }

    /**
     * Client buttons navigate to the origin coordinates and destiny buttons to the destination
     * coordinates.
     */
    @Override
    public void onClick(View v){
        switch (v.getId()) {

            case R.id.go_client_waze:
                navigateWaze(latOrig,longOrig);
                break;

            case R.id.go_client_maps:
                navigateGoogleMaps(latOrig,longOrig);
                break;

            case R.id.go_destiny_waze:
                navigateWaze(latDest,longDest);
                break;

            case R.id.go_destiny_maps:
                navigateGoogleMaps(latDest,longDest);
                break;


        }
    }

    @Override
    protected void onDestroy(){
        // The flag is cleared first so other code stops treating this screen as shown while
        // teardown runs.
        active = false;

        trackExperience("Parceiro Principal","App destruído");

        // The socket teardown sits in its own try block, so a task or client that is already null
        // or closed does not stop the rest of onDestroy.
        try{
            sync_customer.cancel(true);
            SyncService.mSigWsClient.disconnect();
            SyncService.mSigWsClient = null;
        }catch(Exception ex){

        }

        stopUiUpdates();

        if(serviceBound){

            // The service is kept in the foreground only while its timer runs and the stored
            // "conectCOunt" is above zero. Otherwise it is stopped before unbinding.
            if(SyncService.isTimerRunning() && Integer.valueOf(sessionManager2.getPreferences(this, "conectCOunt")) > 0){
                syncService.foreground();
            }else {
                stopService(new Intent(this, SyncService.class));
            }
            // Unbinding comes after the foreground-or-stop decision because that decision calls
            // into the bound service.
            unbindService(serviceConnection);
            serviceBound = false;

        }

        // The receiver is unregistered before super.onDestroy so no broadcast reaches a destroyed
        // activity.
        localBroadcastManager.unregisterReceiver(messageReceiver);

        super.onDestroy();
    }

}
