package com.telnerex.jielianguanjia

import android.content.Context

import com.google.gson.Gson
import com.telnerex.jielianguanjia.domain.CustomContent
import com.telnerex.jielianguanjia.utils.BadgeUtil
import com.telnerex.jielianguanjia.utils.PushHelp
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushTextMessage

/**
 * Receives the push messages: each goes to the UI as JSON, and a badge in its custom content is
 * shown.
 */
class MessageReceiver : XGPushBaseReceiver() {
    override fun onTextMessage(context: Context, message: XGPushTextMessage) {
        val gson = Gson()
        PushHelp.sendPushDataToFlutter(gson.toJson(message))
        if (!message.customContent.isNullOrBlank()) {
            val customContent = gson.fromJson(message.customContent, CustomContent::class.java)
            BadgeUtil.setBadgeCount(context, customContent.badge, R.drawable.circle)
        }
    }
}
