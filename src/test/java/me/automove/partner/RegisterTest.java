/*
 * Checks the profile registration screen reached after a new user logs in: input masks, postal
 * code lookup, save validation and the request sent. Before each test the Backend is started and
 * the login flow opens the registration screen with the Intent it built, so the screen holds that
 * login's extras. alert reads and dismisses the latest dialog so each save is checked on its own.
 * The last test checks the CPF rule directly.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import me.automove.partner.Validation.ValidateCpf;
import me.automove.partner.standin.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private Backend backend;
    private RegisterMyProfileActivity register;

    /** A new user logs in and is sent here, as the login screen does. */
    @Before
    public void open() throws Exception {
        // A fresh Backend per test keeps partnerRequests empty at the start.
        backend = Backend.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.emailField.setText(Backend.NEW_USER_EMAIL);
        main.passwordField.setText(Backend.PASSWORD);
        main.findViewById(R.id.sign_in_button).performClick();
        // The registration screen is built from the login's Intent so it gets the token and user
        // extras.
        register = Robolectric.buildActivity(RegisterMyProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private String alert() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing keeps the next save from being judged by an old dialog.
        dialog.dismiss();
        return text;
    }

    @Test
    public void fieldsAreMaskedAndThePostalCodeFillsTheAddress() {
        register.editCpf.setText("52998224725");
        // The area code field keeps only two digits, so "119" becomes "11".
        register.editDdd.setText("119");
        register.editMobile.setText("987654321");
        assertEquals("529.982.247-25", register.editCpf.getText().toString());
        assertEquals("11", register.editDdd.getText().toString());
        // Nine mobile digits are split five-four.
        assertEquals("98765-4321", register.editMobile.getText().toString());

        // A complete postal code triggers the lookup, which fills the address fields and moves
        // focus to the house number.
        register.editPostalCode.setText("01001000");
        assertEquals("01001-000", register.editPostalCode.getText().toString());
        assertEquals("Praça da Sé", register.editAddress.getText().toString());
        assertEquals("lado ímpar", register.editAddressComplement.getText().toString());
        assertEquals("São Paulo", register.editCity.getText().toString());
        assertEquals("SP", register.editState.getText().toString());
        assertTrue(register.editAddressNumber.hasFocus());

        // An unknown code clears the address and shows a toast.
        register.editPostalCode.setText("99999999");
        assertEquals("", register.editAddress.getText().toString());
        assertEquals("CEP Inválido, Tente Novamente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveRefusesAnInvalidCpfAndAnEmptyField() {
        // The last digit is changed, so the check digits no longer match.
        register.editCpf.setText("52998224726");
        register.buttonSave.performClick();
        assertEquals(register.getString(R.string.invalid), alert());

        register.editCpf.setText("52998224725");
        // With a valid CPF the empty name is the only failure and brings the required message.
        register.editName.setText("");
        register.buttonSave.performClick();
        assertEquals(register.getString(R.string.required), alert());
        // Neither refused save reached the Backend.
        assertTrue(backend.partnerRequests.isEmpty());
    }

    @Test
    public void completeProfileIsSentAndOpensTheLogin() throws Exception {
        register.editCpf.setText("52998224725");
        register.editDdd.setText("11");
        register.editMobile.setText("987654321");
        register.editPostalCode.setText("01310100");
        register.editAddressNumber.setText("1000");
        String token = register.getIntent().getStringExtra("token");
        // A different token makes the Backend refuse the save, and the button must stay enabled so
        // the partner can try again.
        register.getIntent().putExtra("token", "velho");
        register.buttonSave.performClick();
        assertTrue(register.buttonSave.isEnabled());

        // With the login's real token restored the save goes through.
        register.getIntent().putExtra("token", token);
        register.buttonSave.performClick();

        // Values are sent without their masks, the name comes from the login extras and the
        // address from the lookup.
        JSONObject sent = backend.partnerRequests.get(0);
        assertEquals("52998224725", sent.getString("cpf_cnpj"));
        assertEquals("Maria Souza", sent.getString("name"));
        assertEquals("987654321", sent.getString("mobile"));
        assertEquals("01310100", sent.getString("zipcode"));
        assertEquals("Avenida Paulista", sent.getString("address"));
        assertEquals("8", sent.getString("user"));
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful save sends the user back to login and closes this screen.
        assertTrue(register.isFinishing());
    }

    @Test
    public void cpfCheckDigits() {
        // By the CPF rule the weights 10 down to 2 over 529982247 sum to 295, 295 mod 11 is 9, 11
        // − 9 gives 2; weights 11 down to 2 over 5299822472 sum to 347, mod 11 is 6, giving 5.
        assertTrue(ValidateCpf.isCPF("52998224725"));
        // The first check digit is 1 instead of 2.
        assertFalse(ValidateCpf.isCPF("52998224715"));
        // The arithmetic would give check digits 1 and 1 here, so the rejection comes from the
        // repeated digits alone.
        assertFalse(ValidateCpf.isCPF("11111111111"));
        // Ten digits are rejected for their length.
        assertFalse(ValidateCpf.isCPF("5299822472"));
    }
}
