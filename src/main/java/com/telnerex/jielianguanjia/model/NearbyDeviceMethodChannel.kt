/*
 * Builds the reply to the Flutter getNearbyDevice call. Each beacon in
 * BeaconService.currentBeacons and each raw scan in BlueToothScaner.currentData becomes a map with
 * device_code, device_electrity, device_distance and name. The combined list is sent through the
 * MethodChannel result as one Gson JSON string. Both source collections are cleared afterwards, so
 * each call reports only the devices seen since the previous call.
 */
package com.telnerex.jielianguanjia.model

import com.google.gson.Gson
import com.telnerex.jielianguanjia.service.BeaconService
import com.telnerex.jielianguanjia.utils.BlueToothScaner
import com.telnerex.jielianguanjia.utils.BytesUtil

import io.flutter.plugin.common.MethodChannel

object NearbyDeviceMethodChannel {
    val gson: Gson = Gson()
    fun sendNeartByDevice( result: MethodChannel.Result) {
            val list = ArrayList<Any>()
            for (beacon in BeaconService.currentBeacons) {
                val hashMap: HashMap<String, Any> = HashMap<String, Any>()
                // The !! casts throw if a beacon has no majorId or name, which fails the call
                // before result is answered.
                hashMap.put("device_code", beacon.majorId!!)
                hashMap.put("device_electrity", beacon.electricity)
                hashMap.put("device_distance", beacon.distance)
                hashMap.put("name", beacon.name!!)
                list.add(hashMap)
            }

            for (d in BlueToothScaner.currentData) {
                val hashMap: HashMap<String, Any> = HashMap<String, Any>()
                // serial digits are stored little-endian, reverse the byte order
                var iCode = ""
                // rawData must be a hex String of at least 14 characters: 4 for the prefix, 8 for
                // the serial, then 2 for the battery level; a shorter string throws.
                val iCodeRaw = (d.rawData as String).substring(4, 12)
                // For example, "78563412" is rebuilt as "12345678", which parses to 305419896. Parsed
                // as a Long, so that serials of 0x80000000 and above stay positive.
                for (i in 0..3) iCode = iCodeRaw.substring(2 * i, 2 * i + 2) + iCode
                val sn =
                    BytesUtil.hexStringToString((d.rawData as String).substring(0, 4)) + java.lang.Long.parseLong(
                        iCode,
                        16
                    ).toString()
                // Battery level is the single hex byte at characters 12 and 13; for example, "5A"
                // gives 90.
                val electricity = Integer.parseInt((d.rawData as String).substring(12, 14), 16)
                hashMap.put("device_code", sn)
                hashMap.put("device_electrity", electricity)
                // Raw-scan distances are sent as an absolute-valued string, while beacon distances
                // go in unchanged.
                hashMap.put("device_distance", Math.abs(d.distance).toString())
                hashMap.put("name", "")
                list.add(hashMap)
            }
            result.success(gson.toJson(list))
            BeaconService.currentBeacons.clear()
            BlueToothScaner.currentData.clear()
        }
    }
