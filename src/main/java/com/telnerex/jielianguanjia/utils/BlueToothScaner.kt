/*
 * Scans for Bluetooth LE advertisements from devices named "JieLianGuanJia". Each
 * manufacturer-specific data entry becomes a DeviceRawData with a timestamp and a rough distance,
 * and each batch is handed to BeaconServiceHelp.loadDevice. initBluetooth stops any earlier scan,
 * builds the filter, settings and callback, and starts the scan five seconds later on a Timer
 * thread. The callback also appends entries whose 12-character prefix is not yet known to the
 * shared currentData list.
 */
package com.telnerex.jielianguanjia.utils

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.util.Log
import com.telnerex.jielianguanjia.domain.DeviceRawData
import com.telnerex.jielianguanjia.model.BeaconServiceHelp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs

object BlueToothScaner {
    private lateinit var mBluetoothAdapter: BluetoothAdapter
    /**
     * Only ever set to true within this object, right after the scan is scheduled.
     */
    var isRunning: Boolean = false
    /**
     * Kept so that a later initBluetooth call can stop the scan that used it before replacing it.
     */
    var scanCallback: ScanCallback? = null


    @SuppressLint("MissingPermission")
    fun initBluetooth() {
        Log.e("initBluetooth", "initBluetooth")
        //拿到系统蓝牙对象
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Null while Bluetooth is off; the next resume or StartBluetooth pass tries again.
        val scaner = mBluetoothAdapter.bluetoothLeScanner ?: return
        // Stopping the previous callback first keeps repeated calls from leaving two scans running
        // with two callbacks.
        if (scanCallback != null) {
            scaner.stopScan(scanCallback)
        }
        var filters = ArrayList<ScanFilter>()
        // The scanner matches on the advertised name only; manufacturer data is read later in the
        // callback.
        val builder = ScanFilter.Builder().setDeviceName("JieLianGuanJia")
        filters.add(builder.build())

        val scanBuilder = ScanSettings.Builder()
            // 指定蓝牙扫描模式。可以看到一共有四个模式可选，默认使用最低电量扫描模式 SCAN_MODE_LOW_POWER
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //恒定返回所有广播匹配，而不仅仅是少数几个。
            scanBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            //蓝牙LE扫描的回调类型常量。回调类型: 当蓝牙LE扫描结果匹配用户指定的ScanFilters时，选择触发回调的方式。
            scanBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //设置扫描广播包传送方案：LEGACY-传统广播,
                scanBuilder.setLegacy(true)
            }
        }
        val settings = scanBuilder.build()
        scanCallback = object : ScanCallback() {
            // Receives Bluetooth advertisement packages that satisfy the
            // iScanFilter.
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                super.onScanResult(callbackType, result)
                Log.e(
                    "startScan",
                    "onScanResult" + result?.scanRecord?.deviceName + "   " + result?.scanRecord?.manufacturerSpecificData
                )

                // This also returns when result or its scan record is null, so result is non-null
                // below.
                if(result?.scanRecord?.deviceName != "JieLianGuanJia"){
                    return
                }

                // Rough distance from signal strength: an RSSI of -79 gives (79 - 59) / 20 = 1.0,
                // and an RSSI stronger than -59 gives a negative value.
                val distance = (abs(result.rssi).toDouble() - 59) / 20
                Log.e("startScan", "loadDevic")
                if (result.scanRecord?.manufacturerSpecificData != null) {
                    val array = result.scanRecord?.manufacturerSpecificData!!

                    val deviceList: ArrayList<DeviceRawData> = arrayListOf()
                    for (i in 0 until array.size()) {
                        // Each key is a 16-bit manufacturer id. For 0x004C the hex "4c" is padded
                        // to "004c" and then swapped to "4c00" in the next step, so the id is
                        // written low byte first, ahead of the payload hex.
                        val key = Integer.toHexString(array.keyAt(i)).padStart(4, '0')
                        // swap the two bytes of the manufacturer id
                        val sItem = "" + key[2] + key[3] + key[0] + key[1]
                        val bytes = array.get(array.keyAt(i))
                        val device = DeviceRawData()
                        device.rawData = sItem + BytesUtil.toHexString(bytes)
                        device.time = format.format(Date())
                        device.distance = distance
                        deviceList.add(device)
                    }
                    // only remember devices whose first 12 raw-data characters are not known yet
                    deviceList.forEach {item->
                        var isNewDevice = false
                        // isNewDevice becomes true when a stored entry shares the first 12
                        // characters with item, and only items with no such match are appended.
                        // rawData is always set in the loop above, so the !! holds for both sides.
                        currentData.forEach {
                            val d1 = it.rawData!!.take(12)
                            val d2 = item.rawData!!.take(12)
                            if(d1 == d2){
                                isNewDevice = true
                            }
                        }
                        if(!isNewDevice){
                            currentData.add(item)
                        }
                    }
                    // The full batch is passed on even when its entries are already in
                    // currentData; an empty manufacturer data array sends nothing.
                    if(deviceList.size > 0) {
                        BeaconServiceHelp.loadDevice(deviceList)
                    }
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                super.onBatchScanResults(results)
                Log.e("startScan", "onBatchScanResults")
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                Log.e("startScan", "onScanFailed")
            }
        }
        // The scan starts 5 seconds later on the Timer thread, which then ends, but isRunning is
        // true right away.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                scaner.startScan(filters, settings, scanCallback)
                timer.cancel()
            }

        }, 5000)
        isRunning = true

    }

    /**
     * Gives local time with a colon-separated zone offset such as +08:00.
     */
    private var format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
    var currentData: ArrayList<DeviceRawData> = arrayListOf()

}
