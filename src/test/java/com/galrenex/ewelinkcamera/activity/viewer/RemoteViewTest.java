/*
 * Plays remote viewers against the camera screen. Each test logs in with a new account and opens
 * ViewerActivity; KvsViewer then requests a view through the cloud, connects over WebRTC and talks
 * to the camera on the data channel. Assertions read the cloud's recorded state and requests, the
 * status text, the audio mode, and ViewerActivity's _viewers list through reflection. Replies
 * arrive in viewer.received, where next, ask and transfer turn them back into JSON answers and
 * reassembled binary data. JpegYuvImage is installed as a shadow for the run, and the camera's
 * capture is stopped after each test.
 */
package com.galrenex.ewelinkcamera.activity.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.MediaStore;

import com.galrenex.ewelinkcamera.AppDriver;
import com.galrenex.ewelinkcamera.JpegYuvImage;
import com.galrenex.ewelinkcamera.CloudTest;
import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.Model.Master;
import com.galrenex.ewelinkcamera.Model.Viewer;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.AppInfo;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.datalayer.MotionEventDb;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionShot;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.AudioTrack;
import org.webrtc.PeerConnection.PeerConnectionState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import standin.cloud.CloudState;
import standin.kvs.KvsViewer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImage.class)
public class RemoteViewTest extends CloudTest {
    AppDriver driver;
    /**
     * Set by openViewer to the account's first device; statistics filters on it.
     */
    String deviceid;

    /** The stand-in camera runs on its own thread: stop this test's. */
    @After
    public void stopCamera() {
        // driver is still null when a test fails before openViewer.
        if (driver != null && ((ViewerActivity) driver.current()).getWebRtcManager().getIsCapturing()) {
            ((ViewerActivity) driver.current()).getWebRtcManager().stopCapture();
        }
    }

    @Test
    public void viewRequestConnectsTheViewerUntilItLeaves() throws Exception {
        // A cached Master whose credential expired a second ago, so the view request has to fetch
        // a fresh channel and overwrite the cache, as checked below.
        Master expired = new Master();
        expired.setArn("arn:aws:kinesisvideo:us-east-1:000000000000:channel/old/1");
        expired.setCredentialExpire(System.currentTimeMillis() - 1000);
        FileUtils.serialize(AppDriver.app(), expired, "master.cache");
        openViewer("vera@example.com");
        AudioManager audio = AppDriver.app().getSystemService(AudioManager.class);
        // Remembered so the test can check that the mode comes back once the viewer leaves.
        int mode = audio.getMode();

        KvsViewer viewer = watch("web", false, false);
        CloudState.Channel channel = cloud.state().devices.get(deviceid).channel;
        // The view reply's config carries the channel's arn and credential token, both matching
        // the cloud's channel for the device.
        JSONObject config = new JSONObject(viewer.reply).getJSONObject("config");
        assertEquals(channel.arn, config.getString("arn"));
        assertEquals(channel.token, config.getJSONObject("credential").getString("token"));
        assertEquals(channel.arn, ((Master) FileUtils.deserialize(AppDriver.app(), "master.cache")).getArn());
        assertStatus(R.string.camera_connect);
        assertTrue(driver.idleUntil(5000, () -> viewer.frames.get() > 0));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // Battery levels reach the viewer, also after a change of more than five points.
        for (int level : new int[]{80, 70}) {
            // Going from 80 to 70 is a drop of ten points, and each level has to reach the viewer
            // as its own BatteryValueUpdate message.
            AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
            assertTrue(driver.idleUntil(3000, () -> viewer.received.contains("{\"BatteryValueUpdate\":" + level + "}")));
        }

        viewer.leave();
        // Leaving ends the session, which shows up as one watchTime statistic for the device.
        assertTrue(driver.idleUntil(5000, () -> statistics("watchTime") == 1));
        assertStatus(R.string.camera_on_wait_connect);
        assertEquals(mode, audio.getMode());
    }

    @Test
    public void eachViewerGetsItsOwnSessionAndARepeatedRequestReplacesItsOwn() throws Exception {
        // Counted before opening, so only this test's channel requests are compared at the end.
        long channelRequests = channelRequests();
        openViewer("walt@example.com");
        KvsViewer first = watch("web", true, false);
        KvsViewer second = watch("web", true, false);
        for (KvsViewer v : new KvsViewer[]{first, second}) {
            v.send("AppVersionReq");
            assertTrue(String.valueOf(next(v)).contains("AppVersionResp"));
        }
        first.leave();
        assertTrue(driver.idleUntil(5000, () -> statistics("watchTime") == 1));
        // With the second viewer still connected, the status stays on camera_connect.
        assertStatus(R.string.camera_connect);
        second.leave();
        assertTrue(driver.idleUntil(5000, () -> statistics("watchTime") == 2));
        assertStatus(R.string.camera_on_wait_connect);

        // A smart display asking again: its earlier session is closed, the new one connects.
        KvsViewer echo = watch("alexa", false, true);
        KvsViewer again = watch("alexa", false, true);
        // The earlier session must end, and its end is the third watchTime counted.
        assertTrue(driver.idleUntil(5000, () -> echo.state != PeerConnectionState.CONNECTED && statistics("watchTime") == 3));
        assertEquals(PeerConnectionState.CONNECTED, again.state);
        assertStatus(R.string.camera_connect);
        // the cached credential answered every request after the first
        assertEquals(channelRequests + 1, channelRequests());
    }

