/*
 * Runs the viewer against the cloud from CloudTest to check local recording into the gallery,
 * motion detection with its stored events, shots and clips, and the storage quota in
 * MediaStoreUtil. Before each test the media provider is replaced by PhoneMediaProvider, which
 * wraps Robolectric's own provider so that selection-based deletes and updates work. After each
 * test the scene moves again and the viewer is paused. openViewer logs a new account in and waits
 * for the device to be online. Results are then read back through the MediaStore helpers videos
 * and column, through Room with db, and from the device socket's reports.
 */
package com.galrenex.ewelinkcamera.WebRtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.widget.Switch;

import com.galrenex.ewelinkcamera.AppDriver;
import com.galrenex.ewelinkcamera.JpegYuvImage;
import com.galrenex.ewelinkcamera.CloudTest;
import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.WebRtc.sink.MediaStoreUtil;
import com.galrenex.ewelinkcamera.activity.viewer.ViewerActivity;
import com.galrenex.ewelinkcamera.datalayer.MotionEventDb;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionEvent;
import com.galrenex.ewelinkcamera.datalayer.entity.MotionShot;
import com.google.gson.JsonObject;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.StandInCamera;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;

import standin.cloud.DeviceSocket;

/** Local recording, motion detection and the stored motion events, on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegYuvImage.class)
public class MediaTest extends CloudTest {
    /**
     * Set by openViewer; it stays null when a test never opens the viewer, which leaveTheScreen
     * checks.
     */
    AppDriver driver;
    /**
     * Device id taken from the login's viewer intent; it addresses socket commands and filters
     * reports.
     */
    String id;

    @Before
    public void phoneMediaProvider() {
        // Takes Robolectric's own provider before the wrapper is registered, because after
        // setupContentProvider the authority resolves to PhoneMediaProvider, which forwards every
        // call to this one.
        PhoneMediaProvider.fake = AppDriver.app().getContentResolver()
                .acquireContentProviderClient(MediaStore.AUTHORITY).getLocalContentProvider();
        Robolectric.setupContentProvider(PhoneMediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void leaveTheScreen() {
        // The still flag is static, so it is reset here even when a test fails partway through.
        StandInCamera.setStill(false);
        if (driver != null) {
            // Pausing leaves the screen, which, as the recording test shows, ends a running
            // recording before the next test.
            driver.controller().pause();
        }
    }

    /** Logs in and opens the viewer with its camera; the device is online on the websocket. */
    void openViewer(String account) {
        // A separate account for each test keeps the bound device, and with it id and its reports,
        // apart from the other tests that share the class-wide cloud.
        cloud.addAccount(account, "secret123", "us", "+1");
        driver = openLogin();
        Intent viewer = viewerIntent(driver, account);
        // The Device arrives serialized in the bundle that the login builds.
        id = ((Device) viewer.getBundleExtra("BundleArgs").getSerializable("ArgsDevice")).getDeviceid();
        driver.start(viewer, -1);
        // Waits for three things: the viewer in front, its WebRtcManager created, and the cloud
        // seeing the device online on its websocket.
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof ViewerActivity
                && ((ViewerActivity) driver.current()).getWebRtcManager() != null && cloud.socket().online(id)));
    }

    @Test
    public void recordingWritesMp4FilesToTheRecordFolder() throws Exception {
        // The phone lists an AVC encoder that refuses the format: x264 records instead.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).setColorFormats(new int[0]).build())
                .build());
        // This codec throws when configured, which is the refusal; process is never reached.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(0, 0, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("unsupported format");
            }
        }));
        openViewer("rec@example.com");
        driver.tap("local_recording");
        // The status text changes right after the tap, before any idling.
        assertEquals(text(R.string.recording), driver.text("recording"));
        // A condition that never holds only lets about 1.5 s of frames go by.
        driver.idleUntil(1500, () -> false);
        // Leaving the screen ends the recording: the bar shows it saved, recording goes on after.
        driver.controller().pause();
        // Allows up to 20 s for the saved file to be listed under Movies/ewelink_record.
        assertTrue(driver.idleUntil(20000, () -> videos("ewelink_record").size() == 1));
        assertTrue(driver.idleUntil(5000, () -> text(R.string.recording_finish).equals(driver.text("recording"))));
        String first = new File(videos("ewelink_record").get(0)).getName();
        // The toast quotes the relative path with a 14-digit time stamp, such as
        // ewelink_record/Camera_ followed by 14 digits and .mp4.
        assertTrue(ShadowToast.getTextOfLatestToast().matches(".*\"ewelink_record/Camera_\\d{14}\\.mp4\""));
        driver.controller().resume();
        driver.idleUntil(1500, () -> false);
        // Counted before the tap, so the wait below sees only a new toast.
        int toasts = ShadowToast.shownToastCount();
        // This tap turns off the recording that went on after resume, which writes the second
        // file.
        driver.tap("local_recording");
        // The saved toast follows the written file.
        assertTrue(driver.idleUntil(20000, () -> ShadowToast.shownToastCount() > toasts
                && videos("ewelink_record").size() == 2));
        // With recording off, the status bar is hidden.
        assertEquals(View.GONE, driver.view("recordingLL").getVisibility());
        for (String path : videos("ewelink_record")) {
            // mp4parser reads each file, and its first track must be video with more than three
            // samples.
            Track video = MovieCreator.build(path).getTracks().get(0);
            assertEquals("vide", video.getHandler());
            assertTrue(video.getSamples().size() > 3);
            // The gallery DURATION in milliseconds must equal the track duration converted from
            // its timescale; e.g. 45000 units at timescale 30000 gives 1500 ms.
            assertEquals(video.getDuration() * 1000 / video.getTrackMetaData().getTimescale(),
                    Long.parseLong(column(path, MediaStore.Video.Media.DURATION)));
        }
        // Off stays off when the screen is left and opened again.
        driver.controller().pause().resume();
        driver.idleUntil(1500, () -> false);
        // Still two files, and the oldest keeps its name: videos sorts by DATE_ADDED, so no
        // recording started and none was replaced.
        assertEquals(2, videos("ewelink_record").size());
        assertEquals(first, new File(videos("ewelink_record").get(0)).getName());
    }

    @Test
    public void motionStoresEventShotAndClipAndSendsTheEvent() throws Exception {
        // A still scene first, so that turning detection on gives no event.
        StandInCamera.setStill(true);
        openViewer("motion@example.com");
        DeviceSocket socket = cloud.socket();
        // The motion_detect command turns detection on at level 3; a still scene gives no event.
        command(socket, "{\"motion_detect\":3}");
        Switch motion = driver.view("motion_detect_switch");
        // The command also moves the panel switch.
        assertTrue(motion.isChecked());
        driver.idleUntil(2000, () -> false);
        assertTrue(db(() -> events()).isEmpty());
        StandInCamera.setStill(false);
        // Once the scene moves, this waits for the device to report a motionDetection event to the
        // cloud.
        assertTrue(driver.idleUntil(10000, () -> !events(socket).isEmpty()));
        MotionEvent event = db(() -> events()).get(0);
        // The stored start time and the reported time must match as decimal text.
        assertEquals(String.valueOf(event.mStartTime), events(socket).get(0).get("time").getAsString());
        // A new level while on goes on with the same event, each frame recorded once.
        command(socket, "{\"motion_detect\":2}");
        driver.idleUntil(2000, () -> false);
        // Off (the panel) ends the event: its clip is written and the event row names it.
        driver.tap("motion_detect");
        // Tapping the panel item turns the switch off at once.
        assertFalse(motion.isChecked());
        // The row gains mp4Path once the clip is written, with up to 20 s allowed.
        assertTrue(driver.idleUntil(20000, () -> db(() -> events()).get(0).mp4Path != null));
        event = db(() -> events()).get(0);
        // The row holds only the file name, Motion plus 14 digits, which must equal the gallery
        // row's DISPLAY_NAME.
        assertTrue(event.mp4Path.matches("Motion\\d{14}\\.mp4"));
        List<String> clips = videos("ewelink_motion");
        assertEquals(1, clips.size());
        assertEquals(event.mp4Path, column(clips.get(0), MediaStore.Video.Media.DISPLAY_NAME));
        Track video = MovieCreator.build(clips.get(0)).getTracks().get(0);
        assertEquals("vide", video.getHandler());
        assertTrue(video.getSamples().size() > 3);
        // Each sample must differ from the one before, so no frame was written twice across the
        // level change.
        for (int i = 1; i < video.getSamples().size(); i++) {
            assertNotEquals(video.getSamples().get(i - 1).asByteBuffer(), video.getSamples().get(i).asByteBuffer());
        }
        assertJpeg(event.imageid);
        // The cache file the clip was made from is not held open once the clip is written.
        assertFalse(open(FileUtils.getCacheFilePath(AppDriver.app(), "motion.h264")));
        // Off stays off with the square moving; the level is kept for the next on.
        driver.idleUntil(2000, () -> false);
        // Two more seconds of motion with detection off add nothing either to the stored events or
        // to the reports.
        assertEquals(1, db(() -> events()).size());
        assertEquals(1, events(socket).size());
        // The level from the second command, 2, is kept in the CONFIG preferences.
        assertEquals(2, AppDriver.app().getSharedPreferences("CONFIG", 0).getInt("MOTION_LEVEL", 0));
    }

    @Test
    public void storageQuotaDeletesOldestFirstDownToTheLimit() throws Exception {
        // 32.8 MB free in Movies: the system limit is 655 s at 50 KB/s, in whole minutes 600 s.
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Total, free and available space for Movies are all set to 8000 blocks.
        ShadowStatFs.registerStats(movies, 8000, 8000, 8000);
        // Type 1 goes under ewelink_motion and type 0 under ewelink_record; the size that counts
        // comes from scan. At 50 KB/s, 20 MB is 400 s and 12 MB is 240 s, 640 s in all.
        video("MotionA.mp4", 1, 20_000_000, 100);
        String b = video("Camera_B.mp4", 0, 12_000_000, 200);
        Context ctx = AppDriver.app();
        // 640 s stored, over both the user's 3600 s and the system's 600 s: the oldest goes.
        assertTrue(MediaStoreUtil.allocateSpace(ctx, 3600));
        assertEquals(List.of(b), videos(""));
        // 240 s is under 600 s, so nothing is deleted.
        assertTrue(MediaStoreUtil.allocateSpace(ctx, 600));
        assertEquals(List.of(b), videos(""));
        // The user's limit applies when it is the lower one.
        String c = video("MotionC.mp4", 1, 10_000_000, 300);
        // C adds 10 MB, or 200 s; the 440 s total stays under 600 s.
        assertTrue(MediaStoreUtil.allocateSpace(ctx, 600));
        assertEquals(List.of(b, c), videos(""));
        // 440 s is over 400 s, so the oldest, B, goes, leaving C at 200 s.
        assertTrue(MediaStoreUtil.allocateSpace(ctx, 400));
        assertEquals(List.of(c), videos(""));
        // One recording alone above the limit stays, and the caller's loop goes on.
        scan(c, 40_000_000, 300);
        // C rescanned at 40 MB is 800 s, alone over 600 s; it is kept and the call still returns
        // true.
        assertTrue(MediaStoreUtil.allocateSpace(ctx, 600));
        assertEquals(List.of(c), videos(""));
    }

    /** A video written as the app writes one, then scanned as the platform does (size, date). */
    static String video(String name, int type, long size, long dateAdded) throws IOException {
        // The app's own gallery output stream creates the row; one byte is enough, because scan
        // sets the size.
        try (OutputStream out = MediaStoreUtil.getSaveToGalleryVideoOutputStream(AppDriver.app(), name, type, 1000)) {
            out.write(1);
        }
        // Finds the new row by display name in the folder for its type; get() fails the test if
        // the row is missing.
        String path = videos(type == 0 ? "ewelink_record" : "ewelink_motion").stream()
                .filter(p -> name.equals(column(p, MediaStore.Video.Media.DISPLAY_NAME))).findFirst().get();
        scan(path, size, dateAdded);
        return path;
    }

    /**
     * Sets SIZE and DATE_ADDED on the row with this DATA path; PhoneMediaProvider turns the
     * selection into item URIs.
     */
    static void scan(String path, long size, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.SIZE, size);
        values.put(MediaStore.Video.Media.DATE_ADDED, dateAdded);
        AppDriver.app().getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Video.Media.DATA + "=?", new String[]{path});
    }

    static void assertJpeg(long imageId) {
        MotionShot shot = db(() -> MotionEventDb.getInstance(AppDriver.app()).motionShotDao().queryMotionShot(imageId));
        // JPEG data begins with the start-of-image marker FF D8.
        assertEquals((byte) 0xFF, shot.image[0]);
        assertEquals((byte) 0xD8, shot.image[1]);
    }

    /** Sends a command to the device and waits for its answer. */
    void command(DeviceSocket socket, String params) {
        // send returns the sequence number that the device's reply carries.
        long sequence = socket.send(id, params);
        assertTrue(driver.idleUntil(5000, () -> socket.reply(sequence) != null));
        // Idling after the reply lets the app apply what the command changed, e.g. the panel
        // switch.
        driver.idle();
    }

    static List<MotionEvent> events() {
        return MotionEventDb.getInstance(AppDriver.app()).motionEventDao().queryFromNowLimit(Long.MAX_VALUE, 100);
    }

    List<JsonObject> events(DeviceSocket socket) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject params : socket.reports(id)) {
            if (params.has("event")) {
                // Every report that carries an event must be a motionDetection one; reports
                // without an event are skipped.
                assertEquals("motionDetection", params.get("event").getAsString());
                out.add(params);
            }
        }
        return out;
    }

    /** Room refuses the main thread, as on a phone. */
    static <T> T db(Callable<T> query) {
        try {
            // Each call uses a new single-thread executor; get blocks until the query ends and
            // wraps its failure, which becomes an AssertionError.
            return Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Paths of the gallery videos in Movies/folder. */
    static List<String> videos(String folder) {
        List<String> paths = new ArrayList<>();
        // LIKE 'Movies/' + folder + '%' matches the folder and any path that starts with it, so an
        // empty folder lists every video under Movies, as the quota test uses; the oldest
        // DATE_ADDED comes first.
        try (Cursor c = AppDriver.app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DATA}, MediaStore.Video.Media.RELATIVE_PATH + " LIKE ?",
                new String[]{"Movies/" + folder + "%"}, MediaStore.Video.Media.DATE_ADDED)) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }

    static String column(String path, String column) {
        try (Cursor c = AppDriver.app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null)) {
            // null when no row has this path.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static String text(int id) {
        return AppDriver.app().getString(id);
    }

    /**
     * Robolectric's media provider deletes and updates by item URI only; a phone's also takes a
     * selection on the collection, as MediaStoreUtil deletes: here the rows selected, one by one.
     */
    public static class PhoneMediaProvider extends ContentProvider {
        /**
         * Robolectric's own provider, set in phoneMediaProvider before this class is registered;
         * each call is forwarded to it.
         */
        static ContentProvider fake;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return fake.query(uri, projection, selection, args, order);
        }

        @Override
        public String getType(Uri uri) {
            return fake.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return fake.insert(uri, values);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return fake.openFile(uri, mode);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return each(uri, selection, args, item -> fake.delete(item, null, null));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return each(uri, selection, args, item -> fake.update(item, values, null, null));
        }

        /**
         * Queries the _ID of every row the selection picks, applies action to each item URI and
         * adds up the counts; e.g. two matching rows, each deleted, give 2.
         */
        private static int each(Uri uri, String selection, String[] args, ToIntFunction<Uri> action) {
            int count = 0;
            try (Cursor c = fake.query(uri, new String[]{MediaStore.Video.Media._ID}, selection, args, null)) {
                while (c.moveToNext()) {
                    Uri item = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                    count += action.applyAsInt(item);
                }
            }
            return count;
        }
    }
}
