// Stand-in for the correction SDK (not served; its sign-in and correction service cannot be had here).
package com.qxwz.sdk.core;

import android.util.Log;

import com.qxwz.sdk.configs.AccountInfo;
import com.qxwz.sdk.configs.SDKConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * auth() accepts any account with a key and a secret (201). start() then opens a plain TCP connection
 * to the correction caster at the system property qxwz.caster (host:port, default localhost:2101),
 * answers 101 and hands every chunk the caster sends to onData; sendGga writes each sentence to it as
 * a line. Failures answer FAILED.
 */
public class RtcmSDKManager {
    public static final int AUTH_SUCCESS = 201;
    public static final int START_SUCCESS = 101;
    public static final int FAILED = -1;
    private static final int RTCM_DATA = 0;
    private static final String TAG = "RtcmSDKManager";
    private static final RtcmSDKManager INSTANCE = new RtcmSDKManager();

    private SDKConfig config;
    private boolean authorized;
    private Socket caster;

    public static RtcmSDKManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(SDKConfig config) {
        cleanup();
        this.config = config;
    }

    public void auth() {
        IRtcmSDKCallback callback;
        synchronized (this) {
            AccountInfo account = config.getAccountInfo();
            authorized = !isEmpty(account.getKey()) && !isEmpty(account.getSecret());
            callback = config.getRtcmSDKCallback();
        }
        callback.onAuth(authorized ? AUTH_SUCCESS : FAILED,
                authorized ? Collections.singletonList(new CapInfo(1)) : null);
    }

    public void start(int capId) {
        IRtcmSDKCallback callback;
        Socket connection = null;
        synchronized (this) {
            if (config == null) {
                Log.w(TAG, "start before init");
                return;
            }
            callback = config.getRtcmSDKCallback();
            if (authorized) {
                String[] hostPort = System.getProperty("qxwz.caster", "localhost:2101").split(":");
                try {
                    stop(capId);
                    connection = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
                    caster = connection;
                } catch (IOException e) {
                    Log.w(TAG, "caster not reached", e);
                }
            }
        }
        if (connection == null) {
            callback.onStart(FAILED, capId);
            return;
        }
        callback.onStart(START_SUCCESS, capId);
        Socket source = connection;
        new Thread(() -> receive(source, callback), "rtcm-caster").start();
    }

    private void receive(Socket source, IRtcmSDKCallback callback) {
        byte[] buffer = new byte[4096];
        try (InputStream in = source.getInputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                callback.onData(RTCM_DATA, Arrays.copyOf(buffer, n));
            }
        } catch (IOException e) {
            Log.i(TAG, "caster connection closed");
        }
    }

    public synchronized void sendGga(String gga) {
        if (caster == null) {
            Log.w(TAG, "no correction session, GGA dropped: " + gga);
            return;
        }
        try {
            caster.getOutputStream().write((gga + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            Log.w(TAG, "GGA not sent", e);
        }
    }

    public synchronized void stop(int capId) {
        if (caster != null) {
            try {
                caster.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
            caster = null;
        }
    }

    public synchronized void cleanup() {
        stop(0);
        config = null;
        authorized = false;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
