/*
 * Runs the app once from end to end under Robolectric and prints what happens. It starts a local
 * server and plays the Dart side over the FlutterView's channels: server URL, push listener, login
 * and badge. It then feeds one tag advertisement to the scanner's callback, asks for nearby
 * devices and prints every request that the server received.
 */
package com.telnerex.jielianguanjia

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings

import com.telnerex.jielianguanjia.utils.BlueToothScaner

import java.util.concurrent.TimeUnit

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app and plays the Dart side, the server and one BLE tag; run by the README's start
 * command, left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val server = startServer()
        BluetoothAdapter.getDefaultAdapter().enable()

        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterView
        idle()
        view.listen(URL_CHANNEL, server.url("/").toString()) {}
        view.listen(PUSH_CHANNEL, null) { println("push message: $it") }
        view.invokeMethod(METHOD_CHANNEL, "loginSuccess", "example-token") {}
        view.invokeMethod(METHOD_CHANNEL, "setBadge", "3") {}
        // The run relies on two seconds of looper time letting the login's work start the scanner;
        // the !! below fails if scanCallback is still null.
        idle(2)

        BlueToothScaner.scanCallback!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
            advertisement("JieLianGuanJia", TAG_DATA))
        view.invokeMethod(METHOD_CHANNEL, "getNearbyDevice", null) { println("getNearbyDevice: $it") }

        // Prints requests until none arrives for two seconds.
        while (true) {
            val request = server.takeRequest(2, TimeUnit.SECONDS) ?: break
            println("server got: ${request.method} ${request.path} access_token=${request.getHeader("access_token")} ${request.body.readUtf8()}")
        }
        server.shutdown()
    }
}
