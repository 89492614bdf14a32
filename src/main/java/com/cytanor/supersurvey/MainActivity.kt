/*
 * Bridges a Flutter UI to native Android features. One method channel dispatches Dart calls by
 * name to handlers for screen metrics, Bluetooth, map navigation intents, AES helpers, Wi-Fi
 * switching, sharing and RTCM correction setup. Two event channels push data back to Dart.
 * Correction bytes reach onDGPSReceiver from RtcmSDKManager through RtcmSDKCallbackImpl and go out
 * hex-encoded on the interop stream. Native fixes reach onLocationChanged, go to the location
 * stream and return to the SDK as GGA sentences. The obtainedOriginalLocate flag links that
 * callback with amapLocationChanged, so positions sent from Dart feed the SDK only until the first
 * native fix arrives.
 */
package com.cytanor.supersurvey

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.cytanor.supersurvey.utils.GGAUtil
import com.cytanor.supersurvey.utils.ScreenUtil
import com.qxwz.sdk.configs.AccountInfo
import com.qxwz.sdk.configs.SDKConfig
import com.qxwz.sdk.core.RtcmSDKManager
import com.qxwz.sdk.types.KeyType
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implements RtcmListener so initQXSdk can register this activity as the SDK callback's listener,
 * and LocationChangeListener so LocationService.startTrackLocation can deliver fixes to it.
 */
class MainActivity : FlutterActivity(), RtcmListener, LocationChangeListener {

    /**
     * Set when Dart listens on the "/location" stream and null until then, so fixes that arrive
     * earlier are dropped by the safe call in onLocationChanged.
     */
    private var locationEventSink: EventChannel.EventSink? = null

    /**
     * Turns true on the first non-null native fix and is never set back to false. After that,
     * amapLocationChanged stops forwarding Dart-supplied positions.
     */
    private var obtainedOriginalLocate: Boolean = false




    /**
     * Name of the method channel; both event channels use this name plus a suffix.
     */
    private val channel: String = "com.cytanor.supersurvey"
    /**
     * Sink for the interop stream, which carries hex-encoded correction messages; it is assigned
     * in onListen.
     */
    private var eventSink: EventChannel.EventSink? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(flutterEngine!!)

