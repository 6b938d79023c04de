/*
 * Collects a partner's profile on one form and submits it to the backend. onCreate binds the
 * views, installs input masks and fills name and email from the launching Intent's extras. Both
 * the postal-code watcher and the search button lead to Search_PostalCode, which fetches a street
 * address from a public postal-code service and fills the address fields. Save only proceeds when
 * the shared network flag equals 1. Validate_Save then checks the fields in order and blocks on
 * the profile request, returning to MainActivity when the status is 201.
 */
package me.automove.partner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.automove.partner.Api.CallApiCep;
import me.automove.partner.Api.CallApiRequestProfile;
import me.automove.partner.Validation.Mask;
import me.automove.partner.Validation.ValidateCpf;

public class RegisterMyProfileActivity extends AppCompatActivity {

    /**
     * Host part of the save URL built in Validate_Save.
     */
    private static String apiHost = "api-server.example";

    EditText editCpf;
    EditText editName;
    EditText editDdd;
    EditText editMobile;
    EditText editEmail;
    EditText editAddress;
    EditText editAddressNumber;
    EditText editAddressComplement;
    EditText editCity;
    EditText editState;
    EditText editPostalCode;

    Button buttonSearchPostalAddress;

    Button buttonCancel;
    Button buttonSave;

    /**
     * Holds the parsed reply of the last save request; success itself is judged from the static
     * status code, not from this object.
     */
    CallApiRequestProfile.FinalResults profileResults = null;

    String logTag = "RegisterMyProfile";

    Message message = null;

