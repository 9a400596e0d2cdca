/*
 * Wraps a BleGatt link in blocking calls. connect polls the connection state until services are
 * discovered, a timeout passes or cancelConnect is called. BleGatt reports scan results,
 * disconnections and characteristic changes through the callback fields registered in the
 * constructor, and scan results and disconnections are passed on to listeners a caller sets.
 * Indications from the target characteristic are appended to an 8192-byte buffer guarded by
 * bufferLock, and readIndication removes bytes from its front, so the two methods share that
 * buffer as a first-in first-out queue.
 */
package app.ble;

import GeneralFunction.SemaphoreLock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.Logger;

import java.io.IOException;

public class BleController {

    static void log(String message, int level) {
        Logger.log("BLE_Main", message, level);
    }

    /**
     * Static, so constructing a second BleController replaces the BleGatt that every instance's
     * methods then use.
     */
    private static BleGatt bleGatt = null;
    private static Context appContext;

    // connection state reported by BleGatt once services are discovered
    private static final int STATE_SERVICES_DISCOVERED = 3;

    public BleController(Context context) {

        appContext = context;
        bleGatt = new BleGatt(appContext);

        bleGatt.setScanListener(scanCallback);
        bleGatt.setConnectListener(connectCallback);
        bleGatt.setDisconnectListener(disconnectCallback);
        bleGatt.setMtuListener(mtuCallback);
        bleGatt.setServicesListener(serviceCallback);
        bleGatt.setCharacteristicListener(characteristicCallback);

        // onCharacteristicChanged buffers only indications whose UUID contains this same string.
        bleGatt.setTargetCharUuid("0000200b-0000-1000-1b7e-430ea194e6cf");
    }

    /**
     * Returns 0 when BleGatt initialization succeeds and -1 otherwise, the same 0/-1 convention
     * the other int methods here use.
     */
    public int start() {
        boolean res = bleGatt.initialize();
        return res ? 0 : -1;
    }

    private static String cachedText = "";
    private static String cachedTextSecondary = "";

    public void setScanResultListener(OnScanResultListener listener) {
        scanResultListener = listener;
    }
    private BleController.OnScanResultListener scanResultListener;
    public interface OnScanResultListener {
        void onScanResult(BLEDevice device);
    }

    /**
     * Forwards each device BleGatt finds to the registered listener; with none registered the
     * result is only logged and dropped, so setScanResultListener should come before a scan
     * starts.
     */
    private BleGatt.ScanCallback scanCallback = new BleGatt.ScanCallback() {
        @Override
        public void onDeviceFound(BLEDevice result) {
            log("BLE onScan", 4);
            if (scanResultListener == null) {
                log("mOnScanResultListener not initial", 0);
            }
            else {
                scanResultListener.onScanResult(result);
            }
        }
    };

    private BleGatt.ConnectCallback connectCallback = new BleGatt.ConnectCallback() {
        @Override
        public void onConnected(BluetoothGatt gatt) {
            log("BLE onConnect", 3);
        }
    };

    public void setDisconnectListener(OnDisconnectListener listener) {
        disconnectListener = listener;
    }
    private OnDisconnectListener disconnectListener;
    public interface OnDisconnectListener {
        void onDisconnect(int value);
    }

    /**
     * Passes a fixed value of 1, which SocketController forwards as its event type; with no
     * listener the disconnect is only logged.
     */
    private BleGatt.DisconnectCallback disconnectCallback = new BleGatt.DisconnectCallback() {
        @Override
        public void onDisconnected(BluetoothGatt gatt) {
            log("BLE onDisconnect", 3);
            if (disconnectListener != null) {
                disconnectListener.onDisconnect(1);
            }
        }
    };

