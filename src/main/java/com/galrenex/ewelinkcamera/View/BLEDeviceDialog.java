/*
 * Dialog that lists paired and nearby Bluetooth devices, binds one to the given IDevice and
 * connects to it. Construction reads the stored bound address, connects to it if that device is
 * paired, and starts a scan. Paired devices and scan results fill the list but leave out the bound
 * address, which appears in the bind row once connected. Tapping a row either connects a paired
 * device or starts bonding an unpaired one. The bond broadcast, the connection callbacks and the
 * handler messages then bring the result to the UI thread, save the address and rescan. show
 * registers the bond receiver and dismiss unregisters it, so the two must come in pairs.
 */
package com.galrenex.ewelinkcamera.View;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrenex.ewelinkcamera.Adapter.BLEDevicesAdapter;
import com.galrenex.ewelinkcamera.Log.LogUtil;
import com.galrenex.ewelinkcamera.Model.IDevice;
import com.galrenex.ewelinkcamera.Ptz.BLEController;
import com.galrenex.ewelinkcamera.Ptz.ClsUtils;
import com.galrenex.ewelinkcamera.Ptz.OnBLEConnection;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.Util.ParsedBleAd;

import java.util.ArrayList;

public class BLEDeviceDialog extends Dialog implements AdapterView.OnItemClickListener {

    private static final String TAG = "BLEDeviceDialog";

    private final Context _context;
    private final BLEDevicesAdapter mAdapter;
    private final ArrayList<BluetoothDevice> mBleDeviceList = new ArrayList<>();

    /**
     * Address of the bound device; null or empty means none. It is also updated on a successful
     * connection and cleared when the device is no longer paired.
     */
    private String mStoreBLEAddress;
    private ImageView refreshIv;
    private Animation refreshAnim;
    /**
     * While this is true, every named device found is listed and the manufacturer id check is
     * skipped.
     */
    private static final boolean FIND_ANY_BLE = true; //true : 查找所有的BLE设备，false 查找 MANUFACTURER_DATA_INKEE 设备
    /**
     * Compared with the parsed manufacturer field when the filter is on; comparing a Short to a
     * short unboxes it, so values are compared, not references.
     */
    private static final Short MANUFACTURER_DATA_INKEE = Short.valueOf((short) 0x534b);
    private final TextView mConnectedDevice;
    private final LinearLayout mBindContainer;
    private final ImageView mSelectionImageView;
    /**
     * Progress bar of the most recently tapped row; it is hidden on success, on failure or on the
     * next tap.
     */
    private ProgressBar mCurrentProgressBar;
    private IDevice _deviceInterface;
    /**
     * Device whose bond was started from a list tap, so the bond receiver can tell it apart from
     * other bonds.
     */
    private BluetoothDevice mBondingDevice;

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Unnamed devices are dropped before their scan record is parsed.
            if (result.getDevice().getName() == null) {
                return;
            }

            ParsedBleAd bleAd = ClsUtils.parseScanRecodeData(result.getScanRecord().getBytes());
            LogUtil.di(TAG, "bleAd:" + bleAd.toString());
            LogUtil.di(TAG, "mSelectStoreBLEAddress:" + mStoreBLEAddress);
            LogUtil.di(TAG, "result.getDevice().getAddress():" + result.getDevice().getAddress());

