/*
 * Lists the service tickets returned for the stored auth token and lets the user reopen an
 * eligible one. onCreate reads the token, user id, service partner and timezone, wires the list
 * and buttons, then starts TicketLoadTask. That task shows a progress dialog, downloads a JSON
 * array on a pool thread, turns each element into a row map in ticketItems and binds the rows to
 * the ListView with a SimpleAdapter. Tapping a row builds a details dialog from the row map and
 * the matching element of ticketsJson. For status 4, 5 or 6 near its scheduled or creation time,
 * the dialog adds an open button that saves the ticket to SessionManager preferences and starts
 * LoginActivityAdditional with a RECOVER extra; getDiffTime supplies the hour distance for that
 * check.
 */
package me.automove.partner.Ticket;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import me.automove.partner.Api.CallApiService;
import me.automove.partner.LoginActivityAdditional;
import me.automove.partner.R;
import me.automove.partner.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are shared between the background loader and the UI handlers. The per-ticket strings
 * such as statusCode, paymentType and partnerName are overwritten on every loop pass, so after
 * loading they hold only the last ticket's values. ticketItems and ticketsJson are read by the
 * click handler through the same index.
 */
public class ShowMyTicket extends AppCompatActivity {
	
			/** The ticket items. */
			ArrayList<HashMap<String, String>> ticketItems;
		    
		    /** The log tag. */
	    	String logTag = "ShowMyTicket";
	    	
	    	/** The status code. */
	    	String statusCode = "";
	    	
	    	/** The status text. */
	    	String statusText = "";
	    	
	    	/** The session. */
	    	SessionManager session = new SessionManager();
	    	
	    	/** The ticket value. */
	    	String ticketValue="";
	    	
	    	/** The created date. */
	    	String createdDate="";
	    	
	    	/** The payment type. */
	    	String paymentType="";
	    	
	    	/** The payment value. */
	    	String paymentValue="";
	    	
	    	/** The installment number. */
	    	String installmentNumber="";
	    	
	    	/** The installment value. */
	    	String installmentValue="";
	    	
	    	/** The formatted installment value. */
	    	String formattedInstallmentValue="";
	    	
	    	/** The service name. */
	    	String serviceName="";
	    	
	    	/** The partner name. */
	    	String partnerName="Nenhum";
	    	
	    	/** The origin address. */
	    	String originAddress="";
	    	
	    	/** The destiny address. */
	    	String destinyAddress="";
	    	
	    	/** The ticket type. */
	    	String ticketType="";
	    	
	    	/** The saved payment type. */
	    	String savedPaymentType="";
	    	
	    	/** The invoice id. */
	    	String invoiceId="";
	    	
	    	/** The payment total. */
	    	String paymentTotal="";
	    	
	    	/** The ticket session. */
	    	JSONObject ticketSession = null;
	    	
	    	/** The auto model. */
	    	String autoModel = "";
	    	
	    	/** The auto plate. */
	    	String autoPlate = "";
	    	
	    	/** The selected position. */
	    	Integer selectedPosition = 0;
	    	
	    	/** The placeholder text. */
	    	String placeholderText="";
	    	
	    	/** The ticket ref. */
	    	String ticketRef = "";
	    	
	    	/** The base tax. */
	    	String baseTax = "";
	    	
	    	/** The service extra message. */
	    	String serviceExtraMessage = "";
	    	
	    	/** The spare text. */
	    	String spareText = "";
	    	
	    	/** The status label. */
	    	String statusLabel = "";
			
	    	/** The spare label. */
	    	String spareLabel = "";

	    	/** The local yape number. */
	    	String localYapeNumber="";

	    	/** The ticket list. */
	    	ListView ticketList;

	    	/** The cancel button. */
	    	Button cancelButton;

	    	/** The tickets json. */
	    	JSONArray ticketsJson;

	    	/** The formatted date. */
	    	String formattedDate="";

	    	/** The formatted hours. */
	    	String formattedHours="";

	    	/** The ticket type text. */
	    	String ticketTypeText="";

	    	/** The auth token. */
	    	String authToken = "";

