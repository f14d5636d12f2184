/*
 * Reports whether the GPS location provider is switched on, not whether a fix is available.
 */
package com.telnerex.jielianguanjia.utils

import android.content.Context
import android.location.LocationManager

object GpsUtil {
    fun isGpsEnable(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .isProviderEnabled(LocationManager.GPS_PROVIDER)
}