    @Test
    public void dataChannelCommands() throws Exception {
        // Empties the database on a separate thread that is joined before going on, which keeps
        // database work off the main thread.
        Thread empty = new Thread(() -> MotionEventDb.getInstance(AppDriver.app()).clearAllTables());
        empty.start();
        empty.join();
        openViewer("dora@example.com");
        KvsViewer v = watch("web", true, false);
        long now = System.currentTimeMillis();
        assertEquals(AppInfo.getVersionNameInt(), ask(v, "AppVersionReq").getInt("AppVersionResp"));
        // nothing recorded yet
        assertEquals(0, ask(v, command("FETCH_RECORD", "fromNowBefore", now, "num", 10)).getJSONArray("motions").length());
        // With no recordings, the mark for this instant has a videoNum of 0.
        assertEquals(0, ask(v, command("PLAY_FETCH_VIDEO_MARK", "startAt", now, "endAt", now))
                .getJSONArray("marks").getJSONObject(0).getInt("videoNum"));

        // a motion event with its snapshot and its clip listed in MediaStore; one whose clip is gone
        byte[] jpeg = bytes(2500);
        byte[] mp4 = bytes(2100);
        File clip = new File(AppDriver.app().getFilesDir(), "Motion1.mp4");
        Files.write(clip.toPath(), mp4);
        // Registers Videos under MediaStore's authority, so a lookup by name finds Motion1.mp4 but
        // nothing for Motion2.mp4.
        Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
        Videos.clips.put(clip.getName(), clip);
        MotionShot shot = new MotionShot(jpeg);
        MotionEvent event = new MotionEvent(now - 60000, now - 55000, "motion_0", shot.imgId);
        event.mp4Path = clip.getName();
        // A second event whose clip is listed nowhere, given its own uid one past the first's.
        MotionEvent gone = new MotionEvent(now - 50000, now - 45000, "motion_1", 0);
        gone.uid = event.uid + 1;
        gone.mp4Path = "Motion2.mp4";
        // Inserted on a separate thread and joined, like the clearing above.
        Thread db = new Thread(() -> {
            MotionEventDb.getInstance(AppDriver.app()).motionShotDao().insertMotionShot(shot);
            MotionEventDb.getInstance(AppDriver.app()).motionEventDao().insert(event);
            MotionEventDb.getInstance(AppDriver.app()).motionEventDao().insert(gone);
        });
        db.start();
        db.join();

        JSONObject motions = ask(v, command("FETCH_RECORD", "fromNowBefore", now, "num", 10));
        assertEquals("motion_res", motions.getString("command"));
        // Only the event whose clip exists is listed.
        assertEquals(1, motions.getJSONArray("motions").length());
        assertEquals(String.valueOf(event.uid), motions.getJSONArray("motions").getJSONObject(0).getString("id"));
        JSONObject played = ask(v, command("PLAY_FETCH_RECORD", "from", now - 3600000, "last", now, "num", 10));
        assertEquals(clip.getName(), played.getJSONArray("motions").getJSONObject(0).getString("mp4Path"));
        // Across the last 86400000 ms (24 hours) two marks come back, and their videoNum values
        // add up to the two events.
        JSONArray days = ask(v, command("PLAY_FETCH_VIDEO_MARK", "startAt", now - 86400000, "endAt", now)).getJSONArray("marks");
        assertEquals(2, days.length());
        assertEquals(2, days.getJSONObject(0).getInt("videoNum") + days.getJSONObject(1).getInt("videoNum"));
        Device device = (Device) FileUtils.deserialize(AppDriver.app(), "device.cache");
        assertEquals(device.getMotionDetect(), ask(v, command("MOTION_SWITCH_QUERY")).getInt("motion_detect"));

        // Transfer types: 2 for the image, 1 for the video, 3 for the snapshot.
        v.send(command("FETCH_IMAGE", "imageid", String.valueOf(shot.imgId)).toString());
        assertArrayEquals(jpeg, transfer(v, 2));
        v.send(command("FETCH_VIDEO", "motion_event_id", event.uid).toString());
        assertArrayEquals(mp4, transfer(v, 1));
        // the clip is closed once sent
        assertTrue(driver.idleUntil(100, () -> !open(clip.getPath())));
        v.send(command("FETCH_SNAP_SHOT").toString());
        byte[] snapshot = transfer(v, 3);
        // The snapshot starts with the JPEG start-of-image marker FF D8.
        assertEquals((byte) 0xFF, snapshot[0]);
        assertEquals((byte) 0xD8, snapshot[1]);

        // talk-back audio from the viewer
        AudioTrack talk = (AudioTrack) field(viewers().get(0).getWebRtc(), "remoteAudioTrack");
        v.send("TrackOffReq");
        assertTrue(driver.idleUntil(3000, () -> !talk.enabled()));
        v.send("TrackOnReq");
        assertTrue(driver.idleUntil(3000, talk::enabled));

        // Deleting answers error "0" and removes both the clip file and the event from later
        // FETCH_RECORD results.
        JSONObject deleted = ask(v, command("DELETE_EVENT", "motion_event_id", event.uid));
        assertEquals("delete_motion_res", deleted.getString("command"));
        assertEquals("0", deleted.getString("error"));
        assertFalse(clip.exists());
        assertEquals(0, ask(v, command("FETCH_RECORD", "fromNowBefore", now, "num", 10)).getJSONArray("motions").length());

        // OffLine from the viewer ends its session in the same way leaving does.
        v.send("OffLine");
        assertTrue(driver.idleUntil(5000, () -> statistics("watchTime") == 1));
        assertStatus(R.string.camera_on_wait_connect);
    }

