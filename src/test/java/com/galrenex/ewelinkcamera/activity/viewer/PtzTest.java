/*
 * Exercises the Bluetooth LE pan-tilt gimbal from the camera's viewer screen: first binding it
 * through the settings dialog, then driving it with commands sent through the cloud socket. Before
 * each test a fresh account logs in, ViewerActivity starts from the intent that login produces,
 * and the test waits until the device registers once more with the socket. GimbalStandIn records
 * every packet and write chunk on its MOVE_TX and KEY_TX channels. showPtz and error read what the
 * device reported back to the cloud. Commands fail with 501 while no gimbal is bound and with 404
 * when out of range.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.ble.GimbalStandIn.KEY_TX;
import static standin.ble.GimbalStandIn.MOVE_TX;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galrenex.ewelinkcamera.AppDriver;
import com.galrenex.ewelinkcamera.CloudTest;
import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.Ptz.BLEController;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.websocket.CKWebSocketManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import standin.ble.GimbalStandIn;

/** The BLE pan-tilt gimbal: bound from the settings panel, driven by viewers through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class PtzTest extends CloudTest {
    /**
     * The three permissions in the order the viewer requests them, as checked after Bluetooth is
     * enabled.
     */
    private static final String[] BLE = {Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    static int accounts;
    AppDriver driver;
    ViewerActivity viewer;
    String id;

    /** Logs in, opens the viewer screen from the intent that login sends, waits for the device to register. */
    @Before
    public void openViewer() throws Exception {
        // Both singletons keep the first screen's context; each test has a new application.
        ReflectionHelpers.setStaticField(Class.forName("com.galrenex.ewelinkcamera.Ptz.BLEController$BLEControllerHolder"), "instance", null);
        ReflectionHelpers.setStaticField(CKWebSocketManager.class, "instance", null);
        String account = "ptz" + (++accounts) + "@example.com";
        cloud.addAccount(account, "secret123", "us", "+1");
        driver = openLogin();
        Intent intent = viewerIntent(driver, account);
        // The device id travels inside the intent's BundleArgs bundle as the serialized
        // ArgsDevice.
        id = ((Device) intent.getBundleExtra("BundleArgs").getSerializable("ArgsDevice")).getDeviceid();
        // Takes the registration count before the screen starts, so the wait below needs a new
        // registration and not an earlier one.
        int registered = cloud.socket().registrations(id);
        driver.start(intent, -1);
        viewer = (ViewerActivity) driver.current();
        assertTrue(driver.idleUntil(10000, () -> cloud.socket().registrations(id) > registered));
    }

    @Test
    public void settingsPanelBindsTheGimbal() {
        // The host adapter starts switched off, so binding first asks the system to enable
        // Bluetooth.
        BluetoothAdapter adapter = GimbalStandIn.hostBluetooth(false);
        driver.tap("user_setting").tap("bind_ble_component");
        ShadowActivity.IntentForResult enable = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

        GimbalStandIn.hostBluetooth(true);
        BluetoothDevice speaker = adapter.getRemoteDevice("AA:BB:CC:00:00:01");
        shadowOf(speaker).setName("Speaker");
        shadowOf(adapter).setBondedDevices(Collections.singleton(speaker));
        GimbalStandIn gimbal = new GimbalStandIn("PTZ-Gimbal", "11:22:33:44:55:66");
        // Reporting the enable request as accepted moves the flow on to the permission request.
        shadowOf(viewer).receiveResult(enable.intent, Activity.RESULT_OK, null);
        driver.idle();
        assertArrayEquals(BLE, shadowOf(viewer).getLastRequestedPermission().requestedPermissions);
        shadowOf(AppDriver.app()).grantPermissions(BLE);
        // Replays the permission answer with request code 200; a zero in each slot is
        // PackageManager.PERMISSION_GRANTED.
        viewer.onRequestPermissionsResult(200, BLE, new int[]{0, 0, 0});
        driver.idle();

        // The paired speaker, then the named gimbal found by the scan; choosing it pairs, then connects.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ble_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Speaker", ((BluetoothDevice) list.getAdapter().getItem(0)).getName());
        // Row 1 is the gimbal, after the paired speaker in row 0; finishPairing then completes the
        // bond that the click started.
        list.performItemClick(list.getChildAt(1), 1, 1);
        gimbal.finishPairing();
        assertTrue(driver.idleUntil(5000, () -> showPtz() == 1));
        assertTrue(gimbal.isConnected());
        TextView bound = ShadowDialog.getLatestDialog().findViewById(R.id.connectBle_name);
        assertEquals("PTZ-Gimbal", bound.getText().toString());
        // The bound address is also saved in the cached device.
        assertEquals("11:22:33:44:55:66", ((Device) FileUtils.deserialize(viewer, "device.cache")).getBindingBleMac());
        assertTrue(!shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Six seconds of main-looper time end the scan that binding left running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Scanning again, then Bluetooth switched off (and BLE scanning with it) before the scan's
        // six seconds are up.
        ShadowDialog.getLatestDialog().findViewById(R.id.scan).performClick();
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        GimbalStandIn.hostBluetooth(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    @Test
    public void viewerCommandsDriveTheGimbal() throws Exception {
        GimbalStandIn gimbal = bindGimbal();
        // Direction 1 at velocity 10 becomes a 9-byte move packet whose last byte is 17, which is
        // 1+5+1+10.
        cloud.socket().send(id, "{\"cam_pan_direction\":1,\"velocity\":10}");
        assertTrue(driver.idleUntil(5000, () -> gimbal.packets(MOVE_TX).size() == 1));
        assertArrayEquals(new byte[]{1, 0, 5, 0, 1, 0, 0, 10, 17}, gimbal.packets(MOVE_TX).get(0));
        assertEquals(0, error("{\"commonKey\":2}"));
        // Key 2 goes out as {1,0,2,0,2} followed by the checksum 1+2+2 = 5.
        assertArrayEquals(new byte[]{1, 0, 2, 0, 2, 5}, gimbal.packets(KEY_TX).get(0));
        // Moves while an earlier write (the key's, then a move's) is pending go out once it is taken.
        BLEController ble = BLEController.getInstance(AppDriver.app());
        ble.move(2, 20);
        assertTrue(driver.idleUntil(5000, () -> gimbal.packets(MOVE_TX).size() == 2));
        ble.move(8, 30);
        ble.move(4, 40);
        assertTrue(driver.idleUntil(5000, () -> gimbal.packets(MOVE_TX).size() == 4));
        // The fourth packet is the last move, direction 4 at 40, so its checksum is 1+5+4+40 = 50;
        // the 8/30 move is packet three.
        assertArrayEquals(new byte[]{1, 0, 5, 0, 4, 0, 0, 40, 50}, gimbal.packets(MOVE_TX).get(3));
    }

    @Test
    public void gimbalLeavingIsReported() {
        GimbalStandIn gimbal = bindGimbal();
        gimbal.switchOff();
        assertTrue(driver.idleUntil(5000, () -> showPtz() == 0));
    }

    @Test
    public void commandRulesAndPackets() throws Exception {
        // Before any gimbal is bound, both key kinds answer 501.
        assertEquals(501, error("{\"commonKey\":1}"));
        assertEquals(501, error("{\"keyProgress\":0}"));
        GimbalStandIn gimbal = bindGimbal();
        // Values just outside the accepted ranges (commonKey 1 to 4, keyProgress 0 to 100) get a
        // 404 reply.
        for (String outOfRange : new String[]{"{\"commonKey\":0}", "{\"commonKey\":5}", "{\"keyProgress\":-1}", "{\"keyProgress\":101}"}) {
            assertEquals(404, error(outOfRange));
        }
        assertEquals(0, error("{\"commonKey\":1}"));
        assertEquals(0, error("{\"commonKey\":4}"));
        assertEquals(0, error("{\"keyProgress\":0}"));
        assertEquals(0, error("{\"keyProgress\":100}"));
        // A pan with no velocity is dropped, so only the following one, at velocity 200, reaches
        // the gimbal.
        cloud.socket().send(id, "{\"cam_pan_direction\":2}");
        cloud.socket().send(id, "{\"cam_pan_direction\":4,\"velocity\":200}");
        assertTrue(driver.idleUntil(5000, () -> gimbal.packets(MOVE_TX).size() == 1));
        // The condition never holds, so this idles another 300 ms and gives any extra packet time
        // to arrive before the counts are checked.
        driver.idleUntil(300, () -> false);

        // Pan without velocity moves nothing; each packet goes in one write, checksum = low byte of the sum.
        assertEquals(1, gimbal.chunks(MOVE_TX).size());
        // 200 doesn't fit a signed byte, hence the casts; the checksum 1+5+4+200 = 210 still fits
        // in the low byte.
        assertArrayEquals(new byte[]{1, 0, 5, 0, 4, 0, 0, (byte) 200, (byte) 210}, gimbal.packets(MOVE_TX).get(0));
        List<byte[]> keys = gimbal.packets(KEY_TX);
        assertEquals(4, keys.size());
        assertEquals(4, gimbal.chunks(KEY_TX).size());
        // commonKey packets start with 1 and keyProgress packets with 2; for example, keyProgress
        // 100 gives {2,0,2,0,100} and the checksum 2+2+100 = 104.
        assertArrayEquals(new byte[]{1, 0, 2, 0, 1, 4}, keys.get(0));
        assertArrayEquals(new byte[]{1, 0, 2, 0, 4, 7}, keys.get(1));
        assertArrayEquals(new byte[]{2, 0, 2, 0, 0, 4}, keys.get(2));
        assertArrayEquals(new byte[]{2, 0, 2, 0, 100, 104}, keys.get(3));
    }

    /** Bluetooth on, permissions granted, the gimbal paired earlier: settings, bind, choose it. */
    private GimbalStandIn bindGimbal() {
        GimbalStandIn.hostBluetooth(true);
        shadowOf(AppDriver.app()).grantPermissions(BLE);
        // The gimbal is bonded before the dialog opens, so it shows up as the first row of the
        // list.
        GimbalStandIn gimbal = new GimbalStandIn("PTZ-Gimbal", "11:22:33:44:55:66");
        gimbal.device.createBond();
        gimbal.finishPairing();
        driver.tap("user_setting").tap("bind_ble_component");
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.ble_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(driver.idleUntil(5000, () -> showPtz() == 1));
        return gimbal;
    }

    /** A viewer's command through the cloud: the error of the device's reply. */
    private int error(String params) throws Exception {
        // Idling first lets the viewer screen finish queued work before the command is sent;
        // sendUpdate waits up to 5000 ms for the device's reply.
        driver.idle();
        return JsonParser.parseString(cloud.socket().sendUpdate(id, params, 5000)).getAsJsonObject().get("error").getAsInt();
    }

    /** The showPtz that the device reported last, or -1. */
    private int showPtz() {
        List<JsonObject> reports = cloud.socket().reports(id);
        // Scans newest first and skips reports that lack showPtz.
        for (int i = reports.size() - 1; i >= 0; i--) {
            if (reports.get(i).has("showPtz")) {
                return reports.get(i).get("showPtz").getAsInt();
            }
        }
        return -1;
    }
}
