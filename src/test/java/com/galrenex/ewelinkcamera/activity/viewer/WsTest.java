/*
 * Robolectric tests that log in through the app, open the viewer screen and then watch, through
 * the cloud's device socket, how the device registers, reconnects, answers commands, reports its
 * own changes and is logged out. Every test calls openViewer first, which fills driver, device and
 * id, and the other helpers read those fields. camera() must follow when a test needs the
 * capturer, because logIn leaves the permission screen held. The socket is static and shared by
 * all tests, and each test keeps apart from the others by using its own account and so its own
 * device id. The clock helpers move the main looper's clock, so reconnect, resend and give-up
 * timers fire without real waiting.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.RadioButton;
import android.widget.Switch;

import com.galrenex.ewelinkcamera.AppDriver;
import com.galrenex.ewelinkcamera.CloudTest;
import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.Model.Master;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.WebRtc.WebrtcManager;
import com.galrenex.ewelinkcamera.activity.LoginActivity;
import com.galrenex.ewelinkcamera.activity.PermissionActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import org.webrtc.Camera2WithAECapturer;
import org.webrtc.Camera2WithAESession;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.cloud.DeviceSocket;
import standin.kvs.KvsViewer;

/** The device's websocket session with the cloud while the viewer screen lives. */
@RunWith(RobolectricTestRunner.class)
public class WsTest extends CloudTest {
    /**
     * Opened once for the class and never replaced. A test that changes its acks or refusal
     * switches must set them back, or later tests inherit the change.
     */
    static DeviceSocket socket;
    AppDriver driver;
    /**
     * Read from the viewer intent's "ArgsDevice" extra. Assertions on it work because the app
     * keeps changing this same object as commands arrive.
     */
    Device device;
    /**
     * The device id that filters registrations, reports and replies on the shared socket.
     */
    String id;

    @BeforeClass
    public static void openSocket() {
        socket = cloud.socket();
    }

    /** Logs in, opens the viewer and waits for the device to register. */
    void openViewer(String account) {
        // The account must exist in the cloud before the login form is submitted.
        cloud.addAccount(account, "secret123", "us", "+1");
        driver = openLogin();
        logIn(account);
    }

    void logIn(String account) {
        // A filled country field is the sign that the login screen has finished loading.
        assertTrue(driver.idleUntil(10000, () -> driver.text("countryEd").length() > 0));
        // The permission screen (and so the camera) is held until the device is online.
        driver.hold(PermissionActivity.class).start(viewerIntent(driver, account), -1);
        device = (Device) driver.current().getIntent().getBundleExtra("BundleArgs").getSerializable("ArgsDevice");
        id = device.getDeviceid();
        // Registration happens on the socket, so the test waits for it separately from the screen
        // change.
        assertTrue(driver.idleUntil(10000, () -> socket.online(id)));
    }

    /** The permissions are granted: the camera is set up. */
    void camera() {
        // Starts the activity that logIn held, with result 1, so the viewer goes on to set up the
        // camera.
        driver.start(driver.nextHeld(), 1);
        driver.idle();
    }

