/*
 * Runs the partner's main screen for client tickets: an availability switch connects the partner
 * to a server channel over WebSocket, and a local-broadcast receiver reacts to socket frames by
 * their first three characters. An offer shows a request dialog and rings. The partner's
 * acceptance sends a control code, and the server's SCI reply carrying that code loads the ticket,
 * shows the client panel and opens a second, client channel. Two AsyncTask loops post position
 * frames to the main thread every 6, 10 or 60 seconds, on the server or the client socket. Most
 * state lives in static fields shared with SyncService and the dialog classes, and network calls
 * block on AsyncTask.get(). Every ticket end goes through goEndCancelled, which reports to the
 * ticket API and resets defCon, defSci and countSyncMessages so the next connection and ticket
 * start fresh.
 */
package me.automove.partner;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;
import com.neovisionaries.ws.client.WebSocket;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import me.automove.partner.Api.CallApiCalendar;
import me.automove.partner.Legal.LegalActivity;
import me.automove.partner.Services.SyncRestarterBroadcastReceiver;
import me.automove.partner.Services.SyncService;
import me.automove.partner.Ticket.RestoreTicket;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the loader callback for profile contact emails, the one-shot
 * LocationListener used by getLocation, and the click handler that onClick routes by view id to
 * the four navigation buttons.
 */
public class LoginActivityAdditional extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,  LocationListener, View.OnClickListener  {


	/**
	 * Set true in onStart and false in onStop and onDestroy, so other classes can tell whether an
	 * instance is currently started.
	 */
	public static boolean active = false;
	// Credentials as "email:password"
	private static final String[] credentials = new String[] {
		"foo@example.com:hello",
		"bar@example.com:world"
	};

	private static String apiHost = "api-server.example";

	/**
	 * Joins a command and its JSON payload in the sync loops, giving frames such as "LPC#{...}";
	 * the receiver splits incoming frames on the same character.
	 */
	private static String fieldSeparator = "#";
	/**
	 * True while a socket loop counts as connected. startUiUpdates runs restartServerConnection
	 * only while it is false, and the sync loops do their distance checks only while it is true;
	 * goEndCancelled and the switch's off branch clear it.
	 */
	public static boolean defCon = false;
	/**
	 * Marks the current ticket as ended or handed off. The RCT branch runs once per ticket because
	 * it sets this first, LPCOK is ignored while it is set, and the sync loops stop revealing the
	 * close bar; ROK and restartServerConnection clear it.
	 */
	public static boolean defEnd = false;
	/**
	 * Set by the first SCI frame that carries the matching control code, so repeated SCI frames
	 * are ignored; goEndCancelled and the scheduled-ticket branch clear it.
	 */
	public static boolean defSci = false;

	/**
	 * Partner position in decimal degrees, null until getLocation, onLocationChanged,
	 * recoverTicket, setPartnerInfo or the client loop stores a fix; both sync loops send these
	 * values in each frame.
	 */
	public static Double lat_part = null;
	public static Double long_part = null;

	private static String key = null;
	/**
	 * The static view references are filled in onCreate and read by the receiver, the sync loops
	 * and the static helpers, so they always point at the views of the most recently created
	 * instance.
	 */
	public static Switch mAvailableButton = null;
	public static Button  mGoClientWaze = null;
	public static Button  mGoClientMaps = null;
	public static Button  mGoDestinyWaze = null;
	public static Button  mGoDestinyMaps = null;
	public static SeekBar mCloseTicket = null;
	public static SeekBar mStartedTicket = null;
	public static TextView TVNameClient=null;
	public static TextView address_client_orig=null;
	public static TextView address_client_dest=null;
	public static TextView TVTelClient=null;
	public static TextView TVAuto_model=null;
	public static TextView TVAuto_plate=null;
	public static TextView TVService_total=null;
	public static TextView TVPayment_type=null;
	public static LinearLayout frame_client=null;
	public static LinearLayout LLDestiny=null;
	public static TextView mTVTicketTypeAdditional = null;
	public static TextView mTVServiceNameAdditional = null;
	public static TextView mTVServiceExtra = null;
	public static TextView partnerInfoTextView;
	private static String infoText="";
	/**
	 * Partner's service list from preferences; it is sent as "service_list" in each location frame
	 * and saved with an accepted ticket under DATA_SERVICE_LIST_PARTNER.
	 */
	public static String service_list_partner="";
	/**
	 * Set to the new instance in onCreate; static helpers such as sendSocketMessage,
	 * setPartnerInfo and the receiver's preference writes use it as their Context.
	 */
	public static Context mContext;
	public static Location location = null;
	/**
	 * Drives the ten-second connection-timer loop and also runs the restartServerConnection task
	 * posted by startUiUpdates; stopUiUpdates removes only its timer messages.
	 */
	private final Handler uiHandler = new UIUpdateHandler(this);
	/**
	 * Set when the client channel answers LPCOK, and by recoverTicket; timerDelayVerifyCancel
	 * closes the ticket as cancelled if it is still false 30 seconds after the first client frame.
	 */
	public static Boolean clientActive= false;
	/**
	 * Offers (AFI, AIS, AFT) are shown only while this is true. It is cleared when an SCI ticket
	 * is accepted, when the switch goes off and by recoverTicket, and set again when the partner
	 * goes available, on BCO, after a scheduled booking and when a ticket ends.
	 */
	public static Boolean serverActive= false;
	public static String hope="";

	private static final String TAG = LoginActivityAdditional.class.getSimpleName();

	/**
	 * Random code from 10000 to 79999, made on the first ROK while it is 0 and kept afterwards; it
	 * ends the acceptance frame, and an SCI frame must carry the same number in its second field.
	 */
	public static int controlCode = 0;
	/**
	 * Time zone id from getTimezone; trackExperience stamps events with the current time in this
	 * zone.
	 */
	public static String timezoneId="";
	/**
	 * Handles of the running client and server location loops, kept so they can be cancelled when
	 * a ticket ends, the server connection restarts or the activity is destroyed.
	 */
	public static AsyncTask<Void,Void,Void> sync_customer;
	public static AsyncTask<Void,Void,Void> sync_server;

	//LOCATION
	public static LocationManager locationManager;

	public Criteria criteria;
	/**
	 * Provider name picked in getLocation or setPartnerInfo for last-known-location reads.
	 */
	public static String bestProvider;

	// UI references.
	View contentView;
	View footerView;

	// UI references.
	private AutoCompleteTextView usernameField;
	// UI references.
	private EditText passwordField;

	/**
	 * Action of the local broadcasts handled by messageReceiver; onResume registers the receiver
	 * for the same literal.
	 */
	public static final String RECEIVE_JSON = "me.automove.automoveme.RECEIVE_JSON";

	/**
	 * Reads and writes the key-value preferences that carry login data, the connection count and
	 * the accepted ticket across restarts.
	 */
	SessionManager sessionManager2 = new SessionManager();

	LegalActivity legalActivity = new LegalActivity();

	private Boolean firstLoad = true;

	// Keep track of the login task to ensure we can cancel it if requested.
	private UserLoginTask loginTask = null;
	/**
	 * Ring player; the receiver replaces it on every broadcast and starts it for offers and client
	 * cancellations.
	 */
	public MediaPlayer mp = null;

	/**
	 * Created with the activity on the main thread, so the runnables the sync loops post through
	 * it run on the UI thread while the loop threads only sleep.
	 */
	Handler handler = new Handler();

	private String password;

	private int counter;

	private String apiHostOverride = null;
	DecimalFormat decimalFormat = null;

	private String pendingValue = null;
	private String lastValue = null;
	private String storedValue = null;
	private String savedValue = null;
	private String selectedValue = null;
	private String currentValue = null;
	private String statusText = "";
	private String detailText = "";
	private String extraText = "";
	private String noteText = "";
	/**
	 * pointP holds the partner position on each sync tick while distances to pickup and
	 * destination are measured.
	 */
	Location pointO = new Location("point O");
	Location pointP = new Location("point P");
	Location pointD = new Location("point D");
	private String labelText = "";
	private String valueText = "";
	private String intervalText = "10";
	private String codeText = "";
	private String refText = "";
	private String tagText = "";
	private Boolean pendingFlag = false;
	private String nameText = "";
	private String phoneText = "";
	private String modelText = "";
	private String plateText = "";
	private String totalText = "";
	private String paymentText = "";
	private String originText = "";
	private String destinationText = "";
	private String typeText = "";
	private String serviceText = "";
	private String extraServiceText = "";
	private String dateText = "";
	private String timeText = "";
	private String clientIdText = "";
	private String serviceIdText = "";
	private String modeText = "1";
	private String channelText = "";
	private String tokenText = "";
	private String responseText = "";

	Uri contentUri = null;
	String currentLat = "0";
	String currentLong = "0";
	/**
	 * "TOBESTARTED" after acceptance or reconnection and "STARTED" once the start bar is slid; the
	 * sync loops switch from LPC to THS frames when it reads "STARTED".
	 */
	public String ticketStage = "";

	private String lastMessage = "";

	/**
	 * While 0, the next LPC tick schedules timerDelayVerifyCancel and raises it, so the
	 * cancellation check is scheduled once per ticket; goEndCancelled sets it back to 0.
	 */
	public Integer countSyncMessages=0;


	public static final String PREFS_NAME = "MyPrefsFile";


	/**
	 * Music-stream volume saved by setupVolume before an offer rings, restored by the ring
	 * player's completion listener.
	 */
	int previousVolume;
	AudioManager audioManager;
	//BROADCAST RECEIVER
	LocalBroadcastManager localBroadcastManager;

	public static IntentFilter intentFilter;

	/**
	 * The last offer split on '#' into at most three parts, e.g. "AFI", the channel and the JSON;
	 * element 1 is the client channel, reused by onStart when a notification answer is rebroadcast
	 * as ROK or RNK.
	 */
	public static String[] clientChannel;

	/**
	 * Alarm service and broadcast intent stored by callAlarmSync for the
	 * SyncRestarterBroadcastReceiver wake-up.
	 */
	public static AlarmManager alarmManager;
	public static PendingIntent pitSync;
	CustomDialogClass customDialog = null;
	RequestDialogClass requestDialog = null;
	Message message = null;

	Integer errorCount = 0;

	PowerManager.WakeLock wakeLock = null;

