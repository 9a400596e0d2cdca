/*
 * Puts HTTP, BLE and SPP transports behind one set of 0/-1 calls, chosen once by the constructor's
 * type and dispatched on socketType in every method. The usual order is construct, init to create
 * the transport, open to connect, then write and read. A type 2 controller creates no transport:
 * shareBle takes another controller's BleController, after which read drains that link's
 * indication queue and write sends nothing. A BLE disconnect reaches the event listener together
 * with the port last given to open.
 */
package app.socket;

import android.content.Context;

import app.Logger;
import app.ble.BleController;
import app.bluetooth.SppSocket;
import app.wifi.HttpSocket;

public class SocketController {

    static void log(String message, int level) {
        Logger.log("SocketController", message, level);
    }

    private static Context appContext;

    // socket types: 0 = HTTP, 1 = BLE, 2 = BLE indication (shared BLE connection), 3 = SPP
    public SocketController(int aSocketType) {
        // An unrecognised type leaves socketType at -1. Then init, open, setTimeout, write and read
        // all return -1, and isConnected returns false.
        if (aSocketType == 1) {
            socketType = 1;
        }
        else if (aSocketType == 2) {
            socketType = 2;
        }
        else if (aSocketType == 0) {
            socketType = 0;
        }
        else if (aSocketType == 3) {
            socketType = 3;
        }
        else {
            log("socketType set error", 0);
        }
    }

    @Override
    public String toString() {
        String lToString = "";
        lToString += "lSocketType:" + socketType  + "\r\n";
        lToString += "httpSocket:" + httpSocket + "\r\n";
        lToString += "BLEService:" + bleSocket + "\r\n";
        lToString += "SppSocket:" + sppSocket + "\r\n";

        return lToString;
    }

    /**
     * Both controllers then act on one BleController, so ex must already have run init as type 1
     * for bleSocket to be non-null. Other types return -1 and keep their own transport.
     */
    public int shareBle(Context context, SocketController ex) {
        if (socketType == 2) {
            bleSocket = ex.bleSocket;
            return 0;
        }
        else {
            return -1;
        }
    }

    /**
     * Type 1 also hooks bleListener to disconnects and returns the BLE start result; types 0 and 3
     * always return 0, and type 2 returns -1 because it is set up through shareBle.
     */
    public int init(Context context) {

        appContext = context;

        if (socketType == 1) {
            bleSocket = new BleController(appContext);
            bleSocket.setDisconnectListener(bleListener);
            return bleSocket.start();
        }
        else if (socketType == 0) {
            httpSocket = new HttpSocket(appContext);
            return 0;
        }
        else if (socketType == 3)
        {
            log("socketType set SppSocket init", 4);

            sppSocket = new SppSocket();
            return 0;

        }
        else {
            log("socketType set error", 1);
            return -1;
        }
    }

    /**
     * For BLE and SPP, ipAddr is the device address and port is not sent; SPP also ignores
     * timeoutMs. port is stored first so bleListener can report it.
     */
    public int open(String ipAddr, int port, int timeoutMs) {

        this.port = port;

        if (socketType == 1) {
            return bleSocket.connect(ipAddr, timeoutMs);
        }
        else if (socketType == 0) {
            log("Open socket with IP:" + ipAddr + " port:" + port, 1);
            return httpSocket.open(ipAddr, port, timeoutMs);
        }
        else if (socketType == 3)
        {
            return sppSocket.open(ipAddr);
        }
        else {
            return -1;
        }

    }

    /**
     * A type 2 controller sharing the link gets -1 here, so only the type 1 owner can cancel.
     */
    public int cancelBleConnect() {
        if(socketType == 1){
            return bleSocket.cancelConnect();
        }else{
            return -1;
        }
    }

    /**
     * For BLE this calls disconnect, which returns 0, and for SPP it returns close's result; only
     * the HTTP branch returns the transport's state.
     */
    public int getState() {
        if(socketType == 1){
            return bleSocket.disconnect();
        }else if(socketType == 0) {
            return httpSocket.getState();
        }else if(socketType == 3){
            return sppSocket.close();
        }else{
            return -1;
        }
    }

    /**
     * The null checks return false before init or shareBle has created the transport.
     */
    public boolean isConnected() {
        boolean lIsConnected = false;
        if(socketType == 1){
            if (bleSocket != null) {
                lIsConnected = bleSocket.isConnected();
            }
        }else if(socketType == 2) {
            if (bleSocket != null) {
                lIsConnected = bleSocket.isConnected();
            }
        }else if(socketType == 0) {
            if (httpSocket != null) {
                lIsConnected = httpSocket.isConnected();
            }
        }else if(socketType == 3) {
            if (sppSocket != null) {
                lIsConnected = sppSocket.isConnected();
            }
        }

        return lIsConnected;
    }

    /**
     * Sets the transport's timeout in ms: BLE, HTTP or SPP. Type 2 accepts it and ignores it.
     */
    public int setTimeout(int timeoutMs) {
        if (socketType == 1) {
            return bleSocket.setTimeout(timeoutMs);
        }
        else if (socketType == 2) {
            return 0;
        }
        else if (socketType == 0) {
            return httpSocket.setTimeout(timeoutMs);
        }else if (socketType == 3) {
            return sppSocket.setTimeout(timeoutMs);
        }
        else {
            return -1;
        }
    }

    /**
     * Type 2 returns 0 without sending anything; data is sent only through the type 1 controller
     * that owns the link.
     */
    public int write(byte[] data, int offset, int len) {
        if (socketType == 1) {
            return bleSocket.writeData(data, offset, len);
        }
        else if (socketType == 2) {
            return 0;
        }
        else if (socketType == 0) {
            return httpSocket.write(data, offset, len);
        }
        else if (socketType == 3) {
            return sppSocket.write(data, offset, len);
        }
        else {
            return -1;
        }
    }

    public int read(byte[] data, int offset, int len) {
        if (socketType == 1) {
            return bleSocket.readData(data, offset, len);
        }
        else if (socketType == 2) {
            return bleSocket.readIndication(data, offset, len);
        }
        else if (socketType == 0) {
            return httpSocket.read(data, offset, len);
        }
        else if (socketType == 3) {
            log("SppSocket.RecevData", 4);
            return sppSocket.read(data, offset, len);
        }
        else {
            return -1;
        }

    }

    private int socketType = -1;
    private int port = 0;

    private HttpSocket httpSocket = null;
    private BleController   bleSocket = null;
    private SppSocket sppSocket = null;

    public void setEventListener(OnSocketEventListener listener) {
        eventListener = listener;
    }
    private OnSocketEventListener eventListener;
    public interface OnSocketEventListener {
        void onEvent(int eventType, int value);
    }

    /**
     * Uses the BleController's disconnect value, always 1, as the event type and the port given to
     * open as the value; setEventListener must be called before a BLE disconnect arrives.
     */
    private BleController.OnDisconnectListener bleListener = new BleController.OnDisconnectListener() {
        @Override
        public void onDisconnect(int value) {
            eventListener.onEvent(value, port);
        }
    };
}
