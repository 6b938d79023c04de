// Stand-in for the SecurePreferences library (not served here): the digest of the PBKDF2 key
// derivation.
package com.github.hussainderry.securepreferences.model;

public enum DigestType {
    SHA1("PBKDF2WithHmacSHA1");

    public final String algorithm;

    DigestType(String algorithm) {
        this.algorithm = algorithm;
    }
}
