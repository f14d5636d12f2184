/*
 * Hosts the Flutter screen and runs native background work through self-reposting runnables on one
 * shared handler. On creation it registers the platform channels, asks for location permission and
 * starts a 2-second poll of the stored access token. Once a domain and a token are present,
 * message 31 runs init, which starts BeaconService and two 1-second polls: one hands the push
 * token to PushHelp, the other starts the Bluetooth scanner. The companion's static state lets the
 * nested runnables reach the handler, preferences and first-run flag, so onCreate must set these
 * before any runnable runs.
 */
package com.telnerex.jielianguanjia

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.telnerex.jielianguanjia.app.ApiConfig
import com.telnerex.jielianguanjia.model.NotificationEventChannel
import com.telnerex.jielianguanjia.model.NotificationMethodChannel
import com.telnerex.jielianguanjia.model.ServerURLEventChannel
import com.telnerex.jielianguanjia.service.BeaconService
import com.telnerex.jielianguanjia.utils.BlueToothScaner
import com.telnerex.jielianguanjia.utils.GpsUtil
import com.telnerex.jielianguanjia.utils.PushHelp
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager

import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        context = this
        ApiConfig.context = this
        GeneratedPluginRegistrant.registerWith(this)
        sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        // Replaces the companion handler, so the runnables below post to one whose callback
        // handles messages 31 and 32. Any other message is consumed and ignored, because the
        // callback returns true.
        handler = Handler { msg ->

            when (msg.what) {

                31 -> {
                    init()
                    // Once this is false, later CheckToken passes no longer send message 31, so
                    // init runs only once.
                    isFirst = false
                }
                32 -> {
                    // With this flag cleared, the next CheckChannelRegister pass registers the
                    // channels again and keeps polling.
                    ApiConfig.isLinkMethod = false
                    getXGPushReceiver()
                    handler.postDelayed(CheckChannelRegister(flutterView, handler, context), 0)
                }
            }
            true
        }

        checkPremissions()
        // Runs on the next loop and registers the channels again every 3 seconds until both
        // ApiConfig.isLinkMethod and ApiConfig.isURlMethod are true.
        handler.postDelayed(CheckChannelRegister(this.flutterView, handler, context), 0)
        // If a token is already stored, the first check at 1 second sends message 31, so init's
        // polls begin about 2 seconds after creation.
        handler.postDelayed(CheckToken(), 1000)

    }

    fun init() {

        startService(Intent(this, BeaconService::class.java))
        handler.postDelayed(SendToken(), 1000)
        handler.postDelayed(StartBluetooth(), 1000)

    }

    /**
     * Retries every second while the scanner is not running, and calls initBluetooth only when an
     * adapter exists and is enabled. It stops reposting once BlueToothScaner.isRunning is true and
     * does not restart if the scanner later stops.
     */
    class StartBluetooth : Runnable {

        override fun run() {

            if (!BlueToothScaner.isRunning) {

                if (BluetoothAdapter.getDefaultAdapter()?.isEnabled == true) {

                    BlueToothScaner.initBluetooth()
                }

                handler.postDelayed(this, 1000)
            }
        }

    }

    /**
     * Checks once a second until the push registration callback fills ApiConfig.pushToken, then
     * sends the token once and stops.
     */
    class SendToken : Runnable {

        override fun run() {

            if (ApiConfig.pushToken != null) {

                PushHelp.sendPushToken(ApiConfig.pushToken)
            } else {

                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Called on every onResume and on message 32, so registration and the token upload repeat each
     * time. The callback stores the token for SendToken and also sends it immediately.
     */
    private fun getXGPushReceiver() {

        val context = applicationContext
        // 开启logcat输出，方便debug，发布时请关闭
        XGPushConfig.enableDebug(this, true)

        XGPushConfig.setHuaweiDebug(true)

        XGPushConfig.setMiPushAppId(context, "YOUR_MIPUSH_APP_ID")

        XGPushConfig.setMiPushAppKey(context, "YOUR_MIPUSH_APP_KEY")

        XGPushConfig.enableOtherPush(context, true)

        XGPushManager.registerPush(context, object : XGIOperateCallback {

            override fun onSuccess(data: Any?, flag: Int) {

                Log.e("onSuccess", data.toString())

                ApiConfig.pushToken = data as String

                PushHelp.sendPushToken(ApiConfig.pushToken)

            }

            override fun onFail(data: Any?, errCode: Int, msg: String?) {
                Log.e("onFail", data.toString() + "")

            }

        })
    }

    /**
     * Request code for the Bluetooth enable prompt, matched in onActivityResult.
     */
    val SEARCH_CODE = 100

    // Null on a device without Bluetooth, which is then not asked for.
    var mBluetoothAdapter: BluetoothAdapter? = null

    // Set once the user turns down the prompt, which this screen then does not show again.
    private var isBluetoothDeclined = false

    private fun verifyBluetooth() {

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // This runs from onResume, so the prompt returns on each resume until Bluetooth is on or
        // the user declines. The GPS toast has no such flag and shows on every resume while GPS is
        // off.
        if (mBluetoothAdapter?.isEnabled == false && !isBluetoothDeclined) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(intent, SEARCH_CODE)
        }
        if (!GpsUtil.isGpsEnable(this))
            Toast.makeText(this, "请开启GPS定位", Toast.LENGTH_LONG).show()
    }

    fun checkPremissions() {
        // The result arrives in onRequestPermissionsResult, which only forwards it to the
        // superclass, so nothing here reacts to a denial.
        if (!checkPermissionAllGranted(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
    }

    /**
     * 权限允许的回调
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK counts as a decline, including backing out of the
        // dialog.
        if (requestCode == SEARCH_CODE && resultCode != RESULT_OK) {
            isBluetoothDeclined = true
        }
    }

    /**
     * Returns false at the first permission that is not granted. An empty array returns true.
     */
    private fun checkPermissionAllGranted(permissions: Array<String>): Boolean {
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    override fun onResume() {

        super.onResume()
        verifyBluetooth()
        // A scanner that is already running is initialised again on resume; a stopped one is left
        // to StartBluetooth.
        if (BlueToothScaner.isRunning) {
            BlueToothScaner.initBluetooth()
        }
        getXGPushReceiver()

    }

    override fun onDestroy() {

        // Drops this screen's loops and messages. The next screen registers the channels on its own
        // view, and its token poll runs init again.
        handler.removeCallbacksAndMessages(null)
        ApiConfig.isLinkMethod = false
        isFirst = true
        super.onDestroy()
    }

    /**
     * Each pass builds new channel objects on the same names, and these replace the earlier
     * handlers on that messenger. An exception during registration ends the loop, because the
     * repost comes after the three registrations.
     */
    class CheckChannelRegister(val messenger: BinaryMessenger, val handler: Handler, val context: Context) : Runnable {

        override fun run() {

            try {

                Log.e("CheckChannelRegister", "isLinkMethod")

                if (!ApiConfig.isLinkMethod || !ApiConfig.isURlMethod) {

                    EventChannel(messenger, "com.TelneRex.jielianguanjia/serverURLEventChannel").setStreamHandler(ServerURLEventChannel())
                    EventChannel(messenger, "com.TelneRex.jielianguanjia/notificationEventChannel").setStreamHandler(NotificationEventChannel())
                    MethodChannel(messenger, "com.TelneRex.jielianguanjia/methodChannel").setMethodCallHandler(NotificationMethodChannel(context))
                    handler.postDelayed(CheckChannelRegister(messenger, handler, context), 3000)
                }


            } catch (e: Exception) {

                e.printStackTrace()
            }
        }
    }

    class CheckToken : Runnable {

        override fun run() {
            // A missing key yields the string "null", which the check below treats the same as a
            // null value.
            ApiConfig.token = sharedPreferences.getString("flutter.accesstoken", "null")
            if (ApiConfig.domain != null
                    && ApiConfig.token != null
                    && ApiConfig.domain !="null"
                    && ApiConfig.token !="null") {

                if (isFirst) {
                    handler.sendEmptyMessage(31)
                }
            }else{

                // Logs four flags in this order: domain null, token null, domain "null", token
                // "null". With a domain set and no stored token it prints false  false  false
                // true.
                Log.e("sharedPreferences",""+(ApiConfig.domain == null)+"  "+(ApiConfig.token == null)+"  "+(ApiConfig.domain =="null")+"  "+(ApiConfig.token =="null"))

            }
            // Reposts after either branch, so the poll runs every 2 seconds for the life of the
            // screen.
            handler.postDelayed(this, 2000)
        }

    }


    companion object {

        /**
         * Assigned in onCreate. CheckToken reads it, so it must not run before that.
         */
        lateinit var sharedPreferences: SharedPreferences

        var isFirst = true

        /**
         * Shared by every runnable here. onCreate swaps in the handler that processes messages,
         * and onDestroy clears its queue.
         */
        var handler = Handler()
    }

    lateinit var context: Context

    /**
     * Must match the file that Flutter's shared_preferences plugin writes, whose keys carry the
     * "flutter." prefix; otherwise CheckToken never finds a token.
     */
    private val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"

}