    /**
     * Counts how many times the postal-code field has been seen at full length; only odd counts
     * start a lookup.
     */
    Integer searchCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts crash reporting before any layout or view work runs.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_registermyprofile);

        // The validators alert through this object, so it must exist before any button can be
        // clicked.
        message = new Message(RegisterMyProfileActivity.this);

        try {
            // Binds every view, and is the only place the three buttons are assigned, so it has to
            // run before their click listeners are attached below; any exception it throws is
            // swallowed.
            Componentes();
        } catch (Exception e) {
        }

        // Inflar o layout customizado
        LayoutInflater mInflater = getLayoutInflater();

        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

        // Aplicar a ActionBar
        ActionBar mActionBar = getSupportActionBar();
        // Replaces the default title with the inflated custom view, centered and stretched to the
        // bar's full height.
        mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setHomeButtonEnabled(false);

        // getExtras returns null when the Intent carries no extras, so this activity must be
        // started with a Bundle holding at least name and email.
        Bundle b = getIntent().getExtras();
        final String my_token = b.getString("token");
        final String my_userid = b.getString("userid");
        String my_name = b.getString("name");
        String my_email = b.getString("email");

        // CPF
        editCpf = (EditText) findViewById(R.id.ETcpf);
        // The mask watcher formats text as it is typed, so every length check later in this class
        // counts the formatted characters, not bare digits.
        editCpf.addTextChangedListener(Mask.insert(Mask.cpf_mask, editCpf));

        // Name
        editName = (EditText) findViewById(R.id.ETname);
        editName.setText(my_name);

        // DDD
        editDdd = (EditText) findViewById(R.id.ETddd);
        editDdd.addTextChangedListener(Mask.insert(Mask.ddd_mask, editDdd));

        // Mobile
        editMobile = (EditText) findViewById(R.id.ETmobile);
        editMobile.addTextChangedListener(Mask.insert(Mask.mobile_mask, editMobile));

        // Email
        editEmail = (EditText) findViewById(R.id.ETemail);
        editEmail.setText(my_email);

        // Postal Code
        editPostalCode = (EditText) findViewById(R.id.ETpostalcode);
        // This mask watcher is added before the search watcher at the end of onCreate, and
        // TextView calls watchers in the order they were added. The search watcher therefore sees
        // the already masked text.
        editPostalCode.addTextChangedListener(Mask.insert(Mask.postalcode_mask, editPostalCode));

        // Address
        editAddress = (EditText) findViewById(R.id.ETaddress);

        // Address Number
        editAddressNumber = (EditText) findViewById(R.id.ETaddressnumber);

        // Address Complement
        editAddressComplement = (EditText) findViewById(R.id.ETaddresscomplement);

        // City
        editCity = (EditText) findViewById(R.id.ETcity);

        // State
        editState = (EditText) findViewById(R.id.ETstate);

        // Botão: Search By Postal Address
        buttonSearchPostalAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Validate_PostalCode();
            }
        });

        // Botão: Cancelar
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RegisterMyProfileActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        });

        // Botão: Salvar
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads a static flag kept by the network receiver in LoginActivityAdditional; any
                // value other than 1 is treated as offline and only shows a toast.
                if( LoginActivityAdditional.NetworkStateReceiver.internetStatus == 1 ) {

                    Validate_Save();

                } else {

                    Toast.makeText(RegisterMyProfileActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();

                }
            }
        });

        // Search Postal Address Action
        editPostalCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {}

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {}

            @Override
            public void afterTextChanged(Editable edit) {

                // Nine characters is the length the checks in this class treat as a complete
                // masked postal code.
                if( editPostalCode.length() == 9 ) {

                    searchCount++;

                    // Traced: the first time the field reaches 9 characters searchCount becomes 1
                    // and a lookup runs, the second time it becomes 2 and nothing happens, and the
                    // third time it becomes 3 and a lookup runs again.
                    if (searchCount % 2 != 0) {

                        Toast.makeText(RegisterMyProfileActivity.this, "Buscando o CEP...", Toast.LENGTH_SHORT).show();

                        Search_PostalCode();

                    }
                }
            }
        });
    }

    /**
     * Looks up each view by its layout id; onCreate looks up the edit fields again itself, but the
     * buttons are found only here.
     */
    protected void Componentes() {

        editCpf = (EditText) findViewById(R.id.ETcpf);

        editName = (EditText) findViewById(R.id.ETname);

        editDdd = (EditText) findViewById(R.id.ETddd);

        editMobile = (EditText) findViewById(R.id.ETmobile);

        editEmail = (EditText) findViewById(R.id.ETemail);

        editPostalCode = (EditText) findViewById(R.id.ETpostalcode);

        editAddress = (EditText) findViewById(R.id.ETaddress);

        editAddressNumber = (EditText) findViewById(R.id.ETaddressnumber);

        editAddressComplement = (EditText) findViewById(R.id.ETaddresscomplement);

        editCity = (EditText) findViewById(R.id.ETcity);

        editState = (EditText) findViewById(R.id.ETstate);

        buttonCancel = (Button) findViewById(R.id.Bcancel);

        buttonSave = (Button) findViewById(R.id.Bsave);

        buttonSearchPostalAddress = (Button) findViewById(R.id.buttonsearchpostaladdress);

    }

    /*-------------------- BEGIN - Validate Postal Code-------------------- */
    protected void Validate_PostalCode() {

        // CEP
        if (editPostalCode.length() < 9) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.incomplete));
            editPostalCode.requestFocus();
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.invalid));
            editCpf.requestFocus();
        } else {
            // Only a code of at least 9 characters reaches the lookup; shorter input shows alerts
            // instead.
            Search_PostalCode();
        }
    }
    /*-------------------- END - Validate Postal Code-------------------- */

    /*-------------------- BEGIN - Search Postal Address -------------------- */
    protected void Search_PostalCode() {

        CallApiCep.FinalResults results_postal_address = null;

        // Search the postal address of the postalcode
        try {
            // The unmasked code is placed in the URL path, and the public lookup service is asked
            // for a JSON reply.
            String postal_address = Mask.unmask(editPostalCode.getText().toString());

            // Api URL
            String api_url = "https://viacep.com.br/ws/" + postal_address + "/json/unicode";
            // Api Call and Fill out the Response String
            results_postal_address = (CallApiCep.FinalResults) new CallApiCep().execute(api_url).get();

        } catch (Exception e) {
        } finally {

            // Check postal address
            String postaladdress = results_postal_address.getAddress();
            String postaladdress_addresscomplement = results_postal_address.getAddresscomplement();
            String postaladdress_city = results_postal_address.getCity();
            String postaladdress_state = results_postal_address.getState();

            // An empty or null street is taken as an unknown code. The address fields are then
            // cleared and focus goes back to the postal code. Otherwise the returned street,
            // complement, city and state are copied in and focus moves to the number field, which
            // the lookup does not supply.
            if ("".equals(postaladdress) || postaladdress == null) {

                Toast.makeText(RegisterMyProfileActivity.this, "CEP Inválido, Tente Novamente", Toast.LENGTH_SHORT).show();

                editAddress.setText("");
                editAddressComplement.setText("");
                editCity.setText("");
                editState.setText("");
                editPostalCode.requestFocus();

            } else {

                Toast.makeText(RegisterMyProfileActivity.this, "CEP Válido, Insira o Número e Complemento", Toast.LENGTH_SHORT).show();

                editAddress.setText(postaladdress);
                editAddressComplement.setText(postaladdress_addresscomplement);
                editCity.setText(postaladdress_city);
                editState.setText(postaladdress_state);

                editAddressNumber.requestFocus();

            }
        }
    }
    /*-------------------- END - Search Postal Address -------------------- */

    /*-------------------- BEGIN - Validate Save-------------------- */
    protected void Validate_Save() {

        // CPF
        if (editCpf.getText().toString().trim().equals("")) {
            // Checks run top to bottom and stop at the first failing field, which gets focus. The
            // order is CPF, name, DDD, mobile, email and postal code, and only when all pass does
            // the save branch run.
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.required));
            editCpf.requestFocus();
        } else if (editCpf.length() < 11) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.incomplete));
            editCpf.requestFocus();
        } else if (!ValidateCpf.isCPF(Mask.unmask(editCpf.getText().toString()))) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.invalid));
            editCpf.requestFocus();
        }
        // Name
        else if (editName.getText().toString().trim().equals("")) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.required));
            editName.requestFocus();
        }
        // DDD
        else if (editDdd.getText().toString().trim().equals("")) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.required));
            editDdd.requestFocus();
        } else if (editDdd.length() < 2) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.incomplete));
            editDdd.requestFocus();
        }
        // Mobile
        else if (this.editMobile.getText().toString().trim().equals("")) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.required));
            this.editMobile.requestFocus();
        } else if (this.editMobile.length() < 9) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.incomplete));
            this.editMobile.requestFocus();
        }
        // Email Address
        else if (editEmail.getText().toString().trim().equals("")) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.required));
            editEmail.requestFocus();
        } else if (!isEmailValid(editEmail.getText().toString().trim())) {
            // Email format errors are shown inline on the field with setError instead of through
            // an alert dialog.
            editEmail.setError(getString(R.string.invalid));
            editEmail.requestFocus();
        }
        // Postal Code
        else if (editPostalCode.getText().toString().trim().equals("")) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.required));
            editPostalCode.requestFocus();
        } else if (editPostalCode.length() < 9) {
            message.Alert(RegisterMyProfileActivity.this, getString(R.string.incomplete));
            editPostalCode.requestFocus();
        }
        // Salvar
        else {

            // The button is disabled before the blocking call so a second tap cannot send the
            // profile twice. A failed save enables it again.
            buttonSave.setEnabled(false);
            buttonSave.setClickable(false);

            // Token and user id are read again from the launching Intent because both are sent
            // with the request.
            Bundle b = getIntent().getExtras();
            final String my_token = b.getString("token");
            final String my_userid = b.getString("userid");

            // CPF, mobile and postal code are sent unmasked; the other fields are only trimmed.
            String my_cpf = Mask.unmask(editCpf.getText().toString().trim());
            String my_name = editName.getText().toString().trim();
            String my_ddd = editDdd.getText().toString().trim();
            String my_mobile = Mask.unmask(editMobile.getText().toString().trim());
            String my_email = editEmail.getText().toString().trim();
            String my_postalcode = Mask.unmask(editPostalCode.getText().toString().trim());
            String my_address = editAddress.getText().toString().trim();
            String my_address_number = editAddressNumber.getText().toString().trim();
            String my_address_complement = editAddressComplement.getText().toString().trim();
            String my_city = editCity.getText().toString().trim();
            String my_state = editState.getText().toString().trim();

            try {

                String api_url = "https://" + apiHost + "/api/partnerrequest/";

                // The arguments form one positional varargs list: URL, token, the fixed code
                // "PNUR", the eleven form values, then the user id last. Reordering them changes
                // what the task receives in each position. get() blocks until the request
                // completes.
                profileResults = (CallApiRequestProfile.FinalResults) new CallApiRequestProfile().execute(api_url, my_token, "PNUR", my_cpf, my_name, my_ddd, my_mobile, my_email, my_postalcode, my_address, my_address_number, my_address_complement, my_city, my_state, my_userid).get();

                String response_id = profileResults.getId();

            } catch (InterruptedException e) {

                Toast.makeText(RegisterMyProfileActivity.this, "Ops, algo deu errado. Tente Novamente! ;)", Toast.LENGTH_SHORT).show();
                buttonSave.setEnabled(true);
                buttonSave.setClickable(true);

                return;

            } catch (ExecutionException e) {

                Toast.makeText(RegisterMyProfileActivity.this, "Ops, algo deu errado. Tente Novamente! ;)", Toast.LENGTH_SHORT).show();
                buttonSave.setEnabled(true);
                buttonSave.setClickable(true);

                return;

            }

            // The outcome is read from a static status code set by CallApiRequestProfile. 201
            // leads to MainActivity; any other value re-enables Save for another try.
            if (CallApiRequestProfile.sharedStatusCodeProfile == 201) {

                Toast.makeText(RegisterMyProfileActivity.this, getString(R.string.save) + getString(R.string.save_wait), Toast.LENGTH_LONG).show();

                Intent intentSendByService = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intentSendByService);
                finish();

            } else {

                Toast.makeText(getApplicationContext(), "Ops, algo deu errado. Tente novamente! ;)", Toast.LENGTH_SHORT).show();
                buttonSave.setEnabled(true);
                buttonSave.setClickable(true);

            }

        }
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }
    /*-------------------- END - Validate Save-------------------- */

}
