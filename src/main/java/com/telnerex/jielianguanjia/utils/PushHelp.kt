/*
 * Bridges push messages and tokens between the app and the server. sendPushDataToFlutter passes a
 * JSON string to the Flutter event sink kept in ApiConfig. sendPushToken posts the device's push
 * token to the server asynchronously with OkHttp, authenticating with the stored access token.
 */
package com.telnerex.jielianguanjia.utils

import android.util.Log
import com.google.gson.Gson
import com.telnerex.jielianguanjia.app.ApiConfig
import com.telnerex.jielianguanjia.domain.PushToken
import com.telnerex.jielianguanjia.model.BeaconServiceHelp
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object PushHelp {
    val TAG = "PushHelp"
    fun sendPushDataToFlutter(json: String) {
        // With no sink attached, the message is dropped.
        if (ApiConfig.pushSink != null) {
            ApiConfig.pushSink!!.success(json)
        }
    }

    fun sendPushToken(pushToken: String?) {
        // Token and domain are rejected both when they are null and when they hold the text
        // "null".
        if (ApiConfig.token != "null" && ApiConfig.token != null && pushToken != null && ApiConfig.domain != "null" && ApiConfig.domain != null) {
            val pushData = PushToken()
            pushData.type = "android"
            pushData.token = pushToken
            val client = OkHttpClient()
            val body = RequestBody.create(BeaconServiceHelp.JSON, Gson().toJson(pushData))
            val request = Request.Builder()
                .url(ApiConfig.domain + ApiConfig.PUSH_TOKEN)
                .post(body)
                .header("Cookie", "access_token=${ApiConfig.token}")
                .header("access_token", ApiConfig.token)
                .build()
            // enqueue returns at once; the callbacks run on an OkHttp worker thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d(TAG, "onFailure: ")
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    // This runs for any HTTP response, including error statuses, since OkHttp
                    // calls onFailure only for transport errors.
                    ApiConfig.hadRefreshToken = true
                    Log.d(TAG, "onResponse: " + response.body()?.string())

                }
            })
        }
    }
}
