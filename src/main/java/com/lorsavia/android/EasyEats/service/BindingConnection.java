/*
 * Relays bind events to one ServiceConnector: on connect it unwraps the LocalBinder, stores the
 * service and bound flag in the connector's fields, passes the service to the activity when it is
 * a LorsaviaActivity, then calls the connector's callback; on disconnect it clears the service the
 * same way and reports onDisconnected.
 */
package com.lorsavia.android.EasyEats.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.EasyEats.activities.LorsaviaActivity;

/**
 * The Class BindingConnection.
 */
class BindingConnection implements ServiceConnection {

    final ServiceConnector owner;

    BindingConnection(ServiceConnector aOwner) {
        owner = aOwner;
    }

    @Override
    public void onServiceConnected(ComponentName aComponent, IBinder aBinder) {

        // get service reference and hand it to the activity
        LorsaviaService.LocalBinder lBinder = (LorsaviaService.LocalBinder)aBinder;
        owner.service = lBinder.getService();
        
        if (owner.service != null) {
            // bound is already true once bindService accepted the request; see ServiceConnector.bind.
            owner.bound = true;
        }
        
        if (owner.activity instanceof LorsaviaActivity) {
            LorsaviaActivity actv = (LorsaviaActivity)owner.activity;
            actv.setService(owner.service);
        }

        // The callback runs last, so by then getService and the activity already see the new
        // service.
        owner.callback.onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName aComponent) {
        owner.service = null;
        
        if (owner.activity instanceof LorsaviaActivity) {
            LorsaviaActivity actv = (LorsaviaActivity)owner.activity;
            actv.setService(null);
        }
        
        owner.callback.onDisconnected();
    }
}
