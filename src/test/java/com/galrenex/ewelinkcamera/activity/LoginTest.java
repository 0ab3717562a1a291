/*
 * Runs the login flow against the cloud from CloudTest: email and phone logins that bind a device
 * and lead to the viewer, the cached session that skips the login on relaunch, the saved region
 * map and the region redirect, the CMS links, the country picker, the password toggle, and each
 * error branch. logIn types the credentials and waits until a viewer intent is held or a dialog
 * other than the loading one is showing, so one helper serves both the success and the failure
 * paths. Tests read what the cloud received from its state and request log, and what the app kept
 * from its cache files.
 */
package com.galrenex.ewelinkcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;

import com.galrenex.ewelinkcamera.AppDriver;
import com.galrenex.ewelinkcamera.CloudTest;
import com.galrenex.ewelinkcamera.Model.Device;
import com.galrenex.ewelinkcamera.Model.User;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.Util.FileUtils;
import com.galrenex.ewelinkcamera.activity.viewer.ViewerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.cloud.CloudState;
import standin.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends CloudTest {

    /**
     * Returns the held viewer intent, or null when the login ended in a dialog; after 15 s the
     * wait gives up without failing.
     */
    static Intent logIn(AppDriver driver, String account, String password) {
        driver.type("accountEd", account).type("passwordEd", password).tap("login");
        // && binds tighter than ||: a held intent alone ends the wait; otherwise it takes a
        // showing dialog that is not the loading one.
        driver.idleUntil(15000, () -> driver.hasHeld() || ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && !isLoading());
        return driver.nextHeld();
    }

    private static boolean isLoading() {
        // The loading dialog shows while a request runs, so it must not end the wait.
        return ShadowDialog.getLatestDialog() instanceof com.galrenex.ewelinkcamera.View.LoadingDialog;
    }

    @Test
    public void emailLoginBindsTheDeviceAndOpensTheViewer() {
        cloud.addAccount("anna@example.com", "secret123", "us", "+1");
        AppDriver driver = openLogin();
        Intent viewer = logIn(driver, "anna@example.com", "secret123");

        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        Bundle args = viewer.getBundleExtra("BundleArgs");
        User user = (User) args.getSerializable("ArgsUser");
        Device device = (Device) args.getSerializable("ArgsDevice");
        // The first device the cloud bound to the account is the one the viewer receives, with the
        // same id and key.
        CloudState.Device bound = cloud.devicesOf("anna@example.com").get(0);
        assertEquals(bound.deviceid, device.getDeviceid());
        assertEquals(bound.devicekey, device.getApikey());
        assertEquals(1, device.getDirection());
        assertEquals(1, device.getOverheatProtection());
        assertEquals(1, user.getLogin());
        // The device and the user are also written to the cache files that a later launch reads.
        assertEquals(bound.deviceid, ((Device) FileUtils.deserialize(AppDriver.app(), "device.cache")).getDeviceid());
        assertEquals(1, ((User) FileUtils.deserialize(AppDriver.app(), "user.cache")).getLogin());
    }

    @Test
    public void phoneLoginOpensTheViewer() {
        cloud.addAccount("+12025550100", "secret123", "us", "+1");
        // The account is stored with its calling code but logged in as the bare number, so the
        // login succeeds only if the app adds the country's code.
        Intent viewer = logIn(openLogin(), "2025550100", "secret123");
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, cloud.devicesOf("+12025550100").size());
    }

    @Test
    public void secondLaunchAfterLoginGoesStraightToTheViewer() {
        User user = new User();
        user.setLogin(1);
        FileUtils.serialize(AppDriver.app(), user, "user.cache");
        FileUtils.serialize(AppDriver.app(), new Device(), "device.cache");
        // A serialized user with login 1 and an empty device are enough for the launch to skip the
        // login screen.
        AppDriver driver = new AppDriver().hold(ViewerActivity.class).launch();
        // Read without waiting, because the viewer start is held during the launch itself.
        Intent next = driver.nextHeld();
        assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, ((User) next.getBundleExtra("BundleArgs").getSerializable("ArgsUser")).getLogin());
    }

    @Test
    public void regionMapIsSavedAndPicksTheLoginRegion() throws Exception {
        cloud.addAccount("eve@example.com", "secret123", "eu", "+1");
        AppDriver driver = openLogin();
        File map = new File(AppDriver.app().getFilesDir(), "RegionMapping.txt");
        // The map file is written after the login screen opens, so this waits for it.
        assertTrue(driver.idleUntil(10000, map::exists));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8));
        // Calling code 1 maps to us and 86 to cn.
        assertEquals("us", saved.getJSONObject("region").getString("1"));
        assertEquals("cn", saved.getJSONObject("region").getString("86"));
        // The saved map, not the country entry, decides where the login goes.
        saved.getJSONObject("region").put("1", "eu");
        Files.write(map.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        // Cleared, so the hosts checked below come only from this login.
        cloud.state().requests.clear();
        Intent viewer = logIn(driver, "eve@example.com", "secret123");
        assertEquals("eu", ((User) viewer.getBundleExtra("BundleArgs").getSerializable("ArgsUser")).getRegion());
        assertFalse(cloud.state().requests.contains("us-apia.vendor-cc.example/v2/user/login"));
        assertTrue(cloud.state().requests.contains("eu-apia.vendor-cc.example/v2/user/login"));
    }

    @Test
    public void cmsLinksOpenTheWebView() {
        long before = cmsRequests();
        AppDriver driver = openLogin();
        // Counted from before the screen opened, exactly three CMS requests must follow.
        assertTrue(driver.idleUntil(10000, () -> cmsRequests() - before == 3));
        driver.idleUntil(500, () -> false);
        String[][] links = {{"guidance", text(R.string.guidance)}, {"privacy", "Privacy Policy"},
                {"user_agreement", "User Agreement"}};
        for (String[] link : links) {
            // hold catches the WebViewActivity start, so its intent can be checked and then
            // started by hand.
            driver.hold(WebViewActivity.class).tap(link[0]);
            Intent web = driver.nextHeld();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("linkUrl").startsWith("https://appcms.vendor-cn.example/"));
            assertEquals(link[1], web.getStringExtra("title"));
            // The page opens at its link as given, upper case included.
            web.putExtra("linkUrl", web.getStringExtra("linkUrl") + "?lang=zh-Hans");
            driver.start(web, -1);
            WebView page = (WebView) ((ScrollView) driver.view("container")).getChildAt(0);
            assertEquals(web.getStringExtra("linkUrl"), shadowOf(page).getLastLoadedUrl());
            driver.current().finish();
            driver.follow();
        }
    }

    @Test
    public void countryPickerFiltersAndHandsTheCountryBack() {
        AppDriver driver = openLogin();
        driver.tap("countryEd");
        assertTrue(driver.current() instanceof SelectCountryCodeActivity);
        ListView all = driver.view("country_code_list_view");
        // More than 20 countries are listed before filtering.
        assertTrue(all.getAdapter().getCount() > 20);
        SearchView search = driver.view("searchView");
        // The query "germ" leaves one match; clicking it returns to login with the name and
        // calling code filled in.
        search.setQuery("germ", false);
        driver.idle();
        ListView results = driver.view("main_lv_search_results");
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(results.getChildAt(0), 0, 0);
        driver.idleUntil(2000, () -> driver.current() instanceof LoginActivity);
        assertEquals("Germany(+49)", driver.text("countryEd"));
    }

    @Test
    public void passwordToggleAndAccountClear() {
        AppDriver driver = openLogin();
        EditText password = driver.view("passwordEd");
        driver.type("accountEd", "someone@example.com").type("passwordEd", "abc");
        // The toggle alternates: the first tap leaves the password masked, the second shows it,
        // and the cursor stays after "abc" at 3.
        driver.tap("pwd_visibility");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        driver.tap("pwd_visibility");
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(3, password.getSelectionStart());
        driver.tap("account_clear");
        assertEquals("", driver.text("accountEd"));
    }

    @Test
    public void loginBranches() throws Exception {
        cloud.addAccount("bob@example.com", "secret123", "us", "+1");
        AppDriver driver = openLogin();
        driver.type("countryEd", "").tap("login");
        // The empty country is reported before the account and password are looked at.
        assertEquals(text(R.string.country_empty), ShadowToast.getTextOfLatestToast());
        driver.type("countryEd", "United States(+1)").type("accountEd", "").tap("login");
        assertEquals(text(R.string.user_name_or_password_empty), ShadowToast.getTextOfLatestToast());
        driver.type("accountEd", "bob@example.com").type("passwordEd", "").tap("login");
        assertEquals(text(R.string.user_name_or_password_empty), ShadowToast.getTextOfLatestToast());

        // Each branch ends in a dialog whose text names the cause: bad email format, wrong
        // password, unknown account.
        assertBranch(driver, "bob@", "secret123", R.string.email_format_error);
        assertBranch(driver, "bob@example.com", "wrong-one", R.string.login_info_error);
        assertBranch(driver, "nobody@example.com", "secret123", R.string.user_inexistence);

        cloud.stop();
        // With the cloud stopped the request fails outright.
        assertBranch(driver, "bob@example.com", "secret123", R.string.login_fail);
        // The static cloud is reassigned, so stopCloud stops the new server; the account is added
        // to it again.
        cloud = CloudStandIn.start();
        cloud.addAccount("bob@example.com", "secret123", "us", "+1");

        // Device limit reached: cancel stops the chain; confirm goes on to the bind, which the
        // cloud refuses, so the bind reply is unusable.
        cloud.setDeviceLimit("bob@example.com", 0);
        logIn(driver, "bob@example.com", "secret123");
        Dialog limit = ShadowDialog.getLatestDialog();
        limit.findViewById(R.id.cancel).performClick();
        driver.idle();
        // Cancel on the limit dialog leaves no viewer start held.
        assertNull(driver.nextHeld());
        logIn(driver, "bob@example.com", "secret123");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Polled, because the refused bind arrives after the confirm.
        driver.idleUntil(10000, () -> AppDriver.dialogText() != null);
        assertEquals(text(R.string.device_register_fail), AppDriver.dialogText());
        assertNull(driver.nextHeld());

        // A server appVersion below 4.13.0 shows the upgrade notice first; confirm goes on.
        cloud.setDeviceLimit("bob@example.com", 5);
        // The account's appVersion is changed in place in the cloud's state.
        cloud.state().accounts.get("bob@example.com").appVersion = "4.12.9";
        // The earlier dialog is dismissed, so dialogText reads the one this login shows.
        AppDriver.dialogDismiss();
        logIn(driver, "bob@example.com", "secret123");
        assertEquals(text(R.string.upgrade_app_version), AppDriver.dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Confirming the notice goes on with the login until the viewer start is held.
        assertTrue(driver.idleUntil(15000, driver::hasHeld));
    }

    @Test
    public void regionRedirectSendsTheLoginAgain() {
        cloud.addAccount("rita@example.com", "secret123", "as", "+1");
        cloud.state().requests.clear();
        // The account lives in as, but the first login goes to us; both hosts are requested, and
        // the user ends up with region as.
        Intent viewer = logIn(openLogin(), "rita@example.com", "secret123");
        assertEquals("as", ((User) viewer.getBundleExtra("BundleArgs").getSerializable("ArgsUser")).getRegion());
        assertTrue(cloud.state().requests.contains("us-apia.vendor-cc.example/v2/user/login"));
        assertTrue(cloud.state().requests.contains("as-apia.vendor-cc.example/v2/user/login"));
    }

    private static long cmsRequests() {
        // Holds the list's own lock while streaming over it, because requests are still being
        // added while the app runs.
        synchronized (cloud.state().requests) {
            return cloud.state().requests.stream().filter(r -> r.startsWith("appcms")).count();
        }
    }

    private static void assertBranch(AppDriver driver, String account, String password, int message) {
        // Dismisses any earlier dialog first, so the text read belongs to this login.
        AppDriver.dialogDismiss();
        logIn(driver, account, password);
        assertEquals(text(message), AppDriver.dialogText());
    }

    private static String text(int id) {
        return AppDriver.app().getString(id);
    }
}