    static void advance(int seconds) {
        // idleFor moves the main looper's clock and runs every task that falls due in that span,
        // so timers of many seconds fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Advances the clock a second at a time until the condition holds: the seconds it took. */
    int secondsUntil(int max, java.util.function.BooleanSupplier condition) {
        // The bound is inclusive, so there are max + 1 checks. The method returns how many
        // one-second steps passed before the condition held, or -1 if it never did. For example, a
        // reconnect due 10 s after a drop fails the checks at s = 0 to 9 and returns 10.
        for (int s = 0; s <= max; s++) {
            if (driver.idleUntil(200, condition)) {
                return s;
            }
            advance(1);
        }
        return -1;
    }

    /** Advances the clock 10 s at a time, up to rounds times, until the condition holds. */
    boolean clockUntil(int rounds, java.util.function.BooleanSupplier condition) {
        // Each round moves the clock 10 s before it checks, so rounds = 10 covers up to 100 s of
        // clock time.
        for (int i = 0; i < rounds; i++) {
            advance(10);
            if (driver.idleUntil(400, condition)) {
                return true;
            }
        }
        return false;
    }

    /** Sends a command as a viewer's app does; the error of the device's reply. */
    int command(String params) throws Exception {
        // The sequence number returned by send is the key of the reply. The reply stays null until
        // the device answers.
        long sequence = socket.send(id, params);
        assertTrue(driver.idleUntil(6000, () -> socket.reply(sequence) != null));
        return new JSONObject(socket.reply(sequence)).getInt("error");
    }

    void battery(int level) {
        // A scale of 100 makes the level a percentage.
        AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        driver.idle();
    }

    long reportsWith(String key) {
        // Counts every report that contains the key, over the whole session for this id, so a
        // count also includes reports from earlier in the test.
        return socket.reports(id).stream().filter(p -> p.has(key)).count();
    }

    @Test
    public void connectsRegistersReconnectsAndTimesOut() {
        openViewer("ws1@example.com");
        // After login the device has registered exactly once.
        assertEquals(1, socket.registrations(id));
        assertTrue(socket.drop(id));
        // The reconnect is expected no sooner than 10 s of clock time after the drop.
        int seconds = secondsUntil(15, () -> socket.online(id));
        assertTrue(seconds >= 10);
        assertEquals(2, socket.registrations(id));

        // No reply in 5 s: the update is answered 504 locally and sent again, the band stays unreported.
        socket.setAcks(false);
        // With acks off, this first report gets no answer.
        battery(85);
        assertTrue(driver.idleUntil(3000, () -> reportsWith("battery") == 1));
        advance(5);
        // After 5 s with no answer, the same report is sent a second time.
        assertTrue(driver.idleUntil(3000, () -> reportsWith("battery") == 2));
        socket.setAcks(true);
        // A level of 86 is still in the same band as 85 (>= 80). That band has not been
        // acknowledged yet, so the level is reported again, and this time it is answered.
        battery(86);
        assertTrue(driver.idleUntil(3000, () -> reportsWith("battery") == 3));
        // Answered: not sent again, and the band is done.
        advance(5);
        battery(90);
        // The condition is never true, so this call simply lets pending work run for the whole
        // bound.
        driver.idleUntil(1000, () -> false);
        assertEquals(3, reportsWith("battery"));

        // Refused, the device tries 20 times and then gives up.
        socket.setRefuse(true);
        // The count starts from the total attempts so far, because the socket is shared.
        int attempts = socket.attempts();
        socket.drop(id);
        for (int i = 1; i <= 20; i++) {
            int n = attempts + i;
            // Each of the 20 attempts must arrive within 100 s of clock time after the one before
            // it.
            assertTrue(clockUntil(10, () -> socket.attempts() == n));
        }
        // A 21st attempt does not come within a further 30 s.
        assertFalse(clockUntil(3, () -> socket.attempts() > attempts + 20));
        // Refusal is switched off again so that later tests on the shared socket can connect.
        socket.setRefuse(false);
    }

    @Test
    public void cameraCommands() throws Exception {
        openViewer("ws2@example.com");
        camera();
        // Holds the width of the last frame, its rotation and the frame count. An array is used so
        // that the sink lambda can write to it.
        int[] frame = new int[3];
        ((ViewerActivity) driver.current()).getWebRtcManager().localVideoTrack.addSink(f -> {
            frame[0] = f.getBuffer().getWidth();
            frame[1] = f.getRotation();
            frame[2]++;
        });
        assertEquals(0, command("{\"sharpness\":0}"));
        // With sharpness 0, frames arrive at the device's SD preview width.
        assertTrue(driver.idleUntil(3000, () -> frame[0] == device.getPreviewWidthSD()));
        // The change is also saved to the device.cache file.
        assertEquals(0, ((Device) FileUtils.deserialize(AppDriver.app(), "device.cache")).getSharpness());

        assertEquals(0, command("{\"rotate\":1}"));
        // Rotate 1 shows up as a frame rotation of 90 degrees.
        assertTrue(driver.idleUntil(3000, () -> frame[1] == 90));

        assertEquals(0, command("{\"torch\":1}"));
        assertTrue(device.getTorch());
        // The torch state is read from a static flag on the camera session.
        assertTrue(Camera2WithAESession.torched);
        assertEquals(0, command("{\"torch\":0}"));
        assertFalse(Camera2WithAESession.torched);

        assertEquals(0, command("{\"autoLowLight\":1}"));
        assertEquals(1, device.getAutoLowLight());

        // Rear (1) to front: the device reports its new direction itself.
        assertEquals(0, command("{\"screenFlip\":1}"));
        assertTrue(driver.idleUntil(3000, () -> reportsWith("direction") == 1));
        assertEquals(0, device.getDirection());
        assertEquals(0, socket.reports(id).get(socket.reports(id).size() - 1).get("direction").getAsInt());
        // the front camera ("1") runs
        assertEquals("1", cameraName(((ViewerActivity) driver.current()).getWebRtcManager()));

        // Left, the camera stays stopped when auto low light changes; a sharpness command starts
        // it, and the screen's end stops it.
        WebrtcManager rtc = ((ViewerActivity) driver.current()).getWebRtcManager();
        // Pauses the viewer, so it is no longer on screen.
        driver.controller().pause();
        assertEquals(0, command("{\"autoLowLight\":0}"));
        // A low-light change alone does not restart capture while the viewer is paused.
        assertFalse(rtc.getIsCapturing());
        assertEquals(0, command("{\"sharpness\":1}"));
        // Frames counted up to this point; a larger count later shows that capture has restarted.
        int started = frame[2];
        assertTrue(driver.idleUntil(3000, () -> frame[2] > started));
        driver.controller().stop().destroy();
        // No frame may arrive after stop and destroy.
        int stopped = frame[2];
        driver.idleUntil(300, () -> false);
        assertEquals(stopped, frame[2]);
    }

    @Test
    public void settingAndSoundCommands() throws Exception {
        openViewer("ws3@example.com");
        assertEquals(0, command("{\"motion_detect\":3}"));
        // A motion level of 3 turns on the switch, is saved as the MOTION_LEVEL preference and is
        // stored in the cached device.
        assertTrue(((Switch) driver.view("motion_detect_switch")).isChecked());
        assertEquals(3, AppDriver.app().getSharedPreferences("CONFIG", 0).getInt("MOTION_LEVEL", 0));
        assertEquals(3, ((Device) FileUtils.deserialize(AppDriver.app(), "device.cache")).getMotionDetect());

        assertEquals(0, command("{\"alarm\":1}"));
        Vibrator vibrator = (Vibrator) AppDriver.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(driver.idleUntil(3000, () -> shadowOf(vibrator).isVibrating()));
        // The alarm vibrates for 10,000 ms.
        assertEquals(10000, shadowOf(vibrator).getMilliseconds());
        // The sound pool is private to the alarm handler, so it is read by reflection.
        SoundPool pool = ReflectionHelpers.getField(((ViewerActivity) driver.current()).alarmHandlerWithLifecycleObserver, "soundPool");
        assertTrue(driver.idleUntil(3000, () -> shadowOf(pool).wasResourcePlayed(R.raw.alarm)));

        // Without do-not-disturb access the ringer is left alone.
        AudioManager audio = (AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // 403 is the device's reply when it has no do-not-disturb access.
        assertEquals(403, command("{\"speakOn\":true}"));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        NotificationManager notifications = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        assertEquals(0, command("{\"speakOn\":true}"));
        // Once access is granted, speaker on sets the ringer to normal and the device's speak
        // value to 2.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(2, device.getSpeak());
        assertEquals(0, command("{\"speakOn\":false}"));
        // The looper runs before the ringer is read back.
        driver.idle();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0, device.getSpeak());

        // Before the camera is set up, low light and the microphone switch are kept for it, and
        // heat is left alone.
        assertEquals(0, command("{\"autoLowLight\":1}"));
        // The value is kept on the device before any camera exists.
        assertEquals(1, device.getAutoLowLight());
        driver.tap("user_setting");
        driver.tap("microphone_container");
        assertEquals(0, device.getMicrophone());
        driver.tap("overheat_protection_container");
        driver.tap("overheat_protection_container");
        // The value reads 1 after two taps.
        assertEquals(1, device.getOverheatProtection());
        // Android gives EXTRA_TEMPERATURE in tenths of a degree Celsius, so 450 is 45.0 °C.
        overheat(450);
        camera();
        // The microphone value set before the camera existed leaves the new audio track disabled.
        assertFalse(((ViewerActivity) driver.current()).getWebRtcManager().localAudioTrack.enabled());
    }

    @Test
    public void feedbackCommandUploadsTheLog() throws Exception {
        openViewer("ws4@example.com");
        assertEquals(0, command("{\"feedback\":1}"));
        // The feedback command makes the device upload its log as a "user-feedback" upload within
        // 10 s.
        assertTrue(driver.idleUntil(10000, () -> uploads("user-feedback") == 1));
    }

    long uploads(String type) {
        // The cloud's server threads add uploads while holding this same lock, so the list is read
        // under it.
        synchronized (cloud.state()) {
            return cloud.state().uploads.stream().filter(u -> u.deviceid.equals(id) && u.type.equals(type)).count();
        }
    }

    @Test
    public void deviceReportsItsChanges() {
        openViewer("ws5@example.com");
        camera();
        // Right after camera setup, the device reports this exact object (play type 0 and the app
        // version) once.
        String type = "{\"playType\":0,\"fwVersion\":\"" + AppInfo.getAppVersion(AppDriver.app()) + "\"}";
        assertTrue(driver.idleUntil(3000, () -> reports(type) == 1));
        assertReport("{\"record\":1}", () -> driver.tap("local_recording"));
        assertReport("{\"motion_detect\":2}", () -> driver.tap("motion_detect"));
        driver.tap("user_setting");
        assertReport("{\"microphone\":0}", () -> driver.tap("microphone_container"));
        RadioButton front = driver.view("front_camera");
        front.setPressed(true);
        assertReport("{\"direction\":0}", () -> driver.tap("front_camera"));

        // The ringer: normal is speaker on, vibrate and silent are off (sent once).
        assertReport("{\"speakOn\":true}", () -> ringer(AudioManager.RINGER_MODE_NORMAL));
        assertReport("{\"speakOn\":false}", () -> ringer(AudioManager.RINGER_MODE_VIBRATE));
        ringer(AudioManager.RINGER_MODE_SILENT);

        // One battery report per band: >= 80, 21-79, 11-20, <= 10.
        int[] levels = {85, 90, 50, 30, 15, 5, 8};
        for (int level : levels) {
            battery(level);
            // Each broadcast is handled before the next level is sent.
            driver.idleUntil(300, () -> false);
        }
        assertTrue(driver.idleUntil(3000, () -> reportsWith("battery") == 4));

        assertReport("{\"showPtz\":1}", () -> AppDriver.app().sendBroadcast(
                new Intent("com.galrenex.ewelink_camera.ACTION_NOTIFY_PTZ").putExtra("state", 1)));
        // The counts are checked again after the PTZ report, which must not have added any extra
        // reports.
        assertEquals(2, reportsWith("speakOn"));
        assertEquals(4, reportsWith("battery"));

        // Overheated while a viewer watches: health 3, once.
        KvsViewer viewer = KvsViewer.request(cloud, id, "app", true, false);
        String watched = AppDriver.app().getString(R.string.camera_connect);
        // The status text changes once the viewer is connected.
        assertTrue(driver.idleUntil(20000, () -> driver.text("camera_status_text").equals(watched)));
        assertReport("{\"health\":3}", () -> overheat(450));
        // A second overheat while still overheated adds no health report.
        overheat(460);
        driver.idleUntil(500, () -> false);
        assertEquals(1, reportsWith("health"));
        viewer.leave();
    }

    /** The name of the camera that the manager's capturer runs: "0" back, "1" front. */
    static String cameraName(WebrtcManager rtc) throws Exception {
        // The capturer is reached by reflection: the manager's private captureHolder, then its
        // vcapturer, then the cameraName field declared on the superclass of
        // Camera2WithAECapturer.
        Field holder = WebrtcManager.class.getDeclaredField("captureHolder");
        holder.setAccessible(true);
        Object captureHolder = holder.get(rtc);
        Field capturer = captureHolder.getClass().getDeclaredField("vcapturer");
        capturer.setAccessible(true);
        Field name = Camera2WithAECapturer.class.getSuperclass().getDeclaredField("cameraName");
        name.setAccessible(true);
        return (String) name.get(capturer.get(captureHolder));
    }

    void overheat(int temperature) {
        // The fixed level of 8 keeps the battery in the <= 10 band.
        AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 8)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
        driver.idle();
    }

