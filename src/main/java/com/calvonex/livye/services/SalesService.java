/*
 * Watches the sale expiry time stored in LivyePreference and reacts to it, with clients binding
 * through SalesBinder to register listeners. Five seconds after creation, or after
 * restartServiceHandler, the stored expiry is parsed. A future expiry schedules a one-shot timer
 * that fetches "/content" at that moment and passes the response to every listener. A past or
 * current expiry notifies every listener right away and sets Config.SALES_EXPIRED.
 */
package com.calvonex.livye.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.calvonex.livye.R;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.preference.LivyePreference;
import com.calvonex.livye.utils.LivyeListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

public class SalesService extends Service {

    /**
     * Static, so it is shared by all instances; each run of the check replaces it, and onDestroy
     * cancels the latest one.
     */
    private static Timer se_timer;
    List<LivyeListener> listeners = new ArrayList<>();
    SalesBinder salesBinder = new SalesBinder();
    private final Handler salesHandler = new Handler();
    /**
     * Empty until onCreate replaces it, which happens before the first post.
     */
    private Runnable salesRunnable = () -> {

    };

    public void addListener(LivyeListener listener) {
        listeners.add(listener);
        System.out.println(getString(R.string.app_name) + " Sales Listener added " + listeners.size());
    }

    public void removeListener(LivyeListener listener) {
        listeners.remove(listener);
        System.out.println(getString(R.string.app_name) + " Sales Listener removed " + listeners.size());

    }

    @Override
    public IBinder onBind(Intent intent) {
        return salesBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        salesRunnable = () -> {
            se_timer = new Timer();
            // The trailing Z is matched as literal text, so the parse uses the formatter's default
            // time zone.
            SimpleDateFormat sfs = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // With no stored expiry, nothing is scheduled and no listener is called.
            if (LivyePreference.getExpiredTime() != null) {
                try {
                    Date cdate = new Date(System.currentTimeMillis());
                    Date exdate = sfs.parse(LivyePreference.getExpiredTime());
                    if (exdate != null) {
                        // TimerTask here is the private inner class below, whose run starts
                        // SendChannelGETRequest, not java.util.TimerTask.
                        if (exdate.after(cdate)) {
                            // Refresh the channel list once the sale expires
                            se_timer.schedule(new TimerTask(), exdate);
                        } else if (exdate.before(cdate) || exdate.equals(cdate)) {
                            // The else branch covers every date not after now, so an expiry equal
                            // to the current millisecond counts as expired.
                            SalesExpired();
                        }
                    }

                } catch (ParseException ignored) {
                }
            }
        };
        startServiceHandler();
    }

    private void startServiceHandler() {
        // Dropping pending posts first means repeated restarts leave only one check, due 5 s after
        // the latest call.
        salesHandler.removeCallbacksAndMessages(null);
        salesHandler.postDelayed(salesRunnable, 5000);
    }

    /**
     * Public entry point for bound clients to re-run the expiry check after the stored expiry
     * changes.
     */
    public void restartServiceHandler() {
        startServiceHandler();
    }

    private void SalesExpired() {
        for (LivyeListener listener : listeners
        ) {
            listener.onSalesExpired();
        }
        // The flag is set only after every listener has been notified.
        Config.SALES_EXPIRED = true;
    }

    /**
     * Runs the HTTP call in the background, then hands the raw response to each listener on the
     * main thread.
     */
    class SendChannelGETRequest extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... urls) {
            return LivyeClient.HttpGET("/content");
        }

        @Override
        protected void onPostExecute(String response) {
            for (LivyeListener listener : listeners
            ) {
                listener.onChannelResponse(response);
            }
        }
    }

    /**
     * Shares its simple name with java.util.TimerTask, so unqualified uses in this class refer to
     * this type.
     */
    private class TimerTask extends java.util.TimerTask {

        @Override
        public void run() {
            new SendChannelGETRequest().execute();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (se_timer != null) {
            se_timer.cancel();
            se_timer = null;
        }

    }


    /**
     * Returns the service object itself, so binding gives direct method access only to clients in
     * the same process.
     */
    public class SalesBinder extends Binder {
        public SalesService getServiceInstance() {
            return SalesService.this;
        }
    }
}