	    	/** The user id. */
	    	String userId = "";

	    	/** The service partner. */
	    	String servicePartner ="";

	    	/** The selected ticket. */
	    	JSONObject selectedTicket = null;

	    	/** The reference date. */
	    	Date referenceDate = null;

	    	/** The progress dialog. */
	    	private ProgressDialog progressDialog;
	    	
	    	/** The timezone id. */
	    	public String timezoneId= "";
		    
		    /** The api host. */
	    	private static String apiHost = "tickets-api.example";

    	
    	/* (non-Javadoc)
		 * @see android.app.Activity#onCreate(android.os.Bundle)
		 */
		@SuppressWarnings("deprecation")
		@SuppressLint("SimpleDateFormat") @Override
    	protected void onCreate(Bundle savedInstanceState) {
	            super.onCreate(savedInstanceState);
	            setContentView(R.layout.activity_showmyticket);
	            
	            
	            // getSupportActionBar returns null when the activity's theme provides no action
	            // bar, so this setup requires a theme that has one.
	            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
	            actionBar.setCustomView(getLayoutInflater().inflate(R.layout.custom_actionbar, null), new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	            actionBar.setDisplayShowCustomEnabled(true);
	            actionBar.setDisplayShowTitleEnabled(false);
	            actionBar.setDisplayHomeAsUpEnabled(true);
	            actionBar.setHomeButtonEnabled(false);
	            
	            
	            // Read once at creation. The token goes into the Authorization header of the
	            // ticket request, and all three values are written back into the recovery
	            // preferences when a ticket is opened.
	            authToken = session.getPreferences(ShowMyTicket.this, "token");
				userId = session.getPreferences(ShowMyTicket.this, "userid");
				servicePartner = session.getPreferences(ShowMyTicket.this, "service_partner");
	                      
	            // Created empty before the task starts. loadTickets appends one map per ticket,
	            // and onPostExecute binds the filled list to the adapter.
	            this.ticketItems = new ArrayList<HashMap<String, String>>();
	            
	            ticketList = (ListView) findViewById(R.id.lvTickets);
	            cancelButton = (Button) findViewById(R.id.Bcancel);
		        
	            // Closing the activity is the only action of this button.
	            cancelButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(final View v) {
	    				finish();
	    			}
	    	      });
	            
	            // Must be set before the task starts, because loadTickets formats dates in this
	            // zone. The click dialog and getDiffTime also use it.
	            timezoneId = LoginActivityAdditional.getTimezone();
	            
			   	ticketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				     
				     @Override
				     public void onItemClick(final AdapterView<?> parent, final View view, final int posicao, final long id) {
				    	 // The position indexes both ticketItems and ticketsJson. They stay
				    	 // aligned because loadTickets adds exactly one map per JSON element, in
				    	 // order, and stops at the first element that fails, so no row is skipped.
				    	 HashMap<String, String> ticket = ticketItems.get(posicao);
				    	 selectedPosition = posicao;
				    	 
				    	 // The title view is styled but given empty text, so the dialog header is
				    	 // only padding.
				    	 TextView tv = new TextView(ShowMyTicket.this);
						 tv.setText("");
						 tv.setTextColor(Color.BLACK);
						 tv.setPadding(0, 40, 0, 10);
						 tv.setGravity(Gravity.CENTER);
						 tv.setTextSize(16);
						 tv.setTypeface(null, Typeface.BOLD);
						 
						 try{
							 // If this lookup fails, selectedTicket keeps the object from the
							 // previous click.
							 selectedTicket = ticketsJson.getJSONObject(selectedPosition);
						 }
						 catch (JSONException e){
						 }
						 
						 AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShowMyTicket.this);
						 String destinyText = "";
				       	
						 try{
						    	// This writes the shared destinyAddress field. A JSON null
						    	// destination reaches here as the string "null", because org.json
						    	// getString renders JSONObject.NULL that way, so "null" and ""
						    	// both hide the destination line.
						    	destinyAddress = ticket.get("destiny");
						    	
						       }catch (Exception e){}
						    	
