/*
 * Holds the three BLE UUIDs (service, write, notify) a controller uses, taken either from the
 * built-in defaults or from strings the caller passes in.
 */
package com.dortavan.v7rcliteandroidsdk;

import java.util.UUID;

public class ControllerSetting {

    /**
     * These are public and mutable, so callers may replace any UUID after construction; both
     * constructors set all three.
     */
    public UUID BLE_UUID_SERVICE = null;
    public UUID BLE_UUID_WRITE=null;
    public UUID BLE_UUID_NOTIFY=null;

    public static final String DEFAULT_SERVICE_UUID_STRING = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String DEFAULT_WRITE_UUID_STRING="6E400002-B5A3-F393-E0A9-E50E24DCCA9E";
    public static final String DEFAULT_NOTIFY_UUID_STRING="6E400003-B5A3-F393-E0A9-E50E24DCCA9E";

    public ControllerSetting() {
        BLE_UUID_SERVICE = UUID.fromString(DEFAULT_SERVICE_UUID_STRING);
        BLE_UUID_WRITE = UUID.fromString(DEFAULT_WRITE_UUID_STRING);
        BLE_UUID_NOTIFY = UUID.fromString(DEFAULT_NOTIFY_UUID_STRING);
    }

    /**
     * UUID.fromString throws on a malformed or null string, so any bad argument makes construction
     * fail.
     */
    public ControllerSetting(String serviceUUID, String writeUUID, String notifyUUID){
        BLE_UUID_SERVICE = UUID.fromString(serviceUUID);
        BLE_UUID_WRITE = UUID.fromString(writeUUID);
        BLE_UUID_NOTIFY = UUID.fromString(notifyUUID);
    }
}
