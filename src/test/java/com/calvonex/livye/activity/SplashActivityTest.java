/*
 * Covers the splash screen's start-up chain and its failure branches: a sign-in that loads
 * categories and channels and stops at an expired package, a paid package leading to MainActivity,
 * an unreachable server, a wrong time zone, an unreadable login-type answer, an old app version, a
 * rejected token and logout. Some tests swap shared static state (ApiClient's Retrofit,
 * LivyeClient.client, the default TimeZone) and restore it in finally, so the retry and later
 * tests see the originals. One test sends LivyeClient.HttpPOST requests from many threads and
 * checks each gets the answer to its own request.
 */
package com.calvonex.livye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.client.ApiClient;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.preference.LivyePreference;
import com.calvonex.livye.services.SalesService;
import com.calvonex.livye.services.SocketService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
public class SplashActivityTest {
    @After
    public void close() {
        Host.close();
    }


    @Test
    public void signedInChainLoadsTheChannelsAndStopsAtTheExpiredPackage() throws Exception {
        // After sign-in the Config statics hold 3 categories and 7 channels keyed by LCN.
        Backend.signIn("splash-chain", null);
        assertEquals(3, Config.getAllCategory().length);
        assertEquals(7, Config.channelMapByLcn.size());
        assertEquals("Sunrise Cable Network", Config.getMoreContents().getString("company_name"));
        assertEquals("STB", LivyePreference.getDeviceType());
        assertNotNull(LivyePreference.getExpiredTime());
        // With SALES_EXPIRED set the splash shows the subscription status and the try button, and
        // hides the progress.
        assertTrue(Config.SALES_EXPIRED);
        assertTrue(Host.visible(R.id.subscription_status));
        assertTrue(Host.visible(R.id.trybtn));
        assertFalse(Host.visible(R.id.progress));
    }

    @Test
    public void paidPackageOpensTheTvScreenOnALargeScreen() throws Exception {
        Backend.openMainScreen("splash-paid", null);
        assertTrue(Host.activity() instanceof MainActivity);
    }

    @Test
    public void serverDownShowsItsStatusAndTryAgainGoesOn() throws Exception {
        // Reflection swaps ApiClient's private static Retrofit for a copy with an unreachable base
        // URL. newBuilder keeps its other settings.
        Field field = ApiClient.class.getDeclaredField("retrofit");
        field.setAccessible(true);
        Retrofit server = (Retrofit) field.get(null);
        field.set(null, server.newBuilder().baseUrl("http://localhost:9/").build());
        try {
            Host.launch(SplashActivity.class);
            assertTrue(Host.runUntil(6000, () -> Host.visible(R.id.serverstatus) && Host.visible(R.id.trybtn)));
        } finally {
            // The original is restored before Try again is pressed, so the retry reaches the
            // backend and goes on to LoginActivity.
            field.set(null, server);
        }
        Host.activity().findViewById(R.id.trybtn).performClick();
        assertTrue(Host.runUntil(10000, () -> Host.activity() instanceof LoginActivity));
    }