    @Test
    public void connectedViewerRenewsTheChannelAndIsCounted() throws Exception {
        openViewer("rene@example.com");
        KvsViewer viewer = watch("web", true, false);
        // Waits for both the watchingReceived statistic and a renewal-channel request to the us
        // host.
        assertTrue(driver.idleUntil(5000, () -> statistics("watchingReceived") == 1
                && cloud.state().requests.contains("us-apia.galrenex.cc/v2/d/webrtc/renewal-channel")));
        // The expiry the camera cached with the channel, to be compared with the cloud's after
        // renewal.
        Master master = (Master) FileUtils.deserialize(AppDriver.app(), "master.cache");
        // the renewal moved the channel's expiry past the one granted with it
        assertTrue(driver.idleUntil(3000, () -> cloud.state().devices.get(deviceid).channel.expire > master.getArnExpire()));
        // RenewalChannelInfoTimer runs on a java.util.Timer (wall clock): its 900 s repeat can't be
        // advanced here; it is stopped once the viewer leaves.
        viewer.leave();
        assertTrue(driver.idleUntil(5000, () -> statistics("watchTime") == 1));
        // Once the viewer has left, the renewal timer's inner timer field is cleared.
        assertNull(field(viewers().get(0).getTimer(), "timer"));
    }

    /** Logs in as a person does; the viewer screen with its camera and its cloud socket. */
    private void openViewer(String account) {
        cloud.addAccount(account, "secret123", "us", "+1");
        AppDriver.validatedNetwork();
        driver = openLogin();
        driver.start(viewerIntent(driver, account), -1);
        // Ready means the viewer screen with its WebRTC manager, a device registered to the
        // account, and that device online on the cloud socket.
        assertTrue(driver.idleUntil(15000, () -> driver.current() instanceof ViewerActivity
                && ((ViewerActivity) driver.current()).getWebRtcManager() != null
                && !cloud.devicesOf(account).isEmpty() && cloud.socket().online(cloud.devicesOf(account).get(0).deviceid)));
        deviceid = cloud.devicesOf(account).get(0).deviceid;
    }

    /**
     * A viewer's view request, answered and connected, and counted online by the camera (a
     * request before that would tear the connecting session down: clearUselessViewer).
     */
    private KvsViewer watch(String from, boolean trickleIce, boolean withChannel) {
        KvsViewer viewer = KvsViewer.request(cloud, deviceid, from, trickleIce, withChannel);
        // The wait ends on either a connection or an error, and both outcomes are checked so a
        // failure shows which one happened.
        driver.idleUntil(20000, () -> viewer.state == PeerConnectionState.CONNECTED || viewer.error != null);
        assertNull(viewer.error);
        assertEquals(PeerConnectionState.CONNECTED, viewer.state);
        // The camera then has to list this client id among its sessions with online set to 1.
        assertTrue(driver.idleUntil(5000, () -> viewers().stream()
                .anyMatch(w -> w.getClientId().equals(viewer.clientId) && w.getOnline() == 1)));
        return viewer;
    }

