/*
 * Robolectric tests of MainActivity's native side as the Dart side sees it. A test calls the
 * method channel and listens on the URL and push event channels through the FlutterView. It moves
 * the main looper's clock with idle and checks what reaches a MockWebServer, shared preferences,
 * notifications, started services and BlueToothScaner's state. The top-level helpers are also used
 * by BeaconServiceTest and StartExample.
 */
package com.telnerex.jielianguanjia

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper

import com.telnerex.jielianguanjia.app.ApiConfig
import com.telnerex.jielianguanjia.domain.DeviceRawData
import com.telnerex.jielianguanjia.model.BeaconServiceHelp
import com.telnerex.jielianguanjia.service.BeaconService
import com.telnerex.jielianguanjia.utils.BeaconUtils
import com.telnerex.jielianguanjia.utils.BlueToothScaner
import com.telnerex.jielianguanjia.utils.PushHelp
import com.tencent.android.tpush.XGPushBaseReceiver

import io.flutter.view.FlutterView

import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * These names must match the app's channels character for character; otherwise FlutterView finds
 * no handler and the call throws.
 */
const val URL_CHANNEL = "com.TelneRex.jielianguanjia/serverURLEventChannel"
const val PUSH_CHANNEL = "com.TelneRex.jielianguanjia/notificationEventChannel"
const val METHOD_CHANNEL = "com.TelneRex.jielianguanjia/methodChannel"

/** The app's static state outlives a test in Robolectric's sandbox: each test starts from none. */
fun resetAppState() {
    // Each field here is written by the app during a test; a field left out would carry a domain,
    // token or running scanner into the next test.
    ApiConfig.domain = null
    ApiConfig.token = null
    ApiConfig.pushToken = null
    ApiConfig.pushSink = null
    ApiConfig.isLinkMethod = false
    ApiConfig.isURlMethod = false
    MainActivity.isFirst = true
    BlueToothScaner.isRunning = false
    BlueToothScaner.scanCallback = null
    BlueToothScaner.currentData.clear()
    BeaconService.currentBeacons.clear()
}

/** A server on 127.0.0.1 that answers every request with 200. */
fun startServer(): MockWebServer {
    val server = MockWebServer()
    // With a fail-fast response and an empty queue, the dispatcher answers every request with that
    // 200 and body {} instead of waiting for queued responses.
    server.setDispatcher(QueueDispatcher().apply { setFailFast(MockResponse().setBody("{}")) })
    // Port 0 lets the system pick a free port; server.url then gives the real address.
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    return server
}

/** The next request that the server got for this path, skipping others. */
fun MockWebServer.next(path: String): RecordedRequest {
    while (true) {
        // If no request for the path arrives within five seconds, takeRequest gives null and the
        // !! fails the test instead of looping forever.
        val request = takeRequest(5, TimeUnit.SECONDS)!!
        if (request.path == path) return request
    }
}

/** A tag's manufacturer data: id 0x4C4A, serial 0x12345678 little-endian, battery 100. */
val TAG_DATA = byteArrayOf(0x4A, 0x4C, 0x78, 0x56, 0x34, 0x12, 0x64)

/** One advertisement as the Bluetooth device hands it over: its name and manufacturer data. */
fun advertisement(name: String, data: ByteArray): ScanResult {
    // Builds raw advertising data as length-type-value fields: flags (length 2, type 1, value 6),
    // the complete local name (type 9) and manufacturer data (type 0xFF, written as -1). Each
    // length counts its type byte, hence the +1. ScanRecord reads the first two manufacturer bytes
    // as a little-endian company id, so TAG_DATA's 4A 4C gives 0x4C4A.
    val record = byteArrayOf(2, 1, 6, (name.length + 1).toByte(), 9) + name.toByteArray() +
        byteArrayOf((data.size + 1).toByte(), -1) + data
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")
    // -79 is the rssi and 0 the timestamp in nanoseconds.
    return ScanResult(device, ScanRecord.parseFromBytes(record), -79, 0)
}

