// Stand-in for the SecurePreferences library (not served here): the password and the parameters
// from which the AES key is derived.
package com.github.hussainderry.securepreferences.model;

public class SecurityConfig {

    public final String password;
    public final int aesKeySize;
    public final int pbkdf2SaltSize;
    public final int pbkdf2Iterations;
    public final DigestType digestType;

    private SecurityConfig(Builder builder) {
        password = builder.password;
        aesKeySize = builder.aesKeySize;
        pbkdf2SaltSize = builder.pbkdf2SaltSize;
        pbkdf2Iterations = builder.pbkdf2Iterations;
        digestType = builder.digestType;
    }

    public static class Builder {
        private final String password;
        private int aesKeySize = 256;
        private int pbkdf2SaltSize = 16;
        private int pbkdf2Iterations = 10000;
        private DigestType digestType = DigestType.SHA1;

        public Builder(String password) {
            this.password = password;
        }

        public Builder setAesKeySize(int aesKeySize) {
            this.aesKeySize = aesKeySize;
            return this;
        }

        public Builder setPbkdf2SaltSize(int pbkdf2SaltSize) {
            this.pbkdf2SaltSize = pbkdf2SaltSize;
            return this;
        }

        public Builder setPbkdf2Iterations(int pbkdf2Iterations) {
            this.pbkdf2Iterations = pbkdf2Iterations;
            return this;
        }

        public Builder setDigestType(DigestType digestType) {
            this.digestType = digestType;
            return this;
        }

        public SecurityConfig build() {
            return new SecurityConfig(this);
        }
    }
}
