/*
 * Dispatches Flutter method calls by name. setBadge updates the launcher badge, getNearbyDevice
 * hands off to NearbyDeviceMethodChannel, loginSuccess signals MainActivity's handler and stores
 * the access token in ApiConfig and shared preferences, and logoutSuccess only acknowledges.
 * Unknown names are answered with notImplemented.
 */
package com.telnerex.jielianguanjia.model

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import com.telnerex.jielianguanjia.MainActivity
import com.telnerex.jielianguanjia.R
import com.telnerex.jielianguanjia.app.ApiConfig
import com.telnerex.jielianguanjia.utils.BadgeUtil

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class NotificationMethodChannel(val mContext: Context) : MethodChannel.MethodCallHandler {
    @SuppressLint("CommitPrefEdits")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // getNearbyDevice answers with the devices, the other known methods with null.
        when {
            call.method == "setBadge" -> {
                // The argument is parsed from its string form; a non-integer throws
                // NumberFormatException before the call is answered.
                BadgeUtil.setBadgeCount(mContext,  Integer.parseInt(call.arguments.toString()), R.drawable.circle)
                result.success(null)
            }

            call.method == "getNearbyDevice" -> {
                NearbyDeviceMethodChannel.sendNeartByDevice(result)
            }

            call.method == "loginSuccess" -> {
                Log.e("it.what =", "loginSuccess")
                // Messages 32 and then 31 are queued to MainActivity.handler, in that order.
                MainActivity.handler.sendEmptyMessage(32)
                MainActivity.handler.sendEmptyMessage(31)
                // The nullable cast keeps a missing argument as a null token instead of throwing.
                ApiConfig.token = call.arguments as String?
                MainActivity.isFirst = true
                // commit writes synchronously, so the token is stored before success is returned;
                // the "flutter." prefix is the key form that Flutter's shared_preferences plugin
                // reads.
                MainActivity.sharedPreferences.edit()
                    .putString("flutter.accesstoken", ApiConfig.token)
                    .commit()
                result.success(null)
            }

            call.method == "logoutSuccess" -> {
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
