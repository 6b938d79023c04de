package me.automove.partner;

import android.app.AlarmManager;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import me.automove.partner.Legal.LegalActivity;
import me.automove.partner.Services.SyncService;

public class LoginActivityAdditional extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,  LocationListener, View.OnClickListener  {

	/**
	 * Static, so the value is shared by every instance of this activity in the process.
	 */
	public static boolean active = false;
	private static final String[] credentials = new String[] {
		"foo@example.com:hello",
		"bar@example.com:world"
	};

	private static String apiHost = "api-server.example";

	private static String fieldSeparator = "#";
	public static boolean defCon = false;
	public static boolean defEnd = false;
	public static boolean defSci = false;

	public static Double lat_part = null;
	public static Double long_part = null;

	private static String key = null;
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
	public static String service_list_partner="";
	public static Context mContext;
	public static Location location = null;
	/**
	 * Created per instance with this activity, through the weak-reference handler above.
	 */
	private final Handler uiHandler = new UIUpdateHandler(this);
	public static Boolean clientActive= false;
	public static Boolean serverActive= false;
	public static String hope="";

	private static final String TAG = LoginActivityAdditional.class.getSimpleName();

	public static int controlCode = 0;
	public static String timezoneId="";
	public static AsyncTask<Void,Void,Void> sync_customer;
	public static AsyncTask<Void,Void,Void> sync_server;

	public static LocationManager locationManager;

	public Criteria criteria;
	public static String bestProvider;

	View contentView;
	View footerView;

	// UI references.
	private AutoCompleteTextView usernameField;
	private EditText passwordField;

	public static final String RECEIVE_JSON = "me.automove.automoveme.RECEIVE_JSON";

	SessionManager sessionManager2 = new SessionManager();

	LegalActivity legalActivity = new LegalActivity();

	private Boolean firstLoad = true;

	// Keep track of the login task to ensure we can cancel it if requested.
	private UserLoginTask loginTask = null;
	public MediaPlayer mp = null;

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
	public String ticketStage = "";

	private String lastMessage = "";

	public Integer countSyncMessages=0;


	public static final String PREFS_NAME = "MyPrefsFile";


	int previousVolume;
	AudioManager audioManager;
	LocalBroadcastManager localBroadcastManager;

	public static IntentFilter intentFilter;

	public static String[] clientChannel;

	public static AlarmManager alarmManager;
	public static PendingIntent pitSync;
	CustomDialogClass customDialog = null;
	RequestDialogClass requestDialog = null;
	Message message = null;

	Integer errorCount = 0;

	PowerManager.WakeLock wakeLock = null;

	public String ticket_type_protocol = "";
	public String ticket_type = "";
	public String schedule_date = "";

	private Runnable scheduledTask;
	private Runnable followUpTask;

	/**
	 * Handler that refreshes the time display and then schedules itself again. It holds the
	 * activity only through a WeakReference, so a pending message does not keep a finished
	 * activity in memory.
	 */
	public static class UIUpdateHandler extends Handler {
		private final static int UPDATE_TIME = 0;
		private final WeakReference<LoginActivityAdditional> activityRef;

		public UIUpdateHandler(LoginActivityAdditional activity) {
			this.activityRef = new WeakReference<LoginActivityAdditional>(activity);
		}

		@Override
		public void handleMessage(android.os.Message messages) {
			// Messages with any other code are ignored. Each UPDATE_TIME message queues the next
			// one, so the loop runs until UPDATE_TIME is removed from the queue.
			if (messages.what == UPDATE_TIME) {
				if (!Log.isLoggable(TAG, Log.VERBOSE))
					Log.v(TAG, "updating time");

				// get() returns null once the activity has been collected, so updateTimeDisplay
				// can receive null.
				updateTimeDisplay(this.activityRef.get());

				// Repeat the update every ten seconds
				sendEmptyMessageDelayed(UPDATE_TIME, 10 * DateUtils.SECOND_IN_MILLIS);

			}
		}
	}


	private SyncService syncService;

	private boolean serviceBound;

	private TextView connectionStatusText;



	/**
	 * Checks the entered username and password against the built-in credentials list on a
	 * background thread, then updates the form on the UI thread.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		LoginActivityAdditional activity;
		private String username;
		private String password;


		@Override
		protected Boolean doInBackground(Void... params) {
			// Each entry has the form "username:password"
			for (String credential : credentials) {
				// Splits on the colon, so pieces[0] is the username and pieces[1] is the password.
				String[] pieces = credential.split(":");

				// Only the first entry whose username matches decides the result. Any later entry
				// with the same username is never checked.
				if (pieces[0].equals(username)) {
					// Account exists, return true if the password matches.
					return pieces[1].equals(password);
				}
			}
			// An unknown username fails the same way as a wrong password.
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			//Reset references to login task and update state
			LoginActivityAdditional.resetLoginTask(activity);
			// Reset and update happen before the result is checked, so the login task reference is
			// cleared on both success and failure.
			LoginActivityAdditional.updateLoginState(activity);
			if (success) {
				// On success the activity closes. On failure it stays open, and the error is shown
				// on the password field, which then takes focus.
				activity.finish();
			} else {
				activity.passwordField.setError(activity.getString(R.string.error_incorrect_password));
				activity.passwordField.requestFocus();
			}
		}

		/**
		 * A cancelled task runs the same reset and update but never shows an error or closes the
		 * activity.
		 */
		@Override
		protected void onCancelled() {
			//Reset references to login task and update state
			LoginActivityAdditional.resetLoginTask(activity);
			LoginActivityAdditional.updateLoginState(activity);
		}
	}
}