	/**
	 * First three letters of the last offer ("AFI", "AIS" or "AFT"), echoed at the front of the
	 * acceptance frame sent on ROK.
	 */
	public String ticket_type_protocol = "";
	/**
	 * Ticket type from the SCI payload: "1" loads an immediate ticket and opens its client
	 * channel, "2" books a scheduled one.
	 */
	public String ticket_type = "";
	/**
	 * schedule_date from a type "2" SCI payload, passed to the calendar entry and the confirmation
	 * dialog.
	 */
	public String schedule_date = "";

	private Runnable scheduledTask;
	private Runnable followUpTask;

	/**
	 * Holds only a weak reference, so the self-repeating delayed message does not keep a destroyed
	 * activity reachable through the message queue.
	 */
	public static class UIUpdateHandler extends Handler {
		/**
		 * The only message code; stopUiUpdates removes pending messages with this value to end the
		 * loop.
		 */
		private final static int UPDATE_TIME = 0;
		private final WeakReference<LoginActivityAdditional> activityRef;

		public UIUpdateHandler(LoginActivityAdditional activity) {
			this.activityRef = new WeakReference<LoginActivityAdditional>(activity);
		}

		@Override
		public void handleMessage(android.os.Message messages) {
			// Each handled message posts the next one ten seconds later, so the loop runs until
			// stopUiUpdates removes the pending message.
			if (messages.what == UPDATE_TIME) {
				if (Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "updating time");

				// get() returns null once the activity has been collected, so updateConnectionTimer
				// can receive null.
				updateConnectionTimer(this.activityRef.get());

				// Repeat the update every ten seconds
				sendEmptyMessageDelayed(UPDATE_TIME, 10 * DateUtils.SECOND_IN_MILLIS);

			}
		}
	}


	//SERVICE
	private SyncService syncService;

	/**
	 * True between onServiceConnected and unbinding; runButtonClick, updateConnectionTimer and the
	 * lifecycle methods touch syncService only while it is set.
	 */
	private boolean serviceBound;

	/**
	 * Shows "connecting", "disconnected" or the elapsed connection time written by
	 * updateConnectionTimer.
	 */
	private TextView connectionStatusText;



	/**
	 * Checks a username and password against the credentials array on a background thread, then
	 * finishes the activity on a match or marks the password field with an error.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		LoginActivityAdditional activity;
		private String username;
		private String password;

		UserLoginTask(LoginActivityAdditional activity, String username, String password) {
			this.activity = activity;
			this.username = username;
			this.password = password;
		}


		@Override
		protected Boolean doInBackground(Void... params) {
			// Each entry has the form "username:password"
			for (String credential : credentials) {
				String[] pieces = credential.split(":");

				// The first entry with this username decides the result; a later entry with the
				// same name is never reached.
				if (pieces[0].equals(username)) {
					// Account exists, return true if the password matches.
					return pieces[1].equals(password);
				}
			}
			// No entry has this username.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			//Reset references to login task and update state
			activity.loginTask = null;
			// hideProgress runs on both outcomes so the form is shown again.
			activity.hideProgress();
			if (success) {
				activity.finish();
			} else {
				activity.passwordField.setError(activity.getString(R.string.error_incorrect_password));
				activity.passwordField.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			//Reset references to login task and update state
			activity.loginTask = null;
			activity.hideProgress();
		}
	}
    /**
     * Branch value given to a ticket the client cancels (RCT); a ticket closed with the close bar
     * carries userId as its branch instead.
     */
    private static String emptyBranch = "";

    /**
     * While false, timerDelaySync starts and binds SyncService again; restartServerConnection sets
     * it true after opening the server channel.
     */
    private Boolean isConnected = true;

    private String latOrig = null;

    private String longOrig = null;

    private String latDest = null;

    private String longDest = null;

    private String channel = null;

    private String clientEmail = null;

    private String addressDest = "";

    private String addressOrig = "";

    private String addressOrigDetail = "";

    private String ticketRef = "";

    private String ticketId = "";

    private String pendingTicket = "";

    /**
     * Default payment token until an SCI payload supplies payment_token.
     */
    private String paymentToken = "10";

    /**
     * Branch sent with every ticket status update: userId after login data is read, empty for
     * client cancellations.
     */
    private String ticketBranch = "";

    private String paymentTotal = "";

    private String serviceName = "";

    private Boolean cancelledByUser = false;

    private String autoModel = "";

    private String autoPlate = "";

    private String clientPhone = "";

    private String clientName = "";

    private String baseTax = "";

    private String partnerName = "";

    private String partnerMobile = "";

    private String partnerLicense = "";

    private String servicePartner = "";

    private String serviceExtraMsg = "";

    private String paymentType = "";

    private String invoiceId = "";

    /**
     * Default installment count until an SCI payload or the stored DATA_INSTALLMENT_NUMBER
     * replaces it.
     */
    private String installmentNumber = "1";

    private String installmentValue = "";

    private String extra5 = "";

    private String extraDetail = "";

    /**
     * Session token from preferences, sent with the partner status and ticket API calls.
     */
    private String token = "";


    // Handles socket messages relayed by the sync service; the first three characters give the message type.
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            try {
                // A new player is created for every broadcast so that mp.start() below has a ring
                // loaded; the previous one is released unless it is still ringing. A failure here
                // is ignored.
                if (mp != null && !mp.isPlaying()) mp.release();
                mp = MediaPlayer.create(mContext, R.raw.ring);
            } catch (Exception e) {

            }

