package com.telnerex.jielianguanjia

import android.Manifest
import android.os.Looper

import com.telnerex.jielianguanjia.app.ApiConfig
import com.telnerex.jielianguanjia.service.BeaconService
import com.telnerex.jielianguanjia.utils.BlueToothScaner

import io.flutter.view.FlutterView

import java.net.InetAddress
import java.time.Duration

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

const val URL_CHANNEL = "com.TelneRex.jielianguanjia/serverURLEventChannel"
const val PUSH_CHANNEL = "com.TelneRex.jielianguanjia/notificationEventChannel"
const val METHOD_CHANNEL = "com.TelneRex.jielianguanjia/methodChannel"

/** The app's static state outlives a test in Robolectric's sandbox: each test starts from none. */
fun resetAppState() {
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
    server.setDispatcher(QueueDispatcher().apply { setFailFast(MockResponse().setBody("{}")) })
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    return server
}

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: MainActivity
    private lateinit var view: FlutterView

    @Before
    fun setUp() {
        resetAppState()
        server = startServer()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        view = activity.flutterView
        idle()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun call(method: String, arguments: Any? = null): Any? {
        var answer: Any? = null
        view.invokeMethod(METHOD_CHANNEL, method, arguments) { answer = it }
        return answer
    }

    @Test
    fun startAsksForLocationAndAnswersOnItsChannels() {
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        view.listen(URL_CHANNEL, server.url("/").toString()) {}
        view.listen(PUSH_CHANNEL, null) {}
        assertEquals(server.url("/").toString(), ApiConfig.domain)
        assertEquals("[]", call("getNearbyDevice"))
    }
}
