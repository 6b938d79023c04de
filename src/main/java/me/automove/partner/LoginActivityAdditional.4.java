package me.automove.partner;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.google.firebase.messaging.FirebaseMessaging;
import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import me.automove.partner.Services.SyncService;
import me.automove.partner.Ticket.RestoreTicket;

public class LoginActivityAdditional extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, LocationListener, View.OnClickListener {

    private TextView connectionStatusText;
    private Runnable pendingRunnable;
    SessionManager sessionManager2 = new SessionManager();

    private String locationPermission;
    private int permissionRequestCode;

    private Boolean isConnected = true;

    private UserLoginTask loginTask = null;
    DecimalFormat decimalFormat = null;
    Location originLocation = new Location("point O");
    private String ticketId = "";
    private String ticketStatus = "";
    private String paymentToken = "10";
    private String ticketBranch = "";
    private String paymentTotal = "";
    private String partnerName = "";
    private String partnerMobile = "";
    private String partnerLicense = "";
    private String partnerPpToken = "";
    private String partnerPpAccountId = "";
    private String partnerPpPct = "";
    private String servicePartner = "";
    private String installmentNumber = "1";
    private static String loginCredentials = null;
    Uri contentUri = null;

    public String ticketStage = "";
    public static boolean defCon = false;

    public static TextView partnerInfoTextView;

    public static Context mContext;

    // UI references.
    View contentView;
    View footerView;
    public static Switch mAvailableButton = null;
    public static Button mGoClientWaze = null;
    public static Button mGoClientMaps = null;
    public static Button mGoDestinyWaze = null;
    public static Button mGoDestinyMaps = null;
    public static SeekBar mCloseTicket = null;
    public static SeekBar mStartedTicket = null;
    public static TextView TVNameClient = null;
    public static TextView address_client_orig = null;
    public static TextView address_client_dest = null;
    public static TextView TVTelClient = null;
    public static TextView TVAuto_model = null;
    public static TextView TVAuto_plate = null;
    public static TextView TVService_total = null;
    public static TextView TVPayment_type = null;
    public static LinearLayout frame_client = null;
    public static LinearLayout LLDestiny = null;
    public static TextView mTVTicketTypeAdditional = null;
    public static TextView mTVServiceNameAdditional = null;
    public static TextView mTVServiceExtra = null;
    private static String userId = "";
    public static String service_list_partner = "";
    public static Boolean serverActive = false;
    public static String timezoneId = "";

