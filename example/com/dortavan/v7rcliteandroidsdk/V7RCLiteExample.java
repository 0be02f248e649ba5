/*
 * Drives a receiver board end to end on a simulated phone: scanDevice finds the advertising board,
 * the scan callback stops the scan and connects, and discovery of the characteristics sets the
 * channels and starts the periodic channel frame. The main method then advances the main Looper so
 * the posted connection steps and frames run, changes a channel, stops the periodic frames and
 * sends one fail-safe frame. It ends with a notification, an RSSI read, an MTU request and closing
 * the link. The delegate must be set before scanDevice, because the scan result is reported while
 * scanDevice is still running.
 */
package com.dortavan.v7rcliteandroidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

/**
 * An app that finds the receiver board, connects, drives the channels and sends a fail-safe
 * frame. Android is hosted by Robolectric and the board is ReceiverBoard, the stand-in in stubs/.
 * Run it with: mvn -B -q test -Dtest=V7RCLiteExample
 */
@RunWith(RobolectricTestRunner.class)
public class V7RCLiteExample {

    @Test
    public void run() {
        // The host's part: a phone with BLE, and a receiver board in range.
        Application app = RuntimeEnvironment.getApplication();
        // The BLE feature has to be on before the controller is built; without it scanning and
        // connecting only reach notSupport.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        final V7RCLiteController controller = new V7RCLiteController(app);
        // The board is built before any connect so that its constructor can hook connectGatt for
        // this device.
        ReceiverBoard board = new ReceiverBoard(app, "AA:BB:CC:DD:EE:01", controller.controllerSetting);
        // Only scans started after this call see the board, so it comes before scanDevice.
        board.advertise(-58);

        controller.setCallBack(new V7RCLiteController.BluetoothCallBack() {
            public void onConnected() { System.out.println("onConnected"); }
            public void onDisconnected() { System.out.println("onDisconnected"); }
            // The write characteristic is known from here on, so channel values and startCommand
            // come no earlier than this callback.
            public void onDiscoverCharacteristics() {
                System.out.println("onDiscoverCharacteristics, write channel ready: " + controller.checkWriteDataChannelIsReady());
                controller.setChannel1(1000);
                controller.setChannel2(1100);
                controller.setChannel3(1200);
                controller.setChannel4(1300);
                controller.setChannel5(1400);
                controller.setChannel6(1500);
                controller.setChannel7(1600);
                controller.setChannel8(1700);
                controller.setIO1(true);
                controller.setIO7(true);
                // From here the channel frame is written again every command period until
                // closeCommand.
                controller.startCommand();
            }
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
                System.out.println("onCharacteristicChanged " + Arrays.toString(characteristic.getValue()));
            }
            public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
                System.out.println("onCharacteristicWrite status " + status);
            }
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                System.out.println("onScanResult " + device.getAddress() + " rssi " + rssi);
                // The scan is stopped before connecting, so the board is reported and connected
                // only once.
                controller.stopScan();
                controller.connect(device);
            }
            public void enable() { System.out.println("enable"); }
            public void disable() { System.out.println("disable"); }
            public void notSupport() { System.out.println("notSupport"); }
            public void onGattError(int status) { System.out.println("onGattError " + status); }
            public void onReadRssi(int rssi, int status) { System.out.println("onReadRssi " + rssi + " status " + status); }
            public void onMtuChanged(int mtu) { System.out.println("onMtuChanged " + mtu); }
        });

        // Scanning, the scan result and connect all happen inside this call; the connection and
        // discovery callbacks wait for the Looper.
        controller.scanDevice();
        // Advancing the main Looper runs the posted connection report, the discovery and the first
        // command frames.
        runLooper(100);
        System.out.println("frame: " + board.lastWrittenHex());

        // The running periodic command picks the new value up in its next frame, which the Looper
        // run below lets through.
        controller.setChannel3(2000);
        runLooper(100);
        System.out.println("frame after channel 3 = 2000: " + board.lastWrittenHex());
        // Periodic frames stop here, so the frame printed next is the fail-safe one and not a
        // later channel frame.
        controller.closeCommand();

        controller.setFailSafeChannel1(1500);
        controller.setFailSafeChannel2(1500);
        controller.setFailSafeChannel3(1000);
        // The fail-safe frame is written at once, with no Looper run, so it is already the board's
        // last write on the next line.
        controller.sendFailSafeCommand();
        System.out.println("fail-safe frame: " + board.lastWrittenHex());

        // The board's notification reaches onCharacteristicChanged before this call returns.
        board.sendNotification(new byte[]{1, 2, 3});
        controller.readRssi();
        controller.requestMtu(185);
        System.out.println("closeConnection: " + controller.closeConnection());
    }

    private static void runLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
