/*
 * Binds the socket and sales services and publishes each connected instance through static fields
 * on Config, where other code reaches it. Each connection callback stores the instance and sets
 * its bound flag. A disconnect clears the Config field but keeps the flag. The unbind methods call
 * unbindService only while the flag is set, then clear it.
 */
package com.calvonex.livye.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calvonex.livye.config.Config;
import com.calvonex.livye.services.SalesService;
import com.calvonex.livye.services.SocketService;

public class ServiceBinder {
    /**
     * The same context both binds and unbinds, so both connections stay tied to it.
     */
    Context context;

    /**
     * Set only in onServiceConnected, so a bind that was requested but has not yet connected still
     * reads false.
     */
    private boolean socketBind = false;
    private boolean salesBind = false;

    public ServiceBinder(Context context) {
        this.context = context;
    }

    private final ServiceConnection socketServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SocketService.SocketBinder binder = (SocketService.SocketBinder) service;
            // Until this runs, and again after a disconnect, Config.socketService is null.
            Config.socketService = binder.getServiceInstance();
            socketBind = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays registered until unbind, so the flag stays set.
            Config.socketService = null;
        }
    };

    private final ServiceConnection salesServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SalesService.SalesBinder binder = (SalesService.SalesBinder) service;
            Config.salesService = binder.getServiceInstance();
            salesBind = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Config.salesService = null;
        }
    };


    public void bindSocketService(){
        // BIND_AUTO_CREATE starts the service if needed, and the instance arrives later through
        // the connection callback.
        context.bindService(new Intent(context, SocketService.class), socketServiceConnection, Context.BIND_AUTO_CREATE);
    }


    public void bindSalesService(){
        context.bindService(new Intent(context, SalesService.class), salesServiceConnection, Context.BIND_AUTO_CREATE);
    }


    public void unbindSocketService(){
        if (context != null){
            // Unbinding happens only after a connect, and once.
            if (socketBind)
                context.unbindService(socketServiceConnection);
            // Clearing the flag makes a repeated unbind call skip unbindService.
            socketBind = false;
        }
    }


    public void unbindSalesService(){
        if (context != null){
            if (salesBind)
                context.unbindService(salesServiceConnection);
            salesBind = false;
        }
    }
}
