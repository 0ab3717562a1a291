package com.galrenex.ewelinkcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.galrenex.ewelinkcamera.activity.LoginActivity;
import com.galrenex.ewelinkcamera.activity.viewer.ViewerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.io.IOException;

import standin.cloud.CloudStandIn;

/** Tests against the cloud stand-in, started in this JVM for each test class. */
public abstract class CloudTest {
    /** The permissions that the viewer screen asks for. */
    protected static final String[] VIEWER_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    protected static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** The login screen with the viewer's permissions granted and the country list loaded; viewer starts are held. */
    protected static AppDriver openLogin() {
        shadowOf(AppDriver.app()).grantPermissions(VIEWER_PERMISSIONS);
        AppDriver driver = new AppDriver().hold(ViewerActivity.class).launch();
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof LoginActivity
                && driver.text("countryEd").length() > 0));
        return driver;
    }

    /** Logs account in (password secret123) on the login screen: the viewer intent that the login sends. */
    protected static Intent viewerIntent(AppDriver driver, String account) {
        driver.type("accountEd", account).type("passwordEd", "secret123").tap("login");
        assertTrue(driver.idleUntil(15000, driver::hasHeld));
        return driver.nextHeld();
    }

    /** Whether this process holds a file descriptor on the file at path (Linux: /proc/self/fd). */
    protected static boolean open(String path) {
        try {
            String file = new File(path).getCanonicalPath();
            for (File fd : new File("/proc/self/fd").listFiles()) {
                if (fd.getCanonicalPath().equals(file)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
