package com.galrenex.ewelinkcamera.Ptz;

/**
 * Observer of the gimbal's BLE connection state. BLEController's GATT callback holds one; the
 * connection state itself reaches the app as the ACTION_NOTIFY_PTZ broadcast, so nothing is
 * called on it.
 */
public class StateObserver {
}
