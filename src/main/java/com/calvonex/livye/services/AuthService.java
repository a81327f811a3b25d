/*
 * Keeps requesting "/auth/token" through LivyeClient once an hour on a Timer from service creation
 * until destruction; the returned text is not used by this service.
 */
package com.calvonex.livye.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.calvonex.livye.client.LivyeClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AuthService extends Service {

    private Timer auth_timer;

    @Override
    public void onCreate() {
        super.onCreate();
        verifyAuth();
    }

    private void verifyAuth() {
        auth_timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each timer tick starts a fresh AsyncTask, because a single AsyncTask instance
                // can be executed only once.
                new SendTokenGETRequest().execute();
            }
        };
        // The first request fires one hour after creation, then repeats every hour.
        auth_timer.schedule(timerTask, TimeUnit.HOURS.toMillis(1), TimeUnit.HOURS.toMillis(1));

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (auth_timer != null) {
            // Cancelling stops all future ticks, and nulling allows a later onCreate to create a
            // new timer.
            auth_timer.cancel();
            auth_timer = null;
        }

    }

    static class SendTokenGETRequest extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... urls) {
            return LivyeClient.HttpGET("/auth/token");
        }
    }
}