    private SyncService syncService;
    LocalBroadcastManager localBroadcastManager;
    Message message = null;
    public static class NetworkStateReceiver extends BroadcastReceiver {
        /**
         * 1 means connected and 0 means connectivity was lost. The value is shared by every
         * instance and read by both swipe bars.
         */
        public static int internetStatus = 1;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts without extras leave the status unchanged. So does a missing network
                // when EXTRA_NO_CONNECTIVITY is not set.
                if (intent.getExtras() != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                    if (ni != null && ni.isConnectedOrConnecting()) {
                        Log.i("NetworkStateReceiver", "Network " + ni.getTypeName() + " connected");

                        internetStatus = 1;

                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        internetStatus = 0;
                        Toast.makeText(context, "Sua conexão com a internet foi perdida!", Toast.LENGTH_LONG).show();

                    }
                }
            } catch (Exception e) {

            }
        }
    }

    private String token = "";

    public LoginActivityAdditional() throws GeneralSecurityException {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag value is applied before setContentView so it affects the window from the first
        // frame.
        getWindow().addFlags(6815872);

        setContentView(R.layout.activity_login_activity_additional);

        // Set early because the switch listener and the delayed runnables read the static context
        // rather than the instance.
        mContext = this;

        //set message class
        message = new Message(this);

        // The view fields are static so code outside this instance can update them. Each onCreate
        // rebinds them to the newest layout.
        partnerInfoTextView = (TextView) findViewById(R.id.partner_info);

        new RestoreTicket();

        timezoneId = getTimezone();

        mAvailableButton = (Switch) findViewById(R.id.available_button);
        // Turning the switch on starts a connection only when no sync timer is running, the saved
        // "conectCOunt" is "0" and the location and network check returns true. Turning it off
        // always tears down both sockets and resets the count to 0.
        mAvailableButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                if (isChecked) {

                    FirebaseMessaging.getInstance().subscribeToTopic("partner_news");

                    String conectCOun = "0";

                    try {

                        conectCOun = sessionManager2.getPreferences(LoginActivityAdditional.this, "conectCOunt");

                    } catch (Exception e) {

                    }

                    // A saved count other than "0" means a connection is already in progress, so
                    // toggling on again does not start a second one.
                    if (!SyncService.isTimerRunning() && conectCOun.equals("0") && checkLocationAndNetwork().equals(true)) {

                        SyncService.conectCOunt = SyncService.conectCOunt + 1;

                        sessionManager2.setPreferences(mContext, "conectCOunt", SyncService.conectCOunt.toString());

                        connectionStatusText.setText(getResources().getString(R.string.connecting));


                        sessionManager2.setPreferences(mContext, "service", "1");
                        serverActive = true;

                        // The service is started by the delayed runnable, not here, so
                        // runButtonClick runs first.
                        timerDelaySync(200);

                    }
                } else {

                    try {

                        // Builds the topic suffix from loginCredentials: it takes the text after
                        // the last "=" and keeps it up to the first ":". For example, "a=b=42:x"
                        // gives "partner_news_42". A null or malformed value throws, and the catch
                        // ignores it.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("partner_news_"+loginCredentials.toString().substring(loginCredentials.toString().lastIndexOf("=")+1).substring(0, loginCredentials.toString().substring(loginCredentials.toString().lastIndexOf("=")+1).indexOf(":")));

                    } catch (Exception e) {

                    }

                    // The reset count is persisted so the next onCreate sees "0" and does not
                    // reconnect on its own.
                    SyncService.conectCOunt = 0;
                    sessionManager2.setPreferences(mContext, "conectCOunt", SyncService.conectCOunt.toString());


                    isConnected = false;
                    serverActive = false;

                    mAvailableButton.setTextColor(Color.RED);
                    defCon = false;

                    // Each socket is closed in its own try, so a null or failed server socket does
                    // not keep the client from disconnecting.
                    try {
                        SyncService.mSigWsServer.disconnect();
                        SyncService.mSigWsServer.getSocket().close();
                        SyncService.mSigWsServer = null;
                    } catch (Exception e) {

                    }

                    try {
                        SyncService.mSigWsClient.disconnect();
                        SyncService.mSigWsClient = null;
                    } catch (Exception e) {

                    }

                    sessionManager2.setPreferences(mContext, "service", "0");

                    runButtonClick();

                    connectionStatusText.setText(getResources().getString(R.string.disconected));

                    trackExperience("Parceiro Principal","Desconectou");

                }

            }

        });

        TVNameClient = (TextView) findViewById(R.id.name_client);

        address_client_orig = (TextView) findViewById(R.id.address_client_orig);
        address_client_dest = (TextView) findViewById(R.id.address_client_dest);
        TVTelClient = (TextView) findViewById(R.id.tel_client);

        TVService_total = (TextView) findViewById(R.id.TVService_total);
        TVPayment_type = (TextView) findViewById(R.id.TVPayment_type);

        Linkify.addLinks(TVTelClient, Linkify.PHONE_NUMBERS);

        frame_client = (LinearLayout) findViewById(R.id.frame_client);
        LLDestiny = (LinearLayout) findViewById(R.id.LLDestiny);

        mTVTicketTypeAdditional = (TextView) findViewById(R.id.TVTicketTypeAdditional);
        mTVTicketTypeAdditional.setGravity(Gravity.CENTER_HORIZONTAL);
        mTVServiceNameAdditional = (TextView) findViewById(R.id.TVServiceNameAdditional);
        mTVServiceExtra = (TextView) findViewById(R.id.TVServiceExtra);
        mTVServiceExtra.setGravity(Gravity.RIGHT);

        TVAuto_model = (TextView) findViewById(R.id.TVAuto_model);
        TVAuto_plate = (TextView) findViewById(R.id.TVAuto_plate);

        footerView = findViewById(R.id.login_form);
        contentView = findViewById(R.id.login_progress);

        mGoClientWaze = (Button) findViewById(R.id.go_client_waze);
        mGoClientWaze.setOnClickListener(this);

        mGoClientMaps = (Button) findViewById(R.id.go_client_maps);
        mGoClientMaps.setOnClickListener(this);

        mGoDestinyWaze = (Button) findViewById(R.id.go_destiny_waze);
        mGoDestinyWaze.setOnClickListener(this);

        mGoDestinyMaps = (Button) findViewById(R.id.go_destiny_maps);
        mGoDestinyMaps.setOnClickListener(this);

        mCloseTicket = (SeekBar) findViewById(R.id.close_ticket);
        mCloseTicket.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_forward_black_24dp));
        // A release above 95 counts as a completed swipe. Anything lower puts the arrow thumb
        // back.
        mCloseTicket.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if(progress > 95){
                    seekBar.setThumb(getResources().getDrawable(R.drawable.com_facebook_close));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(seekBar.getProgress() > 95){
                    // Closing the ticket only goes ahead while the receiver last reported a
                    // connection. Otherwise the bar snaps back to 0.
                    if (NetworkStateReceiver.internetStatus == 1) {

                        // The branch sent with the close request is the logged-in user id.
                        ticketBranch = userId;

                        trackExperience("Parceiro Principal","Finalizando corrida");

                        goEnd(token, ticketId, "2", paymentToken, ticketBranch, paymentTotal, installmentNumber);
                    } else {
                        seekBar.setProgress(0);
                        Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }else{
                    seekBar.setThumb(ContextCompat.getDrawable(LoginActivityAdditional.this, R.drawable.ic_forward_black_24dp));
                }

            }
        });

        mStartedTicket = (SeekBar) findViewById(R.id.started_ticket);
        mStartedTicket.setThumb(getResources().getDrawable(R.drawable.ic_forward_black_24dp));
        mStartedTicket.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){

                if(progress > 95){
                    seekBar.setThumb(getResources().getDrawable(R.drawable.com_facebook_close));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // A completed start swipe hides this bar and shows the close bar. The ticket always
            // moves from started to closed in that order.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(seekBar.getProgress() > 95){
                    if (NetworkStateReceiver.internetStatus == 1) {
                        ticketStage = "STARTED";

                        mStartedTicket.setVisibility(View.GONE);
                        // The progress is reset to 1 and the thumb restored, so the bar is ready
                        // if it is shown again.
                        mStartedTicket.setProgress(1);
                        mStartedTicket.setEnabled(true);
                        mStartedTicket.setThumb(getResources().getDrawable(R.drawable.ic_forward_black_24dp));
                        mCloseTicket.setVisibility(View.VISIBLE);

                        trackExperience("Parceiro Principal","Iniciou corrida");
                    } else {
                        trackExperience("Parceiro Principal","Falha ao iniciar corrida");
                        seekBar.setProgress(0);
                        Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }else{
                    seekBar.setThumb(getResources().getDrawable(R.drawable.ic_forward_black_24dp));
                }

            }
        });

        // US locale with the grouping separator replaced by '.', so formatting 1234567 gives
        // "1.234.567".
        decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);

        locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        // This request code identifies the location permission result when it comes back.
        permissionRequestCode = 201;
        int myCheckSelfPermission = ActivityCompat.checkSelfPermission(this, locationPermission);

        boolean myRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermission);
        if (myCheckSelfPermission != PackageManager.PERMISSION_GRANTED) {
            // First request
            requestLocationPermission();
        }

        contentUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        try {
            // A "CRASH" extra of "1" forces the switch off and shows the default error. If there
            // are no extras the lookup throws and is ignored.
            if (getIntent().getExtras().getString("CRASH").equals("1")) {
                mAvailableButton.setChecked(false);
                showMessage(this.getString(R.string.error_default));
            }
        } catch (Exception e) {
        }

        mTVServiceExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showServiceExtra();
            }
        });

        verifyOpenTicket(3000);

        // This must be bound before the block below, which sets its text and toggles the switch
        // whose listener also writes to it.
        connectionStatusText = (TextView) findViewById(R.id.timer_text_view);

        token = sessionManager2.getPreferences(this, "token");
        userId = sessionManager2.getPreferences(this, "userid");
        partnerName = sessionManager2.getPreferences(this, "name_partner");
        partnerMobile = sessionManager2.getPreferences(this, "mobile_partner");
        partnerLicense = sessionManager2.getPreferences(this, "license_partner");
        partnerPpToken = sessionManager2.getPreferences(this, "pp_token_partner");
        partnerPpAccountId = sessionManager2.getPreferences(this, "pp_account_id_partner");
        partnerPpPct = sessionManager2.getPreferences(this, "pp_pct_partner");
        servicePartner = sessionManager2.getPreferences(this, "service_partner");
        service_list_partner = sessionManager2.getPreferences(this, "service_list_partner");

        try {
            // A saved count other than "0" means the partner was connected when the activity was
            // last destroyed, so the connection is restored here.
            if (!sessionManager2.getPreferences(this, "conectCOunt").equals("0")) {

                // If the sync timer is still running, the existing connection is kept and defCon
                // marks it. Otherwise the service is started again and the count is incremented.
                if (!SyncService.isTimerRunning()) {
                    defCon = false;
                    SyncService.conectCOunt = SyncService.conectCOunt + 1;
                    isConnected = false;

                    Intent serviceIntent = new Intent(this, SyncService.class);
                    startService(serviceIntent);
                    // Flags of 0 do not create the service on bind, so startService has to come
                    // first.
                    bindService(serviceIntent, serviceConnection, 0);

                    sessionManager2.setPreferences(mContext, "conectCOunt", SyncService.conectCOunt.toString());

                    connectionStatusText.setText(getResources().getString(R.string.connecting));

                    sessionManager2.setPreferences(mContext, "service", "1");
                    serverActive = true;
                    timerDelaySync(200);
                } else {
                    defCon = true;
                }

                mAvailableButton.setChecked(true);

            } else {
                mAvailableButton.setChecked(false);
                // When not connected, the switch is turned on after 1 s. This runs the listener's
                // connection attempt.
                timerDelayAvailable(1000);
            }
        } catch (Exception e) {
            // A missing or unreadable count leaves the switch off.
            mAvailableButton.setChecked(false);
        }

        trackExperience("Parceiro Principal","Abriu App");
    }

    public void timerDelayAttemptBeAvailable(long delay) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                attemptBeAvailable();

                try {
                    // Keep-alive is set on the server socket only when it exists. A null socket
                    // throws, and the exception is ignored.
                    SyncService.mSigWsServer.getSocket().setKeepAlive(true);
                } catch (Exception e) {
                }

                setClientViewsVisibility(View.GONE);
            }
        }, delay);
    }

    public void timerDelayAccept(long delay) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, delay);
    }

    public void refreshPage() {

        // Restarts the activity with its own intent. The zero transitions hide the close and
        // reopen from the user.
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    public void timerDelaySync(long delay) {

        Handler handler = new Handler();
        // Only the latest scheduled runnable is kept in pendingRunnable. Earlier ones still run
        // when their delay ends.
        pendingRunnable =
                new Runnable() {

                    @Override
                    public void run() {

                        runButtonClick();

                        // The service is started and bound only while isConnected is false, so
                        // repeated syncs do not rebind it.
                        if (isConnected.equals(false)) {

                            Intent serviceIntent = new Intent(LoginActivityAdditional.mContext, SyncService.class);
                            startService(serviceIntent);
                            bindService(serviceIntent, serviceConnection, 0);

                            trackExperience("Parceiro Principal","Conectou");
                        }
                    }
                };
        handler.postDelayed(pendingRunnable, delay);
    }

    public void timerDelayAvailable(long delay) {

        Handler handler = new Handler();
        pendingRunnable =
                new Runnable() {
                    @Override
                    public void run() {

                        mAvailableButton.setChecked(true);
                    }
                };
        handler.postDelayed(pendingRunnable, delay);
    }

    // Shows the form again and hides the progress view.
    private void hideProgress() {
        // animate() needs API 12 and up. Older devices only swap visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            try {
                footerView.setVisibility(View.VISIBLE);
                footerView.animate().setDuration(shortAnimTime).alpha(
                        1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });

                contentView.setVisibility(View.GONE);
                contentView.animate().setDuration(shortAnimTime).alpha(
                        0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
            } catch (Exception e) {

            }
        } else {
            contentView.setVisibility(View.GONE);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The activity field must be assigned before execute, because both callbacks dereference it.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        LoginActivityAdditional activity = null;
        private String username;
        private String password;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each credential is "user:password". A matching user returns whether the password
            // matches. No match returns true.
            for (String credential : CREDENTIALS) {
                String[] pieces = credential.split(":");
                if (pieces[0].equals(username)) {
                    // Account exists, return true if the password matches.
                    return pieces[1].equals(password);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            activity.loginTask = null;
            activity.hideProgress();

            // On success the activity finishes. On failure the error is shown on the password
            // field and it takes focus.
            if (success) {
                activity.finish();
            } else {
                activity.passwordField.setError(activity.getString(R.string.error_incorrect_password));
                activity.passwordField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            activity.loginTask = null;
            activity.hideProgress();
        }
    }

    private interface EmailQuery {
        /**
         * Cursor reads by index depend on this order: ADDRESS is column 0 and IS_PRIMARY is column
         * 1.
         */
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

    }


}
