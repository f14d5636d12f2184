/*
 * Turns a count into one notification that carries it through setNumber, the number launchers use
 * for the app's badge. Every call uses the same id, so a new count replaces the old notification,
 * and a count of zero or less removes it.
 */
package com.telnerex.jielianguanjia.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

import com.telnerex.jielianguanjia.R

/**
 * Shows the count as the app's badge: a notification whose number is the count; 0 clears it.
 */
object BadgeUtil {
    private const val CHANNEL_ID = "badge"
    private const val NOTIFICATION_ID = 1

    fun setBadgeCount(context: Context, count: Int, iconRes: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (count <= 0) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        val name = context.getString(R.string.app_name)
        // Notification channels exist only from Android O; creating the same channel id again only
        // updates it, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setContentTitle(name)
            .setContentText(count.toString())
            .setNumber(count)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }
}
