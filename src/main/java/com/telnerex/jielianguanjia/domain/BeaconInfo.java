/*
 * Holds one beacon's identity, signal strength, estimated distance, battery level and detection
 * time, with Gson mapping the JSON names for major, minor and detected time. Equality and hashing
 * use only UUID, major and minor, while natural ordering uses only distance. So two different
 * beacons at the same distance compare as 0 yet are not equal.
 */
package com.telnerex.jielianguanjia.domain;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * <p>描述：Beacon信息</p>
 */
public class BeaconInfo  implements Comparable<BeaconInfo>, Cloneable {

    /** Beacon名称 */
    private String name;
    /** UUID */
    private String uuid = "";
    /** 信号强度 */
    private int rssi = 0;
    /** 主编号 */
    @SerializedName("major")
    private String majorId;
   /** 从编号 */
    @SerializedName("minor")
    private String minorId;
    /** 距离 */
    private double distance = 0;
    /** 当前电量 */
    private int power = 0;
    /** 检测时间 */
    @SerializedName("detected_at")
    private String detectedAt="";

    public BeaconInfo() {
    }

    /**
     * Leaves name null and rssi, distance and power at zero; note the argument order is uuid,
     * major, minor.
     */
    public BeaconInfo(String uuid, String majorId, String minorId) {
        this.uuid = uuid;
        this.minorId = minorId;
        this.majorId = majorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getMajorId() {
        return majorId;
    }

    public void setMajorId(String majorId) {
        this.majorId = majorId;
    }

    public String getMinorId() {
        return minorId;
    }

    public void setMinorId(String minorId) {
        this.minorId = minorId;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Exposes the power field under the name electricity; setElectricity writes the same field.
     */
    public int getElectricity() {
        return power;
    }

    public void setElectricity(int power) {
        this.power = power;
    }

    public String getDetectedAt() {
        return detectedAt;
    }

    /**
     * Writes detectedAt, the value getDetectedAt reads back.
     */
    public void setTime(String detectedAt) {
        this.detectedAt = detectedAt;
    }

    @Override
    public int compareTo(@NonNull BeaconInfo o) {
        // Ascending by distance: 1.5 against 3.0 gives -1, so Collections.sort puts the 1.5 m
        // beacon first; rssi and identity play no part.
        return distance > o.distance ? 1 : distance == o.distance ? 0 : -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BeaconInfo beaconInfo = (BeaconInfo) o;

        // Requires uuid, majorId and minorId to be non-null; name, rssi, distance, power and
        // detectedAt are ignored, so the same beacon reread at a new distance still matches.
        if (!uuid.equals(beaconInfo.uuid)) {
            return false;
        }
        if (!majorId.equals(beaconInfo.majorId)) {
            return false;
        }
        return minorId.equals(beaconInfo.minorId);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal beacons hash alike and work as map or
        // set keys.
        int result = uuid.hashCode();
        result = 31 * result + majorId.hashCode();
        result = 31 * result + minorId.hashCode();
        return result;
    }

    @Override
    public Object clone() {
        BeaconInfo beaconInfo = null;
        try {
            // Shallow field copy; since the class implements Cloneable the catch is not expected
            // to run, and String fields are shared, which is harmless as they are immutable.
            beaconInfo = (BeaconInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return beaconInfo;
    }
}