            // Only the RECEIVE_JSON action is handled; the frame is the "json" extra, and its
            // first three characters pick a branch below.
            if (intent.getAction().equals("me.automove.automoveme.RECEIVE_JSON")) {

                final String string = intent.getStringExtra("json");

                // An offer is shown only when all hold: prefix AFI or AIS (or AFT when the partner
                // mobile is "000000000"), the switch is on, serverActive is true, and the frame
                // has exactly two '#', as in "AFI#chan#{...}", so a JSON payload holding '#' is
                // ignored.
                if ((string.substring(0, 3).equals("AFI")
                        || string.substring(0, 3).equals("AIS")
                        || (string.substring(0, 3).equals("AFT") && partnerMobile.equals("000000000")))
                        && mAvailableButton.isChecked() && numCharacters(string, '#') == 2 && serverActive.equals(true)) {

                    // Raises the music stream before the ring starts; previousVolume keeps the old
                    // level for the completion listener.
                    LoginActivityAdditional.this.setupVolume();

                    ticket_type_protocol = string.substring(0, 3);

                    try {
                        // A dialog left from an earlier offer is closed first, so only the newest
                        // offer is on screen.
                        requestDialog.dismiss();
                    } catch (Exception e) {
                    }

                    try {
                        // The limit of 3 keeps any later '#' inside the JSON part;
                        // clientChannel[1] goes to the dialog and later to the ROK reply.
                        clientChannel = string.split("#", 3);

                        JSONObject json = new JSONObject(string.split("#", 3)[2]);

                        // The dialog gets the channel and the parsed offer; it cannot be
                        // cancelled, so the partner has to answer through its buttons.
                        requestDialog = new RequestDialogClass(LoginActivityAdditional.this, clientChannel[1], json);
                        requestDialog.setCancelable(false);
                        trackExperience("Parceiro Principal","Recebeu chamada:" + json);
                    } catch (Exception e) {
                        trackExperience("Parceiro Principal","Exceção ocorreu ao receber chamada:" + e.getMessage());
                    }
                    try {
                        requestDialog.show();
                    } catch (Exception e) {
                        trackExperience("Parceiro Principal","Exceção ocorreu ao receber chamada:" + e.getMessage());
                    }

                    try {
                        // callAlarm fires AlarmReceiver about 1 ms later, alongside the ring
                        // started on the next line.
                        callAlarm();
                        mp.start();
                        // Restores the music volume once the ring has played
                        final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
                            @Override
                            public final void onCompletion(final MediaPlayer mediaPlayer) {
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
                            }
                        };
                        mp.setOnCompletionListener(completionListener);
                    }catch (Exception e) {
                        trackExperience("Parceiro Principal","Exceção ocorreu ao receber chamada:" + e.getMessage());
                    }
                } else {
                    // SCI frames other than the literal "SCIOK" answer an acceptance in the form
                    // "SCI#<controlCode>#<json>"; only the first one carrying this device's
                    // control code is acted on.
                    if (string.substring(0, 3).equals("SCI") && !string.equals("SCIOK")) {
                        if(!defSci) {
                            final String[] ctrlCode = string.split("#");
                            // After ROK produced controlCode 34567, "SCI#34567#{...}" passes this
                            // check and "SCI#11111#{...}" is dropped.
                            if (ctrlCode[1].equals(String.valueOf(controlCode))) {
                                defSci = true;
                                // Stops further offers while this ticket runs; goEndCancelled sets
                                // it true again.
                                serverActive = false;
                                try {
                                    // Acknowledges the SCI on the server socket; the finally block
                                    // loads the ticket even when sending fails.
                                    sendSocketMessage("SCIOK", SyncService.mSigWsServer);
                                } catch (Exception e) {
                                } finally {
                                    JSONObject json = null;
                                    try {
                                        // The JSON is taken after the last '#', so a payload
                                        // holding '#' would be cut at that point.
                                        final String jsonText = string.substring(string.lastIndexOf("#") + 1);
                                        json = new JSONObject(jsonText);
                                    } catch (JSONException e) {
                                    } catch (Exception e) {
                                    }

                                    try {
                                        // If parsing failed, json is null and ticket_type is
                                        // cleared, so no branch below acts on the previous
                                        // ticket's type.
                                        ticket_type = "";
                                        ticket_type = json.getString("ticket_type");
                                    } catch (JSONException e) {

                                    } catch (Exception e) {
                                    }

                                    if(ticket_type.equals("1")){
                                        try {
                                            // ACTIVE "1" marks a ticket in progress;
                                            // timerDelayVerifyCancel checks it, and goEndCancelled
                                            // and the recover dialog's exit button set it back to
                                            // "0".
                                            sessionManager2.setPreferences(mContext, "ACTIVE", "1");
                                            Thread.sleep(20);
                                        } catch (Exception e) {

                                        }

                                        try {
                                            // The whole payload is saved as DATA so recoverTicket,
                                            // showServiceExtra and both cancel-tax helpers can
                                            // read it after a restart.
                                            sessionManager2.setPreferences(mContext, "DATA", json.toString());
                                            sessionManager2.setPreferences(mContext, "DATA_SERVICE_PARTNER", servicePartner);
                                            sessionManager2.setPreferences(mContext, "DATA_SERVICE_LIST_PARTNER", service_list_partner);
                                            sessionManager2.setPreferences(mContext, "DATA_TOKEN", token);
                                            sessionManager2.setPreferences(mContext, "DATA_TICKET_BRANCH", ticketBranch);
                                            // A missing key throws JSONException here, skipping
                                            // the remaining fields and view updates; the finally
                                            // block below still marks the partner busy and opens
                                            // the client channel.
                                            latOrig = json.getString("lat_orig");
                                            longOrig = json.getString("long_orig");
                                            latDest = json.getString("lat_dest");
                                            longDest = json.getString("long_dest");
                                            addressOrig = json.getString("address_orig");
                                            addressDest = json.getString("address_dest");
                                            clientPhone = json.getString("tel_client");
                                            clientName = json.getString("name_client");
                                            baseTax = json.getString("base_tax");
                                            clientEmail = json.getString("email_client");
                                            ticketId = json.getString("ticketId");
                                            autoModel = json.getString("auto_model");
                                            autoPlate = json.getString("auto_plate");
                                            paymentToken = json.getString("payment_token");
                                            installmentNumber = json.getString("installment_number");
                                            installmentValue = json.getString("installment_value");
                                            paymentType = json.getString("payment_type");
                                            invoiceId = json.getString("invoice_id");
                                            paymentTotal = json.getString("service_total");
                                            serviceExtraMsg = json.getString("service_extra_msg");
                                            ticketRef = json.getString("ticket_ref");

                                            sessionManager2.setPreferences(mContext, "DATA_INSTALLMENT_NUMBER", installmentNumber);
                                            sessionManager2.setPreferences(mContext, "DATA_INSTALLMENT_VALUE", installmentValue);
                                            sessionManager2.setPreferences(mContext, "DATA_PAYMENT_TYPE", paymentType);
                                            sessionManager2.setPreferences(mContext, "DATA_INVOICE_ID", invoiceId);
                                            sessionManager2.setPreferences(mContext, "DATA_SERVICE_TOTAL", paymentTotal);
                                            sessionManager2.setPreferences(mContext, "DATA_AUTO_MODEL", autoModel);
                                            sessionManager2.setPreferences(mContext, "DATA_AUTO_PLATE", autoPlate);

                                            TVService_total.setText(getResources().getString(
                                                    R.string.currency_type) + paymentTotal);

                                            address_client_orig.setText(getResources().getString(
                                                    R.string.address_client_orig) + ": " + addressOrig);
                                            address_client_dest.setText(getResources().getString(
                                                    R.string.address_client_dest) + ": " + addressDest);

                                            // Shows the type text that RequestDialogClass keeps in
                                            // its static ticket_type_desc.
                                            mTVTicketTypeAdditional.setText(RequestDialogClass.ticket_type_desc);

                                            mTVServiceNameAdditional.setText(json.getString("service_name"));

                                            TVTelClient.setText(clientPhone);
                                            TVAuto_model.setText(autoModel);
                                            TVAuto_plate.setText(autoPlate);

                                            Linkify.addLinks(TVTelClient, Linkify.PHONE_NUMBERS);

                                            TVNameClient.setText(getResources().getString(R.string.name_client) + ": " + clientName);

                                            // Payment type "9999" is shown as money payment; any
                                            // other value as card payment.
                                            if(paymentType.equals("9999")){
                                                TVPayment_type.setText(getResources().getString(R.string.money_payment_type));
                                            }else {
                                                TVPayment_type.setText(getResources().getString(R.string.card_payment_type));
                                            }

                                            // setClientViewsVisibility reads addressDest and the
                                            // plate text set above to decide which rows to show.
                                            setClientViewsVisibility(View.VISIBLE);

                                            channel = json.getString("channel");

                                        } catch (Exception e) {
                                            trackExperience("Parceiro Principal","Exceção ocorreu ao receber dados do cliente:" + e.getMessage());
                                        } finally {
                                            try {
                                                // isConnected and defCon are cleared before
                                                // startWebSocketSync, which sets defCon true again
                                                // once the client socket opens.
                                                isConnected = false;
                                                try {
                                                    // Stores service "0" while the partner is on a
                                                    // ticket.
                                                    sessionManager2.setPreferences(mContext, "service", "0");
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    Thread.sleep(10);
                                                } catch (InterruptedException e) {
                                                }

                                                connectionStatusText.setText(getResources().getString(R.string.disconected));
                                                defCon = false;
                                                // Opens the client channel named in the payload and
                                                // starts the LPC loop with the pickup coordinates.
                                                startWebSocketSync(channel, latOrig,longOrig);
                                            } catch (Exception e) {
                                                trackExperience("Parceiro Principal","Exceção ocorreu ao receber dados do cliente:" + e.getMessage());
                                            }
                                        }
                                    }else if(ticket_type.equals("2")){
                                        // A type "2" ticket is booked for later: defEnd keeps the
                                        // close flow off, and clearing defSci lets the next SCI
                                        // frame be handled at once.
                                        defEnd = true;
                                        defSci = false;

                                        try {
                                            latOrig = json.getString("lat_orig");
                                            longOrig = json.getString("long_orig");
                                            latDest = json.getString("lat_dest");
                                            longDest = json.getString("long_dest");
                                            clientPhone = json.getString("tel_client");
                                            baseTax = json.getString("base_tax");
                                            clientName = json.getString("name_client");
                                            clientEmail = json.getString("email_client");
                                            ticketId = json.getString("ticketId");
                                            autoModel = json.getString("auto_model");
                                            autoPlate = json.getString("auto_plate");
                                            installmentNumber = json.getString("installment_number");
                                            installmentValue = json.getString("installment_value");
                                            invoiceId = json.getString("invoice_id");
                                            paymentTotal = json.getString("service_total");
                                            schedule_date = json.getString("schedule_date");
                                            serviceName = json.getString("service_name");
                                            channel = json.getString("channel");
                                            serviceExtraMsg = json.getString("service_extra_msg");
                                            ticketRef = json.getString("ticket_ref");
                                            baseTax = json.getString("base_tax");
                                            paymentToken = json.getString("payment_token");

                                            try {
                                                // Takes the text after the first '-' and then its
                                                // second line, e.g. "Main St - 10\nUnit 3" gives
                                                // "Unit 3"; without such a line the previous value
                                                // stays.
                                                addressOrigDetail = json.getString("address_orig").split("-", 2)[1].split("\\r?\\n")[1];
                                            } catch (Exception e) {

                                            }
                                        } catch (JSONException e) {
                                            trackExperience("Parceiro Principal","Exceção ocorreu ao receber dados do cliente:" + e.getMessage());
                                        }

                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            trackExperience("Parceiro Principal","Exceção ocorreu ao receber dados do cliente:" + e.getMessage());
                                        } finally {
                                            try {
                                                // Re-enables offers so the partner keeps receiving
                                                // them after booking a scheduled ticket.
                                                serverActive = true;
                                                // Sends status "6"; the calendar entry and
                                                // confirmation are shown only when callUpdateStatus
                                                // returns 200, and its 0 for no reply counts as
                                                // failure.
                                                final boolean status = callUpdateStatus("6").equals(200);
                                                if (status) {
                                                    try {
                                                        showScheduleConfirmation(LoginActivityAdditional.this, serviceName, addressOrigDetail, schedule_date, ticketId);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            } catch (Exception e) {
                                                trackExperience("Parceiro Principal","Exceção ocorreu ao receber dados do cliente:" + e.getMessage());
                                            } finally {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else if (string.substring(0, 3).equals("ROK")) {
                        // ROK means the partner accepted, from the dialog or rebroadcast by
                        // onStart; the ticket state is reset and the acceptance with the control
                        // code is sent.
                        trackExperience("Parceiro Principal","Aceitou Ticket");


                        defEnd = false;
                        cancelledByUser = false;
                        clientActive = false;
                        ticketStage = "TOBESTARTED";

                        try {
                            requestDialog.dismiss();
                        } catch (Exception e) {

                        }

                        try {
                            // Removes notification 0 posted for the offer; a failure, such as no
                            // manager yet, is ignored.
                            AlarmReceiver.notificationManager.cancel(0);
                        } catch (Exception e) {

                        }

                        try {
                            if (controlCode == 0) {
                                // nextInt(70000) yields 0 to 69999, so the code falls between
                                // 10000 and 79999.
                                controlCode = new SecureRandom().nextInt(70000) + 10000;
                            }

                            final JSONObject json = new JSONObject();
                            try {
                                json.put("name_partner", partnerName);
                                json.put("mobile_partner", partnerMobile);
                                json.put("license_partner", partnerLicense);
                            } catch (JSONException e) {
                            } finally {
                                // For "ROK#chan42", ctrlCode[1] is "chan42", so the frame sent
                                // reads like "AFI#1#chan42#{partner json}#34567".
                                final String[] ctrlCode = string.split("#", 3);
                                final String msgJSON = json.toString();
                                try {
                                    new ControlMessage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ControlTaskParams(SyncService.mSigWsServer, "WSOR",
                                            ticket_type_protocol + "#1#" + ctrlCode[1] + "#" + msgJSON + "#" + String.valueOf(controlCode), "", mContext));

                                } catch (Exception e2) {
                                }
                            }

                        } catch (Exception e) {
                            trackExperience("Parceiro Principal","Um erro ocorreu ao aceitar Ticket:" + e.getMessage());
                            Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        }
                    } else if (string.substring(0, 3).equals("RNK")) {
                        // RNK means the partner declined; only the offer dialog is closed and no
                        // frame is sent.
                        trackExperience("Parceiro Principal","Parceiro recusou corrida");
                        try {
                            requestDialog.dismiss();
                        } catch (Exception e) {
                        }
                    } else if (string.substring(0, 3).equals("RCT")) {

                        // RCT means the client cancelled; it is handled once per ticket because
                        // defEnd is set first. The client channel is opened ("WSOS") and "RCt" is
                        // sent on it before the ticket is closed.
                        if (!defEnd) {
                            defEnd = true;

                            try {
                                final CallAPI.FinalResults result = (new CallAPI()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channel, "WSOS", latOrig, longOrig, "", "", "").get();
                                Thread.sleep(20);
                                // The returned socket becomes the client socket, so goEnd and
                                // goEndCancelled below close this one.
                                SyncService.mSigWsClient = result.getWebSocket();

                                new ControlMessage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ControlTaskParams(SyncService.mSigWsClient, "WSOR", "RCt", "", mContext));
                                try {
                                    Thread.sleep(30);

                                    // Frame layout "RCT#a#b#invoice#extra5#detail#seconds": index
                                    // 4 is flag a and index 6 flag b, each read as one character.
                                    // a = "1" and b = "1" ends with a cancellation fee; a = "1"
                                    // with another b ends with "0.00"; any other a ends with
                                    // "0.00" and the in-time message.
                                    if (string.substring(4, 5).equals("1")) {
                                        if (string.substring(6, 7).equals("1")) {
                                            ticketBranch = emptyBranch;
                                            invoiceId = string.split("#")[3];
                                            extra5 = string.split("#")[4];
                                            extraDetail = string.split("#")[5];

                                            // "RCT#1#1#inv#x#y#300" gives 300 < 600, so the fee is
                                            // half of base_tax (70 becomes "35.00"); with 900 the
                                            // full base_tax, "70.00", is charged.
                                            if (Long.valueOf(string.split("#")[6]) < 600) {
                                                // Status "3" with installment number "1".
                                                goEnd(token, ticketId, "3", paymentToken, ticketBranch, getCurrentCancelTaxDefault(), "1");
                                            } else {
                                                goEnd(token, ticketId, "3", paymentToken, ticketBranch, getCurrentCancelTaxCommaAfter10(), "1");
                                            }
                                            showMessage(getString(R.string.cancel_by_user_overtime));
                                        } else {
                                            goEndCancelled(token, ticketId, "3", ticketBranch, "0.00");
                                            showMessage(getString(R.string.cancel_by_user_overtime_extra));
                                        }

                                        cancelledByUser = true;
                                        callAlarm();
                                        mp.start();

                                    } else {
                                        ticketBranch = emptyBranch;
                                        goEndCancelled(token, ticketId, "3", ticketBranch, "0.00");
                                        showMessage(getString(R.string.cancel_by_user_intime));
                                        callAlarm();
                                        mp.start();
                                    }
                                } catch (final InterruptedException e2) {
                                }
                            } catch (Exception e) {

                            }
                        }
                    } else if (string.substring(0, 3).equals("FSc")) {
                        // FSc acknowledges the FSC frame that goEnd sends and is recorded as FSC
                        // "1".
                        sessionManager2.setPreferences(mContext, "FSC", "1");
                    } else if (string.substring(0, 3).equals("TRF")) {
                        showMessage(getString(R.string.error_default));
                    } else if (string.substring(0, 3).equals("RCK")) {
                        // RCK is recorded as RCt "1".
                        sessionManager2.setPreferences(mContext, "RCt", "1");
                    } else if (string.equals("LPCOK")) {
                        // An exact "LPCOK" from the client marks it live unless the ticket already
                        // ended, which keeps timerDelayVerifyCancel from closing the ticket.
                        if (!defEnd) {
                            clientActive = true;
                        }
                    } else if (string.substring(0, 3).equals("PSD")) {
                        // PSD and PSC turn the switch text red or green.
                        mAvailableButton.setTextColor(Color.RED);
                    } else if (string.substring(0, 3).equals("PSC")) {
                        mAvailableButton.setTextColor(Color.rgb(0, 128, 0));
                    } else if (string.substring(0, 3).equals("BCO")) {
                        // BCO re-enables offers and reruns the connect sequence after 200 ms.
                        serverActive = true;
                        timerDelaySync(200);
                    } else if (string.substring(0, 3).equals("NNN")) {
                        try {
                            Toast.makeText(mContext,
                                    "Alerta RODAFLEX: Chamada próxima em andamento. Aguarde para atender!",Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    };

    /**
     * Binding callbacks; serviceBound, set here, gates every later use of syncService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            Log.isLoggable(TAG, 2);

            final SyncService.RunServiceBinder runServiceBinder = (SyncService.RunServiceBinder)iBinder;
            syncService = runServiceBinder.getService();

            serviceBound = true;

            // background() is called on each connect, the counterpart of the foreground() call
            // made by onStop and onDestroy.
            syncService.background();

            // With the timer still running, the UI loop resumes, which also reconnects the server
            // channel while defCon is false.
            if (SyncService.isTimerRunning()) {
                startUiUpdates();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Log.isLoggable(TAG, 2);

            serviceBound = false;
        }
    };

    // Shows the time elapsed since the sync service connected, in minutes
    static void updateConnectionTimer(LoginActivityAdditional activity) {
        // Nothing is shown while unbound; e.g. elapsedTime() of 125 gives 2 through integer
        // division, placed between connect_pre and connect_pos.
        if (activity.serviceBound) {
            activity.connectionStatusText.setText(activity.getResources().getString(R.string.connect_pre)
                    + activity.syncService.elapsedTime() / 60L
                    + activity.getResources().getString(R.string.connect_pos));
        }
    }

    /**
     * Sends the text on the given socket; a null socket or failed send shows a generic toast
     * instead of throwing.
     */
    static void sendSocketMessage(String message, WebSocket socket) {
        try {
            socket.sendText(message);
        } catch (Exception e) {
            Toast.makeText(mContext, "Uma exceção ocorreu!", Toast.LENGTH_SHORT).show();
        }
    }

    // Adds the scheduled service to the calendar and confirms it to the partner
    static void showScheduleConfirmation(LoginActivityAdditional activity, String serviceName, String address, String scheduleDate, String ticketId) {
        try {
            // A calendar failure is ignored so the confirmation dialog still appears.
            new CallApiCalendar().addEvent(mContext, serviceName, address, scheduleDate, ticketId);
        } catch (Exception e) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Agendamento Realizado");
        builder.setMessage("O agendamento foi realizado com sucesso. Confira as informações na sua agenda e acesse o ticket no menu lateral para acompanhamento futuro.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private interface EmailQuery {
        /**
         * "data1" is the email column read as column 0 by onLoadFinished, and "is_primary" orders
         * primary addresses first.
         */
        String[] PROJECTION = {"data1", "is_primary"};
    }
    /**
     * Channel string returned by the partner status call; the news topic and analytics user are
     * the text after its last '=' up to the next ':', e.g. "...=abc:xyz" gives "abc".
     */
    private static String loginCredentials = null;
    //GLOBAL VARIABLES
    private static String userId = "";
    private String partnerPpToken = "";
    private String partnerPpAccountId = "";
    private String partnerPpPct = "";

    // Closes the current server socket, reloads the partner data and opens a new server connection.
    static void restartServerConnection(LoginActivityAdditional additional) {
        try {
            // Clears offer notification 0; failures are ignored.
            if (!AlarmReceiver.notificationManager.equals(null)) {
                AlarmReceiver.notificationManager.cancel(0);
            }
        } catch (Exception e) {}
        // The same resets as on ROK, so a reconnect starts with no ticket in progress.
        defEnd = false;
        additional.cancelledByUser = false;
        clientActive = false;
        additional.ticketStage = "TOBESTARTED";
        try {
            // Closes and drops the old server socket and stops its loop; a failing step skips the
            // rest of this block, but the finally block reconnects anyway.
            SyncService.mSigWsServer.getSocket().close();
            SyncService.mSigWsServer.flush();
            SyncService.mSigWsServer = null;
            sync_server.cancel(true);
            Thread.sleep(200L);
        } catch (Exception e) {
        } finally {
            try {
                // Reloads login data from preferences because the status call below needs token
                // and userId; if any read throws, the whole read is retried once.
                additional.token = additional.sessionManager2.getPreferences(additional, "token");
                userId = additional.sessionManager2.getPreferences(additional, "userid");
                additional.partnerName = additional.sessionManager2.getPreferences(additional, "name_partner");
                additional.partnerMobile = additional.sessionManager2.getPreferences(additional, "mobile_partner");
                additional.partnerLicense = additional.sessionManager2.getPreferences(additional, "license_partner");
                additional.partnerPpToken = additional.sessionManager2.getPreferences(additional, "pp_token_partner");
                additional.partnerPpAccountId = additional.sessionManager2.getPreferences(additional, "pp_account_id_partner");
                additional.partnerPpPct = additional.sessionManager2.getPreferences(additional, "pp_pct_partner");
                additional.servicePartner = additional.sessionManager2.getPreferences(additional, "service_partner");
                service_list_partner = additional.sessionManager2.getPreferences(additional, "service_list_partner");
                // Branch defaults to the user id.
                additional.ticketBranch = userId;
            } catch (Exception e) {
                // one retry on failure
                try {
                    additional.token = additional.sessionManager2.getPreferences(additional, "token");
                    userId = additional.sessionManager2.getPreferences(additional, "userid");
                    additional.partnerName = additional.sessionManager2.getPreferences(additional, "name_partner");
                    additional.partnerMobile = additional.sessionManager2.getPreferences(additional, "mobile_partner");
                    additional.partnerLicense = additional.sessionManager2.getPreferences(additional, "license_partner");
                    additional.partnerPpToken = additional.sessionManager2.getPreferences(additional, "pp_token_partner");
                    additional.partnerPpAccountId = additional.sessionManager2.getPreferences(additional, "pp_account_id_partner");
                    additional.partnerPpPct = additional.sessionManager2.getPreferences(additional, "pp_pct_partner");
                    additional.servicePartner = additional.sessionManager2.getPreferences(additional, "service_partner");
                    service_list_partner = additional.sessionManager2.getPreferences(additional, "service_list_partner");
                    additional.ticketBranch = userId;
                } catch (Exception e1) {}
            } finally {
                try {
                    try {
                        // FORMAT_DEGREES can use a locale comma, e.g. "-12,5" becomes "-12.5"; if
                        // lat_part is null the previous currentLat, initially "0", is kept.
                        additional.currentLat = Location.convert(lat_part.doubleValue(), Location.FORMAT_DEGREES).replace(",", ".");
                        additional.currentLong = Location.convert(long_part.doubleValue(), Location.FORMAT_DEGREES).replace(",", ".");
                    } catch (Exception e) {}
                    // Blocks the calling thread on the partner status request ("AVAW") with token,
                    // user id and position; callers run this from main-thread handlers, so the UI
                    // waits for the reply.
                    CallAPI.FinalResults results = (CallAPI.FinalResults) new CallAPI()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{"https://" + apiHost + "/api/partneruserstatus/", "AVAW", additional.token,
                            userId, additional.currentLat, additional.currentLong}).get();
                    Thread.sleep(100L);
                    if (results != null) {
                        // Response code "1" allows the connection; any other value stores status
                        // "0", opens MainActivity and closes this screen.
                        if (!results.getResponseCode().toString().equals("1")) {
                            defCon = false;
                            additional.sessionManager2.setPreferences(mContext, "status", "0");
                            additional.startActivity(new Intent(additional, MainActivity.class));
                            additional.finish();
                        } else {
                            // The returned channel becomes the server socket ("WSOC"), pinged
                            // every 1000 ms, and the LPS loop is started on it.
                            loginCredentials = results.getChannel();
                            SyncService.mSigWsServer = ((CallAPI.FinalResults) new CallAPI()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{results.getChannel(), "WSOC", "", "", "", "", ""}).get())
                                    .getWebSocket();
                            Thread.sleep(100L);
                            SyncService.mSigWsServer.setPingInterval(1000L);
                            defCon = true;
                            // The LPS loop sends the full position once and then "LPX" every 60
                            // seconds.
                            sync_server = additional.new SyncTaskServer("LPS", SyncService.mSigWsServer, location,
                                    additional.currentLat, additional.currentLong, service_list_partner)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            additional.isConnected = true;
                            try {
                                // Subscribes to "partner_news_" plus the piece of loginCredentials
                                // described at its declaration; failures are ignored.
                                FirebaseMessaging.getInstance()
                                        .subscribeToTopic("partner_news_" + loginCredentials.toString()
                                        .substring(loginCredentials.toString().lastIndexOf("=") + 1)
                                        .substring(0, loginCredentials.toString()
                                        .substring(loginCredentials.toString().lastIndexOf("=") + 1).indexOf(":")));
                            } catch (Exception e) {}
                        }
                    }
                } catch (InterruptedException e) {
                    // Each failure kind gets its own toast, and no retry is made.
                    Toast.makeText(additional, "Ocorreu um erro nos dados enviados", Toast.LENGTH_SHORT).show();
                } catch (ExecutionException e) {
                    Toast.makeText(additional, "N\u00e3o foi poss\u00edvel realizar a solicita\u00e7\u00e3o",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(additional, "N\u00e3o foi poss\u00edvel pegar a localiza\u00e7\u00e3o atual",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Opens the ticket's client channel and starts the "LPC" location loop over it, as
    // restartServerConnection does for the server channel.
    public void startWebSocketSync(String channel, String latitude, String longitude) {
        try {
            // Blocks until the client socket for the channel is open, then starts the LPC loop; a
            // failure is tracked and leaves defCon unchanged.
            SyncService.mSigWsClient = new CallAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    channel, "WSOC", "", "", "", "", "").get().getWebSocket();
            defCon = true;
            sync_customer = new SyncTaskClient("LPC", SyncService.mSigWsClient, location, latitude, longitude,
                    service_list_partner).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            trackExperience("Parceiro Principal","Exceção ocorreu ao abrir o canal do cliente:" + e.getMessage());
        }
    }
    private Runnable pendingRunnable;

    private String locationPermission;
    private int permissionRequestCode;
    Location originLocation = new Location("point O");
    private String ticketStatus = "";
    /**
     * Keeps connectivity in internetStatus, 1 connected and 0 lost; the start and close bars act
     * only while it is 1. It starts at 1 and changes only on broadcasts that carry extras.
     */
    public static class NetworkStateReceiver extends BroadcastReceiver {
        public static int internetStatus = 1;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getExtras() != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                    if (ni != null && ni.isConnectedOrConnecting()) {
                        Log.i("NetworkStateReceiver", "Network " + ni.getTypeName() + " connected");

                        internetStatus = 1;

                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        // Set to 0 only when the broadcast flags no connectivity; other disconnect
                        // broadcasts leave the value as it was.
                        internetStatus = 0;
                        Toast.makeText(context, "Sua conexão com a internet foi perdida!", Toast.LENGTH_LONG).show();

                    }
                }
            } catch (Exception e) {

            }
        }
    }

    public LoginActivityAdditional() throws GeneralSecurityException {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(6815872);

        setContentView(R.layout.activity_login_activity_additional);

        // Set first, because static helpers called during the rest of onCreate use it as their
        // Context.
        mContext = this;

        //set message class
        message = new Message(this);

        partnerInfoTextView = (TextView) findViewById(R.id.partner_info);

        new RestoreTicket();

        // Blocks on the time zone request; with no position yet, lat_part is null and the result
        // is "".
        timezoneId = getTimezone();

        mAvailableButton = (Switch) findViewById(R.id.available_button);
        // The switch drives the connection: turning it on connects when allowed, turning it off
        // tears down both sockets.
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

                    // Connects only when the timer is stopped, the stored count is "0" and
                    // location, network and Play services pass; checkLocationAndNetwork unchecks
                    // the switch itself on failure, which runs the off branch.
                    if (!SyncService.isTimerRunning() && conectCOun.equals("0") && checkLocationAndNetwork().equals(true)) {

                        // A stored count other than "0" tells onCreate after a restart that the
                        // partner was online.
                        SyncService.conectCOunt = SyncService.conectCOunt + 1;

                        sessionManager2.setPreferences(mContext, "conectCOunt", SyncService.conectCOunt.toString());

                        connectionStatusText.setText(getResources().getString(R.string.connecting));


                        // service "1" marks the partner online; timerDelaySync starts the timer
                        // and the service 200 ms later.
                        sessionManager2.setPreferences(mContext, "service", "1");
                        serverActive = true;

                        timerDelaySync(200);

                    }
                } else {

                    try {

                        // Unsubscribes from the per-partner topic; fails silently while
                        // loginCredentials is not set.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("partner_news_"+loginCredentials.toString().substring(loginCredentials.toString().lastIndexOf("=")+1).substring(0, loginCredentials.toString().substring(loginCredentials.toString().lastIndexOf("=")+1).indexOf(":")));

                    } catch (Exception e) {

                    }

                    // Reset to 0 so the next onCreate does not reconnect on its own.
                    SyncService.conectCOunt = 0;
                    sessionManager2.setPreferences(mContext, "conectCOunt", SyncService.conectCOunt.toString());


                    isConnected = false;
                    serverActive = false;

                    mAvailableButton.setTextColor(Color.RED);
                    defCon = false;

                    try {
                        // Server socket then client socket, each in its own try, so a missing one
                        // does not stop closing the other.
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

                    // runButtonClick toggles the timer; with it running, this stops the timer and
                    // the UI updates.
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

        // Close bar: releasing it past 95 ends the ticket as completed (status "2"), but only
        // while internetStatus is 1.
        mCloseTicket = (SeekBar) findViewById(R.id.close_ticket);
        mCloseTicket.setThumb(ContextCompat.getDrawable(this, R.drawable.ic_forward_black_24dp));
        mCloseTicket.setOnSeekBarChangeListener(new SeekBar
                .OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Past 95 the thumb swaps to a close icon; releasing at or below 95 restores the
                // arrow.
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
                    if (NetworkStateReceiver.internetStatus == 1) {

                        // Completed tickets carry the user id as branch.
                        ticketBranch = userId;

                        trackExperience("Parceiro Principal","Finalizando corrida");

                        // Ends with the total and installment number taken from the SCI payload.
                        goEnd(token, ticketId, "2", paymentToken, ticketBranch, paymentTotal, installmentNumber);
                    } else {
                        // Without connection the bar snaps back to 0 and nothing is sent.
                        seekBar.setProgress(0);
                        Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                    }
                }else{
                    seekBar.setThumb(ContextCompat.getDrawable(LoginActivityAdditional.this, R.drawable.ic_forward_black_24dp));
                }

            }
        });

        // Start bar: releasing past 95 with connection marks the ticket started and swaps this bar
        // for the close bar.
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

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(seekBar.getProgress() > 95){
                    if (NetworkStateReceiver.internetStatus == 1) {
                        // Read by the sync loops, which then switch to THS frames every 10
                        // seconds.
                        ticketStage = "STARTED";

                        mStartedTicket.setVisibility(View.GONE);
                        // Reset to 1 and re-enabled so the bar is ready for the next ticket.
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

        // Number format with US symbols and '.' set as grouping separator.
        decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        decimalFormat.setDecimalFormatSymbols(symbols);

        locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
        permissionRequestCode = 201;
        // Request code 201 is matched in onRequestPermissionsResult.
        int myCheckSelfPermission = ActivityCompat.checkSelfPermission(this, locationPermission);

        boolean myRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermission);
        if (myCheckSelfPermission != PackageManager.PERMISSION_GRANTED) {
            // First request
            requestLocationPermission();
        }

        contentUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        try {
            // A CRASH extra of "1" shows the default error with the switch off; missing extras
            // throw and are ignored.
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

        // Offers to recover an open ticket 3 seconds after start when launched with RECOVER "1".
        verifyOpenTicket(3000);

        // Assigned after the switch listener is set; the listener's writes to it come from the
        // setChecked calls below, so it exists by then.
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
            // A stored count other than "0" means the partner was online: with the timer stopped,
            // the service is started and bound and the connect sequence queued; with it running,
            // defCon is set so startUiUpdates does not reconnect.
            if (!sessionManager2.getPreferences(this, "conectCOunt").equals("0")) {

                if (!SyncService.isTimerRunning()) {
                    defCon = false;
                    SyncService.conectCOunt = SyncService.conectCOunt + 1;
                    isConnected = false;

                    Intent serviceIntent = new Intent(this, SyncService.class);
                    startService(serviceIntent);
                    bindService(serviceIntent, serviceConnection, 0);

                    sessionManager2.setPreferences(mContext, "conectCOunt", SyncService.conectCOunt.toString());

                    connectionStatusText.setText(getResources().getString(R.string.connecting));

                    sessionManager2.setPreferences(mContext, "service", "1");
                    serverActive = true;
                    timerDelaySync(200);
                } else {
                    defCon = true;
                }

                // This runs the switch listener, but the stored count is now non-zero, so the
                // listener only subscribes the topic and does not connect a second time.
                mAvailableButton.setChecked(true);

            } else {
                mAvailableButton.setChecked(false);
                // The switch is turned on after one second; its listener then finds count "0" and
                // connects if the checks pass.
                timerDelayAvailable(1000);
            }
        } catch (Exception e) {
            // If reading the stored count fails, the switch stays off and no connection is
            // attempted.
            mAvailableButton.setChecked(false);
        }

        trackExperience("Parceiro Principal","Abriu App");
    }

    /**
     * Reconnects to the server after the delay, turns on TCP keep-alive for the new socket and
     * hides the client panel.
     */
    public void timerDelayAttemptBeAvailable(long delay) {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                restartServerConnection(LoginActivityAdditional.this);

                try {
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

    /**
     * Restarts the activity with the same intent, with transition animations turned off on both
     * sides.
     */
    public void refreshPage() {

        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * After the delay, runButtonClick toggles the timer and, while isConnected is false,
     * SyncService is started and bound; binding completes later, so runButtonClick acts only if
     * the service was already bound.
     */
    public void timerDelaySync(long delay) {

        Handler handler = new Handler();
        pendingRunnable =
                new Runnable() {

                    @Override
                    public void run() {

                        runButtonClick();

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

    /**
     * Turns the switch on after the delay, which runs the listener's on branch.
     */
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
        // Fades the form in and the progress view out; below HONEYCOMB_MR2 the visibility changes
        // without animation.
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
    private AutoCompleteTextView emailAutoComplete;
    Location destinationLocation = new Location("point D");
    private String ticketNote = "";

    /**
     * 30 seconds after the first LPC tick, if the client has not answered LPCOK, ACTIVE is still
     * "1" and ticketId is still the one that scheduled the check, the ticket is closed as
     * cancelled with "0.00" and the partner is alerted with ring and alarm.
     */
    public void timerDelayVerifyCancel(long time, final String ticketIdcalled, final Context context){

        new Handler().postDelayed(new Runnable() {
            public void run() {

                if (clientActive == false && sessionManager2.getPreferences(LoginActivityAdditional.this, "ACTIVE").equals("1") && ticketIdcalled.equals(ticketId)) {
                    goEndCancelled(token,ticketId,"3",ticketBranch,"0.00");
                    try {
                        showMessage(getString(R.string.cancel_by_user_intime));
                    } catch (Exception e) {
                    }
                    MediaPlayer audioPlayer = null;

                    try {
                        // A local player separate from mp, so this ring does not disturb the
                        // receiver's player.
                        audioPlayer = MediaPlayer.create(mContext, R.raw.ring);
                    } catch (Exception ex) {
                    }

                    callAlarm();
                    try {
                        audioPlayer.start();
                    } catch (Exception ex) {
                    }
                }

            }
        }, time);
    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{locationPermission}, permissionRequestCode);
    }

    /**
     * On grant the activity restarts so onCreate runs again with the permission; on denial a retry
     * dialog appears only when the system would still show the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == permissionRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //permission granted
                finish();
                startActivity(getIntent());
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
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

    /**
     * Returns true in every case, so getLocation relies on its own permission check.
     */
    public static boolean isLocationEnabled(Context mContext) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }

        return true;
    }

	/**
	 * Reads the last known fix from the best provider or, when none exists, waits for one update
	 * through onLocationChanged.
	 */
	protected void getLocation() {
		if(isLocationEnabled(LoginActivityAdditional.this)){
			
			locationManager = (LocationManager) getSystemService(this.LOCATION_SERVICE);
            criteria = new Criteria();
            // Disabled providers count too, so a provider is named while location is switched off
            // and its updates start once it is on.
            bestProvider = String.valueOf(locationManager.getBestProvider(criteria, false)).toString();
            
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
		// The first fix stops further updates, so the listener delivers a single position.
		if(ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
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
        
        // Stops location updates while paused; an error, such as a manager never set, is ignored.
        if(ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(LoginActivityAdditional.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){        
	        try{
	        	locationManager.removeUpdates(this);
	        }catch(Exception ex){
	        	
	        }
        }        
    }
	
	/**
	 * Sets a repeating wake-up broadcast to SyncRestarterBroadcastReceiver every 10000 ms starting
	 * 1 ms from now, confirmed by a toast.
	 */
	public void startAlarm() {
        Intent intentMyIntentService = new Intent(LoginActivityAdditional.this, SyncRestarterBroadcastReceiver.class);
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
     * Rebuilds the accepted ticket from DATA and the DATA_* preferences after a restart, shows the
     * panel with the start bar, hides the switch and opens the client channel. Later reads win:
     * installment values and servicePartner read first are overwritten by the preference reads
     * further down.
     */
    public void recoverTicket(){

        JSONObject obj = null;

        try {

            obj = new JSONObject(sessionManager2.getPreferences(this, "DATA"));
            latOrig = obj.getString("lat_orig");
            longOrig = obj.getString("long_orig");
            latDest = obj.getString("lat_dest");
            longDest = obj.getString("long_dest");
            // clientActive keeps the cancellation check from firing, and serverActive false blocks
            // offers while the ticket is open.
            clientActive = true;
            serverActive = false;
            defEnd = false;

            try{
                // Format 0 is FORMAT_DEGREES; failures leave the stored position as it was.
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

            // An empty or "null" destination hides every destination view.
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

            // The recovered ticket starts again from the start bar.
            mCloseTicket.setVisibility(View.GONE);
            mStartedTicket.setVisibility(View.VISIBLE);

            channel = obj.getString("channel");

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
            setClientViewsVisibility(View.VISIBLE);
            TVService_total.setText(getResources().getString(R.string.currency_type) + paymentTotal);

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
            servicePartner = sessionManager2.getPreferences(this,"service_partner");
            service_list_partner = sessionManager2.getPreferences(this,"service_list_partner");

            // If the switch was on, this runs its off branch, which closes both sockets before the
            // client channel is reopened below.
            mAvailableButton.setChecked(false);
            mAvailableButton.setVisibility(View.GONE);

            startWebSocketSync(channel,latOrig,longOrig);

        }catch(JSONException e){
            // Only a JSON error is handled, with a toast.
            Toast.makeText(mContext, getString(R.string.error_recover_ticket), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns the newer of the GPS and network last fixes; GPS wins only when strictly newer, e.g.
     * GPS at 1000 and network at 900 gives GPS, while equal or missing times give the network fix,
     * which can be null. Any exception gives null.
     */
    public Location getLastBestLocation() {
        Location locationGPS = null;

        Location locationNet = null;
        try {
            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                // Without fine permission it asks again with code 200 and still reads the GPS fix.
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

        // Request code 1 with RESULT_OK (-1) reads the place chosen in the autocomplete screen.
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

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle){
        // Loads email rows of the device owner's profile contact, primary addresses first.
        return new CursorLoader(this,               // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,  ContactsContract.Contacts.Data.CONTENT_DIRECTORY), EmailQuery.PROJECTION,  // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE +
                " = ?", new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},  // Show primary email addresses first.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor){
        // Copies column 0 of every row into a dropdown adapter for the email field.
        List<String> emails = new ArrayList<>();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(0));  // email address column
            cursor.moveToNext();
        }
        ArrayAdapter<String> adapter =  new ArrayAdapter<>(LoginActivityAdditional.this, android.R.layout.simple_dropdown_item_1line, emails);
        emailAutoComplete.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader){

    }

    @Override
    public void onClick(View v){
        // Pickup buttons use latOrig/longOrig and destination buttons latDest/longDest, set by the
        // SCI branch or recoverTicket.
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
        // Stops the client loop and socket and the timer UI; the service stays in the foreground
        // when the timer runs and the stored count is above 0, otherwise it is stopped, and the
        // receiver registered in onResume is removed.
        active = false;

        trackExperience("Parceiro Principal","App destruído");

        try{
            sync_customer.cancel(true);
            SyncService.mSigWsClient.disconnect();
            SyncService.mSigWsClient = null;
        }catch(Exception ex){

        }

        stopUiUpdates();

        if(serviceBound){

            if(SyncService.isTimerRunning() && Integer.valueOf(sessionManager2.getPreferences(this, "conectCOunt")) > 0){
                syncService.foreground();
            }else {
                stopService(new Intent(this, SyncService.class));
            }
            unbindService(serviceConnection);
            serviceBound = false;

        }

        localBroadcastManager.unregisterReceiver(messageReceiver);

        super.onDestroy();
    }
    private Runnable syncRunnable;
    private String ticketNumber = "";

    // Projection of contact data columns.
    private interface ContactQuery {
        String[] PROJECTION = {"data1", "is_primary"};
    }


    /**
     * Counts occurrences of letter, e.g. "AFI#c#{}" with '#' gives 2.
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
     * Tells the client that the ticket ends ("FSC" with the total, waited on for its "FSc"
     * acknowledgement for about a second), then closes it on the server like goEndCancelled.
     */
    public void goEnd(String token, String ticketId, String ticketStatus, String paymentToken, String ticketBranch, String paymentTotal, String installmentNumber) {
        // Waits on get() for the "FSC" frame with the total on the client socket before
        // goEndCancelled closes it; a failure is ignored so the ticket still closes.
        try {
            new ControlMessage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ControlTaskParams(SyncService.mSigWsClient,
                    "WSOC", "FSC", paymentTotal, mContext)).get();
        } catch (Exception e) {
        }
        goEndCancelled(token, ticketId, ticketStatus, ticketBranch, paymentTotal);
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
        // Resetting these flags lets the next connection run restartServerConnection again, because
        // startUiUpdates only posts it while defCon is false.
        countSyncMessages = 0;
        // Lets the next SCI frame be handled.
        defSci = false;
        try{
            defCon = false;
            // Ping and pong are stopped before disconnecting; a missing socket is ignored.
            SyncService.mSigWsClient.setPingInterval(0L);
            SyncService.mSigWsClient.setPongInterval(0L);
            SyncService.mSigWsClient.disconnect();
            SyncService.mSigWsClient = null;
        }catch(Exception e){

        }
        try{
            // Clearing ACTIVE and DATA keeps the recover dialog and the cancellation check from
            // acting on an ended ticket.
            sessionManager2.setPreferences(mContext, "ACTIVE", "0");
            sessionManager2.setPreferences(mContext, "DATA", "");
        }catch(NetworkOnMainThreadException ne){
        }

        // Each path (normal, interrupted, any other throwable) sends the "TICC" report with mode
        // "e" once and resets the views; the throwable path, reached for instance when no client
        // loop exists, rethrows afterwards.
        try {
            Thread.sleep(100);
            sync_customer.cancel(true);
            Thread.sleep(200);
        } catch (InterruptedException i) {
            try{
                // Sends status, branch, total, coordinates and invoice fields to
                // /api/tickets/<id>/ and waits for the reply.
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
                // Resets the close bar, hides the client panel, shows the switch again and
                // re-enables offers.
                mCloseTicket.setProgress(1);
                mCloseTicket.setThumb(getResources().getDrawable(R.drawable.ic_forward_black_24dp));
                setClientViewsVisibility(View.GONE);
                mAvailableButton.setVisibility(View.VISIBLE);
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
            // Opens a directions URL to the coordinates; without a handler a toast is shown.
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
        // The second setNeutralButton replaces the first, so the dialog shows one neutral and one
        // positive button.
        new AlertDialog.Builder(this)
                .setTitle("AlertDialog")
                .setMessage("YOURTEXTHERE")
                .setNeutralButton("YOURTEXTHERE", null)
                .setNeutralButton("YOURTEXTHERE", null)
                .setPositiveButton("YOURTEXTHERE", new DialogInterface.OnClickListener(
                ) {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();

                    }
                })
                .show();
    }

    /**
     * Applies visibility to the client panel. An empty plate keeps both car rows hidden, an empty
     * or "null" destination keeps destination views hidden, the close bar is only hidden here, and
     * GONE also clears five texts.
     */
    private void setClientViewsVisibility(Integer visibility){
        address_client_orig.setVisibility(visibility);
        TVTelClient.setVisibility(visibility);
        TVNameClient.setVisibility(visibility);
        TVPayment_type.setVisibility(visibility);
        TVService_total.setVisibility(visibility);

        if(TVAuto_plate.getText().toString().equals("")){
            TVAuto_model.setVisibility(View.GONE);
            TVAuto_plate.setVisibility(View.GONE);
        }else{
            TVAuto_model.setVisibility(visibility);
            TVAuto_plate.setVisibility(visibility);
        }
        frame_client.setVisibility(visibility);
        mGoClientWaze.setVisibility(visibility);
        mGoClientMaps.setVisibility(visibility);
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

        if(visibility == View.INVISIBLE || visibility == View.GONE) {
            mCloseTicket.setVisibility(visibility);
        }

        if (visibility == View.GONE) {
            address_client_orig.setText("");
            TVTelClient.setText("");
            TVNameClient.setText("");
            TVPayment_type.setText("");
            TVService_total.setText("");
        }


    }


    /**
     * Builds a JSON snapshot of ticket and partner fields and sends it with "TICC" mode "u" and
     * the given status, blocking until the reply; returns its code or 0 when no result arrived.
     */
    public Integer callUpdateStatus(String status){
        JSONObject productObj = new JSONObject();
        try{
            productObj.put("tel_client", clientPhone);
            productObj.put("name_client", clientName);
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

        // A request that failed before any reply reports 0.
        return mCallApi == null ? 0 : mCallApi.getResponseCode();
    }

    public void callAlarm(){
        // One-shot wake-up to AlarmReceiver 1 ms from now; the same request code and intent give
        // the same PendingIntent, so a new call replaces a pending alarm.
        PendingIntent pit = PendingIntent.getBroadcast(this , 0, new Intent(this, AlarmReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager)(getSystemService(Context.ALARM_SERVICE));
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+1, pit);
    }

    public static void callAlarmSync(Context context){
        // Both alarms use the same PendingIntent, so AlarmManager keeps only the repeating one set
        // second, roughly every 120000 ms.
        pitSync = PendingIntent.getBroadcast(context , 0, new Intent(context, SyncRestarterBroadcastReceiver.class), 0);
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
        // Registered here on each resume and removed only in onDestroy.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        intentFilter.addAction("me.automove.automoveme.RECEIVE_JSON");
        localBroadcastManager.registerReceiver(messageReceiver, intentFilter);
    }
    @Override
    protected void onStart() {
        // Starts and binds the service on each start; a launch from a notification answer is then
        // turned into a ROK or RNK frame for messageReceiver.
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
            // NOTIFICATION_YES "1" sends "ROK#<channel>" using clientChannel from an earlier
            // offer; NOTIFICATION_NO is checked only when YES is present and not "1", since a
            // missing key throws into the catch.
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

    /**
     * Callers use this toggle both to start the timer and, from the switch's off branch, to stop
     * it; nothing happens while unbound.
     */
    public void runButtonClick()  {
        // Check if the service is bound before calling isTimerRunning() to ensure
        // that the returned value is valid.
        if (serviceBound && !SyncService.isTimerRunning()) {
            // If the timer isn't already running, then start it.
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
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

    private void startUiUpdates() {
        // Start the UI update loop and, once per connection, the pending sync task.
        uiHandler.sendEmptyMessage(UIUpdateHandler.UPDATE_TIME);
        // restartServerConnection is posted at most once per defCon cycle; defCon is set true
        // after it runs even if the connection failed.
        if(defCon == false){
            syncRunnable = new Runnable() {
                @Override
                public void run() {
                    restartServerConnection(LoginActivityAdditional.this);
                    defCon = true;
                    return;
                }
            };
            // Start the initial runnable task by posting through the handler
            uiHandler.post(syncRunnable);
        }
    }

    private void stopUiUpdates() {
        // Removes only pending timer messages; a posted reconnect task still runs.
        uiHandler.removeMessages(UIUpdateHandler.UPDATE_TIME);
    }

    /**
     * After the delay, a RECOVER extra of "1" offers the open ticket: the positive button clears
     * ACTIVE, the negative one calls recoverTicket; missing extras are ignored.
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

    /**
     * Shows the service_extra_msg stored with the ticket in DATA, or a fixed fallback text when
     * none can be read.
     */
    public void showServiceExtra(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RESPOSTAS DO CLIENTE");
        try{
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

    /**
     * Shows the status dialog 200 ms later; a failure, such as a finishing activity, is ignored.
     */
    public void showMessage(final String message){
        Handler handler = new Handler();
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
     * AUDIO_VOLUME is a percentage of maxValue; e.g. max 15 and 80 give 15 / 100.0 * 80 = 12. A
     * missing or unreadable value stores "80" and uses it.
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
        // The old level is kept so the ring's completion listener can restore it.
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getDefinedVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
    }

    /**
     * Half of base_tax from DATA, falling back to "35.00" when DATA or base_tax cannot be read.
     */
    public String getCurrentCancelTaxDefault(){
        String cancel_tax = "35.00";
        try{
            JSONObject jsonObject = new JSONObject(sessionManager2.getPreferences(LoginActivityAdditional.this, "DATA"));
            float baseTaxF = Float.parseFloat(jsonObject.getString("base_tax"));
            float newTaxF = baseTaxF / 2;
            // HALF_UP to two places: base_tax "25.5" gives "12.75" and "70" gives "35.00".
            BigDecimal outputB  = new BigDecimal(newTaxF).setScale(2, RoundingMode.HALF_UP);
            cancel_tax = outputB.toString();
        }catch(Exception er){
        }
        return cancel_tax;
    }

    /**
     * Full base_tax from DATA to two places, e.g. "70" gives "70.00"; the fallback is "35.00".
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
     * Returns "V:<versionCode>, LT:<lat>, LG:<long>", e.g. "V:42, LT:1.5, LG:2.25"; each
     * coordinate is "ERRO" without permission or when lookup fails, and the version is empty when
     * it cannot be read.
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
                // A last known fix from enabled providers is fetched only when no position is
                // stored.
                if(lat_part == null || lat_part == null){
                    locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
                    bestProvider = String.valueOf(locationManager.getBestProvider(new Criteria(), true)).toString();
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
    private String passwordStr;
    private String ticketCode="";

    String currentLat2 = "0";
    String currentLong2 = "0";

    /**
     * Needs both fine and coarse permission, a last known fix, an active network and Play
     * services; each failure unchecks the switch and shows a toast, and true is returned only when
     * all pass.
     */
    private Boolean checkLocationAndNetwork(){

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestLocationPermission();

            mAvailableButton.setChecked(false);

            return false;
        } else {
            currentLat2 = "";
            currentLong2 = "";

            try {
                currentLat2 = Location.convert(getLastBestLocation().getLatitude(), Location.FORMAT_DEGREES).replace(",",".");
                currentLong2 = Location.convert(getLastBestLocation().getLongitude(), Location.FORMAT_DEGREES).replace(",",".");

                if (currentLat2.equals("") || currentLong2.equals("")){
                    mAvailableButton.setChecked(false);
                    Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_gps_connection), Toast.LENGTH_LONG).show();
                    return false;
                } else {

                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                    Boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                    if (isConnected.equals(true)) {

                        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

                        int resultCode = availability.isGooglePlayServicesAvailable(this);
                        Boolean api = true;
                        if (resultCode != ConnectionResult.SUCCESS) {
                            if (availability.isUserResolvableError(resultCode)) {
                                // Request code 9000 for the Play services resolution dialog.
                                availability.getErrorDialog(this, resultCode, 9000).show();
                            }
                            api = false;
                        }

                        if (api.equals(true)) {
                            return true;
                        } else {
                            mAvailableButton.setChecked(false);
                            Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                            return false;
                        }

                    } else {
                        mAvailableButton.setChecked(false);
                        Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            } catch (Exception e) {
                mAvailableButton.setChecked(false);
                Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_gps_connection), Toast.LENGTH_LONG).show();
                return false;
            }
        }

    }

    /**
     * Tracks only when MIXPANEL_ENABLE is "1": the user is identified by userId, and the event
     * "user - action" carries screen, action, partner position and the time in timezoneId; with
     * loginCredentials unset the exception skips the event.
     */
    public static void trackExperience(String screen, String action){

        if (MIXPANEL_ENABLE.equals("1")) {

            try {
                mMixpanel.identify(userId);
                mMixpanel.getPeople().identify(userId);
            } catch (Exception ignored) { }

            JSONObject properties = new JSONObject();
            String user = "";

            try {

                user = loginCredentials.toString().substring(loginCredentials.toString().lastIndexOf("=") + 1).substring(0, loginCredentials.toString().substring(loginCredentials.toString().lastIndexOf("=") + 1).indexOf(":"));

                properties.put("user", user);
                properties.put("screen", screen);
                properties.put("action", action);
                properties.put("coordinate", getLatOrig() + "," + getLongOrig());
                properties.put("time_value", Calendar.getInstance(TimeZone.getTimeZone(timezoneId)).getTime().toString());
                mMixpanel.track(user + " - " + action, properties);
            } catch (Exception ignored) { }

        }

    }

    /**
     * Returns the partner position lat_part, which may be null.
     */
    public static Double getLatOrig() { return lat_part; }

    public static Double getLongOrig() { return long_part; }

    /**
     * Blocks until the time zone lookup ends; gives "" when no position is stored or the task
     * fails, and null when the request itself fails.
     */
    public static String getTimezone(){
        TimezoneAsyncTask t = new TimezoneAsyncTask();
        String aux = "";

        try {
            aux = t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lat_part.toString(), long_part.toString()).get();
            Thread.sleep(100);
        } catch (InterruptedException | ExecutionException ignored) {
        } catch (Exception ignored) {
        }

        return aux;
    }

    /**
     * Queries the public time zone web service with "lat,long" and the current Unix seconds; a
     * network failure returns null, and an unreadable reply or missing timeZoneId gives a fixed
     * default id.
     */
    public static class TimezoneAsyncTask extends AsyncTask<String, Integer, String> {

        HttpURLConnection connection = null;
        StringBuilder jsonResults = new StringBuilder();

        /**
         * Time stamp in seconds, taken when the task is created.
         */
        Long startTime = System.currentTimeMillis() / 1000;
        String startTimeString = startTime.toString();

        String timeZoneId = "";

        @Override
        protected String doInBackground(String... arg0) {

            JSONObject object = new JSONObject();

            try {
                StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/timezone/json");
                sb.append("?location=" + URLEncoder.encode(arg0[0] + "," + arg0[1], "utf8"));
                sb.append("&timestamp=" + URLEncoder.encode(startTimeString, "utf8"));
                sb.append("&key=" + URLEncoder.encode("YOUR_GOOGLE_API_KEY", "utf8"));

                URL url = new URL(sb.toString());
                connection = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(connection.getInputStream());

                // Load the results into a StringBuilder
                int read;
                // Reads the reply in chunks of up to 1024 characters until end of stream.
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            try {
                object = new JSONObject(jsonResults.toString());
                timeZoneId = object.getString("timeZoneId");
            } catch (JSONException ignored) {
                timeZoneId = "America/Sao_Paulo";
            }

            return timeZoneId;
        }
    }

    public class TriggeredActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            new CustomDialogClass(LoginActivityAdditional.this, "A");
        }
    }

    /**
     * Loops until cancelled: each tick posts the work to the main thread through handler, then
     * sleeps by command; cancel(true) interrupts the sleep, the exception is ignored and
     * isCancelled ends the loop. Frames go to SyncService.mSigWsServer.
     */
    public class SyncTaskServer extends AsyncTask<Void, Void, Void> {

        public WebSocket mSigWsx;

        private String command;
        private final String currentLat;
        private final String currentLong;
        private final String serviceList;
        private final Location currentLocation;

        /**
         * Counts LPS frames so the full position is sent only once.
         */
        private Integer sentCount;

        SyncTaskServer(
                String mCommand,
                WebSocket mSigWs,
                Location mCurrentLocation,
                String mCurrentLat,
                String mCurrentLong,
                String mServiceList) {

            sentCount = 0;

            command = mCommand;
            mSigWsx = mSigWs;
            currentLat = mCurrentLat;
            currentLong = mCurrentLong;
            currentLocation = mCurrentLocation;
            serviceList = mServiceList;

        }

        @Override
        protected Void doInBackground(Void... params) {

            do {
                try {
                    handler.post(new Runnable() {
                        public void run() {

                            JSONObject object = new JSONObject();

                            float diff = 0;
                            float distance = 0;

                            try {

                                object.put("lat", lat_part);
                                object.put("long", long_part);
                                object.put("service_list", serviceList);

                            } catch (JSONException ignored) {
                            }

                            String loc = object.toString();

                            // The server loop is started only with LPS, so this block and the THS
                            // switch apply to the client-side commands.
                            if (defCon) {

                                if (command.equals("LPC") || command.equals("THS")) {

                                    //  VERIFICA A DISTANCIA ENTRE O LOCAL ATUAL E O LOCAL DE COLETA E ENTREGA
                                    originLocation.setLatitude(Double.parseDouble(latOrig));
                                    originLocation.setLongitude(Double.parseDouble(longOrig));
                                    pointP.setLatitude(lat_part);
                                    pointP.setLongitude(long_part);
                                    destinationLocation.setLatitude(Double.parseDouble(latDest));
                                    destinationLocation.setLongitude(Double.parseDouble(longDest));

                                    // Metres divided by 1000; a partner 850 m from the destination
                                    // gives 0.85, below 1, so the close bar is revealed once the
                                    // start bar is hidden.
                                    diff = ((pointP.distanceTo(originLocation)) / 1000); //distancia em KM

                                    distance = ((pointP.distanceTo(destinationLocation)) / 1000); //distancia em KM

                                    if (!defEnd) {

                                        if (diff < 1) {
                                            addressDest.equals("");
                                        }

                                        if (distance < 1 && (mStartedTicket.getVisibility() == View.INVISIBLE || mStartedTicket.getVisibility() == View.GONE)) {

                                            mCloseTicket.setVisibility(View.VISIBLE);
                                            if (!address_client_dest.getText().equals("") && !address_client_dest.getText().equals("null") && !address_client_dest.getText().equals(null)) {
                                                address_client_dest.setVisibility(View.VISIBLE);
                                            }

                                        }

                                    }

                                    if (ticketStage.equals("STARTED")) {
                                        command = "THS";
                                    }
                                }
                            }

                            // Schedules the 30-second cancellation check once per ticket; with LPS
                            // this never applies.
                            if (countSyncMessages == 0 && command.equals("LPC")) {
                                // verify cancellation after 30s
                                timerDelayVerifyCancel(30000, ticketId, mContext);
                                countSyncMessages += 1;
                            }


                            try {

                                if (command.equals("LPS")) {

                                    // The first tick sends
                                    // "LPS#{"lat":..,"long":..,"service_list":..}", later ticks
                                    // only "LPX".
                                    if (sentCount.equals(0)) {
                                        SyncService.mSigWsServer.sendText(command + fieldSeparator + loc);
                                        sentCount += 1;
                                    } else {
                                        SyncService.mSigWsServer.sendText("LPX");
                                    }
                                } else {
                                    SyncService.mSigWsServer.sendText(command + fieldSeparator + loc);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });

                    // The runnable posted above may not have run yet, so a change to THS takes
                    // effect on a later tick; LPC sleeps 6 s, THS 10 s, others 60 s.
                    if (command.equals("LPC"))
                        Thread.sleep(6000);
                    else if (command.equals("THS"))
                        Thread.sleep(10000);
                    else
                        Thread.sleep(60000);

                } catch (Exception ignored) {
                }
            } while (!isCancelled());

            return null;
        }

        protected void onPostExecute(final Boolean success) {
            loginTask = null;
            hideProgress();
            if (success) {
                finish();
            }
        }

        /**
         * Runs after a cancelled loop ends, clearing loginTask and showing the form again.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
            hideProgress();
        }
    }

    /**
     * Same loop as SyncTaskServer, but it refreshes the partner position on every tick and always
     * sends the full frame on the client socket.
     */
    public class SyncTaskClient extends AsyncTask<Void, Void, Void> {

        public WebSocket mSigWsx;
        private final Location currentLocation;
        private final String currentLat;
        private final String currentLong;
        private String command;
        private final String serviceList;

        SyncTaskClient(
                String mCommand,
                WebSocket mSigWs,
                Location mCurrentLocation,
                String mCurrentLat,
                String mCurrentLong,
                String mServiceList) {

            command = mCommand;
            mSigWsx = mSigWs;
            currentLat = mCurrentLat;
            currentLong = mCurrentLong;
            currentLocation = mCurrentLocation;
            serviceList = mServiceList;
        }

        @Override
        protected Void doInBackground(Void... params) {

            do {
                try {

                    handler.post(new Runnable() {
                        public void run() {

                            try {
                                // Refreshes the position from the newer last fix; on failure the
                                // previous values stay.
                                lat_part = Double.parseDouble(Location.convert(getLastBestLocation().getLatitude(), Location.FORMAT_DEGREES).replace(",", "."));
                                long_part = Double.parseDouble(Location.convert(getLastBestLocation().getLongitude(), Location.FORMAT_DEGREES).replace(",", "."));
                            } catch (Exception ignored) { }

                            float diff  = 0;
                            float distance = 0;

                            JSONObject object = new JSONObject();

                            try {

                                object.put("lat", lat_part);
                                object.put("long", long_part);
                                object.put("service_list", serviceList);

                            } catch (JSONException ignored) {
                            }

                            String loc = object.toString();

                            if (defCon) {

                                if (command.equals("LPC") || command.equals("THS")) {

                                    //  VERIFICA A DISTANCIA ENTRE O LOCAL ATUAL E O LOCAL DE COLETA E ENTREGA
                                    originLocation.setLatitude(Double.parseDouble(latOrig));
                                    originLocation.setLongitude(Double.parseDouble(longOrig));
                                    pointP.setLatitude(lat_part);
                                    pointP.setLongitude(long_part);
                                    destinationLocation.setLatitude(Double.parseDouble(latDest));
                                    destinationLocation.setLongitude(Double.parseDouble(longDest));

                                    // Distance from pickup and destination in kilometres; under 1
                                    // km from the destination with the start bar hidden reveals
                                    // the close bar.
                                    diff = ((pointP.distanceTo(originLocation)) / 1000); //distancia em KM

                                    distance = ((pointP.distanceTo(destinationLocation)) / 1000); //distancia em KM

                                    if (!defEnd) {

                                        if (diff < 1) {
                                            addressDest.equals("");
                                        }

                                        if (distance < 1 && (mStartedTicket.getVisibility() == View.INVISIBLE || mStartedTicket.getVisibility() == View.GONE)) {

                                            mCloseTicket.setVisibility(View.VISIBLE);

                                            if (!address_client_dest.getText().equals("") && !address_client_dest.getText().equals("null") && !address_client_dest.getText().equals(null)) {
                                                address_client_dest.setVisibility(View.VISIBLE);
                                            }


                                        }
                                    }

                                    if (ticketStage.equals("STARTED")) {
                                        command = "THS";
                                    }
                                }
                            }

                            // The first LPC tick of a ticket schedules the cancellation check 30
                            // seconds ahead.
                            if (countSyncMessages == 0 && command.equals("LPC")) {
                                // verify cancellation after 30s
                                timerDelayVerifyCancel(30000, ticketId, mContext);
                                countSyncMessages += 1;
                            }

                            try {
                                // Sends "LPC#{...}" every 6 seconds before the start and
                                // "THS#{...}" every 10 seconds after it.
                                SyncService.mSigWsClient.sendText(command + fieldSeparator + loc);

                            } catch (Exception ignored) {
                            }
                        }
                    });

                    if (command.equals("LPC"))
                        Thread.sleep(6000);
                    else if (command.equals("THS")) {
                        Thread.sleep(10000);
                    } else
                        Thread.sleep(60000);

                } catch (Exception ignored) {
                }
            } while (!isCancelled());

            return null;
        }

        protected void onPostExecute(final Boolean success) {
            loginTask = null;
            hideProgress();
            if (success) {
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
            hideProgress();
        }
    }
}
