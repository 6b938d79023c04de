package me.automove.partner;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.neovisionaries.ws.client.WebSocket;
import java.security.SecureRandom;
import java.text.DecimalFormat;

import me.automove.partner.Api.CallApiCalendar;
import me.automove.partner.Services.SyncService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main partner screen. It reacts to socket messages relayed by the sync service, shows incoming
 * calls, and fills in the client views once a ticket is confirmed.
 */
public class LoginActivityAdditional extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, LocationListener, View.OnClickListener {

    public static Context mContext;

    /**
     * Result of splitting the latest call message on '#' into at most three parts. Index 1 holds
     * the channel and index 2 the JSON text.
     */
    public static String[] clientChannel;

    /**
     * Cleared before startWebSocketSync runs for a confirmed ticket of type "1".
     */
    public static boolean defCon = false;

    /**
     * While true, RCT messages are ignored and LPCOK does not mark the client active. It is set by
     * the first RCT or by a type "2" ticket, and cleared by ROK.
     */
    public static boolean defEnd = false;

    /**
     * Set when an SCI with a matching control code is handled, so repeated SCI messages are
     * ignored. Only a type "2" ticket clears it again.
     */
    public static boolean defSci = false;

    public static Switch mAvailableButton = null;

    private TextView connectionStatusText;

    public static TextView TVNameClient= null;

    public static TextView address_client_orig = null;

    public static TextView address_client_dest = null;

    public static TextView TVTelClient = null;

    public static TextView TVAuto_model = null;

    public static TextView TVAuto_plate = null;

    public static TextView TVService_total = null;

    public static TextView TVPayment_type = null;

    public static TextView mTVTicketTypeAdditional = null;

    public static TextView mTVServiceNameAdditional = null;
    /**
     * Used to reset ticketBranch whenever a ticket ends or is cancelled.
     */
    private static String emptyBranch = "";
    public static String service_list_partner = "";
    public static Boolean clientActive = false;
    /**
     * Incoming call messages open a dialog only while this is true. BCO sets it, a handled SCI
     * clears it, and a type "2" ticket sets it again.
     */
    public static Boolean serverActive = false;
    SessionManager sessionManager2 = new SessionManager();

    private Boolean isConnected = true;

    private static final String TAG = LoginActivityAdditional.class.getSimpleName();

    private SyncService syncService;

    private boolean serviceBound;
    /**
     * Zero means no code has been drawn yet. ROK draws one once, and an SCI is accepted only if
     * its second field equals this value.
     */
    public static int controlCode = 0;

    AudioManager audioManager;

    int previousVolume;

    public MediaPlayer mp = null;

    private String latOrig = null;

    private String longOrig = null;

    private String latDest = null;

    private String longDest = null;

    private String channel = null;

    private String clientEmail = null;

    LocalBroadcastManager localBroadcastManager;

    DecimalFormat decimalFormat = null;

    private String addressDest = "";

    private String addressOrig = "";

    private String addressOrigDetail = "";

    private String ticketRef = "";

    Location pointP = new Location("point P");

    private String ticketId = "";

    private String pendingTicket = "";

    private String paymentToken = "10";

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

    private String installmentNumber = "1";

    private String installmentValue = "";

    private String extra5 = "";

    private String extraDetail = "";

    public String ticketStage = "";

    private String token = "";

    RequestDialogClass requestDialog = null;

    public String ticket_type_protocol = "";

    public String ticket_type = "";

    public String schedule_date = "";


    // Handles socket messages relayed by the sync service; the first three characters give the message type.
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            try {
                // A new player is created for every broadcast so that mp.start() below has a ring
                // loaded. A failure here is ignored.
                mp = MediaPlayer.create(mContext, R.raw.ring);
            } catch (Exception e) {

            }

