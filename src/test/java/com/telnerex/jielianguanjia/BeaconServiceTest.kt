/*
 * Robolectric tests of beacon ranging. One test creates a real BeaconService, plays a ranging
 * cycle through its SampleRangeNotifier and checks that the beacon lands in currentBeacons and is
 * posted to a local server. The other test feeds a notifier directly and advances the main
 * looper's clock, which pins down when a beacon counts as new and when it counts as gone.
 */
package com.telnerex.jielianguanjia

import android.content.pm.PackageManager

import com.telnerex.jielianguanjia.app.ApiConfig
import com.telnerex.jielianguanjia.domain.BeaconInfo
import com.telnerex.jielianguanjia.model.BeaconServiceHelp
import com.telnerex.jielianguanjia.model.OnRangeNotifierListener
import com.telnerex.jielianguanjia.model.SampleRangeNotifier
import com.telnerex.jielianguanjia.service.BeaconService

import java.util.concurrent.TimeUnit

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * These beacons differ only by major; the UUID and minor 7 are fixed, and the txPower lets
 * AltBeacon derive a distance from the rssi.
 */
fun beacon(major: String): Beacon = Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
    .setId2(major).setId3("7").setRssi(-60).setTxPower(-59).build()

@RunWith(RobolectricTestRunner::class)
class BeaconServiceTest {
    @Before
    fun setUp() = resetAppState()

    @Test
    fun rangedBeaconsAreKeptAndPosted() {
        val server = startServer()
        ApiConfig.domain = server.url("/").toString()
        ApiConfig.token = "t"
        // The device's part: a Bluetooth LE radio.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The test expects create() alone to have registered exactly one SampleRangeNotifier;
        // single throws if there is none or more than one.
        val controller = Robolectric.buildService(BeaconService::class.java).create()
        val notifier = BeaconManager.getInstanceForApplication(controller.get()).rangingNotifiers
            .single { it is SampleRangeNotifier }

        // Calling the notifier by hand plays one ranging cycle in the region that the service
        // ranges.
        notifier.didRangeBeaconsInRegion(listOf(beacon("1")), BeaconServiceHelp.mRegion)

        assertEquals(listOf("1"), BeaconService.currentBeacons.map { it.majorId })
        // takeRequest waits up to five seconds and gives null if no upload came, which makes the
        // !! fail the test.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/beacons", request.path)
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("\"major\":\"1\"") && body.contains("\"minor\":\"7\"") && body.contains("\"detected_at\""))
        // destroy runs onDestroy, which unbinds from the beacon manager before the server stops.
        controller.destroy()
        server.shutdown()
    }

    // Instrumented so that its System.currentTimeMillis follows the main looper's clock.
    @Config(instrumentedPackages = ["com.telnerex.jielianguanjia.model"])
    @Test
    fun aMissingBeaconIsGoneOnlyAfterTwentySecondsAndOneBackSoonerIsNotNew() {
        val events = mutableListOf<String>()
        val notifier = SampleRangeNotifier(object : OnRangeNotifierListener {
            override fun onNewBeacon(beacon: BeaconInfo) { events += "new " + beacon.majorId }
            override fun onGoneBeacon(beaconInfo: BeaconInfo) { events += "gone " + beaconInfo.majorId }
            override fun onUpdateBeacon(beaconInfos: List<BeaconInfo>) {}
            override fun didRangeBeaconsInRegion(beacons: List<Beacon>) {}
        })
        val region = BeaconServiceHelp.mRegion
        notifier.didRangeBeaconsInRegion(listOf(beacon("1")), region)
        notifier.didRangeBeaconsInRegion(listOf(beacon("2")), region)
        // Trace: at 0 s beacons 1 and 2 are new. At 10 s beacon 1 comes back before 20 s have
        // passed, so it gives no second "new". Its last sighting is now at 10 s, so 19 s later
        // nothing is gone yet. One more second makes 20 s, and "gone 1" follows, while beacon 2,
        // seen in every cycle, stays.
        idle(10)
        notifier.didRangeBeaconsInRegion(listOf(beacon("1"), beacon("2")), region)
        notifier.didRangeBeaconsInRegion(listOf(beacon("2")), region)
        idle(19)
        notifier.didRangeBeaconsInRegion(listOf(beacon("2")), region)
        assertEquals(listOf("new 1", "new 2"), events)
        idle(1)
        notifier.didRangeBeaconsInRegion(listOf(beacon("2")), region)
        assertEquals(listOf("new 1", "new 2", "gone 1"), events)
    }
}
