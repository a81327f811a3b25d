/*
 * Drives the login screen under Robolectric. Each test sets the Backend's device id and sign-in
 * method, launches the splash, and waits for it to hand over to LoginActivity. It then types into
 * fields and clicks buttons by view id. Input that fails a local check is answered with a toast. A
 * server refusal instead shows its message in logMsg and leaves the field editable, so the user
 * can try again. LivyeClient.client is a static field shared with later tests, so any test that
 * swaps it restores it in a finally block.
 */
package com.calvonex.livye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.preference.LivyePreference;

import java.net.UnknownHostException;

import okhttp3.OkHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The number used for sign-in; Backend.otp gives the code the backend issued for it.
     */
    private static final String PHONE = "9123456780";

    /**
     * Closes the screen after each test; a sign-in's splash has run its chain to the end by then
     * (the stand-in's package has expired), so none of its requests answers into the next test.
     */
    @After
    public void close() {
        Host.close();
    }

    /** Opens the login screen the way the splash does, for the given sign-in method. */
    private static LoginActivity login(String deviceId, String method) throws Exception {
        // Both Backend settings are made before the splash is launched, so the splash's requests
        // are answered for this device and method.
        Backend.deviceId(deviceId);
        Backend.loginMethod(method);
        try {
            Host.launch(SplashActivity.class);
            // Throwing rather than returning null still lets the finally block run before the
            // failure surfaces.
            if (!Host.runUntil(10000, () -> Host.activity() instanceof LoginActivity)) throw new AssertionError("no login screen");
        } finally {
            // The method is put back to "otp" even when no login screen appears, so a "code" run
            // cannot carry over into the next test.
            Backend.loginMethod("otp");
        }
        return Host.activity();
    }

    /**
     * Sets the text directly, with no key events, so any check runs only when a button is clicked.
     */
    private static void type(int field, String text) {
        ((EditText) Host.activity().findViewById(field)).setText(text);
    }

    private static void click(int button) {
        Host.activity().findViewById(button).performClick();
    }

    /** Submits the text in the field; the screen shows the message and leaves the field editable. */
    private static void refused(int field, String text, int button, String message) {
        type(field, text);
        click(button);
        // The server's answer arrives asynchronously, so the message view is polled for up to 5 s
        // before its text is compared.
        assertTrue(Host.runUntil(5000, () -> Host.visible(R.id.logMsg)));
        assertEquals(message, Host.text(R.id.logMsg));
        assertTrue(Host.activity().findViewById(field).isEnabled());
    }

    @Test
    public void phoneNumberAndOtpSignIn() throws Exception {
        login("login-otp", "otp");
        type(R.id.mobile_number, "98765");
        click(R.id.sign_in);
        // "98765" has only five digits, so it is refused locally with a toast.
        assertEquals("Please Enter Valid Phone Number", ShadowToast.getTextOfLatestToast());

        refused(R.id.mobile_number, "9999999999", R.id.sign_in, "User details not available.Please contact your operator");

        type(R.id.mobile_number, PHONE);
        click(R.id.sign_in);
        assertTrue(Host.runUntil(5000, () -> Host.visible(R.id.otp_view)));
        // The first OTP is captured before a resend so it can later be submitted as a stale code.
        String first = Backend.otp(PHONE);
        assertFalse(Host.visible(R.id.resend_button));
        // The resend button stays hidden until 45 s have passed on the host clock.
        Host.advance(45000);
        assertTrue(Host.visible(R.id.resend_button));
        click(R.id.resend_button);
        // A resend issues a new code; the wait ends once the backend's current OTP differs from
        // the first one.
        assertTrue(Host.runUntil(5000, () -> !first.equals(otp())));

        type(R.id.otp, "123");
        click(R.id.submit_button);
        assertEquals("Please Enter Valid OTP Number", ShadowToast.getTextOfLatestToast());
        // After a resend the first code is rejected by the server, not by the local check.
        refused(R.id.otp, first, R.id.submit_button, "Invalid OTP. Please try again");

        type(R.id.otp, otp());
        click(R.id.submit_button);
        // A correct code ends with the splash at its expiry gate, and the phone and languages
        // saved in preferences.
        assertTrue(Backend.splashAtExpiryGate());
        assertEquals(PHONE, LivyePreference.getCustomerPhoneNUmber());
        assertEquals("All,MALAYALAM,ENGLISH", LivyePreference.getUserLanguages());
    }

    @Test
    public void serverOutOfReachLetsTheUserTryAgain() throws Exception {
        login("login-down", "otp");
        OkHttpClient client = LivyeClient.client;
        // A DNS lookup that always throws UnknownHostException makes every request fail before
        // connecting, as with an unreachable server.
        OkHttpClient down = client.newBuilder().dns(host -> { throw new UnknownHostException(host); }).build();
        try {
            LivyeClient.client = down;
            refused(R.id.mobile_number, PHONE, R.id.sign_in, "Server is unavailable");

            // The working client is restored just long enough to reach the OTP view, then the
            // failing one is swapped back for the submit.
            LivyeClient.client = client;
            type(R.id.mobile_number, PHONE);
            click(R.id.sign_in);
            assertTrue(Host.runUntil(5000, () -> Host.visible(R.id.otp_view)));
            LivyeClient.client = down;
            refused(R.id.otp, otp(), R.id.submit_button, "Server is unavailable");
            assertTrue(Host.visible(R.id.submit_button));
        } finally {
            LivyeClient.client = client;
        }
    }

    @Test
    public void activationCodeSignInAndDeviceRegistration() throws Exception {
        login("login-code", "code");
        // "AB12" is too short, so it is refused locally with a toast.
        type(R.id.activation_code, "AB12");
        click(R.id.sign_in);
        assertEquals("Please Enter Valid Activation code", ShadowToast.getTextOfLatestToast());

        refused(R.id.activation_code, "ZZ00ZZ00", R.id.sign_in, "Invalid activation code");

        type(R.id.activation_code, Backend.CODE);
        click(R.id.sign_in);
        assertTrue(Backend.splashAtExpiryGate());
        assertEquals(Backend.CODE, LivyePreference.getActivationCode());
        assertEquals(Backend.PHONE, LivyePreference.getCustomerPhoneNUmber());
        assertEquals("All,ENGLISH,HINDI,TAMIL", LivyePreference.getUserLanguages());
        assertNotEquals("", LivyePreference.getEncodedToken());

        assertTrue(LivyePreference.isEmmInitiated());
        // The device registration is recorded under this test's device id and must carry the
        // device's model and make.
        JSONObject registration = Backend.record("emm", "login-code");
        assertNotNull(registration);
        assertTrue(registration.has("model") && registration.has("make"));
    }

    /**
     * Wraps Backend.otp's checked exception so the call can be used inside the lambdas passed to
     * runUntil.
     */
    private static String otp() {
        try {
            return Backend.otp(PHONE);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