    @Test
    public void wrongTimeZoneAsksForTheDateSettings() {
        TimeZone zone = TimeZone.getDefault();
        // UTC counts as a wrong zone here, so the splash shows the time-zone status and a settings
        // button.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            Host.launch(SplashActivity.class);
            assertTrue(Host.runUntil(6000, () -> Host.visible(R.id.time_zone_status) && Host.visible(R.id.settings)));
            Host.activity().findViewById(R.id.settings).performClick();
            assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
            // The date settings cover the splash, which waits for the user to come back.
            Host.current.pause().stop();
            // Covered by the settings screen, the splash is stopped but not finishing.
            assertFalse(Host.activity().isFinishing());
        } finally {
            // The zone is restored before the splash resumes, so Try again gets past the check.
            TimeZone.setDefault(zone);
        }
        Host.current.restart().resume();
        Host.activity().findViewById(R.id.trybtn).performClick();
        assertTrue(Host.runUntil(10000, () -> Host.activity() instanceof LoginActivity));
    }

    @Test
    public void loginTypeAnswerThatCannotBeReadShowsTheServerStatus() throws Exception {
        // A success without a method.
        OkHttpClient client = Backend.answer("/authentication_method", "{}");
        // Backend.answer makes the login-type request return a success without a method. The
        // client it returns is put back into LivyeClient.client before the retry.
        try {
            Host.launch(SplashActivity.class);
            assertTrue(Host.runUntil(6000, () -> Host.visible(R.id.serverstatus) && Host.visible(R.id.trybtn)));
        } finally {
            LivyeClient.client = client;
        }
        Host.activity().findViewById(R.id.trybtn).performClick();
        assertTrue(Host.runUntil(10000, () -> Host.activity() instanceof LoginActivity));
    }

    @Test
    public void requestsOnSeveralThreadsEachGetTheirOwnAnswer() throws Exception {
        // LivyePreference is built with the application before any request is made on the worker
        // threads.
        new LivyePreference(Host.app());
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<String>> answers = new ArrayList<>();
        // 200 requests alternate between two endpoints on 8 threads. Even indexes need data.method
        // and odd ones data.update_status, so an answer paired with the wrong request fails, and
        // the raw answer is the failure message.
        for (int i = 0; i < 200; i++) {
            Callable<String> request = i % 2 == 0
                    ? () -> LivyeClient.HttpPOST("/authentication_method", "{\"package_name\": \"com.mcbs.simba\"}")
                    : () -> LivyeClient.HttpPOST("/app_update", "{\"app_id\": \"com.mcbs.simba\", \"version\": \"1.5\"}");
            answers.add(threads.submit(request));
        }
        for (int i = 0; i < answers.size(); i++) {
            String key = i % 2 == 0 ? "method" : "update_status";
            assertTrue(answers.get(i).get(), new org.json.JSONObject(answers.get(i).get()).getJSONObject("data").has(key));
        }
        threads.shutdown();
    }

    @Test
    public void olderVersionNeedsTheUpdate() {
        // Version 1.5 is older than the backend's, so only the update button shows. Its click
        // opens the store page for the package.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).versionName = "1.5";
        Host.launch(SplashActivity.class);
        assertTrue(Host.runUntil(6000, () -> Host.visible(R.id.updatebtn)));
        assertFalse(Host.visible(R.id.progress));
        Host.activity().findViewById(R.id.updatebtn).performClick();
        Intent store = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.mcbs.simba", store.getDataString());
    }

    @Test
    public void rejectedTokenLogsOutAndFailsTheChannelLoad() throws Exception {
        // A signed-in session with a revoked token. The channel load fails, then the splash logs
        // out: the token is cleared to "" and the backend records auth/logout.
        Backend.deviceId("splash-401");
        new LivyePreference(Host.app());
        LivyePreference.createLoginSession(Backend.PHONE);
        LivyePreference.createTokenSession("revoked-token");
        Host.launch(SplashActivity.class);
        // Kept because Host.activity() becomes LoginActivity while the status is still being
        // awaited.
        SplashActivity first = Host.activity();
        assertTrue(Host.runUntil(10000, () -> first.findViewById(R.id.chanstatus).getVisibility() == View.VISIBLE));
        assertTrue(Host.runUntil(10000, () -> Host.activity() instanceof LoginActivity));
        assertEquals("", LivyePreference.getEncodedToken());
        assertTrue(Host.runUntil(3000, () -> Backend.record("auth/logout", "splash-401") != null));
    }

    @Test
    public void logoutButtonOnTheExpiredPackageSignsOut() throws Exception {
        // Logout clears the stored phone number and stops SalesService, then SocketService, in
        // that order.
        Backend.signIn("splash-logout", null);
        assertTrue(Host.visible(R.id.logout));
        Host.activity().findViewById(R.id.logout).performClick();
        assertTrue(Host.runUntil(10000, () -> Host.activity() instanceof LoginActivity));
        assertNotNull(Backend.record("auth/logout", "splash-logout"));
        assertEquals(null, LivyePreference.getCustomerPhoneNUmber());
        assertEquals(SalesService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(SocketService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }
}
