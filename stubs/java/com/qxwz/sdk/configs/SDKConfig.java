// Stand-in for the correction SDK (not served; its sign-in and correction service cannot be had here).
package com.qxwz.sdk.configs;

import com.qxwz.sdk.core.IRtcmSDKCallback;

public class SDKConfig {
    private final AccountInfo accountInfo;
    private final IRtcmSDKCallback rtcmSDKCallback;

    private SDKConfig(AccountInfo accountInfo, IRtcmSDKCallback rtcmSDKCallback) {
        this.accountInfo = accountInfo;
        this.rtcmSDKCallback = rtcmSDKCallback;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public IRtcmSDKCallback getRtcmSDKCallback() {
        return rtcmSDKCallback;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AccountInfo accountInfo;
        private IRtcmSDKCallback rtcmSDKCallback;

        public Builder setAccountInfo(AccountInfo accountInfo) {
            this.accountInfo = accountInfo;
            return this;
        }

        public Builder setRtcmSDKCallback(IRtcmSDKCallback rtcmSDKCallback) {
            this.rtcmSDKCallback = rtcmSDKCallback;
            return this;
        }

        public SDKConfig build() {
            return new SDKConfig(accountInfo, rtcmSDKCallback);
        }
    }
}
