package com.lorsavia.android.EasyEats.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * ServiceConnector connects and disconnects activities from a
 * service components.
 */
public class ServiceConnector {

    LorsaviaService service;
    boolean bound = false;
    ServiceConnection connection;
    /**
     * Only its application context is used to bind, so unbinding must go through the same context.
     */
    Activity activity;
    /**
     * Stays null when the activity does not implement ServiceCallback.
     */
    ServiceCallback callback;

    public ServiceConnector(Activity aActivity) {
        this.connection = new BindingConnection(this);
        this.activity = aActivity;
        if (aActivity instanceof ServiceCallback) {
            this.callback = (ServiceCallback)aActivity;
        }
    }

    public ServiceConnector(Activity aActivity, ServiceCallback aCallback) {
        this.connection = new BindingConnection(this);
        this.activity = aActivity;
        this.callback = aCallback;
    }


    public void bind() {
        // bindService returns at once. The connection reports back later through
        // BindingConnection; a binding that is requested counts as bound from then on.
        new Thread() {

            public void run() {
                bound = activity.getApplicationContext().bindService(new Intent(activity, LorsaviaService.class), connection, Context.BIND_AUTO_CREATE);
            }

        }.start();
    }

    public void unbind() {
        // bound becomes true once bindService has accepted the request, so a binding whose
        // connection has not arrived yet is released too.
        if (bound) {
            activity.getApplicationContext().unbindService(connection);
            bound = false;
        }
    }

    public boolean isBound() {
        return this.bound;
    }

    public void setBound(boolean aBound) {
        bound = aBound;
    }

    public LorsaviaService getService() {
        return service;
    }

    public void setService(LorsaviaService aService) {
        service = aService;
    }
}