						 if (destinyAddress.equals("null") || destinyAddress.equals(null) || destinyAddress.equals("")) 
						     {
						    	destinyText="";
						     } 
						 else
						     {
							 destinyText="Destino: " + ticket.get("destiny");
						     }
						 
						 String dateMySql = ""; //data de criação do serviço
						 String formattedDate = ""; //data de criação formatada
						 String formattedNewDate = "";
						 String phoneClient = "";
						 String nameClient = "";
						 String dateScheduled = ""; //data agendada
						 
						 // sdf reads the first 16 characters of an API timestamp,
						 // yyyy-MM-ddTHH:mm, in the device's default zone. displayFormat rewrites
						 // that instant as dd/MM/yyyy HH:mm in timezoneId, which is the form
						 // getDiffTime later parses.
						 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"); //BD Date Format
						 SimpleDateFormat displayFormat;
						     
						 displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm"); 
						 displayFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
					      
						 // The two dates are read before ticket_session is parsed. If
						 // ticket_session lacks tel_client or name_client, both dates are already
						 // set but neither is formatted, and the client name and phone stay "".
						 try{
							 dateMySql = selectedTicket.getString("created_date");
							 dateScheduled = selectedTicket.getString("schedule_date");
							 phoneClient = new JSONObject(selectedTicket.getString("ticket_session")).getString("tel_client");
							 nameClient = new JSONObject(selectedTicket.getString("ticket_session")).getString("name_client");
							 
							 // A null schedule arrives as "null", and taking its first 16
							 // characters throws. The exception is swallowed, so formattedNewDate
							 // stays "" and later signals that there is no schedule.
							 try {
								//data agendada formatada
								formattedNewDate =  displayFormat.format(sdf.parse(dateScheduled.substring(0,16)));
							} catch (Exception e) { } 
							 try {
								//data de criação formatada
							    formattedDate = displayFormat.format(sdf.parse(dateMySql.substring(0,16)));
							} catch (Exception e) {
								e.printStackTrace();
							} 
							
						 	} catch (Exception e){
						 		e.printStackTrace();
						}
						 
						String scheduleText;
						// The schedule line is shown only when schedule_date has a value; "null"
						// and "" both leave it out.
						if (dateScheduled.equals("null") || dateScheduled.equals(null) || dateScheduled.equals("")) {
							 scheduleText= "";
						 } 
						else {
							 scheduleText= "Agendado para: " + formattedNewDate;
				     	}
									    			
					    final String clientPhone = phoneClient;
					    
					    alertDialog.setCustomTitle(tv);
				    	// The installment value already carries its "R$ " prefix from loadTickets,
				    	// and the origin and service come from the row map, not from the JSON.
				    	alertDialog.setMessage("Serviço: " + ticket.get("service")+
			        	  		           "\n\nCliente: " + nameClient+"\nTelefone: "+clientPhone +"\nOrigem: "+ticket.get("origin") + "\n"+
			        	  		           		           destinyText+"\n"+scheduleText+
								           "\nN° de Parcela(s): " + ticket.get("installment_number") + 
								           "\nValor da Parcela: " + ticket.get("installment_value")+"\n");
				    	
				    	SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy-MM-dd"); //BD Date Format

					    displayFormat.setTimeZone(TimeZone.getTimeZone("GMT")); 
					    yearFormat.setTimeZone(TimeZone.getTimeZone(timezoneId)); 
					    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
					    try {
							if (dateScheduled.equals("null") || dateScheduled.equals(null)) {
								referenceDate = displayFormat.parse(dateMySql.substring(0,16));
							}
							else
							{
								referenceDate = displayFormat.parse(dateScheduled.substring(0,16));
							}
					    } catch (Exception e) { }

					    long diffTime;
					    
				    	// Only status codes 4, 5 and 6 can get the open button; every other status
				    	// shows the details with just the exit button.
				    	if( (  ticket.get("status_code").equals("4") )
						    ||  (  ticket.get("status_code").equals("5") )
						    ||  (  ticket.get("status_code").equals("6") ) )
						   
