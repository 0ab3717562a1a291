/*
 * Checks the feedback form reached from the login screen. A complete form is posted to the cloud's
 * feedback ticket endpoint and appears in the cloud's stored state with the account, contact,
 * region, country and login key. Missing or malformed fields are caught on the screen one toast at
 * a time, and a ticket the cloud refuses leaves the form open with nothing stored.
 */
package com.galrenex.ewelinkcamera.activity;

import static com.galrenex.ewelinkcamera.activity.RegisterTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrenex.ewelinkcamera.AppDriver;
import com.galrenex.ewelinkcamera.CloudTest;
import com.galrenex.ewelinkcamera.R;
import com.galrenex.ewelinkcamera.activity.FeedBack.LoginFeedBackActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends CloudTest {

    @Test
    public void loginFeedbackIsStoredByTheCloud() {
        AppDriver driver = openLogin();
        driver.tap("login_feedback");
        assertTrue(driver.current() instanceof LoginFeedBackActivity);
        driver.type("login_feedback_account", "ann@example.com").type("login_feedback_contact", "ann@mail.example")
                .type("login_feedback_content", "The code never arrives").tap("submit_feedback");
        toast(driver, R.string.feedback_success);
        assertTrue(driver.idleUntil(10000, () -> driver.current() instanceof LoginActivity));
        // Takes the newest stored ticket, because the cloud's state is shared by every test in the
        // class.
        JsonObject ticket = cloud.state().feedbacks.get(cloud.state().feedbacks.size() - 1);
        assertEquals("The code never arrives", ticket.get("content").getAsString());
        assertEquals("ann@mail.example", ticket.get("email").getAsString());
        assertEquals("ann@example.com", ticket.get("userAccount").getAsString());
        assertEquals("us", ticket.get("region").getAsString());
        assertEquals("US", ticket.get("country").getAsString());
        assertEquals("camera_app_login", ticket.getAsJsonObject("secType").get("key").getAsString());
        assertTrue(cloud.state().requests.contains("us-apia.vendor-cc.example/v2/feedback/ticket"));
    }

    @Test
    public void feedbackChecksItsInputAndShowsAFailure() {
        // Counted first, so the end can show that no ticket was added.
        int stored = cloud.state().feedbacks.size();
        AppDriver driver = openLogin();
        driver.tap("login_feedback").tap("submit_feedback");
        toast(driver, R.string.feedback_request_account);
        driver.type("login_feedback_account", "ann@example.com").tap("submit_feedback");
        toast(driver, R.string.feedback_request_contact);
        driver.type("login_feedback_contact", "ann@").tap("submit_feedback");
        // Empty content is checked before the contact's format, so "ann@" gets past this step.
        toast(driver, R.string.feedback_request_content);
        driver.type("login_feedback_content", " ").tap("submit_feedback");
        // A single space counts as content; only now does the contact's format fail.
        toast(driver, R.string.email_format_error);
        // Blank content passes the screen; the cloud refuses the ticket (error 400).
        driver.type("login_feedback_contact", "ann@mail.example").tap("submit_feedback");
        toast(driver, R.string.feedback_fail);
        assertTrue(driver.current() instanceof LoginFeedBackActivity);
        assertEquals(stored, cloud.state().feedbacks.size());
    }
}