        val eventChannel = EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.cytanor.supersurvey/interop")

        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        val locationEventChannel =
            EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.cytanor.supersurvey/location")
        locationEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                locationEventSink = events
            }

            override fun onCancel(arguments: Any?) {
            }
        })

        // Branches are picked by call.method. Several of them reply through result, while the
        // Wi-Fi branches answer later by invoking a method of the same name back on Dart.
        val methodChannel = MethodChannel(flutterEngine!!.dartExecutor, channel)
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "updateApp" -> {
                    downloadApkByOther(call.arguments as Map<String, String>)
                }
                "checkBlueTooth" -> {
                    result.success(checkBlueTooth())
                }
                "checkAndStartBlueTooth" -> {
                    checkAndStartBlueTooth()
                }
                "androidamap" -> {
                    // isInstallByPackageName does a substring match over installed apps. When the
                    // package is missing, the reply is a message string and no intent is sent.
                    val isInstallAMap = isInstallByPackageName("com.autonavi.minimap")
                    if (!isInstallAMap) {
                        result.success("请安装高德地图")
                        return@setMethodCallHandler
                    }
                    // Arguments are a list of two strings, latitude then longitude. For example
                    // ["30.5","114.3"] becomes dlat=30.5&dlon=114.3 in the route URI.
                    val args = call.arguments as List<String>
                    val intent = Intent()
                    intent.setPackage("com.autonavi.minimap")
                    intent.action = "android.intent.action.VIEW"
                    intent.addCategory("android.intent.category.DEFAULT")

                    intent.data =
                        Uri.parse("androidamap://route?sourceApplication=测绘&dlat=${args[0]}&dlon=${args[1]}&dname=目的地&dev=0&t=0")
                    context.startActivity(intent)
                }
                "baiduMap" -> {
                    val isInstallBaiduMap = isInstallByPackageName("com.baidu.BaiduMap")
                    if (!isInstallBaiduMap) {
                        result.success("请安装百度地图")
                        return@setMethodCallHandler
                    }
                    val args = call.arguments as List<String>
                    val intent = Intent()
                    // The destination is written as latlng:lat,lon with coord_type=bd09ll. No
                    // package is set on this intent, so the system resolves the baidumap scheme
                    // itself.
                    intent.data =
                        Uri.parse("baidumap://map/direction?destination=latlng:${args[0]},${args[1]}|name:目的地&coord_type=bd09ll&mode=driving")
                    context.startActivity(intent)
                }
                "encrypt" -> {
                    val args = call.arguments as String
                    // Replies with AESUtil.encrypt applied to the string argument; the decrypt
                    // branch below calls AESUtil.decrypt without passing a key.
                    result.success(AESUtil.encrypt(args, "YOUR_16_BYTE_KEY"))
                }
                "getScreenWidth" -> {
                    result.success(ScreenUtil.getScreenWidth(this))
                }
                "getScreenHeight" -> {
                    result.success(ScreenUtil.getScreenHeight(this))
                }
                "getStatusBarHeight" -> {
                    result.success(ScreenUtil.getStatusBarHeight(this))
                }
                "getNavigationBarHeight" -> {
                    result.success(ScreenUtil.getNavigationBarHeight(this))
                }
                "checkDeviceHasNavigationBar" -> {
                    result.success(ScreenUtil.checkDeviceHasNavigationBar(this))
                }
                "decrypt" -> {
                    val args = call.arguments as String
                    result.success(AESUtil.decrypt(args))
                }
                "killApp" -> {
                    killAppProcess()
                }
                "connectToQX" -> {
                    // All four arguments are required, and a missing one throws at its !! before
                    // the SDK is touched.
                    val appKey = call.argument<String>("appKey")!!
                    val appSecret = call.argument<String>("appSecret")!!
                    val deviceId = call.argument<String>("deviceId")!!
                    val deviceType = call.argument<String>("deviceType")!!
                    initQXSdk(appKey, appSecret, deviceId, deviceType)
                }
                "disconnectQX" -> {
                    disconnectQX()
                }
                "startLocationService" -> {
                    checkAndRequestPermissions()
                }
                "sendAmapLocation" -> {
                    // The coordinates go to amapLocationChanged, which forwards them only while no
                    // native fix has been received.
                    val latitude = call.argument<Double>("latitude")!!
                    val longitude = call.argument<Double>("longitude")!!
                    amapLocationChanged(latitude, longitude)
                }
                "DISCONNECT_WIFI" -> {
                    // A missing ssid returns from the handler with no reply. The helper suspends
                    // for up to 60 s, so it runs in GlobalScope, off the main thread, and then
                    // switches to Main because Flutter channel calls must happen on the platform
                    // thread.
                    val ssid = call.argument<String>("ssid") ?: kotlin.run { return@setMethodCallHandler }
                    GlobalScope.launch {
                        val res = manualDisconnectWifi(ssid)
                        GlobalScope.launch(Dispatchers.Main) {
                            methodChannel.invokeMethod("DISCONNECT_WIFI", res)
                        }
                    }
                }
                "CONNECT_WIFI", "CONNECT_AP" -> {
                    val ssid = call.argument<String>("ssid") ?: kotlin.run { return@setMethodCallHandler }
                    GlobalScope.launch {
                        // The flag is true only for CONNECT_AP. The answer is invoked under
                        // call.method, so Dart can tell which of the two requests finished.
                        val res = manualConnectWifi(ssid, call.method == "CONNECT_AP")
                        GlobalScope.launch(Dispatchers.Main) {
                            methodChannel.invokeMethod(call.method, res)
                        }
                    }
                }
                "sendToGS" -> {
                    val shareData = call.argument<String>("shareData")!!
                    shareFieldByShareSheet(shareData)

                }
                "sendSerialLocation" -> {
                    // The Dart argument key is "serialGga", and the value is passed on unchanged.
                    val serialLocation = call.argument<String>("serialGga")!!
                    sendSerialGga(serialLocation)
                }
            }
        }
    }


    /**
     * true - 连接 AP; false - 连接 WI-FI
     */
    private suspend fun manualConnectWifi(uavSSID: String, isConnectAp: Boolean): Boolean {
        // The code cannot pick the network itself. It opens the Wi-Fi panel on Q and later, or the
        // full Wi-Fi settings screen on older versions, then polls until the user's switch shows
        // up. Request code 1000 is not matched anywhere in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val panelIntent = Intent(Settings.Panel.ACTION_WIFI)
            startActivityForResult(panelIntent, 1000)
        } else {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        // The loop checks once a second, and withTimeoutOrNull yields null after 60 s. So the
        // result is true only if the condition is met within about 60 polls.
        val res = withTimeoutOrNull(60 * 1000L) {
            repeat(Int.MAX_VALUE) { _ ->
                delay(1000)
                if (getWifiSsid(this@MainActivity).let {
                        // Because && binds tighter than ||, AP mode succeeds when the current SSID
                        // equals uavSSID, and Wi-Fi mode succeeds when it differs. Example:
                        // uavSSID "UAV1", Wi-Fi mode, current "Office" gives true.
                        isConnectAp && it == uavSSID || !isConnectAp && it != uavSSID
                    }) {
                    return@withTimeoutOrNull true
                }
            }
        }
        return res != null
    }

    /**
     * Returns "unknown id" when nothing can be read. Quotes are removed, so a reported "\"Home\""
     * becomes Home.
     */
    fun getWifiSsid(context: Context): String {
        var ssid = "unknown id"
        // The test is true for SDK 26 and below or 28 and above, so only 27 (O_MR1) takes the
        // ConnectivityManager path. There the name comes from activeNetworkInfo.extraInfo, and
        // only while that network is connected.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val mWifiManager =
                context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val info = mWifiManager.connectionInfo
            if (info != null && info.ssid != null) {
                ssid = info.ssid.replace("\"", "")
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            val connManager =
                context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                if (networkInfo.extraInfo != null) {
                    ssid = networkInfo.extraInfo.replace("\"", "")
                }
            }
        }
        return ssid
    }


    /**
     * Same panel-and-poll scheme as manualConnectWifi in Wi-Fi mode, with the same 60 s limit and
     * 1 s interval.
     */
    private suspend fun manualDisconnectWifi(uavSSID: String): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val panelIntent = Intent(Settings.Panel.ACTION_WIFI)
            startActivityForResult(panelIntent, 1000)
        } else {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        val res = withTimeoutOrNull(60 * 1000L) {
            repeat(Int.MAX_VALUE) { _ ->
                delay(1000)
                // Success as soon as the SSID differs from uavSSID, which includes the "unknown
                // id" fallback when no name can be read.
                if (getWifiSsid(this@MainActivity) != uavSSID) return@withTimeoutOrNull true
            }
        }
        return res != null
    }


    /**
     * Unlike amapLocationChanged, this ignores obtainedOriginalLocate and always hands the
     * sentence to the SDK.
     */
    fun sendSerialGga(gga: String) {
        RtcmSDKManager.getInstance().sendGga(gga)
    }

    fun amapLocationChanged(latitude: Double, longitude: Double) {
        if (!obtainedOriginalLocate) {
            // GGAUtil turns the coordinates into a GGA sentence for the SDK.
            RtcmSDKManager.getInstance().sendGga(GGAUtil.GenerateGGAFromLatLon(latitude, longitude))
        }
    }

    /**
     * A null location is ignored. Otherwise the coordinates go to Dart as text like "30.5, 114.3",
     * and a GGA sentence is sent only when LocationService.isGetNmeaAvailable is false.
     */
    override fun onLocationChanged(location: Location?) {
        if (location != null) {
            // Set before anything is emitted, so from this point Dart-supplied positions no longer
            // reach the SDK.
            obtainedOriginalLocate = true
            locationEventSink?.success("${location.latitude}, ${location.longitude}")
            Log.e("Main", "isGetNmeaAvailable: ${LocationService.isGetNmeaAvailable}")
            if (!LocationService.isGetNmeaAvailable) {
                RtcmSDKManager.getInstance()
                    .sendGga(GGAUtil.GenerateGGAFromLatLon(location.latitude, location.longitude))
            }
        }
    }

    /**
     * Converts the bytes with AESUtil.byte2hex and posts them on Main, because the event sink must
     * be called on the platform thread. Nothing is emitted until Dart has listened on the interop
     * stream.
     */
    override fun onDGPSReceiver(data: ByteArray) {
        Log.e("Main", "onDGPSReceiver: ${data.size}")
        val hexString = AESUtil.byte2hex(data)
        Log.e("Main", "dgps message: $hexString")
        GlobalScope.launch(Dispatchers.Main) { eventSink?.success(hexString) };
    }

    /**
     * Each call builds a new callback with this activity as listener, then an AK-type account
     * config. It runs init and auth in that order, then schedules start(1).
     */
    private fun initQXSdk(appKey: String, appSecret: String, deviceId: String, deviceType: String) {
        // 1，传入账号中心提供的 AK 账号信息等
        val callbackImpl = RtcmSDKCallbackImpl()
        callbackImpl.listener = this
        val config = SDKConfig.builder().setAccountInfo(
            AccountInfo.builder().setKeyType(KeyType.QXWZ_SDK_KEY_TYPE_AK).setKey(appKey)
                .setSecret(appSecret).setDeviceId(deviceId).setDeviceType(deviceType).build()
        ).setRtcmSDKCallback(callbackImpl).build()
        // 2，SDK初始化
        RtcmSDKManager.getInstance().init(config)
        // 3，开始账号鉴权
        RtcmSDKManager.getInstance().auth()
        // start(1) runs after a fixed 5 s wait in GlobalScope, whatever the outcome of auth.
        GlobalScope.launch {
            delay(5000)
            RtcmSDKManager.getInstance().start(1)
        }
    }


    /**
     * Sends shareData as EXTRA_TEXT with MIME type text/json through a chooser, so the user picks
     * the receiving app.
     */
    private fun shareFieldByShareSheet(shareData: String) {
        Log.e("Main", "shareFieldByShareSheet: $shareData")
        val shareIntent = Intent(Intent.ACTION_SEND)
        // 设置共享的文件类型
        shareIntent.type = "text/json"
        // 设置要共享的文本内容
        shareIntent.putExtra(
            Intent.EXTRA_TEXT, shareData
        )

        startActivity(Intent.createChooser(shareIntent, "地块分享"))
    }

    /**
     * Stops stream 1, then calls cleanup, in the same order as onDestroy.
     */
    private fun disconnectQX() {
        Log.e("Main", "disconnectQX")
        RtcmSDKManager.getInstance().stop(1)
        RtcmSDKManager.getInstance().cleanup()
    }

    /**
     * Calls enable() only when an adapter exists and is off. Dart gets no reply; it can call
     * checkBlueTooth afterwards.
     */
    private fun checkAndStartBlueTooth() {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            bluetoothAdapter.enable()
        }
    }

    /**
     * Returns false both on devices without an adapter and when Bluetooth is off.
     */
    private fun checkBlueTooth(): Boolean {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    /**
     * missingPermission is rebuilt on every call. If nothing is missing, tracking starts at once;
     * otherwise the request's outcome is handled in onRequestPermissionsResult.
     */
    private fun checkAndRequestPermissions() {
        missingPermission.clear()
        for (item in REQUIRED_PERMISSION_LIST) {
            if (ContextCompat.checkSelfPermission(this, item) != PackageManager.PERMISSION_GRANTED) {
                missingPermission.add(item)
            }
        }
        if (missingPermission.isEmpty()) {
            // Start location service
            LocationService.startTrackLocation(this, this)
        } else {
            ActivityCompat.requestPermissions(
                this, missingPermission.toTypedArray(), REQUEST_PERMISSION_CODE
            )

        }
    }


    /**
     * Shared by checkAndRequestPermissions and onRequestPermissionsResult. It holds the
     * permissions still not granted in the current round.
     */
    private val missingPermission = ArrayList<String>()

    /**
     * Removes each granted permission, then starts tracking unless both coarse and fine location
     * are still missing. So one location permission is enough, and other denials do not block.
     * Example: fine granted, coarse denied starts tracking.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results with any other request code get only the super call.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    missingPermission.remove(permissions[i])
                }
            }
            if (missingPermission.contains(Manifest.permission.ACCESS_COARSE_LOCATION) && missingPermission.contains(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                // Do nothing, should handle manually
            } else {
                // Start location service
                LocationService.startTrackLocation(this, this)
            }
        }
    }

    /**
     * Stops and cleans up the SDK on every destroy, even if connectToQX was never called.
     */
    override fun onDestroy() {
        super.onDestroy()
        RtcmSDKManager.getInstance().stop(1)
        RtcmSDKManager.getInstance().cleanup()
    }

    companion object {
        /**
         * Ties the permission request to its result callback.
         */
        private const val REQUEST_PERMISSION_CODE = 12345
        /**
         * Every entry is checked on each start request. Any that are not granted are asked for
         * together in one dialog round.
         */
        private val REQUIRED_PERMISSION_LIST = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
    }


    /**
     * 使用第三方浏览器，下载最新版apk
     *
     * @param map 含下载地址 download_url
     */
    private fun downloadApkByOther(map: Map<String, String>) {
        System.out.print(map.toString())
        try {
            // A VIEW intent on download_url lets whichever app handles the URL fetch the APK.
            // NEW_TASK puts it in its own task.
            val intent = Intent().apply {
                action = "android.intent.action.VIEW"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                data = Uri.parse(map["download_url"])
            }
            activity.startActivity(intent)
        } catch (t: Exception) {
            Toast.makeText(this, "browser not detected！", Toast.LENGTH_SHORT).show()
        }
    }


    // 关闭当前应用
    private fun killAppProcess() {
        // Ends this app's own process at once, so no further lifecycle callbacks run.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Scans every installed application. contains means a package whose name merely includes the
     * given string also counts as installed.
     */
    private fun isInstallByPackageName(packageName: String): Boolean {
        val packageInfos = packageManager.getInstalledApplications(0)
        for (info in packageInfos) {
            if (info.packageName.contains(packageName)) {
                return true
            }
        }
        return false
    }
}
