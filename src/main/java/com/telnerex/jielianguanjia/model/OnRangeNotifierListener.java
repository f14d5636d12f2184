/*
 * Receives beacon arrivals, departures after a timeout, per-pass updates as BeaconInfo, and the
 * raw AltBeacon list from each ranging pass.
 */
package com.telnerex.jielianguanjia.model;

import com.telnerex.jielianguanjia.domain.BeaconInfo;

import java.util.List;

import org.altbeacon.beacon.Beacon;

/**
 * <p>描述：Beacon查询的监听器</p>
 */
public interface OnRangeNotifierListener {
    void onNewBeacon(BeaconInfo beacon);

    void onGoneBeacon(BeaconInfo beaconInfo);

    void onUpdateBeacon(List<BeaconInfo> beaconInfos);

    void didRangeBeaconsInRegion(List<Beacon> beacons);

}