    void ringer(int mode) {
        AppDriver.app().sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
        driver.idle();
    }

    /** The device sends these params by itself after the action. */
    void assertReport(String params, Runnable action) {
        // Only reports that match exactly are counted, and the action must add exactly one within
        // 3 s. The params string is the failure message.
        long before = reports(params);
        action.run();
        assertTrue(params, driver.idleUntil(3000, () -> reports(params) == before + 1));
    }

    long reports(String params) {
        JsonObject expected = JsonParser.parseString(params).getAsJsonObject();
        // Gson compares whole objects, so a report with extra keys does not match.
        return socket.reports(id).stream().filter(expected::equals).count();
    }

    @Test
    public void failedRegisterOrDeleteNotifyLogsOut() {
        openViewer("ws6@example.com");
        camera();
        // The device's key changed in the cloud: the next register fails.
        cloud.state().devices.get(id).devicekey = "revoked";
        socket.drop(id);
        // The failed register is expected to bring back the login screen within 100 s of clock
        // time.
        assertTrue(clockUntil(10, () -> driver.current() instanceof LoginActivity));
        assertLoggedOut();

        // Releases the held screen with result 1 before logging in again.
        driver.start(driver.nextHeld(), 1);
        logIn("ws6@example.com");
        camera();
        // The cloud's delete notice alone sends the app back to login.
        assertTrue(socket.deleteNotify(id));
        assertTrue(driver.idleUntil(5000, () -> driver.current() instanceof LoginActivity));
        assertLoggedOut();

        // The link drops and the viewer closes before the reconnect is due: it stays closed.
        driver.start(driver.nextHeld(), 1);
        int registered = socket.registrations(id);
        logIn("ws6@example.com");
        // The last viewer's link is still online: the new link has registered before counting.
        assertTrue(driver.idleUntil(10000, () -> socket.registrations(id) > registered));
        // The attempt total is taken before the drop. After the viewer closes, no new attempt may
        // follow within 30 s of clock time.
        int attempts = socket.attempts();
        socket.drop(id);
        // Lets the drop be handled before the viewer is closed.
        driver.idleUntil(500, () -> false);
        driver.hold(ViewerActivity.class).current().finish();
        driver.idle();
        assertFalse(clockUntil(3, () -> socket.attempts() > attempts));
    }

