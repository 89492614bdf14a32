/*
 * Contract for receiving raw correction bytes from the RTCM SDK.
 */
package com.cytanor.supersurvey

interface RtcmListener {
    fun onDGPSReceiver( data: ByteArray)
}
