/*
 * Stream handler for the push event channel: when Flutter starts listening, it sets
 * ApiConfig.isLinkMethod and keeps the sink in ApiConfig.pushSink for later push events.
 */
package com.telnerex.jielianguanjia.model

import android.util.Log

import com.telnerex.jielianguanjia.app.ApiConfig

import io.flutter.plugin.common.EventChannel

class NotificationEventChannel: EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        ApiConfig.isLinkMethod = true
        ApiConfig.pushSink = events
        Log.e("evetnchannel", "ApiConfig")
    }

    override fun onCancel(arguments: Any?) {
        Log.e("evetnchannel", "OCancel")
    }
}