            if (FIND_ANY_BLE || bleAd.manufacturer == MANUFACTURER_DATA_INKEE) { //是我们硬件的设备
                // A device is listed at most once and never when it is the bound one, which the
                // bind row shows instead; each addition redraws the adapter.
                if (!mBleDeviceList.contains(result.getDevice())
                        && !result.getDevice().getAddress().equals(mStoreBLEAddress)) {
                    mBleDeviceList.add(result.getDevice());
                    mAdapter.refresh(mBleDeviceList);
                }
            }

        }
    };

    private final OnBLEConnection onBLEConnection = new OnBLEConnection() {
        @Override
        public void connectSuccess(BluetoothDevice bleDevice) {
            LogUtil.di(TAG, "connectSuccess");
            // Address and name travel in a message, so the view and binding updates run in
            // mUIHandler on its looper rather than inside this callback.
            Message message = mUIHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("address", bleDevice.getAddress());
            bundle.putString("name", bleDevice.getName());
            message.setData(bundle);
            message.what = BLUETOOTH_CONNECTED;
            message.sendToTarget();
        }

        @Override
        public void connectFail() {
            LogUtil.di(TAG, "connectFail");
            mUIHandler.sendEmptyMessage(BLUETOOTH_CONNECT_FAIL);
        }
    };
    /**
     * When the device chosen in the list finishes bonding, it is connected; any other completed
     * bond reconnects the stored address.
     */
    BroadcastReceiver BTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                LogUtil.di(TAG, "bond state:" + device.getBondState());
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    // Only a bond started by a tap matches mBondingDevice; the return stops the
                    // fallback reconnect from also running.
                    if (device.equals(mBondingDevice)) {
                        BLEController.getInstance((Application) _context.getApplicationContext()).connectBLE(_context, device, onBLEConnection);
                        return;
                    }
                    doConnectBleIfSelected();

                }
            }
        }
    };

    /**
     * Message codes for mUIHandler. Only CONNECTED, CONNECT_FAIL and GO_CONNECT have cases, so any
     * other code is just logged.
     */
    private static final int BLUETOOTH_BONDING = 1000; //正在配对设备
    private static final int BLUETOOTH_BONDED = 1001; //配对设备成功
    private static final int BLUETOOTH_CONNECTED = 1002; //连接设备成功
    private static final int BLUETOOTH_CONNECT_FAIL = 1003; //连接设备失败
    private static final int BLUETOOTH_GO_CONNECT = 1004; //去连接设备

    /**
     * Uses the looper of the thread that builds the dialog, so messages are handled on that
     * thread.
     */
    Handler mUIHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtil.i(TAG, "UIHandler get message :" + msg.what);
            switch (msg.what) {
                case BLUETOOTH_CONNECTED: {
                    mBindContainer.setVisibility(View.VISIBLE);
                    mConnectedDevice.setText(msg.getData().getString("name"));
                    mSelectionImageView.setVisibility(View.VISIBLE);
                    if (mCurrentProgressBar != null) {
                        mCurrentProgressBar.setVisibility(View.GONE);
                    }
                    String address = msg.getData().getString("address");
                    // The new address becomes the bound one on the device and here, so later scans
                    // and list rebuilds leave it out.
                    _deviceInterface.setBindingBleMac(address);
                    mStoreBLEAddress = address;

                    // Writes the updated device to the "device.cache" file through FileUtils.
                    FileUtils.serialize(_context, _deviceInterface, "device.cache");

                    // Rescanning rebuilds the list without the newly bound device.
                    startScan();
                }
                break;
                case BLUETOOTH_CONNECT_FAIL: {
                    if (mCurrentProgressBar != null) {
                        mCurrentProgressBar.setVisibility(View.GONE);
                    }
                }
                break;
                case BLUETOOTH_GO_CONNECT: {
                    doConnectBleIfSelected();
                }
                break;

            }
        }
    };

    /**
     * Does nothing for a null or empty stored address. Otherwise it calls connectBLE for each
     * paired device whose address matches the stored one, so an unpaired stored device is not
     * connected.
     */
    private void doConnectBleIfSelected() {
        if (mStoreBLEAddress!=null && !mStoreBLEAddress.equals("")) {
            for (BluetoothDevice ble :
                    BLEController.getInstance((Application) _context.getApplicationContext()).getPairedDevices()) {
                LogUtil.di(TAG, "paired device:" + ble.getName());
                if (ble.getAddress().equals(mStoreBLEAddress)) {
                    BLEController.getInstance((Application) _context.getApplicationContext()).connectBLE(_context, ble, onBLEConnection);
                }
            }
        }

    }

    public BLEDeviceDialog(Context context, IDevice deviceInterface) {
        super(context, R.style.bleDialog);
        _context = context;
        _deviceInterface = deviceInterface;
        mAdapter = new BLEDevicesAdapter(context);

        View view = LayoutInflater.from(context).inflate(R.layout.ble_device_ll, null);
        refreshIv = view.findViewById(R.id.scan);

        refreshAnim = AnimationUtils.loadAnimation(context, R.anim.refresh_ble);
        LinearInterpolator lin = new LinearInterpolator();
        refreshAnim.setInterpolator(lin);
        mConnectedDevice = view.findViewById(R.id.connectBle_name);

        mBindContainer = view.findViewById(R.id.bind_ble_container);

        mBindContainer.setVisibility(View.GONE);
        refreshIv.setOnClickListener(v -> startScan());

        mSelectionImageView = view.findViewById(R.id.selection);

        ListView bleList = view.findViewById(R.id.ble_list);
        bleList.setAdapter(mAdapter);
        bleList.setOnItemClickListener(this);
        setContentView(view);
        resizeDialog(context);

        // Read before the first connect attempt and scan, because both of them depend on it.
        mStoreBLEAddress = deviceInterface.getBindingBleMac();
        LogUtil.di(TAG, "mSelectStoreBLEAddress:" + mStoreBLEAddress);
        doConnectBleIfSelected();
        startScan();
    }

    private void resizeDialog(Context context) {
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        // For example, on a 1080x2340 display the dialog becomes 1872 high and 432 wide.
        layoutParams.height = (int) (display.getHeight() * 0.8); // 高度设置为屏幕的0.8
        layoutParams.width = (int) (display.getWidth() * 0.4); // 宽度设置为屏幕的0.4
        getWindow().setAttributes(layoutParams);
    }

    private void startScan() {
        LogUtil.di(TAG, "startScan");
        if (refreshAnim != null) {
            refreshIv.startAnimation(refreshAnim);
        }
        // The list is rebuilt on each scan, so devices that stopped advertising drop out.
        mBleDeviceList.clear();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter or an LE scanner, it returns without scanning after the list has been
        // cleared.
        if (bluetoothAdapter == null) {
            return;
        }
        if (bluetoothAdapter.getBluetoothLeScanner() == null) {
            return;
        }

        // Records whether the stored address is still among the paired devices. If it is not, the
        // local binding is cleared so the device can be listed again.
        boolean isShouldRemove = false;
        for (BluetoothDevice ble :
                BLEController.getInstance((Application) _context.getApplicationContext()).getPairedDevices()) {
            if (!ble.getAddress().equals(mStoreBLEAddress)) {
                mBleDeviceList.add(ble);
            } else {
                isShouldRemove = true;
            }
        }
        if (!isShouldRemove) {
            mStoreBLEAddress = null;
        }
        if (mBleDeviceList.size()!=0) {
            int indexToRemove = -1;
            for (int i = 0; i < mBleDeviceList.size(); i++) {
                if (mBleDeviceList.get(i).getAddress().equals(mStoreBLEAddress)) {
                    indexToRemove = i;
                }
            }

            if (indexToRemove != -1) {
                mBleDeviceList.remove(indexToRemove);
            }

            // The adapter shows paired devices before any scan result arrives.
            mAdapter.refresh(mBleDeviceList);
        }


        // Low-latency mode and no filter (null), so every advertisement nearby reaches
        // scanCallback.
        ScanSettings scanSettings = new ScanSettings.Builder().
                setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).
                build();
        bluetoothAdapter.getBluetoothLeScanner().startScan(null, scanSettings, scanCallback);

        // Created without a looper argument, so it uses the current thread's looper.
        Handler handler = new Handler();
        // The scan runs for 6000 ms; then the refresh animation is cleared and the scan is
        // stopped.
        handler.postDelayed(() -> {
            if (refreshAnim != null) {
                refreshIv.clearAnimation();
            }
            // Stops through the adapter captured when this scan started; with Bluetooth switched
            // off meanwhile it has no scanner, and the scan has already ended.
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }, 6000);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        BluetoothDevice selectedDevice = (BluetoothDevice) adapterView.getItemAtPosition(position);
        LogUtil.di(TAG, "onItemClick device:" + selectedDevice.getName());
        if (mCurrentProgressBar != null) {
            mCurrentProgressBar.setVisibility(View.GONE);
        }
        // Looks up the progress bar inside the tapped row view, so only that row shows progress.
        mCurrentProgressBar = view.findViewById(R.id.progress_bar);
        mCurrentProgressBar.setVisibility(View.VISIBLE);
        BluetoothDevice device = (BluetoothDevice) adapterView.getItemAtPosition(position);
        // A paired device is connected at once. An unpaired one is bonded first, and BTReceiver
        // connects it once the bond completes.
        if (BLEController.getInstance((Application) _context.getApplicationContext()).getPairedDevices().contains(device)) {
            BLEController.getInstance((Application) _context.getApplicationContext()).connectBLE(_context, device, onBLEConnection);
        } else {
            mBondingDevice = device;
            device.createBond();
        }
    }

    @Override
    public void show() {
        super.show();
        IntentFilter deviceChangeFilter = new IntentFilter();
        deviceChangeFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registers again on each show, so each show needs a matching dismiss; unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        _context.registerReceiver(BTReceiver, deviceChangeFilter);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        _context.unregisterReceiver(BTReceiver);
    }
}
