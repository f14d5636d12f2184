package com.telnerex.jielianguanjia.domain

/**
 * One manufacturer-data entry of a BLE tag: byte-swapped id plus payload as hex, when it was seen
 * and how far away.
 */
class DeviceRawData {
    var rawData: String? = null
    var time: String? = null
    var distance = 0.0
}
