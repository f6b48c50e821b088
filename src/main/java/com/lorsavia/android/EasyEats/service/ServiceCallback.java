/*
 * Receives connect and disconnect events from BindingConnection, plus WSBase results tagged with a
 * callback id.
 */
package com.lorsavia.android.EasyEats.service;

import com.lorsavia.webreader.view.data.response.WSBase;

public interface ServiceCallback {

    void onConnected();
    void onSuccess(WSBase aResponse, int aCallbackId);
    void onFailure(WSBase aResponse, int aCallbackId);
    void onDisconnected();
}