    /** The next message the camera sent the viewer, battery updates skipped; null after 5 s. */
    private Object next(KvsViewer viewer) {
        // A one-element array lets the lambda keep the last message it polled, which is what gets
        // returned.
        Object[] got = new Object[1];
        driver.idleUntil(5000, () -> (got[0] = viewer.received.poll()) != null
                && !String.valueOf(got[0]).startsWith("{\"BatteryValueUpdate\""));
        return got[0];
    }

    private JSONObject ask(KvsViewer viewer, Object command) throws Exception {
        viewer.send(command.toString());
        return new JSONObject((String) next(viewer));
    }

    private static JSONObject command(String name, Object... keyValues) throws Exception {
        // Every command carries requestid 7, which transfer expects in each header. Example:
        // command("FETCH_RECORD", "num", 10) gives
        // {"command":"FETCH_RECORD","requestid":7,"num":10}.
        JSONObject json = new JSONObject().put("command", name).put("requestid", 7);
        // keyValues alternate key and value, with each key a String.
        for (int i = 0; i < keyValues.length; i += 2) {
            json.put((String) keyValues[i], keyValues[i + 1]);
        }
        return json;
    }

    /**
     * The data of one binary transfer for request 7: [type, 0x19, 0x19, id, total length], then
     * [type, 0x19, 0x18, id] + 1024 bytes ... [type, 0x19, 0x17, id] + the rest.
     */
    private byte[] transfer(KvsViewer viewer, int type) {
        ByteBuffer first = ByteBuffer.wrap((byte[]) next(viewer));
        // The opening message is 11 bytes: type, 0x19, 0x19, the int request id and the int total
        // length.
        assertEquals(11, first.capacity());
        assertArrayEquals(new byte[]{(byte) type, 0x19, 0x19}, new byte[]{first.get(), first.get(), first.get()});
        assertEquals(7, first.getInt());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] piece;
        do {
            piece = (byte[]) next(viewer);
            ByteBuffer header = ByteBuffer.wrap(piece, 0, 7);
            assertArrayEquals(new byte[]{(byte) type, 0x19}, new byte[]{header.get(), header.get()});
            // Middle pieces (marker 0x18) are 1031 bytes, a 7-byte header plus 1024 data bytes,
            // while the final 0x17 piece can be any length. For 2500 bytes that gives 1031, 1031
            // and 459.
            assertEquals(piece[2] == 0x18 ? 1031 : piece.length, piece.length);
            header.get();
            assertEquals(7, header.getInt());
            data.write(piece, 7, piece.length - 7);
        } while (piece[2] == 0x18);
        assertEquals(0x17, piece[2]);
        // The total length read from the opening message has to equal the bytes gathered.
        assertEquals(first.getInt(), data.size());
        return data.toByteArray();
    }

    private static long channelRequests() {
        synchronized (cloud.state().requests) {
            return cloud.state().requests.stream().filter(r -> r.endsWith("/v2/d/webrtc/channel")).count();
        }
    }

    /** The status text shows this (the camera's handler may still have it queued). */
    private void assertStatus(int id) {
        driver.idleUntil(3000, () -> driver.text("camera_status_text").equals(text(id)));
        assertEquals(text(id), driver.text("camera_status_text"));
    }

    /** How many statistics of this type about this device the cloud received. */
    private long statistics(String type) {
        synchronized (cloud.state()) {
            // Each statistic is a map whose data is matched as text against both the type and the
            // device id.
            return cloud.state().statistics.stream().map(s -> String.valueOf(((Map<?, ?>) s).get("data")))
                    .filter(d -> d.contains("\"type\":\"" + type + "\"") && d.contains(deviceid)).count();
        }
    }

    /** The camera's sessions (a copy of ViewerActivity._viewers). */
    @SuppressWarnings("unchecked")
    private List<Viewer> viewers() {
        // Copied so the test works on a snapshot while the camera may still change its list.
        return new java.util.ArrayList<>((List<Viewer>) field(driver.current(), "_viewers"));
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class and not its superclasses, so
            // the field has to be declared there.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        // Seeded with the length, so the same size always yields the same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /** MediaStore's video rows (_ID, DISPLAY_NAME, SIZE, DATA) of the clips named there. */
    public static class Videos extends ContentProvider {
        /**
         * Clip files keyed by display name, filled by the test before the camera queries.
         */
        static final Map<String, File> clips = new java.util.HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(projection);
            // The first selection argument is taken as the display name, and an unknown name gives
            // an empty cursor.
            File clip = clips.get(args[0]);
            if (clip != null) {
                // Row id 1 with the clip's name, size and path, matched by position to the
                // requested projection's columns.
                rows.addRow(new Object[]{1, clip.getName(), clip.length(), clip.getPath()});
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static String text(int id) {
        return AppDriver.app().getString(id);
    }
}
