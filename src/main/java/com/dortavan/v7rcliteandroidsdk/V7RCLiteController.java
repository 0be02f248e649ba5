/*
 * Scans for, connects to and streams control frames to a BLE device that offers the service in
 * ControllerSetting.BLE_UUID_SERVICE. The constructor gets the adapter and registers an
 * adapter-state receiver. connect opens a GATT link whose events arrive in gattCallBack, and
 * service discovery there fills writeChannel and notifyChannel. startCommand then posts
 * V7RCLiteCommandRunnable on sendDataTimer, which turns the eight channel values and eight IO bits
 * into a 20-byte frame through Command and writes it every SEND_DATA_DELAY_TIME ms until
 * closeCommand. Events are reported to the BluetoothCallBack set by setCallBack, and the static
 * fields are shared by every instance.
 */
package com.dortavan.v7rcliteandroidsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public  class V7RCLiteController {

    /**
     * Log tag; error-level logs in the scan and service-discovery paths use it even when DEBUG is
     * off.
     */
    private static final String TAG = "V7IDEA";
    /**
     * Public and static, so turning it on enables the guarded logging of every instance at once.
     */
    public static boolean DEBUG = false;

    private Context context;

    private BluetoothGatt mGatt = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGattCharacteristic writeChannel = null;
    private BluetoothGattCharacteristic notifyChannel = null;
    /**
     * Device of the last connect call that got past the mGatt check; sendCommand, getDeviceState
     * and getConnectDevice require it to be non-null.
     */
    protected BluetoothDevice currentDevice = null;
    private Command command = null;
    /**
     * Starts at 20 and is replaced only by a successful onMtuChanged.
     */
    public int supportedMTU = 20;

    private BluetoothLeScanner bleScanner = null;
    private ScanSettings settings = null;
    public ControllerSetting controllerSetting = null;

    /**
     * Frame period in milliseconds, static and shared by all instances; setCommandPeriod keeps it
     * within 20 to 50.
     */
    private static int SEND_DATA_DELAY_TIME = 30;
    /**
     * Created on the constructing thread, so its runnables run on that thread's Looper. It carries
     * both the periodic command loop and the scan timeout in getDevicesList.
     */
    private Handler sendDataTimer = null;
    /**
     * Scan length in seconds for getDevicesList, static, so setScanTime on one instance changes it
     * for all.
     */
    private static int SCAN_TIME = 30 ;
    /**
     * Static, so the connection flag is shared by every controller instance. connect sets it once
     * a GATT handle exists, before the link is up, and gattCallBack sets it again on connect or
     * disconnect.
     */
    private static boolean isConnectedDevice = false;
    /**
     * Each channel defaults to 1500, sent as the three hex digits "5DC" in the frame.
     */
    private int channel1 = 1500;
    private int channel2 = 1500;
    private int channel3 = 1500;
    private int channel4 = 1500;
    private int channel5 = 1500;
    private int channel6 = 1500;
    private int channel7 = 1500;
    private int channel8 = 1500;

    /**
     * Values used only in the fail-safe frame, kept apart from the live channel values so the
     * periodic loop never sends them.
     */
    private int failSafeChannel1 = 1500;
    private int failSafeChannel2 = 1500;
    private int failSafeChannel3 = 1500;
    private int failSafeChannel4 = 1500;
    private int failSafeChannel5 = 1500;
    private int failSafeChannel6 = 1500;
    private int failSafeChannel7 = 1500;
    private int failSafeChannel8 = 1500;


    /**
     * Cleared before each write and set again in onCharacteristicWrite or after service discovery;
     * it is read only by the debug log in sendCommand.
     */
    private boolean isWriteAble = false;
    private BluetoothCallBack delegate = null;
    /**
     * Channel bounds are inclusive: 0 through 4095 is accepted, the most that three hex digits hold.
     */
    private int channelValueMinimun = 0;
    private int channelValueMaximun = 4095;

    /**
     * Same inclusive 0 to 4095 range as the live channels, so each fail-safe value also fits in
     * three hex digits.
     */
    private int failSafeValueMinimun = 0;
    private int failSafeValueMaximun = 4095;

    /**
     * Applied to writeChannel on every sendCommand, because onServicesDiscovered resets the
     * characteristic to WRITE_TYPE_DEFAULT.
     */
    private int currentWriteCharacteristicType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT ;

    /**
     * Volatile so the spin loop in getDevicesList sees the write made by the timeout runnable on
     * the handler's thread.
     */
    private static volatile boolean stopWhileFlag = true;

    /**
     * Each IO field holds only 0 or 1, because the setters write nothing else; parseIOCommand
     * packs them into two hex digits.
     */
    private int io1Command = 0;
    private int io2Command = 0;
    private int io3Command = 0;
    private int io4Command = 0;
    private int io5Command = 0;
    private int io6Command = 0;
    private int io7Command = 0;
    private int io8Command = 0;

    /**
     * Created on the first startCommand and reused after that, so removeCallbacks can find the
     * runnable already posted.
     */
    private V7RCLiteCommandRunnable commandRunnable = null;
    /**
     * Created lazily and reused so that stopScan stops the same callback object that scanDevice
     * started.
     */
    private ScanCallback thisScanCallBack = null;


    public V7RCLiteController(Context context , ControllerSetting controllerSetting ){
        this.context = context;

        if(controllerSetting==null){
            this.controllerSetting = new ControllerSetting();
        }else{
            this.controllerSetting = controllerSetting;

        }

        // Later code tolerates a null manager or adapter; scanning and connect(String) then return
        // early.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The no-argument Handler binds to the current thread's Looper, so the constructor must
        // run on a thread that has one.
        sendDataTimer = new Handler();
        command = new Command();
        if ( bluetoothManager != null){
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                // Turning the adapter on is asynchronous; the receiver below reports the change
                // later through delegate.enable.
                bluetoothAdapter.enable();
            }
        }

        // Unregistering first keeps the receiver from being registered twice. If it wasn't
        // registered, unregisterReceiver throws IllegalArgumentException and the catch registers
        // it instead.
        try{
            this.context.unregisterReceiver(receiverBluetoothAdapterStatus);
            this.context.registerReceiver(receiverBluetoothAdapterStatus, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }catch(IllegalArgumentException e){
            this.context.registerReceiver(receiverBluetoothAdapterStatus, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        }

    }
    public V7RCLiteController(Context context )
    {
        this(context , null);
    }

    /*  io1-io8 setter and getter  */
    public void setIO1(boolean OnOrOff){
        // The value reaches the device only in the next frame built by the command loop or
        // sendFailSafeCommand.
        if(OnOrOff){
            io1Command = 1;
        }else{
            io1Command = 0;
        }

    }
    public void setIO2(boolean OnOrOff){
        if(OnOrOff){
            io2Command = 1;
        }else{
            io2Command = 0;
        }
    }
    public void setIO3(boolean OnOrOff){
        if(OnOrOff){
            io3Command = 1;
        }else{
            io3Command = 0;
        }
    }
    public void setIO4(boolean OnOrOff){
        if(OnOrOff){
            io4Command = 1;
        }else{
            io4Command = 0;
        }
    }
    public void setIO5(boolean OnOrOff){
        if(OnOrOff){
            io5Command = 1;
        }else{
            io5Command = 0;
        }
    }
    public void setIO6(boolean OnOrOff){
        if(OnOrOff){
            io6Command = 1;
        }else{
            io6Command = 0;
        }
    }
    public void setIO7(boolean OnOrOff){
        if(OnOrOff){
            io7Command = 1;
        }else{
            io7Command = 0;
        }
    }
    private void setIO8(boolean OnOrOff){
        if(OnOrOff){
            io8Command = 1;
        }else{
            io8Command = 0;
        }
    }

    /**
     * Any nonzero value reads as on, though the setters store only 0 or 1.
     */
    public boolean getIO1Status(){
        return (io1Command==0) ? false : true ;
    }
    public boolean getIO2Status(){
        return (io2Command==0) ? false : true ;
    }
    public boolean getIO3Status(){
        return (io3Command==0) ? false : true ;
    }
    public boolean getIO4Status(){
        return (io4Command==0) ? false : true ;
    }
    public boolean getIO5Status(){
        return (io5Command==0) ? false : true ;
    }
    public boolean getIO6Status(){
        return (io6Command==0) ? false : true ;
    }
    public boolean getIO7Status(){
        return (io7Command==0) ? false : true ;
    }
    private boolean getIO8Status(){
        return (io8Command==0) ? false : true ;
    }

    /**
     * Packs IO1 to IO4 into the first hex digit, with IO1 as the top bit, and IO5 to IO8 into the
     * second. For example, IO1 and IO3 on with the rest off gives "1010" and "0000", so the result
     * is "A0".
     */
    private String parseIOCommand(){

        String command1 = io1Command + "" +io2Command + "" +io3Command + "" +io4Command ;
        String command2 = io5Command + "" +io6Command + "" +io7Command + "" +io8Command ;

        int value1 = bin2dec(command1) ;
        int value2 = bin2dec(command2) ;

        // Each 4-bit group is at most 15, so "%01X" always yields exactly one digit and the result
        // is always two characters.
        return String.format("%01X" , value1) + String.format("%01X" , value2 );
    }

    /**
     * Reads a string of '0' and '1' characters from the rightmost digit with rising powers of two.
     * For "1010": i=3 '0'×1, i=2 '1'×2, i=1 '0'×4, i=0 '1'×8, giving 10.
     */
    private int bin2dec(String num) {

        char[] characters = num.toCharArray();
        int sum = 0;
        for (int i = characters.length-1; i >=0 ; i--) {

            int value = Integer.valueOf(String.valueOf(characters[i]));
            int multi = (int) Math.pow(2,characters.length-1-i);
            sum += multi * value ;

        }

        return sum ;

    }

    /**
     * Accepts only the three platform write types and returns false for anything else, leaving the
     * previous type in place.
     */
    public boolean setCurrentWriteCharacteristicType(int type ){
        if(type!= BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT && type !=BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE && type !=BluetoothGattCharacteristic.WRITE_TYPE_SIGNED ){
            return false;
        }else{
            currentWriteCharacteristicType = type ;
            return true;
        }
    }
    public int getCurrentWriteCharacteristicType(){
        return currentWriteCharacteristicType ;
    }

    /**
     * Blocks the calling thread. It spins until the adapter is enabled, then spins again while the
     * scan runs for SCAN_TIME seconds. Returns null when BLE is unsupported, when the adapter is
     * absent or off, or when no scanner is available.
     */
    public ArrayList<BluetoothDevice> getDevicesList(){

        //wait for bluetooth adapter
        while(bluetoothAdapter != null && !bluetoothAdapter.isEnabled()){

        }

        if(isSupportBLE()){
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return null ;
            }else{
                BluetoothLeScanner bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                if(bleScanner!=null){
                    final ArrayList<BluetoothDevice> deviceArrayList = new ArrayList<>();
                    List<ScanFilter> filters = new ArrayList<>();
                    // Only advertisements with the controller's service UUID are kept; every
                    // result is appended, so a device seen several times appears several times in
                    // the list.
                    ScanFilter filterItem = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(controllerSetting.BLE_UUID_SERVICE)).build();
                    filters.add(filterItem);
                    ScanCallback listCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);
                            deviceArrayList.add(result.getDevice());
                        }
                    };
                    bleScanner.startScan(filters, settings, listCallback);

                    stopWhileFlag = true ;
                    // Seconds become milliseconds; the default of 30 gives 30000.
                    long delayTime = SCAN_TIME * 1000 ;
                    sendDataTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopWhileFlag = false ;
                        }
                    },delayTime);

                    // The loop ends only after the runnable posted above runs on sendDataTimer's
                    // Looper thread and clears the flag.
                    while (stopWhileFlag){

                    }
                    bleScanner.stopScan(listCallback);

                    return deviceArrayList ;

                }else{
                    return null ;
                }
            }
        }else{
            if(delegate!=null){
                delegate.notSupport();
            }
            return  null ;
        }


    }

    public void setCallBack(BluetoothCallBack delegate){
        this.delegate = delegate ;
    }

    /**
     * Asks the manager for the live GATT state of currentDevice; without a device or manager it
     * reports STATE_DISCONNECTED.
     */
    public int getDeviceState(){
        if(currentDevice!=null && bluetoothManager!=null){
            return bluetoothManager.getConnectionState(currentDevice,BluetoothProfile.GATT);
        }else{
            return BluetoothProfile.STATE_DISCONNECTED ;
        }

    }

    /**
     * 檢查目前的寫入通道是否為ControllerSetting.BLE_UUID_WRITE所設定的通道。
     * @return true 為 使用，false為否
     */
    public boolean checkWriteDataChannelIsReady(){
        // Both sides use UUID.toString, which gives the same lowercase canonical form, so
        // comparing strings matches comparing the UUIDs.
        if(writeChannel!=null){
            String strCurrentUUID = writeChannel.getUuid().toString() ;
            String strDefaultUUID =controllerSetting.BLE_UUID_WRITE.toString();
            return  (strCurrentUUID.contentEquals(strDefaultUUID)) ;
        }else{
            return false;
        }
    }

    /**
     * can custom ScanFilters, ScanSettings ,ScanCallBack for scan ble device
     * @param filters a list custom ScanFilters object
     * @param scanSettings custom ScanSetting
     * @param scanCallback custom ScanCallback
     */
    public void scanDevice( List<ScanFilter> filters , ScanSettings scanSettings , ScanCallback scanCallback){

        // The caller owns scanCallback; stopScan below stops only thisScanCallBack, so a scan
        // started here must be stopped by the caller with the same callback.
        if(isSupportBLE()){
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return ;
            }else{
                if(bleScanner==null){
                    bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                bleScanner.startScan(filters, scanSettings, scanCallback);
            }
        }else{
            if(delegate!=null){
                delegate.notSupport();
            }
        }

    }

    /**
     * Starts an open-ended low-latency scan filtered on the service UUID. It caches the scanner,
     * settings and callback across calls, reports matches through delegate.onScanResult and runs
     * until stopScan.
     */
    public void scanDevice(){
        if(isSupportBLE()){
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                return ;
            }else {
                if(bleScanner==null){
                    bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if(settings==null){
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                }
                if(bleScanner!=null){
                    List<ScanFilter> filters = new ArrayList<>();
                    ScanFilter filterItem = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(controllerSetting.BLE_UUID_SERVICE)).build();
                    filters.add(filterItem);

                    if(thisScanCallBack==null){
                        thisScanCallBack = getScanCallBack();
                    }
                    bleScanner.startScan(filters, settings, thisScanCallBack);

                }
            }
        }else{
            if(delegate!=null){
                delegate.notSupport();
            }
        }

    }

    /**
     * Rejects zero and negative values. Because SCAN_TIME is static, a change affects every
     * instance's next getDevicesList.
     */
    public boolean setScanTime( int scanTime ){
        if(scanTime>0){
            SCAN_TIME = scanTime ;
            return true ;
        }else{
            return false ;
        }
    }

    /**
     * The callback is created here if needed so that stopScan always gets a non-null argument even
     * when no scan has started.
     */
    public void stopScan(){
        if(bleScanner!=null){
            if(thisScanCallBack==null){
                thisScanCallBack = getScanCallBack();
            }
            bleScanner.stopScan(thisScanCallBack);
        }
    }

    /**
     * Builds the callback used by scanDevice(). It checks each advertised service UUID against
     * BLE_UUID_SERVICE and calls delegate.onScanResult once for each matching UUID entry, passing
     * the raw advertisement bytes. Batch results and failures are only logged or ignored.
     */
    private ScanCallback getScanCallBack(){
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice btDevice = result.getDevice();
                if (btDevice != null) {
                    ScanRecord scanRecord = result.getScanRecord();
                    if(scanRecord!=null){
                        List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                        if(uuids!=null){
                            for (int i = 0; i < uuids.size(); i++) {
                                ParcelUuid pUUID = uuids.get(i);

                                if(pUUID!=null){
                                    String uuidString = pUUID.toString();
                                    Log.e(TAG, "uuidString: " + uuidString);
                                    if(uuidString.contentEquals(controllerSetting.BLE_UUID_SERVICE.toString())){
                                        if(delegate!=null){
                                            delegate.onScanResult(result.getDevice(), result.getRssi(), scanRecord.getBytes());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onBatchScanResults(List<ScanResult> results) {

            }
            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "scan error errorCode is: " + errorCode);
            }
        };
    }


    /**
     * The four-argument connectGatt with a transport parameter is public only from API 23. Below
     * that it is found by reflection, and any reflection failure is printed and turned into a null
     * return.
     */
    private BluetoothGatt connectGatt(Context context , BluetoothDevice targetDevice , int transport  ){
        try {

            Method connectGattMethod = targetDevice.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class , int.class);
            return (BluetoothGatt) connectGattMethod.invoke(targetDevice, context, false, gattCallBack , transport );
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null ;

    }

    /**
     * Uses LE transport, unlike connect(String), which uses TRANSPORT_AUTO.
     */
    public boolean connect(BluetoothDevice targetDevice){
        return this.connect(targetDevice , BluetoothDevice.TRANSPORT_LE );
    }

    /**
     * True means a GATT handle was obtained, not that the link is up; onConnected reports that. If
     * mGatt already exists, targetDevice is ignored and the current flag is returned, so
     * closeConnection must come before connecting to another device.
     */
    public boolean connect(BluetoothDevice targetDevice , int transport ){

        if(isSupportBLE()){
            if(mGatt==null){
                currentDevice = targetDevice ;
                if(currentDevice!=null){

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        mGatt = connectGatt(context, currentDevice, transport );
                    }else{
                        mGatt = currentDevice.connectGatt(context, false, gattCallBack , transport );
                    }

                    if(mGatt==null){
                        if(DEBUG){
                            Log.e(TAG, "try to connect device, get error: " + "Can't get mGatt;"  );
                        }

                        isConnectedDevice = false ;
                    }else{
                        if(DEBUG){
                            Log.e(TAG, "start connect device. device:" + currentDevice.getName()  );
                        }
                        isConnectedDevice = true ;
                    }
                    return isConnectedDevice;
                }else{

                    return false ;
                }

            }else{
                return isConnectedDevice;
            }
        }else{
            if(delegate!=null){
                delegate.notSupport();
            }
            return false ;
        }

    }

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address, and that exception
     * reaches the caller.
     */
    public boolean connect(String deviceMacAddress  ){
        if(bluetoothAdapter!=null){
            BluetoothDevice targetDevice = bluetoothAdapter.getRemoteDevice(deviceMacAddress);
            return  this.connect(targetDevice, BluetoothDevice.TRANSPORT_AUTO);
        }else {
            return false ;
        }

    }

    /**
     * Returns the device of the open GATT handle whether or not the link is currently up.
     */
    public BluetoothDevice getConnectedDevice(){
        if(mGatt!=null){
            return mGatt.getDevice();
        }else{
            return null ;
        }
    }


    /**
     * Returns currentDevice only if the manager lists it among connected GATT devices; otherwise
     * it returns null.
     */
    public BluetoothDevice getConnectDevice(){

        if( bluetoothManager!=null && currentDevice!=null ){
            List<BluetoothDevice> connectedDevicesArray = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            if(!connectedDevicesArray.isEmpty()){

                for (int i = 0 ; i< connectedDevicesArray.size() ; i++){
                    BluetoothDevice device = connectedDevicesArray.get(i);

                    if(device!=null && device.equals(currentDevice)){
                        return device;
                    }
                }

            }
        }
        return null;

    }

    /**
     * Disconnects, closes and drops the handle so that a later connect can open a fresh one. It
     * returns false when there was nothing to close.
     */
    public boolean closeConnection(){
        if(mGatt!=null){
            mGatt.disconnect();
            mGatt.close();
            mGatt = null ;
            isConnectedDevice = false ;
            return true;
        }else{
            return false ;
        }

    }

    /*            channel setter and getter      */

    public boolean setCommandPeriod( int millisecond ) {
        // The bounds are inclusive. The new period is read when the command loop next reschedules,
        // so it takes effect after the frame in flight.
        if( millisecond >= 20 && millisecond <= 50 ){
            SEND_DATA_DELAY_TIME = millisecond ;
            return true ;
        }else{
            return false ;
        }

    }


    /**
     * Out-of-range input, such as 4096 or -1, returns false and leaves the channel unchanged;
     * every setChannel method uses the same rule.
     */
    public boolean setChannel1(int channel1Value) {
        if ( channel1Value >= channelValueMinimun && channel1Value <= channelValueMaximun ){
            channel1 = channel1Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setChannel2(int channel2Value) {
        if ( channel2Value >= channelValueMinimun && channel2Value <= channelValueMaximun ){
            channel2 = channel2Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setChannel3(int channel3Value) {
        if ( channel3Value >= channelValueMinimun && channel3Value <= channelValueMaximun ){
            channel3 = channel3Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setChannel4(int channel4Value){

        if ( channel4Value >= channelValueMinimun && channel4Value <= channelValueMaximun ){
            channel4 = channel4Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setChannel5(int channel5Value)
    {
        if ( channel5Value >= channelValueMinimun && channel5Value <= channelValueMaximun ){
            channel5 = channel5Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setChannel6(int channel6Value)
    {
        if ( channel6Value >= channelValueMinimun && channel6Value <= channelValueMaximun ){
            channel6 = channel6Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setChannel7(int channel7Value) {

        if ( channel7Value >= channelValueMinimun && channel7Value <= channelValueMaximun ){
            channel7 = channel7Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setChannel8(int channel8Value){
        if ( channel8Value >= channelValueMinimun && channel8Value <= channelValueMaximun ){
            channel8 = channel8Value;
            return true ;
        }else{
            return false ;
        }
    }

    /**
     * The getters return the last accepted value, which is what the next frame carries.
     */
    public int getChannel1() {
        return channel1;
    }

    public int getChannel2() {
        return channel2;
    }

    public int getChannel3() {
        return channel3;
    }

    public int getChannel4() {
        return channel4;
    }

    public int getChannel5() {
        return channel5;
    }

    public int getChannel6() {
        return channel6;
    }

    public int getChannel7() {
        return channel7;
    }

    public int getChannel8() {
        return channel8;
    }

    /**
     * If a loop is already running, its pending post is removed before the new post, so only one
     * chain of frames exists. The first frame is sent on the next pass of the Looper, not after a
     * delay.
     */
    public boolean startCommand(){
        if(commandRunnable ==null){
            commandRunnable = new V7RCLiteCommandRunnable();
        }

        if(commandRunnable.isStartSendCommand){
            sendDataTimer.removeCallbacks(commandRunnable);
        }

        commandRunnable.isStartSendCommand = true;
        sendDataTimer.post(commandRunnable);

        if(DEBUG){
            Log.d(TAG, "繼續發送: " + commandRunnable.isStartSendCommand);
        }

        return  true ;
    }
    /**
     * Clearing the flag also stops a run that is already executing from rescheduling itself;
     * removeCallbacks drops the post that is waiting.
     */
    public boolean closeCommand(){
        if(commandRunnable !=null){
            commandRunnable.isStartSendCommand = false;
            sendDataTimer.removeCallbacks(commandRunnable);
            if(DEBUG){
                Log.d(TAG, "停止發送: " + commandRunnable.isStartSendCommand);
            }
        }

        return true ;
    }

    /**
     *  發送一次 fail safe 指令
     * @return 寫入是否成功
     */
    public boolean sendFailSafeCommand(){
        // Uses the current IO bits with the fail-safe values and sends one frame; it neither
        // starts nor stops the periodic loop.
        String ioCommand = parseIOCommand() ;

        byte[] sendData = command.remoteDeviceFailSafeCommand(ioCommand ,failSafeChannel1,failSafeChannel2,failSafeChannel3,failSafeChannel4,failSafeChannel5,failSafeChannel6,failSafeChannel7,failSafeChannel8);
        return  sendCommand(sendData) ;
    }


    /**
     * Each run builds a frame from the current fields, so setter calls between ticks are picked up
     * on the next tick.
     */
    private  class V7RCLiteCommandRunnable implements Runnable{

        public boolean isStartSendCommand = false ;
        @Override
        public void run() {
            String ioCommand = parseIOCommand() ;
            byte[] sendData = command.remoteDeviceCommand(ioCommand , channel1, channel2, channel3, channel4, channel5, channel6, channel7, channel8);
            // A failed write doesn't end the loop; only isStartSendCommand decides whether the
            // next tick is posted.
            boolean isSendSuccess = sendCommand(sendData);
            if(DEBUG){
                Log.d(TAG, "isSendSuccess: " + isSendSuccess);
            }
            if (!isStartSendCommand){
                sendDataTimer.removeCallbacks(this);
                if(DEBUG){
                    Log.d(TAG, "停止發送");
                }


            }else{
                // Reposts itself, so frames keep going every SEND_DATA_DELAY_TIME ms until
                // closeCommand clears the flag.
                sendDataTimer.postDelayed(this , SEND_DATA_DELAY_TIME);
                if(DEBUG){
                    Log.d(TAG, "繼續發送");
                }
            }
        }
    }


    /**
     * Writes only when a write characteristic, device, connection flag and GATT handle all exist.
     * writeChannel is set only after service discovery, so writes fail until then even after
     * onConnected. A true result means the stack accepted the write, not that the device received
     * it.
     */
    public boolean sendCommand(byte[] sendData){

        if(writeChannel!=null && currentDevice!=null && isConnectedDevice  && mGatt!=null){

            if (sendData==null){
                return  false;
            }else{

                isWriteAble = false ;
                writeChannel.setWriteType(currentWriteCharacteristicType);

                writeChannel.setValue(sendData);

                boolean isWriteCharacteristicSuccess = mGatt.writeCharacteristic(writeChannel);
                if(DEBUG){
                    Log.e(TAG, "isWriteCharacteristicSuccess: " + isWriteCharacteristicSuccess );
                }
                return isWriteCharacteristicSuccess ;
            }

        }else{
            if(DEBUG){
                Log.e(TAG, "writeChannel is not null? " + (writeChannel!=null) );
                Log.e(TAG, "currentDevice is not null? " + (currentDevice!=null) );
                Log.e(TAG, "isConnectedDevice is: " + isConnectedDevice );
                Log.e(TAG, "mGatt is not null? " + (mGatt!=null) );
                Log.e(TAG, "isWriteAble is: " + isWriteAble );
            }

            return false ;
        }

    }

    /**
     * Fail-safe bounds are inclusive, 0 through 4095. The values are sent only by
     * sendFailSafeCommand.
     */
    public boolean setFailSafeChannel1(int channel1Value) {
        if ( channel1Value >= failSafeValueMinimun && channel1Value <= failSafeValueMaximun ){
            failSafeChannel1 = channel1Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setFailSafeChannel2(int channel2Value) {
        if ( channel2Value >= failSafeValueMinimun && channel2Value <= failSafeValueMaximun ){
            failSafeChannel2 = channel2Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setFailSafeChannel3(int channel3Value) {
        if ( channel3Value >= failSafeValueMinimun && channel3Value <= failSafeValueMaximun ){
            failSafeChannel3 = channel3Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setFailSafeChannel4(int channel4Value){

        if ( channel4Value >= failSafeValueMinimun && channel4Value <= failSafeValueMaximun ){
            failSafeChannel4 = channel4Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setFailSafeChannel5(int channel5Value)
    {
        if ( channel5Value >= failSafeValueMinimun && channel5Value <= failSafeValueMaximun ){
            failSafeChannel5 = channel5Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setFailSafeChannel6(int channel6Value)
    {
        if ( channel6Value >= failSafeValueMinimun && channel6Value <= failSafeValueMaximun ){
            failSafeChannel6 = channel6Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setFailSafeChannel7(int channel7Value) {

        if ( channel7Value >= failSafeValueMinimun && channel7Value <= failSafeValueMaximun ){
            failSafeChannel7 = channel7Value;
            return true ;
        }else{
            return false ;
        }
    }

    public boolean setFailSafeChannel8(int channel8Value){
        if ( channel8Value >= failSafeValueMinimun && channel8Value <= failSafeValueMaximun ){
            failSafeChannel8 = channel8Value;
            return true ;
        }else{
            return false ;
        }
    }

    public int getFailSafeChannel1() {
        return failSafeChannel1;
    }

    public int getFailSafeChannel2() {
        return failSafeChannel2;
    }

    public int getFailSafeChannel3() {
        return failSafeChannel3;
    }

    public int getFailSafeChannel4() {
        return failSafeChannel4;
    }

    public int getFailSafeChannel5() {
        return failSafeChannel5;
    }

    public int getFailSafeChannel6() {
        return failSafeChannel6;
    }

    public int getFailSafeChannel7() {
        return failSafeChannel7;
    }

    public int getFailSafeChannel8() {
        return failSafeChannel8;
    }


    /**
     * 檢查Device是否支援BLE
     * @return TRUE支援 , 反之則無
     */
    private boolean isSupportBLE(){
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean readRssi(){
        boolean sendResponse = false;
        if(mGatt!=null){
            sendResponse =  mGatt.readRemoteRssi();
        }
        return  sendResponse;
    }

    public boolean requestMtu(int size){
        boolean sendResponse = false;
        if(mGatt!=null){
            sendResponse =  mGatt.requestMtu(size);
        }
        return  sendResponse;
    }



    /**
     * Builds frames as hex strings and converts them to bytes; it also holds hex helpers for bytes
     * in either direction.
     */
    private class Command{
        public byte[] remoteDeviceCommand(String ioCommand , int channel1 , int channel2 , int channel3 , int channel4 , int channel5 , int channel6 , int channel7 , int channel8 ){

            if(DEBUG){
                Log.e(TAG, "command channelValue: " + "channel1" + channel1 + "\nchannel2: " + channel2 +"\nchannel3: " + channel3+"\nchannel4: " + channel4 +"\nchannel5: " + channel5+"\nchannel6: " + channel6+"\nchannel7: " + channel7+"\nchannel8: " + channel8);
            }
            // The frame has 40 hex digits, or 20 bytes: the header "0f", two IO digits, "ffff",
            // eight channels of three digits each, and eight zeros. Values above 4095 would widen
            // a field and shift the ones after it, which the setter range rules out.
            String potocal ="0f"+ ioCommand + "ffff" + String.format("%03X", channel1) + String.format("%03X", channel2)  + String.format("%03X", channel3)  +String.format("%03X", channel4)+String.format("%03X", channel5)+ String.format("%03X", channel6) + String.format("%03X", channel7)   + String.format("%03X", channel8) +"00000000";
            // BigInteger drops leading zero bytes and adds a sign byte when the top bit is set.
            // Here the first byte 0x0f is nonzero with its top bit clear, so exactly 20 bytes come
            // out.
            return fromHexString(potocal);
        }

        public byte[] remoteDeviceFailSafeCommand(String ioCommand , int channel1 , int channel2 , int channel3 , int channel4 , int channel5 , int channel6 , int channel7 , int channel8 ){
            // Same layout as the live frame except for the "df" header.
            String potocal ="df" + ioCommand + "ffff" +  String.format("%03X", channel1) + String.format("%03X", channel2)  + String.format("%03X", channel3)  +String.format("%03X", channel4)+String.format("%03X", channel5)+ String.format("%03X", channel6) + String.format("%03X", channel7 )  + String.format("%03X", channel8) +"00000000";

            if(DEBUG){
                Log.e(TAG, "failSafe channelValue: " + "channel1" + channel1 + "\nchannel2: " + channel2 +"\nchannel3: " + channel3+"\nchannel4: " + channel4 +"\nchannel5: " + channel5+"\nchannel6: " + channel6+"\nchannel7: " + channel7+"\nchannel8: " + channel8);
            }
            // hexToBytes converts digit pairs directly. BigInteger would prepend a zero sign byte
            // because 0xdf has its top bit set, which would make 21 bytes.
            return hexToBytes(potocal);
        }

        public byte[] fromHexString(String in) {
            return new BigInteger(in,16).toByteArray();
        }

        /**
         * toHexChar yields lowercase letters, so each pair is uppercased here, giving a result
         * such as "0F" rather than "0f".
         */
        public String bytesToHex(byte[] data){
            StringBuffer buf = new StringBuffer();
            for (int i=0; i < data.length; i++){
                buf.append(byteToHex(data[i]).toUpperCase());
            }
            return(buf.toString());
        }
        /**
         * The byte is sign-extended to an int, and the masks keep only the wanted nibble. For the
         * byte 0xDF (-33), >>>4 then & 0x0F gives 0xD, and & 0x0F gives 0xF.
         */
        public String byteToHex(byte data){
            StringBuffer buf = new StringBuffer();
            buf.append(toHexChar((data >>> 4) & 0x0F));
            buf.append(toHexChar(data & 0x0F));
            return buf.toString();
        }
        /**
         * Expects 0 to 15; 10 to 15 map to 'a' to 'f'.
         */
        public char toHexChar(int i){
            if ((0 <= i) && (i <= 9)){
                return (char)('0' + i);
            }else{
                return (char)('a' + (i-10));
            }
        }
        public byte[] hexToBytes(String hex){
            return hexToBytes(hex.toCharArray());
        }

        /**
         * Reads two characters per byte, so an odd trailing character is dropped.
         */
        public byte[] hexToBytes(char[] hex){
            int length = hex.length / 2;
            byte[] raw = new byte[length];
            for (int i = 0; i < length; i++){
                int high = Character.digit(hex[i * 2], 16);
                int low = Character.digit(hex[i * 2 + 1], 16);
                int value = (high << 4) | low;
                // Folds 128 to 255 into the signed byte range; "df" is 223, which becomes -33,
                // stored as 0xDF.
                if (value > 127)
                    value -= 256;
                raw[i] = (byte) value;
            }
            return raw;
        }

    }

    /*                Gatt Callback                 */
    private final BluetoothGattCallback gattCallBack = new BluetoothGattCallback() {
        // Runs on a Binder thread, not on sendDataTimer's thread. It sets isConnectedDevice and
        // mGatt, which sendCommand reads from the Looper thread.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i("onConnectionStateChange", "Status: " + status);
            Log.i("onConnectionStateChange", "newState: " + newState);

            if( status == BluetoothGatt.GATT_SUCCESS){

                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        if(DEBUG){
                            Log.i(TAG, "STATE_CONNECTED");
                        }
                        // This uses the field mGatt rather than the gatt argument, so it relies on
                        // connect having stored the handle before the callback arrives.
                        mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        // Discovery finishes in onServicesDiscovered, which fills writeChannel;
                        // onConnected below fires before that, so sends can still fail at that
                        // point.
                        gatt.discoverServices();
                        isConnectedDevice = true ;

                        if(delegate!=null){
                            delegate.onConnected();
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if(DEBUG){
                            Log.e(TAG, "STATE_DISCONNECTED");
                        }

                        // Both the callback's gatt and the field are closed. The field is then
                        // cleared so that connect can open a new link.
                        gatt.close();

                        if(mGatt != null) {
                            mGatt.close();
                            mGatt = null;
                        }

                        isConnectedDevice = false ;
                        if(delegate!=null){
                            delegate.onDisconnected();
                        }

                        break;
                    default:
                        if(DEBUG){
                            Log.e(TAG, "STATE_OTHER: Status =" + status );
                        }
                        break;
                }

            }else{

                // On a failed status the link is torn down first. The method then re-enters itself
                // as a successful disconnect, so the delegate gets onDisconnected before
                // onGattError.
                closeConnection();
                gatt.close();
                // handle the error as a disconnect
                this.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS , BluetoothProfile.STATE_DISCONNECTED);
                if(delegate!=null){
                    delegate.onGattError(status);
                }
            }

        }

        // Lacks @Override but matches the superclass signature, so it still receives the result of
        // readRssi.
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (delegate != null) {
                delegate.onReadRssi(rssi, status);
            }
        }

        // supportedMTU changes only when the MTU request in requestMtu succeeds.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            if(status ==  BluetoothGatt.GATT_SUCCESS){
                supportedMTU = mtu;
                if (delegate != null) {
                    delegate.onMtuChanged(supportedMTU);
                }
            }

        }

        // The status argument isn't checked. delegate.onDiscoverCharacteristics fires even when
        // the service is missing, so callers should check checkWriteDataChannelIsReady.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            BluetoothGattService targetService = gatt.getService(controllerSetting.BLE_UUID_SERVICE);

            if(targetService!=null){
                if(DEBUG){
                    Log.d(TAG, "get target Services");
                    Log.d(TAG, "serives UUID:" + targetService.getUuid().toString());
                    Log.d(TAG, "serives Characteristics size:" + targetService.getCharacteristics().size());
                }


                writeChannel = targetService.getCharacteristic(controllerSetting.BLE_UUID_WRITE);
                notifyChannel = targetService.getCharacteristic(controllerSetting.BLE_UUID_NOTIFY);

                if(notifyChannel==null){
                    Log.e(TAG, "NO Notify Characteristic");
                }else{
                    // Enabling notification locally isn't enough on its own; the device's Client
                    // Characteristic Configuration descriptor, standard UUID 0x2902, must also be
                    // written with the enable value.
                    mGatt.setCharacteristicNotification(notifyChannel, true);
                    BluetoothGattDescriptor descriptor = notifyChannel.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean isWriteDescriptorSuccess = mGatt.writeDescriptor(descriptor);
                    Log.e(TAG, "isWriteDescriptorSuccess: " + isWriteDescriptorSuccess);
                }

                if(writeChannel==null){
                    Log.e(TAG, "NO WRITE Characteristic");
                }else{
                    // sendCommand replaces this type with currentWriteCharacteristicType on every
                    // write.
                    writeChannel.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    isWriteAble = true ;
                    if(DEBUG){
                        Log.e(TAG, "mWriteCharacteristic:" +writeChannel.getUuid().toString() +" Properties:" + writeChannel.getProperties());
                    }

                }

            }else{
                if(DEBUG){
                    Log.i("V7RC-BLE", "Can't find BLE service.");
                }

            }

            // Reached on both branches, so the delegate hears about discovery whether or not the
            // characteristics were found.
            if(delegate!=null){
                delegate.onDiscoverCharacteristics();
            }

        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        // Delivered for notifyChannel once the descriptor write above takes effect; the
        // characteristic is passed through unchanged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if(delegate!=null){
                delegate.onCharacteristicChanged(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Marks the previous write as finished whatever its status; the status is passed only
            // to the delegate.
            isWriteAble = true ;
            if(DEBUG){
                Log.d(TAG, "onCharacteristicWrite isWriteAble: " + isWriteAble);
            }
            if(delegate!=null){
                delegate.onCharacteristicWrite(characteristic , status);
            }

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }
    };


    /*                  ble adapter status about change                 */
    private BroadcastReceiver receiverBluetoothAdapterStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The adapter's current state is read instead of the intent extra. Intermediate states
            // such as turning on or turning off produce no callback.
            if(action.contentEquals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                if(bluetoothAdapter!=null){
                    if(bluetoothAdapter.getState()==BluetoothAdapter.STATE_ON){
                        if(DEBUG){
                            Log.e(TAG, "bluetooth is opened !!");
                        }
                        if(delegate!=null){
                            delegate.enable();
                        }
                    }else if(bluetoothAdapter.getState()==BluetoothAdapter.STATE_OFF){
                        if(DEBUG){
                            Log.e(TAG, "bluetooth is closed !!");
                        }
                        if(delegate!=null){
                            delegate.disable();
                        }
                    }
                }

            }
        }
    };

    /*          something about parent activity delegate            */
    /* 因為java的介面預設為public */
    public interface BluetoothCallBack{
        /**用於監控當設備已連接時的動作
         *
         */
        public void onConnected();
        /**
         * Called after a disconnect state and, on a GATT error, just before onGattError.
         */
        public void onDisconnected();
        public void onDiscoverCharacteristics();
        public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
        public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic , int status);

        /**
         * scanRecord is the raw advertisement payload; it is called only from scanDevice() results
         * that advertise the controller's service UUID.
         */
        public void onScanResult(BluetoothDevice device , int rssi ,  byte[] scanRecord);

        /**
         * enable and disable come from the adapter-state receiver when the adapter reaches
         * STATE_ON or STATE_OFF.
         */
        public void enable();
        public void disable();

        /**
         * 裝置不支援BLE時的回调
         * */
        public void notSupport();

        /**
         * 連接 出現 gatt error
         * @param status gatt 錯誤碼
         */
        public void onGattError(int status);

        /**
         * 读取Rssi的回调
         * @param rssi rssi值
         * @param status 读取状态
         */
        public void onReadRssi(int rssi , int status);



        /**
         * mtu變更時呼叫
         * @param mtu
         */
        public void onMtuChanged(int mtu );

    }

}
