/*
 * Receives BLEController's connect success, and its connect failures or disconnects.
 */
package com.galrenex.ewelinkcamera.Ptz;

import android.bluetooth.BluetoothDevice;

public interface OnBLEConnection {
    void connectSuccess(BluetoothDevice device);
    void connectFail();

}
