/*
 * Process-wide mutable state shared by the channel handlers and the uploader: server path names,
 * access token, server domain, flags set once Flutter starts listening, and the event sinks.
 */
package com.telnerex.jielianguanjia.app

import android.content.Context

import io.flutter.plugin.common.EventChannel

object ApiConfig {
    val LOAD_BEACON="beacons"
    val PUSH_TOKEN="remote_push_tokens"
    val LOAD_DEVICE_BLE="device_raw_datas"//上传蓝牙设备心跳包数据
    var context:Context?=null
    var token:String?=null
    var domain:String?=null
    var isLinkMethod:Boolean=false
    var isURlMethod:Boolean=false
    var hadRefreshToken:Boolean=false
    var pushToken:String?=null
    var pushSink:EventChannel.EventSink?=null
    var serverURLSink:EventChannel.EventSink?=null

}
