package me.automove.partner;
import android.Manifest;
import android.app.AlarmManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import me.automove.partner.Services.SyncService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivityAdditional extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        LocationListener, View.OnClickListener {
    public static boolean active;
    public static Context mContext = null;
    public static boolean defSci = false;

    private static String apiHost = "ticket-server.example";
    public static boolean defCon = false;
    LocalBroadcastManager localBroadcastManager;
    SessionManager sessionManager2 = new SessionManager();
    private static final String TAG = LoginActivityAdditional.class.getSimpleName();
    private SyncService syncService;
    private boolean serviceBound;
    private final Handler uiHandler = new UIUpdateHandler(this);
    private Runnable syncRunnable;
    AudioManager audioManager;
    int previousVolume;
    private String latOrig = null;
    private String longOrig = null;
    private String latDest = null;
    private String longDest = null;
    private String channel = null;
    private String clientEmail = null;
    /**
     * This is the static coordinate cache used by setPartnerInfo. While it is null, the last known
     * location is looked up.
     */
    public static Double lat_part = null;
    public static Double long_part = null;
    DecimalFormat decimalFormat = null;
    public static Switch mAvailableButton = null;
    public static Button mGoClientWaze = null;
    public static Button mGoClientMaps = null;
    public static Button mGoDestinyWaze = null;
    public static Button mGoDestinyMaps = null;
    public static SeekBar mCloseTicket = null;
    public static SeekBar mStartedTicket = null;
    public static  TextView TVNameClient = null;
    public static  TextView address_client_orig = null;
    public static  TextView address_client_dest = null;


    public static  TextView TVTelClient = null;
    public static  TextView TVAuto_model = null;
    public static  TextView TVAuto_plate = null;
    public static  TextView TVService_total = null;
    public static  TextView TVPayment_type = null;
    public static LinearLayout frame_client = null;
    public static LinearLayout LLDestiny = null;
    private String addressDest = "";
    private String ticketRef = "";


    public static String  bestProvider;
    public static LocationManager locationManager;
    public static IntentFilter intentFilter;
    public static String[] clientChannel;

    Location pointP = new Location("point P");
    Location destinationLocation = new Location("point D");
    public static Location location = null;
    public static Boolean serverActive = false;

    public static AsyncTask<Void, Void, Void> sync_customer;


    private String ticketId = "";
    private String ticketNumber = "";
    private String paymentToken = "10";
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
    private String serviceExtraMsg = "";
    private String invoiceId = "";
    private String installmentValue = "";
    private String extra5 = "";
    private String extraDetail = "";
    public Integer countSyncMessages = 0;
    private String token = "";

    // Projection of contact data columns.
    private interface ContactQuery {
        /**
         * These are the contact data columns read for each row: the value and whether it is the
         * primary entry.
         */
        String[] PROJECTION = {"data1", "is_primary"};
    }


    /**
     * Counts occurrences of the letter. Returns 0 for an empty word and throws on a null word.
     */
    public Integer numCharacters(String word, char letter) {
        Integer num = 0;
        for (int i = 0; i < word.length(); i++) {
            if (word.charAt(i) == letter) {
                num += 1;
            }
        }
        return num;
    }

    /**
     * Sends the end ticket status to the server and resets the ticket views.
     * @param token
     * @param ticketId
     * @param ticketStatus
     * @param ticketBranch
     * @param paymentTotal
     */

    public void goEndCancelled(String token, String ticketId, String ticketStatus, String ticketBranch, String paymentTotal) {
        // Resetting these flags lets the next connection run runPendingSync again, because
        // startUiUpdates only posts it while defCon is false.
        countSyncMessages = 0;
        defSci = false;
        // The socket teardown is wrapped so that a null or already closed client cannot stop the
        // rest of the end sequence. The client reference is cleared again in every later finally
        // block.
        try{
            defCon = false;
            SyncService.mSigWsClient.setPingInterval(0L);
            SyncService.mSigWsClient.setPongInterval(0L);
            SyncService.mSigWsClient.disconnect();
            SyncService.mSigWsClient = null;
        }catch(Exception e){

        }
        // The stored ticket state is cleared before the end request is sent. Readers of "DATA"
        // then fall back to their defaults, such as the cancel tax "35.00" and the "no additional
        // message" text.
        try{
            sessionManager2.setPreferences(mContext, "ACTIVE", "0");
            sessionManager2.setPreferences(mContext, "DATA", "");
        }catch(NetworkOnMainThreadException ne){
        }

        // Every exit from here sends the same end request (action "e") exactly once and then runs
        // the same view reset. After an interrupt the method returns. After any other throw, for
        // example when sync_customer is null, it rethrows only after the request and reset have
        // run.
        try {
            Thread.sleep(100);
            sync_customer.cancel(true);
            Thread.sleep(200);
        } catch (InterruptedException i) {
            try{
                CallAPI.FinalResults mCallApi = (CallAPI.FinalResults) new CallAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + apiHost + "/api/tickets/" + ticketId + "/", "TICC", token, ticketId, ticketStatus, ticketBranch, paymentTotal, "", "", "", latOrig, longOrig, latDest, longDest, "e", installmentValue, extra5, extraDetail, invoiceId, "").get();
                mCallApi.getResponseCode();
            }catch(Exception fi){
            }finally {
                defCon = false;
                SyncService.mSigWsClient = null;
                try{
                    Thread.sleep(10);
                }catch(InterruptedException in){

                }
                // Moves the close slider back to its start and restores its arrow thumb, ready for
                // the next ticket.
                mCloseTicket.setProgress(1);
                mCloseTicket.setThumb(getResources().getDrawable(R.drawable.ic_forward_black_24dp));
                setClientViewsVisibility(View.GONE);
                mAvailableButton.setVisibility(View.VISIBLE);
                // The partner becomes available again after the end sequence, whether or not the
                // end request succeeded.
                serverActive = true;
            }
            return;
        } catch (Throwable t) {
            try{
                CallAPI.FinalResults mCallApi = (CallAPI.FinalResults) new CallAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + apiHost + "/api/tickets/" + ticketId + "/", "TICC", token, ticketId, ticketStatus, ticketBranch, paymentTotal, "", "", "", latOrig, longOrig, latDest, longDest, "e", installmentValue, extra5, extraDetail, invoiceId, "").get();
                mCallApi.getResponseCode();
            }catch(Exception ft){
            }finally {
                defCon = false;
                SyncService.mSigWsClient = null;
                try{
                    Thread.sleep(10);
                }catch(InterruptedException in){

                }
                mCloseTicket.setProgress(1);
                mCloseTicket.setThumb(getResources().getDrawable(R.drawable.ic_forward_black_24dp));
                setClientViewsVisibility(View.GONE);
                mAvailableButton.setVisibility(View.VISIBLE);
                serverActive = true;
            }
            throw t;
        }
        // This is the normal path, reached only when both sleeps and the cancel complete. The
        // .get() blocks the calling thread until the request task finishes on the thread pool.
        try{
            CallAPI.FinalResults mCallApi = (CallAPI.FinalResults) new CallAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + apiHost + "/api/tickets/" + ticketId + "/", "TICC", token, ticketId, ticketStatus, ticketBranch, paymentTotal, "", "", "", latOrig, longOrig, latDest, longDest, "e", installmentValue, extra5, extraDetail, invoiceId, "").get();
            mCallApi.getResponseCode();
        }catch(Exception se){
        }finally {

            defCon = false;
            SyncService.mSigWsClient = null;
            try{
                Thread.sleep(10);
            }catch(InterruptedException in){

            }
            mCloseTicket.setProgress(1);
            mCloseTicket.setThumb(getResources().getDrawable(R.drawable.ic_forward_black_24dp));
            setClientViewsVisibility(View.GONE);
            mAvailableButton.setVisibility(View.VISIBLE);
            serverActive = true;
        }
    }

    /**
     * Methods to open maps navigation
     */
    private void navigateWaze(String latitude, String longitude) {
        try {
            // Launch Waze to navigate to the given coordinates:
            String url = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
            startActivity(intent);
        }
    }

    private void navigateGoogleMaps(String latitude, String longitude) {
        try {
            String url = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude;

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, "O Google Maps não foi encontrado!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog whose positive button closes this activity.
     */
    public void alertBtn1(View v) {
        new AlertDialog.Builder(this)
                .setTitle("AlertDialog")
                .setMessage("YOURTEXTHERE")
                .setNeutralButton("YOURTEXTHERE", null)
                .setNeutralButton("YOURTEXTHERE", null)
                .setPositiveButton("YOURTEXTHERE", new DialogInterface.OnClickListener(
                ) {
                    // The positive button closes this activity. The neutral button only dismisses
                    // the dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        finish();

                    }
                })
                .show();
    }

    private void setClientViewsVisibility(Integer visibility){
        address_client_orig.setVisibility(visibility);
        TVTelClient.setVisibility(visibility);
        TVNameClient.setVisibility(visibility);
        TVPayment_type.setVisibility(visibility);
        TVService_total.setVisibility(visibility);

        if(TVAuto_plate.equals("")){
            TVAuto_model.setVisibility(View.GONE);
            TVAuto_plate.setVisibility(View.GONE);
        }else{
            TVAuto_model.setVisibility(visibility);
            TVAuto_plate.setVisibility(visibility);
        }
        frame_client.setVisibility(visibility);
        mGoClientWaze.setVisibility(visibility);
        mGoClientMaps.setVisibility(visibility);
        // The destination views stay hidden whenever addressDest is empty or the literal text
        // "null", whatever visibility is requested.
        if(addressDest.equals("") || addressDest.equals(null) || addressDest.equals("null")){
            mGoDestinyWaze.setVisibility(View.GONE);
            mGoDestinyMaps.setVisibility(View.GONE);
            address_client_dest.setVisibility(View.GONE);
            LLDestiny.setVisibility(View.GONE);
        } else {
            mGoDestinyWaze.setVisibility(visibility);
            mGoDestinyMaps.setVisibility(visibility);
            address_client_dest.setVisibility(visibility);
            LLDestiny.setVisibility(visibility);
        }
        mStartedTicket.setVisibility(visibility);

        // The close slider is only ever hidden here and never shown, so it stays hidden until
        // another step shows it.
        if(visibility == View.INVISIBLE || visibility == View.GONE) {
            mCloseTicket.setVisibility(visibility);
        }

        // Texts are cleared only on GONE. INVISIBLE keeps them, so the views can be shown again
        // with their content.
        if (visibility == View.GONE) {
            address_client_orig.setText("");
            TVTelClient.setText("");
            TVNameClient.setText("");
            TVPayment_type.setText("");
            TVService_total.setText("");
        }


    }


    /**
     * The status is sent as an update (action "u"), with the ticket details serialized as JSON in
     * the last argument. The call blocks until the request finishes and then waits a further 200
     * ms. Failures during the request are swallowed.
     */
    public Integer callUpdateStatus(String status){
        JSONObject productObj = new JSONObject();
        try{
            productObj.put("tel_client", clientPhone);
            productObj.put("name_client", clientName);
            // With org.json, putting a null value removes the key. If clientEmail or channel is
            // still null, its key is left out of the body.
            productObj.put("email_client", clientEmail);
            productObj.put("base_tax", baseTax);
            productObj.put("ws", channel);
            productObj.put("auto_model", autoModel);
            productObj.put("auto_plate", autoPlate);
            productObj.put("name_partner",  partnerName);
            productObj.put("mobile_partner", partnerMobile);
            productObj.put("license_partner",partnerLicense);
            productObj.put("installment_value", installmentValue);
            productObj.put("installment_value", installmentValue);
            productObj.put("signal_pdf", extraDetail);
            productObj.put("invoice_id", invoiceId);
            productObj.put("service_extra_msg", serviceExtraMsg);
            productObj.put("payment_token", paymentToken);
            productObj.put("ticket_ref", ticketRef);

        }catch (org.json.JSONException e){}

        CallAPI.FinalResults mCallApi = null;
        try{
            String input = productObj.toString();
            mCallApi = (CallAPI.FinalResults) new CallAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://" + apiHost + "/api/tickets/" + ticketId + "/", "TICC", token, ticketId, status, ticketBranch, paymentTotal, "", "", "", latOrig, longOrig, latDest, longDest, "u", installmentValue, extra5, extraDetail, invoiceId, input).get();
            Thread.sleep(200);
        }catch(Exception t){}

        return mCallApi.getResponseCode();
    }

    public void callAlarm(){
        // This is a one-shot wake-up alarm due 1 ms from now, so it fires almost at once even
        // while the device sleeps.
        PendingIntent pit = PendingIntent.getBroadcast(this , 0, new Intent(this, AlarmReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager)(getSystemService(Context.ALARM_SERVICE));
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1, pit);
    }

    public static void callAlarmSync(Context context){
        // Both alarms use the same PendingIntent with request code 0. The repeating alarm set
        // below therefore replaces this one-shot alarm, and its own first trigger is at the
        // current time.
        pitSync = PendingIntent.getBroadcast(context , 0, new Intent(context, AlarmReceiverSync.class), 0);
        alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1, pitSync);

        //Repeat every 2 minutes
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 120000, pitSync);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onResume(){
        super.onResume();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction("me.automove.automoveme.RECEIVE_JSON");
        localBroadcastManager.registerReceiver(messageReceiver, intentFilter);
    }

    public static AlarmManager alarmManager;
    public static PendingIntent pitSync;
    @Override
    protected void onStart() {
        super.onStart();
        active = true;
        // Start the sync service if needed and bind to it.
        final boolean loggable = Log.isLoggable(TAG, Log.VERBOSE);
        Intent intent = new Intent(this, SyncService.class);
        startService(intent);
        bindService(intent, serviceConnection, 0);
        try{
            Bundle bundle = getIntent().getExtras();
            Intent intent_m = new Intent("me.automove.automoveme.RECEIVE_JSON");
            // These extras come from the notification that launched the activity. A missing bundle
            // or key, or an unset clientChannel, throws and is ignored, and then nothing is
            // broadcast. The sent text is the reply prefix plus the second element of
            // clientChannel.
            if(bundle.getString("NOTIFICATION_YES").equals("1")){
                intent_m.putExtra("json", "ROK#" + clientChannel[1]);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent_m);
            }else if(bundle.getString("NOTIFICATION_NO").equals("1")){
                intent_m.putExtra("json", "RNK#" + clientChannel[1]);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent_m);
            }
        }catch(Exception e){

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopUiUpdates();
        active = false;

        // Don't update status if the service hasn't started.
        if (serviceBound) {
            // Only keep the service running if the timer is actually running. If
            // the timer isn't running then don't bother running the service.
            if (SyncService.isTimerRunning()) {
                // The service should continue running until the timer stops. So let's
                // ensure that's the case by making it a foreground service.
                syncService.foreground();
            } else {
                stopService(new Intent(this, SyncService.class));
            }
            unbindService(serviceConnection);

            // Either we stopped the service in the block above or the service
            // will continue running in the background until the timer finishes.
            serviceBound = false;
        }
    }

    public void runButtonClick()  {
        // Check if the service is bound before calling isTimerRunning() to ensure
        // that the returned value is valid.
        if (serviceBound && !SyncService.isTimerRunning()) {
            // If the timer isn't already running, then start it.
            if (!Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Starting timer");
            }
            // Start the timer, then start the UI updates.
            SyncService.startTimer();
            startUiUpdates();
        } else if (serviceBound && SyncService.isTimerRunning()){
            // Stop the timer if it's running, then stop the UI updates.
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Stopping timer");
            }
            syncService.stopTimer();
            stopUiUpdates();
        }
    }

    /**
     * UI update messages are sent on every start. The pending sync runnable is posted only while
     * defCon is false, and it sets defCon to true after running, so it runs once per connection.
     */
    private void startUiUpdates() {
        // Start the UI update loop and, once per connection, the pending sync task.
        uiHandler.sendEmptyMessage(0);
        if(defCon == false){
            syncRunnable = new Runnable() {
                @Override
                public void run() {
                    runPendingSync(LoginActivityAdditional.this);
                    defCon = true;
                    return;
                }
            };
            // Start the initial runnable task by posting through the handler
            uiHandler.post(syncRunnable);
        }
    }

    private void stopUiUpdates() {
        uiHandler.removeMessages(0);
    }

    /**
     * After the given delay, the ticket recovery prompt is shown only when the launching intent
     * has RECOVER set to "1". Missing extras throw and are ignored, so no dialog appears.
     */
    public void verifyOpenTicket(long time){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Bundle bundle = getIntent().getExtras();
                try{
                    if(bundle.getString("RECOVER").equals("1")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivityAdditional.this);
                        builder.setTitle("TICKET EM ANDAMENTO");
                        builder.setMessage(getResources().getString(R.string.open_ticket_available));
                        builder.setPositiveButton("SAIR", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Leaving marks no ticket as active, so the prompt is not raised
                                // again for this ticket.
                                sessionManager2.setPreferences(mContext, "ACTIVE", "0");
                            }
                        });

                        builder.setNegativeButton("ABRIR", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                recoverTicket();
                            }
                        });

                        builder.show();
                    }
                }catch(Exception rt){

                }
            }
        }, time);
    }

    public void showServiceExtra(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RESPOSTAS DO CLIENTE");
        try{
            // DATA holds the ticket JSON. After an end it is empty, and parsing fails into the
            // default message.
            JSONObject jsonObject = new JSONObject(sessionManager2.getPreferences(LoginActivityAdditional.this, "DATA"));
            serviceExtraMsg = jsonObject.getString("service_extra_msg");
        }catch(Exception s){
            serviceExtraMsg = "Nenhuma mensagem adicional";
        }
        builder.setMessage(serviceExtraMsg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    public void showMessage(final String message){
        Handler handler = new Handler();
        // The 200 ms delay posts the dialog after the current UI work on the main thread.
        handler.postDelayed(new Runnable() {
            public void run() {
                Bundle bundle = getIntent().getExtras();
                try{

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivityAdditional.this);
                    builder.setTitle("STATUS");
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.show();

                }catch(Exception rt){

                }
            }
        }, 200);
    }

    /**
     * The stored AUDIO_VOLUME is a percentage of maxValue, truncated toward zero. For example, a
     * max of 15 at 80 gives 0.15 * 80 = 12.0, so the result is 12. An unreadable or missing value
     * is rewritten as "80" and used as 80.
     */
    public Integer getDefinedVolume(Integer maxValue){
        Double valor_setado = 100.0d;
        try{
            valor_setado = Double.valueOf(sessionManager2.getPreferences(LoginActivityAdditional.this, "AUDIO_VOLUME"));
        }catch(Exception a){
            sessionManager2.setPreferences(getApplicationContext(), "AUDIO_VOLUME", "80");
            valor_setado = 80.0d;
        }

        double valorAjustado = maxValue / 100.0;
        valorAjustado = valor_setado * valorAjustado;
        return Double.valueOf(valorAjustado).intValue();
    }

    public void setupVolume(){
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The current volume is saved before it is overwritten so that it can be restored later.
        // Flag 0 sets the volume without showing the system volume UI.
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getDefinedVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
    }

    /**
     * Half of base_tax, rounded HALF_UP to two places. For example, "45.25" gives 22.625, which is
     * exact in binary and prints as "22.63". Returns "35.00" if DATA is not JSON or lacks
     * base_tax.
     */
    public String getCurrentCancelTaxDefault(){
        String cancel_tax = "35.00";
        try{
            JSONObject jsonObject = new JSONObject(sessionManager2.getPreferences(LoginActivityAdditional.this, "DATA"));
            float baseTaxF = Float.parseFloat(jsonObject.getString("base_tax"));
            float newTaxF = baseTaxF / 2;
            // BigDecimal(float) keeps the float's exact binary value. A half that is not exactly
            // representable rounds from that value, not from its decimal text.
            BigDecimal outputB  = new BigDecimal(newTaxF).setScale(2, RoundingMode.HALF_UP);
            cancel_tax = outputB.toString();
        }catch(Exception er){
        }
        return cancel_tax;
    }

    /**
     * This is the full base_tax with two decimals, e.g. "70" gives "70.00". It uses the same
     * "35.00" fallback as the halved variant.
     */
    public String getCurrentCancelTaxCommaAfter10(){
        String cancel_tax = "35.00";
        try{
            JSONObject jsonObject = new JSONObject(sessionManager2.getPreferences(LoginActivityAdditional.this, "DATA"));
            float baseTaxF = Float.parseFloat(jsonObject.getString("base_tax"));
            float newTaxF = baseTaxF;
            BigDecimal outputB  = new BigDecimal(newTaxF).setScale(2, RoundingMode.HALF_UP);
            cancel_tax = outputB.toString();
        }catch(Exception er){
        }
        return cancel_tax;
    }

    /**
     * Builds a one-line status string, e.g. "V:12, LT:-23.5, LG:-46.6". The version is empty if
     * the package lookup fails. Both coordinates become "ERRO" when neither location permission is
     * granted or when the lookup throws.
     */
    public static String setPartnerInfo(){
        String lat_str = "";
        String long_str = "";
        String version_code = "";
        try{
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version_code = String.valueOf(pInfo.versionCode);
        }catch(Exception v){
            version_code = "";
        }

        try{
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(lat_str.equals("")){
                    lat_str = "ERRO";
                }
                if(long_str.equals("")){
                    long_str = "ERRO";
                }
                Toast.makeText(mContext, mContext.getResources().getString(R.string.no_gps_connection), Toast.LENGTH_LONG).show();
            }else{
                // Once lat_part has been set, the cached static coordinates are reused and the
                // provider is not queried again.
                if(lat_part == null || lat_part == null){
                    locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
                    bestProvider = String.valueOf(locationManager.getBestProvider(new Criteria(), true)).toString();
                    // If there is no last known location, the next line throws. The catch below
                    // then reports "ERRO" for both coordinates.
                    location = locationManager.getLastKnownLocation(bestProvider);
                    lat_part = Double.valueOf(location.getLatitude());
                    long_part = Double.valueOf(location.getLongitude());
                }
                lat_str = lat_part.toString();
                long_str = long_part.toString();

                if(lat_str.equals("")){
                    lat_str = "ERRO";
                }
                if(long_str.equals("")){
                    long_str = "ERRO";
                }
            }
        }catch(Exception e){
            lat_str = "ERRO";
            long_str = "ERRO";
        }
        return "V:" + version_code + ", " + "LT:" + lat_str + ", " + "LG:" + long_str;
    }

}
