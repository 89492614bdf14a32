/*
 * Receives callbacks from the RTCM SDK, logs each one, and passes non-null correction data to
 * whatever RtcmListener is assigned to listener. Status, authentication and start results are only
 * logged; on successful authentication each returned capability is logged as well.
 */
package com.cytanor.supersurvey

import android.util.Log
import com.qxwz.sdk.core.CapInfo
import com.qxwz.sdk.core.IRtcmSDKCallback

class RtcmSDKCallbackImpl : IRtcmSDKCallback {
    private val TAG = "Rtcm"

    public var listener : RtcmListener? = null
    /**
     * Data arriving while listener is null is dropped; dataType is logged but not used to filter.
     */
    override fun onData(dataType: Int, data: ByteArray?) {
        Log.i(TAG, "onData, dataType: $dataType, len: ${data?.size}")

        if(data != null){
            listener?.onDGPSReceiver(data)
        }

    }

    override fun onStatus(code: Int) {
        Log.i(TAG, "onStatus, code: $code")


    }

    /**
     * Any code other than 201 produces only the first log line, and caps is then ignored.
     */
    override fun onAuth(code: Int, caps: List<CapInfo>?) {
        Log.i(TAG, "onAuth, code: $code")
        // 201: authentication succeeded
        if (code == 201) {
            Log.i(TAG, "onAuth, auth successfully.")
            if (caps != null) {
                for (capInfo in caps) {
                    Log.i(TAG, "onAuth, capInfo: $capInfo")
                }
            }
        }
    }

    override fun onStart(code: Int, capId: Int) {
        Log.i(TAG, "onStart, code: $code, capId: $capId")
        // 101: capability started
        if (code == 101) {
            Log.i(TAG, "onStart, start successfully.")
        } else {
            Log.i(TAG, "onStart, failed to start.")
        }
    }
}
