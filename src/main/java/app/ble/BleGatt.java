/*
 * Runs an Android BLE central: it scans, connects, discovers services and moves byte streams over
 * one GATT characteristic with blocking calls. Calls go in order: initialize, then scanLeDevice or
 * connect, then discoverServices, whose success path picks the write characteristic and turns on
 * notifications and indications. The framework calls gattCallback, and the blocking writeData and
 * readData loops see its results only through the shared fields writeDone, writeStatus, readDone,
 * readData and connectionState, which they poll every 5 ms. writeCommand splits an outgoing
 * command into MTU-sized packets, and readCommand builds requested lengths from successive reads,
 * keeping surplus bytes in cmdBuffer for the next call. Scan results are parsed from raw
 * advertisement bytes into BLEDevice objects and passed to the scan listener.
 */
package app.ble;

import GeneralFunction.SemaphoreLock;
import app.Logger;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BleGatt{
    private final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Payload bytes per packet in writeCommand. It is static, so an MTU change seen by any
     * instance applies to all of them. onMtuChanged sets it to the negotiated MTU minus 3, e.g.
     * MTU 185 gives 182.
     */
    private static int mtuSize = 21;

    /**
     * Descriptor UUID looked up on indicating characteristics in logServiceTree; the descriptor
     * found there is written with ENABLE_INDICATION_VALUE.
     */
    private final static UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt = null;
    private Context context;
    private ScanCallback scanListener;
    private ConnectCallback connectListener;
    private DisconnectCallback disconnectListener;
    private MtuCallback mtuListener;
    private ServiceCallback servicesListener;
    private CharacteristicCallback characteristicListener;

    /**
     * Count of leftover bytes in cmdBuffer that readCommand has not yet handed out, starting at
     * index bufferOffset; both go back to 0 once the leftovers are used up.
     */
    private int bufferRemaining = 0;
    private int bufferOffset    = 0;
    /**
     * Address of the device the current bluetoothGatt was opened for; connect reuses the open GATT
     * only when this same address is passed again.
     */
    private String deviceAddress = "";
    /**
     * Characteristic used for both writeData and readData. initialize gives it a placeholder so
     * setValue works, and logServiceTree replaces it with the discovered characteristic whose UUID
     * matches the fixed string there.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Moves through DISCONNECTED, CONNECTING, CONNECTED and DISCOVERED; the blocking loops end
     * with an IOException as soon as they read STATE_DISCONNECTED.
     */
    private int connectionState = STATE_DISCONNECTED;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCOVERED = 3;

    /**
     * Limit in milliseconds for each writeData and readData wait; 0 means waiting with no time
     * limit.
     */
    public int timeout = 0;
    /**
     * Set true by onCharacteristicWrite on success and cleared by writeData before each write;
     * writeData polls it.
     */
    public boolean writeDone = false;
    /**
     * Set true by onCharacteristicRead, or by readCharacteristic when the request is refused;
     * readData polls it.
     */
    public boolean readDone = false;
    public boolean dataPending = false;
    /**
     * Bytes from the last read beyond what readCommand needed. They keep the same indexes they had
     * in the read response, so valid bytes start at bufferOffset.
     */
    private byte[] cmdBuffer = null;
    /**
     * Value of the last characteristic read, or null when the read request was refused; readData
     * throws on null.
     */
    public byte[] readData = null;
    public byte[] pendingData = null;
    public String lastMessage = "";
    /**
     * Stays 0 and is used as both properties and permissions of the placeholder characteristic in
     * initialize.
     */
    private int permissions = 0;

    private DeviceInfoList scanResults = null;
    /**
     * Held while onScanResult fills a BLEDevice from a scan result.
     */
    private final SemaphoreLock scanGuard = new SemaphoreLock();

    private int retryCount = 5;

    /**
     * Lowercase UUID string of the characteristic whose descriptor gets ENABLE_INDICATION_VALUE
     * during discovery. The default matches no UUID, so nothing is written until setTargetCharUuid
     * is called before discovery.
     */
    private String targetCharUuid = "Default";

    /**
     * Stays GATT_SUCCESS while the current write is fine. onCharacteristicWrite sets it to the
     * failure status, and writeCharacteristic sets it to GATT_FAILURE when the request cannot be
     * issued; either makes writeData throw.
     */
    private int writeStatus = -1;
    private int lastStatus  = -1;

    public BleGatt(Context contextPointer) {
        context = contextPointer;
    }

    static void log(String message, int level){
        Logger.log("BluetoothLeClass", message, level);
    }

    public void setScanListener(ScanCallback callback) {
        scanListener = callback;
    }

    public void setConnectListener(ConnectCallback callback) {
        connectListener = callback;
    }

    public void setDisconnectListener(DisconnectCallback callback) {
        disconnectListener = callback;
    }

    public void setMtuListener(MtuCallback callback){
        mtuListener = callback;
    }

    public void setServicesListener(ServiceCallback callback) {
        servicesListener = callback;
    }

    public void setCharacteristicListener(CharacteristicCallback callback) {
        characteristicListener = callback;
    }

    public void setTargetCharUuid(String uuid) {
        targetCharUuid = uuid;
    }

    /**
     * Listener interfaces for the owner; ScanCallback is called from scanCallback and the rest
     * from gattCallback.
     */
    public interface ScanCallback {
        void onDeviceFound(BLEDevice device);
    }

    public interface ConnectCallback {
        void onConnected(BluetoothGatt gatt);
    }

    public interface DisconnectCallback {
        void onDisconnected(BluetoothGatt gatt);
    }

    public interface MtuCallback {
        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }

    public interface ServiceCallback {
        void onServicesDiscovered(BluetoothGatt gatt);
    }

    public interface CharacteristicCallback {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    /**
     * Only starts discovery, whose result arrives in gattCallback.onServicesDiscovered. Returns
     * false when no GATT is open or the stack refuses the request.
     */
    public boolean discoverServices() {
        boolean success = false;

        if (bluetoothGatt == null) {
            log("Error mBluetoothGatt is null", 0);
        }
        else {
            success = bluetoothGatt.discoverServices();
            log("Do service discovery " + success, 1);
        }

        return success;
    }

    /**
     * Framework callbacks for the open GATT. The connect, disconnect, services and characteristic
     * listeners are called with no null check, so they must be set before connect; only the MTU
     * listener may be left unset.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                log("Connected to GATT server.", 1);
                connectionState = STATE_CONNECTED;
                bluetoothGatt = gatt;
                connectListener.onConnected(gatt);
            } else if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                log("Disconnected from GATT server.", 1);
                connectionState = STATE_DISCONNECTED;
                // The listener runs before close, so it gets the gatt object before bluetoothGatt
                // is cleared. Clearing it makes the next connect create a new GATT.
                disconnectListener.onDisconnected(gatt);
                bluetoothGatt.close();
                bluetoothGatt = null;
            } else {
                log("Warning!! onConnectionStateChange state : " + newState, 1);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("onServicesDiscovered status " + status, 3);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // logServiceTree also picks writeCharacteristic and turns on notifications and the
                // indication descriptor, so it must finish before the state becomes DISCOVERED and
                // the listener is told.
                logServiceTree(getServices());
                connectionState = STATE_DISCOVERED;
                servicesListener.onServicesDiscovered(gatt);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                }
            } else {
                // On failure the connection is dropped and the same listener is still called, so
                // the listener must check isConnected to tell the two outcomes apart.
                resetConnection();
                servicesListener.onServicesDiscovered(gatt);
                log("WARNING!!! onServicesDiscovered received: " + status, 1);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            log("onMtuChanged " + mtu + " " + status, 3);
            // Stored before the listener runs, so a writeCommand started from the listener already
            // uses the new packet size.
            mtuSize = mtu - 3;

            if(mtuListener != null) {
                mtuListener.onMtuChanged(gatt, mtu, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                log("onCharRead " + gatt.getDevice().getName() + " read "
                        + characteristic.getUuid().toString() + " -> \r\n"
                        + new String(characteristic.getValue()), 4);
            }
            // Stored and flagged even when status is a failure, so readData stops waiting and
            // checks the value itself.
            readData = characteristic.getValue();
            readDone = true;
            characteristicListener.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log("onCharWrite " + gatt.getDevice().getName() + " write "
                    + characteristic.getUuid().toString() + " -> \r\n"
                    + new String(characteristic.getValue()), 4);

            // On failure only writeStatus is set and the listener is not called; writeData sees
            // the status and throws.
            if(status == BluetoothGatt.GATT_SUCCESS){
                writeDone = true;
                characteristicListener.onCharacteristicWrite(gatt, characteristic, status);
            }
            else{
                writeStatus = status;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified values go only to the listener; they do not touch readData or readDone.
            characteristicListener.onCharacteristicChanged(gatt, characteristic);
        }
    };

    private android.bluetooth.le.ScanCallback scanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            log("onScanResult get device: " + device.getName() + " mac address : " + device.getAddress(), 3);

            // The lock covers only building the BLEDevice; the listener is called after release.
            scanGuard.acquire();
            BLEDevice bleDevice = new BLEDevice();
            try {
                bleDevice.name = device.getName();
                bleDevice.address = device.getAddress();
                bleDevice.rssi = result.getRssi();
                bleDevice.adInfo = new AdvertisementData();
                parseAdvertisement(result.getScanRecord().getBytes(), bleDevice.adInfo);
            } finally {
                scanGuard.release();
            }

            scanListener.onDeviceFound(bleDevice);
        }
    };

    /**
     * Can be called again: the manager is fetched once and kept, while the adapter is fetched on
     * each call. It must succeed before connect, scanning, writeData or readData, which use the
     * adapter or writeCharacteristic.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                log("Unable to initialize BluetoothManager.", 1);
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        boolean success;

        if (bluetoothAdapter == null) {
            log("Unable to obtain a BluetoothAdapter.", 1);
            success = false;
        } else {
            writeCharacteristic = new BluetoothGattCharacteristic(null, permissions, permissions);
            success = true;
        }

        return success;
    }

    /**
     * Returns true when a connection attempt was started, not when the link is up; the outcome
     * arrives in onConnectionStateChange.
     */
    public boolean connect(final String address) {
        boolean success = true;
        if (bluetoothAdapter == null || address == null) {
            log("ERROR1 BluetoothAdapter not initialized or unspecified address.", 0);
            success = false;
        } else {
            // Same address with a GATT still open: reconnect over it instead of creating a new
            // one.
            if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
                log("Trying to use an existing mBluetoothGatt for connection.", 3);
                if (bluetoothGatt.connect()) {
                    log("BLE is connected.", 3);
                    connectionState = STATE_CONNECTING;
                } else {
                    log("BLE connect fail", 0);
                    success = false;
                }
            } else {
                final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    log("Device not found.  Unable to connect.", 1);
                    success = false;
                } else {
                    // Any GATT left from another device is closed before a new one is opened with
                    // autoConnect false.
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                    }
                    bluetoothGatt = device.connectGatt(context, false, gattCallback);
                    log("Trying to create a new connection:" + bluetoothGatt, 3);
                    // deviceAddress changes only here, so the reuse branch applies to the address
                    // of the most recently created GATT.
                    deviceAddress = address;
                    connectionState = STATE_CONNECTING;
                }
            }
        }
        return success;
    }

    /**
     * Only asks the stack to disconnect; connectionState changes and the GATT is closed later in
     * onConnectionStateChange.
     */
    public void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            log("BluetoothAdapter not initialized", 1);
            return;
        }
        bluetoothGatt.disconnect();
        log("BLE is disconnected.", 3);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * True only after successful service discovery; a link that is up but not yet discovered
     * counts as not connected.
     */
    public boolean isConnected() {
        return connectionState == STATE_DISCOVERED;
    }

    /**
     * Sets STATE_DISCONNECTED at once rather than waiting for the callback, so any writeData or
     * readData loop in progress ends with an IOException on its next poll.
     */
    public void resetConnection() {
        if (bluetoothGatt != null) {
            disconnect();
            connectionState = STATE_DISCONNECTED;
            log("BLE is disconnected.", 1);
        }
    }

    /**
     * Starts an asynchronous read whose value arrives in onCharacteristicRead. When no GATT is
     * open, readDone stays false. When the request is refused, readData becomes null and readDone
     * true, so the waiting loop ends and throws.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            log("BluetoothAdapter not initialized", 1);
            readDone = false;
            return;
        }

        log("mBluetoothGatt.readCharacteristic_S", 7);
        if (!bluetoothGatt.readCharacteristic(characteristic)) {
            readData = null;
            readDone = true;
        }
        log("mBluetoothGatt.readCharacteristic_E", 7);
    }

    /**
     * Turns on local delivery of changes only; the descriptor write that informs the device
     * happens separately in logServiceTree.
     */
    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            log("BluetoothAdapter not initialized", 1);
            return;
        }

        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

    }

    /**
     * A missing GATT or a refused request is recorded as GATT_FAILURE in writeStatus, which
     * writeData turns into an IOException.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        log("mBluetoothGatt.writeCharacteristic_S", 4);
        if (bluetoothGatt == null || !bluetoothGatt.writeCharacteristic(characteristic)) {
            writeStatus = BluetoothGatt.GATT_FAILURE;
        }
        log("mBluetoothGatt.writeCharacteristic_E", 4);
    }

    public List<BluetoothGattService> getServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    /**
     * Logs every service, characteristic and descriptor, and along the way configures the link: it
     * selects writeCharacteristic and enables notifications and indications.
     */
    private void logServiceTree(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        for (BluetoothGattService gattService : gattServices) {
            log("-->service type:" + GattAttributeNames.serviceTypeName(gattService.getType()), 4);
            log("-->includedServices size:" + gattService.getIncludedServices().size(), 4);
            log("-->service uuid:" + gattService.getUuid(), 4);
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                log("---->char uuid:" + gattCharacteristic.getUuid(), 4);

                int permission = gattCharacteristic.getPermissions();
                log("---->char permission:" + GattAttributeNames.characteristicPermissionName(permission), 4);

                int property = gattCharacteristic.getProperties();
                log("---->char property:" + GattAttributeNames.propertyName(property), 4);

                // A characteristic with all three property bits 0x08, 0x02 and 0x20 gets
                // notifications enabled, and the one with the fixed UUID becomes
                // writeCharacteristic for writeData and readData.
                if( (property & 0x08) > 0 && (property & 0x02) > 0 && (property & 0x20) > 0 ) {
                    if (gattCharacteristic.getUuid().toString().equals("0000200a-0000-1000-1b7e-430ea194e6cf")) {
                        log(gattCharacteristic.getUuid().toString(), 3);
                        writeCharacteristic = gattCharacteristic;
                    } else {
                        log(gattCharacteristic.getUuid().toString(), 3);
                    }
                    setNotification(gattCharacteristic, true);
                }

                // Any characteristic with bit 0x20 gets notifications enabled. If its UUID string
                // equals targetCharUuid and it has the descriptor, ENABLE_INDICATION_VALUE is
                // written to it. UUID.toString gives lowercase, so targetCharUuid must be
                // lowercase to match.
                if ((property & 0x20) > 0) {
                    log("setNotifySensor setCharacteristicNotification is " + bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true), 4);
                    BluetoothGattDescriptor mDescriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR_UUID);
                    if (mDescriptor != null && gattCharacteristic.getUuid().toString().equals(targetCharUuid)) {
                        log("setNotifySensor Descriptor is " + mDescriptor, 4);
                        mDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        log("setiNotfySensor Descriptor write: " + bluetoothGatt.writeDescriptor(mDescriptor), 4);
                    }
                }

                byte[] charValue = gattCharacteristic.getValue();
                if (charValue != null && charValue.length > 0)
                    log("---->char value:" + new String(charValue), 4);

                log("---->getUuid:" + gattCharacteristic.getUuid().toString(), 4);
                List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();
                log("---->gattDescriptors size:" + gattDescriptors.size(), 4);
                for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                    log("-------->desc uuid:" + gattDescriptor.getUuid(), 4);
                    log("-------->desc permission:" + GattAttributeNames.descriptorPermissionName(gattDescriptor.getPermissions()), 4);
                    byte[] desValue = gattDescriptor.getValue();
                    if (desValue != null && desValue.length > 0)
                        log("-------->desc value:" + new String(desValue), 4);
                }
            }
        }
    }

    /**
     * Formats ba[from..to) as two lowercase hex digits and a space per byte. Adding 0x100 and
     * dropping the first digit pads to two digits, e.g. 0x0A gives "10a" and then "0a". A line
     * break follows each byte whose array index modulo 16 is 15, counted from the start of the
     * array, not from from.
     */
    public static String toHexString(byte[] ba, int from, int to) {
        String str = "";
        for (int i = from; i < to; i++) {
            str += Integer.toString((ba[i]&0x00FF)+0x100,16).substring(1);
            str += " ";
            if (i % 16 == 15)
                str += "\r\n";
        }
        return str;
    }

    /**
     * Writes one packet and blocks until onCharacteristicWrite reports success, polling every 5
     * ms. Throws IOException on disconnection, on a failure status, or once timeout ms have passed
     * when timeout is above 0.
     */
    public void writeData(byte[] writeValue) throws IOException{
        long start_time;
        long writeLengthCal ;
        log("WriteCharacteristic_S:" + writeValue.length, 4);

        // Both flags are reset before the write starts, so a result left over from an earlier
        // write cannot end this wait.
        writeDone = false;
        writeStatus = BluetoothGatt.GATT_SUCCESS;

        writeCharacteristic.setValue(writeValue);//write data to characteristic by bytes
        writeCharacteristic(writeCharacteristic);

        start_time = System.currentTimeMillis();

        while (!writeDone) {
            try {
                writeLengthCal = System.currentTimeMillis() - start_time;

                // Disconnection is checked first, so it is reported even when a timeout or failure
                // status is also present.
                if (connectionState == STATE_DISCONNECTED) {
                    log("write data disconnect", 1);
                    throw new IOException("write data disconnect");
                }

                // Waiting goes on while no failure status has arrived and either timeout is 0 or
                // the time is not up. With timeout 0 the loop ends on writeDone, a failure status
                // or disconnection.
                if ((timeout == 0 || writeLengthCal <= timeout)  && writeStatus == BluetoothGatt.GATT_SUCCESS) {
                    Thread.sleep(5);
                } else if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                    log("ble write fail, status:0x" + String.format("%02x", writeStatus), 0);
                    throw new IOException("ble write fail");
                } else {
                    log("write data time out", 0);
                    throw new IOException("write data time out");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        log("WriteCharacteristic_E", 4);
    }

    /**
     * Reads one value through writeCharacteristic and blocks until onCharacteristicRead, or a
     * refused request, sets readDone. The same disconnect and timeout rules as in writeData apply.
     * A null value, or one whose text contains Ability_BLE_Wait, ends in an IOException instead of
     * a result.
     */
    private byte[] readData() throws IOException{
        long start_time;
        long lengthCal;

        log("ReadCharacteristic_S", 4);

        readDone = false;
        writeCharacteristic.setValue("");
        readCharacteristic(writeCharacteristic);

        start_time = System.currentTimeMillis();

        while (!readDone) {
            try {
                lengthCal = System.currentTimeMillis() - start_time;

                if (connectionState == STATE_DISCONNECTED) {
                    throw new IOException("read data disconnect");
                }

                // No failure status is checked here: a refused read already ends the loop with
                // readData null, which is handled after the loop.
                if (timeout == 0 || lengthCal <= timeout ) {
                    Thread.sleep(5);
                } else {
                    throw new IOException("read data time out");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        log("ReadCharacteristic_E", 4);
        if (readData != null) {
            String bleData = new String(readData);
            if (bleData.contains("Ability_BLE_Wait") == true) {
                log("ReadCharacteristic_data "+ bleData, 3);
                throw new IOException("camera busy (Ability_BLE_Wait)");
            }
        }
        else {
            log("ReadCharacteristic_data "+ readData, 3);
            throw new IOException("ReadCharacteristic_data get null!!");
        }


        return readData;
    }

    /**
     * Sends totalDataLength bytes of dataToWrite, starting at offset, as packets of mtuSize bytes,
     * each through a blocking writeData, then a shorter last packet for the remainder. E.g. 50
     * bytes with mtuSize 20 give two 20-byte packets and one of 10. Returns 0. Any failed packet
     * stops the command with an IOException, and packets already sent stay sent.
     */
    public int writeCommand(byte[] dataToWrite, int offset, int totalDataLength) throws IOException{
        int          sendpackCount = 0;
        byte[]       dataView;
        int          sendBufferNum = 0;
        byte[]       accurateBuff;
        int          accurateNotifyDataLength = 0;

        log("WriteCmdToServer_S ", 4);
        // Read once, so an MTU change during the command does not change the packet size partway
        // through.
        int packetSize = mtuSize;
        accurateNotifyDataLength = 0;
        if(totalDataLength  % packetSize != 0) {
            accurateNotifyDataLength = totalDataLength % packetSize;
        }

        sendBufferNum = totalDataLength / packetSize;
        log("totalDataLength " + totalDataLength, 7);
        log("sendbuffernum " + sendBufferNum, 7);
        log("Data " + new String(dataToWrite), 7);
        log("setWriteType_S ", 7);
        // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite reports each
        // packet and writeData can wait on it.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        log("setWriteType_E ", 7);
        while (sendpackCount < sendBufferNum) {
            dataView = new byte[packetSize];
            System.arraycopy(dataToWrite, sendpackCount * packetSize + offset, dataView, 0, packetSize);
            try {
                log("WriteCharacteristic_S ", 7);
                writeData(dataView);
                log("WriteCharacteristic_E ", 7);
                sendpackCount += 1;
            } catch (IOException e) {
                e.printStackTrace();
                throw new IOException("Write normal case error");
            }
        }

        if (accurateNotifyDataLength > 0) {
            accurateBuff = new byte[accurateNotifyDataLength];
            System.arraycopy(dataToWrite, sendpackCount * packetSize + offset, accurateBuff, 0, accurateNotifyDataLength);

            try {
                log("WriteCharacteristic_special S "+ new String(accurateBuff), 7);
                writeData(accurateBuff);
                log("WriteCharacteristic_special E ", 7);

            } catch (IOException e) {
                e.printStackTrace();
                throw new IOException("Write special case error");
            }
        }

        log("WriteCmdToServer_E", 4);
        return  0;
    }

    /**
     * Fills dataToRead[offset..offset+len) first from bytes left over by earlier calls, then from
     * new reads, keeping any surplus of the last read in cmdBuffer for the next call. Always
     * returns 0; failures come as IOException.
     */
    public int readCommand(byte[] dataToRead, int offset, int len) throws IOException{

        byte[] responseData = null;
        int accurateNeedDataLength;
        int currentOffset = offset;

        log("ReadCmdFromServer S" + bufferRemaining + " " +bufferOffset + " " +len, 5);

        // Enough bytes are left over, so the request is served from cmdBuffer alone without a new
        // read.
        if (bufferRemaining >= len) {
            System.arraycopy(cmdBuffer,bufferOffset,dataToRead,offset,len);
            bufferRemaining -= len;
            bufferOffset += len;
            if (bufferRemaining == 0) bufferOffset = 0;
        } else {
            // Partial leftovers go out first; the buffer is then dropped and currentOffset moves
            // past them.
            if (bufferRemaining > 0) {
                System.arraycopy(cmdBuffer,bufferOffset,dataToRead,offset,bufferRemaining);
                currentOffset += bufferRemaining;
                cmdBuffer = null;
                log("Offset "+offset, 7);
                log("currentOffset "+currentOffset, 7);
            }

            accurateNeedDataLength =  len - bufferRemaining;
            bufferRemaining = 0;
            bufferOffset = 0;

            while ( accurateNeedDataLength > 0) {
                int accurateGotDataLength = 0;

                log("accurateNeedDataLength "+accurateNeedDataLength, 4);
                try{
                    log("responseData_S", 7);
                    responseData = readData();
                    log("responseData_E", 7);

                }catch(IOException e){
                    e.printStackTrace();
                    throw new IOException("ReadCmdFromServer_responseData get null!!");
                }
                // bufferOffset is 0 before each read here, so copies start at the front of the
                // response.
                accurateGotDataLength = responseData.length;
                bufferRemaining = accurateGotDataLength;
                cmdBuffer = new byte[accurateGotDataLength];
                // E.g. len 10 with nothing buffered and a 25-byte read: 10 bytes go out,
                // bufferRemaining becomes 15 and bufferOffset 10, and cmdBuffer[10..24] holds the
                // rest. A following call for 5 takes cmdBuffer[10..14], and then a call for 12
                // takes the 10 left and reads again for 2.
                if (accurateGotDataLength > accurateNeedDataLength) {
                    System.arraycopy(responseData,bufferOffset,dataToRead,currentOffset,accurateNeedDataLength);
                    bufferRemaining -= accurateNeedDataLength;
                    bufferOffset += accurateNeedDataLength;
                    // Surplus is copied to the same indexes in cmdBuffer, so the next call reads
                    // it from bufferOffset.
                    System.arraycopy(responseData,bufferOffset,cmdBuffer,bufferOffset,bufferRemaining);
                    accurateNeedDataLength = 0;
                } else {
                    System.arraycopy(responseData,bufferOffset,dataToRead,currentOffset,accurateGotDataLength);
                    currentOffset +=  accurateGotDataLength;
                    accurateNeedDataLength -= accurateGotDataLength;
                    bufferRemaining = 0;
                    bufferOffset = 0;
                }
            }

            log("ReadCmdFromServer_E", 5);
        }

        return 0;
    }

    /**
     * Starts or stops an unfiltered scan that reports to scanCallback. It needs initialize first
     * because it uses bluetoothAdapter. When the scanner is unavailable nothing happens, yet true
     * is still returned.
     */
    public boolean scanLeDevice(final boolean enable) {
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        if (enable) {
            if (bluetoothLeScanner != null) {
                log("scanLeDevice_Start to search all device", 3);
                bluetoothLeScanner.startScan(scanCallback);
            }
        } else {
            log("scanLeDevice_Stop", 3);
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
        return true;
    }

    /**
     * Works like scanLeDevice, but only devices whose advertised name equals deviceName are
     * reported, in low-latency mode with report delay 0 so each result comes through onScanResult
     * at once. Stopping ignores the filter and stops the scan tied to scanCallback.
     */
    public boolean scanLeDeviceByName(final boolean enable, final String deviceName) {
        log("deviceName"+deviceName, 0);
        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

        ScanFilter.Builder ScanF = new ScanFilter.Builder();
        ScanF.setDeviceName(deviceName);

        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(ScanF.build());

        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettingsBuilder.setReportDelay(0);

        ScanSettings settings = scanSettingsBuilder.build();
        if (enable) {
            if (bluetoothLeScanner != null) {
                log("scanLeDevice_Start with device Name "+deviceName, 3);
                bluetoothLeScanner.startScan(filters, settings, scanCallback);
            }
        } else {
            log("scanLeDevice_Stop", 3);
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
        return true;
    }

    /**
     * Walks the scan record as a chain of [length][type][data] entries, where length counts the
     * type byte plus the data, and fills the recognized fields of advertisement. E.g. 02 01 06 05
     * 09 41 42 43 44: the first entry has length 2, type 1 and data 06, which is not recognized,
     * and offset moves to 3. The second has length 5 and type 9, which sets localName to "ABCD".
     * At offset 9 no bytes remain and the walk ends.
     */
    private void parseAdvertisement(byte[] data, AdvertisementData advertisement) {
        boolean end = false;
        int offset = 0;
        advertisement.rawData = data;

        while (!end) {
            // Null data or the end of the array reads as length 0, which ends the loop; rawData
            // still keeps the input even when it is null.
            int length = (data != null && offset < data.length) ? readAdLength(data, offset) : 0;
            // A zero length, or one running past the array end, stops parsing, so trailing padding
            // or a cut-off entry is ignored.
            if (length != 0 && length <= data.length - offset - 1) {
                //Create a new AdStructure and store the length
                AdStructure adStructure = new AdStructure();
                adStructure.length = length;
                //get AD type
                adStructure.type = readAdType(data, offset+1);
                //get AD data
                adStructure.data = readAdData(data, offset+1+1, length-1);
                //check AD type
                if (adStructure.type == 0x07 && adStructure.data.length >= 16) {
                    String uuid = bytesToHexReversed(adStructure.data, 0, adStructure.data.length);
                    advertisement.uuid = uuid.substring(0,8) + "-" + uuid.substring(8,12) + "-" + uuid.substring(12,16) + "-" + uuid.substring(16,20) + "-" + uuid.substring(20,32);
                }
                else if (adStructure.type == 0x09){
                    advertisement.localName = new String(adStructure.data);
                }
                else if (adStructure.type == 0xFF && adStructure.data.length >= 7){
                    advertisement.vendorId = Arrays.copyOfRange(adStructure.data, 0, 2);
                    advertisement.addressCrc = Arrays.copyOfRange(adStructure.data, 2, 4);
                    advertisement.modelCode = adStructure.data[4];
                    // Byte 5 holds the operation status in bits 0-4 and the camera type in bits 5-7.
                    advertisement.operationStatus = extractBits(adStructure.data[5], 0, 5);
                    advertisement.cameraType = extractBits(adStructure.data[5], 5, 3);
                    // Bits 0-3 of byte 6 map to flagD, flagC, flagB and flagA in that order;
                    // higher bits are ignored.
                    advertisement.flagD = (extractBits(adStructure.data[6], 0, 1) > 0);
                    advertisement.flagC = (extractBits(adStructure.data[6], 1, 1) > 0);
                    advertisement.flagB = (extractBits(adStructure.data[6], 2, 1) > 0);
                    advertisement.flagA = (extractBits(adStructure.data[6], 3, 1) > 0);
                }
                // Skips the length byte plus length more bytes to reach the next entry.
                offset += (length+1);
            }
            else {
                end = true;
            }
        }
    }

    /**
     * Returns the byte as an unsigned value 0-255 through bytesToInt, so lengths above 127 stay
     * positive.
     */
    private int readAdLength(byte[] data, int offset) {
        byte[] temp = new byte[1];
        System.arraycopy(data, offset, temp, 0, 1);
        int value = bytesToInt(temp);
        log("ADLength: " + value, 5);
        return value;
    }

    /**
     * Unsigned as in readAdLength; this is what lets type 0xFF compare equal to 255 instead of -1.
     */
    private int readAdType(byte[] data, int offset) {
        byte[] temp = new byte[1];
        System.arraycopy(data, offset, temp, 0, 1);
        int value = bytesToInt(temp);
        log("ADType: " + value, 5);
        return value;
    }

    /**
     * Copies length bytes, which parseAdvertisement has already checked lie inside data; a length
     * of 0 gives an empty array.
     */
    private byte[] readAdData(byte[] data, int offset, int length) {
        byte[] value = new byte[length];
        System.arraycopy(data, offset, value, 0, length);
        log("ADData: " + toHexString(value, 0, value.length), 5);
        return value;
    }

    /**
     * Little-endian: byte i adds (b & 0xFF) << 8i, e.g. {0x34, 0x12} gives 0x1234. Throws for null
     * or for more than 4 bytes.
     */
    private int bytesToInt(byte[] data) {
        if (data == null || data.length > 4) throw new RuntimeException("invalid arg");
        int result = 0;
        for (int i = 0; i < data.length; i++) {
            result += (data[i] & 0xFF) << (8 * i);
        }
        return result;
    }

    /**
     * Returns length1 bits of b starting at bit start, as a number whose lowest bit is bit start.
     * E.g. b 0xA3 (10100011): start 0 with length 5 gives 00011 = 3, and start 5 with length 3
     * gives 101 = 5.
     */
    public static int extractBits(byte b, int start, int length1) {
        int val = 0;
        for (int i = 0; i < length1; ++i) {
            val += (b & (1 << (start + i))) >> start;
        }
        return val;
    }

    /**
     * Hex of ba[from..to) from the last byte to the first, two digits each with no separators,
     * e.g. {0x01, 0xAB} gives "ab01".
     */
    public static String bytesToHexReversed(byte[] ba, int from, int to) {
        String str = "";
        for (int i = to-1; i >= from; i--) {
            str += Integer.toString((ba[i]&0x00FF)+0x100,16).substring(1);
        }
        return str;
    }


}