            if (intent.getAction().equals("me.automove.automoveme.RECEIVE_JSON")) {

                final String string = intent.getStringExtra("json");

                // An incoming call needs AFI, AIS, or AFT. AFT counts only when partnerMobile is
                // "000000000". The switch must be on, the server must be active, and there must be
                // exactly two '#' characters. With two '#', split("#", 3) below always gives three
                // parts, for example "AFI#ch1#{...}" gives ["AFI", "ch1", "{...}"].
                if ((string.substring(0, 3).equals("AFI")
                        || string.substring(0, 3).equals("AIS")
                        || (string.substring(0, 3).equals("AFT") && partnerMobile.equals("000000000")))
                        && mAvailableButton.isChecked() && numCharacters(string, '#') == 2 && serverActive.equals(true)) {

                    LoginActivityAdditional.this.setupVolume();

                    // Kept so that the ROK reply can echo the same three-letter protocol.
                    ticket_type_protocol = string.substring(0, 3);

                    try {
                        // Closes the dialog of an earlier call. On the first call the field is
                        // still null, and the exception is ignored.
                        requestDialog.dismiss();
                    } catch (Exception e) {
                    }

                    try {
                        clientChannel = string.split("#", 3);

                        JSONObject json = new JSONObject(string.split("#", 3)[2]);

                        requestDialog = new RequestDialogClass(LoginActivityAdditional.this, clientChannel[1], json);
                        requestDialog.setCancelable(false);
                        trackExperience("Parceiro Principal","Recebeu chamada:" + json);
                    } catch (Exception e) {
                        trackExperience("Parceiro Principal","Exceção ocorreu ao receber chamada:" + e.getMessage());
                    }
                    try {
                        // Runs even if building the dialog failed. In that case it shows the
                        // previous dialog object or throws into the catch.
                        requestDialog.show();
                    } catch (Exception e) {
                        trackExperience("Parceiro Principal","Exceção ocorreu ao receber chamada:" + e.getMessage());
                    }

                    try {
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
                    // "SCIOK" is excluded because it is the acknowledgement this screen sends
                    // itself.
                    if (string.substring(0, 3).equals("SCI") && !string.equals("SCIOK")) {
                        if(!defSci) {
                            final String[] ctrlCode = string.split("#");
                            // SCI format is "SCI#<controlCode>#...#<json>". A code from another
                            // acceptance is ignored.
                            if (ctrlCode[1].equals(String.valueOf(controlCode))) {
                                defSci = true;
                                serverActive = false;
                                try {
                                    // sendSocketMessage reports failures with a toast and does not
                                    // throw. Processing continues in the finally block either way.
                                    sendSocketMessage("SCIOK", SyncService.mSigWsServer);
                                } catch (Exception e) {
                                } finally {
                                    JSONObject json = null;
                                    try {
                                        // The JSON is taken as the text after the last '#'. A '#'
                                        // inside the JSON would therefore cut it short.
                                        final String jsonText = string.substring(string.lastIndexOf("#") + 1);
                                        json = new JSONObject(jsonText);
                                    } catch (JSONException e) {
                                    } catch (Exception e) {
                                    }

                                    try {
                                        // If parsing failed, json is null and the exception is
                                        // swallowed. ticket_type then keeps its value from the
                                        // previous ticket.
                                        ticket_type = json.getString("ticket_type");
                                    } catch (JSONException e) {

                                    } catch (Exception e) {
                                    }

                                    // Type "1" is an immediate ticket and type "2" a scheduled
                                    // one. Any other type leaves defSci true, so later SCI
                                    // messages are ignored.
                                    if(ticket_type.equals("1")){
                                        try {
                                            sessionManager2.setPreferences(mContext, "ACTIVE", "1");
                                            Thread.sleep(20);
                                        } catch (Exception e) {

                                        }

                                        try {
                                            // The ticket JSON and partner context are stored in
                                            // preferences so they outlast this activity.
                                            sessionManager2.setPreferences(mContext, "DATA", json.toString());
                                            sessionManager2.setPreferences(mContext, "DATA_SERVICE_PARTNER", servicePartner);
                                            sessionManager2.setPreferences(mContext, "DATA_SERVICE_LIST_PARTNER", service_list_partner);
                                            sessionManager2.setPreferences(mContext, "DATA_TOKEN", token);
                                            sessionManager2.setPreferences(mContext, "DATA_TICKET_BRANCH", ticketBranch);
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

                                            mTVTicketTypeAdditional.setText(RequestDialogClass.ticket_type_desc);

                                            mTVServiceNameAdditional.setText(json.getString("service_name"));

                                            TVTelClient.setText(clientPhone);
                                            TVAuto_model.setText(autoModel);
                                            TVAuto_plate.setText(autoPlate);

                                            Linkify.addLinks(TVTelClient, Linkify.PHONE_NUMBERS);

                                            TVNameClient.setText(getResources().getString(R.string.name_client) + ": " + clientName);

                                            // Only payment type "9999" shows the money label.
                                            // Every other value, including an empty one, shows the
                                            // card label.
                                            if(paymentType.equals("9999")){
                                                TVPayment_type.setText(getResources().getString(R.string.money_payment_type));
                                            }else {
                                                TVPayment_type.setText(getResources().getString(R.string.card_payment_type));
                                            }

                                            setClientViewsVisibility(View.VISIBLE);

                                            channel = json.getString("channel");

                                        } catch (Exception e) {
                                            trackExperience("Parceiro Principal","Exceção ocorreu ao receber dados do cliente:" + e.getMessage());
                                        } finally {
                                            // This finally block runs even when a JSON field is
                                            // missing. The sync then starts with whatever channel
                                            // and origin were last set.
                                            try {
                                                isConnected = false;
                                                try {
                                                    sessionManager2.setPreferences(mContext, "service", "0");
                                                } catch (Exception e) {
                                                }
                                                try {
                                                    Thread.sleep(10);
                                                } catch (InterruptedException e) {
                                                }

                                                connectionStatusText.setText(getResources().getString(R.string.disconected));
                                                defCon = false;
                                                // Switches the sync to the client's channel, using
                                                // the origin coordinates as the location.
                                                startWebSocketSync(channel, latOrig,longOrig);
                                            } catch (Exception e) {
                                                trackExperience("Parceiro Principal","Exceção ocorreu ao receber dados do cliente:" + e.getMessage());
                                            }
                                        }
                                    }else if(ticket_type.equals("2")){
                                        defEnd = true;
                                        // Clearing defSci lets a later SCI for another ticket be
                                        // handled.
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
                                                // second line. For example "Rua A - 10\nCentro"
                                                // gives "Centro". Any other shape leaves
                                                // addressOrigDetail unchanged.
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
                                                // Re-enables incoming calls, because a scheduled
                                                // ticket does not keep the partner busy.
                                                serverActive = true;
                                                // The calendar entry and confirmation dialog appear
                                                // only when the status update answers 200.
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
                        trackExperience("Parceiro Principal","Aceitou Ticket");


                        defEnd = false;
                        cancelledByUser = false;
                        clientActive = false;
                        // ROK means the partner accepted. All end and cancel state is reset for
                        // the new ticket.
                        ticketStage = "TOBESTARTED";

                        try {
                            requestDialog.dismiss();
                        } catch (Exception e) {

                        }

                        try {
                            AlarmReceiver.notificationManager.cancel(0);
                        } catch (Exception e) {

                        }

                        try {
                            if (controlCode == 0) {
                                // nextInt(70000) + 10000 gives a value from 10000 to 79999. Zero
                                // stays reserved for "not drawn". Being static, the code survives
                                // across tickets until the process ends.
                                controlCode = new SecureRandom().nextInt(70000) + 10000;
                            }

                            final JSONObject json = new JSONObject();
                            try {
                                json.put("name_partner", partnerName);
                                json.put("mobile_partner", partnerMobile);
                                json.put("license_partner", partnerLicense);
                            } catch (JSONException e) {
                            } finally {
                                // The second '#' field of the ROK message is echoed back.
                                final String[] ctrlCode = string.split("#", 3);
                                final String msgJSON = json.toString();
                                try {
                                    // Reply format is "<protocol>#1#<field>#<partner
                                    // json>#<controlCode>". For example "AFI#1#ch1#{...}#12345".
                                    // The SCI that follows must carry the same controlCode.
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
                        trackExperience("Parceiro Principal","Parceiro recusou corrida");
                        try {
                            requestDialog.dismiss();
                        } catch (Exception e) {
                        }
                    } else if (string.substring(0, 3).equals("RCT")) {

                        // Only the first RCT of a ticket is handled. Later ones are dropped until
                        // ROK clears defEnd.
                        if (!defEnd) {
                            defEnd = true;

                            try {
                                // Waits for the client socket to open on the ticket channel before
                                // acknowledging over it with "RCt".
                                final CallAPI.FinalResults result = (new CallAPI()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channel, "WSOS", latOrig, longOrig, "", "", "").get();
                                Thread.sleep(20);
                                SyncService.mSigWsClient = result.getWebSocket();

                                new ControlMessage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ControlTaskParams(SyncService.mSigWsClient, "WSOR", "RCt", "", mContext));
                                try {
                                    Thread.sleep(30);

                                    // RCT format is "RCT#a#b#invoice#extra5#detail#n". The 5th and
                                    // 7th characters are the single-character fields a and b.
                                    if (string.substring(4, 5).equals("1")) {
                                        if (string.substring(6, 7).equals("1")) {
                                            ticketBranch = emptyBranch;
                                            invoiceId = string.split("#")[3];
                                            extra5 = string.split("#")[4];
                                            extraDetail = string.split("#")[5];

                                            // For example "RCT#1#1#inv#e5#det#420" charges the
                                            // default cancel tax because 420 < 600. A value of 600
                                            // or more uses the other tax. A non-numeric last field
                                            // throws and skips everything after it.
                                            if (Long.valueOf(string.split("#")[6]) < 600) {
                                                goEnd(token, ticketId, "3", paymentToken, ticketBranch, getCurrentCancelTaxDefault(), "1");
                                            } else {
                                                goEnd(token, ticketId, "3", paymentToken, ticketBranch, getCurrentCancelTaxCommaAfter10(), "1");
                                            }
                                            showMessage(getString(R.string.cancel_by_user_overtime));
                                        } else {
                                            // With a = "1" and b not "1", the ticket is closed as
                                            // cancelled with a zero tax.
                                            goEndCancelled(token, ticketId, "3", ticketBranch, "0.00");
                                            showMessage(getString(R.string.cancel_by_user_overtime_extra));
                                        }

                                        // mp.start() relies on the player created at the top of
                                        // onReceive.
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
                        sessionManager2.setPreferences(mContext, "FSC", "1");
                    } else if (string.substring(0, 3).equals("TRF")) {
                        showMessage(getString(R.string.error_default));
                    } else if (string.substring(0, 3).equals("RCK")) {
                        sessionManager2.setPreferences(mContext, "RCt", "1");
                    } else if (string.equals("LPCOK")) {
                        if (!defEnd) {
                            // A client acknowledgement that arrives after an end has begun is
                            // ignored.
                            clientActive = true;
                        }
                    } else if (string.substring(0, 3).equals("PSD")) {
                        mAvailableButton.setTextColor(Color.RED);
                    } else if (string.substring(0, 3).equals("PSC")) {
                        mAvailableButton.setTextColor(Color.rgb(0, 128, 0));
                    } else if (string.substring(0, 3).equals("BCO")) {
                        serverActive = true;
                        // BCO makes the server active again, which lets calls through the check
                        // above.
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

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The return value is unused. The call has no effect on the binding.
            Log.isLoggable(TAG, 2);

            final SyncService.RunServiceBinder runServiceBinder = (SyncService.RunServiceBinder)iBinder;
            syncService = runServiceBinder.getService();

            serviceBound = true;

            // Called on every bind, including rebinds after a disconnect.
            syncService.background();

            // UI updates start only if the service timer is already running. Otherwise they start
            // elsewhere.
            if (SyncService.isTimerRunning()) {
                startUiUpdates();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Log.isLoggable(TAG, 2);

            // From here on, updateConnectionTimer skips the update instead of reading syncService.
            serviceBound = false;
        }
    };

    // Shows the time elapsed since the sync service connected, in minutes
    static void updateConnectionTimer(LoginActivityAdditional activity) {
        // syncService is set only after binding, so it is read only when serviceBound is true.
        if (activity.serviceBound) {
            activity.connectionStatusText.setText(activity.getResources().getString(R.string.connect_pre)
                    + activity.syncService.elapsedTime() / 60L
                    + activity.getResources().getString(R.string.connect_pos));
        }
    }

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
            // If adding the calendar event fails, the error is ignored and the confirmation dialog
            // is still shown.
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
        String[] PROJECTION = {"data1", "is_primary"};
    }

}
