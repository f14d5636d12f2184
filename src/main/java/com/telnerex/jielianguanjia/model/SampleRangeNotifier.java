/*
 * Turns each AltBeacon ranging callback into arrival, departure and update events for one
 * listener. mCacheBeacons holds beacons currently treated as present, and waitLoseBeaconsMap
 * records when a beacon first went missing. A departure is reported only after the beacon stays
 * missing for LOST_TIME, and one that returns sooner is not reported as new again. Each pass
 * forwards the raw list, expires timed-out beacons, merges the new list into the cache, then sends
 * converted BeaconInfo for that pass.
 */
package com.telnerex.jielianguanjia.model;

import android.util.Log;

import com.telnerex.jielianguanjia.domain.BeaconInfo;
import com.telnerex.jielianguanjia.utils.BeaconUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class SampleRangeNotifier implements RangeNotifier {
    private static String TAG = "SampleRangeNotifier";


    private static final long LOST_TIME = 20*1000;//beacon返回时间，超过这段时间beacon丢失

    private OnRangeNotifierListener mListener;
    private volatile List<BeaconInfo> beaconInfos;

    BeaconParser parser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,i:25-56");

    private volatile CopyOnWriteArrayList<Beacon> mCacheBeacons;//缓存的beacon列表
    /**
     * Values are milliseconds from currentTimeMillis; lookups depend on Beacon equality.
     */
    private volatile ConcurrentHashMap<Beacon, Long> waitLoseBeaconsMap;//未返回的beacon及其开始未返回的时间



    public SampleRangeNotifier(OnRangeNotifierListener listener) {
        this.waitLoseBeaconsMap = new ConcurrentHashMap<>();
        this.mCacheBeacons = new CopyOnWriteArrayList<>();
        this.mListener = listener;
    }

    /**
     * 将缓存的Beacon转换为按距离排序的BeaconInfo列表
     */
    public synchronized void changeBeaconInfo() {
        // A new list each call, sorted nearest first by BeaconInfo.compareTo; it stays empty when
        // the cache is empty.
        beaconInfos = new ArrayList<>();

        if (mCacheBeacons != null && mCacheBeacons.size()>0) {
            for (Beacon beacon : mCacheBeacons){
                BeaconInfo info = BeaconUtils.altBeaconToBeaconInfo(beacon);
                beaconInfos.add(info);
            }
            Collections.sort(beaconInfos);

        }

    }

    //返回当前搜索到的  附近可见Beacon列表
    //beacons：从iBeacon扫描中到目前为止测距到的Beacon集合
    @Override
    public synchronized void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        //返回附近可见Beacon列表
        if (mListener != null) {
            // Copies into a new list, so the listener gets its own list before the cache changes
            // below.
            mListener.didRangeBeaconsInRegion(new ArrayList<>(beacons));
        }

        //暂未返回的Beacon中，是否存在已经离开的Beacon，并将其删除
        passBeaconIsLeave();//The Beacon has left or at least did not appear for a long time

        if (beacons == null || beacons.size() == 0) {
            Log.d(TAG,"附近的Beacon：0");
            // Starts the countdown for every cached beacon but leaves them cached; a later
            // non-empty pass or expiry removes them.
            for (Beacon beacon : mCacheBeacons) {
                onGoneBeacon(beacon);
            }
            return;
        }
        Log.d(TAG,"附近的Beacon："+beacons.size());
        for (Beacon beacon : beacons) {
            //当前可见的所有beacon
            if (!mCacheBeacons.contains(beacon)) {
                mCacheBeacons.add(beacon);
                onNewBeacon(beacon);
            }
            // Cancels any pending departure for a beacon seen now, including one that never left
            // the cache.
            waitLoseBeaconsMap.remove(beacon);
        }

        // CopyOnWriteArrayList iterates a snapshot, so removing inside the loop is allowed;
        // onGoneBeacon only stamps the time and notifies nobody yet.
        for (Beacon beacon : mCacheBeacons) {
            if (!beacons.contains(beacon)) {
                onGoneBeacon(beacon);
                mCacheBeacons.remove(beacon);
            }
        }

        if (mListener!=null){
            // Sends this pass's beacons in the order received, unsorted.
            mListener.onUpdateBeacon(getBeaconInfos(beacons));
        }


    }


    private synchronized List<BeaconInfo> getBeaconInfos(Collection<Beacon> beacons) {

        List<BeaconInfo> beaconInfos = new ArrayList<>();
        if (beacons != null && beacons.size()>0) {
            for (Beacon beacon : beacons){
                BeaconInfo beaconInfo = BeaconUtils.altBeaconToBeaconInfo(beacon);
                beaconInfos.add(beaconInfo);
                // Replaces the equal cached Beacon with this pass's instance at the same index, so
                // the cache keeps the newest readings and its order.
                int tempIndex = mCacheBeacons.indexOf(beacon);
                if (tempIndex != -1) {
                    mCacheBeacons.remove(tempIndex);
                    mCacheBeacons.add(tempIndex, beacon);
                }
            }
        }

        return beaconInfos;

    }

    private void onNewBeacon(Beacon beacon) {
        Long present = waitLoseBeaconsMap.get(beacon);
        // A stamp here means the beacon went missing and came back within LOST_TIME; no departure
        // was reported, so no arrival is either.
        if (present != null && present > 0) {
            waitLoseBeaconsMap.remove(beacon);
        } else {
            if (mListener!=null){
                BeaconInfo beaconInfo = BeaconUtils.altBeaconToBeaconInfo(beacon);
                mListener.onNewBeacon(beaconInfo);
            }

        }
    }

    private void onGoneBeacon(Beacon beacon) {
        // Keeps the earliest missing time, so repeated misses do not restart the countdown.
        if (!waitLoseBeaconsMap.containsKey(beacon)) {
            waitLoseBeaconsMap.put(beacon, System.currentTimeMillis());
        }
    }

    /***
     * The Beacon has left or at least did not appear for a long time
     */
    private void passBeaconIsLeave() {
        long currentTimeMillis = System.currentTimeMillis();
        List<Beacon> list = new ArrayList<>();
        for (Map.Entry<Beacon, Long> entry : waitLoseBeaconsMap.entrySet()) {
            Beacon key = entry.getKey();
            Long value = entry.getValue();
            long temp = currentTimeMillis - value;
            // Missing since 1000 ms and checked at 21000 ms gives 20000, which equals LOST_TIME
            // and expires. Expiry is only checked when a ranging pass arrives.
            if (temp >= LOST_TIME) {
                list.add(key);
            }
        }

        goneBeacon(list);
    }

    /***
     * 将离开的Beacon从mCacheBeacons删除
     *
     * @param list Beacon  Collection
     */
    private synchronized void goneBeacon(List<Beacon> list) {

        if (list == null ||  list.size() == 0){
            return;
        }
        for (Beacon beacon : list) {
            // The beacon may already be gone from the cache after dropping out of a non-empty
            // pass; the listener is notified either way.
            waitLoseBeaconsMap.remove(beacon);
            mCacheBeacons.remove(beacon);

            if (mListener != null) {
                mListener.onGoneBeacon(BeaconUtils.altBeaconToBeaconInfo(beacon));
            }

        }


    }


}
