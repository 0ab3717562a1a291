/*
 * Stand-in for the BLE pan-tilt gimbal that Ptz/BLEController drives (not the real device, which
 * is neither rebuilt nor reached). It plays the gimbal's side on Robolectric's Bluetooth shadows
 * (the host's adapter, scanner and GATT): it advertises its name in range of the host's scanner,
 * accepts pairing, serves one GATT service with the move TX/RX and key TX/RX characteristics that
 * BLEController looks for, reassembles the packets written to its TX characteristics from their
 * chunks and keeps those whose checksum (low byte of the sum of the preceding bytes) holds, and
 * can drop the link. Like a real link, it reports connection and completed writes a moment later
 * on the main looper, not inside the call that caused them, and refuses a write while an earlier
 * one is not yet reported.
 */
package standin.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GimbalStandIn {
    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID MOVE_TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID MOVE_RX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID KEY_TX = UUID.fromString("00004C5E-0000-1000-8000-00805F9B34FB");
    public static final UUID KEY_RX = UUID.fromString("00004C5B-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    private final Map<UUID, List<byte[]>> chunks = new HashMap<>();
    private final Map<UUID, List<byte[]>> packets = new HashMap<>();
    private final Map<UUID, ByteArrayOutputStream> pending = new HashMap<>();
    private final Handler link = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    /** The host's Bluetooth adapter switched on or off, with its list of paired devices. */
    public static BluetoothAdapter hostBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        if (adapter.getBondedDevices() == null) {
            shadowOf(adapter).setBondedDevices(new HashSet<>());
        }
        return adapter;
    }

    /** A gimbal switched on near the host: it advertises its name and service to the host's scanner. */
    public GimbalStandIn(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        ad.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ad.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -50, System.nanoTime()));
    }

    /** Pairing finishes (the person confirmed it): the host lists the gimbal and announces the bond. */
    public void finishPairing() {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }

    /** The gimbal is switched off or leaves range: every open link to it drops, writes stop arriving. */
    public void switchOff() {
        connected = false;
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Every write received on the TX characteristic, as it came (one chunk each). */
    public synchronized List<byte[]> chunks(UUID tx) {
        return new ArrayList<>(chunks.getOrDefault(tx, new ArrayList<>()));
    }

    /** The complete packets with a valid checksum received on the TX characteristic. */
    public synchronized List<byte[]> packets(UUID tx) {
        return new ArrayList<>(packets.getOrDefault(tx, new ArrayList<>()));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt host = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID tx : new UUID[]{MOVE_TX, KEY_TX}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(tx,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        for (UUID rx : new UUID[]{MOVE_RX, KEY_RX}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(rx,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            service.addCharacteristic(characteristic);
            host.allowCharacteristicNotification(characteristic);
        }
        host.addDiscoverableService(service);
        host.setGattCallback(new Link(host.getGattCallback()));
        link.post(() -> {
            connected = true;
            host.notifyConnection(device.getAddress());
        });
    }

    private synchronized void receive(UUID uuid, byte[] chunk) {
        chunks.computeIfAbsent(uuid, k -> new ArrayList<>()).add(chunk);
        ByteArrayOutputStream buffer = pending.computeIfAbsent(uuid, k -> new ByteArrayOutputStream());
        buffer.write(chunk, 0, chunk.length);
        byte[] data = buffer.toByteArray();
        // type (2), length (2) of the payload and checksum that follow, little-endian
        while (data.length >= 4) {
            int total = 4 + ((data[2] & 0xff) | (data[3] & 0xff) << 8);
            if (data.length < total) {
                break;
            }
            int sum = 0;
            for (int i = 0; i < total - 1; i++) {
                sum += data[i];
            }
            if ((byte) sum == data[total - 1]) {
                packets.computeIfAbsent(uuid, k -> new ArrayList<>()).add(Arrays.copyOf(data, total));
            }
            data = Arrays.copyOfRange(data, total, data.length);
        }
        buffer.reset();
        buffer.write(data, 0, data.length);
    }

    /** Carries the gimbal's answers to the host's callback; completed writes arrive later. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback host;

        Link(BluetoothGattCallback host) {
            this.host = host;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            host.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            host.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            host.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (connected) {
                receive(characteristic.getUuid(), characteristic.getValue().clone());
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                link.post(() -> {
                    shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    host.onCharacteristicWrite(gatt, characteristic, status);
                });
            }
        }
    }
}
