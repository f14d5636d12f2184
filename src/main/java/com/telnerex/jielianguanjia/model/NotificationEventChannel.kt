package com.telnerex.jielianguanjia.model

import android.util.Log

import com.telnerex.jielianguanjia.app.ApiConfig

import io.flutter.plugin.common.EventChannel

class NotificationEventChannel: EventChannel.StreamHandler {
    /**
     * Keeps the sink in ApiConfig and sets the flag. onCancel leaves both as they are.
     */
    override fun onListen(p0: Any?, p1: EventChannel.EventSink?) {
        ApiConfig.isLinkMethod = true
        ApiConfig.pushSink = p1
        Log.e("evetnchannel", "ApiConfig")
    }

    override fun onCancel(p0: Any?) {
        Log.e("evetnchannel", "OCancel")
    }
}
