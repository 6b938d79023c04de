/*
 * Formats numeric fields as the user types. insert returns a TextWatcher that, after each edit,
 * strips the field to digits with unmask and lays them into the mask again, so deleting or pasting
 * anywhere gives the same shape.
 */
package me.automove.partner.Validation;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks: '#' stands for a digit, any other character is put in as typed digits reach it.
 */
public class Mask {

    public static final String cpf_mask = "###.###.###-##";
    public static final String ddd_mask = "##";
    public static final String mobile_mask = "#####-####";
    public static final String postalcode_mask = "#####-###";

    public static String unmask(String text) {
        // Drops every non-digit, separators and letters alike: "987.654-32" gives "98765432".
        return text.replaceAll("[^0-9]", "");
    }

    /**
     * Rewrites the field after every change with its digits laid into the mask; digits beyond the
     * mask are dropped.
     */
    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                String digits = unmask(s.toString());
                StringBuilder masked = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // Stops at the first mask character with no digit left, so a separator appears
                    // only once a digit follows it: under mobile_mask "98765" stays "98765" and
                    // "987654" becomes "98765-4".
                    if (i == digits.length()) {
                        break;
                    }
                    masked.append(m == '#' ? digits.charAt(i++) : m);
                }
                // setText fires this watcher again; the flag makes that nested call return at once
                // instead of rewriting the text again and again.
                isUpdating = true;
                editText.setText(masked);
                // The cursor goes to the end, so an edit in the middle moves the caret there.
                editText.setSelection(masked.length());
                isUpdating = false;
            }
        };
    }
}
