/*
 * Launch screen, gated by a licence check started in onCreate. A negative result hides the tabs
 * and shows a status message. The first positive result registers this activity with the
 * application, adds the four tabs and binds the service. On connection it binds the banner
 * advertisement and asks once for the service's messages, which it shows in a dialog. onDestroy
 * unbinds and clears the registration only if it still points here.
 */
package com.lorsavia.android.EasyEats.activities;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.service.LorsaviaService;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.ServiceConnector;
import com.lorsavia.android.EasyEats.service.operations.MessagesOperation;
import com.lorsavia.android.EasyEats.util.AdvertisementUtils;
import com.lorsavia.android.EasyEats.util.AnalyticsTracker;
import com.lorsavia.android.EasyEats.util.LicenseHelper;
import com.lorsavia.android.EasyEats.widgets.AdvertisementView;
import com.lorsavia.webreader.view.data.response.MessageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

/**
 * The launcher: checks the licence first; once licensed it shows the tabs (reader, library, feeds,
 * saved articles), the banner advertisement and the service's messages for this device.
 */
public class LorsaviaTabActivity extends TabActivity implements LicenseHelper.LicenseCallback,
    ServiceCallback {

    private static final String TAG = "LorsaviaTabActivity";

    private TextView statusView;
    private AdvertisementView banner;
    private ServiceConnector connector;
    private LorsaviaService service;
    /**
     * Guards onLicensed so a repeated callback doesn't add the tabs twice or create a second
     * connector.
     */
    private boolean licensed;
    /**
     * Messages are requested only once per activity instance, even if the service reconnects.
     */
    private boolean messagesRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tabs);
        statusView = (TextView) findViewById(R.id.main_status);
        banner = (AdvertisementView) findViewById(R.id.main_banner);
        new LicenseHelper(this, this).startLicenseCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.startSession(this);
    }

    @Override
    protected void onStop() {
        AnalyticsTracker.stopSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // connector is null when the licence was never granted.
        if (connector != null) {
            connector.unbind();
        }
        LorsaviaApplication app = (LorsaviaApplication) getApplication();
        // Cleared only if still this instance, so a newer main activity that has registered keeps
        // its place.
        if (app.getMainActivity() == this) {
            app.setMainActivity(null);
        }
        super.onDestroy();
    }

    /**
     * Says the app is not licensed; no content is opened.
     */
    public void onNotLicensed() {
        statusView.setText(R.string.not_licensed);
        statusView.setVisibility(View.VISIBLE);
        // Hiding the tab host keeps every tab out of reach while unlicensed.
        getTabHost().setVisibility(View.GONE);
    }

    /**
     * Shows the tabs and binds the service for the banner and the messages.
     */
    public void onLicensed() {
        if (licensed) {
            return;
        }
        licensed = true;
        ((LorsaviaApplication) getApplication()).setMainActivity(this);
        statusView.setVisibility(View.GONE);

        TabHost tabs = getTabHost();
        tabs.setVisibility(View.VISIBLE);
        addTab(tabs, "reader", R.string.tab_reader, ReplicaActivity.class);
        addTab(tabs, "library", R.string.tab_library, LibraryActivity.class);
        addTab(tabs, "feeds", R.string.tab_feeds, FeedsActivity.class);
        addTab(tabs, "saved", R.string.tab_saved, SavedArticlesActivity.class);

        // Created only after licensing, so no service work happens for an unlicensed app.
        connector = new ServiceConnector(this, this);
        connector.bind();
    }

    private void addTab(TabHost tabs, String tag, int label, Class<?> activity) {
        // The intent makes the tab host run that activity as the tab's content.
        tabs.addTab(tabs.newTabSpec(tag).setIndicator(getString(label))
            .setContent(new Intent(this, activity)));
    }

    public void onConnected() {
        // Here the service is taken from the connector, not delivered through a setter as in
        // LorsaviaActivity.
        service = connector.getService();
        // The banner is bound again on each connection, because onDisconnected unbinds it.
        AdvertisementUtils.bindAdvertisement(banner, service, this);
        if (!messagesRequested) {
            messagesRequested = true;
            service.execute(MessagesOperation.create(this, service, this), this);
        }
    }

    public void onDisconnected() {
        // Unbinds the banner before service is set to null.
        AdvertisementUtils.unbindAdvertisement(banner, null, this);
        service = null;
    }

    /**
     * Shows the messages the service has for this device; none, nothing is shown.
     */
    public void onSuccess(WSBase result, int operationId) {
        // No dialog is built once the activity is finishing.
        if (!(result instanceof MessageMetadata) || isFinishing()) {
            return;
        }
        List<String> messages = ((MessageMetadata) result).getMessages();
        if (messages != null && !messages.isEmpty()) {
            // Messages are separated by a blank line; for example, ["A", "B"] shows as "A", an
            // empty line, then "B".
            new AlertDialog.Builder(this).setTitle(R.string.messages_title)
                .setMessage(TextUtils.join("\n\n", messages))
                .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    public void onFailure(WSBase result, int operationId) {
        Log.w(TAG, "operation " + operationId + " failed");
    }

    /**
     * Opens a tapped banner's URL in the browser.
     */
    public void openAdvertisement(String url) {
        // Opened as a plain view intent, so whichever app handles the URL shows it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
