/*
 * Runs AltBeacon ranging as an Android service. onCreate adds an iBeacon layout and binds, and the
 * library then calls onBeaconServiceConnect, which hooks up a SampleRangeNotifier with this
 * service as its listener and starts ranging in BeaconServiceHelp.mRegion. The notifier's
 * callbacks keep the companion's public currentBeacons list, and each batch update is also posted
 * to ApiConfig.LOAD_BEACON.
 */
package com.telnerex.jielianguanjia.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.telnerex.jielianguanjia.app.ApiConfig
import com.telnerex.jielianguanjia.domain.BeaconInfo
import com.telnerex.jielianguanjia.model.BeaconServiceHelp
import com.telnerex.jielianguanjia.model.OnRangeNotifierListener
import com.telnerex.jielianguanjia.model.SampleRangeNotifier

import java.util.concurrent.CopyOnWriteArrayList

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser

/**
 * Ranges iBeacons in BeaconServiceHelp.mRegion, keeps the ones in sight in currentBeacons and
 * uploads each update.
 */
class BeaconService : Service(), BeaconConsumer, OnRangeNotifierListener {
    private lateinit var beaconManager: BeaconManager

    override fun onCreate() {
        super.onCreate()
        beaconManager = BeaconManager.getInstanceForApplication(this)
        // AltBeacon's default parser matches only AltBeacon frames, so without this layout no
        // iBeacon would be ranged; it must be added before bind.
        beaconManager.beaconParsers.add(BeaconParser().setBeaconLayout(IBEACON_LAYOUT))
        beaconManager.bind(this)
    }

    override fun onBeaconServiceConnect() {
        // Ranging can only start once the library has connected the service, which is why it
        // starts here and not in onCreate.
        beaconManager.addRangeNotifier(SampleRangeNotifier(this))
        beaconManager.startRangingBeaconsInRegion(BeaconServiceHelp.mRegion)
    }

    override fun onDestroy() {
        beaconManager.unbind(this)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onNewBeacon(beacon: BeaconInfo) {
        // Remove then add keeps one entry per beacon, as far as BeaconInfo's equals matches them,
        // and moves it to the end with its latest readings.
        currentBeacons.remove(beacon)
        currentBeacons.add(beacon)
    }

    override fun onGoneBeacon(beaconInfo: BeaconInfo) {
        currentBeacons.remove(beaconInfo)
    }

    override fun onUpdateBeacon(beaconInfos: List<BeaconInfo>) {
        beaconInfos.forEach { onNewBeacon(it) }
        BeaconServiceHelp.upload(ApiConfig.LOAD_BEACON, beaconInfos)
    }

    override fun didRangeBeaconsInRegion(beacons: List<Beacon>) {
    }

    companion object {
        /**
         * m:2-3=0215 matches the iBeacon type bytes; the three i: fields are the UUID (16 bytes),
         * major and minor (2 bytes each); p: is the one-byte measured power.
         */
        private const val IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"

        /**
         * CopyOnWriteArrayList lets other code iterate the list while ranging callbacks change it.
         */
        val currentBeacons = CopyOnWriteArrayList<BeaconInfo>()
    }
}
