package stubs.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in camera's Bluetooth LE side on Robolectric: it advertises to the app's LE scans and is
 * the GATT server behind the app's BluetoothGatt. Requests written to 200a are answered through
 * reads of 200a, events go out as indications on 200b. It is a shadow because Robolectric's own
 * BluetoothGatt shadow answers a read with the value the app has just cleared. Start it with
 * {@code CameraGatt.start(camera)} in a test that lists this class and CameraWifi as shadows.
 */
@Implements(BluetoothGatt.class)
public class CameraGatt extends ShadowBluetoothGatt {

    public static final String ADDRESS = "F4:5E:AB:3C:20:1A";
    static final UUID SERVICE = UUID.fromString("00000000-0000-1000-1b7e-430ea194e6cf");
    static final UUID COMMAND = UUID.fromString("0000200a-0000-1000-1b7e-430ea194e6cf");
    static final UUID EVENT = UUID.fromString("0000200b-0000-1000-1b7e-430ea194e6cf");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Model class byte and vendor id in its manufacturer data; camera type 1 is a 360° camera. */
    static final byte CLASS = 0x21, TYPE = 1;
    static final byte[] VENDOR = {0x4A, 0x01};

    static volatile Camera camera;
    /** 0 asleep (it needs a wake-up connection first), 1 awake. */
    public static volatile int status = 0;
    static volatile CameraGatt link;
    static volatile boolean advertising;
    /** Callbacks run here, off the app's threads, as a Bluetooth stack delivers them. */
    static final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera-radio");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    BluetoothGatt gatt;
    BluetoothGattCharacteristic command, event;
    List<BluetoothGattService> services;
    final ByteArrayOutputStream request = new ByteArrayOutputStream();
    byte[] response = new byte[0];
    int responseOffset = 0;
    volatile boolean connected, indicating;

    /** Starts advertising for this camera and expects the picocam value its address CRC gives. */
    public static void start(Camera cam) {
        camera = cam;
        cam.linkDrops.add(CameraGatt::dropLink);
        status = 0;
        byte[] crc = crc(new byte[]{addressCrc()[0], addressCrc()[1], CLASS});
        cam.picocam = String.format(Locale.ROOT, "%02x%02x", crc[1], crc[0]);
        advertising = true;
        Thread t = new Thread(CameraGatt::advertise, "camera-advertising");
        t.setDaemon(true);
        t.start();
    }

    public static void stop() {
        advertising = false;
        CameraGatt l = link;
        if (l != null) l.drop();
    }

    /** The link breaks from the camera's side, as when it goes out of range. */
    public static void dropLink() {
        CameraGatt l = link;
        if (l != null) l.drop();
    }

    /** CRC-16/CCITT-FALSE, the camera's check value over advertisement bytes, high byte first. */
    static byte[] crc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    static byte[] addressCrc() {
        byte[] address = new byte[6];
        for (int i = 0; i < 6; i++) address[i] = (byte) Integer.parseInt(ADDRESS.substring(i * 3, i * 3 + 2), 16);
        return crc(address);
    }

