// Stand-in for the correction SDK (not served; its sign-in and correction service cannot be had here).
package com.qxwz.sdk.core;

import java.util.List;

public interface IRtcmSDKCallback {
    void onData(int dataType, byte[] data);

    void onStatus(int code);

    void onAuth(int code, List<CapInfo> caps);

    void onStart(int code, int capId);
}
