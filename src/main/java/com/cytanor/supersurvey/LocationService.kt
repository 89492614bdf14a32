/*
 * Singleton that picks an enabled location provider, sends the last known fix and then periodic
 * fixes to one LocationChangeListener, and forwards GGA NMEA sentences to the RTCM SDK.
 * startTrackLocation must run first: it stores the listener and the LocationManager that the inner
 * LocationListener and the NMEA callback depend on. locationRegistered makes later calls return
 * true without registering again, and isGetNmeaAvailable becomes true once a GGA sentence arrives.
 */
package com.cytanor.supersurvey

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import com.qxwz.sdk.core.RtcmSDKManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object LocationService {
    private const val TAG = "LocationService"

    /**
     * Set on every startTrackLocation call that gets past the locationRegistered check, even if
     * that call then returns false.
     */
    @Volatile
    var locationManager: LocationManager? = null

    /**
     * Becomes true only when location updates and the NMEA listener have both been registered;
     * after that, startTrackLocation returns at once.
     */
    var locationRegistered = false

    var changeListener : LocationChangeListener? = null

    /**
     * A single instance is handed to requestLocationUpdates; each fix is logged and passed to
     * changeListener if one is set.
     */
    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Log.e(TAG, "location: $location")
            changeListener?.onLocationChanged(location)
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }
    /**
     * Set true by the first GGA sentence and never reset by this object.
     */
    var isGetNmeaAvailable = false

    /**
     * The else branch returns before this is read, so the lateinit is always assigned before
     * getLastKnownLocation uses it.
     */
    private lateinit var locationProvider: String


    /**
     * @param context application context is recommended. Otherwise you may have
     * memory leak problem.
     */
    fun startTrackLocation(context: Context,listener: LocationChangeListener) :Boolean{
        // An earlier successful call wins, so the listener passed here is not stored.
        if (locationRegistered) {
            return true
        }

        changeListener = listener
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Setup continues if either fine or coarse permission is granted; with both denied it
        // returns false, leaving changeListener and locationManager already set.
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,

                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false

        }
        // getProviders(true) lists only enabled providers.
        val providerList = locationManager!!.getProviders(true)
        when {
            // GPS wins over the network provider when both are enabled, so the satellite engine
            // runs and its NMEA reaches the correction service.
            providerList.contains(LocationManager.GPS_PROVIDER) -> {
                //如果是GPS定位
                Log.e(TAG, "GPS定位")
                locationProvider = LocationManager.GPS_PROVIDER
            }

            providerList.contains(LocationManager.NETWORK_PROVIDER) -> {
                //如果是网络定位
                Log.e(TAG, "网络定位")
                locationProvider = LocationManager.NETWORK_PROVIDER
            }

            else -> {
                Log.d(TAG, "没有可用的位置提供器")
                return false
            }

        }


        // Initialize the location fields
        val location = locationManager!!.getLastKnownLocation(locationProvider)
        // Gives the listener an immediate cached fix, which may be old, before the first periodic
        // update.
        if (location != null) {
            changeListener?.onLocationChanged(location)
        }

        // Request location updates every 3 seconds.
        // Last parameter should be LocationListener.
        locationManager!!.requestLocationUpdates(locationProvider, 3000, 0F, locationListener)

        Log.e(TAG, "sdk_int: ${Build.VERSION.SDK_INT}")
        // If adding the NMEA listener throws, false is returned and locationRegistered stays
        // false, so a later call runs the whole setup again.
        return try {
            val nmeaListener = OnNmeaMessageListener { msg, _ ->
                onNmeaSentence(msg)
            }
            locationManager!!.addNmeaListener(nmeaListener)
            locationRegistered = true
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // Forwards GGA sentences to the RTCM SDK.
    private fun onNmeaSentence(msg: String?) {
        // Only GGA sentences with the GN or GP talker prefix pass; the backslash stops Kotlin from
        // reading the dollar sign as a string template.
        if (msg != null && (msg.startsWith("\$GNGGA") || msg.startsWith("\$GPGGA"))) {
            isGetNmeaAvailable = true
            // The SDK call runs on a GlobalScope coroutine, not on the thread that delivered the
            // NMEA callback.
            GlobalScope.launch {
                RtcmSDKManager.getInstance().sendGga(msg)
                delay(1000)
            }
        }
    }
}