    private BleGatt.MtuCallback mtuCallback = new BleGatt.MtuCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

        }
    };

    private BleGatt.ServiceCallback serviceCallback = new BleGatt.ServiceCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt) {
            log("BLE onServiceDiscover", 3);
        }
    };

    private BleGatt.CharacteristicCallback characteristicCallback = new BleGatt.CharacteristicCallback() {
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        // Shares buffer and bufferLength with readIndication; the copy and the length update
        // happen together under bufferLock, so a reader never counts bytes that are not yet
        // copied.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            log("onCharIndicate " + gatt.getDevice().getName() + " Indicate " + characteristic.getUuid().toString() + " -> " + new String(characteristic.getValue()), 4);
            if (characteristic.getValue() != null)
                log("length=" + characteristic.getValue().length, 4);
            // Stored for every changed characteristic before the UUID filter, so it holds the
            // latest value from any characteristic, possibly null.
            lastIndication = characteristic.getValue();

            // append indication data to the receive buffer
            if (characteristic.getUuid().toString().contains("0000200b-0000-1000-1b7e-430ea194e6cf")) {
                if (lastIndication == null) {
                    return;
                }
                bufferLock.acquire();
                // Drops the whole indication rather than part of it; with 8000 bytes queued, a
                // 200-byte indication exceeds the 192 free and is discarded, and the lock is
                // released before returning.
                if (lastIndication.length > buffer.length - bufferLength) {
                    log("indication dropped, receive buffer full (" + bufferLength + "+" + lastIndication.length + ")", 1);
                    bufferLock.release();
                    return;
                }
                System.arraycopy(lastIndication, 0, buffer, bufferLength, lastIndication.length);
                bufferLength += lastIndication.length;
                log("lDataLength=" + bufferLength, 4);
                bufferLock.release();
            }
        }
    };

    /**
     * Starts or stops a BleGatt device scan, whose results arrive through scanCallback; returns 0
     * on success, -1 otherwise.
     */
    public int setNotify(boolean enabled) {
        boolean res = bleGatt.scanLeDevice(enabled);
        return res ? 0 : -1;
    }

    public int setNotifyUuid(boolean enabled, String uuidStr) {
        boolean res = bleGatt.scanLeDeviceByName(enabled, uuidStr);
        return res ? 0 : -1;
    }

    private int retries = 0;
    public boolean connectFlag = false;
    public boolean canceledFlag = false;
    public boolean timeoutFlag = false;

    public byte[] lastIndication = null;

    private int bufferLength = 0;
    /**
     * Bytes 0 to bufferLength-1 are valid: onCharacteristicChanged appends at bufferLength and
     * readIndication removes from index 0.
     */
    private byte[] buffer = new byte[8192];
    private final SemaphoreLock bufferLock = new SemaphoreLock();

    /**
     * Set by cancelConnect and polled by the wait loops in connect and wakeUp; both reset it on
     * entry, so a cancel issued before a connect call has no effect.
     */
    private boolean connectCanceled = false;

    private int defaultTimeout = 5;

    /**
     * Only raises the flag; a waiting connect or wakeUp sees it within about 30 ms and
     * disconnects. Returns -1, flagging nothing, when BleGatt is neither connecting nor connected.
     */
    public int cancelConnect() {
        int ret = -1;

        if (bleGatt.getConnectionState() == BluetoothProfile.STATE_CONNECTING
                || bleGatt.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            connectCanceled = true;
            log("cancelConnect", 3);
            ret = 0;
        }

        return ret;
    }

    public int disconnect() {
        log("[TEST]DisConnect S:", 4);

        bleGatt.disconnect();

        log("[TEST]DisConnect E:", 4);

        return 0;
    }

    public boolean isConnected() {
        return bleGatt.isConnected();
    }

    /**
     * Polls every 30 ms, first for a GATT connection and then, after discoverServices, for
     * STATE_SERVICES_DISCOVERED. Both waits measure from one start time, so timeoutMs covers the
     * whole sequence: with 5000 ms and a connection after 1200 ms, discovery has about 3800 ms
     * left. A timeout, disconnection or cancel disconnects and ends in -1, and only the discovered
     * state returns 0. If BleGatt refuses the connect request, the method returns -1 at once
     * without polling.
     */
    public int connect(String address, int timeoutMs) {
        connectCanceled = false;
        boolean lResult = bleGatt.connect(address);

        log("[TEST]Connect S:" + timeoutMs, 4);

        long lStartTime = 0;

        if (lResult) {
            lStartTime = System.currentTimeMillis();
            while (bleGatt.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                if ((System.currentTimeMillis() - lStartTime) > timeoutMs) {
                    log("WARNING!!! BLE GATT Connect failed for timeout(" + (System.currentTimeMillis() - lStartTime) + ")(" + timeoutMs, 1);
                    disconnect();
                    break;
                }
                if (bleGatt.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    log("WARNING!!! BLE GATT Connect failed for mBLE.GetConnectionState()", 1);
                    disconnect();
                    break;
                }
                if (connectCanceled) {
                    log("WARNING!!! BLE GATT Connect failed for bIsBleConnectCanceling() = true", 1);
                    disconnect();
                    break;
                }
                // An interrupt is only printed and polling continues; only the timeout, state and
                // cancel checks end the loop.
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Skipped when the first wait ended without a connection, leaving the final check to
            // return -1.
            if (bleGatt.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                log("BLE connect GATT Done (" + (System.currentTimeMillis() - lStartTime) + "-> do service discovery", 1);
                bleGatt.discoverServices();

                while (bleGatt.getConnectionState() != STATE_SERVICES_DISCOVERED) {
                    if ((System.currentTimeMillis() - lStartTime) > timeoutMs) {
                        log("WARNING!!! BLE find service failed for timeout(" + (System.currentTimeMillis() - lStartTime) + ")(" + timeoutMs, 1);
                        disconnect();
                        break;
                    }
                    if (bleGatt.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                        log("WARNING!!! BLE find service failed for state is disconnected", 1);
                        disconnect();
                        break;
                    }
                    if (connectCanceled) {
                        log("WARNING!!! BLE find service failed for bIsBleConnectCanceling() = true", 1);
                        disconnect();
                        break;
                    }
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (bleGatt.getConnectionState() == STATE_SERVICES_DISCOVERED) {
                log("BLE connect done within time:" + (System.currentTimeMillis() - lStartTime), 1);
            }

            if (bleGatt.getConnectionState() == STATE_SERVICES_DISCOVERED) {
                return 0;
            }
            else {
                log("WARNING!!! not connected  mBLE.GetConnectionState()  (" + bleGatt.getConnectionState() + ") STATE_DISCONNECTED(0) STATE_CONNECTING(1) STATE_SERVICES_DISCOVERED(3", 1);
            }
        }
        else {
            log("ERROR!!! BLE Connect failed (" + lResult, 1);
        }

        return -1;
    }

    /**
     * Like connect but waits only for the GATT connection, with no service discovery. The exit
     * checks run after each 30 ms sleep, so the first check comes about 30 ms after connecting
     * starts.
     */
    public int wakeUp(String address, int timeoutMs) {
        connectCanceled = false;
        boolean lResult = bleGatt.connect(address);

        log("[TEST]Connect S:" + timeoutMs, 4);

        long lStartTime = System.currentTimeMillis();

        if (lResult) {
            lStartTime = System.currentTimeMillis();

            while (bleGatt.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (
                        (System.currentTimeMillis() - lStartTime) > timeoutMs ||
                                bleGatt.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED ||
                                connectCanceled) {
                    log("WARNING BLE wakeup but timeout(" + timeoutMs, 1);
                    disconnect();
                    break;
                }
            }

            log("[TEST]Connect E:" + bleGatt.getConnectionState(), 4);

            if (bleGatt.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                log("BLE wake up  successful with time:" + (System.currentTimeMillis() - lStartTime), 1);
                return 0;
            }
            else {
                log("WARNING BLE wakeup  is failed", 1);
                return -1;
            }
        }
        else
            return -1;
    }

    /**
     * Sets BleGatt's timeout field and always returns 0; connect and wakeUp take their own timeout
     * argument instead.
     */
    public int setTimeout(int timeoutMs) {
        bleGatt.timeout = timeoutMs;
        return 0;
    }

    /**
     * Returns 0 only when BleGatt returns exactly 0; any other code or an IOException becomes -1,
     * so BleGatt's code is not passed on. readData maps results the same way.
     */
    public int writeData(byte[] buffer, int offset, int length) {
        try {
            if (bleGatt.writeCommand(buffer, offset, length) == 0) {
                return 0;
            }
            else {
                return -1;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int readData(byte[] buffer, int offset, int length) {
        try {
            if (bleGatt.readCommand(buffer, offset, length) == 0) {
                return 0;
            }
            else {
                return -1;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Polls every 10 ms until at least length bytes are queued, then copies exactly length bytes
     * to the caller's array at offset and shifts the rest forward. With 20 bytes queued and length
     * 8, bytes 0-7 are returned and bytes 8-19 move to 0-11, leaving 12. Returns -1 if the link
     * drops first or the sleep is interrupted; a length above 8192 can never be met and waits
     * until disconnection.
     */
    public int readIndication(byte[] buffer, int offset, int length) {
        int ret = -1;
        // wait until enough indication data has been buffered
        while (isConnected()) {
            bufferLock.acquire();
            if (bufferLength >= length) {
                System.arraycopy(this.buffer, 0, buffer, offset, length);
                bufferLength -= length;
                System.arraycopy(this.buffer, length, this.buffer, 0, bufferLength);
                bufferLock.release();
                ret = 0;
                break;
            }
            // Released before sleeping so onCharacteristicChanged can append while this waits.
            bufferLock.release();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                log("ReadBleIndicationData InterruptedException", 0);
                break;
            }
        }
        return ret;
    }
}
