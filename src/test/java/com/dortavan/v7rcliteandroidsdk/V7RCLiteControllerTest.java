/*
 * Checks V7RCLiteController against a simulated receiver board on Robolectric's Bluetooth shadows,
 * one behaviour per test. newController installs a dynamic proxy as the delegate, which appends
 * each callback name to calls and keeps its latest arguments in lastArgs, so tests can assert both
 * the order and the values of callbacks. Work that is posted to the main Looper, such as the
 * connection report and the periodic command frames, runs only when idle advances it, so what is
 * asserted before idle is what happens synchronously. connectedBoard yields a board that is linked
 * and has its characteristics discovered.
 */
package com.dortavan.v7rcliteandroidsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class V7RCLiteControllerTest {

    private static final String BOARD_ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final String OTHER_SERVICE = "0000FFE0-0000-1000-8000-00805F9B34FB";

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Every callback name in arrival order, duplicates kept, so count and list equality can check
     * how often and in what order each came.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Only the latest arguments per callback name survive; an earlier call's arguments are
     * overwritten.
     */
    private final Map<String, Object[]> lastArgs = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The BLE feature is on for every test; the not-supported test turns it off again before
        // building its controller.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** A controller as an app builds it, with a delegate that records each callback. */
    private V7RCLiteController newController() {
        V7RCLiteController controller = new V7RCLiteController(app);
        // Every BluetoothCallBack method is routed through this one handler, and returning null
        // works because the callbacks return nothing.
        controller.setCallBack((V7RCLiteController.BluetoothCallBack) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{V7RCLiteController.BluetoothCallBack.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    lastArgs.put(method.getName(), args);
                    return null;
                }));
        return controller;
    }

    /**
     * The board must exist before connect, since its constructor installs the connectGatt hook;
     * idle(0) then runs the posted connection report and the discovery it starts, leaving the
     * notify descriptor write as the board's last write.
     */
    private ReceiverBoard connectedBoard(V7RCLiteController controller) {
        ReceiverBoard board = new ReceiverBoard(app, BOARD_ADDRESS, controller.controllerSetting);
        assertTrue(controller.connect(board.getDevice()));
        idle(0);
        return board;
    }

    /**
     * With zero milliseconds this runs only tasks that are already due, without moving the clock
     * forward.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int count(String callback) {
        return Collections.frequency(calls, callback);
    }

    @Test
    public void createUsesDefaultOrCustomUuidsAndTurnsTheAdapterOn() {
        // The adapter starts off so that the assertion below shows the constructor turning it on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        V7RCLiteController controller = new V7RCLiteController(app);
        assertTrue(adapter.isEnabled());
        assertEquals(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"), controller.controllerSetting.BLE_UUID_SERVICE);
        assertEquals(UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"), controller.controllerSetting.BLE_UUID_WRITE);
        assertEquals(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"), controller.controllerSetting.BLE_UUID_NOTIFY);

        V7RCLiteController custom = new V7RCLiteController(app, new ControllerSetting(OTHER_SERVICE,
                "0000FFE1-0000-1000-8000-00805F9B34FB", "0000FFE2-0000-1000-8000-00805F9B34FB"));
        // The scan filter carries the custom service UUID, not the default one.
        custom.scanDevice();
        ScanFilter filter = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanFilters().get(0);
        assertEquals(ParcelUuid.fromString(OTHER_SERVICE), filter.getServiceUuid());

        // ControllerSetting parses its strings as UUIDs, so a malformed one fails in the
        // constructor with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ControllerSetting("not-a-uuid",
                ControllerSetting.DEFAULT_WRITE_UUID_STRING, ControllerSetting.DEFAULT_NOTIFY_UUID_STRING));
    }

    @Test
    public void adapterStateBroadcastReachesDisableAtOffAndEnableAtOn() {
        newController();
        int[] states = {BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON};
        // Four state broadcasts give only two callbacks: the transitional TURNING states produce
        // none, OFF gives disable and ON gives enable.
        for (int state : states) {
            shadowOf(adapter).setState(state);
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
            idle(0);
        }
        assertEquals(Arrays.asList("disable", "enable"), calls);
    }

    @Test
    public void scanDeviceReportsTheAdvertisingBoardUntilStopScan() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = new ReceiverBoard(app, BOARD_ADDRESS, controller.controllerSetting);
        board.advertise(-60);

        // The board advertised before this scan, and the result is reported before scanDevice
        // returns, with no Looper run.
        controller.scanDevice();
        assertEquals(Collections.singletonList("onScanResult"), calls);
        Object[] args = lastArgs.get("onScanResult");
        assertSame(board.getDevice(), args[0]);
        assertEquals(-60, args[1]);
        // The raw scan record passed as the third argument parses back to a list holding only the
        // controller's service UUID.
        assertEquals(Collections.singletonList(new ParcelUuid(controller.controllerSetting.BLE_UUID_SERVICE)),
                ScanRecord.parseFromBytes((byte[]) args[2]).getServiceUuids());

        // After stopScan the shadow scanner holds no active scan.
        controller.stopScan();
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void scanDeviceWithTheCallersFiltersSettingsAndCallback() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = new ReceiverBoard(app, BOARD_ADDRESS, controller.controllerSetting);
        board.advertise(-60);
        final List<BluetoothDevice> found = new ArrayList<>();
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found.add(result.getDevice());
            }
        };
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

        // The caller's filters, settings and callback are used as given: the address filter still
        // finds the board and the same settings object reaches the scanner.
        controller.scanDevice(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(BOARD_ADDRESS).build()),
                settings, callback);
        assertEquals(Collections.singletonList(board.getDevice()), found);
        assertSame(settings, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanSettings());
    }

    @Test
    public void getDevicesListReturnsTheBoardsSeenInTheScanTime() throws Exception {
        V7RCLiteController controller = newController();
        // A scan time of 0 is refused and 1 is accepted, which keeps the wait below short.
        assertFalse(controller.setScanTime(0));
        assertTrue(controller.setScanTime(1));
        ReceiverBoard board = new ReceiverBoard(app, BOARD_ADDRESS, controller.controllerSetting);
        board.advertise(-60);
        // This second board advertises another service, so the service filter keeps it out of the
        // returned list.
        new ReceiverBoard(app, "AA:BB:CC:DD:EE:02", new ControllerSetting(OTHER_SERVICE,
                ControllerSetting.DEFAULT_WRITE_UUID_STRING, ControllerSetting.DEFAULT_NOTIFY_UUID_STRING)).advertise(-70);

        // getDevicesList blocks until its scan time ends, so it runs on its own thread while this
        // thread advances the main Looper.
        FutureTask<ArrayList<BluetoothDevice>> list = new FutureTask<>(controller::getDevicesList);
        Thread caller = new Thread(list);
        // A daemon thread cannot keep the test JVM alive if the call never returns.
        caller.setDaemon(true);
        caller.start();
        // Each round moves the Looper clock 1000 ms and gives the caller 100 ms of real time, for
        // at most 50 rounds.
        for (int i = 0; i < 50 && !list.isDone(); i++) {
            idle(1000);
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList(board.getDevice()), list.get(1, TimeUnit.SECONDS));
        // The scan ends with the scan time, so the returned list stops growing.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void withoutBleScanConnectAndDeviceListReachNotSupport() {
        // With the BLE feature off, scanning, connecting and listing each report notSupport once,
        // connect returns false and the list is null.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        V7RCLiteController controller = newController();
        controller.scanDevice();
        assertFalse(controller.connect(adapter.getRemoteDevice(BOARD_ADDRESS)));
        assertNull(controller.getDevicesList());
        assertEquals(Arrays.asList("notSupport", "notSupport", "notSupport"), calls);
    }

    @Test
    public void connectByAddressDiscoversTheChannelsAndReportsTheBoard() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = new ReceiverBoard(app, BOARD_ADDRESS, controller.controllerSetting);

        // connect returns true at once, but no callback comes before the Looper runs, because the
        // board posts its connection report.
        assertTrue(controller.connect(BOARD_ADDRESS));
        assertTrue(calls.isEmpty());
        idle(0);
        assertEquals(2, calls.size());
        assertTrue(calls.contains("onConnected") && calls.contains("onDiscoverCharacteristics"));
        // After idle(0) the link is up and discovered, and the connected, connect and state
        // getters all report the board.
        assertTrue(controller.checkWriteDataChannelIsReady());
        // The last write the board saw is ENABLE_NOTIFICATION_VALUE on descriptor 0x2902.
        assertEquals("0100", board.lastWrittenHex());
        assertSame(board.getDevice(), controller.getConnectedDevice());
        assertSame(board.getDevice(), controller.getConnectDevice());
        assertEquals(BluetoothProfile.STATE_CONNECTED, controller.getDeviceState());
    }

    @Test
    public void startCommandSendsTheChannelFrameEveryPeriodUntilCloseCommand() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = connectedBoard(controller);
        assertTrue(controller.setChannel1(1000) && controller.setChannel2(1100) && controller.setChannel3(1200)
                && controller.setChannel4(1300) && controller.setChannel5(1400) && controller.setChannel6(1500)
                && controller.setChannel7(1600) && controller.setChannel8(1700));
        controller.setIO1(true);
        controller.setIO7(true);
        // 20 ms is the lowest period accepted; 19 and 51 are refused further down.
        assertTrue(controller.setCommandPeriod(20));

        assertTrue(controller.startCommand());
        // The first frame goes out with idle(0), before any period has passed.
        idle(0);
        // The eight channel values show up as consecutive three-digit hex groups, 1000 as 3E8 up
        // to 1700 as 6A4.
        assertEquals("0F82FFFF3E844C4B05145785DC6406A400000000", board.lastWrittenHex());
        assertEquals(1, count("onCharacteristicWrite"));

        assertTrue(controller.setChannel8(4095));
        // One period later the next frame carries the new channel 8 value: 6A4 (1700) becomes FFF
        // (4095) and the rest of the frame is unchanged.
        idle(20);
        assertEquals("0F82FFFF3E844C4B05145785DC640FFF00000000", board.lastWrittenHex());
        assertEquals(2, count("onCharacteristicWrite"));

        assertTrue(controller.closeCommand());
        // 200 ms covers ten periods, yet the write count stays at 2, so closeCommand stops the
        // periodic frames.
        idle(200);
        assertEquals(2, count("onCharacteristicWrite"));
    }

    @Test
    public void sendFailSafeCommandWritesOneTwentyByteFrameStartingDF() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = connectedBoard(controller);
        controller.setIO1(true);
        controller.setFailSafeChannel1(1000);
        controller.setFailSafeChannel4(1200);

        assertTrue(controller.sendFailSafeCommand());
        // Channel 1 appears as 3E8 (1000) and channel 4 as 4B0 (1200); every fail-safe channel
        // left unset appears as 5DC (1500).
        assertEquals("DF80FFFF3E85DC5DC4B05DC5DC5DC5DC00000000", board.lastWrittenHex());
        assertEquals(1, count("onCharacteristicWrite"));
    }

    @Test
    public void sendCommandWritesRawBytesWithTheChosenWriteType() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = connectedBoard(controller);

        // The chosen write type is kept and used for the next write, as the characteristic passed
        // to onCharacteristicWrite shows.
        assertTrue(controller.setCurrentWriteCharacteristicType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE));
        assertTrue(controller.sendCommand(new byte[]{0x01, 0x02, (byte) 0xAB}));
        assertEquals("0102AB", board.lastWrittenHex());
        Object[] args = lastArgs.get("onCharacteristicWrite");
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, ((BluetoothGattCharacteristic) args[0]).getWriteType());
        assertEquals(BluetoothGatt.GATT_SUCCESS, args[1]);
    }

    @Test
    public void aValueTheBoardNotifiesReachesOnCharacteristicChanged() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = connectedBoard(controller);

        // The notification reaches the delegate without any Looper run, so lastArgs can be read
        // straight away.
        board.sendNotification(new byte[]{7, 8});
        BluetoothGattCharacteristic changed = (BluetoothGattCharacteristic) lastArgs.get("onCharacteristicChanged")[0];
        assertEquals(controller.controllerSetting.BLE_UUID_NOTIFY, changed.getUuid());
        assertArrayEquals(new byte[]{7, 8}, changed.getValue());
    }

    @Test
    public void readRssiAndRequestMtuReachTheDelegate() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = new ReceiverBoard(app, BOARD_ADDRESS, controller.controllerSetting);
        // The RSSI given to advertise is also what the board's GATT link reports, so readRssi must
        // deliver -64.
        board.advertise(-64);
        controller.connect(board.getDevice());
        idle(0);

        assertTrue(controller.readRssi());
        assertArrayEquals(new Object[]{-64, BluetoothGatt.GATT_SUCCESS}, lastArgs.get("onReadRssi"));
        assertTrue(controller.requestMtu(185));
        assertArrayEquals(new Object[]{185}, lastArgs.get("onMtuChanged"));
        // Besides the callback, a granted MTU request updates the controller's supportedMTU field.
        assertEquals(185, controller.supportedMTU);
    }

    @Test
    public void closeConnectionAndTheBoardDroppingTheLink() {
        V7RCLiteController controller = newController();
        connectedBoard(controller);
        // The first close succeeds and clears the connected device; a second close has no link
        // left and returns false.
        assertTrue(controller.closeConnection());
        assertNull(controller.getConnectedDevice());
        assertFalse(controller.closeConnection());

        ReceiverBoard board = connectedBoard(controller);
        // A clean drop by the board gives one onDisconnected and leaves nothing for
        // closeConnection to close.
        board.dropLink(BluetoothGatt.GATT_SUCCESS);
        assertEquals(1, count("onDisconnected"));
        assertFalse(controller.closeConnection());
    }

    /* Refusals and error paths. */

    @Test
    public void outOfRangeValuesAreRefused() {
        V7RCLiteController controller = newController();
        // Channel values must lie from 0 to 4095; refused values leave the channel at its default
        // of 1500.
        assertFalse(controller.setChannel1(-1));
        assertFalse(controller.setChannel1(4096));
        assertFalse(controller.setFailSafeChannel1(4096));
        assertEquals(1500, controller.getChannel1());
        assertFalse(controller.setCommandPeriod(19));
        assertFalse(controller.setCommandPeriod(51));
        // A write type of 3 is refused and WRITE_TYPE_DEFAULT stays in place.
        assertFalse(controller.setCurrentWriteCharacteristicType(3));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, controller.getCurrentWriteCharacteristicType());
    }

    @Test
    public void sendCommandIsFalseBeforeAConnectionAndForNull() {
        V7RCLiteController controller = newController();
        // Before any connection sendCommand returns false.
        assertFalse(controller.sendCommand(new byte[]{1}));
        ReceiverBoard board = connectedBoard(controller);
        // Null is refused without a write: the board's last write is still the notify descriptor
        // value 0100.
        assertFalse(controller.sendCommand(null));
        assertEquals("0100", board.lastWrittenHex());
    }

    @Test
    public void aGattErrorReachesOnDisconnectedThenOnGattError() {
        V7RCLiteController controller = newController();
        ReceiverBoard board = connectedBoard(controller);
        // The connect callbacks are cleared so that only the callbacks caused by the drop are
        // compared.
        calls.clear();

        // 133 is not GATT_SUCCESS, so the drop is treated as a link error: onDisconnected comes
        // first, then onGattError with the same status, and the connected device is cleared.
        board.dropLink(133);
        assertEquals(Arrays.asList("onDisconnected", "onGattError"), calls);
        assertArrayEquals(new Object[]{133}, lastArgs.get("onGattError"));
        assertNull(controller.getConnectedDevice());
    }
}
