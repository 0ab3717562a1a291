/*
 * Robolectric tests that drive the camera viewer screen end to end: logging in, granting its
 * permission request, then exercising each settings panel and checking the effects in the device
 * cache, the preferences, the cloud's recorded requests, broadcasts and the live preview.
 * openViewer builds on logIn to give each test a running viewer, and the small helpers read frame
 * counts, switch states, brightness and camera threads back out. Every viewer a test opens goes
 * into the shared opened list so the @After method can stop its capture before the next test.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.galrenex.ewelinkcamera.AppDriver;
import com.galrenex.ewelinkcamera.CloudTest;
import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.WebRtc.WebrtcManager;
import com.galrenex.ewelinkcamera.activity.CameraFAQActivity;
import com.galrenex.ewelinkcamera.activity.LoginActivity;
import com.galrenex.ewelinkcamera.activity.PermissionActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.SurfaceViewRenderer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends CloudTest {
    /**
     * Registered once in addAccount, so every test logs in as this same account.
     */
    private static final String ACCOUNT = "vera@example.com";
    /**
     * Static because the helpers are static; each test fills it and stopCameras empties it.
     */
    private static final List<ViewerActivity> opened = new ArrayList<>();

    @BeforeClass
    public static void addAccount() {
        // @BeforeClass runs once before any test, so the account and its device limit are shared
        // by all tests in the class.
        cloud.addAccount(ACCOUNT, "secret123", "us", "+1");
        cloud.setDeviceLimit(ACCOUNT, 100);
    }

    /** The stand-in cameras run on their own threads: stop those of this test's screens. */
    @After
    public void stopCameras() {
        for (ViewerActivity viewer : opened) {
            WebrtcManager rtc = viewer.getWebRtcManager();
            // The manager can still be null, as in a viewer whose permission request was never
            // answered, and only a running capture is stopped.
            if (rtc != null && rtc.getIsCapturing()) rtc.stopCapture();
        }
        opened.clear();
    }

    /** Logs in on the login screen and returns the viewer intent that the login sends. */
    static Intent logIn() {
        return viewerIntent(openLogin(), ACCOUNT);
    }

    /** The viewer opened from the login, its permission request granted, the preview running. */
    static AppDriver openViewer() {
        // The viewer intent comes from the login flow, so the screen opens with the device and
        // account the login produced.
        AppDriver d = new AppDriver().start(logIn(), -1);
        opened.add((ViewerActivity) d.current());
        // Fails the test at once if the preview never starts, so later assertions never run
        // against a dead camera.
        assertTrue(previewRuns(d));
        return d;
    }

    /** The stand-in's record of the device that the viewer runs as. */
    static CloudState.Device cloudDevice(AppDriver d) {
        // Reads the Device that the viewer was started with from its intent bundle and matches its
        // id against the cloud's list for the account; get() throws if no device matches.
        String id = ((Device) d.current().getIntent().getBundleExtra("BundleArgs").getSerializable("ArgsDevice")).getDeviceid();
        return cloud.devicesOf(ACCOUNT).stream().filter(c -> c.deviceid.equals(id)).findFirst().get();
    }

    static long frames(AppDriver d) {
        return ((SurfaceViewRenderer) d.view("camera_view")).getFrameCount();
    }

    static boolean previewRuns(AppDriver d) {
        long before = frames(d);
        // Needs at least three new frames within 5 s: with 10 frames before, the count must reach
        // 13.
        return d.idleUntil(5000, () -> frames(d) > before + 2);
    }

    static Device cached() {
        // Returns whatever was last saved as the device cache; after logout this is null.
        return (Device) FileUtils.deserialize(AppDriver.app(), "device.cache");
    }

    static String text(int id) {
        return AppDriver.app().getString(id);
    }

    static boolean checked(AppDriver d, String id) {
        return d.<CompoundButton>view(id).isChecked();
    }

    static float brightness(AppDriver d) {
        // screenBrightness is a 0 to 1 fraction, so scaling by 255 lets asserts compare against
        // system brightness values: 1 means 1/255, the dimmed level.
        return d.current().getWindow().getAttributes().screenBrightness * 255;
    }

    /** True once, if the app sent this broadcast since the last call. */
    static boolean broadcastSent(String action) {
        // Checks and then clears the recorded broadcasts, so each call only sees broadcasts sent
        // since the previous call.
        boolean sent = shadowOf(AppDriver.app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
        shadowOf(AppDriver.app()).clearBroadcastIntents();
        return sent;
    }

    /** A finger on the camera picture (no view takes it, so the screen itself gets it). */
    static void touch(AppDriver d, int action, long at) {
        View camera = d.view("camera_view");
        int[] xy = new int[2];
        camera.getLocationInWindow(xy);
        // Coordinates are the camera view's centre in window space; down time and event time are
        // both set to the given instant, which lets tests space taps precisely.
        MotionEvent e = MotionEvent.obtain(at, at, action, xy[0] + camera.getWidth() / 2f, xy[1] + camera.getHeight() / 2f, 0);
        d.current().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap as a finger gives it: the view is pressed while it is clicked. */
    static void press(AppDriver d, String id) {
        View v = d.view(id);
        // The view reports itself pressed during the click, as it would under a real finger, for
        // code that checks the pressed state.
        v.setPressed(true);
        v.performClick();
        v.setPressed(false);
        d.idle();
    }

    /** The stand-in camera ("0" rear, "1" front) that is delivering frames, or null. */
    static Thread camera(String name) {
        // Looks up the live camera thread by its name among all threads in the process.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("StandInCamera-" + name) && t.isAlive()).findFirst().orElse(null);
    }

    static void battery(AppDriver d, int temperature) {
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 450 is 45.0 °C; level 50 of scale
        // 100 is half charge.
        AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        d.idle();
    }

    @Test
    public void opensFromLoginAsksPermissionsThenShowsPreviewStatusAndBanner() {
        // The permission screen is held back instead of started, so its request can be inspected
        // first.
        AppDriver d = new AppDriver().hold(PermissionActivity.class).start(logIn(), -1);
        opened.add((ViewerActivity) d.current());
        Intent ask = d.nextHeld();
        assertEquals(Arrays.asList(VIEWER_PERMISSIONS), Arrays.asList(ask.getStringArrayExtra("key_permission_array")));
        // Until the permissions are answered, the viewer has not created its WebRTC manager.
        assertNull(((ViewerActivity) d.current()).getWebRtcManager());
        d.start(ask, 1).idle();
        assertTrue(previewRuns(d));
        assertEquals(text(R.string.camera_on_wait_connect), d.text("camera_status_text"));
        assertEquals(View.GONE, d.view("recordingLL").getVisibility());
        ImageView slide = (ImageView) d.<ViewGroup>view("banner").getChildAt(0);
        assertTrue(d.idleUntil(10000, () -> slide.getDrawable() != null));

        // The next launch opens the viewer with the saved device: set to record, the bar shows at
        // once; in low-power mode, the screen starts dimmed.
        Device saved = cached();
        saved.setRecord(1);
        saved.setLowPowerMode(1);
        FileUtils.serialize(AppDriver.app(), saved, "device.cache");
        // Launching the app again with the viewer held captures the intent the app would open from
        // the saved cache; a fresh driver then starts it.
        AppDriver recording = new AppDriver().start(new AppDriver().hold(ViewerActivity.class).launch().nextHeld(), -1);
        opened.add((ViewerActivity) recording.current());
        assertTrue(previewRuns(recording));
        assertEquals(View.VISIBLE, recording.view("recordingLL").getVisibility());
        assertEquals(text(R.string.recording), recording.text("recording"));
        // Low-power mode from the cache dims the screen to 1/255 as soon as the viewer opens.
        assertEquals(1, brightness(recording), 0.01);
    }

    @Test
    public void normalPanelRecordingMotionLowPowerAndAutoDim() {
        AppDriver d = openViewer();
        // Called only to clear broadcasts sent while the viewer opened, so the checks below see
        // just those caused by the taps.
        broadcastSent("");
        d.tap("local_recording");
        // Each tap flips recording in the cache, the switch, the recording bar and sends the
        // record preference broadcast.
        assertEquals(1, cached().getRecord());
        assertTrue(checked(d, "local_recording_switch"));
        assertEquals(View.VISIBLE, d.view("recordingLL").getVisibility());
        assertTrue(broadcastSent(WebrtcManager.ACTION_RECORD_PRERFERENCE_CHANGE));
        d.tap("local_recording");
        assertEquals(0, cached().getRecord());
        assertFalse(checked(d, "local_recording_switch"));
        assertEquals(View.GONE, d.view("recordingLL").getVisibility());
        assertTrue(broadcastSent(WebrtcManager.ACTION_RECORD_PRERFERENCE_CHANGE));

        // Motion detection off keeps its level in the preferences; on brings it back.
        AppDriver.app().getSharedPreferences("CONFIG", 0).edit().putInt("MOTION_LEVEL", 3).commit();
        d.tap("motion_detect");
        // Turning detection on takes the saved level 3 as the cached value; turning it off writes
        // 0 to the cache but leaves the preference at 3.
        assertEquals(3, cached().getMotionDetect());
        assertTrue(checked(d, "motion_detect_switch"));
        assertTrue(broadcastSent(WebrtcManager.ACTION_MOTION_PRERFERENCE_CHANGE));
        d.tap("motion_detect");
        assertEquals(0, cached().getMotionDetect());
        assertFalse(checked(d, "motion_detect_switch"));
        assertEquals(3, AppDriver.app().getSharedPreferences("CONFIG", 0).getInt("MOTION_LEVEL", 0));
        assertTrue(broadcastSent(WebrtcManager.ACTION_MOTION_PRERFERENCE_CHANGE));

        // Low-power mode after the confirmation; a double tap gives the system brightness back.
        Settings.System.putInt(d.current().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        d.tap("low_power_mode");
        assertEquals(text(R.string.low_power_mode_dialog_content), AppDriver.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(1, brightness(d), 0.01);
        assertEquals(1, cached().getLowPowerMode());
        // Two taps 100 ms apart, each 50 ms long, make the double tap that leaves low-power mode.
        long t = SystemClock.uptimeMillis();
        touch(d, MotionEvent.ACTION_DOWN, t);
        touch(d, MotionEvent.ACTION_UP, t + 50);
        touch(d, MotionEvent.ACTION_DOWN, t + 150);
        touch(d, MotionEvent.ACTION_UP, t + 200);
        assertEquals(120, brightness(d), 0.01);
        assertEquals(0, cached().getLowPowerMode());

        // Auto-dim 180 s after the last touch; a finger held down keeps the screen bright.
        touch(d, MotionEvent.ACTION_DOWN, SystemClock.uptimeMillis());
        // With the finger still down, 200 s exceeds the 180 s timeout yet the screen stays bright.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertEquals(120, brightness(d), 0.01);
        touch(d, MotionEvent.ACTION_UP, SystemClock.uptimeMillis());
        // The timer counts from the finger's release: 179 s later the screen is still bright, and
        // at 180 s it dims.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        assertEquals(120, brightness(d), 0.01);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, brightness(d), 0.01);
        // Auto-dim lowers brightness without turning low-power mode on in the cache.
        assertEquals(0, cached().getLowPowerMode());
    }

    @Test
    public void settingsPanelDirectionDndMicrophoneAndOverheat() {
        AppDriver d = openViewer();
        d.tap("user_setting");
        assertEquals(View.VISIBLE, d.view("back_press").getVisibility());
        assertTrue(checked(d, "rear_camera"));
        assertNotNull(camera("0"));
        press(d, "front_camera");
        assertTrue(checked(d, "front_camera"));
        assertFalse(checked(d, "rear_camera"));
        // The cache stores direction 0 for the front camera and 1 for the rear.
        assertEquals(0, cached().getDirection());
        // Switching restarts capture: the rear camera thread ends and the front one starts
        // delivering frames.
        assertTrue(d.idleUntil(10000, () -> camera("1") != null && camera("0") == null));
        assertTrue(previewRuns(d));
        press(d, "rear_camera");
        assertEquals(1, cached().getDirection());
        assertTrue(d.idleUntil(10000, () -> camera("0") != null && camera("1") == null));

        d.tap("auth_muting");
        // The do-not-disturb row opens the system screen for notification policy access.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(d.current()).getNextStartedActivityForResult().intent.getAction());

        AudioManager audio = AppDriver.app().getSystemService(AudioManager.class);
        WebrtcManager rtc = ((ViewerActivity) d.current()).getWebRtcManager();
        d.tap("microphone_container");
        // Turning the microphone off writes 0 to the cache, mutes the system microphone and
        // disables the local WebRTC audio track; turning it back on undoes all three.
        assertEquals(0, cached().getMicrophone());
        assertFalse(checked(d, "microphone_switch"));
        assertTrue(audio.isMicrophoneMute());
        assertFalse(rtc.localAudioTrack.enabled());
        d.tap("microphone_container");
        assertEquals(1, cached().getMicrophone());
        assertTrue(checked(d, "microphone_switch"));
        assertFalse(audio.isMicrophoneMute());
        assertTrue(rtc.localAudioTrack.enabled());

        // Overheat protection goes to the cloud's device settings; while on, heat stops the capture.
        CloudState.Device device = cloudDevice(d);
        d.tap("overheat_protection_container");
        // Protection starts on, so the first tap sends overheatNotify 0 to the cloud's device
        // settings; the request is recorded.
        assertTrue(d.idleUntil(5000, () -> Integer.valueOf(0).equals(device.settings.get("overheatNotify"))));
        assertTrue(cloud.state().requests.contains("us-apia.galrenex.cc/v2/d/settings"));
        assertEquals(0, cached().getOverheatProtection());
        assertFalse(checked(d, "protection_switch"));
        battery(d, 450);
        // With protection off, 45.0 °C leaves capture running.
        assertTrue(rtc.getIsCapturing());
        d.tap("overheat_protection_container");
        assertTrue(d.idleUntil(5000, () -> Integer.valueOf(1).equals(device.settings.get("overheatNotify"))));
        assertEquals(1, cached().getOverheatProtection());
        battery(d, 450);
        // With protection on, 45.0 °C stops capture, and 30.0 °C starts it again.
        assertFalse(rtc.getIsCapturing());
        battery(d, 300);
        assertTrue(rtc.getIsCapturing());
        assertTrue(previewRuns(d));
    }

    @Test
    public void recordingPanelChecksTheMaximumDurationAndLinksTheHistory() {
        // 409.6 MB free in Movies: 8192 s of recording.
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), 200000, 100000, 100000);
        AppDriver d = openViewer();
        d.tap("recording_settings");
        // 8192 s is 2 h 16 min 32 s; the screen shows whole minutes, so the cached maximum is 136
        // × 60 = 8160 s.
        assertEquals(String.format(text(R.string.recording_time), "02", "16"), d.text("recording_time_text"));
        assertEquals(8160, cached().getDuration());
        d.tap("record_duration_edit");
        // Fractions, an empty hour field and zero are refused as non-positive; 2 h 17 min is 137
        // minutes, one more than the 136 available; 9 minutes is refused as below the minimum.
        String[][] rejected = {{"1.5", "0", text(R.string.enter_positive_integer)}, {"", "30", text(R.string.enter_positive_integer)},
                {"0", "0", text(R.string.enter_positive_integer)}, {"2", "17", text(R.string.record_time_overflow)},
                {"0", "9", text(R.string.available_total_duration_min)}};
        for (String[] entry : rejected) {
            d.type("record_duration_hour_ed", entry[0]).type("record_duration_min_ed", entry[1]).tap("record_duration_confirm");
            assertEquals(entry[2], ShadowToast.getTextOfLatestToast());
            // A refused entry leaves the cached duration at its previous value.
            assertEquals(8160, cached().getDuration());
        }
        d.type("record_duration_hour_ed", "1").type("record_duration_min_ed", "30").tap("record_duration_confirm");
        // 1 h 30 min is 90 × 60 = 5400 s; the fields then lock and the edit button shows again.
        assertEquals(5400, cached().getDuration());
        assertFalse(d.view("record_duration_hour_ed").isEnabled());
        assertEquals(View.VISIBLE, d.view("record_duration_edit").getVisibility());

        d.tap("video_history");
        Intent history = shadowOf(d.current()).getNextStartedActivityForResult().intent;
        // The history row opens the documents UI at the DCIM folder where recordings are stored.
        assertEquals("content://com.android.externalstorage.documents/document/primary:%2fDCIM%2fewelink%2f",
                history.getData().toString());
        assertEquals("vnd.android.document/root", history.getType());
    }

    @Test
    public void userInfoPanelUpdateFaqDownloadAndLogout() {
        // A cloud version above the app's own 1.0.0 makes the user panel show the update dot.
        cloud.setLatestVersion("9.0.0");
        AppDriver d = openViewer();
        d.tap("user_info");
        assertEquals("vera", d.text("nickName"));
        assertEquals(ACCOUNT, d.text("user_account"));
        assertEquals("1.0.0", d.text("app_version_text"));
        assertTrue(d.idleUntil(5000, () -> d.view("red_point").getVisibility() == View.VISIBLE));
        d.tap("app_version_component");
        assertEquals(text(R.string.app_upgrade_content), AppDriver.dialogText());
        AppDriver.dialogDismiss();
        // Lowering it back to the app's version keeps the rest of the test from prompting for an
        // update.
        cloud.setLatestVersion("1.0.0");

        assertTrue(d.idleUntil(5000, () -> cloud.state().requests.contains("appcms.vendor-cn.example/appcms-service/v2/camera-qa.json")));
        // Always waits the full 500 ms, letting the FAQ response be handled before the FAQ screen
        // opens.
        d.idleUntil(500, () -> false);
        d.tap("user_faq");
        assertTrue(d.current() instanceof CameraFAQActivity);
        ListView faq = d.view("faq_list");
        assertEquals(3, faq.getAdapter().getCount());
        assertEquals("Why can't a viewer connect to the camera?", faq.getAdapter().getItem(0));
        // Each FAQ title comes with a link, passed to the FAQ screen as a list extra.
        assertTrue(d.current().getIntent().getStringArrayListExtra("faqDataLink").get(0)
                .startsWith("https://appcms.vendor-cn.example/pages/faq-connect"));
        d.tap("faq_back_press");
        assertTrue(d.current() instanceof ViewerActivity);

        d.tap("download_app_component");
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ic_close_dialog));
        ShadowDialog.getLatestDialog().findViewById(R.id.ic_close_dialog).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Activity viewer = d.current();
        d.tap("logout");
        assertEquals(text(R.string.logout_dialog_content_string), AppDriver.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(d.idleUntil(5000, () -> d.current() instanceof LoginActivity));
        assertTrue(viewer.isFinishing());
        // The default of true makes this pass only when the extra is present and set to false.
        assertFalse(d.current().getIntent().getBooleanExtra("forceExit", true));
        // Logout keeps the user cache but marks it logged out, and deletes the device and master
        // caches.
        assertEquals(0, ((User) FileUtils.deserialize(AppDriver.app(), "user.cache")).getLogin());
        assertNull(cached());
        assertNull(FileUtils.deserialize(AppDriver.app(), "master.cache"));
    }

    @Test
    public void backFromAPanelPauseResumeAndRotation() {
        AppDriver d = openViewer();
        d.tap("user_info").tap("back_press");
        // Back from a panel hides the back button and shows the normal panel again.
        assertEquals(View.GONE, d.view("back_press").getVisibility());
        assertTrue(d.view("local_recording").isShown());

        WebrtcManager rtc = ((ViewerActivity) d.current()).getWebRtcManager();
        d.controller().pause();
        // Pausing stops capture, and the frame count stays the same over the following 300 ms.
        assertFalse(rtc.getIsCapturing());
        long stopped = frames(d);
        d.idleUntil(300, () -> false);
        assertEquals(stopped, frames(d));
        d.controller().resume();
        assertTrue(rtc.getIsCapturing());
        assertTrue(previewRuns(d));

        Activity viewer = d.current();
        Thread before = camera("0");
        // Rotating to landscape keeps the same activity instance but replaces the rear camera
        // thread with a new one.
        RuntimeEnvironment.setQualifiers("+land");
        d.controller().configurationChange();
        assertSame(viewer, d.current());
        assertTrue(d.idleUntil(10000, () -> camera("0") != null && camera("0") != before));
        assertTrue(previewRuns(d));
    }
}
