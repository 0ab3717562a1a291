/*
 * Drives the account screens through AppDriver against the cloud from CloudTest, covering
 * registration, password reset and the rejections each screen shows as toasts. Each scenario
 * starts at the login screen, goes through RegisterOrForgotActivity (country, then account) into
 * SetPasswordActivity, and ends back at LoginActivity, where LoginTest.logIn checks the
 * credentials. Verification codes come either from cloud.lastCode or, the way a person would read
 * them, from the cloud's HTTP control port. Network loss is produced by swapping the
 * ConnectivityManager's active network info. Toasts are matched one at a time and cleared after
 * each match, so every check sees only the newest one.
 */
package com.galrenex.ewelinkcamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;

import com.galrenex.ewelinkcamera.AppDriver;
import com.galrenex.ewelinkcamera.CloudTest;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.activity.Register.RegisterOrForgotActivity;
import com.galrenex.ewelinkcamera.activity.Register.SetPasswordActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.cloud.CloudStandIn;
import standin.cloud.CloudState;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends CloudTest {

    @Test
    public void registerWithTheShownCodeThenLogIn() throws Exception {
        AppDriver driver = openLogin();
        driver.tap("create_account");
        assertEquals(text(R.string.register), driver.text("title"));
        // With no country chosen the screen starts on the United States entry; pickCountry then
        // searches by a lowercase fragment.
        assertEquals("United States(+1)", driver.text("countryEd"));
        pickCountry(driver, "germ");
        assertEquals("Germany(+49)", driver.text("countryEd"));
        driver.tap("next").type("accountEd", "neo@example.com").tap("next");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof SetPasswordActivity));
        assertEquals("neo@example.com", driver.text("account"));
        // The countdown text is the formatted resource with a regex in place of the number, so it
        // matches whether or not the first tick has already turned 60 into 59.
        assertTrue(driver.text("resend_verify").matches(String.format(text(R.string.resend_count_down), "(59|60)")));
        assertFalse(driver.view("resend_verify").isClickable());

        // After the countdown (and a minute on the stand-in's clock) a second code replaces the first.
        String first = shownCode("neo@example.com");
        // Sixty-one seconds of main-looper time run the countdown out, after which the button
        // reads send_verify_code again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(text(R.string.send_verify_code), driver.text("resend_verify"));
        // The cloud refuses a second code within CODE_INTERVAL_MS of the last one. Moving every
        // code's send time back by that interval lets the resend through without waiting on the
        // cloud's clock. The state object's lock is held while the codes change.
        synchronized (cloud.state()) {
            cloud.state().codes.forEach(c -> c.sentAt -= CloudState.CODE_INTERVAL_MS);
        }
        driver.tap("resend_verify");
        // Waits for a code that differs from the first, which shows that a new code was issued
        // rather than the old one being sent again.
        assertTrue(driver.idleUntil(10000, () -> !first.equals(cloud.lastCode("neo@example.com"))));
        // The reply restarts the countdown.
        assertTrue(driver.idleUntil(10000, () -> !driver.view("resend_verify").isClickable()));

        setPassword(driver, shownCode("neo@example.com"), "newpass123", "newpass123");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof LoginActivity));
        assertEquals("Germany(+49)", driver.text("countryEd"));
        assertEquals("neo@example.com", driver.text("accountEd"));
        // Registering under Germany puts the account in the cloud's eu region.
        assertEquals("eu", cloud.state().accounts.get("neo@example.com").region);
        assertNotNull(LoginTest.logIn(driver, "neo@example.com", "newpass123"));
    }

    @Test
    public void forgotPasswordSetsANewOneThatLogsIn() {
        cloud.addAccount("kim@example.com", "oldpass123", "us", "+1");
        AppDriver driver = openLogin();
        driver.tap("forgot_password");
        assertEquals(text(R.string.forgot_password), driver.text("title"));
        driver.tap("next").type("accountEd", "kim@example.com").tap("next");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof SetPasswordActivity));
        assertEquals(text(R.string.forgot_password), driver.text("title"));
        // Reset codes carry type 1 in the cloud's record.
        assertEquals(1, cloud.state().lastCode("kim@example.com", -1).type);
        setPassword(driver, cloud.lastCode("kim@example.com"), "newpass456", "newpass456");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof LoginActivity));
        assertEquals("kim@example.com", driver.text("accountEd"));
        // The old password no longer logs in: logIn returns null and a dialog shows
        // login_info_error, which has to be dismissed before the next attempt.
        assertNull(LoginTest.logIn(driver, "kim@example.com", "oldpass123"));
        assertEquals(text(R.string.login_info_error), AppDriver.dialogText());
        AppDriver.dialogDismiss();
        assertNotNull(LoginTest.logIn(driver, "kim@example.com", "newpass456"));
    }

    @Test
    public void accountScreenBranches() {
        cloud.addAccount("taken@example.com", "secret123", "us", "+1");
        cloud.addAccount("sam@example.com", "secret123", "as", "+1");
        AppDriver driver = openLoginWithLinks();
        // An account the cloud does not know gives use_null and leaves the account step open for
        // another entry.
        driver.tap("forgot_password").tap("next").type("accountEd", "nobody@example.com").tap("next");
        toast(driver, R.string.use_null);
        // sam is in region "as": the "us" server names it and the request goes again there.
        driver.type("accountEd", "sam@example.com").tap("next");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof SetPasswordActivity));
        // Both the us host and the as host were asked for a verification code.
        assertTrue(cloud.state().requests.contains("us-apia.galrenex.cc/v2/user/verification-code"));
        assertTrue(cloud.state().requests.contains("as-apia.galrenex.cc/v2/user/verification-code"));
        driver.tap("back_press").tap("back_press").tap("back_press");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof LoginActivity));

        driver.tap("create_account");
        assertLinksOpen(driver);
        driver.tap("next").type("accountEd", " ").tap("next");
        toast(driver, R.string.please_input_account);
        driver.type("accountEd", "neo@").tap("next");
        toast(driver, R.string.email_invalid);
        online(false);
        driver.type("accountEd", "new@example.com").tap("next");
        toast(driver, R.string.network_disable);
        online(true);
        driver.type("accountEd", "taken@example.com").tap("next");
        toast(driver, R.string.user_registered);
        // A second code for the same account within 60 s is refused.
        driver.type("accountEd", "new@example.com").tap("next");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof SetPasswordActivity));
        driver.tap("back_press");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof RegisterOrForgotActivity));
        // Going back and pressing next again asks for a second code for the same account inside
        // the interval.
        driver.tap("next");
        toast(driver, R.string.verify_code_exceed);
        // China (+86) takes a phone number.
        driver.tap("back_press");
        pickCountry(driver, "china");
        // With China picked the account field expects a phone number, so letters make it invalid.
        driver.tap("next").type("accountEd", "12ab").tap("next");
        toast(driver, R.string.phone_invalid);
    }

    @Test
    public void passwordScreenBranches() {
        AppDriver driver = openLoginWithLinks();
        driver.tap("create_account").tap("next").type("accountEd", "lea@example.com").tap("next");
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof SetPasswordActivity));
        // Each row holds the code, the password, the repeated password and the expected toast.
        // Each row makes one more field valid, so it reaches the next check. Example: a code plus
        // the five-letter "short" in both fields passes the empty checks but fails on length.
        Object[][] inputs = {{"", "", "", R.string.input_verify_code}, {"123456", "", "", R.string.input_password},
                {"123456", "short", "short", R.string.password_length_invalid},
                {"123456", "longpass1", "", R.string.input_password},
                {"123456", "longpass1", "longpass2", R.string.password_unmatch}};
        for (Object[] in : inputs) {
            setPassword(driver, (String) in[0], (String) in[1], (String) in[2]);
            toast(driver, (Integer) in[3]);
        }
        // Gives a six-digit code that is sure to differ from the real one: 000000, or 111111 when
        // the real code is 000000.
        String wrong = cloud.lastCode("lea@example.com").equals("000000") ? "111111" : "000000";
        setPassword(driver, wrong, "longpass1", "longpass1");
        toast(driver, R.string.verify_code_error);
        // While offline, both finishing and opening a link stop at network_disable, so the screen
        // stays open and no account is made.
        online(false);
        setPassword(driver, cloud.lastCode("lea@example.com"), "longpass1", "longpass1");
        toast(driver, R.string.network_disable);
        driver.tap("privacy");
        toast(driver, R.string.network_disable);
        online(true);
        assertTrue(driver.current() instanceof SetPasswordActivity);
        assertNull(cloud.state().accounts.get("lea@example.com"));
        assertLinksOpen(driver);
    }

    /** The login screen once the agreement and privacy links have come from the CMS. */
    private static AppDriver openLoginWithLinks() {
        // Takes the count before opening, so requests from earlier screens don't count toward the
        // three expected.
        long before = cmsRequests();
        AppDriver driver = openLogin();
        assertTrue(driver.idleUntil(10000, () -> cmsRequests() - before == 3));
        // The condition is never true, so this always idles the full 500 ms and lets work queued
        // after the third request run.
        driver.idleUntil(500, () -> false);
        return driver;
    }

    private static long cmsRequests() {
        // Streams the request log while holding its lock, so the count can't interleave with code
        // that takes the same lock to add entries.
        synchronized (cloud.state().requests) {
            return cloud.state().requests.stream().filter(r -> r.startsWith("appcms")).count();
        }
    }

    private static void pickCountry(AppDriver driver, String query) {
        driver.tap("countryEd");
        SearchView search = driver.view("searchView");
        // Passing false sets the query text without submitting it; the idle that follows lets the
        // results list fill before its first row is clicked.
        search.setQuery(query, false);
        driver.idle();
        ListView results = driver.view("main_lv_search_results");
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof RegisterOrForgotActivity));
    }

    private static void setPassword(AppDriver driver, String code, String password, String again) {
        driver.type("verify_code", code).type("set_password", password).type("set_password_again", again)
                .tap("finish");
    }

    /** Each link opens the web page of the stand-in's CMS; its back arrow returns. */
    private static void assertLinksOpen(AppDriver driver) {
        String[][] links = {{"user_agreement", "User Agreement"}, {"privacy", "Privacy Policy"}};
        for (String[] link : links) {
            // Remembers the calling screen's class so the back arrow can be checked to return
            // there, whichever screen called this.
            Class<?> screen = driver.current().getClass();
            driver.tap(link[0]);
            assertTrue(driver.current() instanceof WebViewActivity);
            assertEquals(link[1], driver.text("webview_title"));
            WebView web = (WebView) ((ScrollView) driver.view("container")).getChildAt(0);
            // The page name is the view id with underscores turned into hyphens; for example,
            // user_agreement loads a URL ending in /pages/user-agreement-en.html.
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/pages/" + link[0].replace('_', '-') + "-en.html"));
            driver.tap("webview_back_press");
            assertTrue(driver.idleUntil(10000, () -> driver.current().getClass() == screen));
        }
    }

    /** The code as a person reads it from the stand-in's control interface. */
    private static String shownCode(String account) throws Exception {
        // The control port answers with a JSON array of the account's codes, and the last element
        // is taken as the newest.
        try (InputStream in = new URL("http://localhost:" + CloudStandIn.CONTROL_PORT + "/codes?account=" + account).openStream()) {
            JSONArray codes = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return codes.getJSONObject(codes.length() - 1).getString("code");
        }
    }

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds connected or disconnected Wi-Fi info whose last argument sets isConnected to
        // match on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    static void toast(AppDriver driver, int id) {
        String want = text(id);
        // The wait's result is ignored so that, on a timeout, the assertion below reports the
        // toast actually shown; the reset then keeps a later call from matching this toast.
        driver.idleUntil(10000, () -> want.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(want, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    static String text(int id) {
        return AppDriver.app().getString(id);
    }
}
