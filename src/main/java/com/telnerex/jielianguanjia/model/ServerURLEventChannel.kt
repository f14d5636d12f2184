/*
 * Stream handler for the server-URL channel: on listen, it sets the flag, keeps the sink, and
 * stores the argument's string form as ApiConfig.domain for uploads.
 */
package com.telnerex.jielianguanjia.model

import android.util.Log

import com.telnerex.jielianguanjia.app.ApiConfig

import io.flutter.plugin.common.EventChannel

class ServerURLEventChannel:EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        ApiConfig.isURlMethod=true
        ApiConfig.serverURLSink= events
        ApiConfig.domain=arguments.toString()
    }

    override fun onCancel(arguments: Any?) {
        Log.e("evetnchannel","OCancel")

    }
}
