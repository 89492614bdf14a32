// Stand-in for the correction SDK (not served; its sign-in and correction service cannot be had here).
package com.qxwz.sdk.configs;

import com.qxwz.sdk.types.KeyType;

public class AccountInfo {
    private final String key;
    private final String secret;

    private AccountInfo(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Key type and device identity are taken and not kept: the stand-in's caster asks for neither. */
    public static class Builder {
        private String key;
        private String secret;

        public Builder setKeyType(KeyType keyType) {
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            return this;
        }

        public Builder setDeviceType(String deviceType) {
            return this;
        }

        public AccountInfo build() {
            return new AccountInfo(key, secret);
        }
    }
}