    void assertLoggedOut() {
        // The login screen is started with forceExit set and shows the login-overdue dialog.
        assertTrue(driver.current().getIntent().getBooleanExtra("forceExit", false));
        assertEquals(AppDriver.app().getString(R.string.login_overdue), AppDriver.dialogText());
        // The user cache stays on disk with login 0, while the device and master caches are
        // removed.
        assertEquals(0, ((User) FileUtils.deserialize(AppDriver.app(), "user.cache")).getLogin());
        assertNull(FileUtils.deserialize(AppDriver.app(), "device.cache"));
        assertNull(FileUtils.deserialize(AppDriver.app(), "master.cache"));
    }

    @Test
    public void testBroadcastIsHandledAsASocketMessage() {
        Master cached = new Master();
        // The cached credential expires one hour (3,600,000 ms) from now, so a view request can be
        // answered from the cached channel without asking the cloud.
        cached.setCredentialExpire(System.currentTimeMillis() + 3600000);
        FileUtils.serialize(AppDriver.app(), cached, "master.cache");
        openViewer("ws7@example.com");
        // Before the camera is set up: an update without params, a sharpness change and a view
        // request answered from the cached channel.
        testBroadcast("{\"action\":\"update\"}");
        testBroadcast("{\"action\":\"update\",\"params\":{\"sharpness\":0}}");
        assertEquals(0, ((Device) FileUtils.deserialize(AppDriver.app(), "device.cache")).getSharpness());
        testBroadcast("{\"action\":\"update\",\"params\":{\"videoReq\":{\"from\":\"web\",\"clientId\":\"c1\"}}}");
        camera();
        testBroadcast("{\"action\":\"update\",\"params\":{\"rotate\":1}}");
        // Rotate 1 is stored on the device as a rotation of 90.
        assertEquals(90, device.getRotation());
    }

    void testBroadcast(String message) {
        // The package is set to the app's own package.
        Intent test = new Intent(WsServiceWorker.ACTION_TEST_WS).setPackage(AppDriver.app().getPackageName())
                .putExtra(WsServiceWorker.ACTION_TEST_WS_EXTRA, message);
        // Android hands a receiver that an activity registered that activity as its context
        // (Robolectric's sendBroadcast hands its ContextImpl), so it is delivered here as Android does.
        for (ShadowApplication.Wrapper receiver : shadowOf(AppDriver.app()).getRegisteredReceivers()) {
            // Only receivers whose filter lists the test action are called, and each is called
            // directly with the current activity as its context.
            if (receiver.intentFilter.hasAction(test.getAction())) {
                receiver.broadcastReceiver.onReceive(driver.current(), test);
            }
        }
        // Lets work posted by the receivers run before the test checks any result.
        driver.idle();
    }
}