				    	{
				    	//Only offer to open the ticket within an hour of the scheduled (or creation) time
				    	if (!formattedNewDate.equals("")) {
				    		// The scheduled time is preferred and the creation time is the
				    		// fallback. Both strings are in dd/MM/yyyy HH:mm in timezoneId, which
				    		// matches what getDiffTime parses. If both are "", getDiffTime cannot
				    		// parse its input and returns 0, which passes the check below.
				    		diffTime = getDiffTime(formattedNewDate);
				    	}
				    	else{
				    		diffTime = getDiffTime(formattedDate);
				    	}
						
				    	// getDiffTime returns a non-negative, truncated number of hours, so this
				    	// admits only 0 or 1. With a target of 14:00, a time of 15:59 gives 119
				    	// minutes, which truncates to 1 and is admitted, while 16:00 gives 2 and
				    	// is refused. The window is therefore just under two hours on either side
				    	// of the target.
				    	if (diffTime > -2 && diffTime <= 1) { 
				    		alertDialog.setPositiveButton("Abrir", new DialogInterface.OnClickListener() 
	            		  	 {
	            		   @Override
	                       public void onClick(DialogInterface dialogo1, int id) 
	            		   {
	                       	// This local variable shadows the field and is re-read from
	                       	// ticketsJson at selectedPosition, the row stored by the tap that
	                       	// built this dialog.
	                       	JSONObject selectedTicket = null;
	                      	try 
	                      	{
	                      		// A missing key stops the reads at that point. The remaining
	                      		// fields keep whatever values they held before, from earlier opens
	                      		// or their "" defaults.
	                      		selectedTicket = ticketsJson.getJSONObject(selectedPosition);
								savedPaymentType = selectedTicket.getString("payment_type");
								invoiceId = selectedTicket.getString("pp_invoice_id");
								paymentTotal = selectedTicket.getString("payment_total");
								ticketSession = new JSONObject(selectedTicket.getString("ticket_session"));
								
								autoModel = ticketSession.getString("auto_model");
								autoPlate = ticketSession.getString("auto_plate");
								ticketRef = ticketSession.getString("ticket_ref");
								baseTax = ticketSession.getString("base_tax");
								serviceExtraMessage = ticketSession.getString("service_extra_msg");
								
								installmentNumber = selectedTicket.getString("installment_number");
					    		installmentValue = selectedTicket.getString("installment_value");
					    		
	 						} catch (JSONException e) {
								e.printStackTrace();
							}
	                      	
	               			try{
	               				// These puts copy values under the key names the recovery flow is
	               				// given. A missing destination address or client email goes as "";
	               				// any other missing source key throws and skips every later put,
	               				// and the exception is swallowed, so the stored ticket can be
	               				// partly filled.
	               				selectedTicket.put("lat_orig", selectedTicket.getDouble("origin_lat"));
	               				selectedTicket.put("long_orig", selectedTicket.getDouble("origin_long"));
	               				selectedTicket.put("lat_dest", selectedTicket.getDouble("dest_lat"));
	               				selectedTicket.put("long_dest", selectedTicket.getDouble("dest_long"));
	               				selectedTicket.put("address_dest", selectedTicket.optString("dest_address"));
	               				selectedTicket.put("address_orig", selectedTicket.getString("origin_address"));
	               				selectedTicket.put("tel_client", ticketSession.getString("tel_client"));
	               				selectedTicket.put("name_client", ticketSession.getString("name_client"));
	               				selectedTicket.put("email_client", ticketSession.optString("email_client"));	   
	               				selectedTicket.put("ticketId", selectedTicket.getString("id"));
	               				selectedTicket.put("channel", ticketSession.getString("ws"));
	               				selectedTicket.put("auto_model", autoModel);
	               				selectedTicket.put("auto_plate", autoPlate);
	               				selectedTicket.put("ticket_ref", ticketRef);
	               				selectedTicket.put("base_tax", baseTax);
	               				selectedTicket.put("service_extra_msg", serviceExtraMessage);

	               			}
	               			catch (JSONException e){}
	               			
	               			// The stored values include ACTIVE set to "1", ACTIVE_ERROR cleared,
	               			// the enriched ticket JSON under DATA, and the token, branch,
	               			// installment, payment and vehicle values. All of them are written
	               			// before the next activity is started.
	               			session.setPreferences(ShowMyTicket.this, "ACTIVE", "1");
	               			session.setPreferences(ShowMyTicket.this, "ACTIVE_ERROR", "0");
	               			session.setPreferences(ShowMyTicket.this, "DATA", selectedTicket.toString());
	               			session.setPreferences(ShowMyTicket.this, "DATA_SERVICE_PARTNER", servicePartner);
	               			session.setPreferences(ShowMyTicket.this, "DATA_TOKEN", authToken);
	               			session.setPreferences(ShowMyTicket.this, "DATA_TICKET_BRANCH", userId);
	               			session.setPreferences(ShowMyTicket.this, "DATA_INSTALLMENT_NUMBER", installmentNumber);
	               			session.setPreferences(ShowMyTicket.this, "DATA_INSTALLMENT_VALUE", installmentValue);
	               			
	               			session.setPreferences(ShowMyTicket.this, "DATA_PAYMENT_TYPE", savedPaymentType);
	               			session.setPreferences(ShowMyTicket.this, "DATA_INVOICE_ID", invoiceId);
	               			session.setPreferences(ShowMyTicket.this, "DATA_SERVICE_TOTAL", paymentTotal);
	               			session.setPreferences(ShowMyTicket.this, "DATA_AUTO_MODEL", autoModel);
	               			session.setPreferences(ShowMyTicket.this, "DATA_AUTO_PLATE", autoPlate);
	               			
	               			// RECOVER set to "1" marks this launch as a ticket recovery. Animation
	               			// is suppressed, and this activity is not finished, so it stays on the
	               			// back stack.
	               			Intent mainIntent = new Intent(ShowMyTicket.this,LoginActivityAdditional.class);
	               		 	mainIntent.putExtra("RECOVER", "1"); //indicate that a ticket is being recovered
	               		 	mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); 
				            ShowMyTicket.this.startActivity(mainIntent);
	                   }
	               	
	               	  });
			                
				      }
				    	
			        }
				    	
					// Every dialog gets this exit button, whether or not the open button was
					// added.
					alertDialog.setNeutralButton("Sair", new DialogInterface.OnClickListener() 
					{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
					dialog.dismiss();
					}
					});
			        
				    alertDialog.show();
	               }
			   	  }); 
		        
		    // A tracking event is logged first. The loader then runs on the thread-pool executor,
		    // so it does not queue behind other AsyncTasks on the default serial executor.
		    LoginActivityAdditional.trackExperience("Parceiro Ticket", "Visualizando tickets");
	        // Executa tarefa que carrega os tickets
	        new TicketLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * The Class TicketLoadTask.
     */
    private final class TicketLoadTask extends AsyncTask<Void, Void, Void> {
    	
    	/* (non-Javadoc)
	    	 * @see android.os.AsyncTask#onPreExecute()
	    	 */
	    	@Override
	    	protected final void onPreExecute() {
				// The progress dialog cannot be cancelled, so the screen stays blocked until
				// onPostExecute dismisses it.
				super.onPreExecute();
	
	    		// Cria janela de progresso
				progressDialog = new ProgressDialog(ShowMyTicket.this);
				progressDialog.setMessage("Aguarde...");
				progressDialog.setCancelable(false);
				progressDialog.show();
	        }
	    	
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected final Void doInBackground(final Void... params) {
				// Carrega os tickets
				return loadTickets();
	        }
	    	
			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected final void onPostExecute(final Void unused) {
				super.onPostExecute(unused);
	
				// Esconde a janela de progresso
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
	    		// An empty list also results when the request or the JSON parse failed, because
	    		// both failures leave ticketsJson null and add no rows. In every case the user
	    		// sees this same toast.
	    		if (ticketItems.isEmpty()) {
	    			Toast.makeText(getApplicationContext(), "Nenhum Ticket de Serviço Finalizado",Toast.LENGTH_LONG).show();
	    		}
	    		
	    		//map the listview to the adapter
	    		SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), ticketItems, R.layout.activity_showmyticketadapter, 
	    				new String[]{"ticket_value", "date", "hours", "type", "value", "status", "ticket_type"}, 
	    				new int []{R.id.TVticket, R.id.TVdate, R.id.TVhour, R.id.TVtype, R.id.TVvalue, R.id.TVShowStatus, R.id.TVShowTicketType });

	    		ticketList.setAdapter(adapter);
	        }
	    	/**
	    	 * Load tickets.
	    	 *
	    	 * @return the void
	    	 */
	    	private Void loadTickets() {
	    	    
	    		// This outer catch handles a JSONException raised inside the row loop. That
	    		// exception ends the loop but keeps the rows already added.
	    		try{
	    			URL url;
	    			HttpURLConnection connection;
	    			StringBuilder sbAux = new StringBuilder();
	    			
	    			try{
	    				url = null;
		               	// The request always asks for statuses 2 through 6; status 1 and 7 labels
		               	// below can appear only if the server returns them anyway.
		               	url = new URL("https://" +apiHost+"/api/tickets/?status2=2&status3=3&status4=4&status5=5&status6=6");
		   				connection = (HttpURLConnection) url.openConnection();
		   				connection.setRequestMethod("GET");
		   				// The token from preferences is sent with the "Token " scheme. An empty
		   				// token is still sent as a bare "Token ".
		   				connection.setRequestProperty("Authorization", "Token " + authToken);
		   				// The whole body is read into sbAux before parsing. readLine strips line
		   				// breaks, which leaves the JSON valid.
		   				BufferedReader sbAuxReader= new BufferedReader(new InputStreamReader(connection.getInputStream()));
		   				while(true)
		   				{
		   					String line=sbAuxReader.readLine();
		   					if(line==null)
		   					{
		   						break;
		   					}
		   					sbAux.append(line);
		   				}
	    				// HttpURLConnection.getInputStream throws for error responses, and a body
	    				// that is not a JSON array throws here. Either exception is swallowed by
	    				// the catch below, ticketsJson stays null and no rows are built.
	    				ticketsJson = new JSONArray(sbAux.toString());
	    				// The shared static status code in CallApiService is updated only after
	    				// the body parsed successfully, so a failed read or parse leaves its
	    				// previous value.
	    				CallApiService.sharedStatuscode = connection.getResponseCode();
	    				if (CallApiService.sharedStatuscode == 200) {
	    					BufferedReader in = new BufferedReader(new
	    						InputStreamReader(connection.getInputStream()));
	    					StringBuilder sb = new StringBuilder();
	    					String line;
	    					while ((line = in.readLine()) != null) {
	    						sb.append(line);
	    					}
	    				}	
	    				else {
	    					Toast.makeText(getApplicationContext(), "Não foi possível mostrar os dados, Tente Novamente",Toast.LENGTH_LONG).show();
	    				}
	    				
	    			}
	    			catch (Exception e){
	    				
	    			}
	    			
	    			// A null or empty array produces no rows, which leads to the empty-list toast.
	    			if((ticketsJson!=null) && (ticketsJson.length()!=0))
	    			{
		    			for(int i=0;i<ticketsJson.length();i++)
		    			{
		    				// Every getString below is required. A missing key throws a
		    				// JSONException that ends the whole loop, which keeps index alignment
		    				// with ticketsJson for the rows already built.
		    				JSONObject ticketJson=ticketsJson.getJSONObject(i);
		    				statusCode=ticketJson.getString("status");
		    				ticketValue = ticketJson.getString("name");
		    				createdDate = ticketJson.getString("created_date");
		    				paymentType = ticketJson.getString("payment_type");
		    				paymentValue = "R$ "+ticketJson.getString("payment_total");
		    				ticketType = ticketJson.getString("ticket_type");
		    				installmentNumber = ticketJson.getString("installment_number");
		    				formattedInstallmentValue = "R$ "+ticketJson.getString("installment_value");
		    				serviceName = ticketJson.getString("service_name");
		    					// Cancelled tickets (status 3) get a fixed partner label. Other
		    					// statuses use partner_user_name, falling back to "" when it is
		    					// absent.
		    					if (statusCode.equals( "3" ))
		    					{
		    					    partnerName="SERVIÇO CANCELADO";
		    					}
		    					else
		    					{
				    				try {
				    					partnerName = ticketJson.getString("partner_user_name");
				                    	} 
				    				catch (Exception e){
				                    	partnerName = "";
				                    }
		    					}
								// Both addresses are required keys. A JSON null comes through as
								// the string "null", which the click dialog checks for on the
								// destination.
								originAddress = ticketJson.getString("origin_address");
								destinyAddress = ticketJson.getString("dest_address");
								
								//Set default TimeZone
								TimeZone.setDefault(TimeZone.getDefault());
								 
								//Set API date format
								SimpleDateFormat simpleDateFormat =	new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								Date date = new Date();
								
								//Build Formatted Date
								try {
									// The first 21 characters are parsed as yyyy-MM-ddTHH:mm:ss in
									// the device's default zone; parse ignores any characters
									// after the seconds. A shorter string throws here, and because
									// formattedDate and formattedHours are fields, the row then
									// repeats the previous ticket's date and time.
									date = simpleDateFormat.parse(createdDate.substring(0,21));
									
									// Creates Date
									simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
									// Date and time are rendered in timezoneId, so the list shows
									// the same instant in the zone used by the click dialog and
									// getDiffTime.
									simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
									formattedDate = simpleDateFormat.format(date);
									
									// Creates Hours
									simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
									simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
									formattedHours = simpleDateFormat.format(date);
								} catch (Exception e) { 
								}
								
								//Build Payment Label
			    				if (paymentType.equals("9999")){
			    					// Payment codes map to labels: 9999 is money, 3 and 0 are
			    					// partner, 2 is credit and 1 is debit. Any other code gives an
			    					// empty label.
			    					paymentType = getString(R.string.show_payment_money);
			    				}
			    				else if (paymentType.equals("3") || paymentType.equals("0")){
			    					paymentType = getString(R.string.show_payment_partner);
			    				}
			    				else if (paymentType.equals("2")){
			    					paymentType = getString(R.string.show_payment_credit);
			    				}
			    				else if (paymentType.equals("1")){
			    					paymentType = getString(R.string.show_payment_debit);
			    				}
			    				else
			    				{
			    					paymentType = "";
			    				}
								
			    				//Build Ticket Status Label
		    					if (statusCode.equals("1"))
			    				{
			    					// Status codes 1 to 7 each map to one string resource, and any
			    					// other code shows an empty status. The raw code is kept
			    					// separately under status_code for the open-button check.
			    					statusText = getString(R.string.show_status_open);
			    				}
			    				else if (statusCode.equals("2"))
			    				{
			    					statusText = getString(R.string.show_status_cls);
			    				}
			    				else if (statusCode.equals("3"))
			    				{
			    					statusText = getString(R.string.show_status_cbu);
			    				}
			    				else if (statusCode.equals("4"))
			    				{
			    					statusText = getString(R.string.show_status_cor);
			    				}
			    				else if (statusCode.equals("5"))
			    				{
			    					statusText = getString(R.string.show_status_por);
			    				}
			    				else if (statusCode.equals("6"))
			    				{
			    					statusText = getString(R.string.show_status_sch);
			    				}
			    				else if (statusCode.equals("7"))
			    				{
			    					statusText = getString(R.string.show_status_cbp);
			    				}
		    					else
			    				{
			    					statusText = "";
			    				}
		    					
		    					//Build Ticket Type label
		    					if (ticketType.equals("1"))
		    					{
		    						// Ticket type 1 and 2 each have a label; any other type shows
		    						// as "".
		    						ticketTypeText = getString(R.string.show_ticket_type_ime);
		    					}
		    					else if (ticketType.equals("2"))
		    					{
		    						ticketTypeText = getString(R.string.show_ticket_type_sch);
		    					}
		    					else
		    					{
		    						ticketTypeText = "";
		    					}
		    					
			    				//Fill the map  
			    				HashMap<String, String> map = new HashMap<String, String>();

			    				// Each map copies the current field values, so later loop passes
			    				// that overwrite the fields do not change rows already added.
			    				map.put("ticket_value", ticketValue);
			    				map.put("date", formattedDate);
			    				map.put("hours", formattedHours);
			    				map.put("type", paymentType);
			    				map.put("value", paymentValue);
			    				map.put("installment_number", installmentNumber);
			    				map.put("installment_value", formattedInstallmentValue);
			    				map.put("service", serviceName);
			    				map.put("partner", partnerName);
			    				map.put("origin", originAddress);
			    				map.put("destiny", destinyAddress);
			    				map.put("status", statusText);
			    				map.put("status_code",statusCode);
			    				map.put("ticket_type",ticketTypeText);

			    				ticketItems.add(map);
		    			}
	    			}
	    		}
	    		catch (JSONException e)
				{
			       e.printStackTrace();
				}
	            // Void tasks must return null; onPostExecute ignores the value.
	            return null;
			}
		}
		    	
		 /**
 	     * Asks whether the scheduled service should be cancelled.
 	     */
 	    public void callCancel()
	    	{

		   		// Builds a yes/no confirmation about cancelling a schedule, with a message about a
		   		// fee for cancelling less than 24 hours ahead.
		   		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ShowMyTicket.this);
		   		
				TextView tv = new TextView(ShowMyTicket.this);
				tv.setText("");
				tv.setTextColor(Color.BLACK);
				tv.setPadding(0, 10, 0, 10);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(16);
				tv.setTypeface(null, Typeface.BOLD);
				alertDialog.setCustomTitle(tv);

			    alertDialog.setMessage("Você deseja cancelar este agendamento?\n\nSerá cobrado o valor de R$ 25 caso "
			    		+ "o cancelamento seja realizado em menos de 24 horas do horário agendado.");
			    
	    		
			    // Both buttons only dismiss the dialog, so answering yes sends no request and
			    // changes no state.
			    alertDialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
		    	  @Override
		    	  public void onClick(DialogInterface dialogo1, int id) {
		    		  dialogo1.dismiss(); 
		    	  }
		      });
				  
		      alertDialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		       dialog.dismiss();
		      }
		     });
		    	
		      alertDialog.show();
		}

		/**
     * Gets the absolute difference in whole hours between now and the given date.
     *
     * @param dateRef the date ref, as dd/MM/yyyy HH:mm
     * @return the diff time
     */
		public long getDiffTime(String dateRef){
			
 		    //Format of the reference date
 		    SimpleDateFormat currentDateFormat;
 		    // dateRef is parsed in timezoneId using the same dd/MM/yyyy HH:mm pattern that the
 		    // click dialog produced. That makes the formatted date round-trip to the same instant.
 		    currentDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
 		    currentDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
 		    
 		    SimpleDateFormat displayFormat;
 		    displayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
 		    displayFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
 		    
 		    // Used to truncate the current date to minutes
 		    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
 		    simpleDateFormat.setTimeZone(TimeZone.getTimeZone(timezoneId));
 		    
 		   long diff = 0;
			try {
				// The current time is formatted to minute precision and parsed back, which drops
				// its seconds and milliseconds. For example, 15:59:42 becomes 15:59:00, so both
				// sides of the difference are whole minutes.
				Long scheduled = simpleDateFormat.parse(displayFormat.format(Calendar.getInstance(TimeZone.getTimeZone(timezoneId)).getTime())).getTime();
				// An unparsable dateRef, such as "", throws a ParseException. The catch below
				// leaves diff at 0.
				Long created = currentDateFormat.parse(dateRef).getTime();
 		    
				// The subtraction is divided as a long, which truncates toward zero, and then made
				// absolute. So 119 minutes before or after both give 1 hour, and 120 minutes gives
				// 2.
				diff = Math.abs((scheduled - created)/(60*60*1000));
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
 		    // The result is never negative. It is 0 both for times less than an hour apart and for
 		    // a dateRef that failed to parse.
 		    return diff;
		}
}
