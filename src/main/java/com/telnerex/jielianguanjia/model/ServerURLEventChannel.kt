package com.telnerex.jielianguanjia.model

import android.util.Log

import com.telnerex.jielianguanjia.app.ApiConfig

import io.flutter.plugin.common.EventChannel

class ServerURLEventChannel:EventChannel.StreamHandler {
    override fun onListen(p0: Any?, p1: EventChannel.EventSink?) {
        ApiConfig.isURlMethod=true
        ApiConfig.serverURLSink= p1
        // The listen argument becomes the base URL. A null argument is stored as the string
        // "null".
        ApiConfig.domain=p0.toString()
    }

    override fun onCancel(p0: Any?) {
        Log.e("evetnchannel","OCancel")

    }
}
