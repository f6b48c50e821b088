/*
 * Base for screens of subscriber content. It watches connectivity through ConnectivityManager.
 * runWhenReady runs a callback at once when online, or parks it in pagesRequest until the receiver
 * registered by initState sees the connection return. Subclasses must call initState, or parked
 * work never runs. It also gives a lazy progress spinner, offline toasts, sharing, and hands a
 * spread to ActivesActivity through the application object. Sign-in runs a device-based
 * SubscriberOperation and falls back once to an e-mail dialog. Both report to the signIn callback,
 * which stores the subscriber and calls the screen's onConnected.
 */
package com.lorsavia.android.EasyEats.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.R;
import com.lorsavia.android.EasyEats.service.ServiceCallback;
import com.lorsavia.android.EasyEats.service.operations.SubscriberOperation;
import com.lorsavia.android.EasyEats.util.AnalyticsTracker;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

/**
 * A screen of subscriber content: it knows whether the device is online, runs work once the
 * connection is back, signs the reader in, and shows progress and the offline messages.
 */
public abstract class SecureActivity extends LorsaviaActivity {

    /** Told when the connection is back. */
    public interface ReadyCallback {
        void onConnected();
    }

    /** The work waiting for the connection, if any. */
    protected ReadyCallback pagesRequest;
    /**
     * Created by the first showProgress call and null until then.
     */
    private ProgressBar progress;
    /** Whether this sign-in has got to the e-mail address. */
    private boolean byEmail;

    /**
     * Holds at most one parked callback, and any broadcast while it is set and the device is
     * online runs it.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pagesRequest != null && isOnline()) {
                // The field is cleared before the call, so the work runs once even if more
                // broadcasts arrive, and the callback may park itself again through runWhenReady.
                ReadyCallback callback = pagesRequest;
                pagesRequest = null;
                callback.onConnected();
            }
        }
    };

    /**
     * Starts listening for the connection coming back.
     */
    protected void initState() {
        // Until this runs, no broadcast is received, so work parked by runWhenReady waits for
        // good.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when initState was never called, and
        // that case is ignored so the screen can still be destroyed.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Routed through onBack so subclasses can change back handling in one place. By default it
        // finishes.
        onBack();
    }

    protected void onBack() {
        finish();
    }

    public boolean isOnline() {
        // getActiveNetworkInfo gives null when there is no network at all, which counts as
        // offline.
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isOffline() {
        return !isOnline();
    }

    /**
     * Runs the callback now when online, else once the connection is back.
     */
    public void runWhenReady(ReadyCallback callback) {
        if (isOnline()) {
            callback.onConnected();
        } else {
            // Replaces any callback parked earlier, so only the latest request runs when the
            // connection returns.
            pagesRequest = callback;
        }
    }

    /** The screen that navigates the reader: this one. */
    public SecureActivity getNavigator() {
        return this;
    }

    /** The reader's view: this screen's content. */
    public SecureActivity getReplicaView() {
        return this;
    }

    /**
     * Lays out and draws the content again.
     */
    public void refresh() {
        // android.R.id.content is the frame holding the screen's views.
        View content = findViewById(android.R.id.content);
        content.requestLayout();
        content.invalidate();
    }

    public void showProgress(boolean show) {
        // The spinner is built and added over the content once, centred. Later calls only toggle
        // it, and GONE keeps it from taking space.
        if (progress == null) {
            progress = new ProgressBar(this);
            progress.setIndeterminate(true);
            addContentView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean isPortrait() {
        // Any orientation except landscape, including undefined, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public void showOfflineMessage() {
        Toast.makeText(this, R.string.offline_message, Toast.LENGTH_LONG).show();
    }

    public void showLinkOfflineMessage() {
        Toast.makeText(this, R.string.link_offline_message, Toast.LENGTH_LONG).show();
    }

    public void showSearchOfflineMessage() {
        Toast.makeText(this, R.string.search_offline_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the articles and links of a spread in the actives list.
     */
    public void showPages(List<PageMetadata> spread) {
        ((LorsaviaApplication) getApplication()).setPageMetadata(spread);
        // The spread travels on the application object, not in the intent.
        startActivity(new Intent(this, ActivesActivity.class));
    }

    public void shareDocument(String url, DocumentDetails document, String source) {
        AnalyticsTracker.trackSharedUrl(url);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        if (document != null) {
            // The subject is added only when a document is given.
            share.putExtra(Intent.EXTRA_SUBJECT, document.getShortTitle());
        }
        startActivity(Intent.createChooser(share, getString(R.string.share_button)));
    }

    /**
     * Signs the reader in for a document: by this device first, else by an e-mail address. On
     * success the subscriber is stored and the screen is told it may load (onConnected).
     */
    public void promptLogin(DocumentDetails document) {
        AnalyticsTracker.trackNoAccessToIssue();
        // Reset on each prompt, so every sign-in tries the device first again.
        byEmail = false;
        service.execute(SubscriberOperation.create(this, service, signIn), this);
    }

    private void askEmailAddress() {
        // Cancel does nothing, so no refusal message is shown and byEmail stays true until the
        // next promptLogin.
        final EditText email = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.sign_in_title).setView(email)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The e-mail attempt reports to the same signIn callback. byEmail is already
                    // true, so a second refusal shows the toast instead of asking again.
                    service.execute(SubscriberOperation.createForEmail(SecureActivity.this, service, signIn,
                        email.getText().toString()), SecureActivity.this);
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Only the results matter here, so onConnected and onDisconnected are empty.
     */
    private final ServiceCallback signIn = new ServiceCallback() {
        public void onConnected() {
        }

        public void onDisconnected() {
        }

        public void onSuccess(WSBase result, int operationId) {
            // The result is cast to SubscriberMetadata without a type check.
            String subscriberId = ((SubscriberMetadata) result).getSubscriberId();
            if (subscriberId != null) {
                LorsaviaApplication app = (LorsaviaApplication) getApplication();
                app.setSubscriberId(subscriberId);
                app.persist();
                AnalyticsTracker.trackSignInAttempt(true);
                // The subscriber is persisted first, then the screen's own onConnected runs so it
                // can load now that access exists.
                SecureActivity.this.onConnected();
            } else if (!byEmail) {
                byEmail = true;
                askEmailAddress();
            } else {
                // An e-mail attempt that returns no id is handled as a refusal.
                onFailure(result, operationId);
            }
        }

        public void onFailure(WSBase result, int operationId) {
            // A failed device attempt also falls back to asking for the e-mail address, once.
            if (!byEmail) {
                byEmail = true;
                askEmailAddress();
                return;
            }
            // Reached only after the e-mail attempt fails.
            AnalyticsTracker.trackSignInAttempt(false);
            Toast.makeText(SecureActivity.this, R.string.sign_in_refused, Toast.LENGTH_LONG).show();
        }
    };
}
