/*
 * Drives a Bluetooth LE device through one process-wide instance. connectBLE bonds if needed and
 * opens a GATT link. On connect, the callback creates two CharacterWriter objects, broadcasts the
 * link state and requests an MTU of 247. The MTU callback starts service discovery, and discovery
 * binds each writer's TX and RX characteristics by UUID and turns on notifications for RX. move,
 * commonKey and keyProgress then build small little-endian packets that end in a checksum byte and
 * hand them to a writer. The writer sends at most 20 bytes per write and continues from
 * onCharacteristicWrite. A disconnect reports connectFail and broadcasts state 0.
 */
package com.galrenex.ewelinkcamera.Ptz;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrenex.ewelinkcamera.Broadcast.BroadcastParamsConst;
import com.galrenex.ewelinkcamera.Log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BLEController {
    private final static String TAG = BLEController.class.getSimpleName();
    /**
     * Kept from the first getInstance call and used only to send the link-state broadcasts.
     */
    private final Application appContext;

    /**
     * Pairs one TX/RX characteristic with the shared GATT and holds the packet being sent; the
     * cursor counts how many bytes of characteristicData have been written. BLEController fills
     * characteristicTx/Rx during discovery and characteristicData before each send, by writing the
     * fields directly.
     */
    public static class CharacterWriter {
        /**
         * 20 bytes is the payload of one write at the default ATT MTU of 23 minus its 3-byte
         * header; the constant stays 20 even after a larger MTU is granted.
         */
        private static final int BLE_MAX_SEND_LENGTH = 20;
        private int characteristicCursor;
        private byte[] characteristicData;
        private BluetoothGattCharacteristic characteristicTx;
        private BluetoothGattCharacteristic characteristicRx;
        private BluetoothGatt gatt;

        public CharacterWriter(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        /**
         * 每次最多发送20个byte，剩余数据在onCharacteristicWrite回调中继续发送
         */
        private void writeDataToChar() {
            Log.i(TAG, "writeDataToChar");
            // Before discovery binds a TX characteristic, or after clear(), nothing is written and
            // any data set by the caller stays in place.
            if (characteristicTx == null) {
                Log.i(TAG, "characteristicTx = null");
                return;
            }
            // Locks on the class object, which both writers share, so sends from callers and from
            // the GATT callback thread run one at a time.
            synchronized (BLEController.class) {
                if (gatt == null) {
                    Log.i(TAG, "mBleGatt is null !!!");
                    return;
                }
                if (characteristicData == null) {
                    Log.i(TAG, "no data to send");
                    return;
                }
                // Example: a 45-byte packet goes out as 20, then 20, then 5 bytes. The 6- and
                // 9-byte packets built in this class each fit in one write.
                int size;
                if (characteristicCursor + BLE_MAX_SEND_LENGTH <= characteristicData.length) {
                    size = BLE_MAX_SEND_LENGTH;
                } else {
                    size = characteristicData.length - characteristicCursor;
                }
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                byteOut.write(characteristicData, characteristicCursor, size);
                byte[] realData = byteOut.toByteArray();
                Log.i(TAG, " send data is :" + Arrays.toString(realData));
                characteristicTx.setValue(byteOut.toByteArray());
                characteristicTx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                // A write the platform refuses (an earlier one still pending) keeps the cursor and
                // data for the next onCharacteristicWrite.
                if (!gatt.writeCharacteristic(characteristicTx)) return;

                characteristicCursor += size;
                // After the last byte, the data is dropped and the cursor reset, so the extra
                // writeDataToChar calls made from onCharacteristicWrite stop at "no data to send".
                if (characteristicCursor == characteristicData.length) {
                    characteristicData = null;
                    characteristicCursor = 0;
                }
            }
        }

        /**
         * Unbinds both characteristics and drops pending data, but keeps the gatt reference; later
         * sends stop at the null-TX check until a new discovery binds them again.
         */
        public void clear() {
            this.characteristicTx = null;
            this.characteristicRx = null;
            this.characteristicCursor = 0;
            this.characteristicData = null;
        }

    }

    /**
     * Holds the lazily created instance; the field is assigned in getInstance, not by class
     * initialization.
     */
    private static class BLEControllerHolder {
        private static BLEController instance;
    }

    private BLEController(Application appContext) {
        this.appContext = appContext;
    }

    /**
     * Keeps the Application from the first call; arguments passed to later calls are ignored.
     */
    public static BLEController getInstance(Application appContext) {
        if (BLEControllerHolder.instance == null) {
            BLEControllerHolder.instance = new BLEController(appContext);
        }
        return BLEControllerHolder.instance;
    }

    /**
     * Logs each bonded device's name and address and returns the adapter's bonded set as it is.
     */
    public Set<BluetoothDevice> getPairedDevices() {
        // Gets the default Bluetooth adapter.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String deviceBTName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                Log.i(TAG, "pairedDevices deviceName:" + deviceBTName + ",deviceHardwareAddress:" + deviceHardwareAddress);
            }
        }
        return pairedDevices;
    }

    /**
     * Bonds first if the device is not paired, closes any existing connection, then connects with
     * autoConnect false. An exception is logged and reported to the listener as connectFail.
     */
    public void connectBLE(Context activity, BluetoothDevice btDev, OnBLEConnection listener) {
        LogUtil.i(TAG, "connectBLE mac:" + btDev.getAddress());
        try {
            // createBond runs through reflection and its boolean result is ignored; the connect
            // goes ahead right away.
            if (!getPairedDevices().contains(btDev)) {
                ClsUtils.createBond(btDev.getClass(), btDev);
            }
            BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btDev.getAddress());
            if (remoteDevice == null) {
                LogUtil.i(TAG, "no this device");
            }
            // Tears down any previous link first, which also clears both writers' characteristics
            // and pending data.
            if (mBleGatt != null) {
                disConnect();
            }
            // The listener is stored before connectGatt so the callback can report to it.
            mOnBLEConnection = listener;
            // autoConnect false asks for a direct connection attempt, and every event goes to the
            // shared mConnectCallBack.
            mBleGatt = remoteDevice.connectGatt(activity, false, mConnectCallBack);
        } catch (Exception e) {
            LogUtil.i(TAG, "connectBLE exception :" + e.getMessage());
            listener.connectFail();
        }
    }

    /**
     * Disconnects and closes the GATT, then empties both writers without discarding them. An
     * exception while closing is logged, and the writers are still cleared.
     */
    public void disConnect() {
        LogUtil.i(TAG, "disconnect");
        if (mBleGatt != null) {
            try {
                LogUtil.i(TAG, "need disconnect");
                mBleGatt.disconnect();
                mBleGatt.close();
                mBleGatt = null;
            } catch (Exception e) {
                LogUtil.i(TAG, "disconnect catch error");
            }
        }
        if (moveAndDegreeHandler != null) {
            moveAndDegreeHandler.clear();
        }
        if (commonKeyHandler != null) {
            commonKeyHandler.clear();
        }
    }

    /**
     * TX and RX UUID candidates for the movement writer; a characteristic that matches any listed
     * UUID is bound.
     */
    static class MoveAndDegreeUIIDHolder {
        private static final UUID[] CHARACTERISTIC_TX_UUID_LIST = {UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"), UUID.fromString("00004B5C-0000-1000-8000-00805F9B34FB")};
        private static final UUID[] CHARACTERISTIC_RX_UUID_LIST = {UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"), UUID.fromString("00004B5B-0000-1000-8000-00805F9B34FB")};
    }

    /**
     * Single TX and RX UUIDs for the key writer, used by both commonKey and keyProgress.
     */
    static class CommonKeyUIIDHolder {
        private static final UUID[] CHARACTERISTIC_TX_UUID_LIST = {UUID.fromString("00004C5E-0000-1000-8000-00805F9B34FB")};
        private static final UUID[] CHARACTERISTIC_RX_UUID_LIST = {UUID.fromString("00004C5B-0000-1000-8000-00805F9B34FB")};
    }


    /**
     * Linear equality search; an empty array gives false.
     */
    private boolean matchesAny(UUID[] buckets, UUID target) {
        for (UUID bucket : buckets) {
            if (target.equals(bucket)) return true;
        }
        return false;
    }

    /**
     * The current link from connectGatt; null before the first connect and after a clean
     * disConnect.
     */
    private BluetoothGatt mBleGatt;
    private OnBLEConnection mOnBLEConnection;
    /**
     * Both writers are created fresh on each STATE_CONNECTED, so characteristics bound by an
     * earlier discovery do not carry over.
     */
    private CharacterWriter moveAndDegreeHandler;
    private CharacterWriter commonKeyHandler;

    /**
     * Walks every characteristic of every discovered service and logs its IDs. A characteristic is
     * bound to a writer when its UUID is in that writer's TX or RX list, and RX matches also get
     * notifications enabled on the local side. A later match for the same role replaces an earlier
     * one.
     */
    private void discoverCharacteristic(BluetoothGatt gatt) {
        Log.i(TAG, "discoverCharacteristic");
        List<BluetoothGattService> service = gatt.getServices();
        for (BluetoothGattService bluetoothGattService : service) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    bluetoothGattService.getCharacteristics();
            Log.i(TAG, "\t\t\t"
                    + "Service:\t\t\t\t\t\t\t\t"
                    + " 0x"
                    + String.format("%02X", bluetoothGattService.getInstanceId())
                    + ", 0x"
                    + get16BitsUuid(bluetoothGattService.getUuid()));

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                Log.i(TAG, "  \t\t\t"
                        + "Characteristic:\t "
                        + "0x"
                        + String.format("%02X", gattCharacteristic.getInstanceId())
                        + ", 0x"
                        + get16BitsUuid(gattCharacteristic.getUuid())
                        + ", 0x"
                        + String.format("%02X", gattCharacteristic.getProperties()));
                if (moveAndDegreeHandler != null) {
                    if (matchesAny(MoveAndDegreeUIIDHolder.CHARACTERISTIC_TX_UUID_LIST, gattCharacteristic.getUuid()))
                        moveAndDegreeHandler.characteristicTx = gattCharacteristic;
                    else if (matchesAny(MoveAndDegreeUIIDHolder.CHARACTERISTIC_RX_UUID_LIST, gattCharacteristic.getUuid())) {
                        moveAndDegreeHandler.characteristicRx = gattCharacteristic;
                        gatt.setCharacteristicNotification(gattCharacteristic, true);
                    }
                } else {
                    Log.i(TAG, "moveAndDegreeHandler is not setted");
                }
                if (commonKeyHandler != null) {
                    if (matchesAny(CommonKeyUIIDHolder.CHARACTERISTIC_TX_UUID_LIST, gattCharacteristic.getUuid()))
                        commonKeyHandler.characteristicTx = gattCharacteristic;
                    else if (matchesAny(CommonKeyUIIDHolder.CHARACTERISTIC_RX_UUID_LIST, gattCharacteristic.getUuid())) {
                        commonKeyHandler.characteristicRx = gattCharacteristic;
                        gatt.setCharacteristicNotification(gattCharacteristic, true);
                    }
                } else {
                    Log.i(TAG, "commonKeyHandler is not setted");
                }
            }
        }

        // Readiness is logged for the movement writer only.
        if (moveAndDegreeHandler.characteristicTx == null || moveAndDegreeHandler.characteristicRx == null) {
            Log.i(TAG, "*** The Tx/Rx characteristic disappear.");
        } else {
            Log.i(TAG, "*** The Tx/Rx service is ready.");
        }
    }

    /**
     * Builds a 9-byte little-endian packet: type 1, length 5, the direction byte, two zero bytes,
     * the velocity byte, and a checksum equal to 1+5+direction+0+velocity truncated to 8 bits.
     * Example: direction 3 and velocity 40 give [1,0,5,0,3,0,0,40,49]. Only the low 8 bits of
     * direction and velocity are sent.
     */
    public void move(int direction, int velocity) {
        LogUtil.i(TAG, "direction:" + direction + ",velocity:" + velocity);


        ByteBuffer byteBuffer = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort((short) 0x01);
        byteBuffer.putShort((short) 0x05); //line length
        byteBuffer.put((byte) direction);
        byteBuffer.putShort((short) 0);
        byteBuffer.put((byte) velocity);
        byteBuffer.put((byte) (6 + direction + 0 + velocity)); //CKS
        Log.i(TAG, "move :" + Arrays.toString(byteBuffer.array()));
        if (moveAndDegreeHandler == null) {
            LogUtil.e(TAG, " moveAndDegreeHandler is null", new Exception("moveAndDegreeHandler is null"));
            return;
        }
        // Overwrites any packet the writer still holds.
        moveAndDegreeHandler.characteristicData = byteBuffer.array();
        moveAndDegreeHandler.writeDataToChar();
    }

    /**
     * Builds a 6-byte packet: type 1, length 2, the key, and a checksum of 3+key truncated to a
     * byte; key 7 gives [1,0,2,0,7,10]. Returns false only when no writer exists yet, before the
     * first connect; true does not mean the write went out.
     */
    public boolean commonKey(byte key) {
        LogUtil.i(TAG, "commonKey:" + key);

        ByteBuffer byteBuffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort((short) 0x01);
        byteBuffer.putShort((short) 0x02); //line length
        byteBuffer.put(key);
        byteBuffer.put((byte) (3 + key));
        Log.i(TAG, "commonKey :" + Arrays.toString(byteBuffer.array()));
        if (commonKeyHandler == null) {
            return false;
        }
        commonKeyHandler.characteristicData = byteBuffer.array();
        commonKeyHandler.writeDataToChar();
        return true;
    }

    /**
     * Same layout as commonKey but with type 2, so the checksum is 2+2+progress; progress 50 gives
     * [2,0,2,0,50,54].
     */
    public boolean keyProgress(byte progress) {
        LogUtil.i(TAG, "progress:" + progress);

        ByteBuffer byteBuffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort((short) 0x02);
        byteBuffer.putShort((short) 0x02); //line length
        byteBuffer.put(progress);
        byteBuffer.put((byte) (4 + progress));
        Log.i(TAG, "progress :" + Arrays.toString(byteBuffer.array()));
        if (commonKeyHandler == null) {
            return false;
        }
        commonKeyHandler.characteristicData = byteBuffer.array();
        commonKeyHandler.writeDataToChar();
        return true;
    }

    private final BluetoothGattCallback mConnectCallBack = new BluetoothGattCallback() {

        StateObserver observer = new StateObserver();

        // On connect, the listener hears first, then new writers replace the old ones, then the
        // state is broadcast, then the MTU request is made and its answer starts discovery. Until
        // discovery completes, the writers have no TX, so sends stay unwritten.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt,
                                            final int status, final int newState) {
            LogUtil.i(TAG, "onConnectionStateChange newState:" + newState);
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                mOnBLEConnection.connectSuccess(gatt.getDevice());
                moveAndDegreeHandler = new CharacterWriter(gatt);
                commonKeyHandler = new CharacterWriter(gatt);

                //notice connect state
                Intent intent = new Intent(BroadcastParamsConst.ACTION_NOTIFY_PTZ.ACTION_NAME_);
                intent.putExtra(BroadcastParamsConst.ACTION_NOTIFY_PTZ.ACTION_STATE, 1);
                appContext.sendBroadcast(intent);

                // Discovery is started from onMtuChanged, so it follows this request rather than
                // the connect itself.
                boolean mtuResult = gatt.requestMtu(247);
                Log.i(TAG, "requestMtu result:" + mtuResult);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mOnBLEConnection.connectFail();

                //notice connect state
                Intent intent = new Intent(BroadcastParamsConst.ACTION_NOTIFY_PTZ.ACTION_NAME_);
                intent.putExtra(BroadcastParamsConst.ACTION_NOTIFY_PTZ.ACTION_STATE, 0);
                appContext.sendBroadcast(intent);
            }
        }

        // Starts service discovery without checking status, so it runs whether or not the new MTU
        // was granted.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "onMtuChanged");
            super.onMtuChanged(gatt, mtu, status);
            gatt.discoverServices();
        }

        // Also ignores status and binds whatever services the stack reports.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered");
            super.onServicesDiscovered(gatt, status);
            discoverCharacteristic(gatt);
        }


        // Each completed write sends the next chunk for the writer whose TX UUID matches, then
        // lets the other writer send a chunk that a refused write kept.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicWrite");
            // Matching uses only the TX lists, so a completed write to any other characteristic
            // triggers nothing.
            if (matchesAny(MoveAndDegreeUIIDHolder.CHARACTERISTIC_TX_UUID_LIST, characteristic.getUuid())) {
                Log.i(TAG, "moveAndDegreeHandler onCharacteristicWrite,check and write  remains data");
                moveAndDegreeHandler.writeDataToChar();
                commonKeyHandler.writeDataToChar();
            } else if (matchesAny(CommonKeyUIIDHolder.CHARACTERISTIC_TX_UUID_LIST, characteristic.getUuid())) {
                Log.i(TAG, "commonkeyhandler onCharacteristicWrite,check and write  remains data");
                commonKeyHandler.writeDataToChar();
                moveAndDegreeHandler.writeDataToChar();
            }
        }

        // Notifications from the bound RX characteristics arrive here and are only logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged");
            super.onCharacteristicChanged(gatt, characteristic);
        }
    };


    /**
     * Shifts the upper 64 bits right by 32 and prints them in hex, which gives the first group of
     * the UUID without leading zeros: 00004B5C-0000-... prints 4B5C. The shift is signed, so a
     * UUID whose first hex digit is 8 or above prints with FFFFFFFF in front.
     */
    private static String get16BitsUuid(UUID uuid) {
        return String.format("%X", uuid.getMostSignificantBits() >> 32);
    }


}
