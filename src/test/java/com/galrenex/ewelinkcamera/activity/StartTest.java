/*
 * Starts the app from its launcher intent and checks that it lands on LoginActivity, that login
 * asks PermissionActivity for five permissions, and that the country field is then filled.
 */
package com.galrenex.ewelinkcamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.galrenex.ewelinkcamera.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginAsksPermissionsAndFillsTheDeviceCountry() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(AppDriver.app()).grantPermissions(permissions);
        AppDriver driver = new AppDriver();
        Intent launch = AppDriver.app().getPackageManager().getLaunchIntentForPackage(AppDriver.app().getPackageName());
        driver.start(launch, -1);
        assertTrue(driver.current() instanceof LoginActivity);

        // Peeks rather than pops, so the permission request stays queued on the shadow activity.
        Intent asked = shadowOf(driver.current()).peekNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        assertArrayEquals(permissions, asked.getStringArrayExtra("key_permission_array"));

        // Waits until the login screen is active again with its country field filled; under
        // Robolectric's default en-US locale that gives the +1 entry.
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof LoginActivity
                && !driver.current().isFinishing() && driver.text("countryEd").length() > 0));
        assertEquals("United States(+1)", driver.text("countryEd"));
    }
}
