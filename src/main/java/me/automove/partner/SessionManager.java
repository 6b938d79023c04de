/*
 * Stores and reads string values by key in two separate stores. One is a plain private
 * SharedPreferences file used by the Old methods; the other is an encrypted SecurePreferences
 * store whose configuration is rebuilt on every call. Both getters return an empty string for a
 * missing key, and nothing copies values between the stores.
 */
package me.automove.partner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.github.hussainderry.securepreferences.SecurePreferences;
import com.github.hussainderry.securepreferences.model.DigestType;
import com.github.hussainderry.securepreferences.model.SecurityConfig;

public class SessionManager {

    public void setOldPreferences(Context appContext, String keyResponse, String strResponse) {

        SharedPreferences sp = appContext.getSharedPreferences("AutoMove", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(keyResponse, strResponse);

        // commit writes synchronously, while setPreferences uses apply, which writes in the
        // background.
        editor.commit();
    }

    public String getOldPreferences(Context appContext, String keyResponse) {

        SharedPreferences sp = appContext.getSharedPreferences("AutoMove", Context.MODE_PRIVATE);

        return sp.getString(keyResponse, "");

    }

    public void setPreferences(Context appContext, String keyResponse, String strResponse) {

        // getPreferences builds the same configuration. Both builders and getSecurityKey must stay
        // identical, or values written here can no longer be read back.
        SecurityConfig config = new SecurityConfig.Builder(getSecurityKey())
                .setAesKeySize(128)
                .setPbkdf2SaltSize(4)
                .setPbkdf2Iterations(8)
                .setDigestType(DigestType.SHA1)
                .build();

        SharedPreferences sp = SecurePreferences.getInstance(appContext, "", config);
        SharedPreferences.Editor editor = sp.edit();

	    editor.putString(keyResponse, strResponse).apply();
    }

    public String getPreferences(Context appContext, String keyResponse) {

        SecurityConfig config = new SecurityConfig.Builder(getSecurityKey())
                .setAesKeySize(128)
                .setPbkdf2SaltSize(4)
                .setPbkdf2Iterations(8)
                .setDigestType(DigestType.SHA1)
                .build();

        SharedPreferences sp = SecurePreferences.getInstance(appContext, "", config);

        String strResponse = "";

        // Exceptions from reading the encrypted store are printed, and the empty default is
        // returned instead.
        try {

            strResponse = sp.getString(keyResponse, "");

        }
        catch(Exception e)
        {

            e.printStackTrace();

        }

        return strResponse;

    }

    private static String getSecurityKey() {

        // The key is rebuilt on every call from the Base64 text of a fixed host string followed by
        // the text of two integers, so every call yields the same key. Base64.DEFAULT ends the
        // encoded part with a line break, which becomes part of the key.
        String encoded2 = Base64.encodeToString("api-server.example".getBytes(), Base64.DEFAULT);

        Integer plus = 38;

        Integer minus = -3;

        String secretKey = encoded2 + minus.toString() + plus.toString();

        return secretKey;
    }

}