/**
 * idleFor advances the paused main looper's clock and runs whatever was posted up to that time,
 * which is how the tests step the app's delayed work; the default 0 runs only what is due now.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: MockWebServer
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var view: FlutterView
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetAppState()
        server = startServer()
        // setup() runs create, start, postCreate, resume and visible, so onCreate and onResume
        // have both run before each test.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        view = activity.flutterView
        idle()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun call(method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        // The stub view calls the handler synchronously, so answer is set by the time this returns
        // if the handler replies at once; a later reply or notImplemented leaves null.
        view.invokeMethod(METHOD_CHANNEL, method, arguments) { answer = it }
        return answer
    }

    private fun listenWithServerUrl() = view.listen(URL_CHANNEL, server.url("/").toString()) {}

    // single() also fails unless exactly one notification exists.
    private fun badgeNumber() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().number

    @Test
    fun startAsksForLocationAndAnswersOnItsChannels() {
        // The permission request was made while setUp brought the activity up.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        listenWithServerUrl()
        view.listen(PUSH_CHANNEL, null) {}
        assertEquals(server.url("/").toString(), ApiConfig.domain)
        // With nothing ranged or scanned, getNearbyDevice answers an empty JSON array.
        assertEquals("[]", call("getNearbyDevice"))
        assertNull(call("logoutSuccess"))
    }

    @Test
    fun loginSavesTheTokenRunsInitAndSendsThePushToken() {
        listenWithServerUrl()
        call("loginSuccess", "t1")
        idle(1)
        val saved = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("t1", saved.getString("flutter.accesstoken", null))
        assertEquals(BeaconService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val request = server.next("/remote_push_tokens")
        // The token is sent both as an access_token cookie and as an access_token header.
        assertEquals("access_token=t1", request.getHeader("Cookie"))
        assertEquals("t1", request.getHeader("access_token"))
        // The body carries whatever push token the app got when it registered at start-up.
        assertEquals("{\"type\":\"android\",\"token\":\"${ApiConfig.pushToken}\"}", request.body.readUtf8())
    }

    @Test
    fun tokenPollRunsInitOnceAndOnlyWithADomain() {
        // The "flutter." key prefix and the file name are where Flutter's shared_preferences
        // plugin keeps values on Android; commit writes synchronously.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putString("flutter.accesstoken", "t").commit()
        idle(2)
        assertNull(shadowOf(app).nextStartedService)
        listenWithServerUrl()
        idle(6)
        // Trace: a token alone starts nothing in 2 s. Once a domain arrives, the poll starts
        // BeaconService within 6 s, and the following null shows it was started exactly once.
        assertNotNull(shadowOf(app).nextStartedService)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun pushMessageReachesTheUiAndSetsTheBadge() {
        val received = mutableListOf<Any?>()
        view.listen(PUSH_CHANNEL, null) { received += it }
        app.sendBroadcast(Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.packageName)
            .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "hello")
            .putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, "{\"badge\":5}"))
        // idle() delivers the broadcast, which Robolectric queues on the main looper.
        idle()
        assertTrue(received.single().toString().contains("\"content\":\"hello\""))
        // The custom content's badge 5 becomes the notification number.
        assertEquals(5, badgeNumber())
    }

    @Test
    fun setBadgeShowsTheCount() {
        // The count arrives as a string and is shown as the number 3.
        call("setBadge", "3")
        assertEquals(3, badgeNumber())
    }

    @Test
    fun tagAdvertisementsArePostedAndKeptOnce() {
        // Bluetooth is switched on so that login can start the scanner and set scanCallback.
        BluetoothAdapter.getDefaultAdapter().enable()
        listenWithServerUrl()
        call("loginSuccess", "t")
        idle(1)
        val callback = BlueToothScaner.scanCallback!!
        callback.onScanResult(1, advertisement("Other", byteArrayOf(1, 2, 3, 4, 5, 6, 7)))
        callback.onScanResult(1, advertisement("JieLianGuanJia", TAG_DATA))
        callback.onScanResult(1, advertisement("JieLianGuanJia", TAG_DATA.copyOf().also { it[6] = 0x63 }))
        // Trace: nothing from the "Other" advertisement is kept. The first tag is kept. The second
        // differs only in its last byte, 0x63 (battery 99) instead of 0x64 (battery 100), and is
        // not added, so one entry holds the raw manufacturer bytes as hex.
        assertEquals(listOf("4a4c7856341264"), BlueToothScaner.currentData.map { it.rawData })
        val body = server.next("/device_raw_datas").body.readUtf8()
        assertTrue(body, body.startsWith("[{\"rawData\":\"4a4c7856341264\""))
    }

    @Test
    fun nearbyDevicesAnswerBothKindsOnceAndEmptyTheBuffers() {
        BeaconService.currentBeacons.add(BeaconUtils.altBeaconToBeaconInfo(beacon("5")))
        BlueToothScaner.currentData.add(DeviceRawData().apply { rawData = "4a4c7856341264"; distance = -1.0 })
        BlueToothScaner.currentData.add(DeviceRawData().apply { rawData = "4a4c785634f264" })
        val answer = call("getNearbyDevice").toString()
        // Trace: beacon 5's major is its device_code. The hex 4a4c 78563412 64 gives "JL", serial
        // 0x12345678 = 305419896 and battery 0x64 = 100, and its distance -1.0 is answered as
        // "1.0". The serial bytes 78 56 34 f2 give 0xF2345678 = 4063516280, read unsigned.
        assertTrue(answer, answer.contains("\"device_code\":\"5\"") && answer.contains("\"device_code\":\"JL305419896\"")
            && answer.contains("\"device_code\":\"JL4063516280\"")
            && answer.contains("\"device_electrity\":100") && answer.contains("\"device_distance\":\"1.0\""))
        // The second call is empty because the first one also emptied both lists.
        assertEquals("[]", call("getNearbyDevice"))
    }

    @Test
    fun resumeAsksForBluetoothOnceAndGpsAndRestartsARunningScanner() {
        // The resume during setUp asked once to enable Bluetooth; the test declines that request.
        val prompt = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.action)
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        // Drains the rest of the started-activity queue, so the later null check sees only new
        // prompts.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.count()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        BluetoothAdapter.getDefaultAdapter().enable()
        BlueToothScaner.initBluetooth()
        val scan = BlueToothScaner.scanCallback
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false)
        BluetoothAdapter.getDefaultAdapter().disable()
        controller.pause().resume()
        // With Bluetooth off and BLE scanning not always available, a resume neither asks again
        // nor replaces the scanner.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertSame(scan, BlueToothScaner.scanCallback)
        BluetoothAdapter.getDefaultAdapter().enable()
        controller.pause().resume()
        assertEquals("请开启GPS定位", ShadowToast.getTextOfLatestToast())
        // Once Bluetooth is on and GPS is off, the next resume shows the GPS toast and restarts
        // the scanner with a new callback.
        assertNotSame(scan, BlueToothScaner.scanCallback)
    }

    @Test
    fun recreatedActivityKeepsOnePollAndResumesItsJobsOnTheNewView() {
        // Counts the "sharedPreferences" log lines over 10 s of looper time, as a measure of how
        // many token polls run.
        val polls = { ShadowLog.clear(); idle(10); ShadowLog.getLogsForTag("sharedPreferences").size }
        val before = polls()
        controller.recreate()
        // Equal counts mean the recreated activity did not start a second poll beside the first.
        assertEquals(before, polls())
        view = controller.get().flutterView
        listenWithServerUrl()
        view.listen(PUSH_CHANNEL, null) {}
        call("loginSuccess", "t")
        idle(1)
        controller.recreate()
        BluetoothAdapter.getDefaultAdapter().enable()
        // After recreation with a login done, turning Bluetooth on lets the scanner start within 4
        // s.
        idle(4)
        assertNotNull(BlueToothScaner.scanCallback)
        view = controller.get().flutterView
        // The method channel on the new view answers, with nothing buffered.
        assertEquals("[]", call("getNearbyDevice"))
    }

    @Test
    fun uploadsWaitForADomainAndAToken() {
        ApiConfig.token = "t"
        // Trace: a null domain, then the string "null" as domain, then the token "null", then a
        // null token each hold back the upload. Only p2, sent with both set, reaches the server,
        // so requestCount is 1.
        BeaconServiceHelp.loadDevice(arrayListOf(DeviceRawData()))
        ApiConfig.domain = "null"
        BeaconServiceHelp.loadDevice(arrayListOf(DeviceRawData()))
        ApiConfig.domain = server.url("/").toString()
        ApiConfig.token = "null"
        PushHelp.sendPushToken("p1")
        ApiConfig.token = null
        PushHelp.sendPushToken("p1")
        ApiConfig.token = "t"
        PushHelp.sendPushToken("p2")
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8().contains("p2"))
        assertEquals(1, server.requestCount)
    }
}
