package com.telnerex.jielianguanjia.utils;

import com.telnerex.jielianguanjia.domain.BeaconInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.altbeacon.beacon.Beacon;

public class BeaconUtils {

    /**
     * iBeacon ids: id1 is the UUID, id2 the major, id3 the minor. The time has BlueToothScaner's
     * format.
     */
    public static BeaconInfo altBeaconToBeaconInfo(Beacon beacon) {
        BeaconInfo info = new BeaconInfo(beacon.getId1().toString(), beacon.getId2().toString(), beacon.getId3().toString());
        info.setName(beacon.getBluetoothName() == null ? "" : beacon.getBluetoothName());
        info.setRssi(beacon.getRssi());
        info.setDistance(beacon.getDistance());
        info.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").format(new Date()));
        return info;
    }
}