    /** Its advertising and scan response data: flags, service UUID, local name, manufacturer data. */
    static byte[] advertisement() {
        byte[] name = camera.ssid().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(17);
        out.write(0x07);
        byte[] uuid = new byte[16];
        long msb = SERVICE.getMostSignificantBits(), lsb = SERVICE.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            uuid[i] = (byte) (lsb >> (8 * i));
            uuid[8 + i] = (byte) (msb >> (8 * i));
        }
        out.write(uuid, 0, 16);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        byte[] crc = addressCrc();
        out.write(new byte[]{8, (byte) 0xFF, VENDOR[0], VENDOR[1], crc[0], crc[1], CLASS, (byte) (status | TYPE << 5), 0}, 0, 9);
        return out.toByteArray();
    }

    /** Every 100 ms, offers its advertisement to each running LE scan whose filters it matches. */
    static void advertise() {
        while (advertising) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && adapter.getBluetoothLeScanner() != null) {
                    BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
                    Shadows.shadowOf(device).setName(camera.ssid());
                    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, System.nanoTime());
                    ShadowBluetoothLeScanner scanner = Shadows.shadowOf(adapter.getBluetoothLeScanner());
                    for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                        ScanCallback callback = scan.scanCallback();
                        boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                        for (ScanFilter filter : scan.scanFilters() == null ? Collections.<ScanFilter>emptyList() : scan.scanFilters()) {
                            match |= filter.matches(result);
                        }
                        if (callback != null && match) {
                            radio.execute(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
                        }
                    }
                }
                Thread.sleep(100);
            } catch (Exception e) {
                // the host's Bluetooth is not up yet
            }
        }
    }

    // ------------------------------------------------------------------ GATT server

    boolean mine() {
        return camera != null && gatt.getDevice().getAddress().equals(ADDRESS);
    }

    /** Called when the app's connectGatt reaches the camera: it accepts, and wakes up. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (mine()) accept();
    }

    /** Connecting takes it 50 ms, as a link layer connection does. */
    void accept() {
        radio.schedule(() -> {
            connected = true;
            link = this;
            status = 1;
            getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }, 50, TimeUnit.MILLISECONDS);
    }

    void drop() {
        radio.execute(() -> {
            if (!connected) return;
            connected = false;
            indicating = false;
            if (link == this) link = null;
            getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (!mine()) return super.connect();
        accept();
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (!mine()) {
            super.disconnect();
            return;
        }
        drop();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!mine()) return super.discoverServices();
        radio.execute(() -> getGattCallback().onServicesDiscovered(gatt, connected ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        if (!mine()) return super.getServices();
        if (services == null) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            command = new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            event = new BluetoothGattCharacteristic(EVENT, BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
            event.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(command);
            service.addCharacteristic(event);
            services = Collections.singletonList(service);
        }
        return services;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return mine() || super.setCharacteristicNotification(characteristic, enable);
    }

    /** Indications on 200b are switched on through its client configuration descriptor. */
    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!mine()) return super.writeDescriptor(descriptor);
        if (descriptor.getUuid().equals(CCCD) && descriptor.getCharacteristic().getUuid().equals(EVENT)
                && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) && !indicating) {
            indicating = true;
            Thread t = new Thread(this::indicate, "camera-indications");
            t.setDaemon(true);
            t.start();
        }
        return true;
    }

    /** Pushes each event, framed as one chunk as on its Wi-Fi event stream, in indications of 20 bytes. */
    void indicate() {
        try {
            while (indicating && connected) {
                String e = camera.takeEvent(100);
                if (e == null) continue;
                if (!indicating || !connected) {
                    camera.events.addFirst(e);
                    return;
                }
                byte[] data = e.getBytes(StandardCharsets.UTF_8);
                byte[] chunk = Camera.chunk(data, 0, data.length);
                for (int off = 0; off < chunk.length; off += 20) {
                    byte[] piece = Arrays.copyOfRange(chunk, off, Math.min(chunk.length, off + 20));
                    radio.execute(() -> {
                        event.setValue(piece);
                        getGattCallback().onCharacteristicChanged(gatt, event);
                    });
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!mine()) return super.writeCharacteristic(characteristic);
        byte[] value = characteristic.getValue();
        radio.execute(() -> {
            received(value);
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** Collects a request written in pieces; once its body is whole, the answer waits for reads. */
    void received(byte[] piece) {
        request.write(piece, 0, piece.length);
        String text = new String(request.toByteArray(), StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        if (end < 0) return;
        int length = 0;
        for (String line : text.substring(0, end).split("\r\n")) {
            if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        if (text.length() < end + 4 + length) return;
        byte[] all = request.toByteArray();
        request.reset();
        response = camera.answer(new String(all, end + 4, length, StandardCharsets.UTF_8));
        responseOffset = 0;
    }

    /** Each read of 200a gives the next part of the answer (up to 512 bytes), or nothing yet. */
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!mine()) return super.readCharacteristic(characteristic);
        radio.execute(() -> {
            int n = Math.min(512, response.length - responseOffset);
            characteristic.setValue(Arrays.copyOfRange(response, responseOffset, responseOffset + n));
            responseOffset += n;
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }
}
