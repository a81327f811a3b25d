/*
 * On any broadcast it receives, opens SplashActivity in a new task, but only on large-screen
 * devices that Config does not detect as televisions.
 */
package com.calvonex.livye.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvonex.livye.activity.SplashActivity;
import com.calvonex.livye.config.Config;

public class BootReceiver extends BroadcastReceiver {

    boolean flag = false;
    boolean flag2 = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Config.isLargeScreen(context) && !Config.isTelevision(context)) {
            Intent splashActivity = new Intent(context, SplashActivity.class);
            // A receiver's context is not an activity, so starting one from here requires
            // NEW_TASK.
            splashActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(splashActivity);
        }
    }

}
