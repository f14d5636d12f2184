/*
 * Sends collected Bluetooth device data to the server as fire-and-forget JSON POST requests.
 * loadDevice hands a device list to upload under the device_raw_datas path, and upload serializes
 * the data with Gson, joins ApiConfig.domain and the path into the URL, and sends ApiConfig.token
 * both as a cookie and as a header. Calls run asynchronously on one shared OkHttpClient, and their
 * outcome is only logged, so callers get no success or failure signal.
 */
package com.telnerex.jielianguanjia.model

import android.annotation.SuppressLint
import android.util.Log

import com.google.gson.Gson
import com.telnerex.jielianguanjia.app.ApiConfig
import com.telnerex.jielianguanjia.domain.DeviceRawData

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.altbeacon.beacon.Region

@SuppressLint("StaticFieldLeak")
object BeaconServiceHelp {
    /**
     * Only the unique id is set; in AltBeacon, null identifiers act as wildcards, so this region
     * matches every beacon.
     */
    val mRegion = Region("myRangingUniqueId", null, null, null)
    private var TAG="BeaconServiceHelp"
    val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    val okHttpClient: OkHttpClient = OkHttpClient()

    fun  loadDevice(deviceData:ArrayList<DeviceRawData>){
        upload(ApiConfig.LOAD_DEVICE_BLE, deviceData)
    }

    /**
     * Posts data as JSON to the endpoint path under the domain.
     */
    fun upload(path: String, data: Any){
        // The literal "null" is also rejected, because the domain is stored from
        // arguments.toString(), and that gives "null" when no argument came.
        if (ApiConfig.domain!=null&& ApiConfig.domain!="null") {
            val body: RequestBody = RequestBody.create(JSON, Gson().toJson(data))
            // The URL is plain string concatenation, so the domain must end with a slash for the
            // path to form its own segment.
            val request: Request = Request.Builder().url(ApiConfig.domain + path).post(body)
                .header("Cookie", "access_token=" + ApiConfig.token)
                .header("access_token", ApiConfig.token)
                .build()
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d(TAG, "onFailure: ")
                }

                // string() reads and consumes the body, so it can be read only once per response.
                override fun onResponse(call: Call, response: Response) {
                    Log.d(TAG, "onResponse: ${response.body()?.string()}")
                }

            })
        }
    }





}
