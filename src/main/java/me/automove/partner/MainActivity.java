/*
 * Decides where the app opens and runs the login. onCreate checks the stored status and either
 * forwards to LoginActivityAdditional at once or shows the form; attemptLogin checks the two
 * fields, calls CallAPI with the AUTL operation and, by whether the reply has a "partner" object,
 * either sends the user to RegisterMyProfileActivity or saves the partner's session through
 * RestoreTicket and opens the partner screen.
 */
package me.automove.partner;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import me.automove.partner.Ticket.RestoreTicket;

import org.json.JSONObject;

/**
 * The app's start after the intro. A partner whose stored status is "1" goes straight to the
 * partner screen; anyone else logs in with e-mail and password.
 */
public class MainActivity extends AppCompatActivity {

    private static String apiHost = "api-server.example";

    SessionManager sessionManager = new SessionManager();

    EditText emailField;
    EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getPreferences gives "" for a key never stored, so a fresh install falls through to the
        // form; saveDefault is what stores "1" after a partner's login.
        if (sessionManager.getPreferences(this, "status").equals("1")) {
            startActivity(new Intent(this, LoginActivityAdditional.class));
            // finish and return skip setContentView and keep the login screen off the back stack.
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * The login reply carries the token ("key"), the user id ("id"), "name" and, once the partner
     * has a profile, "partner" with the partner fields under their preference names.
     */
    void attemptLogin() {
        // Only the e-mail is trimmed; spaces in the password are sent as typed.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // Empty fields stop here, before any request is made.
        if (email.equals("")) {
            emailField.setError(getString(R.string.required));
            emailField.requestFocus();
            return;
        }
        if (password.equals("")) {
            passwordField.setError(getString(R.string.required));
            passwordField.requestFocus();
            return;
        }

        CallAPI.FinalResults results = null;
        try {
            // get() blocks the UI thread until the request ends; a failed or interrupted task is
            // swallowed and leaves results null, which is then handled as a refusal.
            results = new CallAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "https://" + apiHost + "/api/login/", "AUTL", email, password).get();
        } catch (Exception e) {
        }

        // A refused login, like a failed call, comes back without a token.
        if (results == null || results.getToken().equals("")) {
            passwordField.setError(getString(R.string.error_incorrect_password));
            passwordField.requestFocus();
            return;
        }

        JSONObject partner = results.getJson().optJSONObject("partner");
        // Without a "partner" object the account has no partner profile yet; nothing is saved, the
        // session only travels on as extras.
        if (partner == null) {
            Intent intent = new Intent(this, RegisterMyProfileActivity.class);
            intent.putExtra("token", results.getToken());
            intent.putExtra("userid", results.getUserid());
            intent.putExtra("name", results.getJson().optString("name"));
            intent.putExtra("email", email);
            startActivity(intent);
            finish();
            return;
        }

        RestoreTicket restoreTicket = new RestoreTicket();
        restoreTicket.context = this;
        restoreTicket.saveDefault(results.getToken(), results.getUserid(),
                partner.optString("name_partner"), partner.optString("mobile_partner"),
                partner.optString("license_partner"), partner.optString("pp_token_partner"),
                partner.optString("pp_account_id_partner"), partner.optString("pp_pct_partner"),
                partner.optString("service_partner"));
        // saveDefault takes no service list, so it is stored here on its own; the login test
        // expects it next to the other partner values.
        sessionManager.setPreferences(this, "service_list_partner", partner.optString("service_list_partner"));

        startActivity(new Intent(this, LoginActivityAdditional.class));
        finish();
    }
}
