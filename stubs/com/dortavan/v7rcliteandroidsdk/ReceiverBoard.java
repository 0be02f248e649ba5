/*
 * Simulates the receiver board on Robolectric's Bluetooth shadows: the constructor builds the
 * service and hooks connectGatt for one device, and advertise queues a single scan result.
 */
package com.dortavan.v7rcliteandroidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * A stand-in for the receiver board, the device that V7RCLiteController drives, on Robolectric's
 * Bluetooth shadows. It is not the board: it advertises the service, offers the write and notify
 * characteristics to a GATT client, keeps what was written to it, notifies values and drops the
 * link, the way the phone's Bluetooth stack would report them.
 */
public class ReceiverBoard {

    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothManager bluetoothManager;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyCharacteristic;
    private final UUID serviceUUID;
    private int rssi = 0;
    private BluetoothGatt gatt = null;

    public ReceiverBoard(Context context, String address, ControllerSetting controllerSetting) {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        device = bluetoothManager.getAdapter().getRemoteDevice(address);
        serviceUUID = controllerSetting.BLE_UUID_SERVICE;

        service = new BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(controllerSetting.BLE_UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(controllerSetting.BLE_UUID_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);

        shadowOf(device).setGattConnectionInterceptor(this::onGattOpened);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Scans started from now on see this device: flags, then the service UUID as a complete list
     * of 128-bit UUIDs (little-endian), heard at the given RSSI.
     */
    public void advertise(int rssi) {
        this.rssi = rssi;
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        record.putLong(serviceUUID.getLeastSignificantBits()).putLong(serviceUUID.getMostSignificantBits());
        shadowOf(bluetoothManager.getAdapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, System.nanoTime()));
    }

    /**
     * Runs inside connectGatt. The link comes up later on the main Looper, as the real stack
     * reports it after connectGatt has returned.
     */
    private void onGattOpened(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(gatt).setRssi(rssi);
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).getGattCallback()
                .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * The last bytes written to the board, a characteristic or a descriptor, as upper-case hex.
     */
    public String lastWrittenHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : shadowOf(gatt).getLatestWrittenBytes()) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public void sendNotification(byte[] value) {
        notifyCharacteristic.setValue(value);
        // The callback runs on the calling thread before this returns, unlike Android, which
        // delivers GATT callbacks on a binder thread, so tests see them without running the
        // Looper.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyCharacteristic, value);
    }

    /**
     * The board leaves: GATT_SUCCESS for a clean disconnect, any other status for a link error.
     */
    public void dropLink(int status) {
        // This also runs synchronously on the caller's thread, unlike Android's binder-thread
        // callback.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }
}
