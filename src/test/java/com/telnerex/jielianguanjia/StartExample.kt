package com.telnerex.jielianguanjia

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper

import com.telnerex.jielianguanjia.utils.BlueToothScaner

import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app and plays the Dart side, the server and one BLE tag; run by the README's start
 * command, left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val server = MockWebServer()
        repeat(10) { server.enqueue(MockResponse().setBody("{}")) }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        BluetoothAdapter.getDefaultAdapter().enable()

        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterView
        shadowOf(Looper.getMainLooper()).idle()
        view.listen("com.TelneRex.jielianguanjia/serverURLEventChannel", server.url("/").toString()) {}
        view.listen("com.TelneRex.jielianguanjia/notificationEventChannel", null) { println("push message: $it") }
        view.invokeMethod("com.TelneRex.jielianguanjia/methodChannel", "loginSuccess", "example-token") {}
        view.invokeMethod("com.TelneRex.jielianguanjia/methodChannel", "setBadge", "3") {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // One advertisement of a tag, as the Bluetooth device hands it over: its name and the
        // manufacturer data (id 0x4C4A, serial 0x12345678 little-endian, battery 100).
        val record = byteArrayOf(2, 1, 6, 15, 9) + "JieLianGuanJia".toByteArray() +
            byteArrayOf(8, -1, 0x4A, 0x4C, 0x78, 0x56, 0x34, 0x12, 0x64)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")
        BlueToothScaner.scanCallback!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            ScanResult(device, ScanRecord.parseFromBytes(record), -79, 0))

        view.invokeMethod("com.TelneRex.jielianguanjia/methodChannel", "getNearbyDevice", null) {
            println("getNearbyDevice: $it")
        }
        while (true) {
            val request = server.takeRequest(2, TimeUnit.SECONDS) ?: break
            println("server got: ${request.method} ${request.path} access_token=${request.getHeader("access_token")} ${request.body.readUtf8()}")
        }
        server.shutdown()
    }
}
